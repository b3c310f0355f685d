/*
 * Talks to Last.fm from an IntentService, one queued request at a time on a worker thread. The
 * static methods put an action string and song extras on an Intent. onHandleIntent switches on the
 * action and calls the matching handler. The sync handlers pull the user profile and avatar, play
 * counts or loved songs into preferences or MusicDatabase. The now-playing and scrobble handlers
 * send the current track using the session stored in PrefUtils. Scrobbles that cannot be sent are
 * kept in the library's FileSystemCache, and the next scrobble flushes them.
 */
package com.syterix.blazemusicplayer.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.syterix.blazemusicplayer.MusicDatabase;
import com.syterix.blazemusicplayer.utilities.PrefUtils;
import com.syterix.blazemusicplayer.utilities.Tools;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.crash.FirebaseCrash;

import de.umass.lastfm.Caller;
import de.umass.lastfm.ImageSize;
import de.umass.lastfm.Session;
import de.umass.lastfm.Track;
import de.umass.lastfm.User;
import de.umass.lastfm.cache.FileSystemCache;
import de.umass.lastfm.scrobble.ScrobbleData;
import de.umass.lastfm.scrobble.ScrobbleResult;

public class LastFMService extends IntentService{
    private static final String ACTION_SYNC_LAST_FM_LOVE_STATUS = "Sync Last FM love status";
    private static final String ACTION_SYNC_LAST_FM_PLAY_COUNTS = "Sync Last FM play counts";
    private static final String ACTION_SYNC_LAST_FM_DETAILS = "Sync Last FM details";
    private static final String ACTION_UPDATE_NOW_PLAYING = "update now playing";
    private static final String ACTION_SCROBBLE = "scrobble";
    /**
     * Seconds since the epoch as an int. onHandleIntent falls back to the current time when the
     * extra is absent.
     */
    public static final String EXTRA_TIME_STAMP = "time_stamp";

    public static void startSyncLastFmLoveStatusesWithDatabase(Context context) {
        Intent intent = new Intent(context, LastFMService.class);
        intent.setAction(ACTION_SYNC_LAST_FM_LOVE_STATUS);
        context.startService(intent);
    }

    public static void startSyncLastFmPlayCountsWithDatabase(Context context) {
        Intent intent = new Intent(context, LastFMService.class);
        intent.setAction(ACTION_SYNC_LAST_FM_PLAY_COUNTS);
        context.startService(intent);
    }

    public static void startSyncLastFmDetails(Context context) {
        Intent intent = new Intent(context, LastFMService.class);
        intent.setAction(ACTION_SYNC_LAST_FM_DETAILS);
        context.startService(intent);
    }

    /**
     * Takes track before artist, while the handler takes artist first. The extras are matched by
     * key, so the order only matters for callers of this method.
     */
    public static void updateNowPlaying(Context context, String track, String artist, int timestamp, int duration) {
        Intent intent = new Intent(context, LastFMService.class);
        intent.setAction(ACTION_UPDATE_NOW_PLAYING);
        intent.putExtra("song_title", track);
        intent.putExtra("song_artist", artist);
        intent.putExtra(EXTRA_TIME_STAMP, timestamp);
        intent.putExtra("song_duration", duration);
        context.startService(intent);
    }

    public static void scrobble(Context context, String track, String artist, int timestamp) {
        Intent intent = new Intent(context, LastFMService.class);
        intent.setAction(ACTION_SCROBBLE);
        intent.putExtra("song_title", track);
        intent.putExtra("song_artist", artist);
        intent.putExtra(EXTRA_TIME_STAMP, timestamp);
        context.startService(intent);
    }

