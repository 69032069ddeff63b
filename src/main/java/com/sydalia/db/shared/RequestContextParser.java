package com.sydalia.db.shared;

import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**  This class parse the <context> section as its name implies. */
public final class RequestContextParser {
	private final static Set contextMandatoryElementTags = new HashSet(Arrays.asList(new Object[] {"filter", "time-frame", "current-entity"}));
	private final static Set columnMandatoryAttributeTags = new HashSet(Arrays.asList(new Object[] {"key", "value"}));

	final private ConditionExpression filterCondsExpression;
	final private ArrayList navCondList = new ArrayList(0);
	final private RequestTimeFrameParser requestTimeFrameParser;
	private Element requestTreeContext  = null;
	final private String currentEntity;
	final private String appTierId;
	private String[] excludeColNameFilter = null;
	private String[] excludeColValueFilter = null;
	private final ConditionExpression findCondsExpression;
	private final int noDataErrorCode;
	
	/**
	 * This ctor parse the <context> XML object.
	 * 
	 * @param contextElement
	 *            the XML <context> object parent is <request>
	 * @param requestElement
	 *            the root XML preceding object contain a security context
	 * @param log
	 *            a specified log
	 */
	public RequestContextParser(Element contextElement, Element requestElement, Logger log) {
		boolean isLogFine = log.isLoggerLevelEnabled(Level.FINE);
		if (isLogFine) {
            log.fine("Starting request context parsing.");
        }

		XMLUtils.validateElements(contextMandatoryElementTags, contextElement.getChildren());

		Element filterElement = contextElement.getChild("filter");
		Element navigationElement = contextElement.getChild("navigation");
		Element timeFrameElement = contextElement.getChild("time-frame");
		Element currentEntityElement = contextElement.getChild("current-entity");
		Element appTierIdElement = contextElement.getChild("app-tier-id");
		Element excludeFilterElement = contextElement.getChild("exclude-filter");
		Element findElement = contextElement.getChild("find");
		Element noDataErrorElement = contextElement.getChild("no-data-error");

		// filter is without nav conditions (they will be handled separately)
		Element condsElement = filterElement.getChild("predicates");
	    
		if (condsElement == null) {
	       if (isLogFine) { 
                log.fine("empty <filter> element, adding dummey predicates...");
	       }
	       condsElement = new Element("predicates");
		}

		
		RequestPredicatesParser filterPredsParser = new RequestPredicatesParser(condsElement, false, log);
		filterCondsExpression = filterPredsParser.getCondExpression();

		// find is without nav conditions (they will be handled separately)
		Element findCondsElement;
		
		if(findElement != null) {
		    
			Element tempCondsElement = findElement.getChild("predicates");
			if (tempCondsElement == null) {
			    if (isLogFine) { 
                    log.fine("empty <find> element, adding dummey predicates...");
			    }
				findCondsElement = new Element("predicates");
			} else {
				findCondsElement = tempCondsElement;
			}
		} else {
		    if (isLogFine) { 
		            log.fine("empty <find> element, adding dummey predicates...");
		    }
			findCondsElement = new Element("predicates");
		}

		RequestPredicatesParser findPredsParser = new RequestPredicatesParser(findCondsElement, false, log);
		findCondsExpression = findPredsParser.getCondExpression();
		
		if (navigationElement != null) {
			List navCondList = navigationElement.getChildren("predicate");
			Iterator navCondItr = navCondList.iterator();

			if (navCondItr != null) {
				while (navCondItr.hasNext()) {
					Element condElement = (Element) navCondItr.next();

			        if (isLogFine) { 
			            log.finer("Reading nav condition element " + condElement);
			        }
					RequestPredicateParser predParser = new RequestPredicateParser(condElement, true, log);
					ConditionEntity condEntity = predParser.getConditionEntity();
					this.navCondList.add(condEntity);
				}
			}
		}

		requestTimeFrameParser = new RequestTimeFrameParser(timeFrameElement, log);
		currentEntity = currentEntityElement.getText();
		if (appTierIdElement != null) {
			appTierId = appTierIdElement.getText();
			// check if appTierId is a number
			try {
				Integer.parseInt(appTierId);
			} catch(NumberFormatException e) {
				throw new IllegalArgumentException("Request Parser - Invalid App Tier id for  <context> element, " + appTierId);
			}
		}
		else {
			// default app tier id, meaning all columns
			appTierId = "";
		}
		
		if(excludeFilterElement != null) {
			List colList = excludeFilterElement.getChildren("column");
			excludeColNameFilter = new String[colList.size()];
			excludeColValueFilter = new String[colList.size()];
			
			for(int i = 0; i < colList.size(); i++) {
				Element colElement = (Element) colList.get(i);
				XMLUtils.validateAttributes(columnMandatoryAttributeTags, colElement.getAttributes());
				
				excludeColNameFilter[i] = colElement.getAttributeValue("key");
				excludeColValueFilter[i] = colElement.getAttributeValue("value");
			}
		}
		
		if (noDataErrorElement != null) {		
			noDataErrorCode = Integer.parseInt(noDataErrorElement.getText());
		}
		else {
			noDataErrorCode = 110;
		}
		
		requestTreeContext = contextElement.getChild("tree-context");
	}

