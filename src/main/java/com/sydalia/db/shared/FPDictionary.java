package com.sydalia.db.shared;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/** The process-wide dictionary of the product: its items by name. */
public final class FPDictionary {
	private static FPDictionary dictionary = null;

	private final HashMap items = new HashMap();

	private FPDictionary(Element dictionaryElement) {
		Iterator itemItr = dictionaryElement.getChildren("item").iterator();
		while (itemItr.hasNext()) {
			Element itemElement = (Element) itemItr.next();
			items.put(itemElement.getAttributeValue("name"), new DictionaryItem(itemElement));
		}
	}

	/**
	 * Load the dictionary of a product, products/<product>/conf/dictionary.xml, as the process-wide
	 * one.
	 */
	public static synchronized void loadDictionary(String productFolder) throws IOException, JDOMException {
		File file = new File("products/" + productFolder + "/conf/dictionary.xml");
		dictionary = new FPDictionary(new SAXBuilder().build(file).getRootElement());
	}

	public static FPDictionary getDictionary() {
		return dictionary;
	}

	/** Get the item of a name, or null when the dictionary lacks it */
	public DictionaryItem getItem(String name) {
		return (DictionaryItem) items.get(name);
	}
}
