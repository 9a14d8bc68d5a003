/*
 * Wraps the WS-Addressing endpoint reference of a subscriber, and Notifier reads its address value
 * to send each notification.
 */
package fr.belmerix.gind.event.consumer;

import gind.org.w3._2005._08.addressing.GJaxbEndpointReferenceType;

/**
 * A notification consumer, known by its endpoint reference.
 */
public class Consumer {

	private final GJaxbEndpointReferenceType endpointReference;

	public Consumer(GJaxbEndpointReferenceType endpointReference) {
		this.endpointReference = endpointReference;
	}

	public GJaxbEndpointReferenceType getEndpointReference() {
		return endpointReference;
	}
}
