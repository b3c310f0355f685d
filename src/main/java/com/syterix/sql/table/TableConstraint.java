package com.syterix.sql.table;

import com.syterix.sql.SQL;

/**
 * A table constraint, e.g. FOREIGN KEY (c) REFERENCES t (c2) ON DELETE CASCADE.
 */
public class TableConstraint extends SQL {

	private TableConstraint(String text) {
		builder.append(text);
	}

	public static TableConstraint foreignKey(String column) {
		return new TableConstraint("FOREIGN KEY (" + column + ")");
	}

	public TableConstraint references(String table, String column) {
		builder.append(" REFERENCES ").append(table).append(" (").append(column).append(")");
		return this;
	}

	public TableConstraint onDelete(Action action) {
		builder.append(" ON DELETE ").append(action.name());
		return this;
	}
}
