/*
 * Declares the SOAP storage port in the storage namespace, where each request element is itself
 * the message body (bare style); put answers with a putResponse element, while update returns
 * nothing.
 */
package fr.belmerix.gind.storage;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;

/**
 * Storage port: JSON documents kept by collection and id.
 */
@WebService(name = "Storage", targetNamespace = Storage.NS)
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface Storage {

	String NS = "http://www.gind.belmerix.fr/storage";

	@WebMethod
	@WebResult(name = "putResponse", targetNamespace = NS, partName = "parameters")
	GJaxbPutResponse put(@WebParam(name = "put", targetNamespace = NS, partName = "parameters") GJaxbPut request);

	@WebMethod
	void update(@WebParam(name = "update", targetNamespace = NS, partName = "parameters") GJaxbUpdate request);
}
