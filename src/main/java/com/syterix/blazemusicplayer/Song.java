/*
 * Holds one audio track's metadata and optional artwork, filled either through setters or by
 * reading the file's tags with jaudiotagger in the path constructor. Tag reading is best effort: a
 * failure keeps whatever was read so far, plus the defaults of track 1, disc 1 and id -1. A
 * missing title falls back to the file name. time_toString formats a millisecond count as a clock
 * string.
 */
package com.syterix.blazemusicplayer;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.syterix.blazemusicplayer.utilities.Tools;

import java.io.File;
import java.util.Locale;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class Song {
    private String songPath;
    private String title;
    private String artist;
    private String albumArtist;
    private String album;
    private long duration;
    private int track = 1;
    /**
     * -1 means no id has been assigned through setId.
     */
    private int id = -1;
    private String year;
    private String genre;
    private Bitmap Artwork;
    private int discNum = 1;

    /**
     * Rating levels, ordered from ban to love.
     */
    public final static int BAN = 0;
    public final static int NEUTRAL = 1;
    public final static int LOVE = 2;


    public Song() {
    }

    public Song(String path) {
        this.songPath = path;
        AudioFile song = null;
        File file = new File(path);
        try {
            song = AudioFileIO.read(file);
            // jaudiotagger reports track length in whole seconds, while time_toString takes
            // milliseconds. It is read before the tag, which a file may lack.
            duration = song.getAudioHeader().getTrackLength();
            Tag tag = song.getTag();
            title = tag.getFirst(FieldKey.TITLE);
            artist = tag.getFirst(FieldKey.ARTIST);
            albumArtist = tag.getFirst(FieldKey.ALBUM_ARTIST);
            album = tag.getFirst(FieldKey.ALBUM);
            genre = tag.getFirst(FieldKey.GENRE);
            year = tag.getFirst(FieldKey.YEAR);
            track = Tools.parseInt(tag.getFirst(FieldKey.TRACK));
            discNum = Tools.parseInt(tag.getFirst(FieldKey.DISC_NO));
        } catch (Exception e) {
        }
        // Errors from a file that cannot be read or parsed were swallowed above, so fields set
        // before the failure stay set.
        if (TextUtils.isEmpty(title)) {
            String fileName = file.getName();
            int pos = fileName.lastIndexOf(".");
            // Only the last extension is stripped: song.mp3 becomes song, a.b.mp3 becomes a.b, and
            // a name without a dot is kept whole.
            title = pos >= 0 ? fileName.substring(0, pos) : fileName;
        }
    }

    public void setSongPath(String songPath) {
        this.songPath = songPath;
    }

    public int getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setArtwork(Bitmap art) {
        this.Artwork = art;
    }

    public Bitmap getArtwork() {
        return Artwork;
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    public String getAlbum() {
        return album;
    }

    public String getSongPath() {
        return this.songPath;
    }

    public String getGenre() {
        return genre;
    }

    public String getYear() {
        return year;
    }

    public int getDiscNum() {
        return discNum;
    }

    public int getTrack() {
        return track;
    }

    public String getArtist() {
        return this.artist;
    }

    public long getDuration() {
        return this.duration;
    }

    @Override
    public String toString() {
        return this.songPath;
    }

    //setters
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Null leaves the track unchanged; a non-numeric string throws NumberFormatException.
     */
    public void setTrack(String track) {
        if (track != null)
            this.track = Integer.parseInt(track);
    }

    /**
     * As with the other string setters, null is ignored so an existing value is not cleared.
     */
    public void setTitle(String title) {
        if (title != null)
            this.title = title;
    }

    public void setArtist(String artist) {
        if (artist != null)
            this.artist = artist;
    }

    public void setAlbumArtist(String albumArtist) {
        if (albumArtist != null)
            this.albumArtist = albumArtist;
    }

    public void setAlbum(String album) {
        if (album != null)
            this.album = album;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Truncates to whole seconds and omits hours when they are zero: 185000 gives 3:05, and
     * 3725000 gives 1:02:05, since 3725 s is 1 h, 2 min and 5 s.
     */
    public static String time_toString(int miliSeconds) {
        int sec = miliSeconds / 1000;
        int hours = sec / 3600;
        int minutes = (sec / 60) % 60;
        int seconds = sec % 60;

        return (hours == 0) ? String.format(Locale.ENGLISH,"%d:%02d", minutes, seconds) : String.format(Locale.ENGLISH,"%d:%02d:%02d", hours, minutes, seconds);
    }
}
