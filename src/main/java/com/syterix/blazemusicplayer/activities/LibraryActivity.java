/*
 * Presents the music library as swipeable tabs of lists (albums, songs, artists, album artists,
 * genres), with the set of tabs read from default shared preferences when the pager adapter is
 * built. Each tab is a LibraryFragment subclass that builds a query with the Query builder over
 * one table or view, filtered by the current search text and ordered by a column and direction
 * kept in the fragment's argument Bundle. That Bundle is copied into the saved state and merged
 * back in onCreate, so the sort choice survives recreation while the search text does not. The
 * sort dialog and search box both store new state first and then call onDatabaseContentChange.
 * Playback actions pass AudioService a SQL string that selects song paths, usually right after
 * clearing its queue.
 */
package com.syterix.blazemusicplayer.activities;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.adapters.CursorRecyclerViewAdapter;
import com.syterix.blazemusicplayer.adapters.SimpleCursorAdapter;
import com.syterix.blazemusicplayer.adapters.SongListAdapter;
import com.syterix.blazemusicplayer.fragments.AlbumContextMenu;
import com.syterix.blazemusicplayer.fragments.ArtistContextMenu;
import com.syterix.blazemusicplayer.fragments.GenericContextMenu;
import com.syterix.blazemusicplayer.fragments.RefreshableFragment;
import com.syterix.blazemusicplayer.fragments.SongContextMenu;
import com.syterix.blazemusicplayer.services.AudioService;
import com.syterix.blazemusicplayer.utilities.Tools;
import com.syterix.sql.Core;
import com.syterix.sql.Expr;
import com.syterix.sql.Order;
import com.syterix.sql.Query;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the pager, its tabs and the shuffle button, and handles the activity-level menu (play all,
 * shuffle all, settings, exit); per-tab search and sort items come from the fragments.
 */
