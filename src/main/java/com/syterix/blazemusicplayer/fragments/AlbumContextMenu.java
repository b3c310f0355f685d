/*
 * Album menu whose play, shuffle, play next and add to queue actions call AudioService with the
 * album title and album artist read from the arguments. Its newInstance returns a
 * GenericContextMenu built from the cursor's current row, not an instance of this class. This
 * dialog therefore runs only for instances given album_title and album_artist some other way.
 */
package com.syterix.blazemusicplayer.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.services.AudioService;

public class AlbumContextMenu extends DialogFragment {
    /**
     * The cursor must be positioned on a row that has album_title and album_artist columns.
     */
    public static GenericContextMenu newInstance(Cursor cursor) {
        return GenericContextMenu.newInstance_Album(
                cursor.getString(cursor.getColumnIndex("album_title")),
                cursor.getString(cursor.getColumnIndex("album_artist")));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] items = new String[] {
                getString(R.string.menu_play), getString(R.string.menu_shuffle), getString(R.string.menu_play_next), getString(R.string.menu_add_to_queue)
        };

        Dialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(getArguments().getString("album_title"))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String albumName = getArguments().getString("album_title");
                        String albumArtist = getArguments().getString("album_artist");

                        // Cases follow the order of the items array. Play and shuffle both start
                        // at position 0 and differ only in the last flag.
                        switch (which) {
                            case 0:
                                AudioService.playNow_Album(getContext(), albumName, albumArtist, 0, false, false);
                                break;
                            case 1:
                                AudioService.playNow_Album(getContext(), albumName, albumArtist, 0, false, true);
                                break;
                            case 2:
                                AudioService.playNext_Album(getContext(), albumName, albumArtist);
                                break;
                            case 3:
                                AudioService.addToQueue_Album(getContext(), albumName, albumArtist);
                                break;
                        }
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
