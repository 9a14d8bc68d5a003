/*
 * Builds web service URLs from a transport protocol, host, port and path, placing the target port
 * after a proxy port when one is given.
 */
package fr.belmerix.gind.commons.utils.ws;

import fr.belmerix.gind.commons.utils.net.IPUtil;

/**
 * Web service address helpers.
 */
public final class SPIWebServicePrimitives {

	private SPIWebServicePrimitives() {
	}

	/**
	 * protocol://host:port/path, or protocol://host:proxyPort/port/path through the proxy when
	 * proxyPort > 0.
	 */
	public static String createAddress(IPUtil.TRANSPORT_PROTOCOL protocol, String host, int port, int proxyPort, String path) {
		// Leading slashes are stripped and exactly one is added, so "ws", "/ws" and "//ws" all
		// become "/ws".
		String p = "/" + path.replaceFirst("^/+", "");
		String base = protocol.name().toLowerCase() + "://" + host + ":";
		return proxyPort > 0 ? base + proxyPort + "/" + port + p : base + port + p;
	}
}
