package com.syterix.blazemusicplayer.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.google.common.io.Files;
import com.google.common.primitives.Bytes;

import de.umass.lastfm.Caller;
import de.umass.lastfm.Session;
import de.umass.lastfm.User;
import de.umass.lastfm.cache.FileSystemCache;

import java.io.File;
import java.io.IOException;

/**
 * Provides a global interface for adding, removing and reading preference values related to Last.FM. 
 * 
 * 
 */
public class PrefUtils {
	
	public static final String HAS_LAST_FM_SIGN_IN = "IsSignedIn";
	public static final String LAST_FM_USERNAME = "Username";
	public static final String LAST_FM_REAL_NAME = "Real_name";
	public static final String LAST_FM_SESSION_KEY = "Session_key";
	public static final String LAST_FM_COUNTRY = "Country";
	public static final String LAST_FM_GENDER = "Gender";
	private static final String FILE_NAME = "SharedPrefs";
	public static final String LAST_FM_IMAGE = "Image";
	public static final String LAST_FM_IS_SUBSCRIBER = "IsSubscriber";
	public static final String LAST_RESCAN = "LastRescan";
	public static final String DONE_REFRESHING = "DoneRefreshing";
	public static final String STARTED_REFRESHING = "StartedRefreshing";
	
	/**
	 * Sets whether or not the user is signed in with last fm
	 */
	public static void setHasLastFmSignIn(Context context, boolean isSignedIn) {
		getPreferences(context).edit().putBoolean(HAS_LAST_FM_SIGN_IN, isSignedIn).apply();
	}
	
	/**
	 * Stores the users image.
	 */
	public static void storeImage(Context context, Bitmap image) {
		// The image is kept as comma-separated decimal bytes, e.g. bytes {1, -2} become "1,-2".
		String joinedBytes = TextUtils.join(
				",", Bytes.asList(Tools
						.bitmapToByteArray(image)));
		getPreferences(context).edit().putString(LAST_FM_IMAGE, joinedBytes).apply();
	}
	
	/**
	 * Stores the users profile details and clears the stored image.
	 */
	public static void storeUser(final Context context, User user) {
		getPreferences(context).edit()
			.putString(LAST_FM_REAL_NAME, user.getRealname())
			.putString(LAST_FM_COUNTRY, user.getCountry())
			.putString(LAST_FM_GENDER, user.getGender())
			.putBoolean(LAST_FM_IS_SUBSCRIBER, user.isSubscriber())
			.putString(LAST_FM_IMAGE, "")
			.apply();
	}
	
	/**
	 * Clears all session variables stored in preferences.
	 */
	public static void signOut(Context context) {
		// The subscriber flag is not reset here.
		getPreferences(context).edit()
			.putBoolean(HAS_LAST_FM_SIGN_IN, false)
			.putString(LAST_FM_USERNAME, "")
			.putString(LAST_FM_REAL_NAME, "")
			.putString(LAST_FM_SESSION_KEY, "")
			.putString(LAST_FM_COUNTRY, "")
			.putString(LAST_FM_GENDER, "")
			.putString(LAST_FM_IMAGE, "")
			.apply();
		
		((FileSystemCache) Caller
			.getInstance()
			.getCache())
			.clearScrobbleCache();
	}
	
	public static void setLastRescan(Context context, long time) {
		getPreferences(context)
			.edit()
			.putLong(LAST_RESCAN, time)
			.apply();
	}
	
	public static long getLastRescan(Context context) {
		// Returns 0 if no rescan has been recorded.
		return getPreferences(context).getLong(LAST_RESCAN, 0);
	}
	
	/**
	 * Gets the shared preference instance.
	 */
	public static SharedPreferences getPreferences(Context context) {
		// Every method here reads and writes this single private file. The writes use apply(),
		// which persists asynchronously.
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Stores the users session.
	 */
	public static void storeSession(Context context, Session session) {
		getPreferences(context)
		.edit()
		.putBoolean(PrefUtils.HAS_LAST_FM_SIGN_IN, true)
		.putString(PrefUtils.LAST_FM_USERNAME, session.getUsername())
		.putString(PrefUtils.LAST_FM_SESSION_KEY, session.getKey())
		.apply();
	}

	/**
	 * Retrieves the previously stored session.
	 */
	public static Session getSession(Context context) {
		SharedPreferences p = getPreferences(context);
		// Missing values fall back to empty strings and a non-subscriber.
		return Session.createSession("YOUR_LAST_FM_API_KEY", "YOUR_LAST_FM_API_SECRET", p.getString(LAST_FM_SESSION_KEY, ""), p.getString(PrefUtils.LAST_FM_USERNAME, ""), p.getBoolean(LAST_FM_IS_SUBSCRIBER, false));
	}

	/**
	 * Retrieves the path of the album artwork cache directory.
	 */
	public static File getAlbumArtworkCache() {
		File cache = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				"albumthumbs");
		// Ensures that the directory exists
		try {
			// This creates the parent Music directory, then "albumthumbs" itself. Failures are
			// ignored.
			Files.createParentDirs(cache);
			cache.mkdirs();
		} catch (IOException e1) {
		}

		return cache;
	}
}
