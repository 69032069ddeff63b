package com.sydalia.db.shared;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * One condition of a request: a dictionary item name, an operator and its values. Two conditions
 * are equal when their names are.
 */
public final class ConditionEntity {
	private final static HashMap sqlOperators = new HashMap();

	static {
		sqlOperators.put("eq", "=");
		sqlOperators.put("ne", "<>");
		sqlOperators.put("gt", ">");
		sqlOperators.put("ge", ">=");
		sqlOperators.put("lt", "<");
		sqlOperators.put("le", "<=");
		sqlOperators.put("like", "like");
	}

	private final String name;
	private final String op;
	private final List values;
	private final boolean isNavCondition;

	/** A filter condition with a single value */
	public ConditionEntity(String name, String op, String value) {
		this(name, op, Arrays.asList(new Object[] {value}), false);
	}

	/** A filter condition with a list of values */
	public ConditionEntity(String name, String op, List values) {
		this(name, op, values, false);
	}

	/** A navigation condition: its operator is eq */
	public ConditionEntity(String name, String value) {
		this(name, "eq", Arrays.asList(new Object[] {value}), true);
	}

	private ConditionEntity(String name, String op, List values, boolean isNavCondition) {
		this.name = name;
		this.op = op;
		this.values = values;
		this.isNavCondition = isNavCondition;
	}

	public String getName() {
		return name;
	}

	/** Get the first value, or null when the condition has none */
	public String getSingleValue() {
		return values.isEmpty() ? null : (String) values.get(0);
	}

	public boolean equals(Object other) {
		return other instanceof ConditionEntity && name.equals(((ConditionEntity) other).name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name + " " + op + " " + values;
	}

	/**
	 * Get the condition as SQL: the item's column, the operator and the value as a literal. Several
	 * values give in (...) for eq and not in (...) for ne.
	 * 
	 * @param parenthesize put the whole condition in ( )
	 * @param level unused
	 * @param item the dictionary item of the condition's name
	 * @param dbmsType unused
	 * @return the SQL condition
	 */
	public String getSqlString(boolean parenthesize, short level, DictionaryItem item, String dbmsType) {
		String opKey = op == null || op.length() == 0 ? "eq" : op.toLowerCase();
		String sqlOp = (String) sqlOperators.get(opKey);
		if (sqlOp == null || (values.size() != 1 && !opKey.equals("eq") && !opKey.equals("ne"))) {
			throw new IllegalArgumentException("Invalid operator " + op + " for key " + name + " with " + values.size() + " values");
		}
		StringBuffer sql = new StringBuffer(item.getColumn());
		if (values.size() == 1) {
			sql.append(' ').append(sqlOp).append(' ').append(toLiteral((String) values.get(0), item));
		} else {
			sql.append(opKey.equals("ne") ? " not in (" : " in (");
			for (int i = 0; i < values.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(toLiteral((String) values.get(i), item));
			}
			sql.append(')');
		}
		return parenthesize ? "(" + sql + ")" : sql.toString();
	}

	/**
	 * A number for a numeric item is written bare; any other value in quotes. A navigation value
	 * comes with its quotes doubled by RequestPredicateParser, any other has them doubled here.
	 */
	private String toLiteral(String value, DictionaryItem item) {
		if (item.isNumeric() && value != null && value.trim().matches("-?[0-9]+(\\.[0-9]+)?")) {
			return value.trim();
		}
		String text = value == null ? "" : value;
		return "'" + (isNavCondition ? text : text.replaceAll("'", "''")) + "'";
	}
}
