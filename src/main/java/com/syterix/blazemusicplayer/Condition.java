/*
 * Holds one search rule, made of a display field name, a comparison word and a value, and turns it
 * into an SQL WHERE fragment. Display names in FIELDS map by position to column names in
 * FIELD_KEYS. getComparisons picks the comparisons offered for the field and records its value
 * type, which getValueType overrides for range, list and relative-time comparisons. toSQL builds
 * the fragment in three steps: getSQLValue forms the right-hand literal, getSQLArgument adds the
 * operator, and getSQLStatement prefixes the column or, for artists, wraps it in a subquery on
 * SongArtistTable. oldToSQL builds a similar fragment in one pass.
 */
package com.syterix.blazemusicplayer;

import android.text.TextUtils;

public class Condition {


	/**
	 * Display names a rule's field must equal exactly; setField takes an index into this array.
	 */
	public static final String[] FIELDS = {
			"Album",
			"Album Artist",
			"Artist",
			"Date Added",
			"Genre",
			"Last Played",
			"Love",
			"Play Counts",
			"Rating",
			"Time",
			"Title",
			"Track Number",
			"Year"
	};


	/**
	 * Column names at the same index as their FIELDS entry, so both arrays must keep equal length
	 * and order; "Time" maps to song_duration and "Play Counts" to song_times_played.
	 */
	private static final String[] FIELD_KEYS = {
			"song_album",
			"song_album_artist",
			"song_artist",
			"song_date_added",
			"song_genre",
			"song_last_played",
			"song_love",
			"song_times_played",
			"song_rating",
			"song_duration",
			"song_title",
			"song_track",
			"song_year"
	};

	/**
	 * The type of value a condition acts on
	 */
	public enum ValueType {
		TEXT,
		NUMBER,
		DATE,
		TIME,
		ENUM,
		ARRAY,
		RANGE
	}

	/**
	 * Compared with FIELDS entries to find the column; any other string maps to no column.
	 */
	private String field;
	/**
	 * One of the words from getComparisons, matched exactly by the SQL builders.
	 */
	private String comparison;
	private String value;
	/**
	 * Set by getComparisons(), which both constructors call.
	 */
	private ValueType valueType;

	/**
	 * Constructs a search condition from the specified field, comparison and value
	 *
	 * @param searchField field
	 * @param operator    comparison
	 * @param value       value
	 */
	public Condition(String searchField, String operator, String value) {
		this.field = searchField;
		this.comparison = operator;
		this.value = value;
		// Only sets valueType here; the comparison given is kept even if the field does not offer
		// it.
		getComparisons();
	}

	/**
	 * Constructs an empty condition
	 */
	public Condition() {
		// The field is set first because getComparisons reads it: "Album" gives TEXT, so the
		// comparison starts as "is".
		this.field = Condition.FIELDS[0];
		this.comparison = getComparisons()[0];
		this.value = "";
	}

	public String getDatabaseField() {
		// Linear search by exact text; a field not in FIELDS, or null, returns "" so no column is
		// named.
		for (int x = 0; x < FIELDS.length; x++) {
			if (TextUtils.equals(Condition.FIELDS[x], this.field)) {
				return FIELD_KEYS[x];
			}
		}

		return "";
	}

	public String[] getComparisons() {

		String[] operators;

		// Matching is exact. FIELDS entries not listed below, such as "Time", fall through to
		// TEXT.
		if (TextUtils.isEmpty(this.field)) {
			// An empty or null field has no type and a single empty comparison.
			valueType = null;
			operators = new String[]{""};
		} else if (TextUtils.equals(this.field, "Album Rating")
				|| TextUtils.equals(this.field, "Album Track Count")
				|| TextUtils.equals(this.field, "Play Counts")
				|| TextUtils.equals(this.field, "Rating")
				|| TextUtils.equals(this.field, "Track Number")
				|| TextUtils.equals(this.field, "Year")) {
			valueType = ValueType.NUMBER;
			operators = new String[]{"is", "is not", "is greater than", "is less than", "in range", "not in range", "has a value", "has no value"};
		} else if (TextUtils.equals(this.field, "Date Added")
				|| TextUtils.equals(this.field, "Last Played")) {
			valueType = ValueType.DATE;
			operators = new String[]{"is", "is not", "is after", "is before", "is in the last", "has a value", "has no value"};
		} else if (TextUtils.equals(this.field, "Love")) {
			valueType = ValueType.ENUM;
			operators = new String[]{"is", "is not"};
		} else {
			valueType = ValueType.TEXT;
			operators = new String[]{"is", "is not", "is any of", "is not any of", "has a value", "has no value", "starts with", "ends with", "contains", "does not contain"};
		}
		return operators;
	}

