/*
 * Maps cursor columns onto views by id. Each entry of the from list (a column name, or a group of
 * names in the String[][] form) pairs with the view id at the same index in to. Column indexes are
 * looked up into columnIndexes at construction and again on every swapCursor, and each row bind
 * uses them. For each view, an optional ViewBinder gets the first chance to fill it; otherwise the
 * columns' string values are appended into it as a TextView. Row taps, long presses and the
 * overflow button are routed to the click and long-click listeners.
 */
package com.syterix.blazemusicplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syterix.blazemusicplayer.R;

import java.lang.reflect.ParameterizedType;

public class SimpleCursorAdapter extends CursorRecyclerViewAdapter<SimpleCursorAdapter.ViewHolder> {
    private LayoutInflater inflater;
    /**
     * Each constructor sets only one of from and from2; findColumns(Cursor) uses from when it is
     * non-null and from2 otherwise.
     */
    private String[] from;
    private String[][] from2;
    private int[] to;
    /**
     * Holds one int array per view in to: a single index for the String[] form, or one index per
     * name for String[][]. getColumnIndex gives -1 for a column the cursor lacks.
     */
    private int[][] columnIndexes;
    private int layout;

    private ViewBinder viewBinder;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public SimpleCursorAdapter(Context context, Cursor cursor, String from) {
        this(context, cursor, R.layout.single_list_item, new String[]{from}, new int[]{android.R.id.text1});
    }

    public SimpleCursorAdapter(Context context, Cursor cursor, String from1, String from2) {
        this(context, cursor, R.layout.single_two_line_list_item, new String[]{from1, from2}, new int[]{android.R.id.text1, android.R.id.text2});
    }

    public SimpleCursorAdapter(Context context, Cursor cursor, @LayoutRes int layout, String[] from, int[] to) {
        super(context, cursor);
        this.inflater = LayoutInflater.from(context);
        this.layout = layout;
        this.from = from;
        this.findColumns(cursor, from);
        this.to = to;
    }

    public SimpleCursorAdapter(Context context, Cursor cursor, @LayoutRes int layout, String[][] from, int[] to) {
        super(context, cursor);
        this.inflater = LayoutInflater.from(context);
        this.layout = layout;
        this.from2 = from;
        this.findColumns(cursor, from);
        this.to = to;
    }

    private void findColumns(Cursor c, String[] from) {
        if (c != null) {
            // Once created, the outer array is kept across cursors, and only its entries are
            // rebuilt. For example, from {"title","artist"} on a cursor with those columns at 1
            // and 2 gives {{1},{2}}.
            if (columnIndexes == null)
                columnIndexes = new int[from.length][];

            for (int x = 0; x < from.length; x++)
                columnIndexes[x] = new int[]{c.getColumnIndex(from[x])};
        } else
            columnIndexes = null;
    }

    private void findColumns(Cursor c, String[][] from) {
        if (c != null) {
            if (columnIndexes == null)
                columnIndexes = new int[from.length][];

            for (int x = 0; x < from.length; x++) {
                columnIndexes[x] = new int[from[x].length];
                // For example, from2 {{"first","last"}} with those columns at 3 and 4 gives
                // {{3,4}}, so both values end up appended into one view.
                for (int y = 0; y < from[x].length; y++)
                    columnIndexes[x][y] = c.getColumnIndex(from[x][y]);
            }
        } else
            columnIndexes = null;
    }

    private void findColumns(Cursor c) {
        if (from != null)
            findColumns(c, from);
        else
            findColumns(c, from2);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Indexes are recomputed before the base swap notifies, so rebinding reads the new
        // cursor's columns; a null cursor clears them to null.
        findColumns(cursor);
        return super.swapCursor(cursor);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every holder gets the same to ids, so view x in any holder pairs with columnIndexes[x].
        return new ViewHolder(inflater.inflate(layout, parent, false), to);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        // A view that has no binder, or whose binder returns false, must be a TextView, because
        // getView casts it to TextView.
        for (int x = 0; x < holder.getSize(); x++) {
            //noinspection unchecked
            if (viewBinder == null || !viewBinder.setViewValue(holder.getView(x), cursor, columnIndexes[x]))
                bindTextView(holder.getView(TextView.class, x), cursor, columnIndexes[x]);
        }
    }

    private void bindTextView(TextView textView, Cursor cursor, int[] columnIndexes) {
        // Cleared first because holders are recycled and append() would otherwise add to the
        // previous row's text. A NULL column adds nothing.
        textView.setText("");
        for (int index : columnIndexes)
            if (!cursor.isNull(index))
                textView.append(cursor.getString(index));
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    /**
     * The binder is called for every view in the row, whatever its class, along with that view's
     * column indexes.
     */
    public void setViewBinder(ViewBinder<? extends View> viewBinder) {
        this.viewBinder = viewBinder;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private View[] views;

        public ViewHolder(View itemView, int[] viewIds) {
            super(itemView);
            views = new View[viewIds.length];
            for (int x = 0; x < viewIds.length; x++)
                views[x] = itemView.findViewById(viewIds[x]);

            // The overflow button is optional here. It is hidden when no long-click listener
            // exists at the moment the holder is built, so setOnItemLongClickListener must be
            // called before holders are created for the button to show.
            ImageButton button = (ImageButton) itemView.findViewById(R.id.overflow_menu_button);
            if (button != null) {
                button.setOnClickListener(this);
                if (onItemLongClickListener == null)
                    button.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public View getView(int index) {
            return getView(View.class, index);
        }

        public <T extends View> T getView(Class<T> viewClass, int index) {
            // Class.cast throws ClassCastException for a view of another class; a view id missing
            // from the layout yields null, which casts without error.
            return viewClass.cast(views[index]);
        }

        public int getSize() {
            return views.length;
        }

        @Override
        public void onClick(View v) {
            // A tap on the overflow button acts as a long click. Other taps go to the item click
            // listener with the holder's current adapter position and item id.
            if (v.getId() == R.id.overflow_menu_button)
                onLongClick(v);
            else if (onItemClickListener != null)
                onItemClickListener.onItemClick(v, getAdapterPosition(), getItemId());
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false when no listener is set, so the long press is not consumed.
            return (onItemLongClickListener != null) && onItemLongClickListener.onItemLongClick(v, getAdapterPosition(), getItemId());
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position, long id);
    }

    public static abstract class ViewBinder<V extends View> {
        /**
         * @param view      The view
         * @param cursor    The cursor
         * @param columnIds The index of each column bound to this view
         * @return True if the value is bound to the view, false to continue with default binding
         */
        public abstract boolean setViewValue(V view, Cursor cursor, int[] columnIds);

        /**
         * Reads the first type argument of this object's direct generic superclass; for example,
         * new SimpleViewBinder<ImageView>(){...} returns ImageView.class.
         */
        public Class<V> getType() {
            //noinspection unchecked
            return (Class<V>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        }
    }

    public static abstract class SimpleViewBinder<V extends View> extends ViewBinder<V> {

        /**
         * @param view      The view
         * @param cursor    The cursor
         * @param columnIds The index of each column bound to this view - only the first one is used
         * @return True if the value is bound to the view, false to continue with default binding
         */
        @Override
        public boolean setViewValue(V view, Cursor cursor, int[] columnIds) {
            return setViewValue(view, cursor, columnIds[0]);
        }

        /**
         * @param view        The view
         * @param cursor      The cursor
         * @param columnIndex The column's index
         * @return True if the value is bound to the view, false to continue with default binding
         */
        public abstract boolean setViewValue(V view, Cursor cursor, int columnIndex);
    }
}
