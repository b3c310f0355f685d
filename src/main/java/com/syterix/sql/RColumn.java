package com.syterix.sql;

/**
 * A result column, given as an expression with an optional alias.
 */
public interface RColumn {
	/**
	 * @return alias of the column
	 */
	String getAlias();

	/**
	 * @return the expression of the column as a string
	 */
	String getStringExpr();

	/**
	 * @return the expression of the column
	 */
	Expr getExpr();
}
