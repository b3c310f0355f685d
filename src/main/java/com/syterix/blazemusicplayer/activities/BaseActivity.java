/*
 * Provides the shared base for the app's screens: it sets up the toolbar, the navigation drawer
 * and a mini player bar, opens the music database, and connects a media browser to AudioService.
 * onCreate builds the database, preferences and browser. setContentView then wires the views,
 * onStart connects the browser, and onStop disconnects it. Once connected, a media controller is
 * installed, and its callback keeps the bar's title, artist, art and play/pause icon in step with
 * the service. Drawer picks are kept in navIntent and launched only when the drawer finishes
 * closing. A local "action_data_set_changed" broadcast makes each live instance call
 * onDatabaseContentChange.
 */
package com.syterix.blazemusicplayer.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syterix.blazemusicplayer.MusicDatabase;
import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.services.AudioService;
import com.syterix.blazemusicplayer.services.BackgroundWorkService;
import com.syterix.blazemusicplayer.utilities.PrefUtils;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static, so it is shared by every instance in the process: the drawer opens by itself, and a
     * rescan may start, only the first time any subclass sets its content view. It is also set
     * when an activity is recreated from saved state.
     */
    private static boolean drawerShown = false;

    public MusicDatabase musicDatabase;
    public SharedPreferences preferences;
    private MediaBrowserCompat mBrowser;
    private DrawerLayout drawerLayout;
    private ImageView userImage;
    private TextView userName, userRealName;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Destination picked in the drawer, held until the drawer has closed; null when nothing is
     * pending.
     */
    private Intent navIntent;
    /**
     * Protected so subclasses can reach it; it is also handed to
     * NowPlayingActivity.openWithAnimation when the mini player bar is tapped.
     */
    protected ImageView currentArt;
    private TextView currentTitle, currentArtist;
    private ImageButton playButton;
    private RelativeLayout currentSongLayout;

    /**
     * Registered in onCreate and removed in onDestroy, so each instance hears updateAllActivities
     * for its whole life, even while stopped.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents and other actions are ignored; LocalBroadcastManager delivers on the
            // main thread, so the hook may touch views.
            if (intent != null && TextUtils.equals(intent.getAction(), "action_data_set_changed"))
                onDatabaseContentChange();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (musicDatabase == null)
            musicDatabase = new MusicDatabase(this);
        // The browser is only built here; connecting waits for onStart, and connectionCallback
        // then installs the media controller.
        if (mBrowser == null)
            mBrowser = new MediaBrowserCompat(this, new ComponentName(this, AudioService.class),
                connectionCallback, null);
        // Must be loaded before setContentView, because setUpDrawerLayout reads "IsSignedIn" from
        // it; subclasses therefore call super.onCreate first.
        preferences = PrefUtils.getPreferences(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("action_data_set_changed"));
        // A non-null saved state means the activity is being recreated, for example after
        // rotation, so the drawer is not opened again automatically.
        if (savedInstanceState != null)
            drawerShown = true;
    }

    //override this to update the activity's ui when the database content changes
    protected void onDatabaseContentChange() {
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Skipped when the drawer indicator was turned off for screens outside the drawer menu,
        // which keeps the up icon in the toolbar.
        if (drawerToggle.isDrawerIndicatorEnabled())
            drawerToggle.syncState();
    }

    @Override
    public void setContentView(final int layoutResID) {
        // Views are looked up right after inflation, so every layout passed here must contain
        // toolbar, drawer_layout, currentSongControls, library_currentArt, library_currentTitle,
        // library_currentArtist and library_play.
        super.setContentView(layoutResID);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setUpDrawerLayout(toolbar);

        currentSongLayout = (RelativeLayout) findViewById(R.id.currentSongControls);
        currentArt = (ImageView) findViewById(R.id.library_currentArt);
        currentTitle = (TextView) findViewById(R.id.library_currentTitle);
        currentArtist = (TextView) findViewById(R.id.library_currentArtist);
        playButton = (ImageButton) findViewById(R.id.library_play);

        currentSongLayout.setOnClickListener(this);
        playButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting is asynchronous; the controller exists and the mini player fills in only
        // after connectionCallback.onConnected runs.
        mBrowser.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // the controller only exists once the browser has connected
        if (getSupportMediaController() != null)
            getSupportMediaController().unregisterCallback(callback);
        mBrowser.disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is removed before the database is closed, so no broadcast can reach
        // onDatabaseContentChange afterwards.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        musicDatabase.close();
        musicDatabase = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toggle consumes the hamburger tap to open or close the drawer; any other item falls
        // through to the superclass.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        drawerToggle.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // shut.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else
            super.onBackPressed();
    }

    private void setUpDrawerLayout(final Toolbar toolbar) {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Launching waits until the drawer has fully closed; the pending intent is then started
        // and cleared, so it fires only once.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
            R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(final View drawerView) {
                super.onDrawerClosed(drawerView);
                if (navIntent != null) {

                    // For example, choosing Library while already in LibraryActivity just closes
                    // the drawer without restarting the screen.
                    if (!TextUtils.equals(navIntent.getComponent().getClassName(), getComponentName().getClassName()))
                        startActivity(navIntent);
                    navIntent = null;
                }
            }
        };
        //use the toolbar's own navigation icon as the up indicator
        drawerToggle.setHomeAsUpIndicator(toolbar.getNavigationIcon());
        // Used while the drawer indicator is disabled: tapping the toolbar icon acts as Back,
        // which closes an open drawer or leaves the screen.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });
        drawerLayout.addDrawerListener(drawerToggle);

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        // Without a NavigationView in the layout, no item is checked, no header is inflated and
        // the user views stay null.
        if (navigationView != null) {
            //selecting the menu item of the current activity, if it has one
            if (this instanceof HomeActivity)
                navigationView.setCheckedItem(R.id.item_home);
            else if (this instanceof LibraryActivity)
                navigationView.setCheckedItem(R.id.item_library);
            else if (this instanceof PlaylistsActivity)
                navigationView.setCheckedItem(R.id.item_playlists);
            else if (this instanceof FavouritesActivity)
                navigationView.setCheckedItem(R.id.item_favourites);
            else if (this instanceof ChartsActivity)
                navigationView.setCheckedItem(R.id.item_charts);
            else
                drawerToggle.setDrawerIndicatorEnabled(false);
            navigationView.setNavigationItemSelectedListener(this);

            FrameLayout userLayout = (FrameLayout)navigationView.inflateHeaderView(R.layout.stub_navigation_drawer_header);
            userImage = (ImageView)userLayout.findViewById(R.id.user_image);
            userName = (TextView) userLayout.findViewById(R.id.username);
            userRealName = (TextView) userLayout.findViewById(R.id.real_name);
            if (preferences.getBoolean("IsSignedIn", false)) {
                setUpForUserLoggedIn();
            } else {
                setUpForNoUserLoggedIn();
            }
            // The header's root must have the id user_layout for onClick to route this tap.
            userLayout.setOnClickListener(this);
        }

        // Runs once per process (see drawerShown): the first screen starts with the drawer open,
        // and the background service is asked to rescan if needed.
        if (!drawerShown) {
            drawerLayout.openDrawer(GravityCompat.START);
            drawerShown = true;
            BackgroundWorkService.startRescanIfNecessary(this);
        }

    }

    private void setUpForNoUserLoggedIn() {
        userImage.setImageResource(R.drawable.ic_account_circle);
        userName.setText("");
        userRealName.setText("");
    }

    /**
     * Names are filled at once, while the stored image is parsed and decoded on the thread pool,
     * and the bitmap is applied in onPostExecute on the main thread.
     */
    private void setUpForUserLoggedIn() {
        //noinspection deprecation
        new AsyncTask<String, Object, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                //the image is stored as comma separated byte values; an empty value yields null
                if (TextUtils.isEmpty(params[0])) return null;
                String[] raw = params[0].split(",");
                byte[] bytes = new byte[raw.length];
                for (int x = 0; x < raw.length; x++) {
                    // For example, "12,-7" gives the bytes 12 and -7; a token outside -128..127,
                    // or one that is not a number, throws NumberFormatException.
                    bytes[x] = Byte.parseByte(raw[x]);
                }
                // decodeByteArray returns null when the bytes are not an image, and
                // setImageBitmap(null) then clears the header picture.
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                userImage.setImageBitmap(bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, preferences.getString("Image", ""));

        // The unknown_username string is shown when no "Username" has been saved.
        userName.setText(preferences.getString("Username", getString(R.string.unknown_username)));
        userRealName.setText(preferences.getString("Real_name", ""));
    }

    @Override
    @CallSuper
    public void onClick(final View v) {
        // Because of @CallSuper, subclasses that override onClick must call super so these three
        // ids keep working; any other id does nothing here.
        switch (v.getId()) {
            case R.id.currentSongControls:
                NowPlayingActivity.openWithAnimation(this, currentArt);
                break;
            case R.id.library_play:
                // Toggles playback: when playing it pauses, and in any other state (paused,
                // stopped, buffering) it asks to play.
                if(getSupportMediaController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING)
                    getSupportMediaController().getTransportControls().pause();
                else
                    getSupportMediaController().getTransportControls().play();
                break;
            case R.id.user_layout:
                if(preferences.getBoolean("IsSignedIn", false))
                    startActivity(new Intent(this, LastFMActivity.class));
                else
                    startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem menuItem) {
        // Settings opens at once on top of this screen. Every other item only records its
        // destination for onDrawerClosed, and NEW_TASK with CLEAR_TASK makes that screen the only
        // one in a fresh task.
        if (menuItem.getItemId() != R.id.action_settings) {
            navIntent = new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            switch (menuItem.getItemId()) {
                case R.id.item_home:
                    navIntent.setClass(this, HomeActivity.class);
                    break;
                case R.id.item_library:
                    navIntent.setClass(this, LibraryActivity.class);
                    break;
                case R.id.item_playlists:
                    navIntent.setClass(this, PlaylistsActivity.class);
                    break;
                case R.id.item_favourites:
                    navIntent.setClass(this, FavouritesActivity.class);
                    break;
                case R.id.item_charts:
                    navIntent.setClass(this, ChartsActivity.class);
                    break;
            }
        } else
            startActivity(new Intent(this, SettingsActivity.class));

        drawerLayout.closeDrawer(GravityCompat.START);
        // Returning false leaves the tapped item unchecked; the checked item is set per screen in
        // setUpDrawerLayout instead.
        return false;
    }

    //callbacks for the mBrowser connecting and disconnecting
    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            try {
                // The session token is only valid after connecting, so the controller is built
                // here and set as the activity's controller, which onClick and onStop read.
                MediaControllerCompat mediaController = new MediaControllerCompat(BaseActivity.this, mBrowser.getSessionToken());
                setSupportMediaController(mediaController);

                mediaController.registerCallback(callback);
                // The callback reports only later changes, so the current metadata and state are
                // pushed through once to fill the mini player at once.
                callback.onMetadataChanged(mediaController.getMetadata());
                callback.onPlaybackStateChanged(mediaController.getPlaybackState());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onConnectionSuspended() {
        }
    };

    private final MediaControllerCompat.Callback callback = new MediaControllerCompat.Callback() {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state == null) {
                currentSongLayout.setVisibility(View.GONE);
                return;
            }

            // STATE_NONE hides the bar. Stopped or paused shows the play icon and playing shows
            // the pause icon, both making the bar visible, and states such as buffering leave the
            // bar unchanged.
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_NONE:
                    currentSongLayout.setVisibility(View.GONE);
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_PAUSED:
                    playButton.setImageResource(R.drawable.ic_play);
                    if (currentSongLayout.getVisibility() != View.VISIBLE)
                        currentSongLayout.setVisibility(View.VISIBLE);
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    playButton.setImageResource(R.drawable.ic_pause);
                    if (currentSongLayout.getVisibility() != View.VISIBLE)
                        currentSongLayout.setVisibility(View.VISIBLE);
                    break;
            }

        }

        @Override
        public void onMetadataChanged(final MediaMetadataCompat metadata) {
            if (metadata == null) {
                currentSongLayout.setVisibility(View.GONE);
            } else {
                currentTitle.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
                // Shows the album artist key, not the track artist key.
                currentArtist.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST));

                Bitmap bitmap = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
                // Without embedded album art the bundled art drawable is shown, so art from the
                // previous track does not linger.
                if (bitmap != null)
                    currentArt.setImageBitmap(bitmap);
                else currentArt.setImageResource(R.drawable.art);
            }
        }
    };

    /**
     * Reaches every activity and list in this process that has been created and not yet destroyed.
     */
    public static void updateAllActivities(final Context context) {
        // The action matches the filter registered in onCreate, so each BaseActivity in this
        // process between onCreate and onDestroy receives it and runs onDatabaseContentChange.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action_data_set_changed"));
    }
}
