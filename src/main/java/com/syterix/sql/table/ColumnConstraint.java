package com.syterix.sql.table;

import com.syterix.sql.Expr;
import com.syterix.sql.SQL;

public class ColumnConstraint extends SQL {

	private ColumnConstraint(String text) {
		builder.append(text);
	}

	public static ColumnConstraint primaryKey() {
		return primaryKey(false);
	}

	/**
	 * @param autoIncrement adds AUTOINCREMENT, so ids of deleted rows are never reused
	 */
	public static ColumnConstraint primaryKey(boolean autoIncrement) {
		return new ColumnConstraint(autoIncrement ? "PRIMARY KEY AUTOINCREMENT" : "PRIMARY KEY");
	}

	public static ColumnConstraint unique() {
		return new ColumnConstraint("UNIQUE");
	}

	public static ColumnConstraint notNull() {
		return new ColumnConstraint("NOT NULL");
	}

	public static ColumnConstraint defaultValue(long value) {
		return new ColumnConstraint("DEFAULT " + value);
	}

	/**
	 * An expression default needs its parentheses: DEFAULT (STRFTIME('%s', 'now')).
	 */
	public static ColumnConstraint defaultValue(Expr e) {
		return new ColumnConstraint("DEFAULT (" + e + ")");
	}
}
