package com.sydalia.db.query;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/** Requests on the sample product, and what their results hold. */
final class SampleRequests {
	static Element file(String name) throws Exception {
		return new SAXBuilder().build(new File("products/sample/requests/" + name)).getRootElement();
	}

	/** A request for the instances, with the given elements in its context beside the mandatory ones */
	static Element instances(String context) throws Exception {
		String request = "<request><referral><entity>instance</entity></referral><context>"
			+ (context.contains("<filter>") ? "" : "<filter/>") + "<time-frame/>"
			+ "<current-entity>instance</current-entity>" + context + "</context></request>";
		return new SAXBuilder().build(new StringReader(request)).getRootElement();
	}

	/** The texts of one child of each row */
	static List column(Document result, String name) {
		List values = new ArrayList();
		Iterator rowItr = result.getRootElement().getChild("rowset").getChildren("row").iterator();
		while (rowItr.hasNext()) {
			values.add(((Element) rowItr.next()).getChildText(name));
		}
		return values;
	}
}
