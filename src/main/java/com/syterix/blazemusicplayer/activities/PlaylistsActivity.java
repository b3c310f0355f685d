package com.syterix.blazemusicplayer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.SmartPlaylist;
import com.syterix.blazemusicplayer.adapters.CursorRecyclerViewAdapter;
import com.syterix.blazemusicplayer.adapters.SimpleCursorAdapter;
import com.syterix.blazemusicplayer.adapters.SongListAdapter;
import com.syterix.blazemusicplayer.fragments.SongContextMenu;
import com.syterix.blazemusicplayer.services.AudioService;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The device's playlists from MediaStore, then the smart playlists (*.xautopf in files/Playlists).
 * Tapping one opens this screen again on that playlist's songs; a long press edits a smart
 * playlist, and the fab creates one.
 */
public class PlaylistsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, SimpleCursorAdapter.OnItemClickListener, SimpleCursorAdapter.OnItemLongClickListener {
    /**
     * Extras read in onCreate; which of the first two is present decides the screen's mode.
     */
    private static final String EXTRA_PLAYLIST_ID = "playlist_id";
    private static final String EXTRA_SMART_PLAYLIST = "smart_playlist";
    private static final String EXTRA_NAME = "playlist_name";
    /**
     * Rows of the playlist list. path is null for a device playlist, whose _id is its MediaStore id.
     */
    private static final String[] COLUMNS = {"_id", "name", "path"};

    /**
     * -1 when the extra is absent; 0 or more means this screen lists a device playlist's songs.
     */
    private long playlistId;
    /**
     * Set from the name column by onItemClick and looked up by name in loadInBackground and
     * SongListener; null outside smart-playlist mode.
     */
    private String smartPlaylist;
    /**
     * A SongListAdapter in either song mode and a SimpleCursorAdapter in the playlist list; the
     * loader callbacks use it only through what both share.
     */
    private CursorRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;

