/*
 * Exposes a SOAP notification-producer endpoint by subclassing NotificationManagerImpl; the
 * constructor hands its address, storage address and topic set to the superclass, adding a
 * subscriber name built from the address, an empty map, a null argument and an empty
 * ResourcesManager array.
 */
package fr.belmerix.gind.io.interpretation.engine;

import fr.belmerix.gind.event.producer.NotificationManagerImpl;
import fr.belmerix.gind.event.producer.ResourcesManager;

import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(portName = "producerServiceSOAP", serviceName = "producerService", targetNamespace = "http://www.gind.belmerix.fr/wsn/service/WsnProducer", wsdlLocation = "/wsdl/producer.wsdl", endpointInterface = "fr.belmerix.gind.wsn.service.wsnproducer.NotificationProducer")
@BindingType(value = "http://schemas.xmlsoap.org/wsdl/soap/http")
public class HighLevelInterpretationEngine extends
		NotificationManagerImpl {

	private final Logger log = LoggerFactory
			.getLogger(HighLevelInterpretationEngine.class.getName());

	public HighLevelInterpretationEngine(String address, String storageAddress,
			GJaxbTopicSetType topicSet) throws Exception {
		super(address, storageAddress, "HighLevelInterpretationSubscriber_"
				+ address, new HashMap<>(), topicSet, null,
				new ResourcesManager[] {});
	}

}
