/*
 * Builds the text for one indexed column by appending to the inherited builder: the name, then an
 * optional COLLATE clause.
 */
package com.syterix.sql;

public class IndexedColumn extends SQL {
	private IndexedColumn(final String column_name) {
		builder.append(column_name).append(" ");
	}

	public static IndexedColumn name(String column_name) {
		return new IndexedColumn(column_name);
	}

	public IndexedColumn collate(final String collation_name) {
		builder.append("COLLATE ").append(collation_name).append(" ");
		return this;
	}

	/**
	 * Appends no trailing space, so it should be the last call.
	 */
	public IndexedColumn asc() {
		builder.append("ASC");
		return this;
	}

	public IndexedColumn desc() {
		builder.append("DESC");
		return this;
	}
}
