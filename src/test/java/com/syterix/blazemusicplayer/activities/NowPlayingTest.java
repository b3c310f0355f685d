package com.syterix.blazemusicplayer.activities;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Now Playing's menu: "Find lyrics" against the lyrics services' stand-in, and the sleep timer. */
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
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        db.executeInsert("INSERT INTO SongsTable(song_path, song_title, song_artist, song_album_artist, song_art, song_duration)"
                + " VALUES('/s.mp3', ?, ?, ?, '', 60000)", new Object[]{title, artist, artist});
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
        assertTrue(shown, shown.startsWith("Lorem ipsum, the words before the words"));
        assertEquals(shown, db.getSongLyrics("/s.mp3"));
    }

    @Test
    public void noLyricsFoundShowsTheNoLyricsText() throws Exception {
        assertEquals(app.getString(R.string.no_lyrics), findLyrics("Nobody", "Unknown Song"));
    }

    @Test
    public void sleepTimerPickedNearMidnightEndsToday() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis(), at2315 = (23 * 60 + 15) * 60000L;
        TimeZone.setDefault(new SimpleTimeZone((int) (at2315 - now % 86400000L), "23:15 now"));
        try {
            NowPlayingActivity screen = nowPlaying("The Placeholders", "Lorem Ipsum");
            shadowOf(screen).clickMenuItem(R.id.action_sleep_timer);
            Host.settle();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            Calendar pick = Calendar.getInstance();
            pick.add(Calendar.MINUTE, 30);
            picker.updateTime(pick.get(Calendar.HOUR_OF_DAY), pick.get(Calendar.MINUTE));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.settle();
            assertEquals(30 * 60000, AudioService.millisUntilFinished, 120000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
