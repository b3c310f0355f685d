/*
 * Shows a three-tab home screen of recently added albums, recently played songs and most played
 * songs, each tab a fragment that lists database rows from its own getCursor query. onCreate first
 * starts a background database refresh through BackgroundWorkService, then gives the ViewPager a
 * HomeAdapter and links the tab strip to it. Each fragment builds its adapter in onViewCreated
 * with no cursor. Its click handlers read the adapter's current cursor at the clicked position, so
 * list positions must follow the getCursor order. Song taps pass AudioService a query string with
 * the same filter and order, limited to the visible item count, so the tapped position points at
 * the same row in the play queue.
 */
package com.syterix.blazemusicplayer.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.adapters.CursorRecyclerViewAdapter;
import com.syterix.blazemusicplayer.adapters.SimpleCursorAdapter;
import com.syterix.blazemusicplayer.adapters.SongListAdapter;
import com.syterix.blazemusicplayer.fragments.AlbumContextMenu;
import com.syterix.blazemusicplayer.fragments.RefreshableFragment;
import com.syterix.blazemusicplayer.fragments.SongContextMenu;
import com.syterix.blazemusicplayer.services.AudioService;
import com.syterix.blazemusicplayer.services.BackgroundWorkService;
import com.syterix.blazemusicplayer.utilities.Tools;
import com.syterix.sql.Expr;
import com.syterix.sql.Order;
import com.syterix.sql.Query;
import com.bumptech.glide.Glide;

