// Stand-in for the event broker (and for a subscriber of the engine): a NotifierClient that prints and keeps each notification it gets.
package fr.belmerix.gind.stubs;

import fr.belmerix.gind.notifier.NotifierClient;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotificationMessageHolderType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;
import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;
import java.io.StringWriter;
import java.util.concurrent.LinkedBlockingQueue;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

@WebService(serviceName = "NotifierClientService", portName = "NotifierClientEndpoint", targetNamespace = "http://www.gind.belmerix.fr/notifier", wsdlLocation = "/wsdl/notifier.wsdl", endpointInterface = "fr.belmerix.gind.notifier.NotifierClient")
public class BrokerStandIn implements NotifierClient {

	public final String name;
	/** The messages received, serialised. */
	public final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
	private final Endpoint endpoint;

	public BrokerStandIn(String name, String address) {
		this.name = name;
		endpoint = Endpoint.publish(address, this);
	}

	public void notify(GJaxbNotify notify) {
		for (GJaxbNotificationMessageHolderType m : notify.getNotificationMessage()) {
			String message = serialise(m.getMessage().getAny());
			System.out.println(name + ": topic " + m.getTopic() + ", message " + message);
			received.add(message);
		}
	}

	private static String serialise(org.w3c.dom.Node node) {
		try {
			StringWriter w = new StringWriter();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(node), new StreamResult(w));
			return w.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}

	public void close() {
		endpoint.stop();
	}
}
