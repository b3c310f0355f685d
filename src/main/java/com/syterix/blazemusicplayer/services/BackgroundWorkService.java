/*
 * Runs the library's long jobs in an IntentService, which handles queued requests one at a time on
 * a worker thread. Callers use the static start methods, which each put one action string on an
 * Intent. onHandleIntent switches on that string to a handler. Every handler opens its own
 * MusicDatabase and closes it in finally. Most handlers announce finished work with the local
 * "action_data_set_changed" broadcast. The artist-artwork path sends its own action string as the
 * broadcast instead.
 */
package com.syterix.blazemusicplayer.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syterix.blazemusicplayer.MusicDatabase;
import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.utilities.PrefUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import de.umass.lastfm.Artist;
import de.umass.lastfm.ImageSize;

import java.util.List;

public class BackgroundWorkService extends IntentService {
    private static final String ACTION_REFRESH_DATABASE = "Rescan Database";
    private static final String ACTION_RESET_DATABASE = "Reset Database";
    private static final String ACTION_RESCAN_IF_NECESSARY = "Rescan if necessary";
    private static final String ACTION_REFRESH_ARTWORK = "Refresh Artwork";

    public static void startRefreshDatabase(Context context) {
        Intent refreshDBIntent = new Intent(context, BackgroundWorkService.class);
        refreshDBIntent.setAction(ACTION_REFRESH_DATABASE);
        context.startService(refreshDBIntent);
    }

    public static void startResetDatabase(Context context) {
        Intent intent = new Intent(context, BackgroundWorkService.class);
        intent.setAction(ACTION_RESET_DATABASE);
        context.startService(intent);
    }

    public static void startRescanIfNecessary(Context context) {
        Intent intent = new Intent(context, BackgroundWorkService.class);
        intent.setAction(ACTION_RESCAN_IF_NECESSARY);
        context.startService(intent);
    }

    public static void startRefreshArtwork(Context context) {
        Intent intent = new Intent(context, BackgroundWorkService.class);
        intent.setAction(ACTION_REFRESH_ARTWORK);
        context.startService(intent);
    }

    /**
     * The action string here must match the case label in onHandleIntent and the broadcast sent
     * when the picture is stored.
     */
    public static void downloadArtistArtwork(Context context, String artist) {
        Intent intent = new Intent(context, BackgroundWorkService.class);
        intent.setAction("com.syterix.blazemusicplayer.activities.ArtistActivity.ACTION_DOWNLOAD_ARTWORK");
        intent.putExtra("song_artist", artist);
        context.startService(intent);
    }

    public BackgroundWorkService() {
        super("BackgroundWorkService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        switch (action) {
            case ACTION_REFRESH_DATABASE:
                handleRefreshDatabase();
                break;
            case ACTION_RESET_DATABASE:
                handleResetDatabase();
                break;
            case ACTION_RESCAN_IF_NECESSARY:
                handleRescanIfNecessary();
                break;
            case ACTION_REFRESH_ARTWORK:
                handleRefreshArtwork();
                break;
            case "com.syterix.blazemusicplayer.activities.ArtistActivity.ACTION_DOWNLOAD_ARTWORK":
                handleDownloadArtistArtwork(intent.getStringExtra("song_artist"));
                break;
        }
    }


    /**
     * Wipes the database, rescans, then reads tags only for the files the rescan returned. The
     * rescan time is recorded after the database is closed. Because it sits outside the try, an
     * exception in any step skips it.
     */
    private void handleResetDatabase() {
        MusicDatabase db = new MusicDatabase(this);
        try {
            db.resetDatabase();
            db.updateTagsFor(db.refreshDatabase());
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_data_set_changed"));
        } finally {
            db.close();
        }
        PrefUtils.setLastRescan(this, System.currentTimeMillis());
    }

    private void handleRefreshDatabase() {
        MusicDatabase db = new MusicDatabase(this);
        long startTime = System.currentTimeMillis();
        try {
            // Sets the flags before the scan so that any reader of StartedRefreshing true with
            // DoneRefreshing false sees a scan in progress. If the scan throws, DoneRefreshing
            // stays false.
            PrefUtils.getPreferences(this).edit()
                    .putBoolean("StartedRefreshing", true)
                    .putBoolean("DoneRefreshing", false)
                    .apply();
            List<String> filesAdded = db.refreshDatabase();
            PrefUtils.getPreferences(this).edit()
                    .putBoolean("DoneRefreshing", true)
                    .putLong("LastRescan", System.currentTimeMillis())
                    .apply();
            // The first broadcast lets screens show the newly found files before the slower tag
            // pass. The second broadcast, after updateTagsFor, shows the filled-in tags.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_data_set_changed"));
            db.updateTagsFor(filesAdded);
            System.gc();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_data_set_changed"));
        } catch (Exception e) {
            FirebaseCrash.report(e);
        } finally {
            db.close();
            long duration = System.currentTimeMillis() - startTime;
            Bundle bundle = new Bundle();
            bundle.putLong("duration_millis", duration);
            // Logs the same duration twice, as milliseconds and as seconds, e.g. 2500 ms becomes
            // 2.5.
            bundle.putDouble("duration", duration / 1000.0);
            FirebaseAnalytics.getInstance(this).logEvent("music_refresh", bundle);
        }
    }

    private void handleRescanIfNecessary() {
        //Get the rescan frequency in days set by the user
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String frequency = prefs.getString(getString(R.string.pref_rescan_frequency), "5");
        //Parse value to integer type for comparison
        int rescanDays = Integer.parseInt(frequency);

        //Calculate the difference between last database scan (stored
        //in milliseconds) and now in number of hours for consistency
        long lastRescan = PrefUtils.getLastRescan(this);
        // Integer division drops partial hours, e.g. 121.9 hours becomes 121. Math.abs makes a
        // last-rescan time in the future also count as elapsed time.
        long diffHours = Math.abs(System.currentTimeMillis() - lastRescan) / (1000 * 60 * 60);

        // With the default of 5 days the threshold is 120 hours, so 121 hours since the last scan
        // triggers a refresh and exactly 120 does not.
        if (diffHours > (rescanDays * 24)) {
            handleRefreshDatabase();
        }
    }

    /**
     * Recomputes the art column in the database and tells screens to redraw. It does not scan for
     * files.
     */
    private void handleRefreshArtwork() {
        MusicDatabase db = new MusicDatabase(this);
        try {
            db.updateArtColumn();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_data_set_changed"));
        } finally {
            db.close();
        }
    }

    private void handleDownloadArtistArtwork(String artist) {
        try {
            Artist artistInfo = Artist.getInfo(artist, "YOUR_LASTFM_API_KEY");
            String imageURL = artistInfo.getImageURL(ImageSize.EXTRALARGE);
            // The get() call blocks until Glide has fetched and decoded the image at full size,
            // which is acceptable only because this runs on the service's worker thread.
            Bitmap bitmap = Glide.with(this)
                    .load(imageURL)
                    .asBitmap()
                    .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get();
            if (bitmap != null) {
                MusicDatabase db = new MusicDatabase(this);
                try {
                    db.storeArtistPicture(artist, bitmap);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.syterix.blazemusicplayer.activities.ArtistActivity.ACTION_DOWNLOAD_ARTWORK"));
                } finally {
                    db.close();
                }
            }
        } catch (Exception e) {
            // Any failure, from the artist lookup through the image download to storing the
            // picture, ends here. In that case no picture is stored and no broadcast is sent.
            FirebaseCrash.logcat(Log.ERROR, BackgroundWorkService.class.getSimpleName(), "Artist Download Failed");
            FirebaseCrash.report(e);
        }
    }
}
