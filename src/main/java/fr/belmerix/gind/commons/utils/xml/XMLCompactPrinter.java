package fr.belmerix.gind.commons.utils.xml;

import org.w3c.dom.Document;

/**
 * Prints a document on one line, without XML declaration.
 */
public final class XMLCompactPrinter {

	private XMLCompactPrinter() {
	}

	/** "null" for a null document. */
	public static String print(Document doc) {
		return XMLPrettyPrinter.print(doc, false);
	}
}
