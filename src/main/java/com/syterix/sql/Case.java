package com.syterix.sql;

/**
 * A CASE expression: base(), then when() for each branch, orElse() and end().
 */
public class Case extends SQL {

	private Case() {
		builder.append("CASE");
	}

	public static Case base() {
		return new Case();
	}

	public Case when(Expr condition, Expr result) {
		append(" WHEN " + condition.term(), condition);
		append(" THEN " + result.term(), result);
		return this;
	}

	public Case orElse(Expr e) {
		append(" ELSE " + e.term(), e);
		return this;
	}

	public Expr end() {
		final Expr e = new Expr(builder + " END");
		e.binds.addAll(binds);
		return e;
	}
}
