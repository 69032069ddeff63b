/*
 * Builds the SQL fragments for a query's WHERE section from the parsed request context and stores
 * them as named query variables on the request processor. buildParameters reads the navigation
 * conditions, the filter expression and the exclude-filter columns, and checks the numeric values
 * that are spliced into the SQL. It also gathers the normalization tables and join phrases that
 * each referenced dictionary item needs into two sets, which the processor shares under
 * "inner-join-tables" and "inner-join-phrase". Most fragments are set outright, but the predicate
 * text is appended to any existing "where-predicates" value. completeParametersSetting does
 * nothing.
 */
package com.sydalia.db.query;

import com.sydalia.db.shared.ConditionEntity;
import com.sydalia.db.shared.ConditionExpression;
import com.sydalia.db.shared.DictionaryItem;
import com.sydalia.db.shared.FPDictionary;
import com.sydalia.db.shared.RequestParser;
import com.sydalia.shared.util.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.StringTokenizer;

final class WhereClauseProcessor implements QueryParametersBuilder {
	public final static String hourGroupClauseVar = "hour-group-clause";
	public final static String instanceIdWhereClauseVar = "instance-id-where-clause";
	public final static String instanceIdClauseVar = "instance-id-clause";
	public final static String appTierIdVar = "app-tier-id";
	public final static String wherePredicatesVar = "where-predicates";
	public final static String excludeFilterVar = "exclude-filter";


