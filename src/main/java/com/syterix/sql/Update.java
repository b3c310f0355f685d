/*
 * Builds an UPDATE: the table name and SET come first, then each set() appends one assignment with
 * its bound values, and where() appends the condition; execute passes text and values to the
 * executor.
 */
package com.syterix.sql;

import com.syterix.executors.Executable;

/**
 * UPDATE statements: table(), one set() per column, then an optional where().
 */
public class Update extends SQL {
	/**
	 * Set to false by the first set(), so every later assignment is preceded by ", ".
	 */
	private boolean first = true;

	private Update(String table) {
		builder.append("UPDATE ").append(table).append(" SET ");
	}

	public static Update table(String table) {
		return new Update(table);
	}

	public Update set(String column, Expr e) {
		append((first ? "" : ", ") + column + " = " + e.term(), e);
		first = false;
		return this;
	}

	public Update set(String column, long n) {
		return set(column, Expr.value(n));
	}

	public Update set(String column, double d) {
		return set(column, new Expr(Expr.literal(d)));
	}

	public Update set(String column, String s) {
		return set(column, Expr.value(s));
	}

	public Update where(Expr e) {
		append(" WHERE " + e.term(), e);
		return this;
	}

	public void execute(Executable executor) {
		executor.executeSQL(toString(), getBinds());
	}
}
