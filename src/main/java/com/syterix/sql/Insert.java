package com.syterix.sql;

import com.syterix.executors.Executable;
import com.syterix.executors.Insertable;

/**
 * INSERT statements. into() gives the Values builder; the rows come from values(), bindColumns()
 * or a SELECT through stmt().
 */
public class Insert {

	private Insert() {
	}

	public static Values into(String table) {
		return new Values("INSERT INTO " + table);
	}

	public static Values into(Conflict conflict, String table) {
		return new Values("INSERT OR " + conflict.name() + " INTO " + table);
	}

	public static class Values extends SQL {
		private int rows;

		private Values(String text) {
			builder.append(text);
		}

		public Values columns(String... columns) {
			builder.append(" (").append(join(columns)).append(")");
			return this;
		}

		/**
		 * Names the columns and gives one placeholder for each.
		 */
		public Values bindColumns(String... columns) {
			final Object[] marks = new Object[columns.length];
			for (int x = 0; x < marks.length; x++) marks[x] = "?";
			columns(columns).builder.append(" VALUES (").append(join(marks)).append(")");
			rows++;
			return this;
		}

		/**
		 * Adds one row; each call adds another.
		 */
		public Values values(Expr... row) {
			builder.append(rows++ == 0 ? " VALUES " : ", ");
			final Expr values = Expr.function("", row);
			append(values.term(), values);
			return this;
		}

		public Values stmt(Query query) {
			append(" " + query, query);
			rows++;
			return this;
		}

		/**
		 * Does nothing when no row was added, as INSERT needs at least one.
		 */
		public void execute(Executable executor) {
			if (rows > 0) executor.executeSQL(toString(), getBinds());
		}

		public long executeInsert(Insertable executor) {
			return executor.executeInsert(toString(), getBinds());
		}
	}
}
