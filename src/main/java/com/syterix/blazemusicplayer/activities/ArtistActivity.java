/*
 * Shows one artist as two swipeable tabs, albums and songs, each a fragment that runs its own
 * query from the artist name and a flag choosing album-artist or credited-song-artist matching.
 * The two static open methods set that flag, and an Intent without it gets album-artist mode. The
 * artist picture comes from the database; if none is stored, a download is requested on a fresh
 * start, and a local broadcast received while resumed reloads the picture. Tapping an album opens
 * AlbumActivity, tapping a song starts playback, and long presses open context menus.
 */
package com.syterix.blazemusicplayer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.Song;
import com.syterix.blazemusicplayer.adapters.CursorRecyclerViewAdapter;
import com.syterix.blazemusicplayer.adapters.SimpleCursorAdapter;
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

public class ArtistActivity extends BaseActivity
{

  /**
   * Action of the local broadcast the receiver listens for; the receiver reads no extras and
   * instead rechecks the database for the current artist.
   */
  public static final String ACTION_DOWNLOAD_ARTWORK = "com.syterix.blazemusicplayer.activities.ArtistActivity.ACTION_DOWNLOAD_ARTWORK";
  /**
   * Key shared by the Intent extra and both fragments' argument bundles.
   */
  private static final String ARG_IS_ALBUM_ARTIST = "is_album_artist";
  private String artist;
  private boolean isAlbumArtist;
  private ImageView artistPicture;
  /**
   * Registered only between onResume and onPause; a broadcast that finds no stored picture for
   * this artist leaves the current image unchanged.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (intent != null && TextUtils.equals(intent.getAction(), ACTION_DOWNLOAD_ARTWORK))
      {
        if (musicDatabase.hasArtistPicture(artist))
        {
          Bitmap bitmap = musicDatabase.getArtistPicture(artist);
          artistPicture.setImageBitmap(bitmap);
        }
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_artist);

    artist = getIntent().getStringExtra("android.intent.extra.artist");
    // Defaults to true, so an Intent built without the flag opens album-artist mode, the same as
    // openAlbumArtist.
    isAlbumArtist = getIntent().getBooleanExtra(ARG_IS_ALBUM_ARTIST, true);

    setTitle(artist);

    artistPicture = (ImageView) findViewById(R.id.artist_Picture);
    ViewPager mViewPager = (ViewPager) findViewById(R.id.view_pager);

    if (mViewPager != null)
    {
      mViewPager.setAdapter(new ContentInArtistAdapter(getSupportFragmentManager()));
    }

    TabLayout mTabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
    if (mTabLayout != null)
    {
      mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
      mTabLayout.setTabMode(TabLayout.MODE_FIXED);
      // Unselected tabs use white at alpha 178 of 255, about 70 percent opacity, and the selected
      // tab is fully opaque white.
      mTabLayout.setTabTextColors(Color.argb(178, 255, 255, 255), Color.WHITE);
      mTabLayout.setupWithViewPager(mViewPager);
    }

    // savedInstanceState is null only on a fresh start, so recreating the activity, for example on
    // rotation, does not request the download again; with no network nothing is requested and the
    // layout's image stays.
    if (musicDatabase.hasArtistPicture(artist))
    {
      Bitmap bitmap = musicDatabase.getArtistPicture(artist);
      artistPicture.setImageBitmap(bitmap);
    }
    else if (savedInstanceState == null && Tools.thereIsNetworkAvailable(this))
    {
      BackgroundWorkService.downloadArtistArtwork(this, artist);
    }
  }

  /**
   * Opens the screen in song-artist mode, in which both tabs match through SongArtistTable instead
   * of the album artist column.
   */
  public static void openArtist(final Context context, String artist)
  {
    Intent openArtist = new Intent(context, ArtistActivity.class);
    openArtist.putExtra("android.intent.extra.artist", artist);
    openArtist.putExtra(ARG_IS_ALBUM_ARTIST, false);
    context.startActivity(openArtist);
  }

