/*
 * Receives WS-Notification messages, reads the first message of each and, when its root element is
 * a known node, edge or model event in the EventType namespace, unmarshals it and passes it to an
 * InterpretationManager with any context values carried in the notification. Reflex events go out
 * through notifyReflexEvent, which sends on the reflex topic through the producer's notifier to
 * that topic's subscribers plus the event broker, then optionally stores the event. The
 * constructor reads its settings from the context map and fixes the broker endpoint address once.
 * The producer's notifier is shared state and acts as the lock around every reflex send.
 */
package fr.belmerix.gind.io.interpretation.engine;

import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.commons.utils.xml.XMLGregorianCalendarHelper;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.consumer.Consumer;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.eventtype.GJaxbAddEdgeEvent;
import fr.belmerix.gind.eventtype.GJaxbAddNodeEvent;
import fr.belmerix.gind.eventtype.GJaxbPublishModelEvent;
import fr.belmerix.gind.eventtype.GJaxbReflexEvent;
import fr.belmerix.gind.eventtype.GJaxbRemoveEdgeEvent;
import fr.belmerix.gind.eventtype.GJaxbRemoveNodeEvent;
import fr.belmerix.gind.eventtype.GJaxbUnpublishModelEvent;
import fr.belmerix.gind.eventtype.GJaxbUpdateEdgeEvent;
import fr.belmerix.gind.eventtype.GJaxbUpdateNodeEvent;
import fr.belmerix.gind.io.interpretation.engine.interpretor.InterpretationManager;
import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.GJaxbPutResponse;
import fr.belmerix.gind.storage.GJaxbUpdate;
import fr.belmerix.gind.storage.Storage;
import fr.belmerix.gind.storage.client.StorageClient;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;
import gind.org.w3._2005._08.addressing.GJaxbAttributedURIType;
import gind.org.w3._2005._08.addressing.GJaxbEndpointReferenceType;

import jakarta.jws.WebService;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@WebService(serviceName = "NotifierClientService", portName = "NotifierClientEndpoint", targetNamespace = "http://www.gind.belmerix.fr/notifier", wsdlLocation = "/wsdl/notifier.wsdl", endpointInterface = "fr.belmerix.gind.notifier.NotifierClient")
public class HighLevelInterpretationNotifier extends AbstractNotifierClient {

	/**
	 * Logger.
	 */
	private static Logger LOG = LoggerFactory
			.getLogger(HighLevelInterpretationNotifier.class.getName());

	/**
	 * Built in the constructor with this notifier, the governance address and the context; notify
	 * passes each recognised event to it.
	 */
	private InterpretationManager interpretationManager = null;
	/**
	 * Its notifier is renamed in the constructor and is both the sender and the lock object for
	 * reflex events.
	 */
	private HighLevelInterpretationEngine producer = null;
	private Map<String, Object> context = null;
	/**
	 * Holds only an address, set once at the end of the constructor; a consumer for it is added to
	 * every reflex-event recipient list.
	 */
	private GJaxbEndpointReferenceType eprBroker = null;
	/**
	 * Boolean.parseBoolean yields true only for "true" in any case, so any other "historize" value
	 * leaves storing off.
	 */
	private Boolean historize = false;
	/**
	 * Created only when the context has a "storage" entry; historize() calls put and update on it.
	 */
	private Storage storageClient = null;

