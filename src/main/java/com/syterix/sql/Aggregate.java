/*
 * Builds SQLite aggregate expressions as Expr text; each column name is pasted in as given,
 * neither quoted nor bound.
 */
package com.syterix.sql;

/**
 * SQLite's aggregate functions over a column.
 */
public class Aggregate {

	private Aggregate() {
	}

	public static Expr count() {
		return new Expr("COUNT(*)");
	}

	public static Expr count(boolean distinct, String column) {
		// count(true, "song_artist") gives COUNT(DISTINCT song_artist); with false it gives
		// COUNT(song_artist).
		return new Expr("COUNT(" + (distinct ? "DISTINCT " : "") + column + ")");
	}

	public static Expr group_concat(boolean distinct, String column) {
		return new Expr("GROUP_CONCAT(" + (distinct ? "DISTINCT " : "") + column + ")");
	}

	public static Expr min(String column) {
		return new Expr("MIN(" + column + ")");
	}

	public static Expr max(String column) {
		return new Expr("MAX(" + column + ")");
	}

	public static Expr avg(String column) {
		return new Expr("AVG(" + column + ")");
	}
}
