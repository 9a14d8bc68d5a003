// Stand-in for the storage service: keeps the JSON documents it is given in memory, by collection and id.
package fr.belmerix.gind.stubs;

import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.GJaxbPutResponse;
import fr.belmerix.gind.storage.GJaxbUpdate;
import fr.belmerix.gind.storage.Storage;
import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.w3c.dom.Element;

@WebService(serviceName = "StorageService", portName = "StoragePort", targetNamespace = Storage.NS, endpointInterface = "fr.belmerix.gind.storage.Storage")
public class StorageStandIn implements Storage {

	/** collection -> (id -> JSON text). */
	public final Map<String, Map<String, String>> documents = new ConcurrentHashMap<>();
	private final Endpoint endpoint;

	public StorageStandIn(String address) {
		endpoint = Endpoint.publish(address, this);
	}

	public GJaxbPutResponse put(GJaxbPut request) {
		GJaxbPutResponse response = new GJaxbPutResponse();
		response.setId(UUID.randomUUID().toString());
		store("put", request.getCollection(), response.getId(), request.getAny());
		return response;
	}

	public void update(GJaxbUpdate request) {
		store("update", request.getCollection(), request.getId(), request.getAny());
	}

	private void store(String what, String collection, String id, Element document) {
		documents.computeIfAbsent(collection, c -> new ConcurrentHashMap<>()).put(id, document.getTextContent());
		System.out.println("storage: " + what + " " + collection + "/" + id + ": " + document.getTextContent());
	}

	public void close() {
		endpoint.stop();
	}
}
