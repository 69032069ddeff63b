package com.sydalia.db.shared;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Element;

/** Checks of the elements and attributes that a request must hold. */
public final class XMLUtils {
	private XMLUtils() {
	}

	/**
	 * Check that each mandatory name stands among the child elements.
	 * 
	 * @throws IllegalArgumentException naming the first missing element
	 */
	public static void validateElements(Set mandatoryNames, List childElements) {
		Set names = new HashSet();
		Iterator childItr = childElements.iterator();
		while (childItr.hasNext()) {
			names.add(((Element) childItr.next()).getName());
		}
		validate(mandatoryNames, names, "element");
	}

	/**
	 * Check that each mandatory name stands among the attributes.
	 * 
	 * @throws IllegalArgumentException naming the first missing attribute
	 */
	public static void validateAttributes(Set mandatoryNames, List attributes) {
		Set names = new HashSet();
		Iterator attrItr = attributes.iterator();
		while (attrItr.hasNext()) {
			names.add(((Attribute) attrItr.next()).getName());
		}
		validate(mandatoryNames, names, "attribute");
	}

	private static void validate(Set mandatoryNames, Set names, String kind) {
		Iterator mandatoryItr = mandatoryNames.iterator();
		while (mandatoryItr.hasNext()) {
			String name = (String) mandatoryItr.next();
			if (!names.contains(name)) {
				throw new IllegalArgumentException("Request Parser - missing mandatory " + kind + " " + name);
			}
		}
	}
}
