/*
 * Wraps Android's single-value query helpers so that any failure returns a default (0 or null)
 * instead of throwing. It also converts star ratings from 0 to 5 in half steps to and from stored
 * strings, using two scales: 0–255 bands for the _MP3 methods and 20 per star for the others.
 */
package com.syterix.blazemusicplayer.utilities;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.ParcelFileDescriptor;

import com.syterix.sql.Query;

public class DbUtils {

	/**
	 * Returns 0 when the query throws, for example when no row matches, so a missing value looks
	 * the same as a stored 0.
	 */
	public static long longForQuery(SQLiteDatabase db, String sqlStatementQuery,
			String[] bindArgs) {
		long x = 0;
		try {
			x = DatabaseUtils.longForQuery(db, sqlStatementQuery, bindArgs);
		} catch (Exception e) {
			// do nothing
		}

		return x;
	}

	public static long longForQuery(SQLiteDatabase db, Query sqlStatementQuery) {

		// Binds no arguments, so any values must already be written into the query's text.
		return longForQuery(db, sqlStatementQuery.toString(), null);

	}

	public static String stringForQuery(SQLiteDatabase sqlDb, String tableName, String columnToSelect,
			String where, String[] whereArgs) {
		String x = null;
		try {
			// Builds SELECT DISTINCT column FROM table WHERE where LIMIT 1, with whereArgs filling
			// the ? placeholders in where.
			x = DatabaseUtils.stringForQuery(sqlDb, SQLiteQueryBuilder
					.buildQueryString(true, tableName,
							new String[] { columnToSelect }, where, null,
							null, null, "1"), whereArgs);
		} catch (Exception e) {
			// do nothing
		}
		return x;
	}

	public static ParcelFileDescriptor blobFileDescriptorForQuery(SQLiteDatabase sqlDb,
			String tableName, String columnToSelect, String where,
			String[] whereArgs) {
		// Stays null on any failure, including a missing row. The caller keeps the wrapper, whose
		// finalizer would close the descriptor, and closes it when done.
		ParcelFileDescriptor x = null;
		try {
			x = DatabaseUtils.blobFileDescriptorForQuery(sqlDb, SQLiteQueryBuilder
					.buildQueryString(true, tableName,
							new String[] { columnToSelect }, where,
							null, null, null, "1"), whereArgs);
		} catch (Exception e) {
			// do nothing
		}
		return x;
	}

	/**
	 * Maps a 0–255 value onto half stars, for example 100 to 2.5 and 200 to 4.5; 1 gives 1.0 while
	 * 2–31 give 0.5. Non-numeric text or a value outside 0–255 gives 0.
	 */
	public static double parseHalfRating_MP3(String audios_rating) {
		double x = 0;
		try {
			int parsevalue = Integer.parseInt(audios_rating);
			if (parsevalue == 0) {
				x = 0;
			} else if (parsevalue == 1) {
				x = 1.0;
			} else if (2 <= parsevalue && parsevalue <= 31) {
				x = 0.5;
			} else if (32 <= parsevalue && parsevalue <= 63) {
				x = 1.5;
			} else if (parsevalue == 64) {
				x = 2.0;
			} else if (65 <= parsevalue && parsevalue <= 127) {
				x = 2.5;
			} else if (parsevalue == 128) {
				x = 3.0;
			} else if (129 <= parsevalue && parsevalue <= 195) {
				x = 3.5;
			} else if (parsevalue == 196) {
				x = 4.0;
			} else if (197 <= parsevalue && parsevalue <= 254) {
				x = 4.5;
			} else if (parsevalue == 255) {
				x = 5.0;
			}
		} catch (Exception e) {
			// do nothing
		}
		return x;
	}

	public static double parseHalfRating(String audios_rating) {
		double x = 0;
		try {
			// If parsing throws, x keeps its 0; otherwise 70 gives 70 / 20 = 3.5.
			x = 0 + Integer.parseInt(audios_rating);
			x = x / 20;
		} catch (Exception e) {
			// do nothing
		}
		return x;
	}

	public static String ratingToString(double audios_rating) {
		String x = "0";
		// The cast drops any fraction, so 3.5 stores "128", the same as 3.0. Values outside 0–5
		// give "0".
		int rating_int = (int) audios_rating;
		switch (rating_int) {
		case 0:
			x = "0";
			break;
		case 1:
			x = "1";
			break;
		case 2:
			x = "64";
			break;
		case 3:
			x = "128";
			break;
		case 4:
			x = "196";
			break;
		case 5:
			x = "255";
			break;
		}
		return x;
	}

	public static String halfRatingToString_MP3(double audios_rating) {
		String x = "0";
		// Exact equality means that only the eleven half-step values match, and anything else
		// gives "0". Each chosen value lies in the band that parseHalfRating_MP3 maps back to the
		// same rating, for example 4.5 gives "242", which reads back as 4.5.
		if (audios_rating == 0) {
			x = "0"; // 0 - 1
		} else if (audios_rating == 0.5) {
			x = "13"; // 2 - 31
		} else if (audios_rating == 1.0) {
			x = "1"; // 1
		} else if (audios_rating == 1.5) {
			x = "54"; // 32 - 63
		} else if (audios_rating == 2.0) {
			x = "64"; // 64
		} else if (audios_rating == 2.5) {
			x = "118"; // 65 - 127
		} else if (audios_rating == 3.0) {
			x = "128"; // 128
		} else if (audios_rating == 3.5) {
			x = "186"; // 129 - 195
		} else if (audios_rating == 4.0) {
			x = "196"; // 196
		} else if (audios_rating == 4.5) {
			x = "242"; // 197 - 254
		} else if (audios_rating == 5.0) {
			x = "255"; // 255
		}
		return x;
	}

	public static String halfRatingToString(double audios_rating) {
		// Scaled before the cast, so 3.5 gives "70".
		int save_rating_int = (int) (audios_rating * 20);

		// Reverses parseHalfRating, so 3.5 gives 70 and 70 gives back 3.5; any remainder is cut
		// off, so 0.26 becomes 5.
		return String.valueOf(save_rating_int);
	}
}
