/*
 * Robolectric tests of AudioService driven through a MediaControllerCompat on its session, over
 * two 60-second songs, /a.mp3 and /b.mp3, inserted in setUp. start creates the service, queues
 * both songs with playNow and idles the main looper so the queue, metadata and playback state are
 * published before a test reads them. Time is advanced with ShadowLooper.idleMainLooper, and the
 * last MediaPlayer created is kept in player for checking its shadow state.
 */
package com.syterix.blazemusicplayer.services;

import android.app.Application;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.syterix.blazemusicplayer.MusicDatabaseTestBase;
import com.syterix.blazemusicplayer.SessionService;
import com.syterix.blazemusicplayer.utilities.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;

/** AudioService's queue, repeat-one, shuffle, a title search and loudness gain, on Robolectric's MediaPlayer. */
@Config(shadows = {SessionService.class, SessionService.Controller.class})
public class PlaybackTest extends MusicDatabaseTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> service;
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        // The listener overwrites the field on every creation, so player holds whichever instance
        // was created last.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        for (String path : new String[]{"/a.mp3", "/b.mp3"}) {
            db.executeInsert("INSERT INTO SongsTable(song_path, song_title, song_art, song_duration) VALUES(?, ?, '', 60000)", new Object[]{path, path});
            // Robolectric's MediaPlayer needs media info for each path; both report 60000 ms,
            // matching song_duration.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    private MediaControllerCompat start() throws Exception {
        // Only onCreate runs, without onStartCommand, so preferences written before start are
        // already set when the service is created.
        service = Robolectric.buildService(AudioService.class).create();
        // Ordering by path puts /a.mp3 first, the song the tests expect as current.
        AudioService.playNow(app, "SELECT song_path FROM SongsTable ORDER BY song_path", null, 0, false);
        ShadowLooper.idleMainLooper();
        return new MediaControllerCompat(app, service.get().getSessionToken());
    }

    @Test
    public void preparedSongPublishesTheQueue() throws Exception {
        MediaControllerCompat controller = start();
        assertEquals(2, controller.getQueue().size());
        assertEquals("/a.mp3", controller.getQueue().get(0).getDescription().getMediaId());
    }

    @Test
    public void repeatOneReplaysTheSong() throws Exception {
        PrefUtils.getPreferences(app).edit().putInt(AudioService.REPEAT_MODE, 1).commit();
        MediaControllerCompat controller = start();
        // Sixty-one seconds passes the 60000 ms length, so the song completes; the checks then
        // require /a.mp3 to be current and playing again rather than moving on to /b.mp3.
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        assertEquals("/a.mp3", controller.getMetadata().getDescription().getMediaId());
        assertEquals(ShadowMediaPlayer.State.STARTED, org.robolectric.Shadows.shadowOf(player).getState());
    }

    /** Now Playing extrapolates the position from the state's position, update time and speed. */
    @Test
    public void shuffleKeepsThePosition() throws Exception {
        MediaControllerCompat controller = start();
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
        // The action is sent after 20 seconds of playback, so the position derived from the new
        // state must still be within a second of 20000 ms.
        controller.getTransportControls().sendCustomAction(AudioService.ACTION_SHUFFLE, null);
        ShadowLooper.idleMainLooper();
        PlaybackStateCompat state = controller.getPlaybackState();
        float shown = state.getPosition() + (SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()) * state.getPlaybackSpeed();
        assertEquals(20000, shown, 1000);
    }

    @Test
    public void titleSearchWithoutAlbumOrArtistPlaysTheSong() throws Exception {
        // Every row gets the same album and album artist, so only the title tells the two songs
        // apart.
        db.executeSQL("UPDATE SongsTable SET song_album = 'First', song_album_artist = 'Ann'", new Object[0]);
        MediaControllerCompat controller = start();
        Bundle extras = new Bundle();
        extras.putString(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Media.ENTRY_CONTENT_TYPE);
        extras.putString(MediaStore.EXTRA_MEDIA_TITLE, "/b.mp3");
        // The focus extra marks a song search that carries a title but no album or artist extra.
        controller.getTransportControls().playFromSearch("/b.mp3", extras);
        ShadowLooper.idleMainLooper();
        assertEquals("/b.mp3", controller.getMetadata().getDescription().getMediaId());
    }

    @Test
    public void loudnessGainIsRestored() throws Exception {
        PrefUtils.getPreferences(app).edit().putFloat(AudioService.AUDIO_EFFECT_LOUDNESS_ENHANCER, 600f).commit();
        service = Robolectric.buildService(AudioService.class).create();
        // The gain stored before create must be on the static enhancer right after creation, with
        // no song queued.
        assertEquals(600f, ((LoudnessEnhancer) AudioService.loudnessEnhancer).getTargetGain(), 0f);
    }
}
