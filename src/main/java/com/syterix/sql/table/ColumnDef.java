/*
 * Builds one column definition as text: the column name, then its type's enum name, then each
 * constraint's text, each separated by a single space.
 */
package com.syterix.sql.table;

import com.syterix.sql.SQL;

/**
 * A column definition: name, type and constraints.
 */
public class ColumnDef extends SQL {

	private ColumnDef(String name, DataType type) {
		builder.append(name).append(" ").append(type.name());
	}

	public static ColumnDef create(String name, DataType type, ColumnConstraint... constraints) {
		final ColumnDef definition = new ColumnDef(name, type);
		for (ColumnConstraint constraint : constraints) definition.addConstraint(constraint);
		return definition;
	}

	public ColumnDef addConstraint(ColumnConstraint constraint) {
		// For example, create("_id", INTEGER, primaryKey(true)) gives "_id INTEGER PRIMARY KEY
		// AUTOINCREMENT".
		builder.append(" ").append(constraint);
		return this;
	}
}