	/**
	 * The comparison overrides the field's type: "Year" with "in range" gives RANGE, "is in the
	 * last" gives TIME and the two list comparisons give ARRAY.
	 */
	public ValueType getValueType() {

		/* Handle special cases */
		if (TextUtils.equals(this.comparison, "in range")
				|| TextUtils.equals(this.comparison, "not in range")) {
			return ValueType.RANGE;
		} else if (TextUtils.equals(this.comparison, "is in the last")) {
			return ValueType.TIME;
		} else if (TextUtils.equals(this.comparison, "is any of")
				|| TextUtils.equals(this.comparison, "is not any of")) {
			return ValueType.ARRAY;
		} else {
			// Otherwise the type stored by the last getComparisons call.
			return this.valueType;
		}
	}

	public String getField() {
		return this.field;
	}

	public void setField(int searchField) {
		// Only the field changes: valueType keeps its old value until getComparisons runs again,
		// and an index outside FIELDS throws ArrayIndexOutOfBoundsException.
		this.field = Condition.FIELDS[searchField];
	}

	public String getComparison() {
		return this.comparison;
	}

	public void setComparison(String comparison) {
		this.comparison = comparison;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		// Equal when field, comparison and value all match as text, with null matching null;
		// valueType is not compared.
		if (o instanceof Condition) {
			final Condition newCondition = (Condition) o;
			return TextUtils.equals(this.field, newCondition.field)
					&& TextUtils.equals(this.comparison, newCondition.comparison)
					&& TextUtils.equals(this.value, newCondition.value);
		}
		return false;
	}

	@Override
	public String toString() {
		// Album, is and Blue give Album is "Blue"; a null value leaves only a trailing space.
		return this.field + " " + this.comparison + " " + (this.value == null ? "" : "\"" + this.value + "\"");
	}

	/**
	 * Doubles single quotes so the text can be placed inside an SQL string literal
	 */
	private static String escape(String text) {
		// Null stays null; "it's" becomes "it''s".
		return text == null ? null : text.replace("'", "''");
	}

	/**
	 * Turns a comma separated list of values into a list of SQL string literals
	 */
	private static String toSQLList(String text) {
		// A null list gives the SQL word NULL, and both IN(NULL) and NOT IN(NULL) match no row.
		if (text == null) {
			return "NULL";
		}
		final StringBuilder list = new StringBuilder();
		// Each comma separated item is trimmed, loses one pair of surrounding single or double
		// quotes, then is escaped and requoted: a, 'b''c', "d" becomes 'a', 'b''c', 'd'. A comma
		// inside quotes still splits, and empty text gives ''.
		for (String item : text.split(",")) {
			String entry = item.trim();
			if (entry.length() >= 2 && entry.startsWith("'") && entry.endsWith("'")) {
				// Doubled quotes inside single quotes are undone first so escape does not double
				// them twice.
				entry = entry.substring(1, entry.length() - 1).replace("''", "'");
			} else if (entry.length() >= 2 && entry.startsWith("\"") && entry.endsWith("\"")) {
				entry = entry.substring(1, entry.length() - 1);
			}
			if (list.length() > 0) {
				list.append(", ");
			}
			list.append('\'').append(escape(entry)).append('\'');
		}
		return list.toString();
	}

