/*
 * Builds SELECT text by appending each clause to the builder in call order, so clauses appear
 * exactly as called and none are reordered. Clauses taking an Expr add that expression's bound
 * values through append, which keeps them in the order their placeholders occur in the text.
 * term() wraps the text in parentheses, so a query used inside another expression becomes a
 * subquery, while toString() gives it bare. executeQuery hands the finished text and its bound
 * values to the executor.
 */
package com.syterix.sql;

import com.syterix.executors.Selectable;

/**
 * A SELECT statement. The clause methods append to it, so call them in SQL order. Inside another
 * expression it stands in parentheses; toString() gives it bare.
 */
public class Query extends Expr {

	private Query(boolean distinct) {
		builder.append(distinct ? "SELECT DISTINCT " : "SELECT ");
	}

	@Override
	String term() {
		return "(" + builder + ")";
	}

	public static Query select() {
		return select(false, new String[0]);
	}

	public static Query select(boolean distinct) {
		return select(distinct, new String[0]);
	}

	public static Query select(String... columns) {
		return select(false, columns);
	}

	public static Query select(boolean distinct, String... columns) {
		final Query q = new Query(distinct);
		// With no columns the list is "*"; select("a", "b") gives "SELECT a, b".
		q.builder.append(columns.length == 0 ? "*" : join(columns));
		return q;
	}

	public static Query select(RColumn... columns) {
		final Query q = new Query(false);
		for (int x = 0; x < columns.length; x++) {
			final Expr e = columns[x].getExpr();
			// Each column's bound values are added right after its text, before the next column's,
			// so they stay in placeholder order; a column whose alias is null gets no AS.
			q.append((x == 0 ? "" : ", ") + e.term(), e);
			if (columns[x].getAlias() != null) q.builder.append(" AS ").append(columns[x].getAlias());
		}
		return q;
	}

	/**
	 * SELECT text given as the source becomes a subquery.
	 */
	public Query from(String source) {
		// The test trims and ignores case, so " select x" also counts as a query; only the text is
		// taken, so values for any placeholders in it must be supplied separately at execution.
		final boolean isQuery = source.trim().toUpperCase().startsWith("SELECT");
		builder.append(" FROM ").append(isQuery ? "(" + source + ")" : source);
		return this;
	}

	public Query join(String table) {
		builder.append(" JOIN ").append(table);
		return this;
	}

	public Query on(Expr e) {
		append(" ON " + e.term(), e);
		return this;
	}

	public Query using(String column) {
		builder.append(" USING (").append(column).append(")");
		return this;
	}

	public Query where(Expr e) {
		append(" WHERE " + e.term(), e);
		return this;
	}

	public Query groupBy(String... columns) {
		builder.append(" GROUP BY ").append(join(columns));
		return this;
	}

	public Query having(Expr e) {
		append(" HAVING " + e.term(), e);
		return this;
	}

	public Query orderBy(String term) {
		builder.append(" ORDER BY ").append(term);
		return this;
	}

	public Query orderBy(String column, Order order) {
		// For example orderBy("song_track", Order.ASC) appends " ORDER BY song_track ASC".
		return orderBy(column + " " + order.name());
	}

	public Query orderBy(Expr e) {
		append(" ORDER BY " + e.term(), e);
		return this;
	}

	public Query limit(long count) {
		builder.append(" LIMIT ").append(count);
		return this;
	}

	public Query limit(Expr count, Expr offset) {
		// The count is appended before the offset, so its bound values come first, matching LIMIT
		// ? OFFSET ? in the text.
		append(" LIMIT " + count.term(), count);
		append(" OFFSET " + offset.term(), offset);
		return this;
	}

	public <T> T executeQuery(Selectable<T> executor) {
		return executor.executeQuery(toString(), getBinds());
	}
}
