/*
 * A parameterized check that opens each listed activity once, offline and with AudioService
 * unbindable, and requires it to stay open with every expected view id present. screens supplies
 * one row per activity: the class, a flat array of intent extras as key and value pairs, and the
 * view ids its layout must contain. opensWithItsViews builds the intent from those extras,
 * swapping the SONG marker for a freshly written tagged WAV. It then also checks the shared BASE
 * views for BaseActivity subclasses and the settings fragment for SettingsActivity.
 */
package com.syterix.blazemusicplayer.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.services.AudioService;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/** Every screen opens, with the views its code looks up. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /** The views BaseActivity.setContentView looks up in every BaseActivity layout. */
    private static final int[] BASE = {R.id.toolbar, R.id.drawer_layout, R.id.navigationView, R.id.currentSongControls,
            R.id.library_currentArt, R.id.library_currentTitle, R.id.library_currentArtist, R.id.library_play};
    /**
     * Marker compared by equals in opensWithItsViews; an extra with this value is replaced by the
     * path of the file taggedWav writes.
     */
    private static final String SONG = "<a tagged audio file>";

    /**
     * The name pattern {0} labels each run with its activity class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {HomeActivity.class, new String[0], new int[]{R.id.view_pager, R.id.sliding_tabs}},
                {LibraryActivity.class, new String[0], new int[]{R.id.view_pager, R.id.sliding_tabs, R.id.fab}},
                {FavouritesActivity.class, new String[0], new int[]{R.id.view_pager, R.id.sliding_tabs}},
                {ChartsActivity.class, new String[0], new int[]{R.id.view_pager, R.id.sliding_tabs}},
                {AlbumActivity.class, new String[]{"android.intent.extra.album", "Album", "android.intent.extra.artist", "Artist"},
                        new int[]{R.id.songInAlbum_AlbumTitle, R.id.songInAlbum_AlbumArtist, R.id.songInAlbum_AlbumYear,
                                R.id.album_Cover, R.id.small_album_cover, R.id.fab, R.id.recyclerView}},
                {ArtistActivity.class, new String[]{"android.intent.extra.artist", "Artist"},
                        new int[]{R.id.artist_Picture, R.id.view_pager, R.id.sliding_tabs}},
                {GenreActivity.class, new String[]{"android.intent.extra.genre", "Rock"}, new int[]{R.id.recyclerView, android.R.id.empty}},
                {PlaylistsActivity.class, new String[0], new int[]{R.id.recyclerView, android.R.id.empty, R.id.fab}},
                {NowPlayingActivity.class, new String[0], new int[]{R.id.toolbar, R.id.nowPlaying_AlbumCover, R.id.now_playing_Lyrics,
                        R.id.progress, R.id.duration, R.id.seekBar, R.id.play_button, R.id.next_button, R.id.previous_button,
                        R.id.shuffle_button, R.id.repeat_button, R.id.now_playing_footer}},
                {SettingsActivity.class, new String[0], new int[]{R.id.toolbar}},
                {EditSongActivity.class, new String[]{"song_path", SONG}, new int[]{R.id.toolbar, R.id.editSong_Art, R.id.editSong_Track,
                        R.id.editSong_Title, R.id.editSong_Artist, R.id.editSong_AlbumArtist, R.id.editSong_Album, R.id.editSong_Genre,
                        R.id.editSong_Year, R.id.fab}},
                {EditLyricsActivity.class, new String[]{"song_path", SONG}, new int[]{R.id.toolbar, R.id.edittext_lyrics}},
                {EditSmartPlaylistActivity.class, new String[]{"song_path", "/nowhere/New.xautopf"}, new int[]{R.id.toolbar, R.id.recyclerView, R.id.fab}},
                {EqualizerActivity.class, new String[0], new int[]{R.id.toolbar, R.id.chartView, R.id.spinner, R.id.sliders,
                        R.id.seekBar_bass_boost, R.id.spinner_preset_reverb, R.id.seekBar_volume_boost}},
                {LastFMActivity.class, new String[0], new int[]{R.id.toolbar, R.id.collapsing_toolbar_layout, R.id.last_fm_user_image,
                        R.id.last_fm_sync_play_counts_button, R.id.last_fm_sync_loved_tracks_button, R.id.last_fm_sign_out_button}},
                {LoginActivity.class, new String[0], new int[]{R.id.toolbar, R.id.login_username, R.id.login_password, R.id.login_sign_in}},
        });
    }

    private final Class<Activity> screen;
    private final String[] extras;
    private final int[] ids;

    @SuppressWarnings("unchecked")
    public ScreensTest(Class<? extends Activity> screen, String[] extras, int[] ids) {
        // The unchecked cast lets buildActivity take the class; the first element of every row is
        // an Activity subclass.
        this.screen = (Class<Activity>) screen;
        this.extras = extras;
        this.ids = ids;
    }

    @Test
    public void opensWithItsViews() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Offline, so no screen starts a web request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Robolectric has no binder for the media browser to connect to.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        Intent intent = new Intent(app, screen);
        // Extras are read two at a time, key then value, so each array needs an even length; an
        // empty array adds none.
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], SONG.equals(extras[i + 1]) ? taggedWav(app).getPath() : extras[i + 1]);

        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Idling the main looper runs work the screen posted during setup before the views are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // isFinishing catches a screen that called finish while being set up.
        assertFalse(activity.isFinishing());
        for (int id : ids)
            assertNotNull(app.getResources().getResourceEntryName(id), activity.findViewById(id));
        if (activity instanceof BaseActivity)
            for (int id : BASE)
                assertNotNull(app.getResources().getResourceEntryName(id), activity.findViewById(id));
        if (activity instanceof SettingsActivity)
            assertNotNull(activity.getFragmentManager().findFragmentByTag(".SettingsFragment"));
    }

    /** A short silent WAV with a title tag, written by jaudiotagger. */
    private static File taggedWav(Context context) throws Exception {
        File file = new File(context.getCacheDir(), "song.wav");
        int samples = 1600;
        // 44 header bytes followed by 1600 data bytes; allocate zero-fills, so the data is
        // silence.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // A standard RIFF WAVE header: chunk size 36 plus the data length, a 16-byte fmt chunk for
        // mono 16-bit PCM at 8000 Hz with 16000 bytes per second and 2-byte frames, then the data
        // chunk length; 1600 data bytes at that rate last a tenth of a second.
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples);
        Files.write(file.toPath(), wav.array());
        // jaudiotagger reads the header just written, creates a default tag if the file has none,
        // sets the title and writes it back to the same file.
        AudioFile audio = AudioFileIO.read(file);
        audio.getTagOrCreateAndSetDefault().setField(FieldKey.TITLE, "Alpha");
        audio.commit();
        return file;
    }
}
