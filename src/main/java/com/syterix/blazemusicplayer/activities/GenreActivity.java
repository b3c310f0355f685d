/*
 * Shows the songs whose song_genre equals the genre passed in the intent, sorted by title, and
 * reruns the query whenever the music database reports a change. A CursorLoader runs the query off
 * the main thread and hands the cursor to the adapter, and the list or the empty view is shown
 * depending on the row count. A tap gives playback the same query text with the genre bound
 * separately and starts at the tapped row; a long press opens the song menu for that row.
 */
package com.syterix.blazemusicplayer.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.adapters.SongListAdapter;
import com.syterix.blazemusicplayer.fragments.SongContextMenu;
import com.syterix.blazemusicplayer.services.AudioService;
import com.syterix.blazemusicplayer.utilities.Tools;
import com.syterix.sql.Expr;
import com.syterix.sql.Order;
import com.syterix.sql.Query;

/**
 * The songs of one genre, with the where and order of GenericContextMenu.newInstance_Genre, so
 * tapping row n plays the genre from song n.
 */
public class GenreActivity extends BaseActivity implements SongListAdapter.OnItemClickListener, SongListAdapter.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Key under which openGenre stores the genre and onCreate reads it back.
     */
    private static final String EXTRA_GENRE = "android.intent.extra.genre";
    private String genre;
    private SongListAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyView;

    /**
     * A null genre is stored as a missing extra, which onCreate turns into the unknown-genre list.
     */
    public static void openGenre(Context context, String genre) {
        context.startActivity(new Intent(context, GenreActivity.class).putExtra(EXTRA_GENRE, genre));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre);

        // Songs without a genre are stored with '', which GenresView lists as its own genre.
        genre = getIntent().getStringExtra(EXTRA_GENRE);
        if (genre == null) genre = "";
        setTitle(genre.isEmpty() ? getString(R.string.unknown_genre) : genre);

        // Starts with no cursor; onLoadFinished supplies one once the query finishes.
        adapter = new SongListAdapter(this, null);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(Tools.getSpaceItemDecorator(this));
        recyclerView.setAdapter(adapter);
        emptyView = findViewById(android.R.id.empty);

        // Loader id 0 is this screen's only loader; initLoader reuses a running loader after a
        // rotation instead of querying again.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onDatabaseContentChange() {
        // restartLoader drops the current loader and runs loadInBackground again, so edits made
        // elsewhere show up here.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                // Runs on the loader's background thread. The genre is a bound argument, so a name
                // with a quote such as Rock 'n' Roll needs no escaping; the title order must stay
                // equal to the one in onItemClick.
                return Query.select().from("SongsTable").where(Expr.col("song_genre").eq(Expr.bind(genre))).orderBy("song_title", Order.ASC).executeQuery(musicDatabase);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // Exactly one of the empty view and the list is visible, chosen from the new row count.
        boolean empty = adapter.getItemCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's hold on the cursor the loader is about to close.
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClick(ImageView shared, int position, long id) {
        // Must stay the list's where and order, so that position is the tapped song.
        AudioService.playNow(this, Query.select("song_path").from("SongsTable").where(Expr.col("song_genre").eq(Expr.bind())).orderBy("song_title", Order.ASC).toString(), new String[]{genre}, position, true);
        NowPlayingActivity.openIfNecessary(this, shared);
    }

    @Override
    public void onItemLongClick(ImageView shared, int position, long id) {
        Cursor c = adapter.getCursor();
        // moveToPosition returns false for a row the cursor no longer has, and then no menu opens.
        if (c.moveToPosition(position)) {
            SongContextMenu.newInstance(c).show(getSupportFragmentManager(), SongContextMenu.class.getSimpleName());
        }
    }
}