    /**
     * AddToPlaylistFragment notifies content://media after adding a song to a playlist.
     */
    private final ContentObserver mediaObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlists);

        playlistId = getIntent().getLongExtra(EXTRA_PLAYLIST_ID, -1);
        smartPlaylist = getIntent().getStringExtra(EXTRA_SMART_PLAYLIST);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyView = (TextView) findViewById(android.R.id.empty);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        if (smartPlaylist != null || playlistId >= 0) {
            setTitle(getIntent().getStringExtra(EXTRA_NAME));
            emptyView.setText(R.string.empty_playlist);
            fab.setVisibility(View.GONE);
            // Song rows report to SongListener, since this activity's own listener methods serve
            // the playlist rows.
            SongListAdapter songs = new SongListAdapter(this, null);
            SongListener listener = new SongListener();
            songs.setOnItemClickListener(listener);
            songs.setOnItemLongClickListener(listener);
            adapter = songs;
        } else {
            setTitle(R.string.title_playlists);
            SimpleCursorAdapter playlists = new SimpleCursorAdapter(this, null, "name");
            playlists.setOnItemClickListener(this);
            playlists.setOnItemLongClickListener(this);
            adapter = playlists;
            // Only the playlist list offers creation; the fab is hidden in both song modes.
            fab.setOnClickListener(this);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        getContentResolver().registerContentObserver(Uri.parse("content://media"), true, mediaObserver);
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        // Pairs the registration in onCreate, so the resolver stops calling into a destroyed
        // activity.
        getContentResolver().unregisterContentObserver(mediaObserver);
        super.onDestroy();
    }

    private void reload() {
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onDatabaseContentChange() {
        reload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EditSmartPlaylistActivity answers request 1 with RESULT_OK after a save.
        if (requestCode == 1 && resultCode == RESULT_OK)
            reload();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                // Checked in the same order as onCreate: smart playlist, then device playlist,
                // then the list of playlists.
                if (smartPlaylist != null)
                    return musicDatabase.getSmartPlaylist(smartPlaylist);
                if (playlistId >= 0) {
                    // getPlaylist builds empty SQL for a playlist without members.
                    Cursor members = getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), null, null, null, null);
                    // A null members cursor counts as zero members.
                    int count = members == null ? 0 : members.getCount();
                    if (members != null) members.close();
                    // A device playlist with no members yields null instead of a cursor from
                    // getPlaylist.
                    return count == 0 ? null : musicDatabase.getPlaylist(playlistId);
                }
                return getPlaylists();
            }
        };
    }

    /**
     * Device playlists come first in MediaStore name order, then each file in files/Playlists
     * ending in SmartPlaylist.EXTENSION, in File's path order. For example, device playlists B and
     * A and files Rock and Jazz give the rows A, B, Jazz, Rock. Smart rows get _id -1 and carry
     * their absolute path.
     */
    private Cursor getPlaylists() {
        MatrixCursor rows = new MatrixCursor(COLUMNS);
        Cursor c = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, MediaStore.Audio.Playlists.NAME + " ASC");
        if (c != null) {
            while (c.moveToNext())
                rows.addRow(new Object[]{c.getLong(0), c.getString(1), null});
            c.close();
        }
        // listFiles returns null when the folder does not exist yet, leaving only the device rows.
        File[] files = new File(getFilesDir(), "Playlists").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files)
                if (file.getName().endsWith(SmartPlaylist.EXTENSION))
                    rows.addRow(new Object[]{-1, new SmartPlaylist(file).getName(), file.getAbsolutePath()});
        }
        return rows;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        boolean empty = adapter.getItemCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // Column 1, the name, titles the new screen; a null column 2 marks a device playlist
        // opened by its id in column 0, otherwise the name goes into the smart playlist extra.
        Cursor c = adapter.getCursor();
        if (c.moveToPosition(position)) {
            Intent open = new Intent(this, PlaylistsActivity.class).putExtra(EXTRA_NAME, c.getString(1));
            if (c.isNull(2))
                open.putExtra(EXTRA_PLAYLIST_ID, c.getLong(0));
            else
                open.putExtra(EXTRA_SMART_PLAYLIST, c.getString(1));
            startActivity(open);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position, long id) {
        Cursor c = adapter.getCursor();
        // Only smart playlists are edited here.
        if (c.moveToPosition(position) && !c.isNull(2)) {
            EditSmartPlaylistActivity.editSmartPlaylist(this, c.getString(2));
            return true;
        }
        // Device playlists return false, leaving the long press unconsumed.
        return false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // super.onClick runs for every view first; only the fab opens the name dialog.
        if (v.getId() == R.id.fab) {
            final EditText name = new EditText(this);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.new_smart_playlist)
                    .setView(name)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            newSmartPlaylist(name.getText().toString().trim());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * The editor reads the file it is given and needs a combine method, so a new playlist is saved
     * with one before it is opened.
     */
    private void newSmartPlaylist(String name) {
        // An empty name, including one of only spaces after the dialog's trim, is dropped
        // silently, as is a name with a slash, which would point into a subfolder.
        if (TextUtils.isEmpty(name) || name.contains("/"))
            return;
        File file = new File(new File(getFilesDir(), "Playlists"), name + SmartPlaylist.EXTENSION);
        // An existing playlist of that name is not overwritten; the editor simply opens it.
        if (!file.exists()) {
            SmartPlaylist playlist = new SmartPlaylist(file);
            playlist.setCombineMethod("All");
            // On a failed save its message is shown and the editor is not opened.
            try {
                playlist.save();
            } catch (IOException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            reload();
        }
        EditSmartPlaylistActivity.editSmartPlaylist(this, file.getAbsolutePath());
    }

    /**
     * Handles song rows in both song modes, reading smartPlaylist and playlistId from the
     * enclosing activity to rebuild the query behind the list.
     */
    private class SongListener implements SongListAdapter.OnItemClickListener, SongListAdapter.OnItemLongClickListener {
        @Override
        public void onItemClick(ImageView shared, int position, long id) {
            if (smartPlaylist != null) {
                // The playlist is read again by name; if it cannot be found, the tap does nothing.
                SmartPlaylist playlist = SmartPlaylist.getSmartPlaylist(PlaylistsActivity.this, smartPlaylist);
                if (playlist == null) return;
                // The very SQL MusicDatabase.getSmartPlaylist runs, so position n is the row shown.
                AudioService.playNow(PlaylistsActivity.this, SQLiteQueryBuilder.buildQueryString(playlist.isFilterDuplicates(), "SongsTable", null, playlist.toSQL(), null, null, null, String.valueOf(playlist.getLimit())), null, position, true);
            } else {
                // first holds the SQL text and second its bind arguments; AudioService gets both
                // with the tapped position.
                Pair<String, String[]> query = musicDatabase.getPlaylistQuery(playlistId, false);
                AudioService.playNow(PlaylistsActivity.this, query.first, query.second, position, true);
            }
            NowPlayingActivity.openIfNecessary(PlaylistsActivity.this, shared);
        }

        @Override
        public void onItemLongClick(ImageView shared, int position, long id) {
            Cursor c = adapter.getCursor();
            // No menu opens if the cursor no longer holds that row.
            if (c.moveToPosition(position)) {
                SongContextMenu.newInstance(c).show(getSupportFragmentManager(), SongContextMenu.class.getSimpleName());
            }
        }
    }
}
