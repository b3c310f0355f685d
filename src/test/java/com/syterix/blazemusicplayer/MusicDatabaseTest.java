/*
 * Checks MusicDatabase's schema, upgrade and editing methods against SQL run directly on its
 * tables and views. The base class provides the database db, song() to add a row and rows() to
 * read a query's result. Expected results are written with rows separated by spaces and columns by
 * "|". Most tests start from threeSongs(); the upgrade test instead builds a version 10 file by
 * hand and opens it. The last test checks that a stored Query can be wrapped by another one and
 * still take its bound values.
 */
package com.syterix.blazemusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.media.MediaMetadataCompat;

import com.syterix.sql.Core;
import com.syterix.sql.Expr;
import com.syterix.sql.Order;
import com.syterix.sql.Query;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class MusicDatabaseTest extends MusicDatabaseTestBase {

    /**
     * Songs /m/a, /m/b and /m/c get ids 1, 2 and 3. The artist links make song 1 by A and B, song
     * 2 by B and song 3 by C.
     */
    private void threeSongs() {
        song("/m/a", "A; B", "AA", "X", "Rock", "1999");
        song("/m/b", "B", "AA", "X", "Pop", "1997");
        song("/m/c", "C", "CC", "Y", "Pop", "2001");
        db.executeSQL("INSERT INTO SongArtistTable VALUES (1, 'A'), (1, 'B'), (2, 'B'), (3, 'C')", new Object[0]);
    }

    @Test
    public void onCreateMakesTheViewsAndTheTrigger() {
        threeSongs();
        db.rateSong("/m/a", 3);
        db.rateSong("/m/b", 4);
        // Album X has songs a and b: genres Rock and Pop, earliest year 1997 of 1999 and 1997, two
        // songs, rating (3 + 4) / 2 = 3.5. Album Y has only c, which is unrated, so its rating is
        // 0.
        assertEquals("X|AA|Rock,Pop|1997|2|3.5 Y|CC|Pop|2001|1|0", rows("SELECT album_title, album_artist,"
                + " album_genre, album_year, album_song_number, album_rating FROM AlbumsView"));
        // AA is the album artist of X's two songs, and CC of Y's one song.
        assertEquals("AA|1|2 CC|1|1", rows("SELECT * FROM AlbumArtistsView"));
        // Counts come from the links, so B counts songs 1 and 2.
        assertEquals("A|1 B|2 C|1", rows("SELECT * FROM ArtistsView"));
        assertEquals("Pop|2 Rock|1", rows("SELECT * FROM GenresView"));
        // A new row starts with love 1 and no plays, and its date added is within a minute of now.
        assertEquals("1|0|1", rows("SELECT song_love, song_times_played,"
                + " ABS(song_date_added - STRFTIME('%s', 'now')) < 60 FROM SongsTable WHERE _id = 1"));
        // The trigger exists and is attached to NowPlayingTable.
        assertEquals("NowPlayingTable", rows("SELECT tbl_name FROM sqlite_master WHERE name = 'NowPlayingTableTrigger'"));
    }

    @Test
    public void onUpgradeFromVersion10AddsTheTriggerAndDropsLastFmTables() throws Exception {
        // The open database is closed and reset before the old file is written in its place, so
        // the upgrade runs on the next open.
        db.close();
        reset();
        File file = RuntimeEnvironment.getApplication().getDatabasePath("MusicDatabase");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE SongsTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, song_path TEXT UNIQUE NOT NULL, song_title TEXT)");
        old.execSQL("INSERT INTO SongsTable (song_path, song_title) VALUES ('/m/a', 'kept')");
        old.execSQL("CREATE TABLE NowPlayingTable (now_playing_id INTEGER DEFAULT 1, play_order INTEGER DEFAULT 0,"
                + " is_playing INTEGER DEFAULT 0, is_queued INTEGER DEFAULT 0, song_path TEXT NOT NULL)");
        // Three queued rows numbered 1 to 3, used to check the trigger added by the upgrade.
        old.execSQL("INSERT INTO NowPlayingTable (now_playing_id, song_path) VALUES (1, 'x'), (2, 'y'), (3, 'z')");
        for (String table : new String[]{"TopTracksTable", "TopArtistsTable", "PendingScrobblesTable"}) {
            old.execSQL("CREATE TABLE " + table + " (x)");
        }
        old.setVersion(10);
        old.close();

        // Opening the version 10 file runs the upgrade; the kept title shows the songs table
        // survived.
        db = new MusicDatabase(RuntimeEnvironment.getApplication());
        assertEquals("kept", rows("SELECT song_title FROM SongsTable"));
        // Of the four names only the trigger remains, so the three old tables were dropped.
        assertEquals("NowPlayingTableTrigger", rows("SELECT name FROM sqlite_master WHERE name IN ('TopTracksTable',"
                + " 'TopArtistsTable', 'PendingScrobblesTable', 'NowPlayingTableTrigger')"));
        db.executeSQL("DELETE FROM NowPlayingTable WHERE now_playing_id = 2", new Object[0]);
        // After row 2 is deleted, z moves from 3 to 2, so the trigger closes the gap in the
        // numbering.
        assertEquals("1|x 2|z", rows("SELECT now_playing_id, song_path FROM NowPlayingTable ORDER BY 1"));
        assertEquals("11", rows("PRAGMA user_version"));
    }

    @Test
    public void editSongUpdatesFieldsAndReplacesOnlyItsArtistLinks() {
        threeSongs();
        // The title "It's" checks that an apostrophe is stored intact, and the artist text is
        // split on "/", "," and ";".
        db.editSong("/m/a", 7, "It's", "C / D,  E;", "It's", "Z", 2005, "Jazz");
        assertEquals("7|It's|C / D,  E;|It's|Z|2005|Jazz", rows("SELECT song_track, song_title, song_artist,"
                + " song_album_artist, song_album, song_year, song_genre FROM SongsTable WHERE _id = 1"));
        // Song 1's links become C, D and E (trimmed, with the empty part after ";" dropped), while
        // songs 2 and 3 keep theirs.
        assertEquals("1|C 1|D 1|E 2|B 3|C", rows("SELECT * FROM SongArtistTable ORDER BY 1, 2"));
        // A disappears, B keeps only song 2, and C now counts songs 1 and 3.
        assertEquals("B|1 C|2 D|1 E|1", rows("SELECT * FROM ArtistsView"));
    }

    @Test
    public void lyricsCanBeStoredThenEdited() {
        threeSongs();
        assertFalse(db.hasSongLyrics("/m/a"));
        db.storeSongLyrics("/m/a", "first");
        // The second store replaces the first; the count below shows no second row was added.
        db.storeSongLyrics("/m/a", "second");
        assertTrue(db.hasSongLyrics("/m/a"));
        assertEquals("second", db.getSongLyrics("/m/a"));
        assertEquals("1", rows("SELECT COUNT(*) FROM LyricsTable"));
    }

    @Test
    public void loveRatePlayCountAndRecentlyPlayed() {
        threeSongs();
        // Loving a song sets its love to 2, which its metadata rating shows as a heart; the other
        // songs keep love 1.
        db.loveSong("/m/b", 2);
        db.rateSong("/m/b", 4.5);
        db.incrementSongPlayCounts("/m/b");
        // Each call adds one play, so two calls give 2, and last played becomes close to now.
        db.incrementSongPlayCounts("/m/b");
        db.recentlyPlayedSong("/m/b");
        assertEquals(4.5f, db.getRating("/m/b"), 0);
        assertTrue(db.getSongMetaData("/m/b").getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING).hasHeart());
        assertEquals("/m/a|1|0|0|0 /m/b|2|2|1|4.5 /m/c|1|0|0|0", rows("SELECT song_path, song_love, song_times_played,"
                + " ABS(song_last_played - STRFTIME('%s', 'now')) < 60, song_rating FROM SongsTable"));
    }

    /** Reset library reads the ratings back from the tags, so a half star must survive the tag. */
    @Test
    public void halfRatingSurvivesTheTag() throws Exception {
        // A real tagged file is needed so the rating can be written to its tag and read back.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "river.wav");
        LibraryTest.wav(file, "Quiet River", "A", "Blue Hills");
        song(file.getPath(), "A", "A", "Blue Hills", "Pop", "2001");
        db.rateSong(file.getPath(), 3.5);
        db.updateTagsFor(java.util.Collections.singletonList(file.getPath()));
        assertEquals("3.5", rows("SELECT song_rating FROM SongsTable"));
    }

    @Test
    public void getFieldValuesListsDistinctMatchingValuesSorted() {
        threeSongs();
        // The filter matches "B" in lowercase; the null filter returns both albums, sorted.
        assertEquals("B", values(db.getFieldValues(MusicDatabase.KEY_ARTIST, "b")));
        assertEquals("X Y", values(db.getFieldValues(MusicDatabase.KEY_ALBUM, null)));
        assertEquals("Pop", values(db.getFieldValues(MusicDatabase.KEY_GENRE, "p")));
    }

    private static String values(Cursor cursor) {
        StringBuilder out = new StringBuilder();
        while (cursor.moveToNext()) {
            // Each row's _id must stay small in magnitude, whatever its sign.
            assertTrue(Math.abs(cursor.getInt(cursor.getColumnIndex("_id"))) < 10);
            out.append(out.length() > 0 ? " " : "").append(cursor.getString(1));
        }
        cursor.close();
        return out.toString();
    }

    /** GenericContextMenu shuffles a stored query by selecting from its text; the args still fill it. */
    @Test
    public void shuffleQueryWrapsAStoredQueryAndKeepsItsPlaceholders() {
        threeSongs();
        String stored = Query.select("song_path").from("SongsTable")
                .where(Expr.col("song_album").eq(Expr.bind()).and().col("song_album_artist").eq(Expr.bind()))
                .orderBy("song_track", Order.ASC).toString();
        // The stored text starts with SELECT, so from() wraps it in parentheses as a subquery.
        String shuffled = Query.select().from(stored).orderBy(Core.random()).toString();
        assertEquals("SELECT * FROM (" + stored + ") ORDER BY RANDOM()", shuffled);
        // The two values fill the stored query's placeholders in order: album X, then album artist
        // AA, which selects a and b; the outer ORDER BY 1 removes the random order before the
        // comparison.
        assertEquals("/m/a /m/b", rows("SELECT song_path FROM (" + shuffled + ") ORDER BY 1", "X", "AA"));
    }
}
