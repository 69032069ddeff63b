package com.sydalia.db.shared;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * One <item> of the product's dictionary: a name that requests use, and the SQL column (an
 * expression over the query's tables) that stands for it. An item whose column lies in a
 * normalization table names that table and how it joins: !left-logical-name! = table.right-column,
 * and further inner-join conditions. An expression item names the items its column is made of.
 */
public final class DictionaryItem {
	private final String column;
	private final boolean numeric;
	private final boolean inWhereClause;
	private final String exprGroupBy;
	private final String normTableName;
	private final String normTableIdLeftLogicalName;
	private final String normTableIdRightActualName;
	private final List innerJoinCondList = new ArrayList();

	/** @param itemElement the XML <item> object */
	public DictionaryItem(Element itemElement) {
		column = itemElement.getAttributeValue("column");
		numeric = "true".equals(itemElement.getAttributeValue("numeric"));
		inWhereClause = !"false".equals(itemElement.getAttributeValue("in-where-clause"));
		exprGroupBy = itemElement.getAttributeValue("expr-group-by");
		normTableName = itemElement.getAttributeValue("norm-table");
		normTableIdLeftLogicalName = itemElement.getAttributeValue("norm-table-id-left");
		normTableIdRightActualName = itemElement.getAttributeValue("norm-table-id-right");
		Iterator joinItr = itemElement.getChildren("inner-join-condition").iterator();
		while (joinItr.hasNext()) {
			innerJoinCondList.add(((Element) joinItr.next()).getTextTrim());
		}
	}

	public String getColumn() {
		return column;
	}

	public boolean isNumeric() {
		return numeric;
	}

	public boolean isInWhereClause() {
		return inWhereClause;
	}

	public boolean isExprValue() {
		return exprGroupBy != null;
	}

	/** Get the names of the items the expression is made of, comma separated */
	public String getExprGroupBy() {
		return exprGroupBy;
	}

	public boolean isNormTable() {
		return normTableName != null;
	}

	public String getNormTableName() {
		return normTableName;
	}

	public String getNormTableIdLeftLogicalName() {
		return normTableIdLeftLogicalName;
	}

	public String getNormTableIdRightActualName() {
		return normTableIdRightActualName;
	}

	public List getEntityNormTableInnerJoinCondList() {
		return innerJoinCondList;
	}
}
