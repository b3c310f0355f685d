/*
 * Robolectric tests of the Last.fm screens for a signed-in user whose stored picture is empty,
 * with SessionService and SessionService.Controller registered as shadows. setUp writes the
 * sign-in preferences before any activity is built. Host.start and Host.stop bracket every test,
 * and Host.settle runs after each screen is set up so the assertions see finished background work.
 */
package com.syterix.blazemusicplayer.activities;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.syterix.blazemusicplayer.Host;
import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.SessionService;
import com.syterix.blazemusicplayer.utilities.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A signed-in user whose picture has not arrived yet ("Image" empty): the profile screen and the drawer header. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionService.class, SessionService.Controller.class})
public class LastFmTest {
    private final SharedPreferences prefs = PrefUtils.getPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        Host.start(null);
        // commit rather than apply writes the preferences synchronously, so they are in place
        // before either activity reads them.
        prefs.edit().putBoolean("IsSignedIn", true).putString("Username", "demo").putString("Image", "").commit();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void profileScreenFetchesProfileAndPicture() throws Exception {
        Robolectric.buildActivity(LastFMActivity.class).setup();
        Host.settle();
        assertEquals("Dana Demo", prefs.getString("Real_name", ""));
        assertFalse(prefs.getString("Image", "").isEmpty());
    }

    @Test
    public void drawerHeaderShowsTheUserWithoutAPicture() throws Exception {
        // A one-element array lets the handler lambda record the error, since a lambda can only
        // capture effectively final locals.
        final Throwable[] died = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died[0] = e); // the header's task runs off the main thread
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.settle();
        // The previous handler is put back before asserting, so later tests keep the default
        // behaviour.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(null, died[0]);
        assertEquals("demo", ((TextView) home.findViewById(R.id.username)).getText().toString());
    }
}
