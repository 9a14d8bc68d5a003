package fr.belmerix.gind.gov.models.client;

import java.net.URI;

import javax.xml.namespace.QName;

import fr.belmerix.gind.gov.models_gov.ModelsGov;
import jakarta.xml.ws.Service;

/**
 * SOAP client of the models governance, built from the WSDL the service publishes.
 */
public class ModelsGovClient {

	public static ModelsGov createClient(String address) throws Exception {
		return Service.create(URI.create(address + "?wsdl").toURL(), new QName(ModelsGov.NS, "ModelsGovService")).getPort(ModelsGov.class);
	}
}
