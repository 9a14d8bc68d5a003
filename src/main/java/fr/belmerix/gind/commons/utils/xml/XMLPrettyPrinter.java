/*
 * Serializes a DOM document to text through an identity Transformer, either indented with an XML
 * declaration or, for XMLCompactPrinter, on one line without one.
 */
package fr.belmerix.gind.commons.utils.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Prints a document indented.
 */
public final class XMLPrettyPrinter {

	private XMLPrettyPrinter() {
	}

	/** "null" for a null document. */
	public static String print(Document doc) {
		return print(doc, true);
	}

	/**
	 * Package-private so XMLCompactPrinter can ask for the compact form, and a new transformer is
	 * built on every call, so calls share no state.
	 */
	static String print(Document doc, boolean indent) {
		if (doc == null) {
			return "null";
		}
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// Only the indented form keeps the declaration.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, indent ? "no" : "yes");
			if (indent) {
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				// Two spaces per nesting level, set through an extension property in the Apache
				// xslt namespace.
				t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			// Any configuration or transform failure becomes unchecked, so callers need no try
			// block.
			throw new IllegalStateException(e);
		}
	}
}