public class LibraryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is set on the pager before setupWithViewPager runs, so the tab layout can
        // build its tabs from getPageTitle right away.
        setContentView(R.layout.activity_library);

        ViewPager libraryPager = (ViewPager) findViewById(R.id.view_pager);
        libraryPager.setAdapter(new LibraryAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);

        // Both the tab layout and the button are null-checked, so a layout variant that lacks
        // either still opens without a crash.
        if(tabLayout != null) {
            // Unselected tabs use white at alpha 178 of 255 (about 70% opacity); the selected tab
            // is opaque white.
            tabLayout.setTabTextColors(Color.argb(178, 255, 255, 255), Color.WHITE);
            tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.setupWithViewPager(libraryPager);
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        if(fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //shuffle all
                    AudioService.clearQueue(LibraryActivity.this);
                    // Same query as the Shuffle all menu item: every song_path from SongsTable in
                    // random order, queued after the old queue is cleared.
                    AudioService.playNow(LibraryActivity.this, Query.select("song_path").from("SongsTable").orderBy(Core.random()).toString(), null, 0, false);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_library, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_play_all) {
            AudioService.clearQueue(this);
            // Play all orders by song_title ascending, so playback follows the default order of
            // the songs tab.
            AudioService.playNow(this, Query.select("song_path").from("SongsTable").orderBy("song_title", Order.ASC).toString(), null, 0, false);
            return true;
        } else if (id == R.id.action_shuffle_all) {
            AudioService.clearQueue(this);
            AudioService.playNow(this, Query.select("song_path").from("SongsTable").orderBy(Core.random()).toString(), null, 0, false);
            return true;
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (id == R.id.action_exit) {
            // The audio service is stopped before the activity finishes, so Exit also ends
            // playback, not just this screen.
            stopService(new Intent(this, AudioService.class));
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps tab positions to page codes through the pages list. FragmentStatePagerAdapter can
     * destroy off-screen pages and recreate them through getItem.
     */
    public class LibraryAdapter extends FragmentStatePagerAdapter {

        /**
         * Page codes: 0 albums, 1 songs, 2 artists, 3 album artists, 4 genres. A page's position
         * in this list is its tab position. fillAdaptor adds the pages the settings show.
         */
        private List<Integer> pages = new ArrayList<>();

        public LibraryAdapter(FragmentManager fm) {
            super(fm);
            fillAdaptor();
        }

        /**
         * Each preference defaults to true, so with no saved settings all five tabs appear in
         * fixed order. Hidden pages are skipped, so positions close up: with songs and genres
         * hidden, pages is [0, 2, 3] and tab 1 shows artists. The method appends without clearing,
         * so each call adds to what is already in the list.
         */
        public void fillAdaptor() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LibraryActivity.this);

            if (preferences.getBoolean(getString(R.string.pref_show_albums), true))
                pages.add(0);

            if (preferences.getBoolean(getString(R.string.pref_show_songs), true))
                pages.add(1);

            if (preferences.getBoolean(getString(R.string.pref_show_artists), true))
                pages.add(2);

            if (preferences.getBoolean(getString(R.string.pref_show_album_artists), true))
                pages.add(3);

            if (preferences.getBoolean(getString(R.string.pref_show_genres), true))
                pages.add(4);
        }

        @Override
        public Fragment getItem(int position) {
            LibraryFragment fragment = null;
            // The switch looks at the page code, not the tab position. The section number passed
            // on is code + 1, so a tab always gets the same number wherever it sits. For example,
            // with songs hidden, position 1 holds code 2 and yields an ArtistsFragment with
            // section number 3.
            switch (pages.get(position)) {
                case 0:
                    fragment = AlbumsFragment.newInstance(pages.get(position) + 1);
                    break;
                case 1:
                    fragment = SongsFragment.newInstance(pages.get(position) + 1);
                    break;
                case 2:
                    fragment = ArtistsFragment.newInstance(pages.get(position) + 1);
                    break;
                case 3:
                    fragment = AlbumArtistsFragment.newInstance(pages.get(position) + 1);
                    break;
                case 4:
                    fragment = GenresFragment.newInstance(pages.get(position) + 1);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are also picked by page code. A code with no case falls through to the
            // superclass default.
            switch (pages.get(position)) {
                case 0:
                    return getString(R.string.title_tab_albums);
                case 1:
                    return getString(R.string.title_tab_songs);
                case 2:
                    return getString(R.string.title_tab_artists);
                case 3:
                    return getString(R.string.title_tab_album_artists);
                case 4:
                    return getString(R.string.title_tab_genres);
                case 5:
                    return getString(R.string.title_tab_folders);
            }
            return super.getPageTitle(position);
        }
    }

    /**
     * A flat song list. A tap queues the whole list as shown, so playback order matches the
     * screen.
     */
    public static class SongsFragment extends LibraryFragment implements SongListAdapter.OnItemClickListener, SongListAdapter.OnItemLongClickListener {

        public static SongsFragment newInstance(int sectionNumber) {
            SongsFragment fragment = new SongsFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The adapter starts with no cursor; rows come from getCursor.
            SongListAdapter adapter = new SongListAdapter(getContext(), null);
            adapter.setOnItemClickListener(this);
            adapter.setOnItemLongClickListener(this);
            setAdapter(adapter);

            setLayoutManager(new LinearLayoutManager(getContext()));
        }

        @Override
        public int getSortingOptions() {
            return R.array.song_sorting_options;
        }

        /**
         * Sort entries come in pairs on one column: even indexes sort ascending, odd ones
         * descending. For example, choice 7 gives song_rating, and 7 % 2 = 1 makes it descending.
         * An index outside 0 to 9 stores a null column. Bundle.getString with a default then
         * returns "song_title", so such a choice sorts by title.
         */
        @Override
        public void sort(int choice) {
            String column = null;
            switch (choice) {
                case 0:
                    //no break
                case 1:
                    column = "song_title";
                    break;
                case 2:
                    //no break
                case 3:
                    column = "song_album";
                    break;
                case 4:
                    //no break
                case 5:
                    column = "song_album_artist";
                    break;
                case 6:
                    //no break
                case 7:
                    column = "song_rating";
                    break;
                case 8:
                    //no break
                case 9:
                    column = "song_times_played";
                    break;
            }

            // Sort state lives in the arguments Bundle so that onSaveInstanceState in
            // LibraryFragment carries it across recreation.
            getArguments().putString(SORT_COLUMN, column);
            getArguments().putBoolean(IS_ASCENDING, choice % 2 == 0);
        }

        @Override
        public Cursor getCursor() {
            // A null filter is treated as the empty string. The ORDER BY column and direction are
            // read with defaults (song_title, ascending) until sort has stored a choice.
            return Query.select().from("SongsTable")
                    .where(Expr.col("song_title").contains(filter == null ? "" : filter))
                    .orderBy(getArguments().getString(SORT_COLUMN, "song_title"), getArguments().getBoolean(IS_ASCENDING, true) ? Order.ASC : Order.DESC)
                    .executeQuery(getDatabase());
        }

        @Override
        public void onItemClick(ImageView imageView, int position, long id) {
            // Rebuilds the getCursor query with the same filter and order, but selects only
            // song_path and passes it as a SQL string. The tapped position then points to the same
            // song in the queue it indexes in the list. The queue is not cleared here.
            AudioService.playNow(getContext(), Query.select("song_path").from("SongsTable")
                    .where(Expr.col("song_title").contains(filter == null ? "" : filter))
                    .orderBy(getArguments().getString(SORT_COLUMN, "song_title"), getArguments().getBoolean(IS_ASCENDING, true) ? Order.ASC : Order.DESC).toString(), null, position, true);
            // The adapter passes the cover only while it is visible; hidden covers come as null.
            NowPlayingActivity.openIfNecessary(getActivity(), imageView);
        }

        @Override
        public void onItemLongClick(ImageView imageView, int position, long id) {
            // Moves the adapter's own cursor to the pressed row before SongContextMenu reads it.
            // If the row no longer exists, the long press does nothing.
            Cursor cursor = ((CursorRecyclerViewAdapter) getAdapter()).getCursor();
            if (cursor.moveToPosition(position))
                SongContextMenu.newInstance(cursor).show(getFragmentManager(), SongContextMenu.class.getSimpleName());
        }
    }

    /**
     * A grid of albums from AlbumsView. The search text matches either the album title or the
     * album artist.
     */
    public static class AlbumsFragment extends LibraryFragment implements SimpleCursorAdapter.OnItemClickListener, SimpleCursorAdapter.OnItemLongClickListener {

        public static AlbumsFragment newInstance(int sectionNumber) {
            AlbumsFragment fragment = new AlbumsFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Columns and view ids pair up by index: album_art to the cover, album_title to the
            // title and album_artist to the artist. AlbumBinder only handles the cover.
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), null, R.layout.single_album, new String[]{"album_art", "album_title", "album_artist"}, new int[]{R.id.album_Cover, R.id.album_Title, R.id.album_Artist});
            adapter.setViewBinder(new AlbumBinder());
            adapter.setOnItemClickListener(this);
            adapter.setOnItemLongClickListener(this);
            setAdapter(adapter);

            setLayoutManager(Tools.getGridLayoutManager(getActivity()));
            getRecyclerView().addItemDecoration(Tools.getGridSpaceItemDecorator(10));
        }

        @Override
        public int getSortingOptions() {
            return R.array.album_sorting_options;
        }

        /**
         * Same pairing as the songs tab over four album columns: even choices ascend, odd ones
         * descend. An index above 7 stores null, and reading it back falls to the "album_title"
         * default.
         */
        @Override
        public void sort(int choice) {
            String column = null;
            switch (choice) {
                case 0:
                    //no break
                case 1:
                    column = "album_title";
                    break;
                case 2:
                    //no break
                case 3:
                    column = "album_artist";
                    break;
                case 4:
                    //no break
                case 5:
                    column = "album_genre";
                    break;
                case 6:
                    //no break
                case 7:
                    column = "album_year";
                    break;
            }

            getArguments().putString(SORT_COLUMN, column);
            getArguments().putBoolean(IS_ASCENDING, choice % 2 == 0);
        }

        @Override
        public Cursor getCursor() {
            return Query.select().from("AlbumsView")
                    .where(Expr.col("album_title").contains(filter == null ? "" : filter)
                            .or().col("album_artist").contains(filter == null ? "" : filter))
                    .orderBy(getArguments().getString(SORT_COLUMN, "album_title"), getArguments().getBoolean(IS_ASCENDING, true) ? Order.ASC : Order.DESC)
                    .executeQuery(getDatabase());
        }

        @Override
        public void onItemClick(View view, int position, long id) {
            Cursor cursor = ((CursorRecyclerViewAdapter) getAdapter()).getCursor();
            // Opens AlbumActivity with the album title and artist in MediaStore extras. The scene
            // transition pairs this row's cover view with the shared-element name from the string
            // resource, so the cover can animate into the new screen.
            if (cursor.moveToPosition(position))
                ActivityCompat.startActivity(
                        getActivity(),
                        new Intent(getContext(), AlbumActivity.class)
                                .putExtra(MediaStore.EXTRA_MEDIA_ALBUM, cursor.getString(cursor.getColumnIndex("album_title")))
                                .putExtra(MediaStore.EXTRA_MEDIA_ARTIST, cursor.getString(cursor.getColumnIndex("album_artist"))),
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                                getActivity(),
                                view.findViewById(R.id.album_Cover),
                                getString(R.string.album_activity_album_art)).toBundle());

        }

        @Override
        public boolean onItemLongClick(View view, int position, long id) {
            Cursor cursor = ((CursorRecyclerViewAdapter) getAdapter()).getCursor();
            if (cursor.moveToPosition(position))
                AlbumContextMenu.newInstance(cursor).show(getFragmentManager(), AlbumContextMenu.class.getSimpleName());
            // Returns true even when the row is missing, so the long press always counts as
            // consumed.
            return true;
        }

        /**
         * Loads the album art path with Glide for the cover view only. The placeholder and error
         * image are the same drawable, and thumbnail(0.5f) shows a half-size load first. The
         * binder returns true only for the cover and false for the title and artist views.
         */
        private class AlbumBinder extends SimpleCursorAdapter.SimpleViewBinder<View> {

            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                switch (view.getId()) {
                    case R.id.album_Cover:
                        Glide
                                .with(AlbumsFragment.this)
                                .load(cursor.getString(columnIndex))
                                .placeholder(R.drawable.art)
                                .error(R.drawable.art)
                                .thumbnail(0.5f)
                                .crossFade()
                                .into((ImageView) view);
                        return true;
                }
                return false;
            }
        }
    }


    /**
     * A list of artists from ArtistsView. Tap opens the artist screen; long press opens the artist
     * context menu.
     */
    public static class ArtistsFragment extends LibraryFragment implements SimpleCursorAdapter.OnItemClickListener, SimpleCursorAdapter.OnItemLongClickListener {

        public static ArtistsFragment newInstance(int sectionNumber) {
            ArtistsFragment fragment = new ArtistsFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // A two-column adapter for artist_name and artist_song_nos. ArtistBinder picks its
            // format by android.R.id.text1 and text2.
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(), null, "artist_name", "artist_song_nos");
            adapter.setViewBinder(new ArtistBinder());
            adapter.setOnItemClickListener(this);
            adapter.setOnItemLongClickListener(this);
            setAdapter(adapter);

            setLayoutManager(new LinearLayoutManager(getContext()));
        }

        @Override
        public int getSortingOptions() {
            return R.array.artist_sorting_options;
        }

        @Override
        public void sort(int choice) {
            // Choices 0 and 1 sort by name, 2 and 3 by song count; the parity of the choice sets
            // the direction.
            String column = null;
            switch (choice) {
                case 0:
                    //no break
                case 1:
                    column = "artist_name";
                    break;
                case 2:
                    //no break
                case 3:
                    column = "artist_song_nos";
                    break;
            }

            getArguments().putString(SORT_COLUMN, column);
            getArguments().putBoolean(IS_ASCENDING, choice % 2 == 0);
        }

        @Override
        public Cursor getCursor() {
            return Query.select(true).from("ArtistsView")
                    .where(Expr.col("artist_name").contains(filter == null ? "" : filter))
                    .orderBy(getArguments().getString(SORT_COLUMN, "artist_name"), getArguments().getBoolean(IS_ASCENDING, true) ? Order.ASC : Order.DESC)
                    .executeQuery(getDatabase());
        }

        @Override
        public void onItemClick(View view, int position, long id) {
            Cursor cursor = ((CursorRecyclerViewAdapter) getAdapter()).getCursor();
            // If the cursor can't reach the row, for example because the data changed under the
            // list, the fragment asks for a refresh instead of opening a stale entry.
            if (cursor.moveToPosition(position))
                ArtistActivity.openArtist(getActivity(), cursor.getString(cursor.getColumnIndex("artist_name")));
            else
                onDatabaseContentChange();

        }

        @Override
        public boolean onItemLongClick(View view, int position, long id) {
            Cursor cursor = ((CursorRecyclerViewAdapter) getAdapter()).getCursor();
            // Unlike the albums tab, this menu goes on the child fragment manager, and it gets
            // only the artist name and the false flag, not the cursor.
            if (cursor.moveToPosition(position))
                ArtistContextMenu.newInstance(cursor.getString(cursor.getColumnIndex("artist_name")), false).show(getChildFragmentManager(), ArtistContextMenu.class.getSimpleName());
            else
                onDatabaseContentChange();
            return true;
        }

        /**
         * An empty or null name shows the unknown-artist string. The count uses the song_count
         * plural with songNos as both quantity and format argument, so 1 picks the singular form
         * and 12 the plural form with 12 filled in. Every branch returns true, including views
         * with neither id.
         */
        private class ArtistBinder extends SimpleCursorAdapter.SimpleViewBinder<TextView> {

            @Override
            public boolean setViewValue(TextView view, Cursor cursor, int columnIndex) {
                switch (view.getId()) {
                    case android.R.id.text1:
                        String s = cursor.getString(columnIndex);
                        if (TextUtils.isEmpty(s))
                            s = getString(R.string.unknown_artist);
                        view.setText(s);
                        return true;
                    case android.R.id.text2:
                        int songNos = cursor.getInt(columnIndex);
                        view.setText(getResources().getQuantityString(R.plurals.song_count, songNos, songNos));
                        return true;
                }
                return true;
            }
        }
    }

    /**
     * A list of album artists from AlbumArtistsView. Its adapter takes column groups rather than
     * single columns, so one row line can combine two counts.
     */
    public static class AlbumArtistsFragment extends LibraryFragment implements SimpleCursorAdapter.OnItemClickListener, SimpleCursorAdapter.OnItemLongClickListener {

        public static AlbumArtistsFragment newInstance(int sectionNumber) {
            AlbumArtistsFragment fragment = new AlbumArtistsFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The first group, one column, binds to text1. The second group, album count and song
            // count, binds to text2. AlbumArtistBinder tells them apart by group size.
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(), null, R.layout.single_two_line_list_item, new String[][]{{"album_artist_name"}, {"album_artist_album_nos", "album_artist_song_nos"}}, new int[]{android.R.id.text1, android.R.id.text2});
            adapter.setViewBinder(new AlbumArtistBinder());
            adapter.setOnItemClickListener(this);
            adapter.setOnItemLongClickListener(this);
            setAdapter(adapter);

            setLayoutManager(new LinearLayoutManager(getContext()));
        }

        @Override
        public int getSortingOptions() {
            return R.array.album_artist_sorting_options;
        }

        @Override
        public void sort(int choice) {
            // Only one column is offered, so the choice sets only the direction: even ascends, odd
            // descends.
            String column = "album_artist_name";
            getArguments().putString(SORT_COLUMN, column);
            getArguments().putBoolean(IS_ASCENDING, choice % 2 == 0);
        }

        @Override
        public Cursor getCursor() {

            return Query.select().from("AlbumArtistsView")
                    .where(Expr.col("album_artist_name").contains(filter == null ? "" : filter))
                    .orderBy(getArguments().getString(SORT_COLUMN, "album_artist_name"), getArguments().getBoolean(IS_ASCENDING, true) ? Order.ASC : Order.DESC)
                    .executeQuery(getDatabase());
        }

        @Override
        public void onItemClick(View view, int position, long id) {
            Cursor cursor = ((CursorRecyclerViewAdapter) getAdapter()).getCursor();
            if (cursor.moveToPosition(position))
                ArtistActivity.openAlbumArtist(getActivity(), cursor.getString(cursor.getColumnIndex("album_artist_name")));
            else
                onDatabaseContentChange();

        }

        @Override
        public boolean onItemLongClick(View view, int position, long id) {
            Cursor cursor = ((CursorRecyclerViewAdapter) getAdapter()).getCursor();
            // Passes true where ArtistsFragment passes false, with the name read from
            // album_artist_name.
            if (cursor.moveToPosition(position))
                ArtistContextMenu.newInstance(cursor.getString(cursor.getColumnIndex("album_artist_name")), true).show(getChildFragmentManager(), ArtistContextMenu.class.getSimpleName());
            return true;
        }

        /**
         * Chooses the format by the length of the column group, not by view id. For example, 3
         * albums and 1 song become the album_count plural for 3, two spaces, then the song_count
         * plural for 1. A one-column group with an empty name shows the unknown-album-artist
         * string.
         */
        private class AlbumArtistBinder extends SimpleCursorAdapter.ViewBinder<TextView> {

            @Override
            public boolean setViewValue(TextView view, Cursor cursor, int[] columnIndices) {
                switch (columnIndices.length) {
                    case 1:
                        String s = cursor.getString(columnIndices[0]);
                        if (TextUtils.isEmpty(s))
                            s = getString(R.string.unknown_album_artist);
                        view.setText(s);
                        return true;
                    case 2:
                        int albumNos = cursor.getInt(columnIndices[0]);
                        int songNos = cursor.getInt(columnIndices[1]);
                        view.setText(getResources().getQuantityString(R.plurals.album_count, albumNos, albumNos));
                        view.append("  ");
                        view.append(getResources().getQuantityString(R.plurals.song_count, songNos, songNos));
                        return true;
                }
                return true;
            }
        }
    }


    /**
     * A list of genres from GenresView, built like the artists tab: two columns bound by view id,
     * and a refresh when the tapped row is gone.
     */
    public static class GenresFragment extends LibraryFragment implements SimpleCursorAdapter.OnItemClickListener, SimpleCursorAdapter.OnItemLongClickListener {

        public static GenresFragment newInstance(int sectionNumber) {
            GenresFragment fragment = new GenresFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(), null, "genre_name", "genre_song_nos");
            adapter.setOnItemClickListener(this);
            adapter.setOnItemLongClickListener(this);
            adapter.setViewBinder(new GenreBinder());
            setAdapter(adapter);

            setLayoutManager(new LinearLayoutManager(getContext()));
        }

        @Override
        public int getSortingOptions() {
            return R.array.genre_sorting_options;
        }

        @Override
        public void sort(int choice) {
            // Choices 0 and 1 sort by genre name, 2 and 3 by song count. Any other index stores
            // null, and getCursor falls back to "genre_name".
            String column = null;
            switch (choice) {
                case 0:
                    //no break
                case 1:
                    column = "genre_name";
                    break;
                case 2:
                    //no break
                case 3:
                    column = "genre_song_nos";
                    break;
            }

            getArguments().putString(SORT_COLUMN, column);
            getArguments().putBoolean(IS_ASCENDING, choice % 2 == 0);
        }

        @Override
        public Cursor getCursor() {

            return Query.select().from("GenresView")
                    .where(Expr.col("genre_name").contains(filter == null ? "" : filter))
                    .orderBy(getArguments().getString(SORT_COLUMN, "genre_name"), getArguments().getBoolean(IS_ASCENDING, true) ? Order.ASC : Order.DESC)
                    .executeQuery(getDatabase());
        }

        @Override
        public void onItemClick(View view, int position, long id) {
            Cursor cursor = ((CursorRecyclerViewAdapter) getAdapter()).getCursor();
            if (cursor.moveToPosition(position))
                GenreActivity.openGenre(getActivity(), cursor.getString(cursor.getColumnIndex("genre_name")));
            else
                onDatabaseContentChange();

        }

        @Override
        public boolean onItemLongClick(View view, int position, long id) {
            Cursor cursor = ((CursorRecyclerViewAdapter) getAdapter()).getCursor();
            if (cursor.moveToPosition(position))
                GenericContextMenu.newInstance_Genre(cursor.getString(cursor.getColumnIndex("genre_name"))).show(getChildFragmentManager(), GenericContextMenu.class.getSimpleName());
            else
                onDatabaseContentChange();
            return true;
        }

        private class GenreBinder extends SimpleCursorAdapter.SimpleViewBinder<TextView> {

            @Override
            public boolean setViewValue(TextView view, Cursor cursor, int columnIndex) {
                // An empty or null genre name shows the unknown-genre string. The count line uses
                // the song_count plural with the count as both quantity and argument.
                switch (view.getId()) {
                    case android.R.id.text1:
                        String s = cursor.getString(columnIndex);
                        if (TextUtils.isEmpty(s))
                            s = getString(R.string.unknown_genre);
                        view.setText(s);
                        return true;
                    case android.R.id.text2:
                        int songNos = cursor.getInt(columnIndex);
                        view.setText(getResources().getQuantityString(R.plurals.song_count, songNos, songNos));
                        return true;
                }
                return true;
            }
        }
    }

    /**
     * Shared base for every tab: it adds the search and sort menu items and keeps the sort state
     * in the arguments Bundle under SORT_COLUMN and IS_ASCENDING. Subclasses supply the sorting
     * option array and map a chosen index into that state.
     */
    public abstract static class LibraryFragment extends RefreshableFragment implements SearchView.OnQueryTextListener {

        public static final String SORT_COLUMN = "SORT_COLUMN";
        public static final String IS_ASCENDING = "IS_ASCENDING";

        /**
         * The search text is kept only in this field, not in the Bundle, so it starts empty again
         * after recreation.
         */
        protected String filter = "";

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without setHasOptionsMenu, onCreateOptionsMenu and onOptionsItemSelected would not
            // be called for this fragment.
            setHasOptionsMenu(true);

            // Merges the saved state back into the arguments, restoring the sort keys that
            // onSaveInstanceState copied out. This relies on getArguments being non-null, which
            // every newInstance factory here ensures.
            if (savedInstanceState != null)
                getArguments().putAll(savedInstanceState);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu_library_fragment, menu);
            MenuItem search = menu.findItem(R.id.action_search);
            SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(search);
            if (searchView != null) {
                // Links the search view to the activity's searchable info and routes its text
                // changes to this fragment's listener methods.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                searchView.setOnQueryTextListener(this);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.action_sort) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The dialog lists the subclass's string array. The tapped index goes to sort,
                // which only stores state, and onDatabaseContentChange is called after it.
                // Cancelling or tapping outside leaves the sort unchanged.
                builder.setTitle(R.string.menu_sort).setItems(getSortingOptions(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sort(which);
                        onDatabaseContentChange();
                    }
                });

                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            } else {
                return super.onOptionsItemSelected(item);
            }
            return true;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Copies the whole arguments Bundle, including section_number and any sort keys, so
            // onCreate can merge it back.
            outState.putAll(getArguments());
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Filtering already happens as the text changes. Returning true marks the submit as
            // handled, so SearchView doesn't launch its default search action.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Refreshes only when the text really changed, and not when both the old and new text
            // are empty. TextUtils.isEmpty treats null and "" alike, so going from "" to null does
            // nothing, while "ab" to "a" refreshes.
            if ((!TextUtils.isEmpty(filter) || !TextUtils.isEmpty(newText)) && !TextUtils.equals(filter, newText)) {
                filter = newText;
                onDatabaseContentChange();
            }
            return true;
        }

        /**
         * Returns the id of a string-array resource. Its entry indexes are the choices that sort
         * receives.
         */
        public abstract int getSortingOptions();

        /**
         * @param choice index of the chosen entry in the array from {@link #getSortingOptions()}
         */
        public abstract void sort(int choice);
    }
}
