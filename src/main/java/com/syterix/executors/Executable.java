/*
 * Declares an executor that runs an SQL statement with bound values and returns nothing.
 */
package com.syterix.executors;

public interface Executable {
	void executeSQL(String query, Object[] binds);
}
