/*
 * Base fragment that inflates a layout holding a RecyclerView and an empty view, then shows one or
 * the other depending on whether the current adapter has items. The views are looked up in
 * onViewCreated, so the setters and getters work only after that.
 */
package com.syterix.blazemusicplayer.fragments;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syterix.blazemusicplayer.R;

public abstract class RecyclerViewFragment extends Fragment {
    private RecyclerView recyclerView;
    private View emptyView;

    /**
     * Shows the list when the adapter has at least one item, and the empty view otherwise,
     * including when there is no adapter at all.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (getAdapter() != null && getAdapter().getItemCount() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_view, container, false);
    }

    @CallSuper
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        emptyView = view.findViewById(android.R.id.empty);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Moves the observer from the old adapter to the new one, so only the current adapter changes
     * visibility. It then calls onChanged directly so visibility is correct at once, even for a
     * null adapter.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(dataObserver);
        }

        recyclerView.setAdapter(adapter);

        if (getAdapter() != null) {
            getAdapter().registerAdapterDataObserver(dataObserver);
        }

        dataObserver.onChanged();
    }

    public RecyclerView.Adapter getAdapter() {
        return recyclerView.getAdapter();
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * The view with id android.R.id.empty in the layout must be a TextView, or this cast throws.
     */
    public void setEmptyText(CharSequence text) {
        ((TextView) emptyView).setText(text);
    }
}
