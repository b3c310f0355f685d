/*
 * Checks that the running Application is MyApp and that the last.fm library's Caller uses a
 * FileSystemCache whose entries land in the app's cache directory: it stores one entry and then
 * expects at least one file there.
 */
package com.syterix.blazemusicplayer;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

import de.umass.lastfm.Caller;
import de.umass.lastfm.cache.Cache;
import de.umass.lastfm.cache.FileSystemCache;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {

    @Test
    public void lastFmCacheLivesInTheAppCacheFolder() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApp);
        Cache cache = Caller.getInstance().getCache();
        assertTrue(cache instanceof FileSystemCache);
        // Long.MAX_VALUE as the expiry keeps the probe from counting as expired before contains is
        // asked.
        cache.store("probe", new ByteArrayInputStream("<lfm/>".getBytes()), Long.MAX_VALUE);
        assertTrue(cache.contains("probe"));
        assertTrue(app.getCacheDir().list().length > 0);
    }
}
