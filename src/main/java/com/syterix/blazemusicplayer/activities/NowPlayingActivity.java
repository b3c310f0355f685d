/*
 * Shows the current track and its transport controls as a client of the AudioService media
 * session. onStart connects a MediaBrowserCompat. Once it connects, the controller is attached and
 * the callback is registered and fed the current metadata and playback state, so the views fill at
 * once; any pending play-from-search intent is then forwarded. Metadata changes drive the title,
 * the album art with its palette-tinted footer, the lyrics, the duration and the love icon.
 * Playback-state changes drive the play icon, the seek position and the shuffle and repeat custom
 * actions that onClick sends back. A repeating one-second task estimates the seek position between
 * state updates, and menu items lead to other activities, dialogs, the database and background
 * lyric lookups.
 */
package com.syterix.blazemusicplayer.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.syterix.blazemusicplayer.ExternalSources;
import com.syterix.blazemusicplayer.MusicDatabase;
import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.Song;
import com.syterix.blazemusicplayer.fragments.AddToPlaylistFragment;
import com.syterix.blazemusicplayer.services.AudioService;
import com.syterix.blazemusicplayer.utilities.PrefUtils;
import com.syterix.blazemusicplayer.utilities.Tools;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import de.umass.lastfm.Track;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

/**
 * One onClick serves all five transport buttons and tells them apart by view id.
 */
