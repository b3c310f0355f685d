/*
 * Shows the signed-in Last.fm user's name and picture and offers buttons that sync play counts and
 * loved tracks and that sign out. The picture is cached in preferences as comma-separated signed
 * byte values. onCreate starts an AsyncTask that decodes that cached string at once and also
 * starts a loader. The loader decodes the same cached string, or, if it is empty and a network is
 * available, fetches the user and picture from Last.fm and stores both through PrefUtils. Both
 * paths put their bitmap into userProfilePicture on the main thread, and the loader sets it only
 * when it has one.
 */
package com.syterix.blazemusicplayer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.services.LastFMService;
import com.syterix.blazemusicplayer.utilities.PrefUtils;
import com.syterix.blazemusicplayer.utilities.Tools;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import de.umass.lastfm.ImageSize;
import de.umass.lastfm.User;

public class LastFMActivity extends AppCompatActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Bitmap> {
    /**
     * Assigned in onCreate before either background load starts, because both write their result
     * into it.
     */
    private ImageView userProfilePicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_fm);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        SharedPreferences preferences = PrefUtils.getPreferences(this);
        // An empty string is the default when no username is stored, and it becomes the toolbar
        // title as is.
        final String username = preferences.getString("Username", "");
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
        if (collapsingToolbarLayout != null) collapsingToolbarLayout.setTitle(username);

        userProfilePicture = (ImageView) findViewById(R.id.last_fm_user_image);

        final Button syncPlayCount = (Button) findViewById(R.id.last_fm_sync_play_counts_button);
        if (syncPlayCount != null) syncPlayCount.setOnClickListener(this);

        final Button syncLovedSongs = (Button) findViewById(R.id.last_fm_sync_loved_tracks_button);
        if (syncLovedSongs != null) syncLovedSongs.setOnClickListener(this);

        final Button signOut = (Button) findViewById(R.id.last_fm_sign_out_button);
        if (signOut != null) signOut.setOnClickListener(this);


        // The stored image is a comma separated list of byte values
        new AsyncTask<String, Object, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                // With no cached image the task returns null, and onPostExecute then clears the
                // image view.
                if (TextUtils.isEmpty(params[0])) return null;
                // For example, "12,-3,40" splits into three tokens and gives the byte array {12,
                // -3, 40}.
                String[] split = params[0].split(",");
                byte[] output = new byte[split.length];
                for (int index = 0; index < split.length; index++) {
                    // Each token must parse as a signed byte in -128..127, since Byte.parseByte
                    // rejects any other text.
                    output[index] = Byte.parseByte(split[index]);
                }
                return BitmapFactory.decodeByteArray(output, 0, output.length);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                userProfilePicture.setImageBitmap(bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, preferences.getString("Image", ""));
        // Loader id 0 ties the callbacks below to this activity, and the LoaderManager delivers
        // the result to onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The toolbar's home button closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.last_fm_sync_play_counts_button:
                // Both sync actions check the network first and only start the LastFMService job
                // when a connection exists; either way a toast reports the result.
                if (Tools.thereIsNetworkAvailable(this)) {
                    LastFMService.startSyncLastFmPlayCountsWithDatabase(this);
                    Toast.makeText(this, "Now syncing Play Count from Last.fm", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "No Network Connection Available", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.last_fm_sync_loved_tracks_button:
                if (Tools.thereIsNetworkAvailable(this)) {
                    LastFMService.startSyncLastFmLoveStatusesWithDatabase(this);
                    Toast.makeText(this, "Now syncing Last.fm Loved Tracks", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "No Network Connection Available", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.last_fm_sign_out_button:
                // Sign out asks for confirmation first; only the positive button calls
                // PrefUtils.signOut.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage("Are you sure you want to sign out")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PrefUtils.signOut(LastFMActivity.this);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
                break;
        }
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // This loader keeps no cached result, so every start runs loadInBackground again.
        return new AsyncTaskLoader<Bitmap>(this) {
            @Override
            protected void onStartLoading() {
                forceLoad();
            }

            @Override
            public Bitmap loadInBackground() {
                final SharedPreferences preferences = PrefUtils.getPreferences(LastFMActivity.this);
                String imageString = preferences.getString("Image", "");
                Bitmap userImage = null;
                // A cached image is decoded the same way as in onCreate's AsyncTask: split on
                // commas and parse each token as a byte.
                if (!TextUtils.isEmpty(imageString)) {
                    String[] split = imageString.split(",");
                    byte[] output = new byte[split.length];
                    for (int index = 0; index < split.length; index++) {
                        output[index] = Byte.parseByte(split[index]);
                    }
                    userImage = BitmapFactory.decodeByteArray(output, 0, output.length);
                } else {

                    // With no cached image and no network, the loader returns null and the view is
                    // left unchanged.
                    if (Tools.thereIsNetworkAvailable(LastFMActivity.this)) {
                        User user = User.getInfo(preferences.getString("Username", ""), "YOUR_LASTFM_API_KEY");
                        // A null user stops the load before anything is stored.
                        if (user == null) return null;
                        PrefUtils.storeUser(LastFMActivity.this, user);
                        try {
                            // get() blocks until Glide finishes, which is allowed here on the
                            // loader's background thread; SIZE_ORIGINAL keeps the downloaded
                            // picture at full size before it is cached.
                            userImage = Glide.with(LastFMActivity.this).load(user.getImageURL(ImageSize.EXTRALARGE)).asBitmap().into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                            PrefUtils.storeImage(LastFMActivity.this, userImage);
                        } catch (Exception e) {
                            e.printStackTrace();
                            userImage = null;
                        }
                    }
                }

                return userImage;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
        // A null result is ignored, so a picture already set by the AsyncTask stays.
        if (data != null) {
            userProfilePicture.setImageBitmap(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {

    }

}
