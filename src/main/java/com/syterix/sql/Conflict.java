/*
 * Lists the five conflict actions SQLite accepts in its ON CONFLICT clauses.
 */
package com.syterix.sql;

public enum Conflict {
	ROLLBACK, ABORT, REPLACE, FAIL, IGNORE
}
