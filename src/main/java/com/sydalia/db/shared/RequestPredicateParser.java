package com.sydalia.db.shared;

import com.sydalia.shared.util.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jdom.Element;

public final class RequestPredicateParser {
	/** This constant holds the mandatory attributes in the <predicate> object */
	private final static Set predicateMandatoryAttributesTags = new HashSet(Arrays.asList(new Object[] {"key"}));

	private final ConditionEntity  conditionEntity;


	/**
	 * This ctor parses a single <predicate> element of the request
	 * 
	 * @param predicateElement the XML <predicate> object
	 * @param isNavPredicate if it navigation predicate or not. 
	 * @param log a specified log
	 */
	public RequestPredicateParser(Element predicateElement, boolean isNavPredicate, Logger log) {
		log.fine("Starting predicates parsing");

		XMLUtils.validateAttributes(predicateMandatoryAttributesTags, predicateElement.getAttributes());

		String keyStr = predicateElement.getAttributeValue("key");
		String oprStr;
		if (isNavPredicate == false) {
			oprStr = predicateElement.getAttributeValue("op");
		}
		else {
			oprStr = "eq";
		}	
		ArrayList valuesList = new ArrayList(predicateElement.getChildren("value"));
		
		// use seq attribute if exists. if no seq attribute all value set sequentially, 
		// if some of the value element doesn't have seq attributes their seq number 
		// will be set to be sequential to the previous value element.
		  Iterator colItr = predicateElement.getChildren("value").iterator();
		  int seqNum = 0;

		  while(colItr.hasNext()) {
			  Element valueElement = (Element) colItr.next();
			  String valueStr = valueElement.getText();
			  String escapedValueStr = validateAndEscapeValueStr(keyStr, valueStr, isNavPredicate);
			  
			  String valueSeqAttr = valueElement.getAttributeValue("seq");
			  seqNum = valueSeqAttr == null ? (seqNum + 1) : Integer.parseInt(valueSeqAttr);
			  valuesList.set(seqNum - 1, escapedValueStr);
		  } 

		  boolean singleValueCond = valuesList.size() == 1;
	      String singleValue = singleValueCond ? (String) valuesList.get(0) : "";
	      if (isNavPredicate == false) {
	          if (singleValueCond) {
	              conditionEntity = new ConditionEntity(keyStr, oprStr, singleValue);
	          } else {
	              conditionEntity = new ConditionEntity(keyStr, oprStr, valuesList);
	          }
	      } else {
	          conditionEntity = new ConditionEntity(keyStr, singleValue);
	      }
	  }

	private static HashSet<String> predicateStringKeys = new HashSet<String>();
	private static HashSet<String> predicateLongKeys = new HashSet<String>();
	private static HashSet<String> predicateFloatKeys = new HashSet<String>();	
	private static HashSet<String> predicateMixKeys = new HashSet<String>();

	static {
		predicateStringKeys.add("full-object-name");
		predicateStringKeys.add("tablespace-name");
		predicateStringKeys.add("names-pairs-in-list-predicate");		

		predicateStringKeys.add("names-in-list-predicate");
		
		predicateMixKeys.add("collector-shv");
		predicateMixKeys.add("optimized-hv");
		predicateMixKeys.add("statement-hv");
		
		predicateMixKeys.add("remote-query-text-hv");
		
		predicateMixKeys.add("p-dbp-range");
		predicateMixKeys.add("p-bp-dbpartition-filter-expr");		
		
		predicateLongKeys.add("interpoint-installed");
		predicateLongKeys.add("storage-installed");
		
		predicateFloatKeys.add("in-db2-time-obj");
		
		predicateFloatKeys.add("p-tblspc-partitions");
		
	}

	/**
	 * validate and modify value if required
	 * 
	 * @return validate and modify value is required
	 */
	private static String validateAndEscapeValueStr(String key, String valueStr, boolean isNavPredicate) {
		if (key != null && valueStr != null &&
				valueStr.trim().isEmpty() == false &&
				valueStr.equalsIgnoreCase("ALL") == false &&
				((key.toUpperCase().endsWith("-ID") && !valueStr.startsWith("<![CDATA[")
					&& !key.equalsIgnoreCase("application-id")
					&& !key.equalsIgnoreCase("TECHNOLOGY_ID")) || predicateLongKeys.contains(key)
					|| predicateFloatKeys.contains(key))) {

				if (predicateFloatKeys.contains(key)) {
					try {
						Float.parseFloat(valueStr);
					} catch(NumberFormatException ne) {
						throw new IllegalArgumentException("Invalid value specified for key " + key + ": " + valueStr);
					}
				} else {
					try {
						Long.parseLong(valueStr);
					} catch(NumberFormatException ne) {
						throw new IllegalArgumentException("Invalid value specified for key " + key + ": " + valueStr);
					}
				}
		} else {
				// If only navigation predicate than proccess value (not filter)
				if(isNavPredicate && valueStr != null && predicateStringKeys.contains(key) == false) {
					if(predicateMixKeys.contains(key)) {
						if(valueStr.toUpperCase().contains("UNION")) {
							throw new IllegalArgumentException("Invalid value specified for key " + key + ": " + valueStr);
						}
					}
					valueStr = valueStr.replaceAll("'", "''");
				}
		}
		return valueStr;
	}


	/**
	 * get XML parsed data. 
	 * @return the parsed condition entity.
	 */
	public ConditionEntity getConditionEntity() {
		return  conditionEntity;
	}

}
