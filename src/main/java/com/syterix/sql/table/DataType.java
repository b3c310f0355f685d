package com.syterix.sql.table;

public enum DataType {
	/**
	 * SQLite's column type names.
	 */
	INTEGER, TEXT, REAL, BLOB
}
