/*
 * Drives MusicDatabase.NowPlayingTools against NowPlayingTable over five songs, a to e, which
 * setup inserts before each test. play hands the tools a cursor of chosen paths with a mode, a
 * start position and a single flag, and the queue calls get their cursors from select. list and
 * shuffleOrder read the table back as short strings to compare. JUnit runs the base class's
 * openDatabase before songs, and closeTools before the base closeDatabase, so the tools always sit
 * on an open database.
 */
package com.syterix.blazemusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.syterix.sql.Expr;
import com.syterix.sql.Order;
import com.syterix.sql.Query;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

public class NowPlayingToolsTest extends MusicDatabaseTestBase {
    private MusicDatabase.NowPlayingTools tools;

    @Before
    public void songs() {
        // Only the path differs between the songs, so one letter tells each list row apart.
        for (String path : new String[]{"a", "b", "c", "d", "e"}) song(path, "A", "A", "X", "G", "2000");
        tools = db.getNowPlayingTools();
    }

    @After
    public void closeTools() {
        tools.close();
    }

    /** Runs the songs' query and hands the cursor over, as AudioService does for play now. */
    private void play(int mode, int position, boolean single, String... paths) {
        // Rows come back sorted by path, so position counts in that order: position 1 of a, b, c
        // is b. The cursor is closed right after the call, so the tools must read it during the
        // call.
        Cursor cursor = select(paths);
        tools.newNowPlayingItems(cursor, position, mode, single);
        cursor.close();
    }

    private Cursor select(String... paths) {
        return db.executeQuery(Query.select("song_path").from("SongsTable").where(Expr.col("song_path")
                .in(Arrays.asList(paths))).orderBy("song_path", Order.ASC).toString(), new Object[0]);
    }

    /** The list in id order: id, path, * when playing, q and the place when queued. */
    private String list() {
        // Example: 2b* is id 2 holding b and playing; 3dq2 is id 3 holding d, second in the queue.
        return rows("SELECT now_playing_id || song_path || CASE WHEN is_playing THEN '*' ELSE '' END"
                + " || CASE WHEN is_queued > 0 THEN 'q' || is_queued ELSE '' END FROM NowPlayingTable ORDER BY now_playing_id");
    }

    private String shuffleOrder() {
        // Paths joined in play_order, one letter each, so five songs give a five-letter string
        // whose characters follow the shuffled walk.
        return rows("SELECT GROUP_CONCAT(song_path, '') FROM (SELECT song_path FROM NowPlayingTable ORDER BY play_order)");
    }

    @Test
    public void playNowClearAndPlayAllThenStepWithAndWithoutRepeat() {
        play(1, 1, true, "a", "b", "c");
        assertEquals("1a 2b* 3c", list());
        // Without repeat, previous stops at the first song and next stops at the last; with
        // repeat, both wrap around the list.
        tools.previous(false, false);
        assertEquals("a", tools.getCurrent());
        assertFalse(tools.hasPrevious(false, false));
        tools.previous(false, false);
        assertEquals("a", tools.getCurrent());
        tools.previous(false, true);
        assertEquals("c", tools.getCurrent());
        assertFalse(tools.hasNext(false, false));
        tools.next(false, false);
        assertEquals("c", tools.getCurrent());
        tools.next(false, true);
        assertEquals("a", tools.getCurrent());
        tools.next(false, false);
        assertEquals("b", tools.getCurrent());
    }

    @Test
    public void playNowClearAndPlaySelected() {
        // Mode 2 with single set keeps only the song at the position; without single all three
        // load and position 2 makes c current.
        play(2, 1, true, "a", "b", "c");
        assertEquals("1b*", list());
        play(2, 2, false, "a", "b", "c");
        assertEquals("1a 2b 3c*", list());
    }

    @Test
    public void playNowAfterTheCurrentSong() {
        play(1, 0, false, "a", "b", "c");
        // Mode 3 inserts after the current song and moves playing onto the inserted song at the
        // position, with ids renumbered so they run from 1 without gaps.
        play(3, 0, true, "d");
        assertEquals("1a 2d* 3b 4c", list());
        play(3, 1, false, "d", "e");
        assertEquals("1a 2d 3d 4e* 5b 6c", list());
    }

