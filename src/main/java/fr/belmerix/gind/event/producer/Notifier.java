/*
 * Keeps in memory, per topic QName, the consumers subscribed through NotificationManagerImpl, and
 * sends each event to them as a WS-Notification Notify. sendNotificationOnTopic marshals the event
 * once with XMLJAXBContext and wraps it with WSNHelper. It then calls each consumer's address
 * through a JAX-WS port built from the notifier WSDL on the classpath. Subscriptions are never
 * removed here and last only as long as this object.
 */
package fr.belmerix.gind.event.producer;

import fr.belmerix.gind.event.consumer.Consumer;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.notifier.NotifierClient;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the subscriptions per topic in memory and sends notifications one-way to consumers.
 */
public class Notifier {

	private static final Logger LOG = LoggerFactory.getLogger(Notifier.class);
	private static final String NS = "http://www.gind.belmerix.fr/notifier";

	/**
	 * A concurrent map with copy-on-write lists lets subscribe run while another thread iterates a
	 * topic's consumers. The same consumer added twice is stored twice and notified twice.
	 */
	private final Map<QName, List<Consumer>> subscriptions = new ConcurrentHashMap<>();
	private volatile String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	void subscribe(QName topic, Consumer consumer) {
		// computeIfAbsent creates the list atomically, so two first subscriptions to one topic
		// cannot each create a list and lose one.
		subscriptions.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(consumer);
	}

	/** A new list of the consumers subscribed to the topic. */
	public List<Consumer> findClientsForTopic(QName topic, Object event, boolean unused) {
		// The copy lets callers change the result without touching stored subscriptions, and an
		// unknown topic gives an empty list. The event and flag are not read.
		return new ArrayList<>(subscriptions.getOrDefault(topic, List.of()));
	}

	/** Sends the event on the topic to each consumer; a failing consumer is logged and skipped. */
	public void sendNotificationOnTopic(Object event, QName topic, List<Consumer> consumers, Object unused, boolean unused2) throws JAXBException {
		// Marshalling happens once, before the loop, so an error throws JAXBException before any
		// consumer is called, and every consumer receives the same Notify.
		GJaxbNotify notify = WSNHelper.getInstance().createNotify(XMLJAXBContext.getInstance().marshallAnyElement(event), topic);
		for (Consumer consumer : consumers) {
			String address = consumer.getEndpointReference().getAddress().getValue();
			try {
				// A service and port are built for each consumer from the bundled WSDL, and the
				// endpoint address is then overridden with that consumer's address.
				NotifierClient port = Service.create(getClass().getResource("/wsdl/notifier.wsdl"), new QName(NS, "NotifierClientService"))
						.getPort(new QName(NS, "NotifierClientEndpoint"), NotifierClient.class);
				((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
				port.notify(notify);
				LOG.debug(name + " sent on " + topic + " to " + address);
			} catch (Exception e) {
				// Catching here lets the loop go on to the next consumer. The failure is logged
				// but never reported to the caller.
				LOG.warn(name + ": impossible to notify " + address + " on " + topic + ": " + e.getMessage(), e);
			}
		}
	}
}
