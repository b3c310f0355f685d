package com.syterix.executors;

public interface Selectable<T> {
	/**
	 * @param sql
	 *            query
	 * @return result of query
	 */
	T executeQuery(String sql, Object[] binds);
}
