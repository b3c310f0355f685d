/*
 * Declares an executor that runs an update or delete statement with bound values and returns an
 * int.
 */
package com.syterix.executors;

public interface Editable {
	int executeUpdateOrDelete(String query, Object[] binds);
}
