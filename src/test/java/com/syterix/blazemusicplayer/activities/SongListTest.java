/*
 * Robolectric tests of the song lists in the library, home and album screens, over one song row
 * inserted in setUp whose path is a real temporary file. open builds a screen, closes its drawer
 * and selects a tab by title. row finds the list row showing a given text, so each test acts on it
 * as a user would: tapping, long-pressing for the context menu, or reading it back after an edit.
 * Host is started before each test and stopped after it, and Host.settle follows each step so
 * lists and database see finished work before the next action.
 */
package com.syterix.blazemusicplayer.activities;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syterix.blazemusicplayer.Host;
import com.syterix.blazemusicplayer.MusicDatabaseTestBase;
import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.SessionService;
import com.syterix.blazemusicplayer.services.AudioService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Song lists: a tap with thumbnails off, the tabs settings show, an album with no album artist, Rate, Ban and Play album from a
 * song's context menu, and reloads on "data changed". */
@Config(shadows = {SessionService.class, SessionService.Controller.class})
public class SongListTest extends MusicDatabaseTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private String path;

    @Before
    public void setUp() throws Exception {
        Host.start(null);
        // Every data source reports a 60000 ms duration, matching song_duration, so Robolectric's
        // MediaPlayer has media info for any queued path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        path = File.createTempFile("song", ".mp3").getPath(); // a rescan drops rows whose file is missing
        db.executeInsert("INSERT INTO SongsTable(song_path, song_title, song_artist, song_album_artist, song_album, song_art,"
                + " song_genre, song_year, song_duration, song_last_played) VALUES(?, 'Alpha', 'Ann', 'Ann', 'First', '', 'Pop',"
                + " '2001', 60000, 5)", new Object[]{path});
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    // setup leaves the screen resumed; the controller is returned so tests can drive its lifecycle
    // further.
    private <T extends Activity> ActivityController<T> open(Class<T> type, int tab) throws Exception {
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        T activity = screen.get();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers(); // opened on the first screen
        Host.settle();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        // Tabs are matched by their shown title against the string resource; if no title matches,
        // the default tab stays selected.
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (tabs.getTabAt(i).getText().equals(activity.getString(tab))) tabs.getTabAt(i).select();
        Host.settle();
        return screen;
    }

    /** The shown list row holding the text. */
    private static View row(View v, String text) {
        // Depth-first search: on a shown TextView with exactly this text, it climbs to the
        // ancestor whose parent is the RecyclerView, which is the whole row.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) {
            while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
            return v;
        }
        View row = null;
        // Children are tried in order until one returns a row; null means no shown view carries
        // the text.
        for (int i = 0; row == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            row = row(((ViewGroup) v).getChildAt(i), text);
        return row;
    }

    @Test
    public void tapWithThumbnailsOffOpensNowPlaying() throws Exception {
        // commit writes the preference synchronously, before either screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_show_thumbnails), false).commit();
        Activity[] screens = {open(LibraryActivity.class, R.string.title_tab_songs).get(),
                open(HomeActivity.class, R.string.title_home_recently_played).get()};
        // The same tap is checked on the library's songs tab and on the home screen's
        // recently-played tab.
        for (Activity screen : screens) {
            row(screen.getWindow().getDecorView(), "Alpha").performClick();
            Host.settle();
            // getNextStartedActivity returns the intent the tap started, which must target
            // NowPlayingActivity.
            assertEquals(NowPlayingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void tabTurnedOffInSettingsIsNotShown() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_show_genres), false).commit();
        TabLayout tabs = (TabLayout) open(LibraryActivity.class, R.string.title_tab_songs).get().findViewById(R.id.sliding_tabs);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) shown.add(tabs.getTabAt(i).getText().toString());
        // With genres turned off, the remaining tabs must be albums, songs, artists and album
        // artists, in this order.
        assertEquals(Arrays.asList(app.getString(R.string.title_tab_albums), app.getString(R.string.title_tab_songs),
                app.getString(R.string.title_tab_artists), app.getString(R.string.title_tab_album_artists)), shown);
    }

    @Test
    public void albumWithoutAnAlbumArtistIsListed() throws Exception {
        // This row has no album artist, the case the test covers.
        db.executeInsert("INSERT INTO SongsTable(song_path, song_title, song_album, song_art, song_duration) VALUES(?, 'Beta',"
                + " 'Second', '', 60000)", new Object[]{File.createTempFile("song", ".mp3").getPath()});
        LibraryActivity library = open(LibraryActivity.class, R.string.title_tab_albums).get();
        assertNotNull(row(library.getWindow().getDecorView(), "Second"));
    }

    @Test
    public void banFromTheContextMenuBansTheSong() throws Exception {
        LibraryActivity library = open(LibraryActivity.class, R.string.title_tab_songs).get();
        row(library.getWindow().getDecorView(), "Alpha").performLongClick();
        Host.settle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The click goes to a fixed position in the context menu's list, so the index has to
        // follow the menu's item order.
        menu.getListView().performItemClick(null, 9, 9);
        Host.settle();
        assertEquals("0", db.getFromSong(path, "song_love")[0]);
    }

    @Test
    public void rateFromTheContextMenuRatesTheSong() throws Exception {
        LibraryActivity library = open(LibraryActivity.class, R.string.title_tab_songs).get();
        row(library.getWindow().getDecorView(), "Alpha").performLongClick();
        Host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        Host.settle();
        // The rating dialog is now the latest dialog; its RatingBar is found by position inside
        // the appcompat custom panel, so a change to the dialog's layout breaks this lookup.
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup custom = (ViewGroup) rate.findViewById(android.support.v7.appcompat.R.id.custom);
        ((RatingBar) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).setRating(4);
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // The stored rating is compared as a number, so 4 and 4.0 both pass.
        assertEquals(4.0, Double.parseDouble(db.getFromSong(path, "song_rating")[0]), 0);
    }

    @Test
    public void playAlbumFromTheContextMenuPlaysItsTracksInOrder() throws Exception {
        // Three slots so each path sits at the index of its track number; slot 0 stays unused.
        String[] tracks = new String[3];
        // Track 2 is inserted before track 1, so insertion order differs from track order.
        for (int track = 2; track > 0; track--) {
            tracks[track] = File.createTempFile("track" + track, ".mp3").getPath();
            db.executeInsert("INSERT INTO SongsTable(song_path, song_title, song_album_artist, song_album, song_art, song_track,"
                    + " song_duration) VALUES(?, ?, 'Bea', 'Second', '', ?, 60000)", new Object[]{tracks[track], "Track " + track, track});
        }
        // Alpha plays first, so the expected queue shows Play album replacing it with the album's
        // two tracks.
        AudioService.playNow(app, "SELECT song_path FROM SongsTable WHERE song_title = 'Alpha'", null, 0, false);
        LibraryActivity library = open(LibraryActivity.class, R.string.title_tab_songs).get();
        row(library.getWindow().getDecorView(), "Track 2").performLongClick();
        Host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 7, 7);
        Host.settle();
        // Expected: track 1 playing, then track 2 not playing, ordered by play_order.
        assertEquals(tracks[1] + "|1 " + tracks[2] + "|0", rows("SELECT song_path, is_playing FROM NowPlayingTable ORDER BY play_order"));
    }

    /** Saves a new title as EditSongActivity does: the database, then the "data changed" broadcast. */
    private void editTitle(String title) {
        db.editSong(path, 0, title, "Ann", "Ann", "First", 2001, "Pop");
        BaseActivity.updateAllActivities(app);
    }

    @Test
    public void listUnderAnotherScreenShowsAnEditWhenBackInFront() throws Exception {
        ActivityController<LibraryActivity> library = open(LibraryActivity.class, R.string.title_tab_songs);
        // This order follows Android's lifecycle when another activity opens on top: the library
        // pauses, Settings comes up, then the library stops.
        library.pause();
        ActivityController<SettingsActivity> top = Robolectric.buildActivity(SettingsActivity.class).setup();
        library.stop();
        Host.settle();
        // The edit and its broadcast happen while the library is stopped.
        editTitle("Alpha (Live)");
        Host.settle();
        // Returning runs the reverse order: Settings pauses, the library restarts and resumes,
        // then Settings is stopped and destroyed.
        top.pause();
        library.restart().resume();
        top.stop().destroy();
        Host.settle();
        // The new title is only required once the library is back in front.
        assertNotNull(row(library.get().getWindow().getDecorView(), "Alpha (Live)"));
    }

    @Test
    public void albumScreenShowsAnEdit() throws Exception {
        // The album and artist extras match the row from setUp.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, new Intent()
                .putExtra("android.intent.extra.album", "First").putExtra("android.intent.extra.artist", "Ann")).setup().get();
        Host.settle();
        editTitle("Alpha (Live)");
        Host.settle();
        assertNotNull(row(album.getWindow().getDecorView(), "Alpha (Live)"));
    }
}
