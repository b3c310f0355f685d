/*
 * Shared context menu for a group of songs, built by one factory for each grouping: genre, album
 * artist, artist or album. Each factory turns its grouping into a SQL string that selects
 * song_path with bound placeholders. It stores that string, the bound values and a dialog title in
 * the fragment arguments. The dialog offers play, shuffle, play next, add to queue and share.
 * Play, play next and add to queue pass the stored query and values to AudioService. Share runs
 * the query locally and sends the matching files.
 */
package com.syterix.blazemusicplayer.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.syterix.blazemusicplayer.MusicDatabase;
import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.services.AudioService;
import com.syterix.sql.Core;
import com.syterix.sql.Expr;
import com.syterix.sql.Order;
import com.syterix.sql.Query;

import java.io.File;
import java.util.ArrayList;

public class GenericContextMenu extends DialogFragment {
    /**
     * Bundle key for the dialog title; the query and its values use the keys QUERY_STRING and
     * QUERY_ARGS.
     */
    public static final String ARG_TITLE = "ARG_TITLE";

    /**
     * Songs whose genre column equals the given genre, sorted by title.
     */
    public static GenericContextMenu newInstance_Genre(String genre) {
        final String query = Query.select("song_path")
                .from("SongsTable")
                .where(Expr.col("song_genre").eq(Expr.bind()))
                .orderBy("song_title", Order.ASC)
                .toString();

        final String[] args = new String[] {genre};
        return newInstance(genre, query, args);
    }

    /**
     * Songs whose album artist column equals the given name, sorted by title.
     */
    public static GenericContextMenu newInstance_AlbumArtist(String albumArtist) {
        final String query = Query.select("song_path")
                .from("SongsTable")
                .where(Expr.col("song_album_artist").eq(Expr.bind()))
                .orderBy("song_title", Order.ASC)
                .toString();

        final String[] args = new String[] {albumArtist};
        return newInstance(albumArtist, query, args);
    }

    /**
     * Goes through SongArtistTable, so every song linked to the artist is included, sorted by
     * title.
     */
    public static GenericContextMenu newInstance_Artist(String artist) {
        final String query = Query.select("song_path")
                .from("SongsTable")
                .join("SongArtistTable")
                .on(Expr.col("SongsTable", "_id")
                        .eq(Expr.col("SongArtistTable", "song_id")))
                .where(Expr.col("artist_name").eq(Expr.bind()))
                .orderBy("song_title", Order.ASC)
                .toString();

        final String[] args = new String[] {artist};
        return newInstance(artist, query, args);
    }

    /**
     * Two placeholders, album then album artist, match the order of the values array. Matching on
     * both keeps same-named albums by different artists apart, and sorting by track number keeps
     * the album's order.
     */
    public static GenericContextMenu newInstance_Album(String album, String albumArtist) {
        final String query = Query.select("song_path")
                .from("SongsTable")
                .where(Expr.col("song_album").eq(Expr.bind()).and()
                        .col("song_album_artist").eq(Expr.bind()))
                .orderBy("song_track", Order.ASC)
                .toString();

        final String[] args = new String[] {album, albumArtist};
        return newInstance(album, query, args);
    }

    /**
     * Every factory ends here; keeping the data in the arguments lets it survive recreation of the
     * fragment.
     */
    private static GenericContextMenu newInstance(String title, String query, String[] args) {
        final GenericContextMenu fragment = new GenericContextMenu();

        final Bundle arguments = new Bundle();
        arguments.putString(ARG_TITLE, title);
        arguments.putString("QUERY_STRING", query);
        arguments.putStringArray("QUERY_ARGS", args);

        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The option order must match the case numbers in handle.
        final CharSequence[] options = new CharSequence[] {
                getString(R.string.menu_play), getString(R.string.menu_shuffle),
                getString(R.string.menu_play_next), getString(R.string.menu_add_to_queue),
                getString(R.string.menu_share)
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(ARG_TITLE));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handle(which);
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Dispatches by list index: 0 plays from the start, 1 shuffles, 2 plays next, 3 adds to the
     * queue and 4 shares.
     */
    private void handle(int which) {
        switch (which) {
            case 0:
                AudioService.playNow(getContext(), getArguments().getString("QUERY_STRING")
                        , getArguments().getStringArray("QUERY_ARGS"), 0, false);
                break;
            case 1:
                AudioService.playNow(getContext(),
                        Query.select() // * operator
                                .from(getArguments().getString("QUERY_STRING", ""))
                                .orderBy(Core.random()).toString(),
                        getArguments().getStringArray("QUERY_ARGS"), 0, false);
                break;
            case 2:
                AudioService.playNext(getContext(), getArguments().getString("QUERY_STRING"),
                        getArguments().getStringArray("QUERY_ARGS"));
                break;
            case 3:
                AudioService.addToQueue(getContext(), getArguments().getString("QUERY_STRING"),
                        getArguments().getStringArray("QUERY_ARGS"));
                break;
            case 4:
                share();
                break;
        }
    }

    /**
     * Runs the stored query on a new MusicDatabase and turns each song_path into a file URI. It
     * offers all of them through a chooser with ACTION_SEND_MULTIPLE, and nothing is offered when
     * the query returns no rows. The nested finally blocks close the cursor and then the database,
     * even if building the intent throws.
     */
    private void share() {
        final MusicDatabase musicDatabase = new MusicDatabase(getContext());

        try {
            final Cursor cursor = musicDatabase.executeQuery(getArguments().getString("QUERY_STRING"), getArguments().getStringArray("QUERY_ARGS"));

            try {
                if (cursor.moveToFirst()) {
                    // Sized to the row count, since each row adds one URI.
                    final ArrayList<Uri> uris = new ArrayList<>(cursor.getCount());
                    final int pathColumn = cursor.getColumnIndex("song_path");

                    do {
                        final File file = new File(cursor.getString(pathColumn));
                        uris.add(Uri.fromFile(file));
                    } while (cursor.moveToNext());

                    final Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    shareIntent.setType("audio/*");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_share)));
                }
            } finally {
                cursor.close();
            }
        } finally {
            musicDatabase.close();
        }
    }
}
