/*
 * At app start, points the lastfm library's shared Caller at a file cache in the app cache
 * directory and sets its user agent.
 */
package com.syterix.blazemusicplayer;

import android.app.Application;

import de.umass.lastfm.Caller;
import de.umass.lastfm.cache.FileSystemCache;

public class MyApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        //set last.fm cache
        Caller.getInstance().setCache(new FileSystemCache(getCacheDir()));
        Caller.getInstance().setUserAgent("Blaze Music Player");
    }

}
