/*
 * Declares the SOAP Subscribe operation of a WS-Notification producer: the bare Subscribe element
 * in the OASIS b-2 namespace is the request body and the SubscribeResponse element is the reply.
 * The test posts a Subscribe with a consumer address and a topic filter and expects a
 * SubscriptionReference back.
 */
package fr.belmerix.gind.wsn.service.wsnproducer;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribeResponse;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;

/**
 * Port type of /wsdl/producer.wsdl: consumers subscribe to a topic.
 */
@WebService(name = "NotificationProducer", targetNamespace = "http://www.gind.belmerix.fr/wsn/service/WsnProducer")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface NotificationProducer {

	@WebMethod(operationName = "Subscribe")
	@WebResult(name = "SubscribeResponse", targetNamespace = "http://docs.oasis-open.org/wsn/b-2", partName = "SubscribeResponse")
	GJaxbSubscribeResponse subscribe(@WebParam(name = "Subscribe", targetNamespace = "http://docs.oasis-open.org/wsn/b-2", partName = "Subscribe") GJaxbSubscribe subscribe);
}
