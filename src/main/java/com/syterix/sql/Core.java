/*
 * Wraps SQLite scalar functions as Expr values built through Expr.function, which carries each
 * argument's text and binds into the call.
 */
package com.syterix.sql;

/**
 * SQLite's core scalar functions.
 */
public class Core {

	private Core() {
	}

	public static Expr random() {
		return new Expr("RANDOM()");
	}

	public static Expr abs(Expr x) {
		return Expr.function("ABS", x);
	}

	public static Expr round(Expr x) {
		return Expr.function("ROUND", x);
	}

	/**
	 * The scalar MAX of its arguments, not the aggregate.
	 */
	public static Expr max(Expr... values) {
		return Expr.function("MAX", values);
	}

	public static Expr ifNull(Expr x, long value) {
		// The fallback is a literal, so ifNull(x, 0) gives IFNULL(x, 0).
		return Expr.function("IFNULL", x, Expr.value(value));
	}

	public static Expr substr(String column, long start) {
		return substr(Expr.col(column), start);
	}

	public static Expr substr(Expr x, long start) {
		// SQLite counts from 1, so substr("title", 5) gives SUBSTR(title, 5), the text from the
		// fifth character on.
		return Expr.function("SUBSTR", x, Expr.value(start));
	}

	/**
	 * LIKE(pattern, text), the same as text LIKE pattern.
	 */
	public static Expr like(Expr pattern, Expr text) {
		return Expr.function("LIKE", pattern, text);
	}

	public static Expr replace(Expr x, Expr from, Expr to) {
		return Expr.function("REPLACE", x, from, to);
	}

	public static Expr replace(Expr x, String from, String to) {
		// Both strings become quoted literals with any ' doubled, not bound arguments.
		return replace(x, Expr.value(from), Expr.value(to));
	}

	public static Expr lTrim(Expr x, Expr characters) {
		return Expr.function("LTRIM", x, characters);
	}
}
