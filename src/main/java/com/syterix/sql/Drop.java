/*
 * Builds DROP statements from a fixed prefix and a table or view name and runs them through an
 * executor.
 */
package com.syterix.sql;

import com.syterix.executors.Executable;

/**
 * DROP TABLE and DROP VIEW statements.
 */
public class Drop extends SQL {

	/**
	 * Receives the whole statement text; the factories add the name as given.
	 */
	private Drop(String text) {
		builder.append(text);
	}

	public static Drop table(String table) {
		return new Drop("DROP TABLE " + table);
	}

	public static Drop tableIfExists(String table) {
		return new Drop("DROP TABLE IF EXISTS " + table);
	}

	public static Drop viewIfExists(String view) {
		return new Drop("DROP VIEW IF EXISTS " + view);
	}

	public void execute(Executable executor) {
		executor.executeSQL(toString(), getBinds());
	}
}
