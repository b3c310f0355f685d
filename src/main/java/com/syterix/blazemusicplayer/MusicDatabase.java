/*
 * Keeps a SQLite copy of the device's music library, filled from the Android media store, and
 * serves song lookups, edits, artwork, lyrics, playlists and the now-playing list on top of it.
 * Each MusicDatabase takes the writable database from one shared DatabaseHelper and counts its
 * live instances, so the helper closes only when the last instance closes. Most statements are
 * built with the com.syterix.sql builders and run back through the SQLiteWrapper methods here,
 * which bind the arguments to compiled statements or raw queries. refreshDatabase removes songs
 * whose files are gone, inserts new media-store tracks, prunes the now-playing list and rebuilds
 * the per-artist rows, in that order. NowPlayingTools keeps compiled statements that move the
 * playing flag, queue counters, ids and shuffle order in NowPlayingTable, and it must be closed
 * when done.
 */
package com.syterix.blazemusicplayer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.syterix.blazemusicplayer.services.AudioService;
import com.syterix.blazemusicplayer.utilities.DbUtils;
import com.syterix.blazemusicplayer.utilities.Parallel;
import com.syterix.blazemusicplayer.utilities.PrefUtils;
import com.syterix.blazemusicplayer.utilities.Tools;
import com.syterix.executors.SQLiteWrapper;
import com.syterix.sql.Aggregate;
import com.syterix.sql.Case;
import com.syterix.sql.Conflict;
import com.syterix.sql.Core;
import com.syterix.sql.Create;
import com.syterix.sql.DateTime;
import com.syterix.sql.Delete;
import com.syterix.sql.Drop;
import com.syterix.sql.Expr;
import com.syterix.sql.Insert;
import com.syterix.sql.Order;
import com.syterix.sql.Query;
import com.syterix.sql.Update;
import com.syterix.sql.table.Action;
import com.syterix.sql.table.ColumnConstraint;
import com.syterix.sql.table.ColumnDef;
import com.syterix.sql.table.DataType;
import com.syterix.sql.table.Table;
import com.syterix.sql.table.TableConstraint;
import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Splitter;

import de.umass.lastfm.Library;
import de.umass.lastfm.PaginatedResult;
import de.umass.lastfm.Track;
import de.umass.lastfm.User;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.AbstractID3Tag;

public class MusicDatabase implements Closeable, SQLiteWrapper<Cursor> {

    /** The names and columns we are going to use */
    public static final String KEY_ROW_ID = "_id";
    /**
     * Absolute file path of a song. It is unique and not null in SongsTable, and it is the key
     * that nearly every lookup, update, lyrics row and now-playing row here matches on.
     */
    public static final String KEY_PATH = "song_path";
    public static final String KEY_TRACK = "song_track";
    public static final String KEY_TITLE = "song_title";
    public static final String KEY_ARTIST = "song_artist";
    public static final String KEY_ALBUM = "song_album";
    public static final String KEY_ART = "song_art";
    public static final String KEY_DURATION = "song_duration";
    public static final String KEY_YEAR = "song_year";
    /**
     * Defaults to Song.NEUTRAL; updateLovedSongs sets Song.LOVE, and rows equal to Song.BAN are
     * never picked when upcoming tracks are added.
     */
    public static final String KEY_LOVE = "song_love";
    /**
     * Raised by one per play in incrementSongPlayCounts and overwritten with the Last.fm count in
     * updatePlayCounts.
     */
    public static final String KEY_PLAY_COUNTS = "song_times_played";
    /**
     * Unix time in seconds, computed inside SQLite by strftime('%s') when recentlyPlayedSong runs;
     * 0 means never played.
     */
    public static final String KEY_LAST_PLAYED = "song_last_played";
    /**
     * Stored as REAL; written by rateSong and by the tag pass in updateTagsFor, and averaged per
     * album in AlbumsView.
     */
    public static final String KEY_RATING = "song_rating";
    public static final String KEY_ALBUM_ARTIST = "song_album_artist";
    public static final String KEY_DATE_ADDED = "song_date_added";
    public static final String KEY_GENRE = "song_genre";
    /**
     * In NowPlayingTable, 0 means the row is not queued and a positive value is its place in the
     * queue, 1 being the next to play.
     */
    public static final String KEY_IS_QUEUED = "is_queued";
    public static final String KEY_LYRICS = "lyrics";
    public static final String KEY_ARTIST_URL = "artist_url";
    public static final String KEY_SCROBBLE_TRACK = "scrobble_track";
    public static final String KEY_SCROBBLE_ARTIST = "scrobble_artist";
    public static final String KEY_SCROBBLE_TIME = "scrobble_time";


    /** Columns of the views and the other tables */
    public static final String KEY_ALBUMS_ARTIST = "album_artist";
    public static final String KEY_ALBUM_YEAR = "album_year";
    public static final String KEY_ALBUM_SONG_NUMBER = "album_song_number";
    public static final String KEY_ALBUM_ART = "album_art";
    public static final String KEY_ALBUM_TITLE = "album_title";
    /**
     * One-based position in the now-playing list in normal order; the code and the delete trigger
     * keep these ids running 1..n without gaps.
     */
    public static final String KEY_NOW_PLAYING_ID = "now_playing_id";
    /**
     * Position in shuffle order, filled by createShuffleIndices and kept in step with the ids by
     * the shift and insert methods.
     */
    public static final String KEY_PLAY_ORDER = "play_order";
    /**
     * 1 on the row whose id was last passed to setNowPlayingItem and 0 on all others.
     */
    public static final String KEY_IS_PLAYING = "is_playing";
    public static final String KEY_SONG_ID = "song_id";
    public static final String KEY_ALBUM_GENRE = "album_genre";
    public static final String KEY_ALBUM_RATING = "album_rating";
    public static final String KEY_ARTIST_NAME = "artist_name";
    public static final String KEY_GENRE_NAME = "genre_name";
    public static final String KEY_ARTIST_ART = "artist_picture_path";
    public static final String KEY_ALBUM_ARTIST_NAME = "album_artist_name";
    public static final String KEY_ALBUM_ARTIST_SONG_NOS = "album_artist_song_nos";
    public static final String KEY_ALBUM_ARTIST_ALBUM_NOS = "album_artist_album_nos";
    public static final String KEY_ARTIST_SONG_NOS = "artist_song_nos";
    public static final String KEY_GENRE_SONG_NOS = "genre_song_nos";
    public static final String KEY_ARTIST_PICTURE = "artist_picture";
    public static final String KEY_TRACK_ARTIST = "track_artist";
    public static final String KEY_TRACK_NAME = "track_name";
    public static final String KEY_TRACK_URL = "track_url";

    /** The Views */
    public static final String ALBUMS_VIEW = "AlbumsView";
    public static final String ALBUM_ARTISTS_VIEW = "AlbumArtistsView";
    public static final String ARTISTS_VIEW = "ArtistsView";
    public static final String GENRES_VIEW = "GenresView";

    /** Tables */
    public static final String SONGS_TABLE = "SongsTable";
    public static final String SONG_ARTIST_TABLE = "SongArtistTable";
    public static final String NOW_PLAYING_TABLE = "NowPlayingTable";
    private static final String LYRICS_TABLE = "LyricsTable";
    private static final String TOP_TRACKS_TABLE = "TopTracksTable";
    private static final String TOP_ARTISTS_TABLE = "TopArtistsTable";
    private static final String PENDING_SCROBBLES_TABLE = "PendingScrobblesTable";
    private static final String ARTIST_PICTURE_TABLE = "ArtistPictureTable";

    /** The name and version of the database */
    private static final String DATABASE_NAME = "MusicDatabase";
    /**
     * Raising this runs DatabaseHelper.onUpgrade, whose steps each test oldVersion against a
     * number; a schema change needs a new step there as well as the matching change in onCreate
     * and resetDatabase.
     */
    private static final int DATABASE_VERSION = 11;
    /**
     * Static count of open MusicDatabase instances shared by all of them; the constructor raises
     * it and close lowers it.
     */
    private static int numberOfDatabases = 0;



    public static final String ACTION_DATA_SET_CHANGED = "action_data_set_changed";
    private static final String NOW_PLAYING_TABLE_TRIGGER = "NowPlayingTableTrigger";
    /**
     * Sort key that drops a leading "the ", "a " or "an " from the title. SUBSTR is one-based, so
     * "the wall" from character 5 gives "wall" and "a day" from character 3 gives "day".
     */
    private static final Expr titleSorter = Case.base()
            .when(Expr.col(KEY_TITLE).startsWith("the "), Core.substr(KEY_TITLE, 5L))
            .when(Expr.col(KEY_TITLE).startsWith("a "), Core.substr(KEY_TITLE, 3L))
            .when(Expr.col(KEY_TITLE).startsWith("an "), Core.substr(KEY_TITLE, 4L))
            .orElse(Expr.col(KEY_TITLE))
            .end();

