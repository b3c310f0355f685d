/*
 * Lists the two sort directions, ascending and descending.
 */
package com.syterix.sql;

public enum Order {
	ASC, DESC
}
