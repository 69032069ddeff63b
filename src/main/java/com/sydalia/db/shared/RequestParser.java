package com.sydalia.db.shared;

import com.sydalia.shared.util.logger.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jdom.Element;

/** This class parses a <request>: its <referral> and its <context>. */
public final class RequestParser {
	private final static Set requestMandatoryElementTags = new HashSet(Arrays.asList(new Object[] {"referral", "context"}));
	private final static Set referralMandatoryElementTags = new HashSet(Arrays.asList(new Object[] {"entity"}));

	private final RequestContextParser context;
	private final String referralEntity;
	private final int maxRows;

	/**
	 * @param requestElement the XML <request> object
	 * @param log a specified log
	 */
	public RequestParser(Element requestElement, Logger log) {
		XMLUtils.validateElements(requestMandatoryElementTags, requestElement.getChildren());
		Element referralElement = requestElement.getChild("referral");
		XMLUtils.validateElements(referralMandatoryElementTags, referralElement.getChildren());
		referralEntity = referralElement.getChildTextTrim("entity");
		String maxRowsText = referralElement.getChildTextTrim("max-rows");
		maxRows = maxRowsText == null ? 0 : Integer.parseInt(maxRowsText);
		context = new RequestContextParser(requestElement.getChild("context"), requestElement, log);
	}

	public RequestContextParser getContext() {
		return context;
	}

	/** Get the entity the request lists, the name of its query */
	public String getReferralEntity() {
		return referralEntity;
	}

	/** Get the row limit of <referral><max-rows>, or 0 for all rows */
	public int getMaxRows() {
		return maxRows;
	}
}
