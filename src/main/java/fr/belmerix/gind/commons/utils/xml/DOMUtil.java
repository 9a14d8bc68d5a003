/*
 * Hands out namespace-aware DOM builders from one shared factory, to parse streams or create empty
 * documents, and lists an element's child elements. Each call to parse or newDocument gets its own
 * fresh DocumentBuilder, so builders are never shared between callers.
 */
package fr.belmerix.gind.commons.utils.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Namespace-aware DOM helpers.
 */
public final class DOMUtil {

	private static final DOMUtil INSTANCE = new DOMUtil();

	private final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	private DOMUtil() {
		// Set once here, so every builder made later parses with namespaces.
		factory.setNamespaceAware(true);
	}

	public static DOMUtil getInstance() {
		return INSTANCE;
	}

	/** The child elements of the element, in order. */
	public List<Element> getElements(Element parent) {
		List<Element> res = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Text, comment and other non-element nodes are skipped, and only direct children are
			// listed, not deeper descendants.
			if (n instanceof Element e) {
				res.add(e);
			}
		}
		return res;
	}

	public Document parse(InputStream in) throws Exception {
		return builder().parse(in);
	}

	public Document newDocument() throws ParserConfigurationException {
		return builder().newDocument();
	}

	private DocumentBuilder builder() throws ParserConfigurationException {
		// DocumentBuilderFactory is not guaranteed thread-safe, so creating builders is serialized
		// on the factory.
		synchronized (factory) {
			return factory.newDocumentBuilder();
		}
	}
}
