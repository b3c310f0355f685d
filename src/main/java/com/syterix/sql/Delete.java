/*
 * Builds a DELETE statement for one table, optionally filtered, and runs it through an executor
 * with the binds gathered from the where expression.
 */
package com.syterix.sql;

import com.syterix.executors.Editable;
import com.syterix.executors.Executable;

/**
 * DELETE statements, with an optional where().
 */
public class Delete extends SQL {

	private Delete(String table) {
		builder.append("DELETE FROM ").append(table);
	}

	public static Delete from(String table) {
		return new Delete(table);
	}

	public Delete where(Expr e) {
		append(" WHERE " + e.term(), e);
		return this;
	}

	public void execute(Executable executor) {
		// execute ignores the row count; executeDelete returns it.
		executor.executeSQL(toString(), getBinds());
	}

	/**
	 * @return the number of rows deleted
	 */
	public int executeDelete(Editable executor) {
		return executor.executeUpdateOrDelete(toString(), getBinds());
	}
}
