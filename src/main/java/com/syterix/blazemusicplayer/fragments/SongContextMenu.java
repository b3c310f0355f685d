/*
 * Shows a song's context menu and runs the chosen action for that song. newInstance copies the
 * song's path, title, album, album artist and rating from the current cursor row into the fragment
 * arguments, and every later step reads only those arguments. onCreateDialog lists the action
 * labels, and a tap passes the item's position to execute, which switches on the
 * PLAY_NEXT..BAN_SONG constants. Playback actions hand a SELECT over SongsTable plus bind values
 * to AudioService. Rating, love and ban write through a short-lived MusicDatabase and then call
 * BaseActivity.updateAllActivities so open screens refresh.
 */
package com.syterix.blazemusicplayer.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import com.syterix.blazemusicplayer.MusicDatabase;
import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.Song;
import com.syterix.blazemusicplayer.activities.BaseActivity;
import com.syterix.blazemusicplayer.activities.EditSongActivity;
import com.syterix.blazemusicplayer.services.AudioService;
import com.syterix.sql.Expr;
import com.syterix.sql.Order;
import com.syterix.sql.Query;

import java.io.File;

public class SongContextMenu extends DialogFragment {
    /**
     * Each value is a position in the items array built in onCreateDialog, because execute
     * receives the tapped position directly. Reordering the labels without renumbering these runs
     * the wrong action, e.g. swapping the first two labels would make "Play next" add to the
     * queue.
     */
    public static final int PLAY_NEXT = 0, ADD_TO_QUEUE = 1, ADD_TO_PLAYLIST = 2, RATE_SONG = 3, SHARE = 4,
            EDIT_SONG = 5, PLAY_ARTIST = 6, PLAY_ALBUM = 7, LOVE_SONG = 8, BAN_SONG = 9;

