package com.syterix.sql;

/**
 * SQLite's date and time functions.
 */
public class DateTime {

	private DateTime() {
	}

	/**
	 * The current time in the given format, e.g. "%s" for Unix seconds.
	 */
	public static Expr strf_time(String format) {
		return Expr.function("STRFTIME", Expr.value(format), Expr.value("now"));
	}
}
