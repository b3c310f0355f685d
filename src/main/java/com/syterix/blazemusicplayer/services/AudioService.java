/*
 * Plays music in the background as a media browser service. A MediaPlayer plays song file paths
 * taken from a now-playing list kept in MusicDatabase, and a MediaSessionCompat publishes the
 * playback state, song metadata, a queue window and custom repeat and shuffle actions. Commands
 * arrive three ways: static helpers send local broadcasts that broadcastReceiver turns into
 * database queries and list changes, media buttons and notification actions come through
 * onStartCommand, and transport controls reach MediaSessionCallback. Songs are started through
 * prepareSong, whose prepared listener calls play, rebuilds the queue and records the play, while
 * NotificationManager follows every state change to show or drop the foreground notification.
 * onCreate must run before any other member, because it creates the player, session, database
 * helpers and preferences they all use.
 */
package com.syterix.blazemusicplayer.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;

import com.syterix.blazemusicplayer.MusicDatabase;
import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.Song;
import com.syterix.blazemusicplayer.activities.NowPlayingActivity;
import com.syterix.blazemusicplayer.utilities.PrefUtils;
import com.syterix.sql.Aggregate;
import com.syterix.sql.Core;
import com.syterix.sql.Expr;
import com.syterix.sql.Order;
import com.syterix.sql.Query;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.collect.FluentIterable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AudioService extends MediaBrowserServiceCompat {
    public static final String PACKAGE_NAME = "com.syterix.blazemusicplayer";
    public static final String ACTION_PLAY_NOW = "ACTION_PLAY_NOW";
    public static final String ACTION_PLAY_NEXT = "ACTION_PLAY_NEXT";
    public static final String ACTION_ADD_TO_QUEUE = "ACTION_ADD_TO_QUEUE";
    public static final String ACTION_CLEAR_QUEUE = "ACTION_CLEAR_QUEUE";
    public static final String ACTION_SLEEP_TIMER = "ACTION_SLEEP_TIMER";
    public static final String QUERY_STRING = "QUERY_STRING";
    public static final String QUERY_ARGS = "QUERY_ARGS";
    public static final String START_SONG = "START_SONG";
    public static final String SINGLE = "SINGLE";
    public static final String ACTION_REPEAT = PACKAGE_NAME + ".REPEAT";
    public static final String ACTION_LOVE = PACKAGE_NAME + ".LOVE";
    public static final String ACTION_SHUFFLE = PACKAGE_NAME + ".SHUFFLE";
    public static final String EXTRA_DURATION = "EXTRA_DURATION";
    /**
     * Remaining sleep-timer time in milliseconds. SleepTimer sets it when created and on each
     * tick, and it is set to -1 after the timer finishes, is cancelled or the service is
     * destroyed; before any timer has run it holds Java's default of 0.
     */
    public static long millisUntilFinished;

    /**
     * Values of the play-now setting, stored as strings in the default preferences under
     * prefs_play_now, parsed by getPlayNowAction and passed to newNowPlayingItems; QUEUE_SELECTED
     * also turns shuffle off in isShuffle.
     */
    public static final int PLAY_NOW_ACTION_CLEAR_AND_PLAY_ALL = 1;
    public static final int PLAY_NOW_ACTION_CLEAR_AND_PLAY_SELECTED = 2;
    public static final int PLAY_NOW_ACTION_QUEUE_SELECTED = 3;

    /**
     * Stored as an int under PLAY_MODE in preferences, with NORMAL when nothing is saved;
     * togglePlayMode flips between the two.
     */
    public static final int PLAY_MODE_NORMAL = 1;
    public static final int PLAY_MODE_SHUFFLE = 2;

    /**
     * toggleRepeat cycles NONE to REPEAT to REPEAT_ALL and back to NONE. REPEAT makes the
     * completion listener prepare the same song again, and REPEAT_ALL is passed to the now-playing
     * tools' navigation calls through isRepeatAll.
     */
    public static final int REPEAT_MODE_NONE = 0;
    public static final int REPEAT_MODE_REPEAT = 1;
    public static final int REPEAT_MODE_REPEAT_ALL = 2;

    /**
     * preferences holds the service's own state (modes, effect settings, the IsSignedIn flag),
     * while defaultPreferences holds user settings keyed by string resources.
     */
    private SharedPreferences preferences;
    private SharedPreferences defaultPreferences;
    private MusicDatabase musicDatabase;
    private MediaPlayer mediaPlayer;
    /**
     * Shared by every state update so custom actions and the active queue id set earlier carry
     * into later states; updateCustomActions replaces it with a fresh builder.
     */
    private PlaybackStateCompat.Builder playbackStateBuilder;
    private MediaSessionCompat mediaSession;
    /**
     * Tracks the now-playing list and its current song inside the database; it is closed in
     * onDestroy before musicDatabase.
     */
    private MusicDatabase.NowPlayingTools nowPlayingTools;
    public static final String PLAY_MODE = "PlayMode";
    public static final String REPEAT_MODE = "RepeatMode";
    /**
     * Null when no sleep timer exists; the receiver cancels the old one before replacing it.
     */
    private SleepTimer countDownTimer;
    /**
     * Static so other classes can adjust the effects directly. Each is attached to the player's
     * audio session and is null before initializeAudioEffects, after releaseAudioEffects, or when
     * its creation threw.
     */
    public static Equalizer equalizer = null;
    public static BassBoost bassBoost = null;
    public static PresetReverb presetReverb = null;
    /**
     * Typed as AudioEffect and cast to LoudnessEnhancer only behind the KitKat version checks.
     */
    public static AudioEffect loudnessEnhancer = null;
    /**
     * Preference keys for the effects; EFFECT_ENABLED is one switch applied to all four effects at
     * creation.
     */
    public static final String AUDIO_EFFECT_ENABLED = "EFFECT_ENABLED";
    public static final String AUDIO_EFFECT_EQUALISER = "EQUALISER";
    public static final String AUDIO_EFFECT_BASS_BOOST = "BASS_BOOST";
    public static final String AUDIO_EFFECT_PRESET_REVERB = "PRESET_REVERB";
    public static final String AUDIO_EFFECT_LOUDNESS_ENHANCER = "LOUDNESS_ENHANCER";
    /**
     * Measures how long the current song has actually played: reset when a song is prepared or
     * fails, started in onPlay, stopped in onPause, and read by scrobble.
     */
    private Stopwatch stopwatch;
    /**
     * Put in place of null query arguments so the receiver gets a String array extra from these
     * helpers.
     */
    private static final String[] EMPTY_ARGS = new String[0];

    /**
     * Only sends a broadcast; the running service's receiver creates the timer, so nothing happens
     * if the service is not running. time is in milliseconds and a value of zero or less cancels
     * instead.
     */
    public static void startSleepTimer(Context context, long time) {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(ACTION_SLEEP_TIMER)
                                .putExtra(EXTRA_DURATION, time)
                );
    }

    /**
     * Sends -1 as the duration, which falls into the receiver's cancel branch because only
     * positive durations start a timer.
     */
    public static void cancelTimer(Context context) {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(ACTION_SLEEP_TIMER)
                                .putExtra(EXTRA_DURATION, -1)
                );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback while the screen is off; the
        // app needs the WAKE_LOCK permission for this.
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(onCompletionListener);
        mediaPlayer.setOnPreparedListener(onPreparedListener);
        mediaPlayer.setOnErrorListener(onErrorListener);

        preferences = PrefUtils.getPreferences(this);
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        musicDatabase = new MusicDatabase(this);
        nowPlayingTools = musicDatabase.getNowPlayingTools();
        // Clearing happens before getCurrent is read below, so with this setting on there is no
        // song to restore and the session starts in STATE_NONE.
        if (defaultPreferences.getBoolean(getString(R.string.pref_clear_now_playing_list_on_restart), false)) {
            nowPlayingTools.clearNowPlayingList();
        }
        // Unstarted, so elapsed time is zero until onPlay first starts it.
        stopwatch = Stopwatch.createUnstarted();

        // Must follow the player's creation, since each effect is bound to the player's audio
        // session id.
        initializeAudioEffects();

        mediaSession = new MediaSessionCompat(this, getClass().getSimpleName());
        setSessionToken(mediaSession.getSessionToken());
        // Tapping the session, for example in the notification through getSessionActivity, opens
        // NowPlayingActivity.
        mediaSession.setSessionActivity(PendingIntent.getActivity(this, 121, new Intent(this, NowPlayingActivity.class), 0));
        mediaSession.setCallback(new MediaSessionCallback());
        // Five stars is the advertised rating type, but onSetRating also handles heart and thumb
        // ratings.
        mediaSession.setRatingType(RatingCompat.RATING_5_STARS);
        playbackStateBuilder = new PlaybackStateCompat.Builder();
        // The starting icons must match the choices made in updateCustomActions. PLAY_MODE_NORMAL
        // shows the plain shuffle icon.
        playbackStateBuilder.addCustomAction(ACTION_REPEAT, "Repeat", isRepeat() ? R.drawable.ic_repeat_one : isRepeatAll() ? R.drawable.ic_repeat_on : R.drawable.ic_repeat);
        playbackStateBuilder.addCustomAction(ACTION_SHUFFLE, "Shuffle", getPlayMode() == PLAY_MODE_NORMAL ? R.drawable.ic_shuffle : R.drawable.ic_shuffle_on);

        // Restores the song that was current when the list was last saved, loading it without
        // playing it.
        String song = nowPlayingTools.getCurrent();
        if (song != null) {
            mediaSession.setMetadata(musicDatabase.getSongMetaData(song));
            try {
                mediaPlayer.setDataSource(song);
                // A one-time prepared listener replaces the normal one, so a restored song is not
                // started, logged as recently played or reported as now playing. It puts the
                // normal listener back before anything else, then publishes STOPPED and builds the
                // queue window.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        AudioService.this.mediaPlayer.setOnPreparedListener(onPreparedListener);
                        AudioService.this.setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
                        buildPlaybackQueue();
                    }
                });
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                // If the stored path cannot be set as the data source, the session starts with no
                // playable song.
                setPlaybackState(PlaybackStateCompat.STATE_NONE);
            }
        } else {
            setPlaybackState(PlaybackStateCompat.STATE_NONE);
        }

        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setActive(true);
        // Registered as a controller callback, so each setPlaybackState and setMetadata reaches
        // the notification. Its constructor reads the current metadata, which is why it comes
        // after the restored song's metadata is set.
        mediaSession.getController().registerCallback(new NotificationManager());

        // Receives the local broadcasts sent by the static helpers; it is unregistered first thing
        // in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PLAY_NOW);
        filter.addAction(ACTION_PLAY_NEXT);
        filter.addAction(ACTION_ADD_TO_QUEUE);
        filter.addAction(ACTION_CLEAR_QUEUE);
        filter.addAction(ACTION_SLEEP_TIMER);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handleIntent returns a non-null key event when the intent was a media button press and
        // routes it to MediaSessionCallback; only other intents reach the custom actions below.
        // The plain start from onPlay carries no action and does nothing here.
        if (MediaButtonReceiver.handleIntent(mediaSession, intent) == null) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case ACTION_REPEAT:
                            toggleRepeat();
                            break;
                        case ACTION_SHUFFLE:
                            togglePlayMode();
                            break;
                        // Toggles the heart on the current song: a hearted song is stored as
                        // NEUTRAL, any other as LOVE. The metadata is then republished with the
                        // flipped heart so controllers and the notification update; it needs
                        // metadata holding a user rating.
                        case ACTION_LOVE: {
                            MediaMetadataCompat metadata = mediaSession.getController().getMetadata();
                            RatingCompat rating = metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING);
                            musicDatabase.loveSong(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), rating.hasHeart() ? Song.NEUTRAL : Song.LOVE);
                            mediaSession.setMetadata(new MediaMetadataCompat.Builder(metadata).putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(!rating.hasHeart())).build());
                            break;
                        }
                    }
                }
            }
        }
        // Not sticky, so the system does not recreate the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }

    /**
     * When clients unbind, the service stops itself unless it is playing; a playing service
     * survives because onPlay also started it. Returning true asks the system to call onRebind for
     * later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        PlaybackStateCompat state = mediaSession.getController().getPlaybackState();
        if (state == null || state.getState() != PlaybackStateCompat.STATE_PLAYING) {
            stopSelf();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Unregistered first so no late broadcast touches objects released below.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // A running sleep timer would otherwise pause the released session later.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            millisUntilFinished = -1;
        }
        mediaSession.release();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(onAudioFocusChangeListener);
        // Runs before the player is released, so each effect's settings are read and saved while
        // the audio session still exists.
        releaseAudioEffects();
        mediaPlayer.release();
        mediaPlayer = null;
        // The now-playing tools are closed before the database they come from.
        nowPlayingTools.close();
        musicDatabase.close();
        super.onDestroy();
    }

    /**
     * Gives the same root, named after the app, to every client package.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return new BrowserRoot(getString(R.string.app_name), null);
    }

    /**
     * Any parent id gets an empty list, so browsing shows nothing; playback is driven only through
     * the session.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    /**
     * Counts down in one-second ticks, mirroring the remaining time into the static
     * millisUntilFinished, and pauses playback through the transport controls when it ends.
     */
    private class SleepTimer extends CountDownTimer {

        /**
         * Storing the full duration now lets readers see a value before the first tick arrives.
         */
        public SleepTimer(long millisInFuture) {
            super(millisInFuture, 1000);
            AudioService.millisUntilFinished = millisInFuture;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            AudioService.millisUntilFinished = millisUntilFinished;
        }

        @Override
        public void onFinish() {
            // Goes through MediaSessionCallback.onPause, which does nothing unless the session is
            // playing.
            mediaSession.getController().getTransportControls().pause();
            AudioService.millisUntilFinished = -1;
        }
    }

    /**
     * Handles transport controls from media buttons, notification actions, other controllers and
     * the service's own getTransportControls calls, all of which run these methods.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {

        /**
         * The media id is a song file path, the same value stored as MEDIA_ID in the metadata. The
         * song is prepared and then started by the prepared listener, but the now-playing list
         * position is not changed.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            prepareSong(mediaId);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            // An empty query plays every song whose love value is not BAN, in random order,
            // starting at index 0 of the result.
            if (TextUtils.isEmpty(query)) {
                // The user provided generic string e.g. 'Play music'
                AudioService.playNow(AudioService.this, Query.select("song_path")
                        .from("SongsTable")
                        .where(Expr.col("song_love").notEq(Song.BAN))
                        .orderBy(Core.random())
                        .toString(), null, 0, false);
            } else {
                // The user provided 'focused' search
                if (extras != null) {
                    // The focus tells which kind of item was searched for and picks which of the
                    // query branches below runs.
                    String focus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);

                    if (TextUtils.equals(focus, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {

                        String artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
                        // Artist searches match on album artist only and play that artist's songs
                        // in random order.
                        AudioService.playNow(AudioService.this, Query.select("song_path")
                                .from("SongsTable")
                                .where(Expr.col("song_album_artist").eq(Expr.bind()))
                                .orderBy(Core.random())
                                .toString(), new String[]{artist}, 0, false);
                    } else if (TextUtils.equals(focus, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {

                        String album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
                        String artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
                        // An album or artist the search does not give is compared with itself, so
                        // any stored one matches, and only the given values are bound.
                        AudioService.playNow(AudioService.this, Query.select("song_path")
                                .from("SongsTable")
                                .where(Expr.col("song_album").eq(album == null ? Expr.col("song_album") : Expr.bind())
                                        .and()
                                        .col("song_album_artist")
                                        .eq(artist == null ? Expr.col("song_album_artist") : Expr.bind()))
                                .orderBy(Core.random())
                                .toString(), FluentIterable.of(album, artist).filter(Predicates.notNull()).toArray(String.class), 0, false);
                    } else if (TextUtils.equals(focus, MediaStore.Audio.Media.ENTRY_CONTENT_TYPE)) {

                        String title = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
                        String album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
                        String artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
                        // A title search plays at most one song, the first match on title, album
                        // and album artist. An album or artist the search does not give is compared
                        // with itself, so any stored one matches, and only the given values are
                        // bound.
                        AudioService.playNow(AudioService.this, Query.select("song_path")
                                .from("SongsTable")
                                .where(Expr.col("song_title").eq(Expr.bind())
                                        .and()
                                        .col("song_album")
                                        .eq(album == null ? Expr.col("song_album") : Expr.bind())
                                        .and()
                                        .col("song_album_artist")
                                        .eq(artist == null ? Expr.col("song_album_artist") : Expr.bind()))
                                .limit(1L)
                                .toString(), FluentIterable.of(title, album, artist).filter(Predicates.notNull()).toArray(String.class), 0, false);
                    } else {
                        // A focus this code does not handle pauses instead of starting anything.
                        onPause();
                    }
                } else {
                    // A non-empty query without extras gives no focus to search by, so playback is
                    // paused.
                    onPause();
                }
            }
        }

        @Override
        public void onPlay() {
            // Only acts when not already playing, which keeps Guava's Stopwatch from being started
            // twice (that throws) and the noisy receiver from being registered twice.
            if (mediaSession.getController().getPlaybackState().getState() != PlaybackStateCompat.STATE_PLAYING) {
                try {
                    // If start throws, the steps after it are skipped and the exception is
                    // printed, so the published state stays as it was.
                    mediaPlayer.start();
                    stopwatch.start();
                    setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    // Makes the service a started one, so it keeps running after clients unbind;
                    // onStartCommand sees this intent without an action.
                    startService(new Intent(AudioService.this, AudioService.class));
                    // Registered only while playing and unregistered in onPause, so unplugging
                    // headphones pauses playback.
                    AudioService.this.registerReceiver(becomingNoisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPause() {
            // Only a playing session is paused, which keeps the unregister below paired with the
            // register in onPlay; unregistering a receiver that is not registered throws.
            if (mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                mediaPlayer.pause();
                if (stopwatch.isRunning()) {
                    stopwatch.stop();
                }
                setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                AudioService.this.unregisterReceiver(becomingNoisy);
            }
        }

        @Override
        public void onSkipToNext() {
            // Scrobbles the song being left, using the time the stopwatch has counted so far.
            scrobble();
            // When no next song exists the player pauses and rewinds to the start of the current
            // song instead of advancing.
            if (nowPlayingTools.hasNext(isShuffle(), isRepeatAll())) {
                setPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);
                nowPlayingTools.next(isShuffle(), isRepeatAll());
                String song = nowPlayingTools.getCurrent();
                if (!TextUtils.isEmpty(song)) {
                    prepareSong(song);
                } else {
                    // An empty path after advancing leaves nothing to play, so the player is reset
                    // and the session shows no state.
                    mediaPlayer.reset();
                    setPlaybackState(PlaybackStateCompat.STATE_NONE);
                }
            } else {
                mediaSession.getController().getTransportControls().pause();
                mediaSession.getController().getTransportControls().seekTo(0);
            }
            // Auto DJ reads and writes the database, so it runs on a background thread after each
            // skip to top up upcoming tracks.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    handleAutoDJStuff();
                }
            });
        }

        @Override
        public void onSkipToPrevious() {
            scrobble();
            // Within the first five seconds the previous song is loaded; later the current song
            // restarts. For example, at 3200 ms with a previous song the list moves back, while at
            // 12000 ms, or with no previous song, it seeks to 0.
            if (getCurrentPosition() < 5000 && nowPlayingTools.hasPrevious(isShuffle(), isRepeatAll())) {
                setPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS);
                nowPlayingTools.previous(isShuffle(), isRepeatAll());
                String song = nowPlayingTools.getCurrent();
                if (!TextUtils.isEmpty(song)) {
                    prepareSong(song);
                } else {
                    mediaPlayer.reset();
                    setPlaybackState(PlaybackStateCompat.STATE_NONE);
                }
            } else {
                onSeekTo(0);
            }
        }

        /**
         * Pausing first keeps the noisy receiver unregistered; STOPPED then makes
         * NotificationManager drop the foreground notification. The player itself is only paused,
         * so a later play resumes from the same position.
         */
        @Override
        public void onStop() {
            onPause();
            setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onSeekTo(long pos) {
            try {
                // Republishes the current state code with the position the player reports after
                // seeking; any exception is swallowed, leaving the published state unchanged.
                mediaPlayer.seekTo((int) pos);
                mediaSession.setPlaybackState(playbackStateBuilder.setState(mediaSession.getController().getPlaybackState().getState(), mediaPlayer.getCurrentPosition(), 1.0f).build());
            } catch (Exception e) {
            }
        }

        /**
         * Maps each rating style to a database value. Heart gives LOVE or NEUTRAL; thumbs give
         * LOVE for up, BAN for a rated thumb down, NEUTRAL when unrated; stars go to rateSong.
         * Other styles are ignored and, unlike ACTION_LOVE, the session metadata is not updated.
         */
        @Override
        public void onSetRating(RatingCompat rating) {
            MediaMetadataCompat metadata = mediaSession.getController().getMetadata();
            switch (rating.getRatingStyle()) {
                case RatingCompat.RATING_HEART:
                    musicDatabase.loveSong(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), rating.hasHeart() ? Song.LOVE : Song.NEUTRAL);
                    break;
                case RatingCompat.RATING_THUMB_UP_DOWN:
                    musicDatabase.loveSong(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), rating.isThumbUp() ? Song.LOVE : rating.isRated() ? Song.BAN : Song.NEUTRAL);
                    break;
                case RatingCompat.RATING_5_STARS:
                    musicDatabase.rateSong(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), rating.getStarRating());
                    break;
            }
        }

        /**
         * The same repeat and shuffle toggles the notification intents reach through
         * onStartCommand; unknown actions are ignored.
         */
        @Override
        public void onCustomAction(String action, Bundle extras) {
            switch (action) {
                case ACTION_REPEAT:
                    toggleRepeat();
                    break;
                case ACTION_SHUFFLE:
                    togglePlayMode();
                    break;
            }
        }
    }

    /**
     * Keeps two prebuilt notifications, one with a play button for the paused state and one with a
     * pause button for the playing state. Metadata changes update both, so a state change only has
     * to build and post the right one.
     */
    private class NotificationManager extends MediaControllerCompat.Callback {

        /**
         * One id for both builders, so each startForeground call replaces the single notification.
         */
        private static final int NOTIFICATION_ID = 94;
        private final NotificationCompat.Builder notificationBuilder_play;
        private final NotificationCompat.Builder notificationBuilder_pause;
        /**
         * Last state code handled; it starts at STATE_NONE so the first real state always differs.
         */
        private int playbackState;

        NotificationManager() {
            playbackState = PlaybackStateCompat.STATE_NONE;
            notificationBuilder_play = createBuilder(R.drawable.ic_play);
            notificationBuilder_pause = createBuilder(R.drawable.ic_pause);
            // A controller callback only fires on later changes, so the metadata already set is
            // applied here.
            onMetadataChanged(mediaSession.getController().getMetadata());
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Null metadata is ignored and the previous text and art stay in both builders.
            if (metadata != null) {
                Bitmap art;
                if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON)) {
                    art = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON);
                } else {
                    // Songs without a display icon use the bundled art drawable.
                    art = BitmapFactory.decodeResource(getResources(), R.drawable.art);
                }
                notificationBuilder_play.setLargeIcon(art)
                        .setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE))
                        .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE))
                        .setSubText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));

                notificationBuilder_pause.setLargeIcon(art)
                        .setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE))
                        .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE))
                        .setSubText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // A repeated state, such as the one onSeekTo republishes, is ignored. Other states
            // like BUFFERING or SKIPPING are stored but leave the notification alone, so PLAYING
            // then BUFFERING then PLAYING reposts the notification with the new song's metadata.
            if (playbackState != state.getState()) {
                switch (state.getState()) {
                    case PlaybackStateCompat.STATE_PLAYING:
                        // startForeground both posts the notification and keeps the service in the
                        // foreground, even while paused.
                        startForeground(NOTIFICATION_ID, notificationBuilder_pause.build());
                        break;
                    case PlaybackStateCompat.STATE_PAUSED:
                        startForeground(NOTIFICATION_ID, notificationBuilder_play.build());
                        break;
                    case PlaybackStateCompat.STATE_NONE:
                    case PlaybackStateCompat.STATE_STOPPED:
                        // Passing true removes the notification as well as leaving the foreground.
                        stopForeground(true);
                        break;
                }
                playbackState = state.getState();
            }
        }

        /**
         * Builds a media-style notification with previous, play or pause, and next actions; the
         * compact view shows only index 1, the middle play or pause. Both swiping away and the
         * cancel button send ACTION_STOP through MediaButtonReceiver, which ends in onStop.
         */
        private NotificationCompat.Builder createBuilder(@DrawableRes int playPause) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(AudioService.this);
            builder.setShowWhen(false)
                    .setWhen(0)
                    .setOngoing(true)
                    .setStyle(new NotificationCompat.MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(1).setShowCancelButton(true).setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(AudioService.this, PlaybackStateCompat.ACTION_STOP)))
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setColor(ContextCompat.getColor(AudioService.this, R.color.colorPrimaryDark))
                    .setContentIntent(mediaSession.getController().getSessionActivity())
                    .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(AudioService.this, PlaybackStateCompat.ACTION_STOP))
                    .addAction(R.drawable.ic_previous, "prev", MediaButtonReceiver.buildMediaButtonPendingIntent(AudioService.this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
                    .addAction(playPause, "play/pause", MediaButtonReceiver.buildMediaButtonPendingIntent(AudioService.this, PlaybackStateCompat.ACTION_PLAY_PAUSE))
                    .addAction(R.drawable.ic_next, "next", MediaButtonReceiver.buildMediaButtonPendingIntent(AudioService.this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
            return builder;
        }
    }

    /**
     * Publishes a state with the actions that fit it. PLAYING, PAUSED and STOPPED read the
     * player's position and allow seek, rating, pause or play, and skips only when the now-playing
     * tools report a neighbour. Other states report position -1, which is unknown, and allow play.
     * For example, paused with a next song but no previous gives PLAY_PAUSE, PLAY_FROM_SEARCH,
     * SEEK_TO, SET_RATING, PLAY and SKIP_TO_NEXT.
     */
    private void setPlaybackState(int state) {
        long position = -1, actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_STOPPED) {
            position = mediaPlayer.getCurrentPosition();
            actions |= PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SET_RATING;
            actions |= state == PlaybackStateCompat.STATE_PLAYING ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY;

            // Shuffle and repeat-all are passed so the skip buttons follow the same rules as
            // onSkipToNext and onSkipToPrevious.
            if (nowPlayingTools.hasNext(isShuffle(), isRepeatAll())) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            }
            if (nowPlayingTools.hasPrevious(isShuffle(), isRepeatAll())) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            }
        } else {
            actions |= PlaybackStateCompat.ACTION_PLAY;
        }
        // Speed is recorded as 1.0 for every state, including paused and stopped.
        mediaSession.setPlaybackState(playbackStateBuilder.setActions(actions).setState(state, position, 1.0f).build());
    }

    private void updateCustomActions() {
        // The builder is rebuilt because custom actions cannot be removed from a builder once
        // added. The current actions, state, queue id and position, with its speed and update time,
        // are then copied over so the session state itself does not reset.
        playbackStateBuilder = new PlaybackStateCompat.Builder();

        // A repeat mode outside the three known values adds no repeat action at all.
        switch (getRepeatMode()) {
            case REPEAT_MODE_NONE:
                playbackStateBuilder.addCustomAction(ACTION_REPEAT, "Repeat", R.drawable.ic_repeat);
                break;
            case REPEAT_MODE_REPEAT:
                playbackStateBuilder.addCustomAction(ACTION_REPEAT, "Repeat", R.drawable.ic_repeat_one);
                break;
            case REPEAT_MODE_REPEAT_ALL:
                playbackStateBuilder.addCustomAction(ACTION_REPEAT, "Repeat", R.drawable.ic_repeat_on);
                break;
        }

        switch (getPlayMode()) {
            case PLAY_MODE_NORMAL:
                playbackStateBuilder.addCustomAction(ACTION_SHUFFLE, "Shuffle", R.drawable.ic_shuffle);
                break;
            case PLAY_MODE_SHUFFLE:
                playbackStateBuilder.addCustomAction(ACTION_SHUFFLE, "Shuffle", R.drawable.ic_shuffle_on);
                break;
        }

        // With no state published yet, the new builder carries only the custom actions.
        PlaybackStateCompat state = mediaSession.getController().getPlaybackState();
        if (state != null) {
            playbackStateBuilder.setActiveQueueItemId(state.getActiveQueueItemId());
            playbackStateBuilder.setActions(state.getActions());
            playbackStateBuilder.setState(state.getState(), state.getPosition(), state.getPlaybackSpeed(),
                    state.getLastPositionUpdateTime());
        }
        mediaSession.setPlaybackState(playbackStateBuilder.build());
    }

    /**
     * Creates each effect at priority 0 on the player's audio session, each in its own try, so an
     * effect the device rejects keeps its previous value, null at first, and the others are still
     * created. All share one enabled switch, and saved settings strings are restored through the
     * Settings string constructors.
     */
    private void initializeAudioEffects() {
        boolean enabled = preferences.getBoolean(AUDIO_EFFECT_ENABLED, false);
        int sessionId = mediaPlayer.getAudioSessionId();
        try {
            equalizer = new Equalizer(0, sessionId);
            equalizer.setEnabled(enabled);
            // The contains check keeps the empty default string from ever being parsed into
            // settings.
            if (preferences.contains(AUDIO_EFFECT_EQUALISER)) {
                equalizer.setProperties(new Equalizer.Settings(preferences.getString(AUDIO_EFFECT_EQUALISER, "")));
            }
        } catch (Exception ignored) {
        }
        try {
            bassBoost = new BassBoost(0, sessionId);
            bassBoost.setEnabled(enabled);
            if (preferences.contains(AUDIO_EFFECT_BASS_BOOST)) {
                bassBoost.setProperties(new BassBoost.Settings(preferences.getString(AUDIO_EFFECT_BASS_BOOST, "")));
            }
        } catch (Exception ignored) {
        }
        try {
            presetReverb = new PresetReverb(0, sessionId);
            presetReverb.setEnabled(enabled);
            if (preferences.contains(AUDIO_EFFECT_PRESET_REVERB)) {
                presetReverb.setProperties(new PresetReverb.Settings(preferences.getString(AUDIO_EFFECT_PRESET_REVERB, "")));
            }
        } catch (Exception ignored) {
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // LoudnessEnhancer exists only from KitKat on; its saved gain is stored as a float
                // and set as whole millibels.
                loudnessEnhancer = new LoudnessEnhancer(sessionId);
                loudnessEnhancer.setEnabled(enabled);
                if (preferences.contains(AUDIO_EFFECT_LOUDNESS_ENHANCER)) {
                    ((LoudnessEnhancer) loudnessEnhancer).setTargetGain((int) preferences.getFloat(AUDIO_EFFECT_LOUDNESS_ENHANCER, 0));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Saves each live effect's settings to preferences, then releases it and clears the static
     * field so other classes see no effect. The strings come from Settings.toString, the form
     * initializeAudioEffects parses back; the enabled switch is not written here.
     */
    private void releaseAudioEffects() {
        SharedPreferences.Editor editor = preferences.edit();
        if (equalizer != null) {
            editor.putString(AUDIO_EFFECT_EQUALISER, equalizer.getProperties().toString());
            equalizer.release();
            equalizer = null;
        }
        if (bassBoost != null) {
            editor.putString(AUDIO_EFFECT_BASS_BOOST, bassBoost.getProperties().toString());
            bassBoost.release();
            bassBoost = null;
        }
        if (presetReverb != null) {
            editor.putString(AUDIO_EFFECT_PRESET_REVERB, presetReverb.getProperties().toString());
            presetReverb.release();
            presetReverb = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (loudnessEnhancer != null) {
                editor.putFloat(AUDIO_EFFECT_LOUDNESS_ENHANCER, ((LoudnessEnhancer) loudnessEnhancer).getTargetGain());
                loudnessEnhancer.release();
                loudnessEnhancer = null;
            }
        }
        // apply writes the preferences asynchronously, so it does not block teardown.
        editor.apply();
    }

    /**
     * Sends a query and its bind arguments for the running service to execute. The receiver
     * replaces the now-playing list from the result, starting at index startSong, with single
     * passed to newNowPlayingItems. The queries built in this class select song_path.
     */
    public static void playNow(Context context, String query, String[] queryArgs, int startSong, boolean single) {
        Intent intent = new Intent(ACTION_PLAY_NOW)
                .putExtra(QUERY_STRING, query)
                .putExtra(QUERY_ARGS, queryArgs == null ? EMPTY_ARGS : queryArgs)
                .putExtra(START_SONG, startSong)
                .putExtra(SINGLE, single);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The service runs the query and hands the cursor to nowPlayingTools.playNext; the current
     * song keeps playing.
     */
    public static void playNext(Context context, String query, String[] queryArgs) {
        Intent intent = new Intent(ACTION_PLAY_NEXT)
                .putExtra(QUERY_STRING, query)
                .putExtra(QUERY_ARGS, queryArgs == null ? EMPTY_ARGS : queryArgs);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Like playNext but appends through nowPlayingTools.addToQueue.
     */
    public static void addToQueue(Context context, String query, String[] queryArgs) {
        Intent intent = new Intent(ACTION_ADD_TO_QUEUE)
                .putExtra(QUERY_STRING, query)
                .putExtra(QUERY_ARGS, queryArgs == null ? EMPTY_ARGS : queryArgs);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void clearQueue(Context context) {
        Intent intent = new Intent(ACTION_CLEAR_QUEUE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Matches both album and album artist; shuffle orders the result randomly, otherwise by track
     * number, and startSong indexes into that order.
     */
    public static void playNow_Album(Context context, String album, String artist, int startSong, boolean single, boolean shuffle) {
        playNow(context, Query
                .select("song_path")
                .from("SongsTable")
                .where(Expr.col("song_album").eq(Expr.bind()).and().col("song_album_artist").eq(Expr.bind()))
                .orderBy(shuffle ? "RANDOM()" : "song_track ASC")
                .toString(), new String[]{album, artist}, startSong, single);
    }

    public static void playNext_Album(Context context, String album, String artist) {
        playNext(context, Query
                .select("song_path")
                .from("SongsTable")
                .where(Expr.col("song_album").eq(Expr.bind()).and().col("song_album_artist").eq(Expr.bind()))
                .orderBy("song_track", Order.ASC)
                .toString(), new String[]{album, artist});
    }

    /**
     * Builds its intent directly; the arguments are always the two given strings.
     */
    public static void addToQueue_Album(Context context, String album, String artist) {
        Intent intent = new Intent(ACTION_ADD_TO_QUEUE).putExtra(QUERY_STRING, Query
                .select("song_path")
                .from("SongsTable")
                .where(Expr.col("song_album").eq(Expr.bind()).and().col("song_album_artist").eq(Expr.bind()))
                .orderBy("song_track", Order.ASC)
                .toString()).putExtra(QUERY_ARGS, new String[]{album, artist});
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Runs after each prepareSong. The stopwatch is reset first so listening time counts from the
     * song's start; play goes through onPlay, which accepts it because the state is BUFFERING; the
     * queue is rebuilt once the new current row is known. The play is then recorded, and if signed
     * in the song is sent to LastFMService with the current time in seconds.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            stopwatch.reset();
            mediaSession.getController().getTransportControls().play();
            buildPlaybackQueue();
            MediaMetadataCompat metaData = mediaSession.getController().getMetadata();
            musicDatabase.recentlyPlayedSong(metaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
            if (preferences.getBoolean("IsSignedIn", false)) {
                LastFMService.updateNowPlaying(AudioService.this, metaData.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                        , metaData.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
                        , (int) (System.currentTimeMillis() / 1000)
                        , (int) metaData.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
            }
        }
    };

    /**
     * Any exception while moving on is printed and playback simply stays where it ended.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            try {
                // Repeat-one prepares the same song again, which passes through BUFFERING so onPlay
                // starts it, and each completed pass is counted by scrobble() on its own.
                if (getRepeatMode() == REPEAT_MODE_REPEAT) {
                    scrobble();
                    prepareSong(mediaSession.getController().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
                } else {
                    // Goes through onSkipToNext, which scrobbles, then advances or pauses and
                    // rewinds at the end of the list.
                    mediaSession.getController().getTransportControls().skipToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Resets the player to idle, clears the stopwatch so the next song does not inherit its time,
     * and publishes no state, which removes the notification. Returning true marks the error
     * handled, so MediaPlayer does not also call the completion listener.
     */
    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            mediaPlayer.reset();
            stopwatch.reset();
            setPlaybackState(PlaybackStateCompat.STATE_NONE);
            return true;
        }
    };

    /**
     * The setting is stored as a string, so it is parsed here; with nothing saved the default is
     * CLEAR_AND_PLAY_ALL.
     */
    private int getPlayNowAction() {
        return Integer.parseInt(defaultPreferences.getString(getString(R.string.prefs_play_now), String.valueOf(PLAY_NOW_ACTION_CLEAR_AND_PLAY_ALL)));
    }

    /**
     * Switching to shuffle builds new shuffle indices and sets the play-now action to
     * CLEAR_AND_PLAY_ALL, so isShuffle, which ignores shuffle under QUEUE_SELECTED, reports true
     * afterwards. The mode is saved, then the custom action icons are refreshed.
     */
    public void setPlayMode(int mode) {
        if (mode == PLAY_MODE_SHUFFLE) {
            nowPlayingTools.createShuffleIndices();
            defaultPreferences.edit().putString(getString(R.string.prefs_play_now), String.valueOf(PLAY_NOW_ACTION_CLEAR_AND_PLAY_ALL)).apply();
        }
        preferences.edit().putInt(PLAY_MODE, mode).apply();
        updateCustomActions();
    }

    /**
     * Read from preferences on each call; no copy is cached in the service.
     */
    public int getPlayMode() {
        return preferences.getInt(PLAY_MODE, PLAY_MODE_NORMAL);
    }

    /**
     * Saves the mode and refreshes the repeat icon; the completion listener and navigation calls
     * read it fresh each time.
     */
    public void setRepeatMode(int mode) {
        preferences.edit().putInt(REPEAT_MODE, mode).apply();
        updateCustomActions();
    }

    public int getRepeatMode() {
        return preferences.getInt(REPEAT_MODE, REPEAT_MODE_NONE);
    }

    public boolean isRepeat() {
        return getRepeatMode() == REPEAT_MODE_REPEAT;
    }

    public boolean isRepeatAll() {
        return getRepeatMode() == REPEAT_MODE_REPEAT_ALL;
    }

    /**
     * Shuffle counts only when the mode is SHUFFLE and the play-now action is not QUEUE_SELECTED;
     * for example, SHUFFLE with action 3 gives false.
     */
    private boolean isShuffle() {
        return getPlayMode() == PLAY_MODE_SHUFFLE && getPlayNowAction() != PLAY_NOW_ACTION_QUEUE_SELECTED;
    }

    private void toggleRepeat() {
        switch (getRepeatMode()) {
            case REPEAT_MODE_NONE:
                setRepeatMode(REPEAT_MODE_REPEAT);
                break;
            case REPEAT_MODE_REPEAT:
                setRepeatMode(REPEAT_MODE_REPEAT_ALL);
                break;
            case REPEAT_MODE_REPEAT_ALL:
                setRepeatMode(REPEAT_MODE_NONE);
                break;
        }
    }

    private void togglePlayMode() {
        setPlayMode(getPlayMode() == PLAY_MODE_NORMAL ? PLAY_MODE_SHUFFLE : PLAY_MODE_NORMAL);
    }

    /**
     * Handles the local broadcasts from the static helpers on the main thread. Each query cursor
     * is closed in a finally block. PLAY_NOW replaces the list and starts the current song, while
     * PLAY_NEXT and ADD_TO_QUEUE only change the list, and the session queue is rebuilt at the
     * next prepare.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_PLAY_NOW.equals(intent.getAction())) {
                Cursor cursor = musicDatabase.executeQuery(intent.getStringExtra(QUERY_STRING), intent.getStringArrayExtra(QUERY_ARGS));
                try {
                    // START_SONG defaults to 0 and SINGLE to false when the intent lacks them.
                    nowPlayingTools.newNowPlayingItems(cursor, intent.getIntExtra(START_SONG, 0), getPlayNowAction(), intent.getBooleanExtra(SINGLE, false));
                    // The new list needs fresh shuffle indices before the current song is read in
                    // shuffle mode.
                    if (getPlayMode() == PLAY_MODE_SHUFFLE) {
                        nowPlayingTools.createShuffleIndices();
                    }
                    String song = nowPlayingTools.getCurrent();
                    // With no current song, for example after an empty result, the player keeps
                    // whatever it was doing.
                    if (song != null) {
                        prepareSong(song);
                    }
                } finally {
                    cursor.close();
                }
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        handleAutoDJStuff();
                    }
                });
            } else if (ACTION_PLAY_NEXT.equals(intent.getAction())) {
                Cursor cursor = musicDatabase.executeQuery(intent.getStringExtra(QUERY_STRING), intent.getStringArrayExtra(QUERY_ARGS));
                try {
                    nowPlayingTools.playNext(cursor);
                } finally {
                    cursor.close();
                }
            } else if (ACTION_ADD_TO_QUEUE.equals(intent.getAction())) {
                Cursor cursor = musicDatabase.executeQuery(intent.getStringExtra(QUERY_STRING), intent.getStringArrayExtra(QUERY_ARGS));
                try {
                    nowPlayingTools.addToQueue(cursor);
                } finally {
                    cursor.close();
                }
            } else if (ACTION_CLEAR_QUEUE.equals(intent.getAction())) {
                nowPlayingTools.clearNowPlayingList();
            } else if (ACTION_SLEEP_TIMER.equals(intent.getAction())) {
                // A missing duration reads as -1, so only a positive value starts a timer;
                // anything else cancels and clears the remaining time.
                long millis = intent.getLongExtra(EXTRA_DURATION, -1);
                if (millis > 0) {
                    // a new timer replaces any running one
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    countDownTimer = new SleepTimer(millis);
                    countDownTimer.start();
                } else {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    countDownTimer = null;
                    millisUntilFinished = -1;
                }
            }
        }
    };

    /**
     * Reset first so setDataSource is valid from any player state. Metadata is set before
     * preparing because the prepared listener reads the new song's id from it. BUFFERING is
     * published after prepareAsync, and the prepared listener's play call then passes onPlay's
     * not-playing check.
     */
    private void prepareSong(String song) {
        mediaPlayer.reset();
        mediaSession.setMetadata(musicDatabase.getSongMetaData(song));

        try {
            mediaPlayer.setDataSource(song);
            mediaPlayer.prepareAsync();
            setPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (Exception e) {
            // The player was reset and holds no song, so the session no longer plays either.
            e.printStackTrace();
            setPlaybackState(PlaybackStateCompat.STATE_NONE);
        }
    }

    /**
     * Tops up the upcoming tracks to the configured count when auto DJ is on. With a count of 5
     * and 2 upcoming tracks, 3 are added; with 5 or more, nothing is. The shuffle-mode setting,
     * "1" by default, is passed as an int.
     */
    private void handleAutoDJStuff() {
        if (defaultPreferences.getBoolean(getString(R.string.pref_auto_dj_enabled), false)) {
            int count = Integer.parseInt(defaultPreferences.getString(getString(R.string.pref_num_of_up_coming_tracks), "5"));
            long tracks = nowPlayingTools.getNumberOfUpcomingTracks();
            long numOfTracks = count - tracks;
            if (numOfTracks > 0) {
                nowPlayingTools.addUpComingTracks(Integer.parseInt(defaultPreferences.getString(getString(R.string.pref_shuffle_mode), "1")), numOfTracks);
            }
        }
    }

    /**
     * Full focus restores full volume; ducking drops it to 0.1. A transient loss pauses if
     * playing, and a permanent loss also stops the service. Regaining focus only restores volume
     * and does not resume playback.
     */
    private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (mediaPlayer != null) {
                        mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                        mediaSession.getController().getTransportControls().pause();
                    }
                    // Ends the started state; the service is destroyed once no clients remain
                    // bound.
                    stopSelf();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                        mediaSession.getController().getTransportControls().pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (mediaPlayer != null) {
                        mediaPlayer.setVolume(0.1f, 0.1f);
                    }
                    break;
            }
        }
    };

    /**
     * Receives the system broadcast sent when audio output is about to become noisy, such as
     * headphones being unplugged, and pauses.
     */
    private final BroadcastReceiver becomingNoisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mediaSession.getController().getTransportControls().pause();
        }
    };

    /**
     * Publishes a window of up to 10 now-playing rows joined with their songs, ordered by
     * play_order in shuffle or now_playing_id otherwise. The offset is the larger of the count of
     * rows before the playing one and 5, minus 5. With 12 rows before, the window starts at row 7
     * and holds 5 before the current song and 4 after; with 3 before, it starts at row 0.
     */
    private void buildPlaybackQueue() {
        String orderColumn = isShuffle() ? "play_order" : "now_playing_id";
        Long id = null;
        Cursor playingRow = Query.select(orderColumn)
                .from("NowPlayingTable")
                .where(Expr.col("is_playing").eq(true))
                .executeQuery(musicDatabase);
        try {
            if (playingRow.moveToFirst()) {
                // With no playing row, id stays null and the rows before it are counted against 0.
                id = playingRow.getLong(playingRow.getColumnIndex(orderColumn));
            }
        } finally {
            playingRow.close();
        }

        Cursor cursor = Query
                .select()
                .from("NowPlayingTable")
                .join("SongsTable")
                .using("song_path")
                .orderBy(orderColumn, Order.ASC)
                .limit(Expr.value(10), Core
                        .max(Query.select(Aggregate.count())
                                .from("NowPlayingTable")
                                .where(Expr.col(orderColumn).lt(id == null ? 0L : id))
                                , Expr.value(5)).minus(5))
                .executeQuery(musicDatabase);
        try {
            if (cursor.moveToFirst()) {
                List<MediaSessionCompat.QueueItem> queue = new ArrayList<>(cursor.getCount());
                MediaDescriptionCompat.Builder description = new MediaDescriptionCompat.Builder();
                int orderIndex = cursor.getColumnIndex(orderColumn);
                int pathIndex = cursor.getColumnIndex("song_path");
                int titleIndex = cursor.getColumnIndex("song_title");
                int artistIndex = cursor.getColumnIndex("song_album_artist");
                int artIndex = cursor.getColumnIndex("song_art");
                do {
                    description.setMediaId(cursor.getString(pathIndex));
                    description.setTitle(cursor.getString(titleIndex));
                    description.setSubtitle(cursor.getString(artistIndex));
                    description.setIconUri(Uri.fromFile(new File(cursor.getString(artIndex))));
                    // Each queue item's id is its order value, the same value later set as the
                    // active item so controllers can mark the current song.
                    queue.add(new MediaSessionCompat.QueueItem(description.build(), cursor.getInt(orderIndex)));
                } while (cursor.moveToNext());
                mediaSession.setQueueTitle("Now Playing");
                mediaSession.setQueue(queue);
                // An empty window leaves the previous queue in place, and without a playing row no
                // active item is set.
                if (id != null) {
                    mediaSession.setPlaybackState(playbackStateBuilder.setActiveQueueItemId(id).build());
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Counts a play for songs longer than 30 seconds that were heard for more than 240 seconds or
     * more than half their length; getDuration in milliseconds divided by 2000 is half the length
     * in seconds. A 200000 ms song counts after 101 seconds, while a 20-minute song counts after
     * 241 seconds. The stopwatch is not reset here; the next prepared song resets it.
     */
    private void scrobble() {
        long duration = stopwatch.elapsed(TimeUnit.SECONDS);
        if (mediaPlayer.getDuration() > 30000 && (duration > 240 || duration > (mediaPlayer.getDuration() / 2000))) {
            MediaMetadataCompat metaData = mediaSession.getController().getMetadata();
            musicDatabase.incrementSongPlayCounts(metaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
            if (preferences.getBoolean("IsSignedIn", false)) {
                LastFMService.scrobble(this, metaData.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                        , metaData.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
                        , (int) (System.currentTimeMillis() / 1000));
            }
        }
    }

    /**
     * Returns 0 when the player throws, for example when it holds no song, so onSkipToPrevious
     * treats that case as the start of the song and moves back.
     */
    public int getCurrentPosition() {
        int position = 0;
        try {
            position = mediaPlayer.getCurrentPosition();
        } catch (Exception ignored) {
        }
        return position;
    }
}
