/*
 * Shows one album, identified by the album and artist extras of its Intent: a header with title,
 * artist, year and cover read once from AlbumsView, and a track list filled by a loader that
 * queries SongsTable in song_track order. The loader reruns when the base class reports a database
 * change, and its cursor is swapped into the adapter and cleared on reset. Row taps, the floating
 * button and the menu all pass the same album name and artist pair to AudioService. The play
 * actions then open the now-playing screen if needed, and a long press opens a song context menu
 * for the pressed row.
 */
package com.syterix.blazemusicplayer.activities;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.Song;
import com.syterix.blazemusicplayer.adapters.SimpleCursorAdapter;
import com.syterix.blazemusicplayer.fragments.SongContextMenu;
import com.syterix.blazemusicplayer.services.AudioService;
import com.syterix.sql.Expr;
import com.syterix.sql.Order;
import com.syterix.sql.Query;

public class AlbumActivity extends BaseActivity implements SimpleCursorAdapter.OnItemClickListener, SimpleCursorAdapter.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor>
{
  private String albumName;
  private String albumArtist;
  private SimpleCursorAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_album);

    // Both extras must be read before initLoader at the end of onCreate, since the loader's query
    // and every playback call use these fields as the album key; a missing extra leaves the field
    // null.
    albumName = this.getIntent().getStringExtra("android.intent.extra.album");
    albumArtist = this.getIntent().getStringExtra("android.intent.extra.artist");

    setTitle("");
    TextView mAlbumTitle = (TextView) findViewById(R.id.songInAlbum_AlbumTitle);
    if (mAlbumTitle != null) mAlbumTitle.setText(albumName);

    TextView mAlbumArtist = (TextView) findViewById(R.id.songInAlbum_AlbumArtist);
    if (mAlbumArtist != null) mAlbumArtist.setText(albumArtist);

    // Only the first matching row is read, so if the album and artist pair matches nothing the
    // year and cover views keep their layout defaults. The cursor is closed in the finally block
    // whether or not a row was found.
    Cursor c = Query.select("album_year", "album_art").from("AlbumsView").where(Expr.col("album_title").eq(Expr.bind(albumName)).and().col("album_artist").eq(Expr.bind(albumArtist))).executeQuery(musicDatabase);

    try
    {
      if (c.moveToFirst())
      {
        TextView mAlbumYear = (TextView) findViewById(R.id.songInAlbum_AlbumYear);
        if (mAlbumYear != null) mAlbumYear.setText(c.getString(c.getColumnIndex("album_year")));
        // album_art holds a file path; when decoding yields no bitmap both cover views are left as
        // they are, otherwise the same bitmap fills the large and the small cover.
        Bitmap album_thumb = BitmapFactory.decodeFile(c.getString(c.getColumnIndex("album_art")));
        if (album_thumb != null)
        {
          ImageView mAlbumArt = (ImageView) findViewById(R.id.album_Cover);
          ImageView mAlbumArtSmall = (ImageView) findViewById(R.id.small_album_cover);
          mAlbumArt.setImageBitmap(album_thumb);
          mAlbumArtSmall.setImageBitmap(album_thumb);
        }
      }
    }
    finally
    {
      c.close();
    }

    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
    if (fab != null) fab.setOnClickListener(this);

    // The adapter starts without a cursor, and rows appear only once onLoadFinished swaps in the
    // loader's result.
    adapter = new SimpleCursorAdapter(this, null, R.layout.single_song_in_album, new String[]{"song_title", "song_artist", "song_duration"}, new int[]{R.id.songInAlbum_SongTitle, R.id.songInAlbum_Artist, R.id.songInAlbum_Duration});

    adapter.setViewBinder(new SimpleCursorAdapter.SimpleViewBinder<View>()
    {
      @Override
      public boolean setViewValue(View view, Cursor cursor, int columnIndex)
      {
        switch (view.getId())
        {
          // The raw song_duration integer is formatted through Song.time_toString; every other
          // view returns false and is not bound here.
          case R.id.songInAlbum_Duration:
            ((TextView) view).setText(Song.time_toString(cursor.getInt(columnIndex)));
            return true;
          default:
            return false;
        }
      }
    });

    adapter.setOnItemClickListener(this);
    adapter.setOnItemLongClickListener(this);

    RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);

    if (mRecyclerView != null)
    {
      mRecyclerView.setAdapter(adapter);
      mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
      mRecyclerView.setHasFixedSize(true);
    }

    // Loader id 0 is also used by restartLoader in onDatabaseContentChange, so a content change
    // reruns this same query instead of adding a second loader.
    getSupportLoaderManager().initLoader(0, null, this);
  }

  @Override
  protected void onDatabaseContentChange()
  {
    getSupportLoaderManager().restartLoader(0, null, this);
  }

  @Override
  public Loader<Cursor> onCreateLoader(final int id, Bundle args)
  {
    // The anonymous CursorLoader reads albumName and albumArtist when it loads, so each reload
    // queries the album this activity was opened for.
    return new CursorLoader(this)
    {
      @Override
      public Cursor loadInBackground()
      {
        Query q = Query.select().from("SongsTable").where(Expr.col("song_album").eq(Expr.bind(albumName)).and().col("song_album_artist").eq(Expr.bind(albumArtist))).orderBy("song_track", Order.ASC);
        return q.executeQuery(musicDatabase);
      }
    };
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data)
  {
    adapter.swapCursor(data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader)
  {
    adapter.swapCursor(null);
  }

  @Override
  public void onClick(View v)
  {
    super.onClick(v);
    switch (v.getId())
    {
      case R.id.fab:
        // Same call as the shuffle menu item: start at position 0 with the final flag set.
        AudioService.playNow_Album(this, albumName, albumArtist, 0, false, true);
        NowPlayingActivity.openIfNecessary(this, currentArt);
    }
  }

  @Override
  public void onItemClick(View view, int position, long id)
  {
    // position is the tapped row of the list, whose rows are ordered by song_track ascending.
    AudioService.playNow_Album(this, albumName, albumArtist, position, true, false);
    NowPlayingActivity.openIfNecessary(this, currentArt);
  }


  @Override
  public boolean onItemLongClick(View view, int position, long id)
  {

    Cursor c = adapter.getCursor();

    // The shared adapter cursor is moved onto the pressed row before SongContextMenu.newInstance
    // receives it; if the move fails nothing is shown, yet the press is still reported as handled.
    if (c.moveToPosition(position))
    {
      SongContextMenu.newInstance(c).show(getSupportFragmentManager(), SongContextMenu.class.getSimpleName());
    }

    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {

    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_album, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {

      case R.id.action_play_album:
        // Play and shuffle differ only in the last flag, while play next and add to queue below
        // leave the current screen in place. Unrecognized items fall through to return false.
        AudioService.playNow_Album(this, albumName, albumArtist, 0, false, false);
        NowPlayingActivity.openIfNecessary(this, currentArt);
        return true;
      case R.id.action_shuffle_album:
        AudioService.playNow_Album(this, albumName, albumArtist, 0, false, true);
        NowPlayingActivity.openIfNecessary(this, currentArt);
        return true;

      case R.id.action_play_next:
        AudioService.playNext_Album(this, albumName, albumArtist);
        return true;

      case R.id.action_add_to_queue:
        AudioService.addToQueue_Album(this, albumName, albumArtist);
        return true;
    }
    return false;
  }
}
