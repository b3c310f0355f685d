/*
 * Builds CREATE statements by appending clauses to a text buffer in the order their methods are
 * called. The table builder keeps columns and constraints in a list and adds them, in parentheses,
 * only when toString runs; the view and trigger builders write straight into the buffer and carry
 * along the binds of any query or update they embed.
 */
package com.syterix.sql;

import com.syterix.sql.table.ColumnDef;
import com.syterix.sql.table.TableConstraint;

import java.util.ArrayList;
import java.util.List;

/**
 * CREATE TABLE, CREATE VIEW and CREATE TRIGGER statements.
 */
public class Create {

	private Create() {
	}

	public static TableBuilder table(String name) {
		return new TableBuilder(name);
	}

	public static ViewBuilder view(String name) {
		return new ViewBuilder(name);
	}

	public static TriggerBuilder trigger(String name) {
		return new TriggerBuilder(name);
	}

	/**
	 * Column definitions first, then table constraints, all inside one pair of parentheses.
	 */
	public static class TableBuilder extends SQL {
		/**
		 * Columns and constraints share one list in call order, so columns() must be called before
		 * constraints() for the statement to list them in that order.
		 */
		private final List<Object> items = new ArrayList<>();

		private TableBuilder(String name) {
			builder.append("CREATE TABLE ").append(name);
		}

		public TableBuilder columns(ColumnDef... definitions) {
			for (ColumnDef definition : definitions) items.add(definition);
			return this;
		}

		public TableBuilder constraints(TableConstraint... constraints) {
			for (TableConstraint constraint : constraints) items.add(constraint);
			return this;
		}

		@Override
		public String toString() {
			// Rendered on each call; the buffer itself never holds the parenthesised part.
			return builder + " (" + join(items.toArray()) + ")";
		}
	}

	public static class ViewBuilder extends SQL {

		private ViewBuilder(String name) {
			builder.append("CREATE VIEW ").append(name);
		}

		public ViewBuilder as(Query query) {
			append(" AS " + query, query);
			return this;
		}
	}

	/**
	 * Each statement of the body ends with a semicolon: BEGIN s1; s2; END.
	 */
	public static class TriggerBuilder extends SQL {

		private TriggerBuilder(String name) {
			builder.append("CREATE TRIGGER ").append(name);
		}

		/**
		 * Each clause goes in as called, so a trigger must be chained in SQL order:
		 * after().delete().on(table).forEachRow().begin(first).addStmt(more).end().
		 */
		public TriggerBuilder after() {
			builder.append(" AFTER");
			return this;
		}

		public TriggerBuilder delete() {
			builder.append(" DELETE");
			return this;
		}

		public TriggerBuilder on(String table) {
			builder.append(" ON ").append(table);
			return this;
		}

		public TriggerBuilder forEachRow() {
			builder.append(" FOR EACH ROW");
			return this;
		}

		public TriggerBuilder begin(Update statement) {
			builder.append(" BEGIN");
			return addStmt(statement);
		}

		public TriggerBuilder addStmt(Update statement) {
			append(" " + statement + ";", statement);
			return this;
		}

		public TriggerBuilder end() {
			builder.append(" END");
			return this;
		}
	}
}
