/*
 * Lets the user view and edit the lyrics of one audio file, whose path arrives as the "song_path"
 * extra set by editSongLyrics. On a fresh start the text comes from MusicDatabase when it has
 * lyrics for that path, and otherwise from the file's embedded LYRICS tag. After a recreation it
 * comes from the text saved in onSaveInstanceState. The save action writes the text to the
 * database, not to the file, and then finishes. The database opened in onCreate is closed in
 * onDestroy.
 */
package com.syterix.blazemusicplayer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.syterix.blazemusicplayer.MusicDatabase;
import com.syterix.blazemusicplayer.R;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

public class EditLyricsActivity extends AppCompatActivity {
    private String songPath;
    private MusicDatabase musicDatabase;
    private EditText editText_lyrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_lyrics);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        editText_lyrics = (EditText)findViewById(R.id.edittext_lyrics);
        // Needed after a recreation too, for saving and for onDestroy()
        musicDatabase = new MusicDatabase(this);
        this.songPath = getIntent().getStringExtra("song_path");
        if (savedInstanceState == null) {
            if(musicDatabase.hasSongLyrics(this.songPath))
            {
                editText_lyrics.setText(musicDatabase.getSongLyrics(this.songPath));
            }
            else
            {
                setAsEmbeddedLyrics();
            }
        }
        else
            editText_lyrics.setText(savedInstanceState.getString("lyrics"));
    }

    public void setAsEmbeddedLyrics()
    {
        // Turns on jaudiotagger's Android mode before reading; the flag lives on the shared
        // singleton, so it applies to every later read as well.
        TagOptionSingleton.getInstance().setAndroid(true);
        try {
            AudioFile af = AudioFileIO.read(new File(this.songPath));
            Tag tag = af.getTag();
            editText_lyrics.setText(tag.getFirst(FieldKey.LYRICS));
        } catch (Exception e) {
            editText_lyrics.setText("");
        }
    }

    public static void editSongLyrics(Activity context, String songPath)
    {
        Intent intent = new Intent(context, EditLyricsActivity.class);
        intent.putExtra("song_path", songPath);
        // Request code 10 is the value the calling activity receives in onActivityResult for this
        // screen.
        context.startActivityForResult(intent,10);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps unsaved edits across recreation; onCreate reads this key back instead of reloading
        // from the database or the file.
        outState.putString("lyrics", editText_lyrics.getText().toString());
    }

    @Override
    protected void onDestroy() {
        musicDatabase.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_lyrics, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // Stored under the song path, the same key that hasSongLyrics and getSongLyrics use
            // the next time this screen opens.
            musicDatabase.storeSongLyrics(this.songPath,editText_lyrics.getText().toString());
            finish();
            return true;
        }
        else if(id == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