	/**
	 * Get filter condition expression, a container for it
	 * 
	 * @return filter condition expression object
	 */
	public ConditionExpression getFilterCondsExpression() {
		return filterCondsExpression;
	}

	public ConditionExpression getFindCondsExpression() {
		return findCondsExpression;
	}

	
	/**
	 * Get navigation condition list by request parameters
	 * @return list of navigation condition entities
	 */
	public ArrayList getNavConditions() {
		return navCondList;
	}
	
	/**
	 * Get navigation condition key list by request, comma separated
	 * 
	 * @return string contain navigation conditions list, comma separated
	 */
	public String getNavKeysList() {
		StringBuffer st = new StringBuffer();

		if(navCondList.size() == 0)
			return "NULL";
		
		for(int i = 0; i < navCondList.size(); i++) {
			st.append('\'');
			st.append(((ConditionEntity) navCondList.get(i)).getName());
			st.append('\'');
			if (i + 1 < navCondList.size())
				st.append(',');
		}

		return st.toString();
	}
	
	/**
	 * Get navigation condition key list in the specified format, (comma separated)
	 * 
	 * @return string contain navigation conditions list, comma separated
	 */
	public String getNavKeysString() {
		StringBuffer st = new StringBuffer();

		if(navCondList.size() == 0)
			return "''";
		
		st.append('\'');
		for(int i = 0; i < navCondList.size(); i++) {
			st.append(((ConditionEntity) navCondList.get(i)).getName());
			if (i + 1 < navCondList.size())
				st.append(',');
		}
		st.append('\'');
		
		return st.toString();
	}

	/**
	 * Get the request time frame object, holding all the time frame data
	 * 
	 * @return the request time frame object
	 */
	public RequestTimeFrameParser getTimeFrame() {
		return requestTimeFrameParser;
	}

	/**
	 * Get XML <tree-context> element (or null if none was given)
	 * 
	 * @return XML <tree-context> element (or null if none)
	 */
	public Element getTreeContext() {
		return requestTreeContext;
	}

	/**
	 * get the entity type of the context object
	 * 
	 * @return an string represents the entity type of the the context object
	 */
	public String getCurrentEntity() {
		return currentEntity;
	}

	/**
	 * Get application tier ID value
	 */
	public String getAppTierId() {
		return appTierId;
	}

	/**
	 * Get array of column names to exclude
	 */
	public String[] getExcludeColNameFilter() {
		return excludeColNameFilter;
	}
	
	/**
	 * Get array of column values to exclude
	 */
	public String[] getExcludeColValueFilter() {
		return excludeColValueFilter;
	}
	
	/** Get the error number to throw in case of empty result using <no-data-error>
	 *   or default value (110) if not */
	public int getNoDataErrorCode() {
		return noDataErrorCode;
	}

	/** Get the error number to throw in case of empty result using <no-data-error>
	 *   or default value (110) if not */
	public int getNoDataErrorCode(int productErrorOffset) {
		// If the default error code used, return it with product offset
		if (noDataErrorCode == 110) {
			return noDataErrorCode + productErrorOffset;
		}
		// else return the exact code supplied in <no-data-error> without any product offset
		else {
			return noDataErrorCode;
		}
	}

}