    /**
     * Holds the application context rather than the caller's, so an Activity passed to the
     * constructor is not kept alive by this object.
     */
    private final WeakReference<Context> context;
    /**
     * Writable handle taken from the shared DatabaseHelper; every query, statement and transaction
     * in this class and in NowPlayingTools runs on it.
     */
    private SQLiteDatabase theDatabase;
    /**
     * NowPlayingTable has no primary key; ids, play orders and queue positions are set by
     * NowPlayingTools, and new rows not given values get id 1, play order 0 and no queue place.
     */
    private static final String CREATE_NOW_PLAYING_TABLE = Create.table(NOW_PLAYING_TABLE)
            .columns(
                    ColumnDef.create(KEY_NOW_PLAYING_ID, DataType.INTEGER, ColumnConstraint.defaultValue(1)),
                    ColumnDef.create(KEY_PLAY_ORDER, DataType.INTEGER, ColumnConstraint.defaultValue(0)),
                    ColumnDef.create(KEY_IS_PLAYING, DataType.INTEGER, ColumnConstraint.defaultValue(0)),
                    ColumnDef.create(KEY_IS_QUEUED, DataType.INTEGER, ColumnConstraint.defaultValue(0)),
                    ColumnDef.create(KEY_PATH, DataType.TEXT, ColumnConstraint.notNull())
            ).toString();
    /**
     * After each deleted row, ids and play orders above the deleted one drop by one, so deleting
     * id 3 from ids 1..5 turns 4 and 5 into 3 and 4. Queued counters drop by one only when the
     * deleted row was itself queued, because OLD.is_queued > 0 evaluates to 1 or 0.
     */
    private static final String CREATE_NOW_PLAYING_TRIGGER = Create.trigger(NOW_PLAYING_TABLE_TRIGGER).after().delete().on(NOW_PLAYING_TABLE)
            .forEachRow()
            .begin(Update.table(NOW_PLAYING_TABLE).set(KEY_NOW_PLAYING_ID, Expr.col(KEY_NOW_PLAYING_ID).minus(1))
                            .where(Expr.col(KEY_NOW_PLAYING_ID).gt(Expr.col("OLD", KEY_NOW_PLAYING_ID)))
            )
                    .addStmt(
                            Update.table(NOW_PLAYING_TABLE).set(KEY_PLAY_ORDER, Expr.col(KEY_PLAY_ORDER).minus(1))
                                    .where(Expr.col(KEY_PLAY_ORDER).gt(Expr.col("OLD", KEY_PLAY_ORDER)))
                    )
                    .addStmt(
                        Update.table(NOW_PLAYING_TABLE).set(KEY_IS_QUEUED, Expr.col(KEY_IS_QUEUED).minus(Expr.col("OLD", KEY_IS_QUEUED).gt(0)))
                            .where(Expr.col(KEY_IS_QUEUED).gt(0))
                    )
            .end().toString();
    /**
     * The unique path is what lets the INSERT OR IGNORE in refreshDatabaseSongs skip songs already
     * present. The date added defaults to strftime('%s'), the current Unix time in seconds, and
     * love, play count, last played and rating all have defaults.
     */
    private static final String CREATE_SONG_TABLE = Create.table(SONGS_TABLE)
            .columns(
                    ColumnDef.create(KEY_ROW_ID, DataType.INTEGER, ColumnConstraint.primaryKey(true)),
                    ColumnDef.create(KEY_PATH, DataType.TEXT, ColumnConstraint.unique())
                            .addConstraint(ColumnConstraint.notNull()),
                    ColumnDef.create(KEY_TRACK, DataType.INTEGER),
                    ColumnDef.create(KEY_TITLE, DataType.TEXT),
                    ColumnDef.create(KEY_ARTIST, DataType.TEXT),
                    ColumnDef.create(KEY_ALBUM_ARTIST, DataType.TEXT),
                    ColumnDef.create(KEY_ALBUM, DataType.TEXT),
                    ColumnDef.create(KEY_ART, DataType.TEXT),
                    ColumnDef.create(KEY_GENRE, DataType.TEXT),
                    ColumnDef.create(KEY_YEAR, DataType.TEXT),
                    ColumnDef.create(KEY_DURATION, DataType.INTEGER, ColumnConstraint.notNull()),
                    ColumnDef.create(KEY_LOVE, DataType.INTEGER, ColumnConstraint.notNull()).addConstraint(ColumnConstraint.defaultValue(Song.NEUTRAL)),
                    ColumnDef.create(KEY_PLAY_COUNTS, DataType.INTEGER, ColumnConstraint.notNull()).addConstraint(ColumnConstraint.defaultValue(0L)),
                    ColumnDef.create(KEY_LAST_PLAYED, DataType.INTEGER, ColumnConstraint.notNull()).addConstraint(ColumnConstraint.defaultValue(0L)),
                    ColumnDef.create(KEY_DATE_ADDED, DataType.INTEGER, ColumnConstraint.notNull()).addConstraint(ColumnConstraint.defaultValue(DateTime.strf_time("%s"))),
                    ColumnDef.create(KEY_RATING, DataType.REAL, ColumnConstraint.notNull()).addConstraint(ColumnConstraint.defaultValue(0L))
            ).build();
    /**
     * One row per album title and album artist pair: distinct genres joined, earliest year, song
     * count, the greatest art path, the mean rating and the newest date added among its songs.
     */
    private static final String CREATE_ALBUM_VIEW = Create.view(ALBUMS_VIEW).as(
            Query.select(
                    Expr.col(KEY_ALBUM).as(KEY_ALBUM_TITLE),
                    Expr.col(KEY_ALBUM_ARTIST).as(KEY_ALBUMS_ARTIST),
                    Aggregate.group_concat(true, KEY_GENRE).as(KEY_ALBUM_GENRE),
                    Aggregate.min(KEY_YEAR).as(KEY_ALBUM_YEAR),
                    Aggregate.count().as(KEY_ALBUM_SONG_NUMBER),
                    Aggregate.max(KEY_ART).as(KEY_ALBUM_ART),
                    Aggregate.avg(KEY_RATING).as(KEY_ALBUM_RATING),
                    Aggregate.max(KEY_DATE_ADDED).as(KEY_DATE_ADDED)
            ).from(SONGS_TABLE).groupBy(KEY_ALBUM_TITLE, KEY_ALBUMS_ARTIST)
                    .orderBy(KEY_ALBUM_TITLE)
    ).build();
    /**
     * Per album artist, the number of distinct album names and the number of songs.
     */
    private static final String CREATE_ALBUM_ARTIST_VIEW = Create.view(ALBUM_ARTISTS_VIEW).as(
            Query.select(
                    Expr.col(KEY_ALBUM_ARTIST).as(KEY_ALBUM_ARTIST_NAME),
                    Aggregate.count(true, KEY_ALBUM).as(KEY_ALBUM_ARTIST_ALBUM_NOS),
                    Aggregate.count().as(KEY_ALBUM_ARTIST_SONG_NOS)
            ).from(SONGS_TABLE)
                    .groupBy(KEY_ALBUM_ARTIST)
                    .orderBy(KEY_ALBUM_ARTIST)
    ).toString();
    /**
     * Counts from SongArtistTable rather than SongsTable, so a song whose artist field reads "A;
     * B" counts once under A and once under B.
     */
    private static final String CREATE_ARTIST_VIEW = Create.view(ARTISTS_VIEW).as(
            Query.select(
                    Expr.col(KEY_ARTIST_NAME),
                    Aggregate.count().as(KEY_ARTIST_SONG_NOS)
            ).from(SONG_ARTIST_TABLE)
                .groupBy(KEY_ARTIST_NAME)
                .orderBy(KEY_ARTIST_NAME)
    ).toString();
    /**
     * Song count per genre string as stored; an empty genre forms its own group.
     */
    private static final String CREATE_GENRE_VIEW = Create.view(GENRES_VIEW).as(
            Query.select(
                    Expr.col(KEY_GENRE).as(KEY_GENRE_NAME),
                    Aggregate.count().as(KEY_GENRE_SONG_NOS)
            ).from(SONGS_TABLE).groupBy(KEY_GENRE).orderBy(KEY_GENRE_NAME)
    ).toString();
    /**
     * One row per artist split out of a song's artist field; it declares ON DELETE CASCADE against
     * SongsTable._id.
     */
    private static final String CREATE_SONG_ARTIST_TABLE = Create.table(SONG_ARTIST_TABLE)
            .columns(
                    ColumnDef.create(KEY_SONG_ID, DataType.INTEGER),
                    ColumnDef.create(KEY_ARTIST_NAME, DataType.TEXT, ColumnConstraint.notNull())
            ).constraints(
                    TableConstraint.foreignKey(KEY_SONG_ID).references(SONGS_TABLE, KEY_ROW_ID).onDelete(Action.CASCADE)
            ).toString();
    /**
     * The artist name is unique, so a second insert for the same name violates the constraint;
     * callers check hasArtistPicture first.
     */
    private static final String CREATE_ARTIST_PICTURE_TABLE = Create.table(ARTIST_PICTURE_TABLE)
            .columns(
                    ColumnDef.create(KEY_ROW_ID, DataType.INTEGER, ColumnConstraint.primaryKey()),
                    ColumnDef.create(KEY_ARTIST_NAME, DataType.TEXT, ColumnConstraint.unique()),
                    ColumnDef.create(KEY_ARTIST_ART, DataType.BLOB)
            ).toString();
    /**
     * Lyrics are keyed by unique song path, which lets storeSongLyrics replace an earlier entry
     * for the same file.
     */
    private static final String CREATE_LYRICS_TABLE = Create.table(LYRICS_TABLE)
            .columns(
                    ColumnDef.create(KEY_ROW_ID, DataType.INTEGER, ColumnConstraint.primaryKey(true)),
                    ColumnDef.create(KEY_PATH, DataType.TEXT, ColumnConstraint.unique()),
                    ColumnDef.create(KEY_LYRICS, DataType.TEXT)
            ).toString();

    /**
     * Opening the writable database may first run DatabaseHelper.onCreate or onUpgrade. Each
     * instance must later be closed exactly once so the shared count can reach zero.
     */
    public MusicDatabase (Context c) {
        this.context = new WeakReference<>(c.getApplicationContext());
        theDatabase = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
        numberOfDatabases++;
    }


    private Context getContext() {
        return context.get();
    }

    @Override
    public void close() {
        // Calling close twice on one instance lowers the shared count twice, since the count is
        // not tied to the instance.
        numberOfDatabases--;
        if (numberOfDatabases == 0) DatabaseHelper.getInstance(getContext()).close();
    }

