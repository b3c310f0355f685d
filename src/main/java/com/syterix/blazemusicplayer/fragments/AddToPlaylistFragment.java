/*
 * Shows a dialog that lists the device's playlists from the platform media store. When one is
 * picked, it appends the song whose file path was passed to newInstance to the end of that
 * playlist. The list and the click handler each run their own query on the same playlists URI,
 * with no selection or sort order. They rely on both queries returning rows in the same order, so
 * the clicked index points to the same row.
 */
package com.syterix.blazemusicplayer.fragments;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.syterix.blazemusicplayer.R;

public class AddToPlaylistFragment extends DialogFragment {
    /**
     * The file path is kept in the fragment arguments under song_path, so it survives recreation
     * of the fragment.
     */
    public static AddToPlaylistFragment newInstance(String songPath) {
        AddToPlaylistFragment fragment = new AddToPlaylistFragment();

        Bundle args = new Bundle();
        args.putString("song_path", songPath);
        fragment.setArguments(args);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null);
        final String[] playlists;

        if (cursor != null) {
            // The array is sized to the row count and filled by cursor position, so names appear
            // in query order; a null cursor gives an empty list.
            playlists = new String[cursor.getCount()];
            while (cursor.moveToNext()) {
                playlists[cursor.getPosition()] = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
            }
            cursor.close();
        } else {
            playlists = new String[0];
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.menu_add_to_playlist);
        builder.setItems(playlists, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContentResolver cr = getActivity().getContentResolver();
                Cursor playListCursor = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null);

                // which is the index in the displayed list; moveToPosition returns false when that
                // index is past the last row, and then nothing is added.
                if (playListCursor != null && playListCursor.moveToPosition(which)) {
                    long playListId = playListCursor.getLong(playListCursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    playListCursor.close();

                    Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playListId);
                    // The new member's play order equals the current member count: a playlist of 5
                    // songs gives order 5, which places the song after the others. It stays 0 if
                    // the members query returns null.
                    int playOrder = 0;
                    Cursor cursor = cr.query(uri, null, null, null, null);
                    if (cursor != null) {
                        playOrder = cursor.getCount();
                        cursor.close();
                    }

                    ContentValues cv = new ContentValues();

                    // Finds the media store row whose DATA column equals the stored path to get
                    // its audio id; if no row matches, nothing is inserted.
                    cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + " =?", new String[] {getArguments().getString("song_path")}, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            cv.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                            cv.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder);

                            cr.insert(uri, cv);

                            // Notifies observers of the whole media authority, so anything
                            // watching playlists can reload.
                            cr.notifyChange(Uri.parse("content://media"), null);
                        }

                        cursor.close();
                    }
                } else if (playListCursor != null) {
                    playListCursor.close();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
