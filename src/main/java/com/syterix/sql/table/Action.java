package com.syterix.sql.table;

public enum Action {
	/**
	 * What a foreign key does when its parent row goes.
	 */
	CASCADE
}
