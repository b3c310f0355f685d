/*
 * Shows two swipeable tabs of songs from SongsTable: the 25 highest-rated songs with a rating
 * above zero, and the songs marked as loved. Each tab is a RefreshableFragment whose getCursor
 * query feeds a SongListAdapter. A tap passes AudioService.playNow a matching song_path query as
 * SQL text, together with the tapped position, then opens the now-playing screen. A long press
 * opens a context menu for that cursor row. FavouritesAdapter maps pager pages 0 and 1 to the two
 * fragments and their titles.
 */
package com.syterix.blazemusicplayer.activities;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.Song;
import com.syterix.blazemusicplayer.adapters.CursorRecyclerViewAdapter;
import com.syterix.blazemusicplayer.adapters.SongListAdapter;
import com.syterix.blazemusicplayer.fragments.RefreshableFragment;
import com.syterix.blazemusicplayer.fragments.SongContextMenu;
import com.syterix.blazemusicplayer.services.AudioService;
import com.syterix.blazemusicplayer.utilities.Tools;
import com.syterix.sql.Expr;
import com.syterix.sql.Order;
import com.syterix.sql.Query;

public class FavouritesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourites);
        ViewPager mViewPager = (ViewPager) findViewById(R.id.view_pager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        mViewPager.setAdapter(new FavouritesAdapter(getSupportFragmentManager()));
        // Unselected tab text is white at alpha 178 of 255 (about 70%), and the selected tab's
        // text is fully white.
        tabLayout.setTabTextColors(Color.argb(178, 255, 255, 255), Color.WHITE);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Links the tabs to the pager, which takes the tab titles from getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_favourites, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // action_settings is consumed without doing anything else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static class TopRatedFragment extends RefreshableFragment implements SongListAdapter.OnItemClickListener, SongListAdapter.OnItemLongClickListener {
        public TopRatedFragment() {

        }

        /**
         * Stores the one-based section number under "section_number" in the arguments.
         */
        public static TopRatedFragment newInstance(int sectionNumber) {
            TopRatedFragment fragment = new TopRatedFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            SongListAdapter songListAdapter = new SongListAdapter(getContext(), null);
            songListAdapter.setOnItemClickListener(this);
            songListAdapter.setOnItemLongClickListener(this);
            setAdapter(songListAdapter);
            setLayoutManager(new LinearLayoutManager(getContext()));
            getRecyclerView().addItemDecoration(Tools.getSpaceItemDecorator(getContext()));
            // Shown when the query returns no rows.
            setEmptyText("No Tracks rated yet.");
        }

        @Override
        public Cursor getCursor() {
            // Rated songs only, best first, at most 25 rows.
            return Query.select().from("SongsTable").where(Expr.col("song_rating").gt(0)).orderBy("song_rating", Order.DESC).limit(25).executeQuery(getDatabase());
        }

        @Override
        public void onItemClick(ImageView shared, int position, long songId) {
            // Rebuilds the shown selection with only song_path, limited to the adapter's current
            // row count, so a list position is the same index in the play queue. For example, with
            // 12 rated songs shown, tapping row 3 starts at the fourth of those 12 paths.
            AudioService.playNow(getContext(), Query.select("song_path").from("SongsTable").where(Expr.col("song_rating").gt(0)).orderBy("song_rating", Order.DESC).limit(getAdapter().getItemCount()).toString(), null, position, true);
            NowPlayingActivity.openIfNecessary(getActivity(), shared);
        }

        @Override
        public void onItemLongClick(ImageView shared, int position, long songId) {
            // SongContextMenu gets the cursor moved to the pressed row. Nothing is shown if that
            // position cannot be reached.
            Cursor cursor = ((CursorRecyclerViewAdapter) getAdapter()).getCursor();
            if (cursor.moveToPosition(position)) {
                SongContextMenu.newInstance(cursor).show(getFragmentManager(), SongContextMenu.class.getSimpleName());
            }
        }
    }

    public static class LovedSongsFragment extends RefreshableFragment implements SongListAdapter.OnItemClickListener, SongListAdapter.OnItemLongClickListener {
        public LovedSongsFragment() {
        }

        public static LovedSongsFragment newInstance(int sectionNumber) {
            LovedSongsFragment fragment = new LovedSongsFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Unlike TopRatedFragment, this one uses getActivity as the context.
            SongListAdapter songListAdapter = new SongListAdapter(getActivity(), null);
            songListAdapter.setOnItemClickListener(this);
            songListAdapter.setOnItemLongClickListener(this);
            setAdapter(songListAdapter);
            setLayoutManager(new LinearLayoutManager(getActivity()));
            getRecyclerView().addItemDecoration(Tools.getSpaceItemDecorator(getContext()));
            setEmptyText("No Loved Songs Added");
        }

        @Override
        public Cursor getCursor() {
            // Songs whose song_love column equals Song.LOVE, with no sort order and no row limit.
            return Query.select().from("SongsTable").where(Expr.col("song_love").eq(Song.LOVE)).executeQuery(getDatabase());
        }

        @Override
        public void onItemClick(ImageView shared, int position, long songId) {
            // Uses the same filter as getCursor, selecting only song_path, and passes the tapped
            // position as the starting point in that list.
            AudioService.playNow(getContext(), Query.select("song_path").from("SongsTable").where(Expr.col("song_love").eq(Song.LOVE)).toString(), null, position, true);
            NowPlayingActivity.openIfNecessary(getActivity(), shared);
        }

        @Override
        public void onItemLongClick(ImageView shared, int position, long songId) {
            Cursor cursor = ((CursorRecyclerViewAdapter) getAdapter()).getCursor();
            if (cursor.moveToPosition(position)) {
                SongContextMenu.newInstance(cursor).show(getFragmentManager(), SongContextMenu.class.getSimpleName());
            }
        }
    }

    public class FavouritesAdapter extends FragmentPagerAdapter {

        public FavouritesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public RefreshableFragment getItem(int position) {
            // Positions other than 0 and 1 return null, and getCount of 2 keeps the pager to these
            // two.
            RefreshableFragment fragment = null;
            switch (position) {
                case 0:
                    // The section number is the page position plus one.
                    fragment = TopRatedFragment.newInstance(position + 1);
                    break;
                case 1:
                    fragment = LovedSongsFragment.newInstance(position + 1);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence pageTitle = null;
            switch (position) {
                case 0:
                    pageTitle = getString(R.string.title_favourites_top_rated);
                    break;
                case 1:
                    pageTitle = getString(R.string.title_favourites_loved);
            }
            // Any other position falls back to the superclass title.
            return pageTitle != null ? pageTitle : super.getPageTitle(position);
        }

    }
}