    public LastFMService() {
        super("LastFMService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        switch (action) {
            // The sync handlers catch their own exceptions, so these outer catches only see what
            // escapes them.
            case ACTION_SYNC_LAST_FM_LOVE_STATUS:
                try {
                    handleSyncLastFmLoveStatusesWithDatabase();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ACTION_SYNC_LAST_FM_PLAY_COUNTS:
                try {
                    handleSyncLastFmPlayCountsWithDatabase();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ACTION_SYNC_LAST_FM_DETAILS:
                try {
                    handleSyncLastFmDetails();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ACTION_UPDATE_NOW_PLAYING:
                // A missing duration extra becomes 0.
                handleUpdateNowPlaying(intent.getStringExtra("song_artist"),
                        intent.getStringExtra("song_title"),
                        intent.getIntExtra(EXTRA_TIME_STAMP, (int) (System.currentTimeMillis() / 1000)),
                        intent.getIntExtra("song_duration", 0));
                break;
            case ACTION_SCROBBLE:
                handleScrobble(intent.getStringExtra("song_artist"),
                        intent.getStringExtra("song_title"),
                        intent.getIntExtra(EXTRA_TIME_STAMP, (int) (System.currentTimeMillis() / 1000)));
                break;
        }
    }

    private void handleSyncLastFmDetails()  {
        try {
            // With no stored username nothing is fetched.
            String username = PrefUtils.getPreferences(this).getString("Username", "");
            if (!TextUtils.isEmpty(username)) {
                User user = User.getInfo(username, "YOUR_LASTFM_API_KEY");
                if (user != null) {
                    PrefUtils.storeUser(this, user);
                    Bitmap bitmap = Glide.with(this)
                            .load(user.getImageURL(ImageSize.EXTRALARGE))
                            .asBitmap()
                            .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .get();
                    // The bitmap is recycled right after being passed to storeImage, so storeImage
                    // must finish with the pixels before it returns.
                    PrefUtils.storeImage(this, bitmap);
                    bitmap.recycle();
                }
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    private void handleSyncLastFmPlayCountsWithDatabase() {
        MusicDatabase db = new MusicDatabase(this);
        try {
            db.updatePlayCounts();
        } catch (Exception e) {
            FirebaseCrash.report(e);
        } finally {
            db.close();
        }
    }

    private void handleSyncLastFmLoveStatusesWithDatabase() {
        MusicDatabase db = new MusicDatabase(this);
        try {
            db.updateLovedSongs();
        } catch (Exception e) {
            FirebaseCrash.report(e);
        } finally {
            db.close();
        }
    }

    private void handleUpdateNowPlaying(String artist, String trackName, int timeStamp, int duration) {
        // Every now-playing request blocks the worker thread for three seconds before sending.
        // Because the service queues intents, later requests wait behind it.
        SystemClock.sleep(3000);
        ScrobbleResult result = null;
        boolean hadError = false;
        try {
            // Without a network connection result stays null, and the finally block logs the same
            // "Failed!" as for an exception.
            if (Tools.thereIsNetworkAvailable(this)) {
                ScrobbleData data = new ScrobbleData(artist, trackName, timeStamp);
                data.setDuration(duration);
                result = Track.updateNowPlaying(data, PrefUtils.getSession(this));
            }
        } catch (Exception e) {
            hadError = true;
            FirebaseCrash.report(e);
        } finally {
            if (!hadError) {
                if (result != null) {
                    if(result.isSuccessful()) {
                        Log.d("NowPlayingUpdate:", result.getArtist() + " - " + result.getTrack() + " Successful!");
                    } else {
                        // An error status has no ignored message; Log refuses a null one.
                        Log.d("NowPlayingUpdate:", String.valueOf(result.getIgnoredMessage()));
                    }
                } else {
                    Log.d("NowPlayingUpdate:", "Failed!");
                }
            } else {
                Log.d("NowPlayingUpdate:", "Failed!");
            }
        }

    }

    /**
     * Both this method and the cached entries depend on the cache installed on Caller being a
     * FileSystemCache. The first cast is inside a try, but the later casts are not.
     */
    private void handleScrobble(String artist, String title, int timeStamp) {
        SystemClock.sleep(3000);
        ScrobbleResult result = null;
        ScrobbleData scrobbleData = new ScrobbleData(artist, title, timeStamp);
        // Before sending the new scrobble, older cached scrobbles are submitted with the same
        // session. A failed flush is reported and does not stop the new scrobble from being sent.
        if (Tools.thereIsNetworkAvailable(this)) {
            Session session = PrefUtils.getSession(this);
            try {
                ((FileSystemCache)Caller.getInstance().getCache()).scrobble(session);
            } catch (Exception e) {
                FirebaseCrash.report(e);
            }
            try {
                result = Track.scrobble(scrobbleData, session);
            } catch (Exception e) {
                FirebaseCrash.report(e);
            } finally {
                // Keep the scrobble cached when it was neither accepted nor ignored
                if (result == null || (!result.isSuccessful() && !result.isIgnored())) {
                    ((FileSystemCache) Caller.getInstance().getCache()).cacheScrobbles(scrobbleData);
                }
            }
        } else {
            ((FileSystemCache) Caller.getInstance().getCache()).cacheScrobbles(scrobbleData);
        }
    }
}
