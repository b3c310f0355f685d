/*
 * Robolectric tests of two screen rules. The login screen must refuse an incomplete form without
 * starting a request, and the playlists screen must list a saved smart playlist and show the songs
 * matching its conditions. firstRow is the shared wait: it drives the main looper until a loader
 * fills the RecyclerView, then lays the list out so view holders exist for the assertions.
 */
package com.syterix.blazemusicplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.syterix.blazemusicplayer.Condition;
import com.syterix.blazemusicplayer.MusicDatabase;
import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.SmartPlaylist;
import com.syterix.blazemusicplayer.services.AudioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules of the screens issue 4 added. */
@RunWith(RobolectricTestRunner.class)
public class ScreensRulesTest {

    @Test
    public void loginRefusesAnEmptyFieldBeforeAnyRequest() {
        List<Runnable> requests = new ArrayList<>();
        // Queued AsyncTasks are collected instead of run, so the list's size counts the requests
        // started and none of them executes.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        ((EditText) login.findViewById(R.id.login_username)).setText("someone");
        login.findViewById(R.id.login_sign_in).performClick();
        assertEquals(login.getString(R.string.login_empty_field), ShadowToast.getTextOfLatestToast());
        assertTrue(requests.isEmpty());

        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_sign_in).performClick();
        // With both fields filled, a single click starts exactly one task.
        assertEquals(1, requests.size());
    }

    @Test
    public void playlistsListASmartPlaylistFileAndShowItsSongs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MusicDatabase database = new MusicDatabase(app);
        String insert = "INSERT INTO SongsTable (song_path, song_title, song_genre, song_duration) VALUES (?, ?, ?, 1000)";
        database.executeInsert(insert, new Object[]{"/music/a.wav", "Alpha", "Rock"});
        database.executeInsert(insert, new Object[]{"/music/b.wav", "Beta", "Jazz"});
        database.close();
        // The file goes in the Playlists folder under the app's files directory with
        // SmartPlaylist.EXTENSION; its one condition, genre is Rock, matches only Alpha.
        SmartPlaylist rock = new SmartPlaylist(new File(new File(app.getFilesDir(), "Playlists"), "Rock" + SmartPlaylist.EXTENSION));
        rock.getConditions().add(new Condition("Genre", "is", "Rock"));
        rock.setCombineMethod("All");
        rock.save();
        // Robolectric has no binder for the media browser to connect to.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(app, AudioService.class));

        PlaylistsActivity playlists = Robolectric.buildActivity(PlaylistsActivity.class).setup().get();
        RecyclerView row = firstRow(playlists, 1);
        assertEquals("Rock", ((TextView) row.findViewHolderForAdapterPosition(0).itemView.findViewById(android.R.id.text1)).getText().toString());

        row.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric does not launch the intent the row click starts, so a second
        // PlaylistsActivity is built from it to reach the song list.
        PlaylistsActivity songs = Robolectric.buildActivity(PlaylistsActivity.class, shadowOf(playlists).getNextStartedActivity()).setup().get();
        RecyclerView list = firstRow(songs, 1);
        assertEquals("Alpha", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.songTitle)).getText().toString());
    }

    /** Waits for the screen's loader to fill its list with the given number of rows, and lays them out. */
    private static RecyclerView firstRow(PlaylistsActivity activity, int rows) throws InterruptedException {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Up to 500 rounds of idling plus a 10 ms sleep give background loaders about five seconds
        // to deliver.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The count must match exactly; a list that grows past the expected number never
            // returns and ends in fail.
            if (list.getAdapter().getItemCount() == rows) {
                // A zero spec measures unconstrained; the fixed 480 by 800 layout then creates
                // view holders for the visible rows.
                list.measure(0, 0);
                list.layout(0, 0, 480, 800);
                return list;
            }
            Thread.sleep(10);
        }
        fail("the list has " + list.getAdapter().getItemCount() + " rows");
        // Unreachable, since fail throws; it only satisfies the compiler.
        return null;
    }
}