    /**
     * Binds each argument at its one-based position by its runtime type through
     * DatabaseUtils.bindObjectToProgram and returns the number of rows changed; the statement is
     * closed even when execution throws.
     */
    @Override
    public int executeUpdateOrDelete(String query, Object[] binds) {
        SQLiteStatement statement = theDatabase.compileStatement(query);
        try {
            for (int x = 0; x < binds.length; x ++) DatabaseUtils.bindObjectToProgram(statement, x+1, binds[x]);
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /**
     * For statements with no result rows, such as DROP or CREATE; arguments go to execSQL
     * unchanged.
     */
    @Override
    public void executeSQL(String sql, Object[] binds) {
        theDatabase.execSQL(sql, binds);
    }

    /**
     * Same binding as executeUpdateOrDelete but returns the new row id, which
     * SQLiteStatement.executeInsert gives as -1 when no row was inserted.
     */
    @Override
    public long executeInsert(String query, Object[] binds) {
        SQLiteStatement statement = theDatabase.compileStatement(query);
        try {
            for (int x = 0; x < binds.length; x ++) DatabaseUtils.bindObjectToProgram(statement, x+1, binds[x]);
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }


    /**
     * rawQuery takes only string arguments, so each bind goes through String.valueOf; a null
     * argument becomes the text "null".
     */
    @Override
    public Cursor executeQuery(String query, Object[] binds) {
        final String[] args = new String[binds.length];
        for (int x = 0; x < binds.length; x++) args[x] = String.valueOf(binds[x]);
        return theDatabase.rawQuery(query, args);
    }

    /**
     * Each call compiles a fresh set of statements, so the caller owns the returned tools and must
     * close them.
     */
    public NowPlayingTools getNowPlayingTools() {
        return new NowPlayingTools();
    }

    /**
     * Deletes now-playing rows whose path is no longer in SongsTable; the delete trigger then
     * closes the gaps left in ids and play orders.
     */
    public void cleanUpNowPlayingList() {
        Delete.from(NOW_PLAYING_TABLE)
                .where(
                        Expr.col(KEY_PATH).notIn(
                                Query.select(KEY_PATH).from(SONGS_TABLE)
                        )
                ).executeDelete(this);
    }

    /**
     * Builds media-session metadata from the song's row, or returns null when the path has no row
     * or reading fails.
     */
    public MediaMetadataCompat getSongMetaData(@NonNull String path) {
        Cursor cursor = null;
        MediaMetadataCompat metaData = null;
        try {
            cursor = Query.select().from(SONGS_TABLE).where(Expr.col(KEY_PATH).eq(Expr.bind(path))).executeQuery(this);
            if (cursor.moveToFirst()) {
                final MediaMetadataCompat.Builder theMetaData = new MediaMetadataCompat.Builder();
                theMetaData.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, path);
                theMetaData.putString(MediaMetadataCompat.METADATA_KEY_TITLE, cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
                theMetaData.putString(MediaMetadataCompat.METADATA_KEY_GENRE, cursor.getString(cursor.getColumnIndex(KEY_GENRE)));
                theMetaData.putString(MediaMetadataCompat.METADATA_KEY_ALBUM,cursor.getString(cursor.getColumnIndex(KEY_ALBUM)));
                theMetaData.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, cursor.getString(cursor.getColumnIndex(KEY_ARTIST)));
                theMetaData.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST,cursor.getString(cursor.getColumnIndex(KEY_ALBUM_ARTIST)));
                theMetaData.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, cursor.getLong(cursor.getColumnIndex(KEY_DURATION)));

                int isLoved = cursor.getInt(cursor.getColumnIndex(KEY_LOVE));
                // Only Song.LOVE gives a filled heart; neutral, banned and any other value give an
                // empty one.
                RatingCompat rating = RatingCompat.newHeartRating(isLoved == Song.LOVE);
                theMetaData.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, rating);
                theMetaData.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
                theMetaData.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, cursor.getString(cursor.getColumnIndex(KEY_ALBUM_ARTIST)));
                String albumArt = cursor.getString(cursor.getColumnIndex(KEY_ART));
                // An empty or null art path leaves out every artwork key, URIs and bitmaps alike.
                if (!TextUtils.isEmpty(albumArt)) {
                    Uri artworkUri = Uri.fromFile(new File(albumArt));
                    theMetaData.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, artworkUri.toString());
                    theMetaData.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artworkUri.toString());
                    theMetaData.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, artworkUri.toString());

                    // The bitmap is decoded at full size from the stored path; when decoding
                    // returns null, only the URI keys are set.
                    Bitmap artwork = BitmapFactory.decodeFile(albumArt);
                    if (artwork != null) {
                        theMetaData.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork);
                        theMetaData.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);
                        theMetaData.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, artwork);
                    }
                }
                metaData = theMetaData.build();
            }
        } catch (Exception e) {
            // metaData is assigned only after build succeeds, so any exception while reading the
            // row yields null.
            return metaData;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return metaData;
    }



    /**
     * Values come back as strings in keys order; for an unknown path every entry is null.
     */
    public String[] getFromSong(String filePath, String... keys) {
        String[] info = new String[keys.length];

        // Only the requested columns are selected, and at most the first matching row is read
        // since the path is unique.
        Cursor cursor = theDatabase.query(SONGS_TABLE, keys, KEY_PATH +" =?", new String[]{filePath}, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                for (int x = 0; x < keys.length; x++) {
                    // getString returns numeric columns as text, so a duration of 215000 comes
                    // back as "215000".
                    info[x] = cursor.getString(cursor.getColumnIndex(keys[x]));
                }
            }
        } finally {
            cursor.close();
        }
        return info;
    }


    /**
     * Matches the album title and album artist exactly in AlbumsView, where the art is the
     * greatest art path among the album's songs.
     */
    public String getAlbumArt(String album, String album_artist) {

        // Find the path of the album art
        return DbUtils.stringForQuery(theDatabase, ALBUMS_VIEW, KEY_ALBUM_ART, KEY_ALBUM_TITLE + " = ? AND " + KEY_ALBUMS_ARTIST + " = ?", new String[]{album, album_artist});
    }

    /**
     * Reads the media-store playlist members in play order and builds one SELECT per member joined
     * with UNION ALL, binding the members' paths in the same order. A three-member playlist gives
     * three copies of the SELECT with three binds; a member that is not in SongsTable adds no row,
     * and a repeated member adds its row again.
     */
    public Cursor getPlaylist(long id) {
        final ContentResolver resolver = getContext().getContentResolver();
        final Cursor cursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                new String[]{MediaStore.Audio.Playlists.Members.DATA}, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER
                        + " ASC");
        Cursor theCursor;
        if (cursor != null) {

            String unionQuery = "";
            String[] binds = new String[cursor.getCount()];
            final String query = Query.select().from(SONGS_TABLE).where(Expr.col(KEY_PATH).eq(Expr.bind())).toString();
            final int pathIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA);
            while (cursor.moveToNext()) {
                // Binds are stored at the cursor's position so the nth path matches the nth
                // placeholder.
                binds[cursor.getPosition()] = cursor.getString(pathIndex);
                if (!cursor.isFirst()) {
                    unionQuery += " UNION ALL ";
                }
                unionQuery += query;
            }
            cursor.close();
            theCursor = theDatabase.rawQuery(unionQuery, binds);
        } else {
            // When the provider returns no cursor, _id < 0 matches nothing, giving an empty cursor
            // that still has the song columns.
            theCursor = Query.select().from(SONGS_TABLE).where(Expr.col(KEY_ROW_ID).lt(0)).executeQuery(this);
        }
        return (theCursor);
    }

    /**
     * Same member lookup as getPlaylist, but it returns the SQL and its binds instead of running
     * it, and selects only the path.
     */
    public Pair<String, String[]> getPlaylistQuery(long id, boolean shuffled) {
        final ContentResolver resolver = getContext().getContentResolver();
        final Cursor cursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                new String[]{MediaStore.Audio.Playlists.Members.DATA}, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER
                        + " ASC");
        Pair<String, String[]> query;
        if (cursor != null) {

            String unionQuery = "";
            String[] binds = new String[cursor.getCount()];
            final String theQuery = Query.select(KEY_PATH).from(SONGS_TABLE).where(Expr.col(KEY_PATH).eq(Expr.bind())).toString();
            final int pathIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA);
            while (cursor.moveToNext()) {
                binds[cursor.getPosition()] = cursor.getString(pathIndex);
                if (!cursor.isFirst()) {
                    unionQuery += " UNION ALL ";
                }
                unionQuery += theQuery;
            }
            cursor.close();
            // For shuffling, the union becomes the source of an outer select ordered by random(),
            // and the binds stay as they are.
            query = shuffled
                    ? Pair.create(Query.select().from(unionQuery).orderBy(Core.random()).toString(), binds)
                    : Pair.create(unionQuery, binds);
        } else {
            // The empty case returns a query that matches no rows and an empty bind array.
            query = Pair.create(Query.select(KEY_PATH).from(SONGS_TABLE).where(Expr.col(KEY_ROW_ID).lt(0)).toString(),
                    new String[] {});
        }
        return (query);
    }


    /**
     * Adds the .xautopf suffix when missing and looks in the app's files/Playlists folder; returns
     * null when that file does not exist. SmartPlaylist supplies the distinct flag, the WHERE
     * clause and the row limit.
     */
    public Cursor getSmartPlaylist(String fileName) {
        Cursor cursor = null;
        if (!fileName.endsWith(".xautopf")) fileName += ".xautopf";
        File file = new File(new File(getContext().getFilesDir(), "Playlists"), fileName);
        if (file.exists()) {
            final SmartPlaylist smartPlaylist = new SmartPlaylist(file);
            cursor = theDatabase.query(smartPlaylist.isFilterDuplicates(), SONGS_TABLE, null, smartPlaylist.toSQL(), null, null, null, null, String.valueOf(smartPlaylist.getLimit()));
        }
        return cursor;
    }


    public Cursor getFolder(String folder) {

        // A null folder means the public Music directory.
        if (folder == null) folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();

        final Expr rel_path = Core.substr(Expr.col(KEY_PATH), folder.length() + 2);
        final Expr path_condition = Expr.col(KEY_PATH).startsWith(folder);

        String query =
                Query.select(
                    Expr.col(KEY_PATH),
                    Expr.col(KEY_TITLE),
                    rel_path.as("relative_path"),
                    Case.base().when(Core.like(rel_path, Expr.value("/")),
                            Core.replace(rel_path, Core.lTrim(rel_path, Core.replace(Expr.col(KEY_PATH), "/", "/")), Expr.value("")))
                            .orElse(rel_path)
                            .end().as("name"),
                    Aggregate.count().as("_count")
               )
                .from(SONGS_TABLE)
                .where(path_condition)
                .groupBy("name").toString();
        Cursor debug =  theDatabase.rawQuery(query, null);
        debug.close();


        // The relative path skips the folder and the slash after it. With folder "/m" (length 2)
        // and path "/m/Rock/a.mp3", SUBSTR from 4 gives "Rock/a.mp3".
        String relative_path = "SUBSTR(" + KEY_PATH + ", " + (folder.length() + 2) + ")";

        // When the relative path has a slash, LTRIM strips its leading run of characters that also
        // appear in the path with slashes removed, leaving "/a.mp3"; replacing that with '' gives
        // the first folder, "Rock". A file right in the folder keeps its own name. Grouping by
        // name yields one row per subfolder or file, with _count songs under it.
        return (theDatabase.query(SONGS_TABLE, new String[] { KEY_PATH, KEY_TITLE, relative_path + " AS relative_path", "(CASE WHEN "+relative_path+" LIKE '%/%' THEN REPLACE("+relative_path+", LTRIM("+relative_path+", REPLACE("+KEY_PATH+", '/','')), '') ELSE "+relative_path+" END) AS name", "COUNT(*) AS _count" }, KEY_PATH + " LIKE ?", new String[] {folder+"%" }, "name", null, null));


    }

    /**
     * Artist values come from ArtistsView, so split artists are listed one by one; any other field
     * is read from SongsTable as given. The result names the value column after the requested
     * field and supplies an _id column, which cursor adapters expect.
     */
    public Cursor getFieldValues (String field, CharSequence filter) {
        final String tableToUse;
        final String fieldToUse;
        if (TextUtils.equals(field, KEY_ARTIST)) {
            tableToUse = ARTISTS_VIEW;
        } else {
            tableToUse = SONGS_TABLE;
        }

        if (TextUtils.equals(field, KEY_ARTIST)) {
            fieldToUse = KEY_ARTIST_NAME;
        } else {
            fieldToUse = field;
        }
        // A null filter becomes empty, making the pattern "%%", which matches every value; % or _
        // inside a filter act as LIKE wildcards.
        if (filter == null) {
            filter = "";
        }
        return Query.select(
                Core.random().modulus(10).as(KEY_ROW_ID),
                Expr.col(fieldToUse).as(field)
        ).from(tableToUse)
                .groupBy(fieldToUse)
                .having(Expr.col(fieldToUse).like("%" + filter + "%"))
                .orderBy(fieldToUse, Order.ASC)
        .executeQuery(this);
    }


    /**
     * Returns the paths newly added by the song pass. The finally block prunes the now-playing
     * list and rebuilds the artist rows even when the song pass throws.
     */
    public List<String> refreshDatabase () {
        try {
            Log.i(getClass().getSimpleName(), "Now Refreshing Songs");
            return (refreshDatabaseSongs());
        } finally{
            cleanUpNowPlayingList();
            Log.i(getClass().getSimpleName(), "Now Refreshing Artists");
            refreshDatabaseArtists();
        }
    }

    /**
     * Works in three passes: delete rows whose files no longer exist, map media-store album ids to
     * album artist and art path, then insert every music track from the media store, skipping
     * paths already present.
     */
    private ArrayList<String> refreshDatabaseSongs() {

        final ContentResolver resolver = getContext().getContentResolver();

        Cursor cursor = Query.select(KEY_PATH, KEY_ROW_ID).from(SONGS_TABLE).orderBy(KEY_ROW_ID, Order.ASC).executeQuery(this);
        try {
            if (cursor.moveToFirst()) {
                final ArrayList<String> paths_to_delete = new ArrayList<>();
                final int pathIndex = cursor.getColumnIndex(KEY_PATH);
                do {
                    String filePath = cursor.getString(pathIndex);
                    File theFile = new File(filePath);
                    // Each stored path is checked on disk, and all missing ones are removed in one
                    // DELETE ... IN statement.
                    if (!theFile.exists()) {
                        paths_to_delete.add(filePath);
                    }
                } while (cursor.moveToNext());

                Delete.from(SONGS_TABLE).where(Expr.col(KEY_PATH).in(paths_to_delete)).executeDelete(this);

            }
        } finally {
            cursor.close();
        }

        final Map<Integer, String> albumArtists, albumArtPaths;
        // Album artist and art path are not in the media projection, so they are gathered per
        // album id first and looked up for each track below.
        cursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Albums._ID, ifNull(MediaStore.Audio.AlbumColumns.ARTIST), ifNull(MediaStore.Audio.AlbumColumns.ALBUM_ART)}, null, null, null);
        if (cursor != null) {
            albumArtists = new HashMap<>(cursor.getCount());
            albumArtPaths = new HashMap<>(cursor.getCount());
            final int idIndex = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
            final int albumArtistsIndex = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST);
            final int albumArtColumn = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART);
            int albumId;
            while (cursor.moveToNext()) {
                albumId = cursor.getInt(idIndex);
                albumArtists.put(albumId, cursor.getString(albumArtistsIndex));
                albumArtPaths.put(albumId, cursor.getString(albumArtColumn));
            }
            cursor.close();
        } else {
            albumArtists = new HashMap<>();
            albumArtPaths = new HashMap<>();
        }

        // Only rows the media store marks as music are imported.
        final String queryString =  MediaStore.Audio.Media.IS_MUSIC + " != 0";

        // The ifNull wrappers replace nulls with defaults and keep the original column names:
        // track 1, duration 0, year 0, date added now in seconds, text columns ''. Genre comes
        // from a correlated subquery in the provider's projection, also defaulting to ''.
        cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                        ifNull(MediaStore.Audio.Media.DATA),
                        ifNull(MediaStore.Audio.Media.TRACK, 1),
                        ifNull(MediaStore.Audio.Media.TITLE),
                        ifNull(MediaStore.Audio.Media.ARTIST),
                        ifNull(MediaStore.Audio.Media.ALBUM),
                        MediaStore.Audio.Media.ALBUM_ID,
                        ifNull(MediaStore.Audio.Media.DURATION, 0),
                        ifNull(MediaStore.Audio.Media.YEAR, 0),
                        ifNull(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000),
                        "IFNULL((SELECT name FROM audio_genres WHERE _id = (SELECT genre_id FROM audio_genres_map WHERE audio_id=audio._id)), '') AS genre",
                },
                queryString, null, null);

        ArrayList<String> newTracks;

        if (cursor != null) {

            newTracks = new ArrayList<>(cursor.getCount());

            // One transaction wraps the whole import, so a failure rolls back every insert of this
            // pass.
            theDatabase.beginTransaction();
            try {
                // INSERT OR IGNORE skips a track whose path already exists, because of the unique
                // path column; existing rows keep their loves, ratings and play counts.
                final SQLiteStatement insertStatement = theDatabase.compileStatement(Insert.into(Conflict.IGNORE, SONGS_TABLE)
                                .bindColumns(KEY_PATH, KEY_TRACK, KEY_TITLE, KEY_ARTIST, KEY_ALBUM,
                                        KEY_DURATION, KEY_YEAR, KEY_DATE_ADDED, KEY_ALBUM_ARTIST,
                                        KEY_ART, KEY_GENRE)
                                .toString());

                final int pathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                final int trackIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
                final int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                final int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                final int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                final int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                final int yearIndex = cursor.getColumnIndex(MediaStore.Audio.Media.YEAR);
                final int dateIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
                final int albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                final int genreIndex = cursor.getColumnIndex("genre");

                // Add each song to the database
                while (cursor.moveToNext()) {
                    // Get the basic data for the song
                    insertStatement.bindString(1, cursor.getString(pathIndex));
                    insertStatement.bindLong(2, cursor.getInt(trackIndex));
                    insertStatement.bindString(3, cursor.getString(titleIndex));
                    insertStatement.bindString(4, cursor.getString(artistIndex));
                    insertStatement.bindString(5, cursor.getString(albumIndex));
                    insertStatement.bindLong(6, cursor.getLong(durationIndex));
                    insertStatement.bindLong(7, cursor.getInt(yearIndex));
                    insertStatement.bindLong(8, cursor.getLong(dateIndex));
                    // Album artist and art come from the album maps through the track's album id.
                    int albumId = cursor.getInt(albumIdIndex);
                    insertStatement.bindString(9, albumArtists.get(albumId));
                    insertStatement.bindString(10, albumArtPaths.get(albumId));
                    insertStatement.bindString(11, cursor.getString(genreIndex));

                    long result = insertStatement.executeInsert();
                    // An ignored insert returns -1, so only newly added rows reach the returned
                    // list.
                    if (result > 0) {
                        newTracks.add(cursor.getString(pathIndex));
                    }
                }
                insertStatement.close();
                theDatabase.setTransactionSuccessful();
            } finally {
                theDatabase.endTransaction();
                cursor.close();
            }
        } else {
            newTracks = new ArrayList<>();
        }
        return (newTracks);
    }

    /**
     * Rebuilds SongArtistTable from scratch: it deletes every row, then splits each song's artist
     * field on ';', '/' and ',', trimming and dropping empty parts, so "A; B/C" gives three rows
     * A, B and C for that song id. A blank artist field gives no rows.
     */
    private void refreshDatabaseArtists() {

        Splitter splitter = Splitter.on(CharMatcher.anyOf(";/,")).trimResults().omitEmptyStrings();
        final SQLiteStatement insertStatement = theDatabase.compileStatement(Insert.into(SONG_ARTIST_TABLE).values(Expr.bind(), Expr.bind()).toString());
        Cursor cursor = theDatabase.query(SONGS_TABLE, new String[]{KEY_ROW_ID, KEY_ARTIST}, null, null, null, null, null);

        // Runs in a non-exclusive transaction, so with write-ahead logging readers keep seeing the
        // old rows until the commit.
        theDatabase.beginTransactionNonExclusive();
        try {
            theDatabase.delete(SONG_ARTIST_TABLE, null, null);
            final int idIndex = cursor.getColumnIndex(KEY_ROW_ID);
            final int artistIndex = cursor.getColumnIndex(KEY_ARTIST);

            while (cursor.moveToNext()) {
                for (String artist : splitter.split(cursor.getString(artistIndex))) {
                    insertStatement.bindLong(1, cursor.getInt(idIndex));
                    insertStatement.bindString(2, artist);
                    insertStatement.executeInsert();
                }
            }
            theDatabase.setTransactionSuccessful();
        } finally {
            theDatabase.endTransaction();
            cursor.close();
            insertStatement.close();
        }
    }


    /**
     * Copies media-store album art paths into song rows, matched by path. Rows whose art already
     * starts with the app's artwork cache folder are left as they are, which keeps art written by
     * storeAlbumArtwork. Nothing changes when the album query returns no cursor.
     */
    public void updateArtColumn() {
        final ContentResolver resolver = getContext().getContentResolver();
        Map<Integer, String> albumArtPaths;
        Cursor cursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Albums._ID, MediaStore.Audio.AlbumColumns.ALBUM_ART}, null, null, null);
        if (cursor != null) {
            albumArtPaths = new HashMap<>(cursor.getCount());
            int idIndex = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
            int artIndex = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART);
            while (cursor.moveToNext()) {
                albumArtPaths.put(cursor.getInt(idIndex), cursor.getString(artIndex));
            }
            cursor.close();
        } else {
            return;
        }
        cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID}, null, null, null);
        if (cursor != null) {
            SQLiteStatement statement =
                    theDatabase.compileStatement(Update.table(SONGS_TABLE)
                            .set(KEY_ART, Expr.bind())
                            .where(Expr.col(KEY_PATH).eq(Expr.bind())
                                    .and().col(KEY_ART).notLike(Expr.bind()))
                                    .toString());
            try {
                final int pathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                final int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                // The cache prefix is bound once before the loop; bindings stay on the statement
                // across executions, and only the art and path binds change per row.
                statement.bindString(3, PrefUtils.getAlbumArtworkCache().getAbsolutePath() + "%");

                while (cursor.moveToNext()) {
                    String path = albumArtPaths.get(cursor.getInt(albumIndex));
                    // Albums without an art path are skipped, so existing art is not cleared.
                    if (!TextUtils.isEmpty(path)) {
                        statement.bindString(1, path);
                        statement.bindString(2, cursor.getString(pathIndex));
                        statement.executeUpdateDelete();
                    }
                }
            } finally {
                statement.close();
            }
            cursor.close();
        }
    }


    /**
     * Builds "IFNULL(col, '') AS col"; the alias keeps the column name, so getColumnIndex still
     * finds it.
     */
    private String ifNull(String column) {
        return ifNull(column, "");
    }

    /**
     * Text default, placed inside single quotes as given.
     */
    private String ifNull(String column, String defaultValue) {
        return new StringBuilder().append("IFNULL(").append(column).append(", '").append(defaultValue).append("')").append(" AS ").append(column).toString();
    }

    /**
     * Numeric default without quotes, so ifNull("track", 1) gives "IFNULL(track, 1) AS track".
     */
    private String ifNull(String column, long defaultValue) {
        return new StringBuilder().append("IFNULL(").append(column).append(", ").append(defaultValue).append(")").append(" AS ").append(column).toString();
    }



    /**
     * Reads album artist and rating from each file's tags in parallel, then writes them all in one
     * transaction. A file that cannot be read keeps the array defaults, so its row gets album
     * artist "" and rating 0.
     */
    public void updateTagsFor(final List<String> paths) {
        Log.i(getClass().getSimpleName(), "Now Updating Tags");
        List<Integer> indexes = new ArrayList<>(paths.size()+1);
        for (int x = 0; x < paths.size(); x++) indexes.add(x);
        final double[] ratings = new double[paths.size()+1];
        final String[] albumArtists = new String[paths.size()+1];

        // Set before any jaudiotagger read, as rateSong also does.
        TagOptionSingleton.getInstance().setAndroid(true);
        Parallel.forEach(indexes, new Function<Integer, Void>() {
            @Override
            public Void apply(Integer x) {
                try {
                    AudioFile song = AudioFileIO.read(new File(paths.get(x)));
                    Tag tag = song.getTag();
                    albumArtists[x] = tag.getFirst(FieldKey.ALBUM_ARTIST);
                    // ID3 tags go through the _MP3 rating parser and all other tag types through
                    // the general one.
                    if (tag instanceof AbstractID3Tag) {
                        ratings[x] = DbUtils.parseHalfRating_MP3(tag.getFirst(FieldKey.RATING));
                    } else {
                        ratings[x] = DbUtils.parseHalfRating(tag.getFirst(FieldKey.RATING));
                    }
                } catch (Exception ignored) {}
                return null;
            }
        });

        final SQLiteStatement statement = theDatabase.compileStatement(Update.table(SONGS_TABLE)
                        .set(KEY_ALBUM_ARTIST, Expr.bind())
                        .set(KEY_RATING, Expr.bind())
                        .where(Expr.col(KEY_PATH).eq(Expr.bind()))
                        .toString());
        theDatabase.beginTransaction();
        try {
            for (int x = 0; x < paths.size(); x++) {
                // A null album artist is stored as "" rather than NULL.
                statement.bindString(1, albumArtists[x] == null ? "" : albumArtists[x]);
                statement.bindDouble(2, ratings[x]);
                statement.bindString(3, paths.get(x));
                statement.executeUpdateDelete();
            }
            theDatabase.setTransactionSuccessful();
        } finally {
            theDatabase.endTransaction();
            statement.close();
        }
    }

    /**
     * Drops every table and view and creates them again empty, erasing songs, artist pictures,
     * lyrics and the now-playing list. SongsTable is created before SongArtistTable, which
     * references it, SongArtistTable before ArtistsView, which reads it, and NowPlayingTable
     * before its trigger.
     */
    public void resetDatabase() {
        Drop.tableIfExists(SONGS_TABLE).execute(this);
        Drop.viewIfExists(ALBUMS_VIEW).execute(this);
        Drop.viewIfExists(ALBUM_ARTISTS_VIEW).execute(this);
        Drop.viewIfExists(ARTISTS_VIEW).execute(this);
        Drop.tableIfExists(SONG_ARTIST_TABLE).execute(this);
        Drop.viewIfExists(GENRES_VIEW).execute(this);
        Drop.tableIfExists(ARTIST_PICTURE_TABLE).execute(this);
        Drop.tableIfExists(LYRICS_TABLE).execute(this);
        Drop.tableIfExists(NOW_PLAYING_TABLE).execute(this);

        // Create the tables and views again
        theDatabase.execSQL(CREATE_SONG_TABLE);
        theDatabase.execSQL(CREATE_SONG_ARTIST_TABLE);
        theDatabase.execSQL(CREATE_ALBUM_VIEW);
        theDatabase.execSQL(CREATE_ALBUM_ARTIST_VIEW);
        theDatabase.execSQL(CREATE_ARTIST_VIEW);
        theDatabase.execSQL(CREATE_GENRE_VIEW);
        theDatabase.execSQL(CREATE_ARTIST_PICTURE_TABLE);
        theDatabase.execSQL(CREATE_LYRICS_TABLE);
        theDatabase.execSQL(CREATE_NOW_PLAYING_TABLE);
        theDatabase.execSQL(CREATE_NOW_PLAYING_TRIGGER);
    }

    /**
     * Stores the given status as is; callers pass the Song love constants.
     */
    public void loveSong(String filePath, int status) {
        Update.table(SONGS_TABLE).set(KEY_LOVE, status).where(Expr.col(KEY_PATH).eq(Expr.bind(filePath))).execute(this);
    }

    /**
     * Writes the rating into the file's tag first; the database update sits in finally, so the
     * stored rating changes even when reading or committing the tag fails.
     */
    public void rateSong(String filePath, double rating) {
        try {
            TagOptionSingleton.getInstance().setAndroid(true);
            AudioFile file = AudioFileIO.read(new File(filePath));
            Tag tag = file.getTag();
            final String ratingString;
            if (tag instanceof AbstractID3Tag) {
                // ID3 tags take the _MP3 string form of the half rating, other tags the general
                // one.
                ratingString = DbUtils.halfRatingToString_MP3(rating);
            } else {
                ratingString = DbUtils.halfRatingToString(rating);
            }
            tag.setField(FieldKey.RATING, ratingString);

            file.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            Update.table(SONGS_TABLE).set(KEY_RATING, rating)
                    .where(Expr.col(KEY_PATH).eq(Expr.bind(filePath))).execute(this);
        }
    }

    /**
     * Increments inside SQL, so the count is read and written in one statement.
     */
    public void incrementSongPlayCounts(String filePath) {
        Update.table(SONGS_TABLE).set(KEY_PLAY_COUNTS, Expr.col(KEY_PLAY_COUNTS).plus(1))
                .where(Expr.col(KEY_PATH).eq(Expr.bind(filePath))).execute(this);
    }

    public void recentlyPlayedSong(String filePath) {
        // strftime('%s') runs in SQLite, giving the current Unix time in seconds.
        Update.table(SONGS_TABLE).set(KEY_LAST_PLAYED, DateTime.strf_time("%s"))
                .where(Expr.col(KEY_PATH).eq(Expr.bind(filePath))).execute(this);
    }

    /**
     * Returns 0 when the path has no row.
     */
    public float getRating(String filePath) {
        Cursor cursor = theDatabase.query(SONGS_TABLE, new String[]{MusicDatabase.KEY_RATING}, MusicDatabase.KEY_PATH+" =?", new String[]{filePath}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getFloat(cursor.getColumnIndex(MusicDatabase.KEY_RATING));
            } else {
                return 0;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Updates the song's row only; file tags are not touched. The artist rows for the song are
     * then rebuilt with the same split rules as refreshDatabaseArtists, so "A/B" gives two rows.
     */
    public void editSong (String filePath, int trackNumber, String title, String raw_artist, String albumArtist, String album,
                          int year, String genre) {

        Update.table(SONGS_TABLE)
                .set(KEY_TRACK, trackNumber)
                .set(KEY_TITLE, title)
                .set(KEY_ARTIST, raw_artist)
                .set(KEY_ALBUM_ARTIST, albumArtist)
                .set(KEY_ALBUM, album)
                .set(KEY_YEAR, year)
                .set(KEY_GENRE, genre)
                .where(Expr.col(KEY_PATH).eq(Expr.bind(filePath)))
                .execute(this);


        Cursor cursor = Query.select(KEY_ROW_ID).from(SONGS_TABLE)
                .where(Expr.col(KEY_PATH).eq(Expr.bind(filePath)))
                .executeQuery(this);
        try {
            // Nothing more happens when the path has no row.
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex(KEY_ROW_ID));
                // This song's old artist rows are removed first, so re-editing does not leave
                // stale artists behind.
                Delete.from(SONG_ARTIST_TABLE).where(Expr.col(KEY_SONG_ID).eq(id)).execute(this);
                Insert.Values values = Insert.into(SONG_ARTIST_TABLE);
                Splitter splitter = Splitter.on(CharMatcher.anyOf(";/,")).trimResults().omitEmptyStrings();

                for (String artist : splitter.split(raw_artist)) {
                    values.values(Expr.value(id), Expr.bind(artist));
                }
                values.execute(this);
            }
        } finally {
            cursor.close();
        }
    }

    public boolean hasArtistPicture (String artistName) {
        return DatabaseUtils.queryNumEntries(theDatabase, ARTIST_PICTURE_TABLE, KEY_ARTIST_NAME + " = ?",
                new String[]{artistName}) > 0;
    }

    /**
     * Stores the bitmap as a blob through Tools.bitmapToByteArray; a second call for the same name
     * violates the unique constraint, so callers check hasArtistPicture first.
     */
    public void storeArtistPicture(String artistName, Bitmap picture) {
        theDatabase.execSQL(Insert.into(ARTIST_PICTURE_TABLE).columns(KEY_ARTIST_NAME, KEY_ARTIST_ART)
                .values(Expr.bind(), Expr.bind()).toString(), new Object[]{artistName, Tools.bitmapToByteArray(picture)});
    }

    /**
     * Returns null when no picture is stored for the name.
     */
    public Bitmap getArtistPicture(String artistName) {
        Cursor cursor = theDatabase.query(ARTIST_PICTURE_TABLE, null, KEY_ARTIST_NAME + " = ?",
                new String[]{artistName}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                byte[] pictureBytes = cursor.getBlob(cursor.getColumnIndex(KEY_ARTIST_ART));
                return BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    public boolean hasSongLyrics(String filePath) {
        return DatabaseUtils.queryNumEntries(theDatabase, LYRICS_TABLE, KEY_PATH + " = ?", new String[]{filePath}) > 0;
    }

    /**
     * REPLACE on the unique path overwrites earlier lyrics for the same file.
     */
    public void storeSongLyrics(String filePath, String lyrics) {
        Insert.into(Conflict.REPLACE, LYRICS_TABLE).columns(KEY_PATH, KEY_LYRICS).values(Expr.bind(filePath), Expr.bind(lyrics)).executeInsert(this);
    }


    /**
     * Shrinks the artwork to 50x50 when either side exceeds 50, without keeping the aspect ratio.
     * The song row is pointed at a new file in the artwork cache, named by the current time in
     * milliseconds, before the JPEG is written; updateArtColumn leaves paths under that cache
     * untouched.
     */
    public void storeAlbumArtwork(String path, Bitmap artwork) {
        if (artwork.getHeight() > 50 || artwork.getWidth() > 50) {
            artwork = Bitmap.createScaledBitmap(artwork, 50, 50, false);
        }
        final File artworkFile = new File(PrefUtils.getAlbumArtworkCache(), String.valueOf(System.currentTimeMillis()));
        ContentValues cv = new ContentValues();
        cv.put(KEY_ART, artworkFile.getAbsolutePath());
        theDatabase.update(SONGS_TABLE, cv, KEY_PATH + " = ?", new String[]{path});

        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(artworkFile, false));
            artwork.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getSongLyrics(String filePath) {
        return DbUtils.stringForQuery(theDatabase, LYRICS_TABLE, KEY_LYRICS, KEY_PATH + " = ?",
                new String[]{filePath});
    }


    /**
     * Fetches every page of the stored user's Last.fm loved tracks, then marks each song whose
     * title and artist equal a loved track's. The do-while always fetches page 1 and continues
     * while the page number is within the total page count.
     */
    public void updateLovedSongs() {
        final String username = PrefUtils.getPreferences(getContext()).getString("Username", "");
        int page = 1, numberOfPages;
        Collection<Track> pageResults;
        PaginatedResult<Track> result;
        List<Track> lovedTracks = null;
        do {
            result = User.getLovedTracks(username, page, "YOUR_LAST_FM_API_KEY");
            numberOfPages = result.getTotalPages();
            pageResults = result.getPageResults();
            if (lovedTracks == null) {
                // The list is sized once, from the first page's size times the page count.
                lovedTracks = new ArrayList<>(pageResults.size() * numberOfPages);
            }
            lovedTracks.addAll(pageResults);
        } while (++page <= numberOfPages);
        SQLiteStatement statement = theDatabase.compileStatement(Update.table(SONGS_TABLE)
                .set(KEY_LOVE, Song.LOVE)
                .where(Expr.col(KEY_TITLE).eq(Expr.bind()).and()
                        .col(KEY_ARTIST).eq(Expr.bind()))
                .toString());
        theDatabase.beginTransaction();
        try {
            for (Track track : lovedTracks) {
                statement.bindString(1, track.getName());
                statement.bindString(2, track.getArtist());
                statement.executeUpdateDelete();
            }
            theDatabase.setTransactionSuccessful();
        } finally {
            theDatabase.endTransaction();
            statement.close();
        }
    }

    /**
     * Overwrites the play count with the Last.fm library count for each track whose title matches
     * and whose artist equals either the song artist or the album artist; the count replaces the
     * stored one rather than adding to it.
     */
    public void updatePlayCounts() {

        final String username = PrefUtils.getPreferences(getContext()).getString("Username", "");

        Collection<Track> libraryTracks = Library.getAllTracks(username, "YOUR_LAST_FM_API_KEY");

        SQLiteStatement statement = theDatabase.compileStatement(Update.table(SONGS_TABLE)
                .set(KEY_PLAY_COUNTS, Expr.bind())
                .where(Expr.col(KEY_TITLE).eq(Expr.bind()).and(Expr.bind().in(Expr.col(KEY_ARTIST), Expr.col(KEY_ALBUM_ARTIST))))
                .toString());
        theDatabase.beginTransaction();
        try {
            for (Track track : libraryTracks) {
                statement.bindLong(1, track.getUserPlaycount());
                statement.bindString(2, track.getName());
                statement.bindString(3, track.getArtist());
                statement.executeUpdateDelete();
            }
            theDatabase.setTransactionSuccessful();
        } finally {
            theDatabase.endTransaction();
            statement.close();
        }
    }

    /**
     * Works on the outer class's database. Rows are kept numbered 1..n by now_playing_id;
     * is_playing marks the current row, is_queued gives queue places, and play_order gives shuffle
     * order. Statements compiled on first use go into the statements list, and close frees them
     * with the three compiled in the constructor.
     */
    public class NowPlayingTools implements Closeable {

        /**
         * Subquery giving one more than the highest id, or 1 for an empty list, so a row inserted
         * through it goes to the end; with ids 1..7 the next is 8.
         */
        private Query auto_increment =
                Query.select(
                        Core.ifNull(Aggregate.max(KEY_NOW_PLAYING_ID), 0).plus(1)
                ).from(NOW_PLAYING_TABLE);
        private SQLiteStatement shiftQueuedItems;
        private SQLiteStatement setNowPlayingItem;
        private SQLiteStatement queuedItem;
        private SQLiteStatement lastItem;
        private SQLiteStatement queuedCount;
        private SQLiteStatement shiftPlaybackItems;
        private SQLiteStatement shiftPlaybackItemsByOrder;
        private SQLiteStatement currentNowPlayingItem;
        private SQLiteStatement currentNowPlayingItemPath;
        private SQLiteStatement playOrder;
        private SQLiteStatement playOrder_nowPlayingId;
        private SQLiteStatement clearNowPlayingList;

        // Insert statements
        private SQLiteStatement insertStatement;
        private SQLiteStatement insertStatement_random;
        private SQLiteStatement insertStatement_mostRecent;
        private SQLiteStatement insertStatement_topRated;


        /**
         * Every statement compiled lazily is added here so close can free it.
         */
        private List<SQLiteStatement> statements = new ArrayList<>();

        protected NowPlayingTools() {
            // Its binds are, in order, now-playing id, queue place, path and play order.
            insertStatement = theDatabase.compileStatement(
                    Insert.into(NOW_PLAYING_TABLE)
                            .bindColumns(KEY_NOW_PLAYING_ID, KEY_IS_QUEUED, KEY_PATH, KEY_PLAY_ORDER)
                            .toString());

            // Highest id, or 0 when empty; since ids run 1..n, this is also the list length.
            lastItem = theDatabase.compileStatement(
                    Query.select(
                            Core.ifNull(Aggregate.max(KEY_NOW_PLAYING_ID), 0)
                    )
                            .from(NOW_PLAYING_TABLE)
                            .toString());

            queuedCount = theDatabase.compileStatement(
                    Query.select(
                            Aggregate.count()
                    ).from(MusicDatabase.NOW_PLAYING_TABLE)
                            .where(Expr.col(KEY_IS_QUEUED).gt(0))
                            .toString());
        }

        /**
         * Deletes every row; the trigger fires for each, but no rows remain afterwards.
         */
        public void clearNowPlayingList() {
            if (clearNowPlayingList == null) {
                statements.add(clearNowPlayingList = theDatabase.compileStatement(Delete.from(NOW_PLAYING_TABLE).toString()));
            }
            clearNowPlayingList.executeUpdateDelete();
        }

        /**
         * Any mode other than PLAY_NOW_ACTION_QUEUE_SELECTED first empties the list. singleItem has no
         * effect when mode is PLAY_NOW_ACTION_CLEAR_AND_PLAY_ALL.
         * position is the cursor row that starts playing.
         */
        public void newNowPlayingItems(Cursor cursor, int position, int mode, boolean singleItem) {

            theDatabase.beginTransactionNonExclusive();
            try {
                // Queue place and play order stay 0 for every insert in this call, since bindings
                // persist between executions.
                insertStatement.bindLong(2, 0);
                insertStatement.bindLong(4, 0);
                int path_index = cursor.getColumnIndex(MusicDatabase.KEY_PATH);

                // PLAY_NOW_ACTION_QUEUE_SELECTED inserts after the current item, PLAY_NOW_ACTION_CLEAR_AND_PLAY_ALL
                // adds the whole cursor
                if (mode == AudioService.PLAY_NOW_ACTION_QUEUE_SELECTED) {

                    if (singleItem) {
                        // Opens one slot after the current item and fills it, then plays it. With
                        // id 4 playing among 6, ids 5 and 6 become 6 and 7 and the new row takes
                        // 5; with nothing playing the current id is 0 and the new row takes 1.
                        long currentItemID = shiftPlaybackItems(1, 0);
                        if (cursor.moveToPosition(position)) {
                            insertStatement.bindLong(1, currentItemID + 1);
                            insertStatement.bindString(3, cursor.getString(path_index));
                            insertStatement.executeInsert();
                            setNowPlayingItem(currentItemID + 1);
                        }
                    } else {
                        // Opens a gap as large as the cursor. With id 2 playing and 3 rows, ids
                        // above 2 move up by 3 and the rows take 3, 4 and 5; playback moves to the
                        // row at position, id 3 + position.
                        long currentItemID = shiftPlaybackItems(cursor.getCount(), 0);
                        if (cursor.moveToFirst()) {
                            do {
                                insertStatement.bindLong(1, currentItemID + 1 + cursor.getPosition());
                                insertStatement.bindString(3, cursor.getString(path_index));
                                insertStatement.executeInsert();
                            } while (cursor.moveToNext());
                            setNowPlayingItem(currentItemID + 1 + position);
                        }
                    }

                } else {
                    clearNowPlayingList();
                    if (mode == AudioService.PLAY_NOW_ACTION_CLEAR_AND_PLAY_ALL || !singleItem) {
                        if (cursor.moveToFirst()) {
                            do {
                                // Ids follow cursor positions from 1, so a 3-row cursor gets ids
                                // 1, 2, 3.
                                insertStatement.bindLong(1, cursor.getPosition() + 1);
                                insertStatement.bindString(3, cursor.getString(path_index));
                                insertStatement.executeInsert();
                            } while (cursor.moveToNext());

                            // Ids start at 1, so cursor position p is playing at id p + 1.
                            setNowPlayingItem(position + 1);
                        }
                    } else if (cursor.moveToPosition(position)) {
                        // A single item replaces the list and becomes id 1.
                        insertStatement.bindLong(1, 1);
                        insertStatement.bindString(3, cursor.getString(path_index));
                        insertStatement.executeInsert();
                        setNowPlayingItem(1);
                    }

                }
                theDatabase.setTransactionSuccessful();
            } finally {
                theDatabase.endTransaction();
            }

        }


        /**
         * Inserts the cursor rows directly after the current item, in both id and play order, and
         * puts them at the front of the queue. With id 3 and play order 3 playing, queue places 1
         * and 2 taken and 2 new rows, the old places become 3 and 4 and the new rows get ids 4 and
         * 5, places 1 and 2 and play orders 4 and 5.
         */
        public void playNext(Cursor cursor) {

            if (cursor.moveToFirst()) {

                theDatabase.beginTransaction();
                try {

                    // Get the current now playing item's now_playing_id
                    long currentItemID = shiftPlaybackItems(cursor.getCount(), 0);
                    long currentPlayOrder = shiftPlaybackItemsByOrder(cursor.getCount(), 0);
                    shiftQueuedItems(cursor.getCount());

                    final int path_index = cursor.getColumnIndexOrThrow(MusicDatabase.KEY_PATH);
                    do {
                        final int position = cursor.getPosition() + 1; // zero indexed
                        insertStatement.bindLong(1, currentItemID + position);
                        insertStatement.bindLong(2, position);
                        insertStatement.bindString(3, cursor.getString(path_index));
                        insertStatement.bindLong(4, currentPlayOrder + position);
                        insertStatement.executeInsert();
                    } while (cursor.moveToNext());

                    theDatabase.setTransactionSuccessful();

                } finally {
                    theDatabase.endTransaction();
                }
            }
        }

        /**
         * Appends the cursor rows after the current item and after the rows already queued, which
         * sit directly after it. With id 5 playing, 2 queued rows and 3 new ones, ids above 7 move
         * up by 3, and the new rows take ids 8 to 10 and queue places 3 to 5.
         */
        public void addToQueue(Cursor cursor) {

            // Add the songs after the current item and the items already queued
            if (cursor.moveToFirst()) {

                // The queue size is read before the transaction and used as the offset for both
                // the id and play order shifts.
                long queuedItemCount = queuedCount.simpleQueryForLong();
                theDatabase.beginTransaction();
                try {

                    // Get the current now playing item's now_playing_id
                    long currentItemID = queuedItemCount + shiftPlaybackItems(cursor.getCount(), queuedItemCount);
                    long currentPlayOrder = queuedItemCount + shiftPlaybackItemsByOrder(cursor.getCount(), queuedItemCount);

                    final int path_index = cursor.getColumnIndexOrThrow(MusicDatabase.KEY_PATH);
                    do {
                        final int position = cursor.getPosition() + 1; // zero indexed
                        insertStatement.bindLong(1, currentItemID + position);
                        insertStatement.bindLong(2, queuedItemCount + position);
                        insertStatement.bindString(3, cursor.getString(path_index));
                        insertStatement.bindLong(4, currentPlayOrder + position);
                        insertStatement.executeInsert();
                    } while (cursor.moveToNext());

                    theDatabase.setTransactionSuccessful();

                } finally {
                    theDatabase.endTransaction();
                }
            }
        }

        /**
         * Path of the playing row, or null when no row is playing, since the empty-result
         * exception is swallowed.
         */
        public String getCurrent() {
            if (currentNowPlayingItemPath == null) {
                statements.add(currentNowPlayingItemPath = theDatabase.compileStatement(
                        Query.select(
                                KEY_PATH
                        ).from(NOW_PLAYING_TABLE)
                                .where(Expr.col(KEY_IS_PLAYING).eq(true))
                                .limit(1)
                                .toString()
                ));
            }

            String path = null;
            try {
                path = currentNowPlayingItemPath.simpleQueryForString();
            } catch (Exception ignored) {  }

            // If there are no more items, we will return null;
            return (path);
        }

        /**
         * Id of the playing row, or 0 when none is playing; callers use 0 to mean "before the
         * first item".
         */
        private long getNowPlayingId() {

            if (currentNowPlayingItem == null) {
                statements.add(currentNowPlayingItem = theDatabase.compileStatement(
                        Query.select(KEY_NOW_PLAYING_ID).from(NOW_PLAYING_TABLE)
                                .where(Expr.col(KEY_IS_PLAYING).eq(true))
                                .limit(1)
                                .toString()
                ));
            }

            long nowPlayingId = 0;
            try {
                nowPlayingId = currentNowPlayingItem.simpleQueryForLong();
            } catch (Exception ignored) {  }

            // If there are no more items, we will return 0;
            return nowPlayingId;
        }

        /**
         * Play order of the playing row, or 0 when none is playing.
         */
        private long getPlayOrderOfNowPlayingItem() {

            if (playOrder == null) {
                statements.add(playOrder = theDatabase.compileStatement(
                        Query.select(KEY_PLAY_ORDER).from(NOW_PLAYING_TABLE)
                                .where(Expr.col(KEY_IS_PLAYING).eq(true))
                                .limit(1)
                                .toString()
                ));
            }

            long playOrder = 0;
            try {
                playOrder = this.playOrder.simpleQueryForLong();
            } catch (Exception ignored) {  }

            return playOrder;
        }

        /**
         * Unlike the getters above, it lets the SQLiteDoneException through when no row has that
         * play order.
         */
        private long getIdOfItemWithPlayOrder(long playOrder) {
            if (playOrder_nowPlayingId == null) {
                statements.add(playOrder_nowPlayingId = theDatabase.compileStatement(
                        Query.select(KEY_NOW_PLAYING_ID).from(NOW_PLAYING_TABLE)
                                .where(Expr.col(KEY_PLAY_ORDER).eq(Expr.bind()))
                                .limit(1)
                                .toString()
                ));
            }

            playOrder_nowPlayingId.bindLong(1, playOrder);
            return playOrder_nowPlayingId.simpleQueryForLong();
        }

        public boolean hasItemQueued() {

            return queuedCount.simpleQueryForLong() > 0;
        }

        /**
         * An empty list has no next and repeat always has one. In shuffle the current play order
         * is compared with the highest id, which works because play orders run 1..n like the ids.
         */
        public boolean hasNext(boolean shuffle, boolean repeatQueue) {

            boolean returnValue;

            final int nowPlayingCount = getNowPlayingCount();
            if (nowPlayingCount <= 0) {
                returnValue = false;
            } else if (repeatQueue) {
                returnValue = true;
            } else if (shuffle) {
                final long currentShuffleOrder = getPlayOrderOfNowPlayingItem();
                returnValue = currentShuffleOrder < lastItem.simpleQueryForLong();
            } else {
                returnValue = getNowPlayingId() < lastItem.simpleQueryForLong();
            }
            return returnValue;
        }

        /**
         * Mirrors hasNext, testing against position 1 instead of the last.
         */
        public boolean hasPrevious(boolean shuffle, boolean repeatQueue) {

            boolean returnValue;

            final int nowPlayingCount = getNowPlayingCount();
            if (nowPlayingCount <= 0) {
                returnValue = false;
            } else if (repeatQueue) {
                returnValue = true;
            } else if (shuffle) {
                final long currentShuffleOrder = getPlayOrderOfNowPlayingItem();
                returnValue = currentShuffleOrder > 1;
            } else {
                returnValue = getNowPlayingId() > 1;
            }

            return returnValue;
        }


        /**
         * A queued row always comes first: the row with place 1 starts playing and every queued
         * place drops by one, so it leaves the queue and the next queued row becomes place 1.
         * Without a queue it moves one step by play order in shuffle or by id otherwise, wrapping
         * to 1 only with repeat; at the end without repeat nothing changes.
         */
        public void next(boolean shuffle, boolean repeatQueue) {

            theDatabase.beginTransaction();
            try {
                if (hasItemQueued()) {
                    if (queuedItem == null) {
                        statements.add(queuedItem = theDatabase.compileStatement(
                                Query.select(KEY_NOW_PLAYING_ID).from(NOW_PLAYING_TABLE)
                                        .where(Expr.col(KEY_IS_QUEUED).eq(1))
                                        .limit(1)
                                        .toString()
                        ));
                    }
                    setNowPlayingItem(queuedItem.simpleQueryForLong());
                    shiftQueuedItems(-1);
                } else {

                    final long last = lastItem.simpleQueryForLong();

                    if (shuffle) {
                        long currentPlayOrder = getPlayOrderOfNowPlayingItem();
                        if (currentPlayOrder < last) {
                            setNowPlayingItem(getIdOfItemWithPlayOrder(currentPlayOrder + 1));
                        } else if (repeatQueue) {
                            // At the end of the queue, wrap around to the start
                            setNowPlayingItem(getIdOfItemWithPlayOrder(1));
                        }
                    } else {
                        final long currentIndex = getNowPlayingId();
                        if (currentIndex < last)
                            setNowPlayingItem(currentIndex + 1);
                        else if (repeatQueue)
                            setNowPlayingItem(1);
                    }
                }
                theDatabase.setTransactionSuccessful();
            } finally {
                theDatabase.endTransaction();
            }
        }

        /**
         * Ignores the queue. It moves one step back by play order or id and, with repeat, wraps
         * from the first item to the last.
         */
        public void previous(boolean shuffle, boolean repeatQueue) {
            theDatabase.beginTransaction();
            try {

                long last = lastItem.simpleQueryForLong();
                if (shuffle) {
                    long currentPlayOrder = getPlayOrderOfNowPlayingItem();
                    if (currentPlayOrder > 1) {
                        setNowPlayingItem(getIdOfItemWithPlayOrder(currentPlayOrder - 1));
                    } else if (repeatQueue) {
                        setNowPlayingItem(getIdOfItemWithPlayOrder(last));
                    }
                } else {

                    final long currentIndex = getNowPlayingId();
                    if (currentIndex > 1)
                        setNowPlayingItem(currentIndex - 1);
                    else if (repeatQueue)
                        setNowPlayingItem(last);
                }
                theDatabase.setTransactionSuccessful();
            } finally {
                theDatabase.endTransaction();
            }
        }

        /**
         * Assigns a random permutation of 1..count as play orders, matching rows by now_playing_id
         * 1..count. Example: count 3 shuffled to [2, 3, 1] gives id 1 → 2, id 2 → 3, id 3 → 1.
         * Rows with any other id keep their play order.
         */
        public void createShuffleIndices() {

            final int count = getNowPlayingCount();

            if (count > 0) {

                List<Integer> indices = new ArrayList<>(count);
                for (int x = 1; x < count+1; x++) indices.add(x);
                Collections.shuffle(indices);
                theDatabase.beginTransaction();
                try {
                    // Compiled for this call alone and closed here, so it is not in the statements
                    // list; the current row gets whichever order falls to its id.
                    final SQLiteStatement statement = theDatabase.compileStatement(
                            Update.table(NOW_PLAYING_TABLE)
                                    .set(KEY_PLAY_ORDER, Expr.bind())
                                    .where(Expr.col(KEY_NOW_PLAYING_ID).eq(Expr.bind()))
                                    .toString()
                    );
                    for (int index = 0; index < count; index++) {
                        statement.bindLong(1, indices.get(index));
                        statement.bindLong(2, index + 1);
                        statement.executeUpdateDelete();
                    }
                    statement.close();
                    theDatabase.setTransactionSuccessful();
                } finally {
                    theDatabase.endTransaction();
                }
            }
        }

        /**
         * One UPDATE over every row sets is_playing to the comparison of its id with the bound id,
         * which SQLite gives as 1 or 0. An id that no row has leaves every row at 0.
         */
        private void setNowPlayingItem(long id) {
            if (setNowPlayingItem == null) {
                statements.add(
                        setNowPlayingItem = theDatabase.compileStatement(
                                Update.table(MusicDatabase.NOW_PLAYING_TABLE)
                                        .set(MusicDatabase.KEY_IS_PLAYING, Core.abs(Expr.col(MusicDatabase.KEY_NOW_PLAYING_ID).eq(Expr.bind())))
                                        .toString())
                );
            }
            setNowPlayingItem.bindLong(1, id);
            setNowPlayingItem.executeUpdateDelete();
        }

        public int getNowPlayingCount() {
            return (int) DatabaseUtils.queryNumEntries(theDatabase, NOW_PLAYING_TABLE);
        }

        /**
         * Adds number to every positive queue place; after a queued row plays, -1 turns it into 0
         * and moves the others up one.
         */
        private void shiftQueuedItems(int number) {

            if (shiftQueuedItems == null) {
                statements.add(shiftQueuedItems = theDatabase.compileStatement(
                        Update.table(NOW_PLAYING_TABLE)
                                .set(MusicDatabase.KEY_IS_QUEUED, Expr.col(MusicDatabase.KEY_IS_QUEUED).plus(Expr.bind()))
                                .where(Expr.col(MusicDatabase.KEY_IS_QUEUED).gt(0))
                                .toString())
                );
            }
            shiftQueuedItems.bindLong(1, number);
            shiftQueuedItems.executeUpdateDelete();
        }

        /**
         * Adds numberOfInserts to every id above current + offset, opening free ids for the
         * caller, and returns the current id from before the shift, since the current row does not
         * move. With id 4 playing, offset 0 and 2 inserts, ids 5 and 6 become 7 and 8, leaving 5
         * and 6 free.
         */
        private long shiftPlaybackItems(int numberOfInserts, long offset) {
            if (shiftPlaybackItems == null) {
                statements.add(shiftPlaybackItems = theDatabase.compileStatement(
                    Update.table(NOW_PLAYING_TABLE)
                            .set(KEY_NOW_PLAYING_ID,
                                    Expr.col(KEY_NOW_PLAYING_ID).plus(Expr.bind()))
                            .where(Expr.col(KEY_NOW_PLAYING_ID).gt(Expr.bind()))
                            .toString()));
            }
            final long currentItemID = getNowPlayingId();
            shiftPlaybackItems.bindLong(1, numberOfInserts);
            shiftPlaybackItems.bindLong(2, currentItemID+offset);
            shiftPlaybackItems.executeUpdateDelete();
            return (currentItemID);
        }

        /**
         * Same shift as shiftPlaybackItems, applied to play orders and counted from the current
         * row's play order.
         */
        private long shiftPlaybackItemsByOrder(int numberOfInserts, long offset) {
            if (shiftPlaybackItemsByOrder == null) {
                statements.add(shiftPlaybackItemsByOrder = theDatabase.compileStatement(
                    Update.table(NOW_PLAYING_TABLE)
                            .set(KEY_PLAY_ORDER,
                                    Expr.col(KEY_PLAY_ORDER).plus(Expr.bind()))
                            .where(Expr.col(KEY_PLAY_ORDER).gt(Expr.bind()))
                            .toString()));
            }

            final long currentPlayOrder = getPlayOrderOfNowPlayingItem();
            shiftPlaybackItemsByOrder.bindLong(1, numberOfInserts);
            shiftPlaybackItemsByOrder.bindLong(2, currentPlayOrder+offset);
            shiftPlaybackItemsByOrder.executeUpdateDelete();
            return (currentPlayOrder);
        }

        /**
         * Rows after the current one by id: 10 rows with id 7 playing gives 3, and with nothing
         * playing the whole length.
         */
        public long getNumberOfUpcomingTracks () {
            long totalQueueLength = lastItem.simpleQueryForLong();
            long currentTrack = getNowPlayingId();
            return totalQueueLength - currentTrack;
        }

        /**
         * Any other type adds nothing.
         */
        public void addUpComingTracks(int type, long nos) {
            // 1: random, 2: top rated, 3: most recently added
            switch (type) {
                case 1:
                    addRandom(nos);
                    break;
                case 2:
                    addTopRated(nos);
                    break;
                case 3:
                    addMostRecent(nos);
                    break;
            }
        }

        /**
         * Each execution inserts one non-banned song with the next id from auto_increment,
         * choosing newest first; new rows keep queue place 0 and play order 0. The bound fraction
         * is multiplied by the non-banned song count and rounded, so with 200 songs 0.25 gives 50.
         */
        private void addMostRecent(long nos) {
            // insert into NowPlayingTable
            if (insertStatement_mostRecent == null) {
                statements.add(insertStatement_mostRecent = theDatabase.compileStatement(
                        Insert.into(NOW_PLAYING_TABLE)
                                .columns(KEY_NOW_PLAYING_ID, KEY_PATH)
                                .stmt(
                                        Query.select( auto_increment , Expr.col(KEY_PATH))
                                                .from(SONGS_TABLE)
                                                .where(Expr.col(KEY_LOVE).notEq(Song.BAN))
                                                .orderBy(KEY_DATE_ADDED, Order.DESC)
                                                .limit(Expr.value(1), Core.round(Expr.bind().multiplyBy(
                                                        Query.select(
                                                                Aggregate.count()
                                                        ).from(SONGS_TABLE)
                                                                .where(Expr.col(KEY_LOVE).notEq(Song.BAN))
                                        ))))
                                        .toString()));
            }

            theDatabase.beginTransaction();
            try {
                for (long index = 0; index < nos; index++) {
                    // Squaring favours the newest songs
                    insertStatement_mostRecent.bindDouble(1, Math.pow(Math.random(), 2));
                    insertStatement_mostRecent.executeInsert();
                }
                theDatabase.setTransactionSuccessful();
            } finally {
                theDatabase.endTransaction();
            }
        }

        /**
         * Same selection as addMostRecent, with songs ordered by rating from highest.
         */
        private void addTopRated(long nos) {
            // insert into NowPlayingTable
            if (insertStatement_topRated == null) {
                statements.add(insertStatement_topRated = theDatabase.compileStatement(
                        Insert.into(NOW_PLAYING_TABLE)
                                .columns(KEY_NOW_PLAYING_ID, KEY_PATH)
                                .stmt(
                                        Query.select(
                                                auto_increment
                                                ,Expr.col(KEY_PATH)
                                        )
                                                .from(SONGS_TABLE)
                                                .where(Expr.col(KEY_LOVE).notEq(Song.BAN))

                                                .orderBy(KEY_RATING, Order.DESC)


                                                .limit(Expr.value(1), Core.round(Expr.bind().multiplyBy(
                                                        Query.select(
                                                                Aggregate.count()

                                                        ).from(SONGS_TABLE)
                                                                .where(Expr.col(KEY_LOVE).notEq(Song.BAN))
                                ))))
                                .toString()));
            }

            theDatabase.beginTransaction();
            try {
                for (long x = 0; x < nos; x++) {
                    insertStatement_topRated.bindDouble(1, Math.pow(Math.random(), 2));
                    insertStatement_topRated.executeInsert();
                }
                theDatabase.setTransactionSuccessful();
            } finally {
                theDatabase.endTransaction();
            }

        }

        /**
         * The chosen row comes from abs(random()) modulo the non-banned song count, so no value is
         * bound per call.
         */
        private void addRandom(long nos) {
            if (insertStatement_random == null) {
                statements.add(insertStatement_random = theDatabase.compileStatement(
                        Insert.into(NOW_PLAYING_TABLE)
                                .columns(KEY_NOW_PLAYING_ID, KEY_PATH)
                                .stmt(
                                        Query.select(
                                                auto_increment
                                                ,Expr.col(KEY_PATH))
                                                .from(SONGS_TABLE)
                                                .where(Expr.col(KEY_LOVE).notEq(Song.BAN))

                                                .limit(Expr.value(1), Core.abs(Core.random()).modulus(
                                                        Query.select(
                                                                Aggregate.count()

                                                        ).from(SONGS_TABLE)
                                                                .where(Expr.col(KEY_LOVE).notEq(Song.BAN))
                                )))
                                .toString()));
            }
            theDatabase.beginTransaction();
            try {
                // All nos inserts share one transaction and commit together.
                for (long index = 0; index < nos; index++) insertStatement_random.executeInsert();
                theDatabase.setTransactionSuccessful();
            } finally {
                theDatabase.endTransaction();
            }
        }

        @Override
        public void close() {
            // The three statements compiled in the constructor are closed here along with every
            // lazily compiled one; the tools cannot be used afterwards.
            insertStatement.close();
            lastItem.close();
            queuedCount.close();
            for (SQLiteStatement theStatement : statements) theStatement.close();
        }


    }

    /**
     * A single static instance serves every MusicDatabase in the process.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static DatabaseHelper databaseHelper;

        /**
         * Creates the same tables, views and trigger as resetDatabase; the trigger follows its
         * table and ArtistsView follows SongArtistTable, which it reads.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

                db.execSQL(CREATE_SONG_TABLE);
                db.execSQL(CREATE_NOW_PLAYING_TABLE);
                db.execSQL(CREATE_NOW_PLAYING_TRIGGER);
                db.execSQL(CREATE_ALBUM_VIEW);
                db.execSQL(CREATE_ALBUM_ARTIST_VIEW);
                db.execSQL(CREATE_SONG_ARTIST_TABLE);
                db.execSQL(CREATE_ARTIST_VIEW);
                db.execSQL(CREATE_GENRE_VIEW);
                db.execSQL(CREATE_ARTIST_PICTURE_TABLE);
                db.execSQL(CREATE_LYRICS_TABLE);

        }


        /**
         * The context from the first call is kept; later calls return the same helper and their
         * contexts are not used.
         */
        public static DatabaseHelper getInstance (Context context) {
            if (databaseHelper == null) {
                databaseHelper = new DatabaseHelper(context);
            }
            return databaseHelper;
        }


        /**
         * Steps are cumulative: each runs when oldVersion is below its number, so upgrading from
         * version 5 runs the steps for 6 through 11 in order.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Rebuilds SongsTable in the new schema: the old column names come from a one-row
            // query, the old table is renamed, and its rows are copied into the new table by those
            // names before the temporary table is dropped and AlbumsView recreated.
            if (oldVersion < 2) {

                Cursor cursor = db.query(SONGS_TABLE, null, null, null, null, null, null, "1");
                String[] columns = cursor.getColumnNames();
                cursor.close();
                db.execSQL(Table.alter(SONGS_TABLE).renameTo("temp_SongsTable").toString());
                db.execSQL(CREATE_SONG_TABLE);
                db.execSQL(Insert.into(SONGS_TABLE).columns(columns)
                        .stmt(Query.select(true, columns).from("temp_SongsTable")).toString());
                db.execSQL(Table.dropIfExists("temp_SongsTable").toString());
                db.execSQL(Drop.viewIfExists(ALBUMS_VIEW).toString());
                db.execSQL(CREATE_ALBUM_VIEW);

            }

            if (oldVersion < 3) {
                db.execSQL(CREATE_SONG_ARTIST_TABLE);
            }

            if (oldVersion < 4) {
                db.execSQL(CREATE_NOW_PLAYING_TABLE);
            }

            if (oldVersion < 5) {
                db.execSQL(Drop.viewIfExists(ALBUMS_VIEW).toString());
                db.execSQL(CREATE_ALBUM_VIEW);
            }

            // Replaces null album artists with '' so grouping and lookups by album artist match
            // empty values.
            if (oldVersion < 6) {
                db.execSQL(Update.table(SONGS_TABLE).set(KEY_ALBUM_ARTIST, "")
                        .where(Expr.col(KEY_ALBUM_ARTIST).isNull())
                        .toString());
            }


            // Converts artist rows from ids into the old ArtistsTable to artist names through a
            // subquery per row, then drops the old tables and recreates the two artist views.
            if (oldVersion < 7) {

                db.execSQL(Table.alter(SONG_ARTIST_TABLE).renameTo("temp_SongArtistTable").toString());
                db.execSQL(CREATE_SONG_ARTIST_TABLE);
                db.execSQL(Insert.into(SONG_ARTIST_TABLE)
                        .stmt(Query.select(Expr.col("song_id"), Query.select("artist_name").from("ArtistsTable")
                        .where(Expr.col(KEY_ROW_ID).eq(Expr.col("artist_id")))).from("temp_SongArtistTable"))
                        .toString());

                db.execSQL(Drop.tableIfExists("temp_SongArtistTable").toString());
                db.execSQL(Drop.tableIfExists("ArtistsTable").toString());
                db.execSQL(CREATE_ARTIST_VIEW);

                db.execSQL(Drop.viewIfExists(ALBUM_ARTISTS_VIEW).toString());
                db.execSQL(CREATE_ALBUM_ARTIST_VIEW);

            }

            if (oldVersion < 8) {
                db.execSQL(Drop.viewIfExists(ALBUMS_VIEW).toString());
                db.execSQL(CREATE_ALBUM_VIEW);
            }

            if (oldVersion < 9) {

                // Drops and recreates the now-playing table, which discards the saved list.
                db.execSQL(Drop.table(NOW_PLAYING_TABLE).toString());
                db.execSQL(CREATE_NOW_PLAYING_TABLE);

            }

            if (oldVersion < 10) {

                db.execSQL(Drop.table(NOW_PLAYING_TABLE).toString());
                db.execSQL(CREATE_NOW_PLAYING_TABLE);

            }

            // Adds the renumbering trigger and drops three tables this schema no longer has.
            if (oldVersion < 11) {
                db.execSQL(CREATE_NOW_PLAYING_TRIGGER);
                db.execSQL(Drop.tableIfExists(TOP_TRACKS_TABLE).toString());
                db.execSQL(Drop.tableIfExists(TOP_ARTISTS_TABLE).toString());
                db.execSQL(Drop.tableIfExists(PENDING_SCROBBLES_TABLE).toString());
            }

        }


        @Override
        public void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);
            // Write-ahead logging lets reads run while a write is in progress, which
            // beginTransactionNonExclusive above depends on.
            db.enableWriteAheadLogging();
        }


        /**
         * Private so that instances come only from getInstance.
         */
        private DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

    }

}
