package com.syterix.blazemusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syterix.blazemusicplayer.activities.LibraryActivity;
import com.syterix.blazemusicplayer.services.BackgroundWorkService;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** End to end through the host: tagged files in the Music folder reach the Songs tab, a tap plays one, and a rescan
 * follows files added and deleted. */
@Config(shadows = {SessionService.class, SessionService.Controller.class})
public class LibraryTest extends MusicDatabaseTestBase {
    // A new temporary folder for each test, so files from one test do not reach the next.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File music;

    @Before
    public void start() throws Exception {
        music = folder.newFolder("Music");
        // The folder is linked, not copied, so files written into it after start are visible to
        // the scan.
        Host.start(music);
        // Both songs exist before the library is first scanned.
        wav(new File(music, "a.wav"), "Alpha Song", "Ann", "First");
        wav(new File(music, "b.wav"), "Beta Song", "Bob", "Second");
    }

    @Test
    public void scannedSongsShowOnTheSongsTabAndATapPlaysOne() throws Exception {
        LibraryActivity library = songsTab();

        String screen = String.join("\n", Host.screen(library));
        assertTrue(screen, screen.contains("Alpha Song") && screen.contains("Beta Song"));
        // The click goes to the row that holds the title rather than to the title text itself.
        row(library.getWindow().getDecorView(), "Beta Song").performClick();
        // Settling lets the service start playing and the now-playing bar update before the
        // checks.
        Host.settle();
        assertEquals("Beta Song", ((TextView) library.findViewById(R.id.library_currentTitle)).getText().toString());
        assertTrue(library.findViewById(R.id.currentSongControls).isShown());
    }

    @Test
    public void rescanAddsNewFilesAndDropsDeletedOnes() throws Exception {
        BackgroundWorkService.startRefreshDatabase(RuntimeEnvironment.getApplication()); // the first scan, whichever test ran first
        Host.settle();
        LibraryActivity library = songsTab();
        // Confirms the first scan found the file before it is deleted, so its absence later comes
        // from the rescan.
        assertTrue(Host.screen(library).toString().contains("Alpha Song"));
        assertTrue(new File(music, "a.wav").delete());
        wav(new File(music, "c.wav"), "Gamma Song", "Cid", "Third");
        BackgroundWorkService.startRefreshDatabase(library); // as Settings' "Rescan library now" does
        Host.settle();

        String screen = String.join("\n", Host.screen(library));
        // Beta is unchanged, Gamma is new and Alpha was deleted, so the rescan must have both
        // added and removed rows.
        assertTrue(screen, screen.contains("Gamma Song") && screen.contains("Beta Song") && !screen.contains("Alpha Song"));
    }

    // Selects the tab whose text equals the Songs title string, so the test does not depend on the
    // tab's position; each step is followed by settling.
    private static LibraryActivity songsTab() throws Exception {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        Host.settle();
        TabLayout tabs = (TabLayout) library.findViewById(R.id.sliding_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (tabs.getTabAt(i).getText().equals(library.getString(R.string.title_tab_songs))) tabs.getTabAt(i).select();
        Host.settle();
        return library;
    }

    @After
    public void stop() {
        // Destroys the services and clears the proxy settings, so the next test's start begins
        // fresh.
        Host.stop();
    }

    /** The shown list row holding the text. */
    private static View row(View v, String text) {
        // From the matching text view, climbs parents until the next parent is a RecyclerView;
        // that child is the row.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) {
            while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
            return v;
        }
        // Searches children depth first in order and returns the first match, or null when the
        // text is shown nowhere.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View row = row(((ViewGroup) v).getChildAt(i), text);
            if (row != null) return row;
        }
        return null;
    }

    /** Ten seconds of 8 kHz 8-bit silence, tagged by jaudiotagger. */
    static void wav(File file, String title, String artist, String album) throws Exception {
        // 8000 samples per second at one byte each for ten seconds gives 80000 data bytes, after a
        // 44-byte header.
        int n = 80000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is the file length minus 8 (36 + n); then a 16-byte fmt chunk with PCM format
        // 1, one channel, 8000 Hz, byte rate 8000 (8000 × 1 byte), block align 1 and 8 bits, then
        // the data chunk of n bytes.
        b.put(ascii("RIFF")).putInt(36 + n).put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put(ascii("data")).putInt(n);
        Files.write(file.toPath(), b.array());
        // The file is read back and a tag is created if there is none; commit writes the title,
        // artist and album into the file.
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        audio.commit();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
