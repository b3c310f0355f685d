/*
 * Base RecyclerView adapter whose rows come from a database Cursor. onBindViewHolder moves the
 * cursor to the row's position and hands it to the subclass's cursor-based bind method. A data set
 * observer and a content observer are registered on whichever cursor is current and moved across
 * by swapCursor, so either kind of change ends in notifyDataSetChanged. Subclasses that cache
 * column indexes refresh them by overriding swapCursor.
 */
package com.syterix.blazemusicplayer.adapters;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;

public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * Held weakly, so getContext returns null once the Context has been collected.
     */
    private WeakReference<Context> context;
    private Cursor cursor;
    private DataSetObserver dataSetObserver;
    private ContentObserver contentObserver;
    /**
     * When false, swapCursor skips its own notify calls, but the two observers still notify on
     * cursor changes.
     */
    private boolean autoNotify = true;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        this.context = new WeakReference<>(context);
        this.cursor = cursor;
        dataSetObserver = new NotifyingDataSetObserver();
        contentObserver = new ChangeObserver();

        // A null cursor is allowed: getItemCount then reports 0, and nothing is registered until
        // swapCursor receives a cursor.
        if (cursor != null) {
            cursor.registerDataSetObserver(dataSetObserver);
            cursor.registerContentObserver(contentObserver);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The subclass bind method reads whatever row the cursor is on, so the cursor must be
        // moved first; a failed move throws instead of binding a stale row.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("Could not move cursor to position " + position + " with size of " + cursor.getCount());
        }

        onBindViewHolder(holder, cursor);
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public int getItemCount() {
        if (cursor == null)
            return 0;

        // Any exception from getCount is swallowed, and the list then shows as empty.
        int count = 0; //Don't crash the player
        try {
            count = cursor.getCount();
        } catch (Exception ignored) {
        }
        return count;
    }

    public Context getContext() {
        return context.get();
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Unlike swapCursor, closes the replaced cursor. Nothing is closed when the same cursor is
     * passed, because swapCursor then returns null.
     */
    public void changeCursor(Cursor cursor) {
        Cursor oldCursor = swapCursor(cursor);
        if (oldCursor != null)
            oldCursor.close();
    }

    public Cursor swapCursor(Cursor cursor) {
        // Passing the current cursor again skips re-registration and notification, and the null
        // result tells the caller there is nothing to close.
        if (this.cursor == cursor) {
            return null;
        }
        Cursor oldCursor = this.cursor;
        // The observers move with the cursor, so the old cursor stops triggering refreshes.
        if (oldCursor != null) {
            if (dataSetObserver != null) oldCursor.unregisterDataSetObserver(dataSetObserver);
            if (contentObserver != null) oldCursor.unregisterContentObserver(contentObserver);
        }

        this.cursor = cursor;
        if (this.cursor != null) {
            if (dataSetObserver != null) this.cursor.registerDataSetObserver(dataSetObserver);
            if (contentObserver != null) this.cursor.registerContentObserver(contentObserver);
            if (autoNotify)
                notifyDataSetChanged();
        } else {
            if (autoNotify) {
                try {
                    // Switching to null removes the old rows, counted from the old cursor. If that
                    // count throws, a full refresh is used instead.
                    notifyItemRangeRemoved(0, oldCursor.getCount());
                } catch (Exception exception) {
                    notifyDataSetChanged();
                }
            }
        }

        return oldCursor;
    }

    public void setAutoNotify(boolean autoNotify) {
        this.autoNotify = autoNotify;
    }

    private class NotifyingDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            notifyDataSetChanged();
        }
    }


    private class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            // Handler() binds to the looper of the thread that builds the adapter, so onChange
            // runs on that thread, and that thread needs a Looper.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Both overloads end in a single notifyDataSetChanged, and the uri is ignored.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            notifyDataSetChanged();
        }
    }
}
