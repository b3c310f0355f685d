/*
 * Artist menu offering play, shuffle, play next and add to queue, with two ways of matching songs
 * chosen by an argument flag. Album artists are matched on the song's album artist column, and
 * other artists through the song-to-artist join table. Each action builds a SQL string with one
 * bound placeholder and passes it to AudioService with the artist name as the value. newInstance
 * returns a GenericContextMenu for the same artist, so this dialog runs only for instances given
 * ARG_ARTIST and ARG_IS_ALBUM_ARTIST some other way.
 */
package com.syterix.blazemusicplayer.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.services.AudioService;
import com.syterix.sql.Core;
import com.syterix.sql.Expr;
import com.syterix.sql.Order;
import com.syterix.sql.Query;

public class ArtistContextMenu extends DialogFragment {
    private static final String ARG_IS_ALBUM_ARTIST = "is_album_artist";
    private static final String ARG_ARTIST = "artist";

    /**
     * Picks the GenericContextMenu factory that matches the kind of artist.
     */
    public static GenericContextMenu newInstance(String artist, boolean isAlbumArtist) {
        if (isAlbumArtist) {
            return GenericContextMenu.newInstance_AlbumArtist(artist);
        } else {
            return GenericContextMenu.newInstance_Artist(artist);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CharSequence[] options = new CharSequence[] {
                getString(R.string.menu_play), getString(R.string.menu_shuffle), getString(R.string.menu_play_next), getString(R.string.menu_add_to_queue),
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(ARG_ARTIST));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Bundle.getBoolean gives false when the key is absent, so a missing flag takes
                // the plain artist path.
                if (getArguments().getBoolean(ARG_IS_ALBUM_ARTIST)) {
                     handleForAlbumArtist(which);
                } else {
                    handleForArtist(which);
                }

            }
        });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Each case selects song_path from SongsTable where song_album_artist equals the bound name.
     * Cases 0, 2 and 3 sort by title ascending, and case 1 sorts with Core.random(), so the same
     * set plays in shuffled order.
     */
    private void handleForAlbumArtist(int which) {
        String albumArtist = getArguments().getString(ARG_ARTIST);

        switch (which) {
            case 0:
                final String[] args = new String[] {albumArtist};
                final String query = Query.select("song_path")
                        .from("SongsTable")
                        .where(Expr.col("song_album_artist").eq(Expr.bind()))
                        .orderBy("song_title", Order.ASC)
                        .toString();

                // Playback starts at index 0 of the query result.
                AudioService.playNow(getContext(), query, args, 0, false);
                break;
            case 1:
                final String[] args1 = new String[] {albumArtist};
                final String query1 = Query.select("song_path")
                        .from("SongsTable")
                        .where(Expr.col("song_album_artist").eq(Expr.bind()))
                        .orderBy(Core.random())
                        .toString();
                AudioService.playNow(getContext(), query1, args1, 0, false);
                break;
            case 2:
                final String[] args2 = new String[] {albumArtist};
                final String query2 = Query.select("song_path")
                        .from("SongsTable")
                        .where(Expr.col("song_album_artist").eq(Expr.bind()))
                        .orderBy("song_title", Order.ASC)
                        .toString();

                AudioService.playNext(getContext(), query2, args2);
                break;
            case 3:
                final String[] args3 = new String[] {albumArtist};
                final String query3 = Query.select("song_path")
                        .from("SongsTable")
                        .where(Expr.col("song_album_artist").eq(Expr.bind()))
                        .orderBy("song_title", Order.ASC)
                        .toString();

                AudioService.addToQueue(getContext(), query3, args3);
                break;
        }
    }

    /**
     * Same action order as the album-artist handler, but the query comes from getArtistQuery, and
     * only case 1 asks for random order.
     */
    private void handleForArtist(int which) {
        String artist = getArguments().getString(ARG_ARTIST);

        switch (which) {
            case 0:
                final String[] args = new String[] {artist};
                AudioService.playNow(getContext(), getArtistQuery(false), args, 0, false);
                break;
            case 1:
                final String[] args1 = new String[] {artist};
                AudioService.playNow(getContext(), getArtistQuery(true), args1, 0, false);
                break;
            case 2:
                final String[] args2 = new String[] {artist};
                AudioService.playNext(getContext(), getArtistQuery(false), args2);
                break;
            case 3:
                final String[] args3 = new String[] {artist};
                AudioService.addToQueue(getContext(), getArtistQuery(false), args3);
                break;
        }
    }

    /**
     * Joins SongsTable to SongArtistTable on the song id, so a song linked to several artists is
     * found under each of them. The single placeholder takes the artist name. The order clause is
     * passed as a raw string, either RANDOM() or song_title ASC.
     */
    private static String getArtistQuery(boolean shuffled) {
        return Query.select("song_path")
                .from("SongsTable")
                .join("SongArtistTable")
                .on(Expr.col("SongsTable", "_id").
                                eq(Expr.col("SongArtistTable", "song_id")))
                .where(Expr.col("artist_name").eq(Expr.bind()))
                .orderBy(shuffled ? "RANDOM()" : "song_title" + " ASC")
                .toString();
    }
}