	public void buildParameters(QueryRequestProcessor reqProcessor) {
		FPDictionary pwDict = FPDictionary.getDictionary();
		RequestParser requestParser = reqProcessor.getRequestParser();
		String dbmsType = reqProcessor.getDBMSType();
		Logger log = reqProcessor.getLog();

		// Both sets are created and registered only when the tables set is absent, so sets left by
		// an earlier builder are added to rather than replaced.
		HashSet innerJoinTablesSet = (HashSet) reqProcessor.getQueryVariable("inner-join-tables");
		HashSet innerJoinPhraseSet = (HashSet) reqProcessor.getQueryVariable("inner-join-phrase");
		if(innerJoinTablesSet == null) {
			innerJoinTablesSet = new HashSet<String>();
			reqProcessor.setQueryVariable("inner-join-tables", innerJoinTablesSet);
			innerJoinPhraseSet = new HashSet<String>();
			reqProcessor.setQueryVariable("inner-join-phrase", innerJoinPhraseSet);
		}

		StringBuffer instanceIdWhereClause = new StringBuffer();
		StringBuffer instanceIdClause = new StringBuffer();
		StringBuffer hourGroupClause = new StringBuffer();
		String whereClause = "";

		// insert condition for hour-group filter
		ConditionEntity hourGroupCond = new ConditionEntity("hour-group", "");
		// The probe has an empty value, so the lookup depends on ConditionEntity equality matching
		// the navigation condition by its hour-group name.
		int hourGroupCondIndex = requestParser.getContext().getNavConditions().indexOf(hourGroupCond);
		// With no hour-group condition the fragment is " is not null", which matches any hour
		// group; a value of " 3 " gives " = 3".
		if(hourGroupCondIndex == -1)
			hourGroupClause.append(" is not null");
		else {
			hourGroupClause.append(" = ");
			ConditionEntity hourGroupWhereCond = (ConditionEntity) requestParser.getContext().getNavConditions().get(hourGroupCondIndex);
			String hourGroupValue = hourGroupWhereCond.getSingleValue();
			try {
				// This parse only validates. A null value also makes parseLong throw
				// NumberFormatException, so it is reported as an invalid hour-group too.
				Long.parseLong(hourGroupValue != null ? hourGroupValue.trim() : hourGroupValue);
			} catch(NumberFormatException e) {
				throw new IllegalArgumentException("Invalid value specified for key hour-group: " + hourGroupValue);
			}
			hourGroupClause.append(hourGroupValue.trim());
		}


		ConditionEntity instIdCond = new ConditionEntity("instance-id", "");
		int instCondIndex = requestParser.getContext().getNavConditions().indexOf(instIdCond);

		// There are three outcomes: an explicit instance-id, an app tier with or without a
		// cluster, or no filtering at all.
		if(instCondIndex == -1) { // no instance id in navigation conditions
			String appTierId = requestParser.getContext().getAppTierId();
			// RequestContextParser sets appTierId to "" when the context has no app-tier-id
			// element, and otherwise checks that it is an integer before it is spliced in below.
			if(appTierId.equals("")) // if app-tier-id was not provided - no instance-id filtering
			{
				log.fine("no app-tier-id in <context>!");
				// "1=1" keeps the fragment a valid always-true predicate, so the template can
				// still join it with "and".
				instanceIdWhereClause.append("1=1");
			}
			else {
				/* if cluster-id is in the navigation - use it in WHERE clause.
				 * Else - use just app-tier-id */
				ConditionEntity clusterIdCond = new ConditionEntity("incl-id", "");
				int clusterCondIndex = requestParser.getContext().getNavConditions().indexOf(clusterIdCond);

				// Only the where-clause variant carries the "!instance-id!" column placeholder;
				// instanceIdClause holds just the operator and subquery, for templates that name
				// the column themselves.
				instanceIdWhereClause.append("!instance-id!");
				if(clusterCondIndex == -1) { // no cluster-id in navigation
					instanceIdWhereClause.append(" in ( select INII_INCE_ID from PS_INII_INSTANCE_APPTIER  where INII_INAP_ID = " + 
																appTierId +
																" " +
																"and INII_DELETED = 'F')");
					
					instanceIdClause.append(" in ( select INII_INCE_ID from PS_INII_INSTANCE_APPTIER  where INII_INAP_ID = " + 
																							appTierId +
																							" " +
																							"and INII_DELETED = 'F')");
				}
				else {
					ConditionEntity clusterIdCondWhere = (ConditionEntity) requestParser.getContext().getNavConditions().get(clusterCondIndex);
					// The cluster id goes through longValue, so only a parsable long reaches the
					// subquery text.
					instanceIdWhereClause.append(" in ( select INCE_ID from PS_INCE_INSTANCE, PS_INII_INSTANCE_APPTIER  where INCE_DELETED = 'F' and INCE_ID = INII_INCE_ID and INII_INAP_ID = " + 
                            appTierId +
                            " " +
                            "and INII_DELETED = 'F' " +
										"and INCE_INCL_ID = " + 
                            						longValue(clusterIdCondWhere) +
                            ") ");
					
					instanceIdClause.append(" in ( select INCE_ID from PS_INCE_INSTANCE, PS_INII_INSTANCE_APPTIER  where INCE_DELETED = 'F' and INCE_ID = INII_INCE_ID and INII_INAP_ID = " + 
                			appTierId +
                			" and INII_DELETED = 'F' and INCE_INCL_ID = " + 
                				longValue(clusterIdCondWhere) +
                				") ");
				}
			}
		}
		else {
			// valid instance id to query was entered
			instanceIdWhereClause.append("1=1");

			// For an explicit instance the where-clause stays "1=1" and the instance clause
			// becomes, for example, " = 42".
			instanceIdClause.append(" = ");
			ConditionEntity instIdCondWhere = (ConditionEntity) requestParser.getContext().getNavConditions().get(instCondIndex);
			instanceIdClause.append(longValue(instIdCondWhere));
		}


		// iterate over navigation conditions
		ArrayList navCondsList = requestParser.getContext().getNavConditions();
		ListIterator navItr = navCondsList.listIterator();
		while(navItr.hasNext()) {
			ConditionEntity currNavEntity = (ConditionEntity) navItr.next();
			DictionaryItem whereItem = pwDict.getItem(currNavEntity.getName());
			String singleValue = currNavEntity.getSingleValue();
			String navTildaName = "nav-" + currNavEntity.getName();

			// Every navigation value is exposed as "nav-<name>", for example "nav-incl-id",
			// whether or not it also enters the WHERE clause.
			reqProcessor.setQueryVariable(navTildaName, singleValue);
			if(whereItem.isInWhereClause()) {
				if (whereItem.isExprValue() == true) {
					// expression value
					StringTokenizer fieldTokens = new StringTokenizer(whereItem.getExprGroupBy(), ",");

					while(fieldTokens.hasMoreTokens() == true) {
						String whereField = fieldTokens.nextToken();
						DictionaryItem whereFieldItem = pwDict.getItem(whereField);
						if(whereFieldItem.isNormTable()) {
							innerJoinTablesSet.add(whereFieldItem.getNormTableName());
							innerJoinPhraseSet.add("!" + whereFieldItem.getNormTableIdLeftLogicalName() + "!" + " = " + 
									whereFieldItem.getNormTableName() + "." + whereFieldItem.getNormTableIdRightActualName());
							Iterator ci = whereFieldItem.getEntityNormTableInnerJoinCondList().iterator();
							while(ci.hasNext()){
								innerJoinPhraseSet.add(ci.next());
							}
						}						
					}
				} else if(whereItem.isNormTable()) {
					innerJoinTablesSet.add(whereItem.getNormTableName());
					innerJoinPhraseSet.add("!" + whereItem.getNormTableIdLeftLogicalName() + "!" + " = " + 
							whereItem.getNormTableName() + "." + whereItem.getNormTableIdRightActualName());
					Iterator ci = whereItem.getEntityNormTableInnerJoinCondList().iterator();
					while(ci.hasNext()){
						innerJoinPhraseSet.add(ci.next());
					}
				}
				
				// Because every predicate starts with " and ", the template must place
				// where-predicates after an existing condition.
				whereClause += " and "; // each predicate is appended with a leading and
				whereClause +=  currNavEntity.getSqlString(true, (short)0, whereItem, dbmsType);
				}
		}

		ConditionExpression filterCondExpr =  requestParser.getContext().getFilterCondsExpression();
		// A null filter expression gives an empty iterator, so join collection is skipped and
		// nothing is added below.
		ListIterator filterItr = filterCondExpr != null ? filterCondExpr.getConditionsList().listIterator() : Collections.EMPTY_LIST.listIterator();
		// This loop only collects joins for the filter keys. The filter predicates themselves are
		// rendered once below from the whole expression, which keeps its own grouping of
		// conditions.
		while(filterItr.hasNext()) {
			ConditionEntity currFilterEntity = (ConditionEntity) filterItr.next();
			DictionaryItem whereItem = pwDict.getItem(currFilterEntity.getName());
			if(whereItem.isInWhereClause()) {
				if (whereItem.isExprValue() == true) {
					// expression value				
					StringTokenizer fieldTokens = new StringTokenizer(whereItem.getExprGroupBy(), ",");

					while(fieldTokens.hasMoreTokens() == true) {
						String whereField = fieldTokens.nextToken();
						DictionaryItem whereFieldItem = pwDict.getItem(whereField);
						if(whereFieldItem.isNormTable()) {
							innerJoinTablesSet.add(whereFieldItem.getNormTableName());
							innerJoinPhraseSet.add("!" + whereFieldItem.getNormTableIdLeftLogicalName() + "!" + " = " +
									whereFieldItem.getNormTableName() + "." + whereFieldItem.getNormTableIdRightActualName());
							Iterator ci = whereFieldItem.getEntityNormTableInnerJoinCondList().iterator();
							while(ci.hasNext()){
								innerJoinPhraseSet.add(ci.next());
							}
						}						
					}
				} else if(whereItem.isNormTable()) {
					innerJoinTablesSet.add(whereItem.getNormTableName());
					innerJoinPhraseSet.add("!" + whereItem.getNormTableIdLeftLogicalName() + "!" + " = " + 
							whereItem.getNormTableName() + "." + whereItem.getNormTableIdRightActualName());
					Iterator ci = whereItem.getEntityNormTableInnerJoinCondList().iterator();
					while(ci.hasNext()){
						innerJoinPhraseSet.add(ci.next());
					}
					
				}
			}
		}
		
		// the filter predicates are added as a whole expression
		if(filterCondExpr != null){
			log.fine("filterCondExpr="+filterCondExpr.toString());
			whereClause +=  " and ";
			whereClause +=  filterCondExpr.getSqlString(true, (short)0, pwDict, dbmsType);
		}

		String[] excludeColNameFilter = requestParser.getContext().getExcludeColNameFilter();
		String excludeFilterPredicate = "";
		
		// Names and values are paired by index; the context parser fills both arrays from the same
		// column list, so their lengths match.
		if(excludeColNameFilter != null && excludeColNameFilter.length > 0) {
			String[] excludeColValueFilter = requestParser.getContext().getExcludeColValueFilter();
			for(int i = 0; i < excludeColNameFilter.length; i++) {
				String val = excludeColValueFilter[i];
				// An unknown column key is rejected before its name is written into a placeholder.
				if(excludeColNameFilter[i] == null || pwDict.getItem(excludeColNameFilter[i]) == null) {
					throw new IllegalArgumentException("Invalid exclude-filter column key: " + excludeColNameFilter[i]);
				}
				// Each pair becomes " and ( !col! <> 'v' )", with single quotes doubled, so
				// O'Brien is written as 'O''Brien'.
				excludeFilterPredicate += " and ( !" + excludeColNameFilter[i] + "!" + " <> '" + (val != null ? val.replaceAll("'", "''") : val) + "' )";
			}
		}
		
		reqProcessor.setQueryVariable(hourGroupClauseVar, hourGroupClause.toString());
		reqProcessor.setQueryVariable(instanceIdWhereClauseVar, instanceIdWhereClause.toString());
		reqProcessor.setQueryVariable(instanceIdClauseVar, instanceIdClause.toString());
		reqProcessor.setQueryVariable(appTierIdVar, requestParser.getContext().getAppTierId());
		// Appending rather than setting keeps predicates that another builder already stored under
		// the same variable.
		reqProcessor.appendToQueryVariable(wherePredicatesVar, whereClause);
		reqProcessor.setQueryVariable(excludeFilterVar, excludeFilterPredicate);
		
		log.fine("instanceIdClause=" + instanceIdClause + "," +
				 " instanceIdWhereClause=" + instanceIdWhereClause + "," +
				 " whereClause=" + whereClause + "," +
				 " innerJoinTablesSet=" + innerJoinTablesSet + "," +
				 " innerJoinPhraseSet=" + innerJoinPhraseSet);
	}

	/** Get the condition's value, which the SQL takes bare, after checking that it is a long */
	private static String longValue(ConditionEntity cond) {
		String value = cond.getSingleValue();
		try {
			// Unlike the hour-group check, the value is not trimmed, so " 5" is rejected; a null
			// value also fails here as NumberFormatException.
			Long.parseLong(value);
		} catch(NumberFormatException e) {
			throw new IllegalArgumentException("Invalid value specified for key " + cond.getName() + ": " + value);
		}
		return value;
	}

	/**
	 * Every variable is already set in buildParameters, so there is nothing left to complete.
	 */
	public void completeParametersSetting(QueryRequestProcessor reqProcessor) {
		
	}
}
