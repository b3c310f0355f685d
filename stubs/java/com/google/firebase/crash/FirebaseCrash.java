/*
 * Stand-in for Firebase crash reporting, which no package registry serves: reports go to android.util.Log.
 */
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "report", throwable);
    }

    public static void logcat(int level, String tag, String message) {
        Log.println(level, tag, message);
    }
}
