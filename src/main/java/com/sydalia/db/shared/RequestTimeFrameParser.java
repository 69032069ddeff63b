package com.sydalia.db.shared;

import com.sydalia.shared.util.logger.Logger;

import org.jdom.Element;

/** This class holds the <time-frame> section of the request context. */
public final class RequestTimeFrameParser {
	private final Element timeFrameElement;

	/**
	 * @param timeFrameElement the XML <time-frame> object
	 * @param log a specified log
	 */
	public RequestTimeFrameParser(Element timeFrameElement, Logger log) {
		log.fine("Reading time frame " + timeFrameElement);
		this.timeFrameElement = timeFrameElement;
	}
}
