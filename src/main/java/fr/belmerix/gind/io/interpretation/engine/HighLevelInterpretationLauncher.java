package fr.belmerix.gind.io.interpretation.engine;

import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;

import jakarta.xml.ws.Endpoint;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Starts the engine: args[0] is a settings file whose keys all go into the context map. It
 * publishes the producer ("producer") and the notifier ("notifier", which calls "governance").
 */
public class HighLevelInterpretationLauncher {

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			settings.load(in);
		}
		Map<String, Object> context = new HashMap<>();
		settings.forEach((key, value) -> context.put(key.toString(), value.toString().trim()));

		String producerAddress = (String) context.get("producer");
		String notifierAddress = (String) context.get("notifier");
		HighLevelInterpretationEngine producer = new HighLevelInterpretationEngine(producerAddress,
				(String) context.get("storage"), new GJaxbTopicSetType());
		HighLevelInterpretationNotifier notifier = new HighLevelInterpretationNotifier(notifierAddress,
				(String) context.get("governance"), producer, context);
		Endpoint.publish(producerAddress, producer);
		Endpoint.publish(notifierAddress, notifier);
		System.out.println("producer: " + producerAddress);
		System.out.println("notifier: " + notifierAddress);
	}
}
