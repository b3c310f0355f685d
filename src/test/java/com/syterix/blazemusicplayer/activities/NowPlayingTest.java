/*
 * Robolectric tests of NowPlayingActivity over the test database from MusicDatabaseTestBase, with
 * SessionService shadows in place. Each test starts Host itself, usually through nowPlaying, which
 * inserts one song, queues it with AudioService.playNow and opens the screen; tearDown stops Host.
 * Host.settle follows each step so queued work finishes before the next action or assertion.
 * Results are read back from views, from the database tables, or from AudioService's static
 * countdown.
 */
package com.syterix.blazemusicplayer.activities;

import android.app.Application;
import android.app.SearchManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.TextView;

import com.syterix.blazemusicplayer.Host;
import com.syterix.blazemusicplayer.MusicDatabaseTestBase;
import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.SessionService;
import com.syterix.blazemusicplayer.services.AudioService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Now Playing: "Find lyrics" against the lyrics services' stand-in, a search from the assistant, a stop before the
 * browser connects, and the sleep timer. */
@Config(shadows = {SessionService.class, SessionService.Controller.class})
public class NowPlayingTest extends MusicDatabaseTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Plays the song and opens Now Playing. */
    private NowPlayingActivity nowPlaying(String artist, String title) throws Exception {
        Host.start(null);
        // Every data source reports a 60000 ms duration, matching song_duration, so Robolectric's
        // MediaPlayer has media info for whatever path is set.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        db.executeInsert("INSERT INTO SongsTable(song_path, song_title, song_artist, song_album_artist, song_art, song_duration)"
                + " VALUES('/s.mp3', ?, ?, ?, '', 60000)", new Object[]{title, artist, artist});
        // The query selects the single inserted row, so /s.mp3 is queued before the screen opens.
        AudioService.playNow(app, "SELECT song_path FROM SongsTable", null, 0, false);
        Host.settle();
        NowPlayingActivity screen = Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
        Host.settle();
        return screen;
    }

    /** Finds lyrics from Now Playing; returns the text shown. */
    private String findLyrics(String artist, String title) throws Exception {
        NowPlayingActivity screen = nowPlaying(artist, title);
        shadowOf(screen).clickMenuItem(R.id.action_find_lyrics);
        Host.settle();
        return ((TextView) screen.findViewById(R.id.now_playing_Lyrics)).getText().toString();
    }

    @Test
    public void foundLyricsAreShownAndStored() throws Exception {
        String shown = findLyrics("The Placeholders", "Lorem Ipsum");
        // The shown text doubles as the failure message, so a mismatch prints what the screen
        // displayed; the second check requires the same text to be saved under the song path.
        assertTrue(shown, shown.startsWith("Lorem ipsum, the words before the words"));
        assertEquals(shown, db.getSongLyrics("/s.mp3"));
    }

    @Test
    public void noLyricsFoundShowsTheNoLyricsText() throws Exception {
        assertEquals(app.getString(R.string.no_lyrics), findLyrics("Nobody", "Unknown Song"));
    }

    @Test
    public void searchFromTheAssistantPlaysOnceNotAgainOnReturn() throws Exception {
        Host.start(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Each row uses the artist name for path, title and album artist, giving /Ann and /Bob.
        for (String artist : new String[]{"Ann", "Bob"})
            db.executeInsert("INSERT INTO SongsTable(song_path, song_title, song_album_artist, song_art, song_duration)"
                    + " VALUES(?, ?, ?, '', 60000)", new Object[]{"/" + artist, artist, artist});
        ActivityController<NowPlayingActivity> screen = Robolectric.buildActivity(NowPlayingActivity.class,
                new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "Bob")
                        .putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)
                        .putExtra(MediaStore.EXTRA_MEDIA_ARTIST, "Bob")).setup();
        Host.settle();
        assertEquals("/Bob", rows("SELECT song_path FROM NowPlayingTable WHERE is_playing = 1"));
        // Another song is queued directly while the screen is in front. Stopping and restarting
        // the screen then replays its lifecycle with the original search intent still attached,
        // and the final check requires /Ann to stay playing, so the search must not run a second
        // time.
        AudioService.playNow(app, "SELECT song_path FROM SongsTable WHERE song_title = 'Ann'", null, 0, false);
        screen.pause().stop();
        Host.settle();
        screen.restart().resume();
        Host.settle();
        assertEquals("/Ann", rows("SELECT song_path FROM NowPlayingTable WHERE is_playing = 1"));
    }

    @Test
    public void stopsBeforeTheBrowserConnects() throws Exception {
        Host.start(null);
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        // AudioService is declared unbindable, so the media browser never connects; the test
        // passes as long as stopping the screen in that state throws nothing.
        Robolectric.buildActivity(NowPlayingActivity.class).setup().stop();
    }

    @Test
    public void sleepTimerPickedNearMidnightEndsToday() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis(), at2315 = (23 * 60 + 15) * 60000L;
        // now % 86400000 is the milliseconds since UTC midnight, so this offset makes local time
        // read 23:15. At 10:00 UTC, for instance, the offset is 83,700,000 - 36,000,000 ms,
        // thirteen hours fifteen minutes ahead.
        TimeZone.setDefault(new SimpleTimeZone((int) (at2315 - now % 86400000L), "23:15 now"));
        try {
            NowPlayingActivity screen = nowPlaying("The Placeholders", "Lorem Ipsum");
            shadowOf(screen).clickMenuItem(R.id.action_sleep_timer);
            Host.settle();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // Calendar.getInstance uses the shifted default zone, so adding 30 minutes gives about
            // 23:45 on the same day; reading it as the next day's 23:45 would put the countdown
            // near 24 hours.
            Calendar pick = Calendar.getInstance();
            pick.add(Calendar.MINUTE, 30);
            picker.updateTime(pick.get(Calendar.HOUR_OF_DAY), pick.get(Calendar.MINUTE));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.settle();
            // The two-minute tolerance covers the time the test itself takes between picking and
            // reading the countdown.
            assertEquals(30 * 60000, AudioService.millisUntilFinished, 120000);
        } finally {
            // Restored in finally so a failed assertion does not leak the shifted zone into later
            // tests.
            TimeZone.setDefault(zone);
        }
    }
}
