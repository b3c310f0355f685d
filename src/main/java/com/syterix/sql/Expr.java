package com.syterix.sql;

import java.util.List;

/**
 * An SQL expression. Every method returns a new Expr and leaves its receiver and arguments
 * unchanged, so one Expr can be used in several statements. Java values become literals; only
 * bind() puts a placeholder in the text.
 */
public class Expr extends SQL implements RColumn {

	protected Expr() {
	}

	Expr(String text) {
		builder.append(text);
	}

	/**
	 * @return the text this expression takes inside another one
	 */
	String term() {
		return builder.toString();
	}

	static String literal(Object value) {
		if (value == null) return "NULL";
		if (value instanceof Boolean) return (Boolean) value ? "1" : "0";
		if (value instanceof String) return "'" + ((String) value).replace("'", "''") + "'";
		return String.valueOf(value);
	}

	/**
	 * Joins text and expressions in order, taking the binds of each expression along.
	 */
	static Expr of(Object... parts) {
		final Expr e = new Expr();
		for (Object part : parts) {
			if (part instanceof Expr) e.append(((Expr) part).term(), (Expr) part);
			else e.builder.append(part);
		}
		return e;
	}

	static Expr function(String name, Expr... args) {
		final Expr e = of(name, "(");
		for (int x = 0; x < args.length; x++) e.append((x == 0 ? "" : ", ") + args[x].term(), args[x]);
		e.builder.append(")");
		return e;
	}

	public static Expr col(String column) {
		return new Expr(column);
	}

	public static Expr col(String table, String column) {
		return new Expr(table + "." + column);
	}

	public static Expr bind() {
		return new Expr("?");
	}

	public static Expr bind(String value) {
		final Expr e = new Expr("?");
		e.binds.add(value);
		return e;
	}

	public static Expr value(long value) {
		return new Expr(literal(value));
	}

	public static Expr value(String value) {
		return new Expr(literal(value));
	}

	public Expr eq(Expr e) {
		return of(this, " = ", e);
	}

	public Expr eq(boolean b) {
		return of(this, " = ", literal(b));
	}

	public Expr eq(long n) {
		return of(this, " = ", n);
	}

	public Expr notEq(long n) {
		return of(this, " != ", n);
	}

	public Expr gt(Expr e) {
		return of(this, " > ", e);
	}

	public Expr gt(long n) {
		return of(this, " > ", n);
	}

	public Expr lt(long n) {
		return of(this, " < ", n);
	}

	public Expr plus(long n) {
		return of(this, " + ", n);
	}

	public Expr plus(Expr e) {
		return of(this, " + ", e);
	}

	public Expr minus(long n) {
		return of(this, " - ", n);
	}

	/**
	 * The argument is parenthesised, so a - (b > 0) subtracts the comparison's 1 or 0.
	 */
	public Expr minus(Expr e) {
		return of(this, " - (", e, ")");
	}

	public Expr multiplyBy(Expr e) {
		return of(this, " * ", e);
	}

	public Expr modulus(long n) {
		return of(this, " % ", n);
	}

	public Expr modulus(Expr e) {
		return of(this, " % ", e);
	}

	public Expr in(Expr... values) {
		return of(this, " IN ", function("", values));
	}

	public Expr in(List<String> values) {
		final Object[] literals = new Object[values.size()];
		for (int x = 0; x < literals.length; x++) literals[x] = literal(values.get(x));
		return of(this, " IN (", join(literals), ")");
	}

	public Expr notIn(Query query) {
		return of(this, " NOT IN ", query);
	}

	/**
	 * The pattern is used as given, with its wildcards.
	 */
	public Expr like(String pattern) {
		return of(this, " LIKE ", literal(pattern));
	}

	public Expr notLike(Expr e) {
		return of(this, " NOT LIKE ", e);
	}

	public Expr startsWith(String s) {
		return like(s + "%");
	}

	public Expr contains(String s) {
		return like("%" + s + "%");
	}

	public Expr isNull() {
		return of(this, " IS NULL");
	}

	public Expr and(Expr e) {
		return of(this, " AND ", e);
	}

	/**
	 * Continues the expression after AND with a column, for example a = ? AND b = ?.
	 */
	public Next and() {
		return new Next(of(this, " AND "));
	}

	public Next or() {
		return new Next(of(this, " OR "));
	}

	public RColumn as(final String alias) {
		final Expr e = this;
		return new RColumn() {
			public String getAlias() {
				return alias;
			}

			public String getStringExpr() {
				return e.toString();
			}

			public Expr getExpr() {
				return e;
			}
		};
	}

	@Override
	public String getAlias() {
		return null;
	}

	@Override
	public String getStringExpr() {
		return toString();
	}

	@Override
	public Expr getExpr() {
		return this;
	}

	/**
	 * What and() and or() return: the expression so far, waiting for its next column.
	 */
	public static class Next {
		private final Expr left;

		Next(Expr left) {
			this.left = left;
		}

		public Expr col(String column) {
			return of(left, Expr.col(column));
		}

		public Expr col(String table, String column) {
			return of(left, Expr.col(table, column));
		}
	}
}
