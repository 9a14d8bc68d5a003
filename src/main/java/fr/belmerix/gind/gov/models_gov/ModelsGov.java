/*
 * Declares the SOAP contract of the models governance service, with one operation to publish a
 * model and one to unpublish it. Each request body is the single bare element named by @WebParam,
 * in NS, which ModelsGovClient also uses for the service name.
 */
package fr.belmerix.gind.gov.models_gov;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;

/**
 * Models governance port: publishes or withdraws a whole generic model at once.
 */
@WebService(name = "ModelsGov", targetNamespace = ModelsGov.NS)
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface ModelsGov {

	String NS = "http://www.gind.belmerix.fr/gov/models_gov";

	@WebMethod
	void publishSyncModel(@WebParam(name = "publishSyncModel", targetNamespace = NS, partName = "parameters") GJaxbPublishSyncModel request);

	@WebMethod
	void unpublishSyncModel(@WebParam(name = "unpublishSyncModel", targetNamespace = NS, partName = "parameters") GJaxbUnpublishSyncModel request);
}