public class HomeActivity extends BaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // A refresh is requested on every onCreate, so an activity recreated after a configuration
        // change asks for another one.
        BackgroundWorkService.startRefreshDatabase(this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // findViewById returns null when the layout lacks the id, so each view is checked; without
        // a pager, no fragments are created.
        if (viewPager != null) viewPager.setAdapter(new HomeAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        if (tabLayout != null)
        {
            // Unselected tabs use white at alpha 178 of 255, about 70% opacity, and the selected
            // tab uses solid white.
            tabLayout.setTabTextColors(Color.argb(178, 255, 255, 255), Color.WHITE);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            // Tab count and labels come from the pager's adapter (HomeAdapter.getCount and
            // getPageTitle), so this must run after setAdapter above.
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static class RecentlyAddedFragment extends RefreshableFragment implements SimpleCursorAdapter.OnItemClickListener, SimpleCursorAdapter.OnItemLongClickListener
    {

        /**
         * The 1-based tab number is stored in the fragment arguments under "section_number" so it
         * survives fragment recreation.
         */
        public static RecentlyAddedFragment newInstance(int sectionNumber)
        {
            RecentlyAddedFragment fragment = new RecentlyAddedFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);

            // The adapter starts with no cursor; the three column names pair by index with the
            // three view ids, so album_art binds to album_Cover, album_title to album_Title and
            // album_artist to album_Artist.
            final SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(),
                    null,
                    R.layout.single_album,
                    new String[]{"album_art", "album_title", "album_artist"},
                    new int[]{R.id.album_Cover, R.id.album_Title, R.id.album_Artist});
            // The binder takes over only the cover image; the title and artist views are left to
            // the adapter.
            adapter.setViewBinder(new AlbumViewBinder());
            adapter.setOnItemClickListener(this);
            adapter.setOnItemLongClickListener(this);

            setLayoutManager(Tools.getGridLayoutManager(getActivity()));
            setAdapter(adapter);

            getRecyclerView().addItemDecoration(Tools.getGridSpaceItemDecorator(10));

        }

        @Override
        public Cursor getCursor()
        {
            // Returns at most 14 rows from AlbumsView, newest song_date_added first, which sets
            // the order of the grid positions.
            return Query.select()
                    .from("AlbumsView")
                    .orderBy("song_date_added", Order.DESC)
                    .limit(14L)
                    .executeQuery(getDatabase());
        }

        @Override
        public void onItemClick(View view, int position, long id)
        {
            // The cast assumes the adapter set in onViewCreated is a CursorRecyclerViewAdapter,
            // and the click position is used as a row index into its cursor.
            Cursor cursor = ((CursorRecyclerViewAdapter) getAdapter()).getCursor();
            // moveToPosition returns false when the position is outside the cursor's rows, for
            // example after a refresh that shortened the list, and the click is then ignored.
            if (cursor.moveToPosition(position))
            {
                // Opens AlbumActivity with the album title and artist under the MediaStore extra
                // keys, animating the tapped cover into the view that carries the shared
                // transition name from R.string.album_activity_album_art.
                ActivityCompat.startActivity(getActivity(),
                        new Intent(getContext(), AlbumActivity.class)
                                .putExtra(MediaStore.EXTRA_MEDIA_ALBUM, cursor.getString(cursor.getColumnIndex("album_title")))
                                .putExtra(MediaStore.EXTRA_MEDIA_ARTIST, cursor.getString(cursor.getColumnIndex("album_artist"))),
                        ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                                view.findViewById(R.id.album_Cover),
                                getString(R.string.album_activity_album_art)
                        ).toBundle());
            }
        }

        @Override
        public boolean onItemLongClick(View view, int position, long id)
        {
            Cursor cursor = ((CursorRecyclerViewAdapter) getAdapter()).getCursor();
            if (cursor.moveToPosition(position))
            {
                // The context menu is built from the cursor while it is positioned on the
                // long-pressed row.
                AlbumContextMenu.newInstance(cursor).show(getFragmentManager(), AlbumContextMenu.class.getSimpleName());
            }
            // Returning true consumes the long press, including when the position had no row.
            return true;
        }

        private class AlbumViewBinder extends SimpleCursorAdapter.SimpleViewBinder<View>
        {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex)
            {
                switch (view.getId())
                {
                    // The album_art column holds a path or URI that Glide loads. The same art
                    // drawable is shown while loading and if the load fails.
                    case R.id.album_Cover:
                        Glide.with(RecentlyAddedFragment.this)
                                .load(cursor.getString(columnIndex))
                                .placeholder(R.drawable.art)
                                .error(R.drawable.art)
                                .crossFade()
                                .into((ImageView) view);
                        return true;
                }
                // False tells the caller this binder did not set the view, which is the case for
                // the title and artist views.
                return false;
            }
        }
    }

    public static class RecentlyPlayedFragment extends RefreshableFragment implements SongListAdapter.OnItemClickListener, SongListAdapter.OnItemLongClickListener
    {

        public static RecentlyPlayedFragment newInstance(int sectionNumber)
        {
            RecentlyPlayedFragment fragment = new RecentlyPlayedFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);

            SongListAdapter adapter = new SongListAdapter(getContext(), null);
            adapter.setOnItemClickListener(this);
            adapter.setOnItemLongClickListener(this);

            setLayoutManager(new LinearLayoutManager(getContext()));
            setAdapter(adapter);
        }

        @Override
        public Cursor getCursor()
        {
            // Returns up to 25 songs that have a song_last_played value above 0, most recent
            // first.
            return Query.select(true)
                    .from("SongsTable")
                    .where(Expr.col("song_last_played").gt(0))
                    .orderBy("song_last_played", Order.DESC)
                    .limit(25L)
                    .executeQuery(getDatabase());
        }

        @Override
        public void onItemClick(final ImageView imageView, int position, long id)
        {
            // Playback gets the same filter and order as getCursor, limited to the current item
            // count. With 25 rows shown, tapping position 3 starts the queue at the fourth song of
            // that list.
            AudioService.playNow(getContext(),
                    Query.select(true, new String[]{"song_path"})
                            .from("SongsTable")
                            .where(Expr.col("song_last_played").gt(0))
                            .orderBy("song_last_played", Order.DESC)
                            .limit(getAdapter().getItemCount())
                            .toString(),
                    null,
                    position,
                    true);

            NowPlayingActivity.openIfNecessary(getActivity(), imageView);

            // The reload is posted to the RecyclerView's queue, so it runs after this click
            // handler and the activity launch above have returned.
            getRecyclerView().post(new Runnable()
            {
                @Override
                public void run()
                {
                    onDatabaseContentChange();
                }
            });
        }

        @Override
        public void onItemLongClick(ImageView imageView, int position, long id)
        {
            Cursor cursor = ((CursorRecyclerViewAdapter) getAdapter()).getCursor();
            if (cursor.moveToPosition(position))
            {
                SongContextMenu.newInstance(cursor).show(getFragmentManager(), SongContextMenu.class.getSimpleName());
            }
        }
    }

    public static class MostPlayedFragment extends RefreshableFragment implements SongListAdapter.OnItemClickListener, SongListAdapter.OnItemLongClickListener
    {

        public static MostPlayedFragment newInstance(int sectionNumber)
        {
            MostPlayedFragment fragment = new MostPlayedFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);

            SongListAdapter adapter = new SongListAdapter(getContext(), null);
            adapter.setOnItemClickListener(this);
            adapter.setOnItemLongClickListener(this);

            setLayoutManager(new LinearLayoutManager(getContext()));
            setAdapter(adapter);
        }

        @Override
        public Cursor getCursor()
        {
            // Returns up to 30 songs that have been played at least once, highest
            // song_times_played first.
            return Query.select()
                    .from("SongsTable")
                    .where(Expr.col("song_times_played").gt(0))
                    .orderBy("song_times_played", Order.DESC)
                    .limit(30L)
                    .executeQuery(getDatabase());
        }

        @Override
        public void onItemClick(ImageView imageView, int position, long id)
        {
            // The query mirrors getCursor's filter and order, cut to the rows the adapter shows,
            // so position indexes the same song; with 30 rows, position 0 starts the most played
            // song.
            AudioService.playNow(getContext(),
                    Query.select("song_path")
                            .from("SongsTable")
                            .where(Expr.col("song_times_played").gt(0))
                            .orderBy("song_times_played", Order.DESC)
                            .limit(getAdapter().getItemCount())
                            .toString(),
                    null,
                    position,
                    true);

            NowPlayingActivity.openIfNecessary(getActivity(), imageView);
        }

        @Override
        public void onItemLongClick(ImageView imageView, int position, long id)
        {
            // Same lookup as the album long press: the menu is built only if the cursor can move
            // to the pressed row.
            Cursor cursor = ((CursorRecyclerViewAdapter) getAdapter()).getCursor();
            if (cursor.moveToPosition(position))
            {
                SongContextMenu.newInstance(cursor).show(getFragmentManager(), SongContextMenu.class.getSimpleName());
            }
        }
    }

    /**
     * This is a non-static inner class because getPageTitle calls the activity's getString.
     */
    public class HomeAdapter extends FragmentPagerAdapter
    {

        public HomeAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public RefreshableFragment getItem(int position)
        {
            // Positions 0, 1 and 2 map to the three tabs; getCount returns 3, so the pager never
            // asks for the default case.
            switch (position)
            {
                case 0:
                    return RecentlyAddedFragment.newInstance(position + 1);
                case 1:
                    return RecentlyPlayedFragment.newInstance(position + 1);
                case 2:
                    return MostPlayedFragment.newInstance(position + 1);
                default:
                    return null;
            }
        }

        @Override
        public int getCount()
        {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Titles follow the same position order as getItem; any other position falls back to
            // the base class title.
            switch (position)
            {
                case 0:
                    return getString(R.string.title_home_recently_added);
                case 1:
                    return getString(R.string.title_home_recently_played);
                case 2:
                    return getString(R.string.title_home_most_played);
            }
            return super.getPageTitle(position);
        }
    }
}
