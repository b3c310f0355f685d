package com.syterix.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every builder: the SQL text so far and the values of its bound parameters, kept in the
 * order their placeholders stand in the text.
 */
public abstract class SQL {
	protected StringBuilder builder = new StringBuilder();
	protected List<Object> binds = new ArrayList<>();

	protected SQL() {
	}

	/**
	 * Appends text and binds of another builder, leaving that builder unchanged.
	 */
	protected void append(String text, SQL other) {
		builder.append(text);
		binds.addAll(other.binds);
	}

	protected Object[] getBinds() {
		return binds.toArray();
	}

	protected static String join(Object[] parts) {
		final StringBuilder joined = new StringBuilder();
		for (int x = 0; x < parts.length; x++) joined.append(x == 0 ? "" : ", ").append(parts[x]);
		return joined.toString();
	}

	/**
	 * @return the same text as toString()
	 */
	public String build() {
		return toString();
	}

	@Override
	public String toString() {
		return builder.toString();
	}
}
