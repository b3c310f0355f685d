/*
 * Base list fragment that loads its data through a CursorLoader and reloads it when a local
 * broadcast with action action_data_set_changed arrives. The loader id is the section number in
 * the arguments, so ARG_SECTION_NUMBER must be set before the view is created. Subclasses supply
 * the data through getCursor, which runs on the loader's background thread. They must also set a
 * CursorRecyclerViewAdapter, because load results are swapped into it.
 */
package com.syterix.blazemusicplayer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.syterix.blazemusicplayer.MusicDatabase;
import com.syterix.blazemusicplayer.activities.BaseActivity;
import com.syterix.blazemusicplayer.adapters.CursorRecyclerViewAdapter;

public abstract class RefreshableFragment extends RecyclerViewFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    protected static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Registered in onViewCreated and removed in onDestroyView, so it listens only while the view
     * exists.
     */
    private final BroadcastReceiver databaseChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onDatabaseContentChange();
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initLoader reuses an existing loader with this id, so after the view is recreated the
        // last result can be delivered again without a new load.
        getLoaderManager().initLoader(getArguments().getInt(ARG_SECTION_NUMBER), null, this);
        getRecyclerView().setHasFixedSize(hasFixedSize());
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(databaseChange,
                new IntentFilter("action_data_set_changed"));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(databaseChange);
    }

    protected boolean hasFixedSize() {
        return true;
    }

    /**
     * Works only when the hosting activity is a BaseActivity.
     */
    public final MusicDatabase getDatabase() {
        return ((BaseActivity) getActivity()).musicDatabase;
    }

    /**
     * restartLoader drops the current load and runs getCursor again.
     */
    public final void onDatabaseContentChange() {
        getLoaderManager().restartLoader(getArguments().getInt(ARG_SECTION_NUMBER), null, this);
    }

    /**
     * Used to get a cursor with the current fragment page.
     * @return cursor for this fragment
     */
    public abstract Cursor getCursor();

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only loadInBackground is overridden, so the data comes from getCursor rather than a
        // content URI.
        return new CursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                return getCursor();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((CursorRecyclerViewAdapter) getAdapter()).swapCursor(data);
    }

    /**
     * Clears the adapter's cursor when the loader's data is no longer valid.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CursorRecyclerViewAdapter) getAdapter()).swapCursor(null);
    }
}
