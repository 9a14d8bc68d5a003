// Stand-in for the event broker (and for a subscriber of the engine): a NotifierClient that prints and keeps each notification it gets.
package fr.belmerix.gind.stubs;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.notifier.NotifierClient;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotificationMessageHolderType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;
import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;
import java.util.concurrent.LinkedBlockingQueue;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;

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

	/**
	 * Each message is only printed and queued in received, and nothing is passed on, unlike a
	 * WS-Notification broker, which forwards each notification to the consumers subscribed to its
	 * topic.
	 */
	public void notify(GJaxbNotify notify) {
		try {
			for (GJaxbNotificationMessageHolderType m : notify.getNotificationMessage()) {
				Document doc = DOMUtil.getInstance().newDocument();
				doc.appendChild(doc.importNode(m.getMessage().getAny(), true));
				String message = XMLCompactPrinter.print(doc);
				System.out.println(name + ": topic " + m.getTopic() + ", message " + message);
				received.add(message);
			}
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public void close() {
		endpoint.stop();
	}
}
