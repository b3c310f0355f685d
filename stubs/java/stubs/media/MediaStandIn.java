/*
 * Stand-in for the device's media store (MediaStore, authority "media"); it is not that provider. It keeps
 * MediaStore's audio tables in an in-memory SQLite database and, before each query, brings them up to date with the
 * Music folder as the device's scanner does after files change: new files are scanned with jaudiotagger (tags, real
 * duration, embedded art written out as the album's art file, new .m3u files as playlists), rows of deleted files go
 * with their genre and playlist rows, and scanned files keep their row and _id. It answers
 * content://media/<volume>/audio/... queries as SQL over those tables, so projections may hold SQL expressions.
 * Playlist members take inserts; changes notify content://media.
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStandIn extends ContentProvider {
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "mp4", "aac", "flac", "ogg", "oga", "opus",
            "wav", "wma", "aif", "aiff", "dsf");
    private static final String[] TABLES = {"audio", "audio", "albums", "albums", "audio_genres",
            "audio_playlists", "audio_playlists", "playlist_members"};
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // The media store also answers audio URIs for artists and for genres/#/members, but here
        // they match nothing, so match throws IllegalArgumentException for them.
        String[] paths = {"media", "media/#", "albums", "albums/#", "genres", "playlists", "playlists/#", "playlists/#/members"};
        for (int i = 0; i < paths.length; i++) URIS.addURI("media", "*/audio/" + paths[i], i);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT, _size INTEGER,"
                + " mime_type TEXT, title TEXT, artist TEXT, album TEXT, album_id INTEGER, track INTEGER, duration INTEGER,"
                + " year INTEGER, date_added INTEGER, date_modified INTEGER, is_music INTEGER)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, album_art TEXT, folder TEXT)");
        db.execSQL("CREATE TABLE audio_genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY, audio_id INTEGER, genre_id INTEGER)");
        db.execSQL("CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY, _data TEXT, name TEXT, date_added INTEGER,"
                + " date_modified INTEGER)");
        db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY, audio_id INTEGER, playlist_id INTEGER,"
                + " play_order INTEGER)");
        db.execSQL("CREATE VIEW playlist_members AS SELECT m._id AS _id, m.audio_id, m.playlist_id, m.play_order, a._data,"
                + " a._display_name, a.title, a.artist, a.album, a.album_id, a.track, a.duration, a.year, a.is_music"
                + " FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id");
        return true;
    }

    private void scan() {
        List<String> gone = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT _id, _data FROM audio", null)) {
            while (c.moveToNext()) if (!new File(c.getString(1)).exists()) gone.add(c.getString(0));
        }
        for (String id : gone) {
            for (String table : new String[]{"audio_genres_map", "audio_playlists_map"})
                db.delete(table, "audio_id = ?", new String[]{id});
            db.delete("audio", "_id = ?", new String[]{id});
        }
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File[] files = walk(music, new ArrayList<File>()).toArray(new File[0]);
        Arrays.sort(files);
        for (File f : files) if (AUDIO.contains(extension(f)) && !known("audio", f)) scanAudio(f);
        for (File f : files) if (extension(f).equals("m3u") && !known("audio_playlists", f)) scanPlaylist(f);
    }

    private boolean known(String table, File f) {
        return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + table + " WHERE _data = ?",
                new String[]{f.getAbsolutePath()}) > 0;
    }

    private static List<File> walk(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list != null) for (File f : list) if (f.isDirectory()) walk(f, out); else out.add(f);
        return out;
    }

    private static String extension(File f) {
        String n = f.getName();
        return n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private void scanAudio(File f) {
        try {
            AudioFile file = AudioFileIO.read(f);
            Tag tag = file.getTag();
            String name = f.getName();
            String title = field(tag, FieldKey.TITLE, name.substring(0, name.lastIndexOf('.')));
            String artist = field(tag, FieldKey.ARTIST, "<unknown>");
            String album = field(tag, FieldKey.ALBUM, f.getParentFile().getName());
            String folder = f.getParent();
            long albumId = DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT _id FROM albums WHERE album = ? AND folder = ?), 0)",
                    new String[]{album, folder});
            if (albumId == 0) {
                ContentValues a = new ContentValues();
                a.put("album", album);
                a.put("artist", field(tag, FieldKey.ALBUM_ARTIST, artist));
                a.put("folder", folder);
                albumId = db.insert("albums", null, a);
            }
            Artwork art = tag == null ? null : tag.getFirstArtwork();
            if (art != null && art.getBinaryData() != null && DatabaseUtils.longForQuery(db,
                    "SELECT COUNT(*) FROM albums WHERE _id = ? AND album_art IS NOT NULL", new String[]{"" + albumId}) == 0) {
                File thumbs = new File(Environment.getExternalStorageDirectory(), "Android/data/com.android.providers.media/albumthumbs");
                File out = new File(thumbs, albumId + (String.valueOf(art.getMimeType()).contains("png") ? ".png" : ".jpg"));
                if (thumbs.isDirectory() || thumbs.mkdirs()) {
                    try (OutputStream o = new FileOutputStream(out)) {
                        o.write(art.getBinaryData());
                    }
                    ContentValues a = new ContentValues();
                    a.put("album_art", out.getAbsolutePath());
                    db.update("albums", a, "_id = ?", new String[]{"" + albumId});
                }
            }
            ContentValues v = new ContentValues();
            v.put("_data", f.getAbsolutePath());
            v.put("_display_name", name);
            v.put("_size", f.length());
            v.put("mime_type", "audio/" + extension(f));
            v.put("title", title);
            v.put("artist", artist);
            v.put("album", album);
            v.put("album_id", albumId);
            v.put("track", number(field(tag, FieldKey.DISC_NO, "0")) * 1000 + number(field(tag, FieldKey.TRACK, "0")));
            v.put("duration", Math.round(file.getAudioHeader().getPreciseTrackLength() * 1000));
            int year = number(field(tag, FieldKey.YEAR, "0"));
            if (year > 0) v.put("year", year);
            v.put("date_added", System.currentTimeMillis() / 1000);
            v.put("date_modified", f.lastModified() / 1000);
            v.put("is_music", 1);
            long id = db.insert("audio", null, v);
            String genre = field(tag, FieldKey.GENRE, null);
            if (genre != null) {
                db.execSQL("INSERT OR IGNORE INTO audio_genres (name) VALUES (?)", new Object[]{genre});
                db.execSQL("INSERT INTO audio_genres_map (audio_id, genre_id) SELECT ?, _id FROM audio_genres WHERE name = ?",
                        new Object[]{id, genre});
            }
        } catch (Exception e) {
            Log.w("MediaStandIn", "not scanned: " + f, e);
        }
    }

    private static String field(Tag tag, FieldKey key, String otherwise) {
        String value = null;
        try {
            value = tag == null ? null : tag.getFirst(key);
        } catch (RuntimeException ignored) {
        }
        return value == null || value.trim().isEmpty() ? otherwise : value.trim();
    }

    private static int number(String s) {
        String digits = s.replaceAll("^\\D*(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits.substring(0, Math.min(digits.length(), 4)));
    }

    private void scanPlaylist(File m3u) {
        try {
            ContentValues p = new ContentValues();
            p.put("_data", m3u.getAbsolutePath());
            p.put("name", m3u.getName().substring(0, m3u.getName().lastIndexOf('.')));
            p.put("date_added", System.currentTimeMillis() / 1000);
            p.put("date_modified", m3u.lastModified() / 1000);
            long id = db.insert("audio_playlists", null, p);
            int order = 0;
            for (String line : Files.readAllLines(m3u.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                File f = new File(line.replace('\\', '/'));
                if (!f.isAbsolute()) f = new File(m3u.getParentFile(), f.getPath());
                db.execSQL("INSERT INTO audio_playlists_map (audio_id, playlist_id, play_order) SELECT _id, ?, ? FROM audio"
                        + " WHERE _data = ?", new Object[]{id, order++, f.getAbsoluteFile().toPath().normalize().toString()});
            }
        } catch (IOException e) {
            Log.w("MediaStandIn", "not scanned: " + m3u, e);
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        int match = match(uri);
        SQLiteQueryBuilder q = new SQLiteQueryBuilder();
        q.setTables(TABLES[match]);
        if (match == 1 || match == 3 || match == 6) q.appendWhere("_id = " + Long.parseLong(uri.getLastPathSegment()));
        if (match == 7) q.appendWhere("playlist_id = " + Long.parseLong(uri.getPathSegments().get(3)));
        Cursor c = q.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Only playlist member URIs take inserts in this stub, and any other URI throws
        // UnsupportedOperationException. The media store also takes inserts of audio rows and of
        // playlists.
        if (match(uri) != 7) throw new UnsupportedOperationException("insert " + uri);
        ContentValues v = new ContentValues(values);
        v.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        long id = db.insert("audio_playlists_map", null, v);
        getContext().getContentResolver().notifyChange(Uri.parse("content://media"), null);
        return id < 0 ? null : Uri.withAppendedPath(uri, "" + id);
    }

    private static int match(Uri uri) {
        int match = URIS.match(uri);
        if (match < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        return match;
    }

    @Override
    public String getType(Uri uri) {
        // This stub always returns null, where the media store returns the MIME type of the audio,
        // album, genre or playlist URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Every delete throws in this stub, where the media store deletes the matching rows.
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws in this stub, where the media store updates the matching rows, such
        // as a playlist member's play_order.
        throw new UnsupportedOperationException("update " + uri);
    }
}
