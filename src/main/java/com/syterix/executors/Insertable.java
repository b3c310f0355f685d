/*
 * Declares an executor that runs an insert statement with bound values and returns a long.
 */
package com.syterix.executors;

public interface Insertable {
	long executeInsert(String query, Object[] binds);
}
