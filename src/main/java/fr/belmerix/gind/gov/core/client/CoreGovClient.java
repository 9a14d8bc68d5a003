package fr.belmerix.gind.gov.core.client;

import java.net.URI;

import javax.xml.namespace.QName;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import jakarta.xml.ws.Service;

/**
 * SOAP client of the core governance, built from the WSDL the service publishes.
 */
public class CoreGovClient {

	public static CoreGov createClient(String address) throws Exception {
		return Service.create(URI.create(address + "?wsdl").toURL(), new QName(CoreGov.NS, "CoreGovService")).getPort(CoreGov.class);
	}
}
