package com.sydalia.db.shared;

import java.util.List;

/** A list of conditions joined by one operator, and or or. */
public final class ConditionExpression {
	private final List conditions;
	private final String operator;

	/**
	 * @param conditions the ConditionEntity list
	 * @param operator and or or
	 * @param isNavExpression not read
	 */
	public ConditionExpression(List conditions, String operator, boolean isNavExpression) {
		this.conditions = conditions;
		this.operator = operator;
	}

	public List getConditionsList() {
		return conditions;
	}

	/**
	 * Get the expression as SQL: each condition whose dictionary item is in the where clause, joined
	 * by the operator, or 1=1 when none is.
	 * 
	 * @param parenthesize put the whole expression in ( )
	 * @param level unused
	 * @param dictionary the dictionary that holds each condition's item
	 * @param dbmsType unused
	 * @return the SQL expression
	 */
	public String getSqlString(boolean parenthesize, short level, FPDictionary dictionary, String dbmsType) {
		if (!operator.equalsIgnoreCase("and") && !operator.equalsIgnoreCase("or")) {
			throw new IllegalArgumentException("Invalid predicates operator: " + operator);
		}
		StringBuffer sql = new StringBuffer();
		for (int i = 0; i < conditions.size(); i++) {
			ConditionEntity condition = (ConditionEntity) conditions.get(i);
			DictionaryItem item = dictionary.getItem(condition.getName());
			if (item.isInWhereClause()) {
				sql.append(sql.length() > 0 ? " " + operator + " " : "");
				sql.append(condition.getSqlString(true, level, item, dbmsType));
			}
		}
		String expression = sql.length() > 0 ? sql.toString() : "1=1";
		return parenthesize ? "(" + expression + ")" : expression;
	}

	public String toString() {
		return operator + " " + conditions;
	}
}
