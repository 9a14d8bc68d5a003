package fr.belmerix.gind.commons.utils.rest;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends JSON requests over HTTP.
 */
public final class HTTPClientUtil {

	private static final Logger LOG = LoggerFactory.getLogger(HTTPClientUtil.class);
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	public enum HTTPProtocol {
		POST
	}

	private HTTPClientUtil() {
	}

	/**
	 * Sends the JSON body with the optional headers (null for none); tries up to tries times
	 * while an IOException occurs, then rethrows the last one. Any status is returned as is.
	 */
	public static HttpResponse<String> sendHTTPRequest(HTTPProtocol protocol, String address, JSONObject body, long timeoutMs, int tries, Map<String, String> headers) throws IOException, InterruptedException {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(address)).timeout(Duration.ofMillis(timeoutMs))
				.header("Content-Type", "application/json").method(protocol.name(), HttpRequest.BodyPublishers.ofString(body.toString()));
		if (headers != null) {
			headers.forEach(b::header);
		}
		HttpRequest request = b.build();
		IOException last = null;
		for (int i = 0; i < Math.max(1, tries); i++) {
			try {
				return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
			} catch (IOException e) {
				LOG.warn("Try " + (i + 1) + " of " + protocol + " " + address + " failed: " + e);
				last = e;
			}
		}
		throw last;
	}
}
