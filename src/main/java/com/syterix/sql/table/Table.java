/*
 * Builds ALTER TABLE text, such as alter("t").renameTo("u") giving "ALTER TABLE t RENAME TO u";
 * dropIfExists is static and returns a Drop, not a Table.
 */
package com.syterix.sql.table;

import com.syterix.sql.Drop;
import com.syterix.sql.SQL;

/**
 * ALTER TABLE statements, and DROP TABLE through Drop.
 */
public class Table extends SQL {

	private Table(String table) {
		builder.append("ALTER TABLE ").append(table);
	}

	public static Table alter(String table) {
		return new Table(table);
	}

	public Table renameTo(String name) {
		builder.append(" RENAME TO ").append(name);
		return this;
	}

	public static Drop dropIfExists(String table) {
		return Drop.tableIfExists(table);
	}
}