	/**
	 * Reads the context keys "storage", "historize", "event-broker", "host" and "proxy-port";
	 * "event-broker" must be present, since replace is called on it and a null would throw
	 * NullPointerException.
	 */
	public HighLevelInterpretationNotifier(String address,
			String governanceAddress, HighLevelInterpretationEngine producer,
			Map<String, Object> context) throws Exception {
		super(address);
		this.context = context;
		interpretationManager = new InterpretationManager(this,
				governanceAddress, context);
		this.producer = producer;
		// This name shows up in the debug log of each reflex send.
		this.producer.getNotifier().setName("highLevelIE");
		this.eprBroker = new GJaxbEndpointReferenceType();
		this.eprBroker.setAddress(new GJaxbAttributedURIType());
		if (context.get("storage") != null) {
			storageClient = StorageClient.createClient(context.get("storage")
					.toString());
		}
		if (context.get("historize") != null) {
			historize = Boolean.parseBoolean(context.get("historize")
					.toString());
		}

		// broker address
		String eventBrokerAddress = (String) context.get("event-broker");
		eventBrokerAddress = eventBrokerAddress.replace("/BrokerSubscriber",
				"/BrokerNotifier");
		URI eventBrokerURI = URI.create(eventBrokerAddress);
		if (context.get("host") != null) {
			LOG.debug("--- EVENT BROKER: host = "
					+ ((String) context.get("host")).trim());
			LOG.debug("--- EVENT BROKER: eventBrokerURI.getHost() = "
					+ eventBrokerURI.getHost().trim());
			LOG.debug("--- EVENT BROKER: test = "
					+ (eventBrokerURI.getHost().trim().equals(((String) context
							.get("host")).trim())));
		}
		if (context.get("host") != null
				&& context.get("proxy-port") != null
				&& eventBrokerURI.getHost().trim()
						.equals(((String) context.get("host")).trim())) {
			// A non-numeric "proxy-port" makes Integer.parseInt throw NumberFormatException out of
			// the constructor.
			eventBrokerAddress = SPIWebServicePrimitives
					.createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP,
							context.get("host").toString(),
							eventBrokerURI.getPort(),
							Integer.parseInt(context.get("proxy-port")
									.toString()), eventBrokerURI.getPath());
			LOG.debug("--- EVENT BROKER: use local adress:  "
					+ eventBrokerAddress);
		} else {
			LOG.debug("--- EVENT BROKER: use remote adress:  "
					+ eventBrokerAddress);
		}

