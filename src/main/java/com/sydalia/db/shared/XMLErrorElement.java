package com.sydalia.db.shared;

import org.jdom.Element;

/**
 * Reads the <error> child of an element:
 * <error><code/><description/><ext-code/><ext-description/></error>.
 */
public final class XMLErrorElement {
	private final Element errorElement;

	public XMLErrorElement(Element element) {
		errorElement = element.getChild("error");
	}

	/** Make an <error> element with a code and a description, as errorCode and description read it */
	public static Element newErrorElement(int code, String description) {
		Element error = new Element("error");
		error.addContent(new Element("code").setText(String.valueOf(code)));
		error.addContent(new Element("description").setText(description));
		return error;
	}

	/** Get the error code, or 0 when there is no error */
	public int errorCode() {
		return errorElement == null ? 0 : Integer.parseInt(errorElement.getChildTextTrim("code"));
	}

	public String description() {
		return errorElement == null ? null : errorElement.getChildText("description");
	}

	public String extCode() {
		return errorElement == null ? null : errorElement.getChildText("ext-code");
	}

	public String extDescription() {
		return errorElement == null ? null : errorElement.getChildText("ext-description");
	}
}
