// Stand-ins for the services around the engine: starts the governance, storage, event broker (and a subscriber), photo camera and chat-completion stand-ins.
package fr.belmerix.gind.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

/** Starts them all on the addresses of a settings file (engine.properties): main for a shell, start for tests. */
public class StandIns {

	public final GovernanceStandIn governance;
	public final StorageStandIn storage;
	public final BrokerStandIn broker, subscriber;
	public final PhotoCameraStandIn camera;
	public final ChatCompletionStandIn chat;

	private StandIns(Properties p) throws Exception {
		String gov = get(p, "governance"), brokerAddress = get(p, "event-broker").replace("/BrokerSubscriber", "/BrokerNotifier");
		URI b = URI.create(brokerAddress);
		String subscriberAddress = b.getScheme() + "://" + b.getAuthority() + "/Subscriber";
		governance = new GovernanceStandIn(gov);
		storage = new StorageStandIn(get(p, "storage"));
		broker = new BrokerStandIn("broker", brokerAddress);
		subscriber = new BrokerStandIn("subscriber", subscriberAddress);
		camera = new PhotoCameraStandIn(get(p, "photo-camera"), Path.of(get(p, "photo-camera-image")));
		chat = new ChatCompletionStandIn(get(p, "chat-completion-url"));
		System.out.println("governance: " + gov.replace("/gov", "/GovCore") + " " + gov.replace("/gov", "/GovModels"));
		System.out.println("storage: " + get(p, "storage"));
		System.out.println("broker: " + brokerAddress);
		System.out.println("subscriber: " + subscriberAddress);
		System.out.println("camera: " + get(p, "photo-camera") + "/takeAPhoto, image " + get(p, "photo-camera-image"));
		System.out.println("chat: " + get(p, "chat-completion-url"));
	}

	public static StandIns start(Properties settings) throws Exception {
		return new StandIns(settings);
	}

	public void close() {
		chat.close();
		camera.close();
		subscriber.close();
		broker.close();
		storage.close();
		try {
			governance.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			settings.load(in);
		}
		StandIns standIns = start(settings);
		Runtime.getRuntime().addShutdownHook(new Thread(standIns::close));
		Thread.currentThread().join();
	}

	private static String get(Properties p, String key) {
		return p.getProperty(key).trim();
	}

	/** An HTTP server on the address's port that hands POSTs on its path to the handler. */
	static HttpServer http(String address, HttpHandler handler) throws IOException {
		URI u = URI.create(address);
		HttpServer server = HttpServer.create(new InetSocketAddress(u.getHost(), u.getPort()), 0);
		server.createContext(u.getPath(), ex -> {
			if ("POST".equals(ex.getRequestMethod()))
				handler.handle(ex);
			else
				ex.sendResponseHeaders(405, -1);
			ex.close();
		});
		server.start();
		return server;
	}

	static void reply(HttpExchange ex, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
