package fr.belmerix.gind.storage.client;

import java.net.URI;

import javax.xml.namespace.QName;

import fr.belmerix.gind.storage.Storage;
import jakarta.xml.ws.Service;

/**
 * SOAP client of the storage service, built from the WSDL the service publishes.
 */
public class StorageClient {

	public static Storage createClient(String address) throws Exception {
		return Service.create(URI.create(address + "?wsdl").toURL(), new QName(Storage.NS, "StorageService")).getPort(Storage.class);
	}
}
