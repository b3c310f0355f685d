package com.syterix.blazemusicplayer;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Opens a MusicDatabase on an empty file per test. The database helper is a process-wide
 * singleton, so it is cleared before and after, and the file deleted, so that no other test
 * inherits this one's database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MusicDatabaseTestBase {
    protected MusicDatabase db;

    @Before
    public void openDatabase() throws Exception {
        reset();
        db = new MusicDatabase(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeDatabase() throws Exception {
        db.close();
        reset();
    }

    protected static void reset() throws Exception {
        Field helper = Class.forName(MusicDatabase.class.getName() + "$DatabaseHelper").getDeclaredField("databaseHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        RuntimeEnvironment.getApplication().deleteDatabase("MusicDatabase");
    }

    /** Adds a song row directly, as the MediaStore refresh would. */
    protected void song(String path, String artist, String albumArtist, String album, String genre, String year) {
        db.executeSQL("INSERT INTO SongsTable (song_path, song_title, song_artist, song_album_artist, song_album,"
                + " song_genre, song_year, song_duration) VALUES (?, ?, ?, ?, ?, ?, ?, 1000)",
                new Object[]{path, path, artist, albumArtist, album, genre, year});
    }

    /** Every row of the query, its columns joined by '|' and rows by a space. */
    protected String rows(String sql, Object... binds) {
        StringBuilder out = new StringBuilder();
        Cursor cursor = db.executeQuery(sql, binds);
        try {
            while (cursor.moveToNext()) {
                if (out.length() > 0) out.append(' ');
                for (int x = 0; x < cursor.getColumnCount(); x++) out.append(x == 0 ? "" : "|").append(cursor.getString(x));
            }
        } finally {
            cursor.close();
        }
        return out.toString();
    }
}