    /**
     * Reads the row the cursor currently points at, so the caller must position it first. The
     * values are copied into the arguments Bundle, which the fragment keeps when it is recreated,
     * so the menu never touches the cursor again.
     */
    public static SongContextMenu newInstance(Cursor cursor) {
        SongContextMenu contextMenu = new SongContextMenu();
        Bundle args = new Bundle();
        args.putString("song_path", cursor.getString(cursor.getColumnIndex("song_path")));
        args.putString("song_title", cursor.getString(cursor.getColumnIndex("song_title")));
        args.putString("song_album", cursor.getString(cursor.getColumnIndex("song_album")));
        args.putString("song_album_artist", cursor.getString(cursor.getColumnIndex("song_album_artist")));
        args.putFloat("song_rating", cursor.getFloat(cursor.getColumnIndex("song_rating")));
        contextMenu.setArguments(args);
        return contextMenu;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] items = {getString(R.string.menu_play_next), getString(R.string.menu_add_to_queue),
                getString(R.string.menu_add_to_playlist), getString(R.string.menu_rate_song),
                getString(R.string.menu_share), getString(R.string.menu_edit_song_details),
                getString(R.string.menu_play_artist), getString(R.string.menu_play_album),
                getString(R.string.menu_love_song), getString(R.string.menu_ban_song)};
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(getArguments().getString("song_title"))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        execute(which);
                    }
                }).create();
        // A tap outside the list closes the menu without calling execute.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Positions outside 0..9 match no case and do nothing.
     */
    private void execute(int which) {
        switch (which) {
            case PLAY_NEXT:
                // Sends a query that selects only this song by binding its stored path to the
                // single placeholder, so exactly one path is queued to play next.
                AudioService.playNext(getContext(),
                        Query.select("song_path")
                                .from("SongsTable")
                                .where(Expr.col("song_path").eq(Expr.bind()))
                                .toString(),
                        new String[]{getArguments().getString("song_path")});
                break;
            case ADD_TO_QUEUE:
                AudioService.addToQueue(getContext(),
                        Query.select("song_path")
                                .from("SongsTable")
                                .where(Expr.col("song_path").eq(Expr.bind()))
                                .toString(),
                        new String[]{getArguments().getString("song_path")});
                break;
            case ADD_TO_PLAYLIST:
                // Opens the playlist picker as a second dialog on the same fragment manager,
                // tagged with the picker's class name.
                AddToPlaylistFragment.newInstance(getArguments().getString("song_path"))
                        .show(getFragmentManager(), AddToPlaylistFragment.class.getSimpleName());
                break;
            case RATE_SONG:
                rateSongDialog();
                break;
            case SHARE:
                // Shares the audio file itself as a file Uri; a missing path falls back to an
                // empty string rather than null.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                        Uri.fromFile(new File(getArguments().getString("song_path", ""))));
                shareIntent.setType("audio/*");
                startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.menu_share)));
                break;
            case EDIT_SONG:
                EditSongActivity.editSong(getContext(), getArguments().getString("song_path"));
                break;
            case PLAY_ALBUM:
                // Bind placeholders are filled in order, album first and then album artist,
                // matching the where clause. Tracks come back in ascending song_track order and
                // play at once from the first.
                AudioService.playNow(getContext(),
                        Query.select("song_path")
                                .from("SongsTable")
                                .where(Expr.col("song_album").eq(Expr.bind())
                                        .and()
                                        .col("song_album_artist").eq(Expr.bind()))
                                .orderBy("song_track", Order.ASC).toString(),
                        new String[]{getArguments().getString("song_album"),
                                getArguments().getString("song_album_artist")},
                        0, false);
                break;
            case PLAY_ARTIST:
                // Plays every song whose album artist equals this song's album artist, sorted by
                // title rather than by track.
                AudioService.playNow(getContext(),
                        Query.select("song_path")
                                .from("SongsTable")
                                .where(Expr.col("song_album_artist").eq(Expr.bind()))
                                .orderBy("song_title", Order.ASC)
                                .toString(),
                        new String[]{getArguments().getString("song_album_artist")},
                        0, false);
                break;
            case LOVE_SONG:
                // Love and BAN_SONG pass their status through the same method.
                loveSong(Song.LOVE);
                break;
            case BAN_SONG:
                loveSong(Song.BAN);
                break;
        }
    }

    /**
     * The same database write records either status. The database is closed in the finally block
     * even when the write or the screen refresh throws.
     */
    private void loveSong(int lovedStatus) {
        MusicDatabase db = new MusicDatabase(getContext());
        try {
            db.loveSong(getArguments().getString("song_path"), lovedStatus);
            BaseActivity.updateAllActivities(getContext());
        } finally {
            db.close();
        }
    }

    private void rateSongDialog() {
        // The menu is dismissed before the button is tapped, so its Context is kept for the listener.
        final Context context = getContext();
        FrameLayout dialogLayout = new FrameLayout(getContext());
        final RatingBar ratingBar = new RatingBar(getContext());
        // With five stars and step 0.5 the bar allows ten positions, e.g. 3.5. With the
        // half-ratings setting on it snaps to whole stars.
        ratingBar.setMax(5);
        // The rating comes from the arguments, so it is the value the song had when the menu
        // opened, not a fresh database read.
        final float oldRating = getArguments().getFloat("song_rating");
        ratingBar.setRating(oldRating);
        boolean preference = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean(getString(R.string.pref_disable_half_ratings), false);
        ratingBar.setStepSize(preference ? 1f : 0.5f);
        dialogLayout.addView(ratingBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getArguments().getString("song_title"));
        builder.setView(dialogLayout);
        builder.setPositiveButton(getString(R.string.menu_rate_song), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The rating is read when the button is tapped, so it is whatever the user last
                // set, and it is widened to double for rateSong.
                double newRating = ratingBar.getRating();
                MusicDatabase db = new MusicDatabase(context);
                try {
                    db.rateSong(getArguments().getString("song_path"), newRating);
                    BaseActivity.updateAllActivities(context);
                } finally {
                    db.close();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Nothing
            }
        });
        // Shown straight from the builder rather than as a fragment, so it is not restored after a
        // configuration change.
        builder.create().show();

    }
}
