package fr.belmerix.gind.commons.utils.net;

/**
 * Network helpers.
 */
public final class IPUtil {

	/** Transport protocols; the lower-case name is the URL scheme. */
	public enum TRANSPORT_PROTOCOL {
		HTTP
	}

	private IPUtil() {
	}
}