    @Test
    public void playNextGoesAheadOfTheQueueAndAddToQueueBehindIt() {
        play(1, 0, false, "a", "b", "c");
        // addToQueue puts d right after the playing a as q1. playNext then goes in front of it and
        // d becomes q2. A later addToQueue of c goes behind the queue even though c is already
        // listed.
        tools.addToQueue(select("d"));
        assertEquals("1a* 2dq1 3b 4c", list());
        tools.playNext(select("e"));
        assertEquals("1a* 2eq1 3dq2 4b 5c", list());
        tools.addToQueue(select("c"));
        assertEquals("1a* 2eq1 3dq2 4cq3 5b 6c", list());
        assertTrue(tools.hasItemQueued());
        StringBuilder played = new StringBuilder();
        // Four steps play the three queued songs first (e, d, c), then b, the next unqueued row,
        // after which nothing is queued.
        for (int x = 0; x < 4; x++) {
            tools.next(false, false);
            played.append(tools.getCurrent());
        }
        assertEquals("edcb", played.toString());
        assertFalse(tools.hasItemQueued());
    }

    @Test
    public void shuffleVisitsEveryPlayOrderOnceAndWrapsWithRepeat() {
        play(1, 2, false, "a", "b", "c", "d", "e");
        tools.createShuffleIndices();
        // Each of the five rows gets a distinct play_order from 1 to 5.
        assertEquals("1 2 3 4 5", rows("SELECT play_order FROM NowPlayingTable ORDER BY 1"));
        String order = shuffleOrder();
        while (tools.hasPrevious(true, false)) tools.previous(true, false);
        // Walking back to the first shuffled song and then forward must reproduce shuffleOrder
        // exactly.
        StringBuilder walk = new StringBuilder(tools.getCurrent());
        while (tools.hasNext(true, false)) {
            tools.next(true, false);
            walk.append(tools.getCurrent());
        }
        assertEquals(order, walk.toString());
        // At the last shuffled song, next without repeat stays put, next with repeat goes to the
        // first, and previous with repeat goes back to the last.
        tools.next(true, false);
        assertEquals(order.substring(4), tools.getCurrent());
        tools.next(true, true);
        assertEquals(order.substring(0, 1), tools.getCurrent());
        tools.previous(true, true);
        assertEquals(order.substring(4), tools.getCurrent());
    }

    @Test
    public void shuffleOfOneSongStaysOnIt() {
        play(2, 0, true, "a");
        tools.createShuffleIndices();
        // With one song, neither step, with or without repeat, changes the list.
        tools.next(true, false);
        tools.next(true, true);
        assertEquals("1a*", list());
    }

    @Test
    public void deletedRowsCloseTheirGapAlsoAfterAReset() {
        // The second pass repeats the same checks after resetDatabase, with the tools closed
        // before it and songs opening them again.
        for (int pass = 0; pass < 2; pass++) {
            play(1, 0, false, "a", "b", "c");
            tools.addToQueue(select("d", "e"));
            tools.createShuffleIndices();
            assertEquals("1a* 2dq1 3eq2 4b 5c", list());
            db.executeSQL("DELETE FROM SongsTable WHERE song_path = 'd'", new Object[0]);
            // Removing d from SongsTable and cleaning up drops its row. e moves up to id 2 and
            // queue place 1, and play_order closes up to 1 to 4.
            db.cleanUpNowPlayingList();
            assertEquals("1a* 2eq1 3b 4c", list());
            assertEquals("1 2 3 4", rows("SELECT play_order FROM NowPlayingTable ORDER BY 1"));
            tools.close();
            db.resetDatabase();
            songs();
        }
    }

    @Test
    public void addUpComingTracksAddsOnlySongsNotMarkedZero() {
        // Marking a, b, d and e with 0 leaves c as the only song the upcoming tracks may add.
        for (String path : new String[]{"a", "b", "d", "e"}) db.loveSong(path, 0);
        play(2, 0, true, "a");
        tools.addUpComingTracks(1, 3);
        // After the call with 1 and 3, three rows of c follow a.
        assertEquals("1a* 2c 3c 4c", list());
        assertEquals(3, tools.getNumberOfUpcomingTracks());
        // The call with 4 and 3 adds nothing, so the count stays 3.
        tools.addUpComingTracks(4, 3);
        assertEquals(3, tools.getNumberOfUpcomingTracks());
        tools.addUpComingTracks(2, 10);
        tools.addUpComingTracks(3, 10);
        // The later calls add a varying number, so only a range is checked: more than 4 and at
        // most 3 + 10 + 10 = 23.
        long count = tools.getNumberOfUpcomingTracks();
        assertTrue(count > 4 && count <= 23);
        // Every row after a holds c, and ids run without gaps: with count rows after id 1, the
        // highest id is count + 1.
        assertEquals(count + "|" + (count + 1) + "|c", rows("SELECT COUNT(*), MAX(now_playing_id),"
                + " GROUP_CONCAT(DISTINCT song_path) FROM NowPlayingTable WHERE now_playing_id > 1"));
    }
}