	private String getSQLValue() {
		final String value;
		// Love is matched by name: "Loved" and "Neutral" map to their Song constants and any other
		// text to Song.BAN.
		if (TextUtils.equals(getDatabaseField(), "song_love")) {
			int loveStatus = Song.BAN;

			if (TextUtils.equals(this.value, "Loved")) {
				loveStatus = Song.LOVE;
			} else if (TextUtils.equals(this.value, "Neutral")) {
				loveStatus = Song.NEUTRAL;
			}
			value = String.valueOf(loveStatus);
		} else if (getValueType() == ValueType.DATE) {
			// SQLite's strftime with '%s' turns the date text into seconds since the epoch; "is in
			// the last" skips this because getValueType gives TIME for it.
			value = "strftime('%s', '" + escape(this.value) + "')";
		} else if (this.valueType == ValueType.RANGE
				|| TextUtils.equals(this.comparison, "is any of")
				|| TextUtils.equals(this.comparison, "is not any of")) {
			// The list comparisons take the raw value here; getSQLArgument rebuilds their list
			// from the field with toSQLList.
			value = this.value;
		} else if (TextUtils.equals(this.comparison, "starts with")) {
			// LIKE patterns get % appended, prepended or both: starts with Bl gives 'Bl%'.
			value = "'" + escape(this.value) + "%'";
		} else if (TextUtils.equals(this.comparison, "ends with")) {
			value = "'%" + escape(this.value) + "'";
		} else if (TextUtils.equals(this.comparison, "contains")
				|| TextUtils.equals(this.comparison, "does not contain")) {
			value = "'%" + escape(this.value) + "%'";
		} else if (TextUtils.equals(this.comparison, "is in the last")) {
			// The value is a count, a space and a unit: "2 weeks" gives 14 and days, so the bound
			// is strftime('%s', 'now', '-14 days'), while "3 months" stays '-3 months'. Text
			// without a space, or a non-number before it, throws.
			int timeValue = Integer.parseInt(this.value.substring(0, this.value.indexOf(" ")).trim());
			String valueMeasurement = this.value.substring(this.value.indexOf(" ")).trim();
			if (this.value.endsWith("weeks")) {
				timeValue *= 7;
				valueMeasurement = "days";
			}
			value = " strftime('%s', 'now', '-" + timeValue + " " + escape(valueMeasurement) + "')";
		} else {
			// Anything else becomes one quoted, escaped literal: it's gives 'it''s'.
			value = "'" + escape(this.value) + "'";
		}

		return value;
	}

	private String getSQLArgument(String value) {
		final String argument;
		// Maps each comparison word to its SQL operator and right side; a word not listed gives
		// null.
		if (TextUtils.equals(this.comparison, "is")) {
			argument = " = " + value;
		} else if (TextUtils.equals(this.comparison, "is not")) {
			argument = " != " + value;
		} else if (TextUtils.equals(this.comparison, "is greater than")
				|| TextUtils.equals(this.comparison, "is after")
				|| TextUtils.equals(this.comparison, "is in the last")) {
			// "is in the last" becomes greater-than, so only times after now minus the span match.
			argument = " > " + value;
		} else if (TextUtils.equals(this.comparison, "is less than")
				|| TextUtils.equals(this.comparison, "is before")) {
			argument = " < " + value;
		} else if (TextUtils.equals(this.comparison, "in range")) {
			// Ranges split on "-": "1990-1999" gives BETWEEN '1990' AND '1999'. The bounds come
			// from the field value, not from the value argument, and a value without "-" throws
			// ArrayIndexOutOfBoundsException.
			final String[] rangeValues = this.value.split("-");
			argument = " BETWEEN '" + escape(rangeValues[0]) + "' AND '" + escape(rangeValues[1]) + "'";
		} else if (TextUtils.equals(this.comparison, "not in range")) {
			final String[] rangeValues = this.value.split("-");
			argument = " NOT BETWEEN '" + escape(rangeValues[0]) + "' AND '" + escape(rangeValues[1]) + "'";
		} else if (TextUtils.equals(this.comparison, "has a value")) {
			// NULL != '' is NULL, so both NULL and '' are left out.
			argument = " != ''";
		} else if (TextUtils.equals(this.comparison, "has no value")) {
			// Read as (field != '') IS NOT 1, which holds for NULL and ''.
			argument = " != '' IS NOT 1";
		} else if (TextUtils.equals(this.comparison, "does not contain")) {
			argument = " NOT LIKE " + value;
		} else if (TextUtils.equals(this.comparison, "starts with")
				|| TextUtils.equals(this.comparison, "ends with")
				|| TextUtils.equals(this.comparison, "contains")) {
			argument = " LIKE " + value;
		} else if (TextUtils.equals(this.comparison, "is any of")) {
			// Builds its own literal list from the raw field value with toSQLList.
			argument = " IN(" + toSQLList(this.value) + ")";
		} else if (TextUtils.equals(this.comparison, "is not any of")) {
			argument = " NOT IN(" + toSQLList(this.value) + ")";
		} else {
			argument = null;
		}

		return argument;
	}

