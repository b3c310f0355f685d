/*
 * Lets the user edit one song's tags and cover art, working from the file path passed in the
 * launching intent. onCreate reads the file with jaudiotagger, fills the form from its tag, and
 * attaches autocompletion backed by the music database. Saving writes the typed values first to
 * the database and then into the file's tag, then commits the file. Cover art can come from the
 * file itself, from a gallery picker (request code 17) or from a Last.fm album lookup loaded
 * through Glide. The shared noArt flag records whether the image view holds real artwork or the
 * placeholder.
 */
package com.syterix.blazemusicplayer.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.syterix.blazemusicplayer.MusicDatabase;
import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.utilities.Tools;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import de.umass.lastfm.Album;
import de.umass.lastfm.ImageSize;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

/**
 * Started through editSong with a file path extra; it is also the click listener for the floating
 * artwork button.
 */
public class EditSongActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Parsed audio file from onCreate; save reuses its tag and commits through it, so save depends
     * on onCreate having read it.
     */
    private AudioFile song;
    private ImageView art;
    /**
     * True while the placeholder drawable is shown; every path that shows a real bitmap sets it
     * back to false.
     */
    private boolean noArt;
    /**
     * Key for the database update and the artwork store, and the file that is parsed.
     */
    private String songPath;
    /**
     * Plain inputs wrapped in TextInputLayout, read and written only through the getString and
     * setText helpers below.
     */
    private TextInputLayout songTitle, songTrack, songYear;
    private AutoCompleteTextView songAlbum, songAlbumArtist, songGenre;
    /**
     * Holds several artists as one comma-separated text.
     */
    private MultiAutoCompleteTextView songArtist;
    /**
     * Opened in onCreate and closed in onDestroy; the adapters and save use it in between.
     */
    private MusicDatabase musicDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_song);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A missing extra gives null, and new File then throws inside the try below, so the screen
        // shows the unsupported toast and closes.
        songPath = getIntent().getStringExtra("song_path");

        if (musicDatabase == null) {
            musicDatabase = new MusicDatabase(this);
        }

        art = (ImageView) findViewById(R.id.editSong_Art);
        songTrack = (TextInputLayout) findViewById(R.id.editSong_Track);
        songTitle = (TextInputLayout) findViewById(R.id.editSong_Title);
        songArtist = (MultiAutoCompleteTextView) findViewById(R.id.editSong_Artist);
        songAlbumArtist = (AutoCompleteTextView) findViewById(R.id.editSong_AlbumArtist);
        songAlbum = (AutoCompleteTextView) findViewById(R.id.editSong_Album);
        songGenre = (AutoCompleteTextView) findViewById(R.id.editSong_Genre);
        songYear = (TextInputLayout) findViewById(R.id.editSong_Year);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);
        // Switches jaudiotagger to its Android mode before any file is read.
        TagOptionSingleton.getInstance().setAndroid(true);
        Tag tag;
        try {
            song = AudioFileIO.read(new File(songPath));
            // A file without a tag gets an empty one, which a save then writes.
            tag = song.getTagOrCreateAndSetDefault();
        } catch (Exception e) {
            Toast.makeText(this, "File Type Unsupported", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        try {
            // Any exception here, whether from absent artwork or from bytes BitmapFactory cannot
            // decode, falls back to the placeholder and sets noArt.
            byte[] cover = tag.getFirstArtwork().getBinaryData();
            //noinspection ConstantConditions
            if (cover == null) throw new Exception();
            Bitmap bitmap = BitmapFactory.decodeByteArray(cover, 0, cover.length);
            if (bitmap == null) throw new Exception();
            art.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
            noArt = false;
        } catch (Exception e) {
            art.setImageResource(R.drawable.art);
            noArt = true;
        }

        art.setMaxHeight(art.getMeasuredWidth());

        // Starts at 1 because value 0 is read before the loop. For a tag with artists A and B, the
        // loop reads A, then B at index 1, then an empty value at index 2, and the field shows "A,
        // B".
        int artistIndex = 1;
        ArrayList<String> artists = new ArrayList<>();
        long time = System.currentTimeMillis();
        String next = tag.getValue(FieldKey.ARTIST, 0);

        // Collect all artist sub-values, giving up after 200 ms
        while (!next.isEmpty()) {
            artists.add(next);
            next = tag.getValue(FieldKey.ARTIST, artistIndex++);
            if (System.currentTimeMillis() - time > 200) break;
        }

        setText(songTrack, tag.getFirst(FieldKey.TRACK));
        setText(songTitle, tag.getFirst(FieldKey.TITLE));
        setText(songYear, tag.getFirst(FieldKey.YEAR));

        // The ", " separator matches the CommaTokenizer set on this field, so the existing names
        // act as separate tokens.
        songArtist.setText(TextUtils.join(", ", artists));
        songAlbumArtist.setText(tag.getFirst(FieldKey.ALBUM_ARTIST));
        songAlbum.setText(tag.getFirst(FieldKey.ALBUM));
        songGenre.setText(tag.getFirst(FieldKey.GENRE));

        setUpAutoTextViews();


    }

    /**
     * Links each suggestion field to the database column of the same kind; only the artist field
     * gets a tokenizer, so its suggestions apply to each comma-separated name.
     */
    private void setUpAutoTextViews() {
        songArtist.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        songArtist.setAdapter(getItemAdapterFor("song_artist"));
        songAlbumArtist.setAdapter(getItemAdapterFor("song_album_artist"));
        songAlbum.setAdapter(getItemAdapterFor("song_album"));
        songGenre.setAdapter(getItemAdapterFor("song_genre"));
    }

    /**
     * Starts with every value of the column (constraint null), and each typed constraint runs a
     * new query through the FilterQueryProvider.
     */
    private SimpleCursorAdapter getItemAdapterFor(final String column) {
        SimpleCursorAdapter itemAdapter = new SimpleCursorAdapter
                (this, android.R.layout.simple_list_item_1, musicDatabase.getFieldValues(column, null),
                        new String[]{column}, new int[]{android.R.id.text1}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        // A picked suggestion inserts its text from cursor column index 1, so the cursor from
        // getFieldValues is expected to hold the value there.
        itemAdapter.setStringConversionColumn(1);
        itemAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return musicDatabase.getFieldValues(column, constraint);
            }
        });
        return itemAdapter;
    }

    /**
     * Entry point for other screens; the extra key must match the one onCreate reads.
     */
    public static void editSong(Context context, String songPath) {
        Intent intent = new Intent(context,EditSongActivity.class);
        intent.putExtra("song_path", songPath);
        context.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_song, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();

        } else if (id == R.id.action_save) {
            // The same tag that onCreate read or created, so values set here go out with
            // song.commit.
            Tag tag = song.getTag();

            String track = getString(songTrack);
            String title = getString(songTitle);
            String artist = songArtist.getText().toString();
            String albumArtist = songAlbumArtist.getText().toString();
            String album = songAlbum.getText().toString();
            String genre = songGenre.getText().toString();
            String year = getString(songYear);

            // Track and year go to the database through Tools.parseInt but reach the tag as raw
            // strings. The database changes before any tag write is tried.
            musicDatabase.editSong(songPath,
                    Tools.parseInt(track),
                    title,
                    artist,
                    albumArtist,
                    album,
                    Tools.parseInt(year),
                    genre
            );

            try {
                // noArt is false only when artwork came from the file, the gallery or a download,
                // so the placeholder drawable is never stored or written. New artwork replaces the
                // tag's artwork; a failure is only logged and the file keeps what it had.
                if (!noArt) {
                    Bitmap bitmap = ((BitmapDrawable) art.getDrawable()).getBitmap();
                    musicDatabase.storeAlbumArtwork(songPath, bitmap);
                    try {
                        Artwork artwork = ArtworkFactory.getNew();
                        artwork.setBinaryData(Tools.bitmapToByteArray(bitmap));
                        tag.setField(artwork);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Sent before the tag fields are set and before the commit, so listeners refresh
                // from the database update above.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_data_set_changed"));

                // If any setField throws FieldDataInvalidException, the remaining fields and the
                // commit are skipped; the database change and broadcast have already happened, and
                // the finally block still closes the screen.
                tag.setField(FieldKey.TRACK, track);
                tag.setField(FieldKey.TITLE, title);
                tag.setField(FieldKey.ARTIST, artist);
                tag.setField(FieldKey.ALBUM_ARTIST, albumArtist);
                tag.setField(FieldKey.ALBUM, album);
                tag.setField(FieldKey.GENRE, genre);
                tag.setField(FieldKey.YEAR, year);


                try {
                    // CannotWriteException gets its own toast about a read-only file; any other
                    // write error is only logged.
                    song.commit();
                } catch (CannotWriteException e) {
                    Toast.makeText(this, "Read-only file cannot be edited", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after either commit outcome, because both catch blocks fall through.
                Toast.makeText(this, "Song Edited", Toast.LENGTH_LONG).show();

            } catch (FieldDataInvalidException e) {
                e.printStackTrace();

            } finally {
                // Every save path ends the activity, including the FieldDataInvalidException path.
                finish();
            }


        } else {
            // Other items, if any, get the default handling.
            value = super.onOptionsItemSelected(item);
        }

        return value;
    }

    /**
     * Returns an empty string instead of null when the layout has no EditText, so save always has
     * text to store.
     */
    private String getString(TextInputLayout textInputLayout) {
        if(textInputLayout.getEditText() != null) {
            return textInputLayout.getEditText().getText().toString();
        } else {
            return "";
        }
    }

    /**
     * Does nothing when the layout has no EditText.
     */
    private void setText(TextInputLayout textInputLayout, String text) {
        if(textInputLayout.getEditText() != null) {
            textInputLayout.getEditText().setText(text);
        }
    }

    @Override
    protected void onDestroy() {
        // The database is created before the file read in onCreate, so it exists here even after
        // the unsupported-file finish.
        musicDatabase.close();
        musicDatabase = null;
        super.onDestroy();
    }

    private Bitmap getImageFromClipBoard() {

        final ContentResolver cr = getContentResolver();
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        ClipData clipData = manager.getPrimaryClip();

        if (clipData != null) {
            ClipData.Item item = clipData.getItemAt(0);
            final Uri uri = item.getUri();

            if (uri != null && (TextUtils.equals(cr.getType(uri), "image/jpeg") || TextUtils.equals(cr.getType(uri), "image/png"))) {
                try {
                    return MediaStore.Images.Media.getBitmap(cr, uri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    @Override
    public void onClick(View v) {

        // Index order of the options array must match the switch cases below: 0 downloads, 1 opens
        // the gallery.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String[] options = {
                getString(R.string.menu_artwork_download),
                getString(R.string.menu_artwork_from_gallery)
        };
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        downloadArtwork();
                        break;
                    case 1:
                        getLocalArtwork();
                        break;
                }
            }
        });

        Dialog dialog = builder.create();
        // Tapping outside dismisses the dialog without choosing either source.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 17, the one getLocalArtwork uses, is handled;
        // a cancelled pick leaves the art unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 17) {
                // The picked image's content URI; a null bitmap gives the load-failure toast and
                // keeps noArt as it was.
                Bitmap bitmap = getBitmapFromUri(data.getData());
                if (bitmap == null) {
                    Toast.makeText(this, "Image could not be loaded", Toast.LENGTH_LONG).show();
                } else {
                    art.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                    noArt = false;
                }
            }

        }
    }

    /**
     * Returns null on any failure, whether opening or decoding fails. The stream is closed in the
     * finally block even when decoding throws.
     */
    private Bitmap getBitmapFromUri(Uri data) {
        Bitmap bitmap = null;
        try {
            InputStream is = getContentResolver().openInputStream(data);
            try {
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                if (is != null) {
                    is.close();
                }
            }

        } catch (Exception e) {
            bitmap = null;
        }

        return bitmap;

    }

    /**
     * The Last.fm lookup in Album.getInfo blocks on the network, so it runs on the AsyncTask
     * thread pool. The current album artist and album text are its search keys.
     */
    private void downloadArtwork() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String albumArtist = songAlbumArtist.getText().toString();
                String albumTitle = songAlbum.getText().toString();
                Album album = Album.getInfo(albumArtist, albumTitle, "YOUR_LASTFM_API_KEY");

                // A null result means no album info, reported with a snackbar anchored on the art
                // view.
                if(album != null) {
                    // The large image size is requested; the URL goes to Glide on the main thread.
                    final String url = album.getImageURL(ImageSize.LARGE);
                    // Glide requests must be started on the main thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Glide.with(EditSongActivity.this)
                                    .load(url)
                                    .asBitmap()
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            art.setImageDrawable(new BitmapDrawable(getResources(), resource));
                                            noArt = false;
                                        }
                                    });
                        }
                    });
                } else {
                    // Views are touched on the main thread only.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar.make(art, "No image found", Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });
    }

    /**
     * Any image type through the system chooser; the result comes back to onActivityResult under
     * request code 17.
     */
    private void getLocalArtwork() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Pick an image"), 17);
    }

}
