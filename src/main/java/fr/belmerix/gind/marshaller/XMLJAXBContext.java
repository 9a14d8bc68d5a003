package fr.belmerix.gind.marshaller;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.util.Map;

import javax.xml.transform.dom.DOMResult;

import org.glassfish.jaxb.runtime.v2.JAXBContextFactory;
import org.w3c.dom.Document;

/**
 * One JAXB (reference implementation) context over all the generated packages, for XML.
 */
public final class XMLJAXBContext {

	/** The generated packages, as a JAXB context path. */
	static final String PACKAGES = String.join(":", "fr.belmerix.gind.modeler.genericmodel", "fr.belmerix.gind.eventtype",
			"fr.belmerix.gind.sharedOptions", "fr.belmerix.gind.gov.core_gov", "fr.belmerix.gind.gov.models_gov",
			"fr.belmerix.gind.storage", "fr.belmerix.gind.message", "fr.belmerix.gind.json_connector",
			"fr.belmerix.gind.model.interpretation.config", "gind.org.w3._2005._08.addressing",
			"gind.org.oasis_open.docs.wsn.t_1", "gind.org.oasis_open.docs.wsn.b_2");

	private static XMLJAXBContext instance;

	private final JAXBContext context;

	private XMLJAXBContext() throws JAXBException {
		context = new JAXBContextFactory().createContext(PACKAGES, XMLJAXBContext.class.getClassLoader(), Map.of());
	}

	public static synchronized XMLJAXBContext getInstance() {
		if (instance == null) {
			try {
				instance = new XMLJAXBContext();
			} catch (JAXBException e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	/** Reads the document element as the given class, root element or not. */
	public <T> T unmarshallDocument(Document doc, Class<T> clazz) throws JAXBException {
		return context.createUnmarshaller().unmarshal(doc, clazz).getValue();
	}

	/** Marshals a root element (or a JAXBElement) into a new document. */
	public Document marshallAnyElement(Object element) throws JAXBException {
		DOMResult res = new DOMResult();
		context.createMarshaller().marshal(element, res);
		return (Document) res.getNode();
	}
}