	private String getSQLStatement(String field, String argument) {
		if (TextUtils.equals(field, "song_artist")) {
			// Artists are matched through SongArtistTable and selected by song id. A negative
			// comparison must hold for every artist of a song, so "is not B" drops a song by A and
			// B, and "has no value" keeps songs with no artist at all.
			if (TextUtils.equals(this.comparison, "is not") || TextUtils.equals(this.comparison, "is not any of")
					|| TextUtils.equals(this.comparison, "does not contain") || TextUtils.equals(this.comparison, "has no value")) {
				return "_id NOT IN(SELECT song_id FROM SongArtistTable WHERE NOT(artist_name" + argument + "))";
			}
			return "_id IN(SELECT song_id FROM SongArtistTable WHERE artist_name" + argument + ")";
		} else {
			// Any other column is its name followed by the argument, as in song_year > '2000'.
			return field + "" + argument;
		}
	}

	/**
	 * Title contains Don't flows as '%Don''t%', then LIKE '%Don''t%', then song_title LIKE
	 * '%Don''t%'.
	 */
	public String toSQL() {
		final String field = getDatabaseField();
		final String value = getSQLValue();
		final String argument = getSQLArgument(value);

		return getSQLStatement(field, argument);
	}

	/**
	 * Builds a fragment like toSQL in one pass, but "has a value" and "has no value" test only IS
	 * NOT NULL and IS NULL, dates follow the field's stored type, and a comparison not listed
	 * returns null. A null comparison throws, since contentEquals is called on it.
	 */
	public String oldToSQL() {
		String currentStatement = null;
		final String currentField = getDatabaseField();
		final boolean isArtist = TextUtils.equals(currentField, "song_artist");
		final boolean isEnum = TextUtils.equals(currentField, "song_love");
		final boolean isDate = (this.valueType == ValueType.DATE);
		final String escapedValue = escape(this.value);

		// The plain text form is built first and then replaced for dates, artists and Love.
		if (this.comparison.contentEquals("is")) {
			currentStatement = currentField + " = '" + escapedValue + "'";
			if (isDate) {
				currentStatement = currentField + " = strftime('%s', '" + escapedValue + "')";
			} else if (isArtist) {
				currentStatement = "_id IN(SELECT song_id FROM SongArtistTable WHERE artist_name = '" + escapedValue + "')";
			} else if (isEnum) {
				int loveStatus = Song.BAN;

				if (TextUtils.equals(this.value, "Loved")) {
					loveStatus = Song.LOVE;
				} else if (TextUtils.equals(this.value, "Neutral")) {
					loveStatus = Song.NEUTRAL;
				}
				currentStatement = currentField + " = " + loveStatus;
			}
		} else if (this.comparison.contentEquals("is not")) {
			currentStatement = currentField + " != '" + escapedValue + "'";
			if (isDate) {
				currentStatement = currentField + " != strftime('%s', '" + escapedValue + "')";
			} else if (isArtist) {
				// A song is left out when any of its artists matches, so a song by A and B fails
				// "is not B".
				currentStatement = "_id NOT IN(SELECT song_id FROM SongArtistTable WHERE artist_name = '" + escapedValue + "')";
			} else if (isEnum) {
				int loveStatus = Song.BAN;

				if (TextUtils.equals(this.value, "Loved")) {
					loveStatus = Song.LOVE;
				} else if (TextUtils.equals(this.value, "Neutral")) {
					loveStatus = Song.NEUTRAL;
				}
				currentStatement = currentField + " != " + loveStatus;
			}
		} else if (this.comparison.contentEquals("is greater than")) {
			currentStatement = currentField + " > '" + escapedValue + "'";
		} else if (this.comparison.contentEquals("is less than")) {
			currentStatement = currentField + " < '" + escapedValue + "'";
		} else if (this.comparison.contentEquals("in range")) {
			// Here the value is escaped before it is split on "-".
			final String[] rangeValues = escapedValue.split("-");
			currentStatement = currentField + " BETWEEN '" + rangeValues[0] + "' AND '" + rangeValues[1] + "'";
		} else if (this.comparison.contentEquals("not in range")) {
			final String[] rangeValues = escapedValue.split("-");
			currentStatement = currentField + " NOT BETWEEN '" + rangeValues[0] + "' AND '" + rangeValues[1] + "'";
		} else if (this.comparison.contentEquals("has a value")) {
			// Only NULL counts as no value here; an empty string counts as a value.
			currentStatement = currentField + " IS NOT NULL";
		} else if (this.comparison.contentEquals("has no value")) {
			currentStatement = currentField + " IS NULL";
		} else if (this.comparison.contentEquals("is any of")) {
			currentStatement = currentField + " IN(" + toSQLList(this.value) + ")";
			if (isArtist) {
				currentStatement = "_id IN(SELECT song_id FROM SongArtistTable WHERE artist_name IN(" + toSQLList(this.value) + "))";
			}
		} else if (this.comparison.contentEquals("is not any of")) {
			currentStatement = currentField + " NOT IN(" + toSQLList(this.value) + ")";
			if (isArtist) {
				currentStatement = "_id NOT IN(SELECT song_id FROM SongArtistTable WHERE artist_name IN(" + toSQLList(this.value) + "))";
			}
		} else if (this.comparison.contentEquals("starts with")) {
			currentStatement = currentField + " LIKE '" + escapedValue + "%'";
			if (isArtist) {
				currentStatement = "_id IN(SELECT song_id FROM SongArtistTable WHERE artist_name LIKE '" + escapedValue + "%')";
			}
		} else if (this.comparison.contentEquals("ends with")) {
			currentStatement = currentField + " LIKE '%" + escapedValue + "'";
			if (isArtist) {
				currentStatement = "_id IN(SELECT song_id FROM SongArtistTable WHERE artist_name LIKE '%" + escapedValue + "')";
			}
		} else if (this.comparison.contentEquals("contains")) {
			currentStatement = currentField + " LIKE '%" + escapedValue + "%'";
			if (isArtist) {
				currentStatement = "_id IN(SELECT song_id FROM SongArtistTable WHERE artist_name LIKE '%" + escapedValue + "%')";
			}
		} else if (this.comparison.contentEquals("does not contain")) {
			currentStatement = currentField + " NOT LIKE '%" + escapedValue + "%'";
			if (isArtist) {
				currentStatement = "_id NOT IN(SELECT song_id FROM SongArtistTable WHERE artist_name LIKE '%" + escapedValue + "%')";
			}
		} else if (this.comparison.contentEquals("is after")) {
			currentStatement = currentField + " > strftime('%s', '" + escapedValue + "')";
		} else if (this.comparison.contentEquals("is before")) {
			currentStatement = currentField + " < strftime('%s', '" + escapedValue + "')";
		} else if (this.comparison.contentEquals("is in the last")) {
			// Same parsing as in getSQLValue: "2 weeks" becomes -14 days.
			int timeValue = Integer.parseInt(this.value.substring(0, this.value.indexOf(" ")).trim());
			String valueMeasurement = this.value.substring(this.value.indexOf(" ")).trim();
			if (this.value.endsWith("weeks")) {
				timeValue *= 7;
				valueMeasurement = "days";
			}
			currentStatement = currentField + " > strftime('%s', 'now', '-" + timeValue + " " + escape(valueMeasurement) + "')";
		}

		return currentStatement;
	}


}
