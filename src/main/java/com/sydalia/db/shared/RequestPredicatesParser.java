package com.sydalia.db.shared;

import com.sydalia.shared.util.logger.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Element;

/** This class parses a <predicates> element: one condition per <predicate> child. */
public final class RequestPredicatesParser {
	private final ConditionExpression condExpression;

	/**
	 * @param predicatesElement the XML <predicates> object
	 * @param isNavPredicate if it holds navigation predicates or not
	 * @param log a specified log
	 */
	public RequestPredicatesParser(Element predicatesElement, boolean isNavPredicate, Logger log) {
		ArrayList conditions = new ArrayList();
		Iterator predItr = predicatesElement.getChildren("predicate").iterator();
		while (predItr.hasNext()) {
			Element predElement = (Element) predItr.next();
			conditions.add(new RequestPredicateParser(predElement, isNavPredicate, log).getConditionEntity());
		}
		String operator = predicatesElement.getAttributeValue("op");
		condExpression = new ConditionExpression(conditions, operator != null ? operator : "and", isNavPredicate);
	}

	/**
	 * get the parsed conditions, joined by the <predicates> operator
	 * @return the condition expression
	 */
	public ConditionExpression getCondExpression() {
		return condExpression;
	}
}
