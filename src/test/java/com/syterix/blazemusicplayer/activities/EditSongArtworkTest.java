/*
 * Builds a real audio file in a temporary folder, adds a SongsTable row for its path and opens
 * EditSongActivity on it through the song_path extra. It then drives the views, saves, idles the
 * main looper and reads the file back with jaudiotagger. The first test feeds a gallery pick
 * through the activity result; the second starts from an MP3 with no tag and fills the fields the
 * save needs.
 */
package com.syterix.blazemusicplayer.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;

import com.syterix.blazemusicplayer.MusicDatabaseTestBase;
import com.syterix.blazemusicplayer.R;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit song: artwork picked from the gallery is cached for the lists and written into the file's tag; a file without a tag. */
public class EditSongArtworkTest extends MusicDatabaseTestBase {
    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pickedArtworkIsCachedAndWrittenToTheFile() throws Exception {
        File song = folder.newFile("a.wav"), png = folder.newFile("art.png");
        ByteBuffer wav = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN); // 1 s of 8 kHz 8-bit silence
        // Canonical header: RIFF size 36 + 8000 is the file length less 8, then a 16-byte fmt
        // chunk of PCM format 1 with one channel, 8000 Hz, 8000 bytes per second, 1-byte blocks
        // and 8 bits, then an 8000-byte data chunk.
        wav.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8000);
        Files.write(song.toPath(), wav.array());
        AudioFile audio = AudioFileIO.read(song);
        audio.getTagOrCreateAndSetDefault().setField(FieldKey.YEAR, "2001"); // an empty year stops the save
        audio.commit();
        // A 60 by 60 PNG serves as the picked image.
        Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        // Only path, title and duration are set in the row.
        db.executeInsert("INSERT INTO SongsTable(song_path, song_title, song_duration) VALUES(?, 'Alpha', 1000)", new Object[]{song.getPath()});

        Activity editor = Robolectric.buildActivity(EditSongActivity.class, new Intent().putExtra("song_path", song.getPath())).setup().get();
        // The fab opens a dialog listing artwork sources.
        editor.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // from the gallery
        // Answers the gallery request the activity started, with RESULT_OK and the PNG's file Uri.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        shadowOf(editor).clickMenuItem(R.id.action_save);
        ShadowLooper.idleMainLooper();

        // song_art holds the path of the cached copy, which must now exist as a file.
        assertTrue(new File(db.getFromSong(song.getPath(), "song_art")[0]).isFile());
        // The artwork must also be embedded in the audio file's own tag.
        assertNotNull(AudioFileIO.read(song).getTag().getFirstArtwork());
    }

    @Test
    public void aFileWithoutATagOpensAndGetsOneOnSave() throws Exception {
        File song = folder.newFile("a.mp3");
        // Each frame is 417 bytes: 144 × 128000 / 44100 ≈ 417.96, rounded down with no padding.
        // Only the first three header bytes of each frame are set; the rest stay zero.
        byte[] frames = new byte[40 * 417]; // silent MPEG-1 layer III frames, 128 kbit/s at 44.1 kHz, and no tag
        for (int at = 0; at < frames.length; at += 417) {
            frames[at] = (byte) 0xFF;
            frames[at + 1] = (byte) 0xFB;
            frames[at + 2] = (byte) 0x90;
        }
        Files.write(song.toPath(), frames);
        // The row gives the editor a song to open, while the file itself still carries no tag.
        db.executeInsert("INSERT INTO SongsTable(song_path, song_title, song_duration) VALUES(?, 'a', 1000)", new Object[]{song.getPath()});

        Activity editor = Robolectric.buildActivity(EditSongActivity.class, new Intent().putExtra("song_path", song.getPath())).setup().get();
        ((TextInputLayout) editor.findViewById(R.id.editSong_Title)).getEditText().setText("Alpha");
        ((TextInputLayout) editor.findViewById(R.id.editSong_Track)).getEditText().setText("1"); // empty ones stop the save
        ((TextInputLayout) editor.findViewById(R.id.editSong_Year)).getEditText().setText("2001");
        // The save runs only after the three fields above are set.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // Runs posted main-thread work before the file is read back.
        ShadowLooper.idleMainLooper();

        // Reading the title back from the file shows that a tag was created and written.
        assertEquals("Alpha", AudioFileIO.read(song).getTag().getFirst(FieldKey.TITLE));
    }
}
