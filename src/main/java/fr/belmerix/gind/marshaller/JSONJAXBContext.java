package fr.belmerix.gind.marshaller;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlElement;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import org.eclipse.persistence.jaxb.JAXBContextFactory;
import org.eclipse.persistence.jaxb.JAXBContextProperties;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One MOXy JSON context over all the generated packages; JSON documents carry the element name as
 * their single root key.
 */
public final class JSONJAXBContext {

	/** MOXy accepts the @XmlValue of a subclass (of AbstractJaxbObject) only when declared here too. */
	private static final String BINDINGS = "<xml-bindings xmlns='http://www.eclipse.org/eclipselink/xsds/persistence/oxm' package-name='gind.org.w3._2005._08.addressing'>"
			+ "<java-types><java-type name='GJaxbAttributedURIType'><java-attributes><xml-value java-attribute='value'/></java-attributes></java-type></java-types></xml-bindings>";

	private static JSONJAXBContext instance;

	private final JAXBContext context;

	private JSONJAXBContext() throws JAXBException {
		context = JAXBContextFactory.createContext(XMLJAXBContext.PACKAGES, JSONJAXBContext.class.getClassLoader(),
				Map.of(JAXBContextProperties.MEDIA_TYPE, "application/json", JAXBContextProperties.JSON_INCLUDE_ROOT, true,
						JAXBContextProperties.OXM_METADATA_SOURCE, new StreamSource(new StringReader(BINDINGS))));
	}

	public static synchronized JSONJAXBContext getInstance() {
		if (instance == null) {
			try {
				instance = new JSONJAXBContext();
			} catch (JAXBException e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	/** A root element as {"elementName": {...}}. */
	public String marshallAnyElement(Object element) throws JAXBException {
		StringWriter w = new StringWriter();
		context.createMarshaller().marshal(element, w);
		return w.toString();
	}

	/**
	 * Reads {"name": content} as the given class. An array content is the content of the class's
	 * only property (MOXy alone would read it as an empty list).
	 */
	public <T> T unmarshall(String json, Class<T> clazz) throws JAXBException {
		JSONObject obj = new JSONObject(json);
		if (obj.length() == 1) {
			String key = obj.keys().next();
			if (obj.get(key) instanceof JSONArray array) {
				obj.put(key, new JSONObject().put(onlyPropertyName(clazz), array));
				json = obj.toString();
			}
		}
		return context.createUnmarshaller().unmarshal(new StreamSource(new StringReader(json)), clazz).getValue();
	}

	private static String onlyPropertyName(Class<?> clazz) {
		Field f = Arrays.stream(clazz.getDeclaredFields()).filter(x -> !Modifier.isStatic(x.getModifiers())).findFirst().orElseThrow();
		XmlElement e = f.getAnnotation(XmlElement.class);
		return e != null && !"##default".equals(e.name()) ? e.name() : f.getName();
	}
}