  public static void openAlbumArtist(final Context context, String albumArtist)
  {
    Intent openAlbumArtist = new Intent(context, ArtistActivity.class);
    openAlbumArtist.putExtra("android.intent.extra.artist", albumArtist);
    openAlbumArtist.putExtra(ARG_IS_ALBUM_ARTIST, true);
    context.startActivity(openAlbumArtist);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Registration here and unregistration in onPause are paired, so the receiver is attached only
    // while the activity is resumed.
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(ACTION_DOWNLOAD_ARTWORK));
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
  }

  /**
   * Non-static so getItem can read the enclosing activity's artist and isAlbumArtist fields;
   * getCount fixes the pager at two pages.
   */
  public class ContentInArtistAdapter extends FragmentPagerAdapter
  {

    public ContentInArtistAdapter(FragmentManager fm)
    {
      super(fm);
    }

    @Override
    public RefreshableFragment getItem(int position)
    {
      // Only positions 0 and 1 occur because getCount returns 2, and any other position would give
      // null. The section number passed is position plus one: 1 for albums, 2 for songs.
      RefreshableFragment fragment = null;

      switch (position)
      {
        case 0:
          fragment = AlbumsFragment.newInstance(position + 1, artist, isAlbumArtist);
          break;
        case 1:
          fragment = SongsFragment.newInstance(position + 1, artist, isAlbumArtist);
          break;
      }

      return fragment;
    }

    @Override
    public int getCount()
    {
      return 2;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
      CharSequence title;

      switch (position)
      {
        case 0:
          title = getString(R.string.title_tab_albums);
          break;
        case 1:
          title = getString(R.string.title_tab_songs);
          break;
        default:
          title = super.getPageTitle(position);
          break;
      }

      return title;
    }
  }

  /**
   * Two-column grid of the artist's albums whose rows come from getCursor; taps open the album and
   * long presses show an album context menu.
   */
  public static class AlbumsFragment extends RefreshableFragment implements SimpleCursorAdapter.OnItemClickListener, SimpleCursorAdapter.OnItemLongClickListener
  {
    public static AlbumsFragment newInstance(int sectionNumber, String artist, boolean isAlbumArtist)
    {
      AlbumsFragment fragment = new AlbumsFragment();
      Bundle args = new Bundle();
      args.putInt("section_number", sectionNumber);
      args.putString("android.intent.extra.artist", artist);
      args.putBoolean(ARG_IS_ALBUM_ARTIST, isAlbumArtist);
      fragment.setArguments(args);
      return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
      super.onViewCreated(view, savedInstanceState);

      // album_song_number is bound to the view with id album_Artist, so that slot shows a song
      // count rather than an artist name.
      SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), null, R.layout.single_album, new String[]{"album_art", "album_title", "album_song_number"}, new int[]{R.id.album_Cover, R.id.album_Title, R.id.album_Artist});

      adapter.setViewBinder(new SimpleCursorAdapter.SimpleViewBinder<View>()
      {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
        {
          switch (view.getId())
          {
            case R.id.album_Cover:
              // album_art is a path that Glide loads, showing the art drawable while loading and
              // on failure; thumbnail(0.5f) first shows a half-size version.
              Glide.with(AlbumsFragment.this).load(cursor.getString(columnIndex)).placeholder(R.drawable.art).error(R.drawable.art).thumbnail(0.5f).crossFade().into((ImageView) view);
              return true;
            case R.id.album_Artist:
              // For example 1 gives "1 song", 12 gives "12 songs" and 0 gives "0 songs".
              int songNumber = cursor.getInt(columnIndex);
              ((TextView) view).setText(songNumber == 1 ? "1 song" : songNumber + " songs");
              return true;
            default:
              return false;
          }
        }
      });

      adapter.setOnItemClickListener(this);
      adapter.setOnItemLongClickListener(this);

      setAdapter(adapter);

      setLayoutManager(new GridLayoutManager(getActivity(), 2));

      getRecyclerView().addItemDecoration(Tools.getGridSpaceItemDecorator(5));
    }

    @Override
    public Cursor getCursor()
    {
      // A missing artist argument becomes the empty string, and a missing flag means album-artist
      // mode, matching the activity's default.
      String mArtist = getArguments().getString("android.intent.extra.artist", "");
      boolean mIsAlbumArtist = getArguments().getBoolean(ARG_IS_ALBUM_ARTIST, true);

      if (mIsAlbumArtist)
      {
        // Album-artist mode filters AlbumsView directly on album_artist, listing albums from the
        // earliest album_year on.
        return Query.select().from("AlbumsView").where(Expr.col("album_artist").eq(Expr.bind(mArtist))).orderBy("album_year", Order.ASC).executeQuery(getDatabase());
      }
      else
      {
        // Song-artist mode links each album to its songs by album title plus album artist, then to
        // SongArtistTable by song id, keeping albums where any song credits the artist; only
        // AlbumsView columns are returned, which the click handlers read.
        return Query.select(true, new String[]{"AlbumsView.*"}).from("AlbumsView").join("SongsTable").on(Expr.col("AlbumsView", "album_title").eq(Expr.col("SongsTable", "song_album")).and().col("AlbumsView", "album_artist").eq(Expr.col("SongsTable", "song_album_artist"))).join("SongArtistTable").on(Expr.col("SongsTable", "_id").eq(Expr.col("SongArtistTable", "song_id"))).where(Expr.col("artist_name").eq(Expr.bind(mArtist))).orderBy("album_year", Order.ASC).executeQuery(getDatabase());
      }
    }

    @Override
    protected boolean hasFixedSize()
    {
      return false;
    }

    @Override
    public void onItemClick(View view, int position, long id)
    {
      // The adapter cursor is positioned on the tapped row, and its album_title and album_artist
      // become the same extras AlbumActivity reads as its album key.
      Cursor c = ((CursorRecyclerViewAdapter) getAdapter()).getCursor();

      if (c.moveToPosition(position))
      {
        Intent openAlbum = new Intent(getContext(), AlbumActivity.class);
        openAlbum.putExtra("android.intent.extra.album", c.getString(c.getColumnIndex("album_title")));
        openAlbum.putExtra("android.intent.extra.artist", c.getString(c.getColumnIndex("album_artist")));

        // The tapped cover is the shared element, paired with the opened screen through the
        // transition name in R.string.album_activity_album_art.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id.album_Cover), getString(R.string.album_activity_album_art));
        ActivityCompat.startActivity(getActivity(), openAlbum, options.toBundle());
      }
    }

    @Override
    public boolean onItemLongClick(View view, int position, long id)
    {
      Cursor c = ((CursorRecyclerViewAdapter) getAdapter()).getCursor();

      if (c.moveToPosition(position))
      {
        // The cursor positioned on the row is what AlbumContextMenu.newInstance receives; the
        // press counts as handled even if the move fails.
        AlbumContextMenu.newInstance(c).show(getFragmentManager(), AlbumContextMenu.class.getSimpleName());
      }

      return true;
    }
  }

  /**
   * List of the artist's songs sorted by title; a tap plays the whole list from the tapped row,
   * and a long press opens the song context menu.
   */
  public static class SongsFragment extends RefreshableFragment implements SimpleCursorAdapter.OnItemClickListener, SimpleCursorAdapter.OnItemLongClickListener
  {
    public static SongsFragment newInstance(int sectionNumber, String artist, boolean isAlbumArtist)
    {
      SongsFragment fragment = new SongsFragment();
      Bundle args = new Bundle();
      args.putInt("section_number", sectionNumber);
      args.putString("android.intent.extra.artist", artist);
      args.putBoolean(ARG_IS_ALBUM_ARTIST, isAlbumArtist);
      fragment.setArguments(args);
      return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
      super.onViewCreated(view, savedInstanceState);

      // Reuses the album screen's song row layout and the same duration formatting.
      SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(), null, R.layout.single_song_in_album, new String[]{"song_title", "song_artist", "song_duration"}, new int[]{R.id.songInAlbum_SongTitle, R.id.songInAlbum_Artist, R.id.songInAlbum_Duration});

      adapter.setViewBinder(new SimpleCursorAdapter.SimpleViewBinder<TextView>()
      {
        @Override
        public boolean setViewValue(TextView view, Cursor cursor, int columnIndex)
        {
          switch (view.getId())
          {
            case R.id.songInAlbum_Duration:
              view.setText(Song.time_toString(cursor.getInt(columnIndex)));
              return true;
            default:
              return false;
          }
        }
      });

      adapter.setOnItemClickListener(this);
      adapter.setOnItemLongClickListener(this);

      setAdapter(adapter);

      setLayoutManager(new LinearLayoutManager(getContext()));

      getRecyclerView().addItemDecoration(Tools.getSpaceItemDecorator(getContext()));
    }

    @Override
    public Cursor getCursor()
    {
      String mArtist = getArguments().getString("android.intent.extra.artist", "");
      boolean mIsAlbumArtist = getArguments().getBoolean(ARG_IS_ALBUM_ARTIST, true);

      // Album-artist mode matches song_album_artist; song-artist mode joins SongArtistTable on
      // song id and filters artist_name, so songs credited to the artist are included whatever
      // their album artist.
      if (mIsAlbumArtist)
      {
        return Query.select().from("SongsTable").where(Expr.col("song_album_artist").eq(Expr.bind(mArtist))).orderBy("song_title", Order.ASC).executeQuery(getDatabase());
      }
      else
      {
        return Query.select(true).from("SongsTable").join("SongArtistTable").on(Expr.col("SongsTable", "_id").eq(Expr.col("SongArtistTable", "song_id"))).where(Expr.col("artist_name").eq(Expr.bind(mArtist))).orderBy("song_title", Order.ASC).executeQuery(getDatabase());
      }
    }

    @Override
    protected boolean hasFixedSize()
    {
      return false;
    }

    @Override
    public void onItemClick(View view, int position, long id)
    {
      // Unlike getCursor, the artist is read here without an empty-string default, so a missing
      // argument passes null as the bound value.
      String mArtist = getArguments().getString("android.intent.extra.artist");
      boolean mIsAlbumArtist = getArguments().getBoolean(ARG_IS_ALBUM_ARTIST, true);

      if (mIsAlbumArtist)
      {

        // The SQL is sent as text with an empty bind placeholder and the artist as its separate
        // argument. Because position is the tapped row of the list built by getCursor, this query
        // repeats that filter and song_title ordering but selects only song_path.
        AudioService.playNow(getContext(), Query.select("song_path").from("SongsTable").where(Expr.col("song_album_artist").eq(Expr.bind())).orderBy("song_title", Order.ASC).toString(), new String[]{mArtist}, position, true);
      }
      else
      {
        AudioService.playNow(getContext(), Query.select("song_path").from("SongsTable").join("SongArtistTable").on(Expr.col("SongsTable", "_id").eq(Expr.col("SongArtistTable", "song_id"))).where(Expr.col("artist_name").eq(Expr.bind())).orderBy("song_title", Order.ASC).toString(), new String[]{mArtist}, position, true);
      }

      // No artwork is passed here, unlike the album screen, which passes currentArt.
      NowPlayingActivity.openIfNecessary(getActivity(), null);
    }

    @Override
    public boolean onItemLongClick(View view, int position, long id)
    {
      Cursor c = ((CursorRecyclerViewAdapter) getAdapter()).getCursor();

      if (c.moveToPosition(position))
      {
        SongContextMenu.newInstance(c).show(getFragmentManager(), SongContextMenu.class.getSimpleName());
      }

      return true;
    }
  }
}
