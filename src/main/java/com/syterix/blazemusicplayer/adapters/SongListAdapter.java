/*
 * Cursor adapter for a song list. Each row is inflated from the single_song layout and filled from
 * the song_title, song_album_artist, song_duration, song_rating and song_art columns. Column
 * indexes are resolved per cursor, at construction and in swapCursor. Two preferences read in the
 * constructor decide whether ratings keep halves and whether art is loaded through Glide. Taps go
 * to an item click listener, while long presses and the overflow button go to a long-click
 * listener.
 */
package com.syterix.blazemusicplayer.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.Song;
import com.bumptech.glide.Glide;

public class SongListAdapter extends CursorRecyclerViewAdapter<SongListAdapter.ViewHolder> {
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;


    private LayoutInflater inflater;

    /**
     * Indexes into the current cursor, set by findColumns; a null cursor leaves the previous
     * values in place.
     */
    private int C_column;
    private int T_column;
    private int A_column;
    private int D_column;
    private int R_column;
    private boolean halfRating;
    private boolean showArt;

    public SongListAdapter(Context context, Cursor c) {
        super(context, c);
        inflater = LayoutInflater.from(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference stores the opposite sense, so it is negated. Both preferences are read
        // once, so a change applies only to a newly built adapter.
        halfRating = !preferences.getBoolean(context.getString(R.string.pref_disable_half_ratings), false);
        showArt = preferences.getBoolean(context.getString(R.string.pref_show_thumbnails), true);
        findColumns(c);
    }

    /**
     * getColumnIndex returns -1 for any of these columns the cursor lacks.
     */
    private void findColumns(Cursor c) {
        if (c != null) {
            C_column = c.getColumnIndex("song_art");
            T_column = c.getColumnIndex("song_title");
            A_column = c.getColumnIndex("song_album_artist");
            D_column = c.getColumnIndex("song_duration");
            R_column = c.getColumnIndex("song_rating");
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        findColumns(cursor);
        return super.swapCursor(cursor);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.single_song, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        holder.title.setText(cursor.getString(T_column));
        holder.artist.setText(cursor.getString(A_column));
        holder.duration.setText(Song.time_toString(cursor.getInt(D_column)));

        // With half ratings the stored float is shown as is; otherwise Math.round gives whole
        // stars, so 3.5 becomes 4 and 2.4 becomes 2.
        if (halfRating)
            holder.rating.setRating(cursor.getFloat(R_column));
        else
            holder.rating.setRating(Math.round(cursor.getFloat(R_column)));

        if (showArt) {
            // The song_art value is the Glide load source. Glide first shows a thumbnail at a
            // tenth of the size, and uses the art drawable while loading and on failure.
            Glide.with(holder.itemView.getContext()).load(cursor.getString(C_column)).crossFade().thumbnail(0.1f).placeholder(R.drawable.art).error(R.drawable.art).into(holder.art);
        } else
            holder.art.setVisibility(View.GONE);
    }

    public interface OnItemClickListener {
        void onItemClick(ImageView v, int position, long id);
    }

    public interface OnItemLongClickListener {
        /**
         * @param v        The image (make sure to check if it is visible first!)
         * @param position The position of the item in the adapter
         * @param id       The id of the item
         */
        void onItemLongClick(ImageView v, int position, long id);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView art;
        TextView title, artist, duration;
        RatingBar rating;

        public ViewHolder(View itemView) {
            super(itemView);

            art = (ImageView) itemView.findViewById(R.id.songArt);
            title = (TextView) itemView.findViewById(R.id.songTitle);
            artist = (TextView) itemView.findViewById(R.id.songArtist);
            duration = (TextView) itemView.findViewById(R.id.songDuration);
            rating = (RatingBar) itemView.findViewById(R.id.songRating);

            // The layout must contain the overflow button, because its click listener is set
            // without a null check.
            itemView.findViewById(R.id.overflow_menu_button).setOnClickListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The overflow button takes the long-click path. A plain tap passes art only when it
            // is visible and null otherwise, so the listener can tell when art is hidden.
            if (v.getId() == R.id.overflow_menu_button)
                onLongClick(v);
            else if (onItemClickListener != null)
                onItemClickListener.onItemClick(art.getVisibility() == View.VISIBLE ? art : null, getAdapterPosition(), getItemId());
        }

        @Override
        public boolean onLongClick(View v) {
            if (onItemLongClickListener != null) {
                // Here art is passed even when hidden, which is why the interface doc asks callers
                // to check visibility. The long press is consumed whenever a listener exists.
                onItemLongClickListener.onItemLongClick(art, getAdapterPosition(), getItemId());
                return true;
            } else
                return false;
        }
    }
}
