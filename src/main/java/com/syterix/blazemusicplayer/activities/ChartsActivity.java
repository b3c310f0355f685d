/*
 * Shows two swipeable tabs of Last.fm chart data, top tracks and top artists, each a RecyclerView
 * fragment filled by a background loader. ChartsAdapter maps pager position 0 to TopTracksFragment
 * and 1 to TopArtistsFragment and supplies their tab titles. onCreate gives that adapter to the
 * ViewPager and links the TabLayout to it. Each fragment starts its loader once its view exists,
 * and only when its list is empty and a network is available; onLoadFinished then replaces the
 * fragment's list and refreshes its adapter. Tapping a row opens that item's Last.fm URL in a
 * browser, and AsyncTaskLoaderEx is a generic loader base that caches its last delivered result.
 */
package com.syterix.blazemusicplayer.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.fragments.RecyclerViewFragment;
import com.syterix.blazemusicplayer.utilities.Tools;
import com.bumptech.glide.Glide;

import de.umass.lastfm.Artist;
import de.umass.lastfm.Chart;
import de.umass.lastfm.ImageSize;
import de.umass.lastfm.PaginatedResult;
import de.umass.lastfm.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ChartsActivity extends BaseActivity {

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the FragmentManager and calls getItem
     * only when no fragment exists yet for a position.
     */
    public class ChartsAdapter extends FragmentPagerAdapter{
        public ChartsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            RecyclerViewFragment fragment = null;
            switch(position){
                case 0:
                    // Section numbers are one-based, so position 0 passes 1 and position 1 passes
                    // 2.
                    fragment = TopTracksFragment.newInstance(position+1);
                    break;
                case 1:
                    fragment = TopArtistsFragment.newInstance(position+1);
                    break;
            }
            // Any position other than 0 or 1 leaves fragment as null.
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle; a larger count would reach the
            // null branch of getItem.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title;
            switch(position){
                case 0:
                    title = getString(R.string.title_charts_top_tracks);
                    break;
                case 1:
                    title = getString(R.string.title_charts_top_artists);
                    break;
                default:
                    // The base PagerAdapter returns null here, so any other position has no title.
                    title = super.getPageTitle(position);
            }
            return title;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charts);
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        viewPager.setAdapter(new ChartsAdapter(getSupportFragmentManager()));
        // Unselected tabs are white at alpha 178 of 255, about 70% opacity; the selected tab is
        // fully opaque white.
        tabLayout.setTabTextColors(Color.argb(178,255,255,255), Color.WHITE);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Creates one tab per adapter page, titled from getPageTitle, and keeps tab selection and
        // page selection in step.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_charts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Returning true consumes the settings click here, so the base class never sees it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A loader base that keeps the last delivered result so that a restart can hand it back
     * without fetching again. Calling onContentChanged in the constructor raises the
     * content-changed flag. The first onStartLoading therefore takes that flag and forces a load,
     * and later starts with no new change redeliver mData.
     */
    public static abstract class AsyncTaskLoaderEx<T> extends AsyncTaskLoader<T> {
        private T mData;
        /**
         * Tells "no result yet" apart from a delivered result that is itself null.
         */
        public boolean hasResult = false;

        public AsyncTaskLoaderEx(Context context) {
            super(context);
            onContentChanged();
        }

        protected void onStartLoading() {
            if (takeContentChanged()) {
                forceLoad();
            } else if (hasResult) {
                deliverResult(mData);
            }
        }

        // Override of AsyncTaskLoader's deliverResult() method to store the data
        @Override
        public void deliverResult(T data) {
            mData = data;
            hasResult = true;
            // The result is cached before it is passed on, so getResult and later restarts see the
            // same value that listeners received.
            super.deliverResult(data);
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the loader is reset and abandon the data
            onStopLoading();
            // Clearing hasResult here means a later onStartLoading will not redeliver the data
            // that was just released.
            if (hasResult) {
                onReleaseResources(mData);
                mData = null;
                hasResult = false;
            }
        }

        /**
         * Hook for subclasses whose results hold resources; it is called from onReset with the
         * cached data before the reference is dropped.
         */
        protected void onReleaseResources(T data) {
            // For a simple List, there is nothing to do.
            // For something like a Cursor, we'd close it
        }

        // Helper method to obtain the result AFTER load completes
        public T getResult() {
            // Returns null before the first delivery and after a reset.
            return mData;
        }

        /**
         * The counter is static in the generic class, so one sequence is shared by every subclass
         * and type argument. Ids start at 0 and rise by one per call, and getAndIncrement keeps
         * them distinct even across threads.
         */
        private static final AtomicInteger sCurrentUniqueId = new AtomicInteger(0);
        public static int getNewUniqueLoaderId() {
            return sCurrentUniqueId.getAndIncrement();
        }
    }

    /**
     * The artists list is the one store for this tab: the adapter reads it for count and binding,
     * click handlers index into it, and the loader callbacks replace its contents.
     */
    public static class TopArtistsFragment extends RecyclerViewFragment implements LoaderManager.LoaderCallbacks<PaginatedResult<Artist>> {
        private final List<Artist> artists = new ArrayList<>();

        public class TopArtistsAdapter extends RecyclerView.Adapter<TopArtistsAdapter.ViewHolder>{

            public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
                public ImageView artistArt;
                public TextView artistName;

                public ViewHolder(View itemView) {
                    super(itemView);
                    this.artistArt = (ImageView) itemView.findViewById(R.id.top_artist_art);
                    this.artistName = (TextView) itemView.findViewById(R.id.top_artist_name);
                    itemView.setOnClickListener(this);
                }

                @Override
                public void onClick(View v) {
                    // Looks up the row by the holder's current adapter position, so the click maps
                    // to the list as it is now rather than at bind time.
                    Tools.openLinkInBrowser(getActivity(), artists.get(getAdapterPosition()).getUrl());
                }
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.single_top_artist, parent, false));
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                final Artist artist = artists.get(position);
                holder.artistName.setText(artist.getName());
                // Glide is tied to the fragment, so its requests follow the fragment's lifecycle.
                // The art drawable shows while the medium-size image loads and again if the load
                // fails.
                Glide.with(TopArtistsFragment.this)
                        .load(artist.getImageURL(ImageSize.MEDIUM))
                        .placeholder(R.drawable.art)
                        .error(R.drawable.art)
                        .into(holder.artistArt);
            }

            @Override
            public int getItemCount() {
                return artists.size();
            }
        }

        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The section number goes into the arguments Bundle rather than a field, so it is kept
         * when the framework recreates the fragment through its no-argument constructor.
         */
        public static TopArtistsFragment newInstance(int sectionNumber){
            TopArtistsFragment fragment = new TopArtistsFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            setAdapter(new TopArtistsAdapter());
            setLayoutManager(new LinearLayoutManager(getActivity()));
            getRecyclerView().addItemDecoration(Tools.getSpaceItemDecorator(getActivity()));
            setEmptyText("Loading...");
            // Loader id 0 belongs to this fragment's own LoaderManager, so the other tab can also
            // use 0. initLoader reuses an existing loader with that id. forceLoad is needed
            // because a plain AsyncTaskLoader does not start loading on its own.
            if(getAdapter().getItemCount()<=0 && Tools.thereIsNetworkAvailable(getActivity())){
                getLoaderManager().initLoader(0, null, this).forceLoad();
            }
            else{
                // This branch runs when there is no network, and also when the list already holds
                // items.
                setEmptyText("No Internet Connection Available");
            }
        }

        @Override
        public Loader<PaginatedResult<Artist>> onCreateLoader(int id, Bundle args) {
            // loadInBackground runs on a worker thread, so the blocking chart request stays off
            // the main thread.
            return new AsyncTaskLoader<PaginatedResult<Artist>>(getContext()) {
                @Override
                public PaginatedResult<Artist> loadInBackground() {
                    return Chart.getTopArtists("YOUR_LASTFM_API_KEY");
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<PaginatedResult<Artist>> loader, PaginatedResult<Artist> data) {
            // Clearing before addAll replaces the list instead of appending to it, so a result
            // that is delivered again does not duplicate rows.
            artists.clear();
            artists.addAll(data.getPageResults());
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<PaginatedResult<Artist>> loader) {
            // Empties the list so the adapter holds no rows from a result the loader has released.
            artists.clear();
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Follows the same flow as TopArtistsFragment. Its rows show only text: the track name in
     * text1 and the artist name in text2 of single_top_track, with no image.
     */
    public static class TopTracksFragment extends RecyclerViewFragment implements LoaderManager.LoaderCallbacks<PaginatedResult<Track>> {
        private final List<Track> tracks = new ArrayList<>();

        public class TopTracksAdapter extends RecyclerView.Adapter<TopTracksAdapter.ViewHolder>{

            public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
                public TextView title, subTitle;
                public ViewHolder(final View itemView) {
                    super(itemView);
                    title = (TextView)itemView.findViewById(android.R.id.text1);
                    subTitle = (TextView)itemView.findViewById(android.R.id.text2);
                    itemView.setOnClickListener(this);
                }

                @Override
                public void onClick(View v) {
                    Tools.openLinkInBrowser(getActivity(), tracks.get(getAdapterPosition()).getUrl());
                }
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                return new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.single_top_track, parent, false));
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                final Track track = tracks.get(position);
                holder.title.setText(track.getName());
                holder.subTitle.setText(track.getArtist());
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        }

        private static final String ARG_SECTION_NUMBER = "section_number";

        public static TopTracksFragment newInstance(int sectionNumber){
            TopTracksFragment fragment = new TopTracksFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            setAdapter(new TopTracksAdapter());
            setLayoutManager(new LinearLayoutManager(getActivity()));
            getRecyclerView().addItemDecoration(Tools.getSpaceItemDecorator(getActivity()));
            setEmptyText("Loading...");
            if(getAdapter().getItemCount()<=0 && Tools.thereIsNetworkAvailable(getActivity())){
                // Same rule as the artists tab: fetch only when empty and online, with forceLoad
                // to start the plain AsyncTaskLoader.
                getLoaderManager().initLoader(0, null, this).forceLoad();
            }
            else{
                setEmptyText("No Internet Connection Available");
            }
        }

        @Override
        public Loader<PaginatedResult<Track>> onCreateLoader(int id, Bundle args) {
            return new AsyncTaskLoader<PaginatedResult<Track>>(getContext()) {
                @Override
                public PaginatedResult<Track> loadInBackground() {
                    return Chart.getTopTracks("YOUR_LASTFM_API_KEY");
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<PaginatedResult<Track>> loader, PaginatedResult<Track> data) {
            tracks.clear();
            // Replaces, not appends, matching the artists tab.
            tracks.addAll(data.getPageResults());
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<PaginatedResult<Track>> loader) {
            tracks.clear();
            getAdapter().notifyDataSetChanged();
        }
    }

}
