/*
 * Each test starts from three songs and writes a playlist file named t, either through
 * SmartPlaylist.save in saved or as raw XML in write. run then lists, in cursor order, the song
 * paths that getSmartPlaylist returns for t. Two tests open EditSmartPlaylistActivity on that file
 * and check what its save or its value button does.
 */
package com.syterix.blazemusicplayer;

import android.content.Intent;
import android.database.Cursor;

import com.syterix.blazemusicplayer.activities.EditSmartPlaylistActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Smart playlist rules, run as SQL over a real SongsTable through MusicDatabase.getSmartPlaylist. */
public class SmartPlaylistTest extends MusicDatabaseTestBase {
    @Before
    public void addSongs() {
        // The albums split value from no value: /a.mp3 has A, /b.mp3 an empty string, /c.mp3 null.
        // The plays 3, 12 and 0 serve the number test.
        song("/a.mp3", "A", 3, "2019-06-01");
        song("/b.mp3", "", 12, "2021-06-01");
        song("/c.mp3", null, 0, "2021-06-01");
    }

    private void song(String path, String album, int plays, String added) {
        // Dates go in as Unix seconds through SQLite's strftime('%s'), which also accepts the word
        // now for the current time.
        db.executeInsert("INSERT INTO SongsTable(song_path, song_album, song_duration, song_times_played, song_date_added)"
                + " VALUES(?, ?, 0, ?, strftime('%s', ?))", new Object[]{path, album, plays, added});
    }

    /** Saves the playlist through SmartPlaylist.save (Limit Enabled="False" Count="30"), then runs it. */
    private List<String> saved(String field, String comparison, String value) throws Exception {
        // Every call writes to the same name t, so the old file is removed first.
        playlistFile().delete();
        SmartPlaylist playlist = new SmartPlaylist(playlistFile());
        playlist.setCombineMethod("All");
        playlist.getConditions().add(new Condition(field, comparison, value));
        playlist.save();
        return run();
    }

    private File playlistFile() {
        // The file sits in the Playlists folder under files, named t plus the extension; t is also
        // the name run passes to getSmartPlaylist.
        return new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Playlists"), "t" + SmartPlaylist.EXTENSION);
    }

    private void write(String xml) throws Exception {
        // The folder is created here because write can run before any save has made it.
        playlistFile().getParentFile().mkdirs();
        FileWriter writer = new FileWriter(playlistFile());
        writer.write(xml);
        writer.close();
    }

    private List<String> run() {
        List<String> paths = new ArrayList<>();
        Cursor cursor = db.getSmartPlaylist("t");
        while (cursor.moveToNext()) paths.add(cursor.getString(cursor.getColumnIndex("song_path")));
        cursor.close();
        return paths;
    }

    @Test
    public void hasAValueAndHasNoValueSplitEmptyAndNullFromText() throws Exception {
        // Neither the empty string nor null counts as a value, so only /a.mp3 has one.
        assertEquals(Arrays.asList("/a.mp3"), saved("Album", "has a value", ""));
        assertEquals(Arrays.asList("/b.mp3", "/c.mp3"), saved("Album", "has no value", ""));
    }

    @Test
    public void savedDateConditionComparesAsDate() throws Exception {
        // Only the two songs added in 2021 lie after 2020-01-01.
        assertEquals(Arrays.asList("/b.mp3", "/c.mp3"), saved("Date Added", "is after", "2020-01-01"));
    }

    @Test
    public void isInTheLastTakesOnlyRecentDates() throws Exception {
        song("/new.mp3", "N", 0, "now");
        // java.sql.Date prints yyyy-mm-dd. A date 28 days back lies outside 3 weeks (21 days), so
        // only /new.mp3 is expected.
        song("/old.mp3", "O", 0, new java.sql.Date(System.currentTimeMillis() - 28 * 86400000L).toString());
        assertEquals(Arrays.asList("/new.mp3"), saved("Date Added", "is in the last", "3 weeks"));
    }

    @Test
    public void playCountsIsANumberField() throws Exception {
        assertEquals(Condition.ValueType.NUMBER, new Condition("Play Counts", "is greater than", "5").getValueType());
        // 12 plays passes and 3 fails. Compared as text, 12 would sort before 5, so the field must
        // compare as a number.
        assertEquals(Arrays.asList("/b.mp3"), saved("Play Counts", "is greater than", "5"));
    }

    private static String limited(String enabled) {
        // All three songs have duration 0, so Time is 0 matches each of them, and the Count of 1
        // shows whether the limit applied.
        return "<SmartPlaylist><Source Type=\"1\"><Conditions CombineMethod=\"All\">"
                + "<Condition Field=\"Time\" Comparison=\"is\" Value=\"0\" /></Conditions>"
                + "<Limit FilterDuplicates=\"False\" Enabled=\"" + enabled + "\" Count=\"1\" /></Source></SmartPlaylist>";
    }

    @Test
    public void limitAppliesOnlyWhenEnabled() throws Exception {
        for (String enabled : new String[]{"False", "True"}) {
            write(limited(enabled));
            // Disabled keeps all 3 songs and enabled cuts them to 1; the message names the case
            // that failed.
            assertEquals(enabled, enabled.equals("True") ? 1 : 3, run().size());
        }
    }

    @Test
    public void editorSaveKeepsTheLimit() throws Exception {
        write(limited("True"));
        // The editor loads the file named by the song_path extra. Saving it unchanged must keep
        // the enabled limit, so the run still gives one song.
        EditSmartPlaylistActivity editor = Robolectric.buildActivity(EditSmartPlaylistActivity.class,
                new Intent().putExtra("song_path", playlistFile().getPath())).setup().get();
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(1, run().size());
    }

    @Test
    public void aFileCutShortRunsTheConditionsItRead() throws Exception {
        // The XML stops after one Condition, with no Conditions element or closing tags, yet that
        // condition still applies.
        write("<SmartPlaylist><Source Type=\"1\"><Condition Field=\"Album\" Comparison=\"is\" Value=\"A\" />");
        assertEquals(Arrays.asList("/a.mp3"), run());
    }

    /** A song by Ann and Bob is left out by "is not Bob"; one with no artist has no value. */
    @Test
    public void negativeArtistRulesLeaveOutEverySongOfThatArtist() throws Exception {
        // /a.mp3 gets the artist Ann / Bob and /b.mp3 gets Bob, while /c.mp3 keeps none, so both
        // rules leave only /c.mp3.
        db.editSong("/a.mp3", 1, "a", "Ann / Bob", "", "A", 2019, "");
        db.editSong("/b.mp3", 1, "b", "Bob", "", "", 2021, "");
        assertEquals(Arrays.asList("/c.mp3"), saved("Artist", "is not", "Bob"));
        assertEquals(Arrays.asList("/c.mp3"), saved("Artist", "has no value", ""));
    }

    @Test
    public void editorTakesNoValueForHasAValue() throws Exception {
        saved("Album", "has a value", "");
        EditSmartPlaylistActivity editor = Robolectric.buildActivity(EditSmartPlaylistActivity.class,
                new Intent().putExtra("song_path", playlistFile().getPath())).setup().get();
        // Lets posted main-thread work run so the button state reflects the loaded condition.
        ShadowLooper.idleMainLooper();
        assertFalse(editor.findViewById(R.id.button_value).isEnabled());
    }
}