public class NowPlayingActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView albumArtView;
    private TextView lyricsView;
    private TextView progressText;
    private TextView durationText;
    private SeekBar seekBar;
    private ImageButton repeatButton;
    private ImageButton shuffleButton;
    private ImageButton playButton;
    private PercentRelativeLayout nowPlayingFooter;
    /**
     * Both stay null until a playback state lists them; while null, the matching button sends
     * nothing.
     */
    private PlaybackStateCompat.CustomAction repeatAction;
    private PlaybackStateCompat.CustomAction shuffleAction;
    private MusicDatabase musicDatabase;
    private SharedPreferences preferences;
    /**
     * Both are null until onCreateOptionsMenu runs, and metadata can arrive before that, so every
     * use checks for null first.
     */
    private MenuItem love;
    private MenuItem lyricsMenu;
    /**
     * Created once in onCreate, connected in each onStart and disconnected in each onStop.
     */
    private MediaBrowserCompat mediaBrowser;
    /**
     * The key lives in the activity-private preferences from getPreferences(MODE_PRIVATE), not in
     * the default shared preferences that other settings here use.
     */
    private static String SHOW_LYRICS = "show_lyrics";

    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            try {
                // The session token exists only after connection, which is why the controller is
                // built here and not in onCreate.
                MediaControllerCompat mediaController = new MediaControllerCompat(NowPlayingActivity.this, mediaBrowser.getSessionToken());
                setSupportMediaController(mediaController);
                mediaController.registerCallback(callback);
                // The current metadata and state are replayed through the same callback, so the
                // views show the present track instead of waiting for its next change.
                callback.onMetadataChanged(mediaController.getMetadata());
                callback.onPlaybackStateChanged(mediaController.getPlaybackState());
                // Transport controls need a live connection, so a search intent that arrived
                // before connecting is handled here as well as in onNewIntent.
                handleSearchIntent(getIntent());
            } catch (Exception e) {
                // Any failure here leaves no controller attached; the error is only printed.
                e.printStackTrace();
            }
        }

        @Override
        public void onConnectionSuspended() {

        }
    };

    private final MediaControllerCompat.Callback callback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // States other than paused, stopped and playing, such as buffering, leave the play
            // icon as it was.
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PAUSED:
                case PlaybackStateCompat.STATE_STOPPED:
                    playButton.setImageResource(R.drawable.ic_play);
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    playButton.setImageResource(R.drawable.ic_pause);
                    break;
            }

            // The position is in milliseconds, the same unit as the seek bar maximum that
            // onMetadataChanged takes from the duration.
            seekBar.setProgress((int) state.getPosition());
            progressText.setText(Song.time_toString((int) state.getPosition()));

            // Each action is kept so onClick can send the exact object back, and the icon the
            // service supplies shows the current mode.
            for (PlaybackStateCompat.CustomAction action : state.getCustomActions()) {
                switch (action.getAction()) {
                    case "com.syterix.blazemusicplayer.SHUFFLE":
                        shuffleAction = action;
                        shuffleButton.setImageResource(action.getIcon());
                        break;
                    case "com.syterix.blazemusicplayer.REPEAT":
                        repeatAction = action;
                        repeatButton.setImageResource(action.getIcon());
                        break;
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Null metadata, as when no track is loaded, leaves every view unchanged.
            if (metadata != null) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
                    getSupportActionBar().setSubtitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST));
                }

                Bitmap bitmap = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);

                if (bitmap != null) {
                    albumArtView.setImageBitmap(bitmap);
                    // Palette works asynchronously, so the footer is tinted later, in the
                    // listener; the dark muted colour falls back to black when the palette finds
                    // none.
                    Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {
                            //Select Theme color here
                            final int color = palette.getDarkMutedColor(Color.BLACK);

                            // The gradient runs from transparent at the top to the colour at the
                            // bottom, so the footer fades in over the art.
                            GradientDrawable gradientDrawable = new GradientDrawable(
                                    GradientDrawable.Orientation.TOP_BOTTOM,
                                    new int[]{0, color});

                            // setBackground exists only from API 16; older versions use
                            // setBackgroundDrawable.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                nowPlayingFooter.setBackground(gradientDrawable);

                            } else {
                                nowPlayingFooter.setBackgroundDrawable(gradientDrawable);
                            }
                        }
                    });
                } else {
                    // Without art, the placeholder image and a plain black fade are used, so no
                    // footer colour from an earlier track remains.
                    albumArtView.setImageResource(R.drawable.art);

                    final int color = Color.BLACK;

                    GradientDrawable gradientDrawable = new GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{0, color});

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        nowPlayingFooter.setBackground(gradientDrawable);

                    } else {
                        nowPlayingFooter.setBackgroundDrawable(gradientDrawable);
                    }

                }

                //Lyrics
                String lyrics = getLyricsText();
                // getLyricsText reads the database or the file tag on this thread; a null or empty
                // result shows the no_lyrics string.
                lyricsView.setText(TextUtils.isEmpty(lyrics) ? getString(R.string.no_lyrics) : lyrics);


                //Duration
                int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                // The duration is in milliseconds and becomes the seek bar maximum, so progress
                // and maximum share a unit.
                seekBar.setMax(duration);
                durationText.setText(Song.time_toString(duration));


                //Loved or Hates
                if (love != null) {
                    RatingCompat ratingCompat = metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING);
                    // A heart rating marks the song as loved and picks the filled icon; otherwise
                    // the outline icon is used.
                    love.setIcon(ratingCompat.hasHeart() ? R.drawable.ic_favorite_blue : R.drawable.ic_favorite_border);
                }
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The text follows every progress change, including the programmatic ones from the
            // callback and the one-second task.
            progressText.setText(Song.time_toString(progress));

            // Only user drags seek; without this check every programmatic setProgress would send a
            // seek back to the service.
            if (fromUser) {
                getSupportMediaController().getTransportControls().seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            int color;
            // On Lollipop and later the toolbar fades from colorPrimaryDark at the top to
            // transparent below; earlier versions use black.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                color = ContextCompat.getColor(this, R.color.colorPrimaryDark);
            } else {
                color = Color.BLACK;
            }

            GradientDrawable gradientDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{color, 0});

            getSupportActionBar().setBackgroundDrawable(gradientDrawable);
        }

        // The database opened here is closed and cleared in onDestroy.
        if (musicDatabase == null) {
            musicDatabase = new MusicDatabase(this);
        }

        if (preferences == null) {
            preferences = PrefUtils.getPreferences(this);
        }

        if (mediaBrowser == null) {
            // The browser is only bound to the AudioService component here; connecting waits for
            // onStart.
            mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, AudioService.class),
                    connectionCallback, null);
        }


        albumArtView = (ImageView) findViewById(R.id.nowPlaying_AlbumCover);
        lyricsView = (TextView) findViewById(R.id.now_playing_Lyrics);
        progressText = (TextView) findViewById(R.id.progress);
        durationText = (TextView) findViewById(R.id.duration);

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        playButton = (ImageButton) findViewById(R.id.play_button);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next_button);
        ImageButton previousButton = (ImageButton) findViewById(R.id.previous_button);
        shuffleButton = (ImageButton) findViewById(R.id.shuffle_button);
        repeatButton = (ImageButton) findViewById(R.id.repeat_button);
        nowPlayingFooter = (PercentRelativeLayout) findViewById(R.id.now_playing_footer);

        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);

        // The saved choice defaults to true, and showLyrics writes it back at once.
        boolean showLyrics = getPreferences(MODE_PRIVATE).getBoolean(SHOW_LYRICS, true);
        showLyrics(showLyrics);

        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        // This task runs every 1000 ms on the seek bar's handler and always reschedules itself,
        // even while disconnected, so the position moves between the service's state updates.
        seekBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mediaBrowser != null && mediaBrowser.isConnected()) {
                    PlaybackStateCompat state = getSupportMediaController().getPlaybackState();
                    switch (state.getState()) {
                        case PlaybackStateCompat.STATE_PAUSED:
                            seekBar.setProgress((int) state.getPosition());
                            break;

                        case PlaybackStateCompat.STATE_PLAYING:
                            // The position is extrapolated from the last update: at 30000 ms,
                            // updated 2000 ms ago at speed 1.0, the bar is set to 30000 + 2000 ×
                            // 1.0 = 32000.
                            seekBar.setProgress((int) (state.getPosition() + ((SystemClock
                                    .elapsedRealtime() - state.getLastPositionUpdateTime()) * state
                                    .getPlaybackSpeed())));
                            break;

                        // Any other state, such as stopped or none, puts the bar back to zero.
                        default:
                            seekBar.setProgress(0);
                            break;
                    }
                }
                seekBar.postDelayed(this, 1000);
            }
        }, 1000);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSearchIntent(intent);
    }

    private void handleSearchIntent(Intent intent) {
        Log.d(getClass().getSimpleName(), getIntent().toString());
        // Only the play-from-search action is acted on; the query extra may be absent, and the
        // call runs only while connected, otherwise onConnected picks it up later.
        if (TextUtils.equals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (mediaBrowser != null && mediaBrowser.isConnected()) {
                getSupportMediaController().getTransportControls().playFromSearch(query, intent.getExtras());
                // Played once: a reconnect in a later onStart does not search again.
                intent.setAction(null);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting is asynchronous; the controller is set up in onConnected when it completes.
        mediaBrowser.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The callback is removed before disconnecting, so no updates reach the views while
        // stopped. There is no controller if the browser never connected.
        if (getSupportMediaController() != null)
            getSupportMediaController().unregisterCallback(callback);
        mediaBrowser.disconnect();
    }

    @Override
    protected void onDestroy() {
        // The database is closed before the activity is torn down and set to null, so nothing
        // keeps the closed instance.
        musicDatabase.close();
        musicDatabase = null;
        super.onDestroy();
    }

    /**
     * Showing lyrics dims the art to 35% opacity so the text reads over it; hiding uses INVISIBLE,
     * which keeps the layout space. Each call also saves the choice.
     */
    private void showLyrics(boolean showLyrics) {
        if (showLyrics) {
            albumArtView.setAlpha(0.35f);
            lyricsView.setVisibility(View.VISIBLE);
        } else {
            albumArtView.setAlpha(1f);
            lyricsView.setVisibility(View.INVISIBLE);
        }

        if (lyricsMenu != null) {
            lyricsMenu.setChecked(showLyrics);
        }

        getPreferences(MODE_PRIVATE).edit().putBoolean(SHOW_LYRICS, showLyrics).apply();
    }

    private void toggleLyrics() {
        // The new state is the opposite of the lyrics view's current visibility, so the menu check
        // and the saved setting follow the view.
        showLyrics(!(lyricsView.getVisibility() == View.VISIBLE));
    }

    /**
     * Opens the player only when the open-now-playing preference is on, which it is by default. A
     * null image opens it plainly; otherwise the context is cast to an Activity for the
     * shared-element transition. The return value tells the caller whether the player was opened.
     */
    public static boolean openIfNecessary(Context context, ImageView imageView) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean openNowPlaying = preferences.getBoolean(context.getString(R.string.pref_open_now_playing), true);

        if (openNowPlaying) {
            if (imageView == null) {
                NowPlayingActivity.open(context);
            } else {
                NowPlayingActivity.openWithAnimation((Activity) context, imageView);
            }
        }

        return openNowPlaying;
    }

    public static void open(Context context) {
        Intent playerIntent = new Intent(context, NowPlayingActivity.class);
        // CLEAR_TOP clears any activities above an existing instance in the task, so opening the
        // player again does not stack copies.
        playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(playerIntent);

    }

    public static void openWithAnimation(Activity activity, ImageView imageView) {

        // The transition name string ties the tapped image to the view with the same transition
        // name in the player.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                imageView,
                activity.getString(R.string.nowPlayingImageTransition));

        Intent playerIntent = new Intent(activity, NowPlayingActivity.class);
        playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ActivityCompat.startActivity(activity, playerIntent, options.toBundle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_now_playing, menu);
        love = menu.findItem(R.id.action_love_song);
        // setChecked returns the item, so the lookup, the check mark from the saved preference and
        // the stored field happen in one step.
        lyricsMenu = menu.findItem(R.id.action_show_lyrics).setChecked(getPreferences(MODE_PRIVATE).getBoolean(SHOW_LYRICS, true));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Stays true for each handled item; only the default branch asks the superclass.
        boolean handle = true;

        // The metadata is read once for every item, including those that do not use it, and is
        // null before the browser connects.
        MediaMetadataCompat mediaMetaData = getSupportMediaController() == null ? null : getSupportMediaController().getMetadata();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.action_add_to_playlist:
                // The media id holds the song's file path, which the playlist dialog, the song
                // editor and the lyrics editor all take.
                String path = mediaMetaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                AddToPlaylistFragment.newInstance(path)
                        .show(getSupportFragmentManager(), "AddToPlaylistDialogue");
                break;
            case R.id.action_go_to_artist:
                ArtistActivity.openAlbumArtist(this, mediaMetaData.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST));
                break;
            case R.id.action_go_to_album:
                Intent intent = new Intent(this, AlbumActivity.class)
                        .putExtra(MediaStore.EXTRA_MEDIA_ALBUM, mediaMetaData.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
                        .putExtra(MediaStore.EXTRA_MEDIA_ARTIST, mediaMetaData.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST));
                startActivity(intent);
                break;
            case R.id.action_equaliser:
                startActivity(new Intent(this, EqualizerActivity.class));
                break;
            case R.id.edit_song:
                String songPath = mediaMetaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                EditSongActivity.editSong(this, songPath);
                break;
            case R.id.action_love_song:
                String toggledSongPath = mediaMetaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                // The first element of the returned array holds the stored love value as text.
                String[] loveSong = musicDatabase.getFromSong(toggledSongPath, "song_love");
                // 2 marks a loved song, 1 a song that is not loved
                int loveStatus = Integer.parseInt(loveSong[0]);
                // The stored value is flipped: a song stored as Song.LOVE is written back as
                // Song.NEUTRAL and gets the outline icon, and any other value becomes Song.LOVE
                // with the filled icon.
                boolean loved = loveStatus == Song.LOVE;
                loved = !loved;
                musicDatabase.loveSong(toggledSongPath, loved ? Song.LOVE : Song.NEUTRAL);
                love.setIcon(loved ? R.drawable.ic_favorite_blue : R.drawable.ic_favorite_border);
                break;
            case R.id.rate_song:
                rateSongDialog();
                break;
            case R.id.action_show_lyrics:
                toggleLyrics();
                break;
            case R.id.action_find_lyrics:
                getLyrics();
                break;

            case R.id.action_edit_lyrics:
                String lyricsSongPath = mediaMetaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                EditLyricsActivity.editSongLyrics(this, lyricsSongPath);
                break;

            case R.id.action_sleep_timer:
                sleepTimer();
                break;
            case R.id.action_clear_queue:
                // The queue is cleared through a static call on the service, with no controller
                // involved.
                AudioService.clearQueue(this);
                break;
            default:
                handle = super.onOptionsItemSelected(item);
                break;
        }
        return handle;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_button:
                // Any state other than playing, including paused, stopped or buffering, sends
                // play.
                if (getSupportMediaController().getPlaybackState().getState() ==
                        PlaybackStateCompat.STATE_PLAYING) {
                    getSupportMediaController().getTransportControls().pause();
                } else {
                    getSupportMediaController().getTransportControls().play();
                }
                break;
            case R.id.next_button:
                getSupportMediaController().getTransportControls().skipToNext();
                break;
            case R.id.previous_button:
                getSupportMediaController().getTransportControls().skipToPrevious();
                break;
            case R.id.shuffle_button:
                if (shuffleAction != null) {
                    getSupportMediaController().getTransportControls().sendCustomAction(shuffleAction, null);
                }
                break;
            case R.id.repeat_button:
                if (repeatAction != null) {
                    getSupportMediaController().getTransportControls().sendCustomAction(repeatAction, null);
                }
                break;
        }
    }

    private void sleepTimer() {
        // A positive remainder means a timer is running: the dialog shows its end time as now plus
        // the remainder, and Stop cancels it through the service.
        if (AudioService.millisUntilFinished > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis() + AudioService.millisUntilFinished);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Sleep Timer set for");
            alertDialog.setMessage(DateFormat.getTimeFormat(this).format(calendar.getTime()));
            alertDialog.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AudioService.cancelTimer(NowPlayingActivity.this);
                }
            });
            alertDialog.setNegativeButton(android.R.string.cancel, null);
            alertDialog.create().show();
        } else {
            final Calendar calendar = Calendar.getInstance();
            // The picker opens at one hour from now.
            calendar.add(Calendar.HOUR, 1);
            TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // The pick is set on today's date, not on the picker's start time.
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                    // The chosen time, with seconds zeroed, is measured from now. At 23:30 a pick
                    // of 22:00 is negative, so 24 hours are added, giving 22:00 the next day, 22.5
                    // hours away. Picking the current minute also comes out slightly negative and
                    // rolls over a full day.
                    long millis = calendar.getTimeInMillis() - System.currentTimeMillis();
                    if (millis < 0) {
                        calendar.add(Calendar.HOUR, 24);
                        millis = calendar.getTimeInMillis() - System.currentTimeMillis();
                    }
                    // The delay is handed to the service, which runs the timer and reports the
                    // remainder through millisUntilFinished.
                    AudioService.startSleepTimer(NowPlayingActivity.this, millis);
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
            timePickerDialog.setTitle("Sleep Time");
            timePickerDialog.show();
        }
    }

    /**
     * The metadata is captured when the dialog opens, so the rating is stored for that song even
     * if the track changes before the button is pressed.
     */
    private void rateSongDialog() {
        final MediaMetadataCompat mediaMetaData = getSupportMediaController().getMetadata();
        FrameLayout frameLayout = new FrameLayout(this);

        final RatingBar ratingBar = new RatingBar(this);
        ratingBar.setMax(5);
        ratingBar.setRating(musicDatabase.getRating(
                mediaMetaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)));
        // The Disable Half rating preference switches the step from half stars to whole stars.
        ratingBar.setStepSize(PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("Disable Half rating", false) ? 1 : 0.5f);
        frameLayout.addView(ratingBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(mediaMetaData.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        alert.setView(frameLayout);
        alert.setPositiveButton("Rate Song", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                musicDatabase.rateSong(mediaMetaData.getString(
                        MediaMetadataCompat.METADATA_KEY_MEDIA_ID), ratingBar.getRating());
            }
        });
        alert.setNegativeButton("Cancel", null);
        alert.create().show();
    }

    /**
     * Stored lyrics in the database come first; otherwise the file's lyrics tag is read. Any
     * failure to read the file or its tag ends in the catch and yields the no_lyrics string.
     */
    public String getLyricsText() {
        String lyrics;
        String songPath = getSupportMediaController().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

        if (musicDatabase.hasSongLyrics(songPath)) {
            lyrics = musicDatabase.getSongLyrics(songPath);
        } else {
            try {
                // The Android option is set on the shared tag settings before every read.
                TagOptionSingleton.getInstance().setAndroid(true);
                AudioFile f = AudioFileIO.read(new File(songPath));
                Tag tag = f.getTag();
                lyrics = tag.getFirst(FieldKey.LYRICS);
            } catch (Exception e) {
                lyrics = getString(R.string.no_lyrics);
            }

        }
        return lyrics;
    }

    /**
     * Runs on the thread pool instead of AsyncTask's serial default, so the network lookups don't
     * queue behind other tasks.
     */
    private void getLyrics() {
        new AsyncTask<Object, Object, String>() {
            String songPath;

            @Override
            protected void onPreExecute() {
                lyricsView.setText("Searching...");
            }

            @Override
            protected String doInBackground(Object[] params) {
                String lyrics = null;
                String artist, songTitle;

                MediaMetadataCompat mediaMetaData = getSupportMediaController().getMetadata();
                artist = mediaMetaData.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
                songTitle = mediaMetaData.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                songPath = mediaMetaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);


                // Both artist and title are needed; if either is empty, no source is asked and the
                // result stays null.
                if (!(TextUtils.isEmpty(artist) || TextUtils.isEmpty(songTitle))) {

                    try {
                        lyrics = ExternalSources.LyricWiki.getSongLyrics(artist, songTitle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The sources are tried in order, and the first non-null result wins; an
                    // exception from a source is printed and the next one is tried.
                    if (lyrics == null) {
                        try {
                            lyrics = ExternalSources.LoLoLyrics.getSongLyrics(artist, songTitle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            if (lyrics == null)
                                lyrics = ExternalSources.ChartLyrics.getSongLyrics(artist, songTitle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
                return lyrics;
            }

            @Override
            protected void onPostExecute(String s) {
                // Only a non-empty result is shown and stored, under the path read when the search
                // began.
                if (TextUtils.isEmpty(s)) {
                    lyricsView.setText(R.string.no_lyrics);
                } else {
                    lyricsView.setText(s);
                    musicDatabase.storeSongLyrics(songPath, s);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the artist, title and path now and passes the path to the task, so its result stays
     * tied to the song that was playing when it was requested.
     */
    private void getArt() {
        MediaMetadataCompat mediaMetaData = getSupportMediaController().getMetadata();
        String artist = mediaMetaData.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
        String title = mediaMetaData.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        String path = mediaMetaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        new DownloadArtworkTask(path)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, artist, title);
    }

    /**
     * Looks up the track's artwork URL with Last.fm in the background and loads it through Glide.
     * On the main thread it shows the bitmap only if the same song is still playing, stores it in
     * the database, and embeds it in the file's tag.
     */
    public class DownloadArtworkTask extends AsyncTask<String, Void, Bitmap> {

        private String path;

        public DownloadArtworkTask(String path) {
            this.path = path;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Track track = Track.getInfo(params[0], params[1], "YOUR_LASTFM_API_KEY");
            // The image URL is taken for the highest size in the size enum's declared order among
            // those the track offers.
            String url = track.getImageURL(Collections.max(track.availableSizes()));
            Bitmap bitmap = null;

            try {
                // get() blocks until Glide has loaded the image, which is allowed here because
                // doInBackground runs off the main thread; any failure leaves the bitmap null.
                bitmap = Glide.with(getBaseContext())
                        .load(url)
                        .asBitmap()
                        .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
            } catch (Exception e) {
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // The current media id is compared with the path from the request, so a track change
            // while downloading keeps the new song's art on screen.
            String currentSongPath = getSupportMediaController().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

            if (TextUtils.equals(currentSongPath, path)) albumArtView.setImageBitmap(bitmap);

            musicDatabase.storeAlbumArtwork(path, bitmap);

            TagOptionSingleton.getInstance().setAndroid(true);
            try {
                AudioFile f = AudioFileIO.read(new File(path));
                // getTagOrCreateDefault gives files without a tag a new one, so the artwork can
                // still be added. commit writes the file, and any failure is only logged.
                Tag tag = f.getTagOrCreateDefault();
                Artwork artwork = ArtworkFactory.getNew();
                artwork.setBinaryData(Tools.bitmapToByteArray(bitmap));
                tag.setField(artwork);
                f.commit();
                Log.i("Download Artwork Task", " Artwork saved to file");
            } catch (Exception e) {
                Log.i("Download Artwork Task", " Could not save artwork to file");
            }

        }
    }
}
