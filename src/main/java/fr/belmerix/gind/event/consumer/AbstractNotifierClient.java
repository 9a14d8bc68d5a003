package fr.belmerix.gind.event.consumer;

import fr.belmerix.gind.notifier.NotifierClient;

/**
 * Base of the notification consumers published at an address.
 */
public abstract class AbstractNotifierClient implements NotifierClient {

	private final String address;

	protected AbstractNotifierClient(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
