/*
 * Declares the one-way SOAP operation Notify, whose message body is the bare WS-Notification
 * Notify element; being one-way, it sends the caller no response message.
 */
package fr.belmerix.gind.notifier;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import jakarta.jws.Oneway;
import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;

/**
 * Port type of /wsdl/notifier.wsdl: receives WS-Notification messages.
 */
@WebService(name = "NotifierClient", targetNamespace = "http://www.gind.belmerix.fr/notifier")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface NotifierClient {

	@Oneway
	@WebMethod(operationName = "Notify")
	void notify(@WebParam(name = "Notify", targetNamespace = "http://docs.oasis-open.org/wsn/b-2", partName = "Notify") GJaxbNotify notify);
}