		this.eprBroker.getAddress().setValue(eventBrokerAddress);

	}

	/**
	 * Synchronized, so one instance interprets one notification at a time; only the first message
	 * in the notification is examined.
	 */
	public synchronized void notify(GJaxbNotify notify) {
		Document msg = null;
		try {
			msg = WSNHelper.getInstance().getFirstMessageInNotification(notify);
			LOG.debug("message receive: " + XMLPrettyPrinter.print(msg));
			List<QName> topics = new ArrayList<QName>();
			
			topics.add(new QName("http://www.gind.belmerix.fr/EventType",
					"allInterpretationEngineTopic"));

			// Get full message
			AbstractJaxbObject payload = null;

			GJaxbNode node = null;
			// goal topics
			if (msg.getDocumentElement().getLocalName().equals("addNodeEvent")
					&& msg.getDocumentElement().getNamespaceURI()
							.equals("http://www.gind.belmerix.fr/EventType")) {
				payload = XMLJAXBContext.getInstance().unmarshallDocument(msg,
						GJaxbAddNodeEvent.class);

				node = ((GJaxbAddNodeEvent) payload).getNode();
				topics.add(new QName("http://www.gind.belmerix.fr/EventType",
						"addNodeTopic"));
			} else if (msg.getDocumentElement().getLocalName()
					.equals("updateNodeEvent")
					&& msg.getDocumentElement().getNamespaceURI()
							.equals("http://www.gind.belmerix.fr/EventType")) {
				payload = XMLJAXBContext.getInstance().unmarshallDocument(msg,
						GJaxbUpdateNodeEvent.class);

				node = ((GJaxbUpdateNodeEvent) payload).getNode();

				topics.add(new QName("http://www.gind.belmerix.fr/EventType",
						"updateNodeTopic"));
			} else if (msg.getDocumentElement().getLocalName()
					.equals("removeNodeEvent")
					&& msg.getDocumentElement().getNamespaceURI()
							.equals("http://www.gind.belmerix.fr/EventType")) {
				payload = XMLJAXBContext.getInstance().unmarshallDocument(msg,
						GJaxbRemoveNodeEvent.class);

				node = ((GJaxbRemoveNodeEvent) payload).getNode();

				topics.add(new QName("http://www.gind.belmerix.fr/EventType",
						"removeNodeTopic"));
			}

			if (msg.getDocumentElement().getLocalName().equals("addEdgeEvent")
					&& msg.getDocumentElement().getNamespaceURI()
							.equals("http://www.gind.belmerix.fr/EventType")) {
				payload = XMLJAXBContext.getInstance().unmarshallDocument(msg,
						GJaxbAddEdgeEvent.class);

				topics.add(new QName("http://www.gind.belmerix.fr/EventType",
						"addEdgeTopic"));
			} else if (msg.getDocumentElement().getLocalName()
					.equals("updateEdgeEvent")
					&& msg.getDocumentElement().getNamespaceURI()
							.equals("http://www.gind.belmerix.fr/EventType")) {
				payload = XMLJAXBContext.getInstance().unmarshallDocument(msg,
						GJaxbUpdateEdgeEvent.class);

				topics.add(new QName("http://www.gind.belmerix.fr/EventType",
						"updateEdgeTopic"));
			} else if (msg.getDocumentElement().getLocalName()
					.equals("removeEdgeEvent")
					&& msg.getDocumentElement().getNamespaceURI()
							.equals("http://www.gind.belmerix.fr/EventType")) {
				payload = XMLJAXBContext.getInstance().unmarshallDocument(msg,
						GJaxbRemoveEdgeEvent.class);

				topics.add(new QName("http://www.gind.belmerix.fr/EventType",
						"removeEdgeTopic"));
			}

			if (msg.getDocumentElement().getLocalName()
					.equals("publishModelEvent")
					&& msg.getDocumentElement().getNamespaceURI()
							.equals("http://www.gind.belmerix.fr/EventType")) {
				payload = XMLJAXBContext.getInstance().unmarshallDocument(msg,
						GJaxbPublishModelEvent.class);

				topics.add(new QName("http://www.gind.belmerix.fr/EventType",
						"publishModelTopic"));
			} else if (msg.getDocumentElement().getLocalName()
					.equals("unpublishModelEvent")
					&& msg.getDocumentElement().getNamespaceURI()
							.equals("http://www.gind.belmerix.fr/EventType")) {
				payload = XMLJAXBContext.getInstance().unmarshallDocument(msg,
						GJaxbUnpublishModelEvent.class);

				topics.add(new QName("http://www.gind.belmerix.fr/EventType",
						"unpublishModelTopic"));
			}

			// Context values are gathered only for recognised events.
			if (payload != null) {
				// Get contexts
				Map<QName, String> context = new HashMap<QName, String>();
				// Each "context" element in the gind namespace contributes its child elements
				// keyed by their qualified name; a repeated name keeps the last value.
				for (Object obj : notify.getAny()) {
					// A non-Element entry here throws ClassCastException, which the catch below
					// handles.
					Element elmt = (Element) obj;
					if (elmt.getLocalName().equals("context")
							&& elmt.getNamespaceURI().equals(
									"http://www.gind.belmerix.fr")) {
						for (Element e : DOMUtil.getInstance().getElements(
								elmt)) {
							QName qname = new QName(e.getNamespaceURI(), e
									.getLocalName());
							String value = e.getTextContent();
							context.put(qname, value);
						}
					}
				}

				interpretationManager.interpret(payload, context);
			}

		} catch (Throwable e) {
			// Any failure, including unmarshalling or cast errors, is printed and logged and not
			// rethrown, so the caller gets no fault; msg is still null if the first message could
			// not be read.
			e.printStackTrace();
			LOG.error("Impossible to handle: "
					+ XMLCompactPrinter.print(msg), e);
		}
	}

	/**
	 * Returns at once; sending happens on a new single-thread executor created for each call and
	 * shut down once its task is done.
	 */
	public void notifyReflexEvent(final GJaxbReflexEvent event) {
		ExecutorService runner = Executors.newSingleThreadExecutor();
		runner.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// Locking the notifier serialises reflex sends, since each call runs on its
					// own thread.
					synchronized (producer.getNotifier()) {
						LOG.debug("notif send: \n"
								+ XMLPrettyPrinter.print(XMLJAXBContext
										.getInstance().marshallAnyElement(event)));
						QName topic = new QName(
								"http://www.gind.belmerix.fr/EventType",
								"reflexTopic");
						LOG.debug("Sending on topic " + topic + "producer "
								+ producer.getNotifier().getName());
						// Copying into a new list means adding the broker changes only this local
						// list, not what findClientsForTopic returned.
						List<Consumer> eprs = new ArrayList<Consumer>(producer
								.getNotifier().findClientsForTopic(topic, event,
										false));
						// The broker always receives the event, even when no client subscribed to
						// the reflex topic.
						eprs.add(new Consumer(eprBroker));

						producer.getNotifier().sendNotificationOnTopic(event,
								topic, eprs, null, false);

						// Runs after sending and still under the lock, so a storage failure is
						// logged as a warning once the event has already gone out.
						historize(event, event.getCollaborationName(),
								event.getKnowledgeSpaceName());
					}
				} catch (Exception e) {
					// The caller has already returned, so failures are visible only in the log.
					LOG.warn(e.getMessage(), e);
				}
			}
		});
		// shutdown lets the queued task finish and then ends the thread; this method does not
		// wait.
		runner.shutdown();
	}

	/**
	 * Does nothing unless historize is true; otherwise writes the event in two steps, a put to
	 * obtain a record id and an update that rewrites that record with the id now inside the event
	 * content.
	 */
	private void historize(GJaxbReflexEvent event, String collaborationName,
			String knowledgeSpaceName) throws Exception {
		if (historize) {
			JSONObject json = new JSONObject();
			json.put("date", XMLGregorianCalendarHelper.getInstance()
					.getNewCalendar());
			List<String> statuss = new ArrayList<>();
			// The stored status is a one-element list holding ACTIVE.
			statuss.add(GJaxbStatusType.ACTIVE.toString());
			json.put("status", statuss);
			json.put("content", new JSONObject(JSONJAXBContext.getInstance()
					.marshallAnyElement(event)));
			json.put("collaborationName",
					RegExpHelper.toRegexFriendlyName(collaborationName));
			json.put("knowledgeSpaceName",
					RegExpHelper.toRegexFriendlyName(knowledgeSpaceName));

			GJaxbPut request = new GJaxbPut();
			// The JSON text goes inside a CDATA section of a gind:json element so it can be parsed
			// into a DOM element for the request's any field.
			String document = "<gind:json xmlns:gind=\"http://www.gind.belmerix.fr/json\"><![CDATA["
					+ json + "]]></gind:json>";
			request.setAny(DOMUtil
					.getInstance()
					.parse(new ByteArrayInputStream(document.getBytes()))
					.getDocumentElement());
			request.setCollection("KnowledgeHistory");

			GJaxbPutResponse resp = storageClient.put(request);
			// The id returned by storage is stored on the event, which changes the event object
			// itself.
			event.setMongoId(resp.getId());

			// Marshalling again puts the newly set id into the stored content; the other JSON
			// fields stay as first written.
			json.put("content", new JSONObject(JSONJAXBContext.getInstance()
					.marshallAnyElement(event)));

			document = "<gind:json xmlns:gind=\"http://www.gind.belmerix.fr/json\"><![CDATA["
					+ json + "]]></gind:json>";
			GJaxbUpdate updateReq = new GJaxbUpdate();
			// Targets the record just created, in the same collection.
			updateReq.setId(event.getMongoId());
			updateReq.setAny(DOMUtil
					.getInstance()
					.parse(new ByteArrayInputStream(document.getBytes()))
					.getDocumentElement());
			updateReq.setCollection("KnowledgeHistory");
			storageClient.update(updateReq);
		}
	}
}
