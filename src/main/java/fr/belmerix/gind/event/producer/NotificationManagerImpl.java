package fr.belmerix.gind.event.producer;

import fr.belmerix.gind.event.consumer.Consumer;
import fr.belmerix.gind.wsn.service.wsnproducer.NotificationProducer;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribeResponse;
import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;
import gind.org.w3._2005._08.addressing.GJaxbAttributedURIType;
import gind.org.w3._2005._08.addressing.GJaxbEndpointReferenceType;

import java.util.Map;

/**
 * WS-Notification producer: consumers subscribe to a topic, and the notifier sends them what is
 * published on it.
 */
public class NotificationManagerImpl implements NotificationProducer {

	private final String address;
	private final Notifier notifier = new Notifier();

	/** Only the address is used: it is the subscription reference. */
	public NotificationManagerImpl(String address, String storageAddress, String subscriberName, Map<String, Object> properties,
			GJaxbTopicSetType topicSet, Object unusedExtension, ResourcesManager[] resourcesManagers) {
		this.address = address;
	}

	/** Registers the consumer for the filter's topic; the subscription reference is this producer. */
	@Override
	public GJaxbSubscribeResponse subscribe(GJaxbSubscribe subscribe) {
		notifier.subscribe(subscribe.getFilter().getTopicExpression(), new Consumer(subscribe.getConsumerReference()));
		GJaxbEndpointReferenceType ref = new GJaxbEndpointReferenceType();
		ref.setAddress(new GJaxbAttributedURIType());
		ref.getAddress().setValue(address);
		GJaxbSubscribeResponse resp = new GJaxbSubscribeResponse();
		resp.setSubscriptionReference(ref);
		return resp;
	}

	public Notifier getNotifier() {
		return notifier;
	}
}
