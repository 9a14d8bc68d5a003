/*
 * Runs the whole interpretation engine against the in-process StandIns services and checks its
 * effects end to end. Setup runs once: it loads engine.properties, starts the StandIns services
 * and then the launcher with the same file. Helpers wrap event XML for collaboration c and
 * knowledge space ks in SOAP Notify envelopes, and each check polls with await until the
 * governance graph, a received queue or the storage's documents reach the expected state. All
 * tests share one engine, graph and set of queues that are never reset, so each test uses node
 * names and ids of its own.
 */
package fr.belmerix.gind.io.interpretation.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.eventtype.GJaxbReflexEvent;
import fr.belmerix.gind.commons.utils.xml.XMLGregorianCalendarHelper;
import fr.belmerix.gind.io.interpretation.engine.interpretor.DefaultInterpretor;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.stubs.BrokerStandIn;
import fr.belmerix.gind.stubs.StandIns;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The engine started by its launcher on engine.properties, with the stand-ins of stubs/ in-process;
 * events go in as SOAP Notify messages and are checked in the governance graph, the broker, the
 * subscriber and the storage.
 */
class HighLevelInterpretationJobsTest {

	/**
	 * Declarations put on every event element, binding the ev, gm, core and co prefixes that send,
	 * node and edge write.
	 */
	static final String NS = "xmlns:ev='http://www.gind.belmerix.fr/EventType' xmlns:gm='http://www.gind.belmerix.fr/modeler/genericmodel'"
			+ " xmlns:core='http://fr.belmerix.gind/core-model' xmlns:co='http://fr.belmerix.gind/collaborative-model'";
	/**
	 * Filled once in start; the tests read the notifier, producer, governance and photo-camera
	 * addresses from it.
	 */
	static final Properties settings = new Properties();
	static final HttpClient http = HttpClient.newHttpClient();
	/**
	 * Set in start; its governance database, broker, subscriber and storage are what the
	 * assertions inspect.
	 */
	static StandIns standIns;

	@BeforeAll
	static void start() throws Exception {
		// A relative path, so the tests must run from the directory that holds engine.properties.
		try (InputStream in = new FileInputStream("engine.properties")) {
			settings.load(in);
		}
		// Started before the launcher, which is given the same file and so the same addresses.
		standIns = StandIns.start(settings);
		HighLevelInterpretationLauncher.main(new String[] { "engine.properties" });
	}

	@AfterAll
	static void stop() {
		standIns.close();
	}

	static HttpResponse<String> post(String address, String body) throws Exception {
		// Sends the body in a SOAP 1.1 envelope with a text/xml content type and an empty quoted
		// SOAPAction, as SOAP 1.1 over HTTP expects, and waits for the reply.
		return http.send(HttpRequest.newBuilder(URI.create(address)).header("Content-Type", "text/xml").header("SOAPAction", "\"\"")
				.POST(HttpRequest.BodyPublishers.ofString("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>" + body
						+ "</s:Body></s:Envelope>"))
				.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** A Notify carrying the message, with the given context entries. */
	static HttpResponse<String> notify(String message, String context) throws Exception {
		// The context element follows NotificationMessage inside Notify; callers pass its inner
		// entries, such as dataSourcesConcerned or a label, or an empty string for none.
		return post(settings.getProperty("notifier"), "<n:Notify xmlns:n='http://docs.oasis-open.org/wsn/b-2'><n:NotificationMessage><n:Message>" + message
				+ "</n:Message></n:NotificationMessage><g:context xmlns:g='http://www.gind.belmerix.fr'>" + context + "</g:context></n:Notify>");
	}

	/** An event of collaboration c and knowledge space ks. */
	static void send(String event, String body, String context) throws Exception {
		// Every event names collaboration c and knowledge space ks, and the tests then find model
		// node u1 in the graph as u1__c__ks.
		notify("<ev:" + event + " " + NS + "><ev:collaborationName>c</ev:collaborationName><ev:knowledgeSpaceName>ks</ev:knowledgeSpaceName>" + body
				+ "</ev:" + event + ">", context);
	}

	static String node(String id, String type, String geolocation, String... properties) {
		// A null id leaves the attribute out so the engine assigns one (ie_node_ in the tests);
		// the type is inserted raw between single quotes, so a caller can close the quote and add
		// a namespace declaration, as the Special test does.
		StringBuilder xml = new StringBuilder("<gm:node " + (id == null ? "" : "id='" + id + "' ") + "type='" + type + "'>");
		// properties are name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// when the last name has no value.
		for (int i = 0; i < properties.length; i += 2)
			xml.append("<gm:property><gm:name>" + properties[i] + "</gm:name><gm:value>" + properties[i + 1] + "</gm:value></gm:property>");
		// geolocation is the inner XML of one itemView, such as point(1, 2) or a polyline element.
		return xml + (geolocation == null ? "" : "<gm:geolocation><gm:itemView>" + geolocation + "</gm:itemView></gm:geolocation>") + "</gm:node>";
	}

	static void addNode(String id, String type, String geolocation, String... properties) throws Exception {
		send("addNodeEvent", node(id, type, geolocation, properties), "");
	}

	static void edge(String event, String id, String type, String source, String target) throws Exception {
		// Source and target are model ids as sent, without the __c__ks suffix; a null id lets the
		// engine make one (ie_edge_ in the tests).
		send(event, "<gm:edge " + (id == null ? "" : "id='" + id + "' ") + "type='" + type + "'/><ev:sourceNodeId>" + source
				+ "</ev:sourceNodeId><ev:targetNodeId>" + target + "</ev:targetNodeId>", "");
	}

	static String point(double latitude, double longitude) {
		// The arguments are doubles, so point(3, 3) writes latitude='3.0', the text the location
		// test later looks for in stored XML.
		return "<gm:point latitude='" + latitude + "' longitude='" + longitude + "'/>";
	}

	/** Rows of a Cypher query on the governance graph. */
	static List<Map<String, Object>> rows(String cypher, Object... parameters) {
		// parameters alternate name and value, so rows(q, "name", "X") binds $name to X.
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < parameters.length; i += 2)
			map.put((String) parameters[i], parameters[i + 1]);
		// Runs in its own transaction and copies the rows out inside the callback, because the
		// result cannot be read after the transaction ends.
		return standIns.governance.db.executeTransactionally(cypher, map, r -> {
			List<Map<String, Object>> list = new ArrayList<>();
			r.forEachRemaining(list::add);
			return list;
		});
	}

	/** The nodes named so: their modelNodeId, labels and stored XML. */
	static List<Map<String, Object>> named(String name) {
		// The node property name is stored as property_name, which is what this matches.
		return rows("match (n {property_name: $name}) return n.modelNodeId as id, labels(n) as labels, n.xml as xml", "name", name);
	}

	static <T> T await(Supplier<T> probe, java.util.function.Predicate<T> done) throws Exception {
		// Up to 150 probes 100 ms apart, about 15 seconds; the first value done accepts is
		// returned, and on timeout one more probe is put in the error message.
		for (int i = 0; i < 150; i++) {
			T value = probe.get();
			if (done.test(value))
				return value;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out, last value: " + probe.get());
	}

	/** The first message the stand-in received that holds all the texts. */
	static String received(BrokerStandIn consumer, String... texts) throws Exception {
		// The queue is never cleared, so a message from an earlier test can also match; the texts
		// must be specific enough to pick the intended one.
		return await(() -> consumer.received.stream().filter(m -> List.of(texts).stream().allMatch(m::contains)).findFirst().orElse(null),
				m -> m != null);
	}

	static void subscribe() throws Exception {
		// Subscribes the subscriber service on port 9103 to ev:reflexTopic, whose messages the
		// tests then look for in standIns.subscriber.
		HttpResponse<String> response = post(settings.getProperty("producer"),
				"<n:Subscribe xmlns:n='http://docs.oasis-open.org/wsn/b-2' xmlns:a='http://www.w3.org/2005/08/addressing'><n:ConsumerReference><a:Address>"
						+ "http://localhost:9103/Subscriber</a:Address></n:ConsumerReference><n:Filter><n:TopicExpression xmlns:ev='http://www.gind.belmerix.fr/EventType'>"
						+ "ev:reflexTopic</n:TopicExpression></n:Filter></n:Subscribe>");
		assertTrue(response.body().contains("SubscriptionReference"), response.body());
	}

	static String dataSources(String ids) {
		// ids is JSON array text such as [] or ["ps"], sent as the dataSourcesConcerned context
		// entry.
		return "<g:dataSourcesConcerned>" + ids + "</g:dataSourcesConcerned>";
	}

	@Test
	void startPublishesBothEndpointsAndSubscribeRegistersTheConsumer() throws Exception {
		// A 200 on ?wsdl shows the launcher had published both endpoints by the time it returned.
		for (String key : List.of("producer", "notifier"))
			assertEquals(200, http.send(HttpRequest.newBuilder(URI.create(settings.getProperty(key) + "?wsdl")).build(), HttpResponse.BodyHandlers.ofString())
					.statusCode());
		subscribe();
		// An empty data-source list still yields a reflex event, which must reach both the
		// subscriber, carrying ks, and the broker.
		send("addNodeEvent", node(null, "core:Actuality", null, "name", "Start1"), dataSources("[]"));
		received(standIns.subscriber, "reflexEvent", "ks");
		received(standIns.broker, "reflexEvent");
	}

	@Test
	void addNodeCreatesThenUpdatesTheNodeOfTheSameTypeAndName() throws Exception {
		// The name arrives with + for spaces and is found as 'Truck at gate'; the label list in
		// the context becomes graph labels, next to ACTIVE and the type's QName.
		send("addNodeEvent", node(null, "core:Actuality", null, "name", "Truck+at+gate"), "<l:label xmlns:l='http://fr.belmerix.gind'>[Alert, Gate]</l:label>");
		Map<String, Object> stored = await(() -> named("Truck at gate"), r -> r.size() == 1).get(0);
		assertTrue(stored.get("id").toString().startsWith("ie_node_"));
		assertTrue(((List<?>) stored.get("labels")).containsAll(List.of("ACTIVE", "Alert", "Gate", "{http://fr.belmerix.gind/core-model}Actuality")));
		// Same type and name, so this add must update the stored node, keeping its generated id
		// and adding property_color, instead of making a second node.
		addNode(null, "core:Actuality", null, "name", "Truck at gate", "color", "red");
		await(() -> rows("match (n {property_name: 'Truck at gate'}) return n.property_color as color, n.modelNodeId as id"),
				r -> r.size() == 1 && "red".equals(r.get(0).get("color")) && r.get(0).get("id").equals(stored.get("id")));
	}

	@Test
	void updateNodeChangesTheStoredNode() throws Exception {
		addNode("u1", "core:Actuality", null, "name", "Update1");
		await(() -> named("Update1"), r -> r.size() == 1);
		send("updateNodeEvent", node("u1", "core:Actuality", null, "name", "Update1", "state", "done"), "");
		await(() -> rows("match (n {modelNodeId: 'u1__c__ks'}) return n.property_state as state"), r -> r.size() == 1 && "done".equals(r.get(0).get("state")));
	}

	@Test
	void removeNodeDeletesIt() throws Exception {
		addNode("r1", "core:Actuality", null, "name", "Remove1");
		await(() -> named("Remove1"), r -> r.size() == 1);
		send("removeNodeEvent", node("r1", "core:Actuality", null, "name", "Remove1"), "");
		await(() -> named("Remove1"), List::isEmpty);
	}

	static List<Map<String, Object>> edges(String source) {
		// Outgoing relationships of the stored node: relationship id, relationship type and the
		// target's modelNodeId.
		return rows("match ({modelNodeId: $s})-[r]->(t) return r.id as id, type(r) as type, t.modelNodeId as target", "s", source + "__c__ks");
	}

	@Test
	void addUpdateAndRemoveEdge() throws Exception {
		addNode("ea", "co:Good", null, "name", "EdgeA");
		addNode("eb", "co:Good", null, "name", "EdgeB");
		addNode("ec", "co:Good", null, "name", "EdgeC");
		// An edge refers to both of its end nodes, so the test waits until all three are stored
		// before sending any edge.
		await(() -> rows("match (n) where n.property_name in ['EdgeA', 'EdgeB', 'EdgeC'] return n"), r -> r.size() == 3);
		edge("addEdgeEvent", null, "co:Fixed_Onto", "ea", "eb");
		Map<String, Object> added = await(() -> edges("ea"), r -> r.size() == 1).get(0);
		assertTrue(added.get("id").toString().startsWith("ie_edge_"));
		assertEquals("{http://fr.belmerix.gind/collaborative-model}Fixed_Onto", added.get("type"));
		// The update reuses the generated edge id and moves the target from eb to ec, so still
		// exactly one edge leaves ea.
		edge("updateEdgeEvent", added.get("id").toString(), "co:Fixed_Onto", "ea", "ec");
		await(() -> edges("ea"), r -> r.size() == 1 && "ec__c__ks".equals(r.get(0).get("target")));
		edge("removeEdgeEvent", added.get("id").toString(), "co:Fixed_Onto", "ea", "ec");
		await(() -> edges("ea"), List::isEmpty);
	}

	@Test
	void publishAddsNodesThenEdgesAndUnpublishRemovesThem() throws Exception {
		// Nodes and the edge travel in one event, and the same model text is sent again to
		// unpublish, which must remove both nodes.
		String model = "<ev:model><ev:nodes>" + node("pa", "co:Good", null, "name", "PublishA") + "</ev:nodes><ev:nodes>"
				+ node("pb", "co:Good", null, "name", "PublishB") + "</ev:nodes><ev:edges><gm:edge id='pe' type='co:Fixed_Onto'/>"
				+ "<ev:sourceNodeId>pa</ev:sourceNodeId><ev:targetNodeId>pb</ev:targetNodeId></ev:edges></ev:model>";
		send("publishModelEvent", model, "");
		await(() -> edges("pa"), r -> r.size() == 1 && "pb__c__ks".equals(r.get(0).get("target")));
		assertTrue(((List<?>) named("PublishA").get(0).get("labels")).contains("ACTIVE"));
		send("unpublishModelEvent", model, "");
		await(() -> rows("match (n) where n.property_name in ['PublishA', 'PublishB'] return n"), List::isEmpty);
	}

	/**
	 * JSON naming a data-source id; the engine starts the location inference from that sensor.
	 */
	static final String INFER_BY = "[{\"ref\": [{\"datasource_id\": \"%s\"}]}]";

	@Test
	void locationIsInferredFromThePersonThenTheGoodThenTheSensor() throws Exception {
		addNode("ls", "core:Sensor", point(1, 1), "name", "LocSensor");
		addNode("lg", "co:Good", point(2, 2), "name", "LocGood");
		addNode("lp", "co:Person", point(3, 3), "name", "LocPerson");
		addNode("ls2", "core:Sensor", point(1, 1), "name", "LocSensor2");
		addNode("lg2", "co:Good", null, "name", "LocGood2");
		addNode("lp2", "co:Person", "<gm:polyline>" + point(5, 5) + point(6, 6) + "</gm:polyline>", "name", "LocPerson2");
		await(() -> rows("match (n) where n.property_name starts with 'Loc' return n"), r -> r.size() == 6);
		for (String[] e : new String[][] { { "ls", "lg" }, { "lg", "lp" }, { "ls2", "lg2" }, { "lg2", "lp2" } })
			edge("addEdgeEvent", null, "co:Fixed_Onto", e[0], e[1]);
		// Waits until both edges into the persons exist, so inference sees each full chain.
		await(() -> rows("match ()-[r]->(p) where p.property_name in ['LocPerson', 'LocPerson2'] return r"), r -> r.size() == 2);
		// Chain one is sensor (1,1) fixed onto good (2,2) fixed onto person (3,3), and the
		// person's point gives latitude 3.0; in chain two the good has no location and the person
		// a polyline starting at (5,5), so latitude 5.0 is expected.
		addNode(null, "core:Actuality", null, "name", "Located1", "infer by", INFER_BY.formatted("ls"));
		addNode(null, "core:Actuality", null, "name", "Located2", "infer by", INFER_BY.formatted("ls2"));
		assertTrue(await(() -> named("Located1"), r -> r.size() == 1).get(0).get("xml").toString().contains("latitude=\"3.0\""));
		assertTrue(await(() -> named("Located2"), r -> r.size() == 1).get(0).get("xml").toString().contains("latitude=\"5.0\""));
	}

	/** Registered in META-INF/services: takes the nodes of its concept. */
	public static class SpecialInterpretor extends DefaultInterpretor {
		/**
		 * Static because the engine makes its own instance through META-INF/services, so the test
		 * can only reach what it received this way.
		 */
		static final List<GJaxbNode> added = new ArrayList<>();

		@Override
		public QName getConcept() {
			return new QName("urn:test", "Special");
		}

		@Override
		public void addNode(GJaxbNode node, String parentNodeId, String collaborationName, String knowledgeSpaceName, Map<QName, String> eventContext) {
			// Keeps the node instead of storing it, which is why Special1 never shows up in the
			// graph.
			added.add(node);
		}
	}

	@Test
	void aRegisteredConceptInterpretorHandlesItsType() throws Exception {
		// The type text closes the quote and declares t as urn:test, so the node's type is
		// {urn:test}Special, the concept getConcept returns.
		send("addNodeEvent", node(null, "t:Special' xmlns:t='urn:test", null, "name", "Special1"), "");
		assertEquals("Special1", GenericModelHelper.getName(await(() -> SpecialInterpretor.added, r -> !r.isEmpty()).get(0)));
		assertTrue(named("Special1").isEmpty());
	}

	/** A sensor of that id piloting an IoT Good with these properties. */
	static void sensorPiloting(String sensor, String iot, String... iotProperties) throws Exception {
		// A motion sensor named after its id; the photo test expects the final message to say the
		// camera is piloted by a motion sensor.
		addNode(sensor, "core:Sensor", null, "name", sensor, "type", "motion", "nature", "motion");
		addNode(iot, "co:Good", null, iotProperties);
		await(() -> rows("match (n) where n.modelNodeId in [$a, $b] return n", "a", sensor + "__c__ks", "b", iot + "__c__ks"), r -> r.size() == 2);
		// A co:Pilots edge from sensor to IoT Good is what links a concerned sensor to the device
		// the reflex acts on in these tests.
		edge("addEdgeEvent", null, "co:Pilots", sensor, iot);
		await(() -> edges(sensor), r -> r.size() == 1);
	}

	@Test
	void reflexPlaysTheVideoCameraPilotedByTheConcernedSensor() throws Exception {
		subscribe();
		sensorPiloting("vs", "vc", "name", "VideoCam", "endpoint address", "http://localhost:9104/video", "type", "Camera", "nature", "video");
		// The unknown sensor id in the list does not prevent the play command for the camera vs
		// pilots, whose type Camera arrives lower-cased as camera.
		send("addNodeEvent", node(null, "core:Actuality", null, "name", "Intrusion"), dataSources("[\"noSuchSensor\", \"vs\"]"));
		for (BrokerStandIn consumer : List.of(standIns.broker, standIns.subscriber))
			received(consumer, "iotName>VideoCam<", "iotType>camera<", "functionToPlay>play<");
	}

	@Test
	void reflexTakesAPhotoAndPublishesWhatTheChatReads() throws Exception {
		// Its address is the photo-camera setting, so a service answers, and the upper-case type
		// PHOTO_CAMERA is still handled as a photo camera.
		sensorPiloting("ps", "pc", "name", "PhotoCam", "endpoint address", settings.getProperty("photo-camera"), "type", "PHOTO_CAMERA", "nature", "photo");
		addNode("truck", "co:Good", null, "name", "Truck");
		await(() -> named("Truck"), r -> r.size() == 1);
		edge("addEdgeEvent", null, "co:Fixed_Onto", "ps", "truck");
		// Two edges now leave ps: Pilots to pc and Fixed_Onto to the truck.
		await(() -> edges("ps"), r -> r.size() == 2);
		send("addNodeEvent", node(null, "core:Actuality", null, "name", "Fire"), dataSources("[\"ps\"]"));
		// A waiting message comes first; the final one adds the picture data, the generic model
		// and a description naming the truck the sensor is fixed onto.
		received(standIns.broker, "PhotoCam", "Wait picture analysis");
		String last = received(standIns.broker, "PhotoCam", "genericModel>", "piloted by motion sensor fixed onto 'Truck'");
		assertTrue(last.contains("dataEncodedBase64"));
		List<Map<String, Object>> impacts = await(() -> rows("match (n {property_name: 'Fire'})-[r]->(t) return type(r) as type, t.property_name as target"),
				r -> !r.isEmpty());
		// The only relationship out of the Fire actuality must be Impacts to Truck.
		assertEquals(List.of(Map.of("type", "{http://fr.belmerix.gind/collaborative-model}Impacts", "target", "Truck")), impacts);
		await(() -> rows("match (n {property_name: 'Fire'}) where n.modelNodeId starts with 'ie_node_' return n"), List::isEmpty);
	}

	@Test
	void reflexReadsTheMediaPictureFromItsUrlOrEmbeddedData() throws Exception {
		addNode("ms", "core:Sensor", null, "name", "MediaCam", "type", "Media", "nature", "picture", "endpoint address", "http://localhost:9104/media");
		await(() -> named("MediaCam"), r -> r.size() == 1);
		// mediaValue carries a picture URL, which must appear in the broker message together with
		// the generic model.
		send("addNodeEvent", node(null, "core:Actuality", null, "name", "Smoke", "mediaValue", "[{\"message\": {\"media\": [{\"url\": \"http://localhost/smoke.png\"}]}}]"),
				dataSources("[\"ms\"]"));
		received(standIns.broker, "MediaCam", "http://localhost/smoke.png", "genericModel>", "Smoke");
		// Empty base64 data must still produce a message, with a none prediction result, and only
		// one Blank node is stored.
		send("addNodeEvent", node(null, "core:Actuality", null, "name", "Blank", "mediaValue",
				"[{\"message\": {\"media\": [{\"embedded\": {\"dataEncodedBase64\": \"\"}}]}}]"), dataSources("[\"ms\"]"));
		received(standIns.broker, "MediaCam", "dataEncodedBase64", "nonePredictionResult>none<");
		assertEquals(1, named("Blank").size());
	}

	@Test
	void historyStoresEachReflexEventWithItsId() throws Exception {
		send("addNodeEvent", node(null, "core:Actuality", null, "name", "History1"), dataSources("[]"));
		// The storage service keeps documents per collection; a KnowledgeHistory document must
		// hold its own key as mongoId and contain ACTIVE.
		await(() -> standIns.storage.documents.getOrDefault("KnowledgeHistory", Map.of()),
				docs -> docs.entrySet().stream().anyMatch(d -> d.getValue().contains("\"mongoId\":\"" + d.getKey() + "\"") && d.getValue().contains("ACTIVE")));
	}

	@Test
	void anExistingNodeMatchesOnTheKindAndCoordinatesOfItsFirstItemView() throws Exception {
		String circle = "<gm:predefinedShape><gm:circle><gm:center latitude='1' longitude='1'/></gm:circle></gm:predefinedShape>";
		String otherCircle = circle.replace("'1'", "'2'");
		String line = "<gm:polyline>" + point(1, 1) + point(2, 2) + "</gm:polyline>", reversedLine = "<gm:polyline>" + point(2, 2) + point(1, 1) + "</gm:polyline>";
		String area = line.replace("polyline", "area");
		// Each row gives the first geolocation, the second one and the expected number of nodes
		// with that name: 1 means the second add updated the first node, 2 that it made a new one;
		// for example point(1, 2) then point(2, 1) swaps latitude and longitude and gives 2, while
		// no geolocation followed by a point gives 1.
		String[][] cases = { { point(1, 2), point(1, 2), "1" }, { point(1, 2), point(2, 1), "2" }, { circle, otherCircle, "2" }, { line, reversedLine, "2" },
				{ area, area, "1" }, { null, point(1, 2), "1" }, { point(1, 2), circle, "1" } };
		for (int i = 0; i < cases.length; i++) {
			String name = "Geo" + i;
			addNode(null, "core:Actuality", cases[i][0], "name", name);
			await(() -> named(name), r -> r.size() == 1);
			addNode(null, "core:Actuality", cases[i][1], "name", name, "second", "yes");
			// Waits until the second add is stored, whichever node it landed on, before counting
			// the nodes.
			await(() -> rows("match (n {property_name: $n, property_second: 'yes'}) return n", "n", name), r -> r.size() == 1);
			assertEquals(Integer.parseInt(cases[i][2]), named(name).size(), "case " + i);
		}
	}

	/** The live threads of executors made with the default thread factory. */
	static Set<Thread> poolThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).collect(Collectors.toSet());
	}

	@Test
	void theBrokerAddressGoesThroughTheProxyWhenTheBrokerRunsOnTheHost() throws Exception {
		HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		CompletableFuture<String> path = new CompletableFuture<>();
		proxy.createContext("/", exchange -> {
			path.complete(exchange.getRequestURI().getPath());
			// Completing the future hands the request path to the test thread; 202 with length -1
			// answers with no body.
			exchange.sendResponseHeaders(202, -1);
			exchange.close();
		});
		proxy.start();
		// The broker and the host setting are both localhost, so the notification must go to the
		// proxy, whose path is the broker's port followed by BrokerNotifier in place of
		// BrokerSubscriber.
		Map<String, Object> context = new HashMap<>(Map.of("event-broker", "http://localhost:9103/BrokerSubscriber", "host", "localhost", "proxy-port",
				String.valueOf(proxy.getAddress().getPort())));
		// Built directly with its own context map, so this notifier does not use the launched
		// engine's settings.
		HighLevelInterpretationNotifier notifier = new HighLevelInterpretationNotifier("http://localhost:9199/notifier", settings.getProperty("governance"),
				new HighLevelInterpretationEngine("http://localhost:9199/producer", null, null), context);
		GJaxbReflexEvent event = new GJaxbReflexEvent();
		event.setEventId("proxied");
		event.setCreatedAt(XMLGregorianCalendarHelper.getInstance().getNewCalendar());
		// Snapshot first, so the later wait only looks at pool threads started by this
		// notification.
		Set<Thread> before = poolThreads();
		notifier.notifyReflexEvent(event);
		assertEquals("/9103/BrokerNotifier", path.get(15, TimeUnit.SECONDS));
		// Waits until those new executor threads have ended, so the notification leaves no pool
		// thread alive.
		await(() -> poolThreads().stream().filter(t -> !before.contains(t)).toList(), List::isEmpty);
		proxy.stop(0);
	}

	@Test
	void anUnknownMessageIsDroppedWithoutFault() throws Exception {
		// nodeEvent is not an event the engine handles, yet the Notify must be accepted with no
		// SOAP Fault in the reply and nothing stored.
		HttpResponse<String> response = notify("<ev:nodeEvent " + NS + ">" + node(null, "core:Actuality", null, "name", "Unknown1") + "</ev:nodeEvent>", "");
		assertTrue(response.statusCode() < 300 && !response.body().contains("Fault"), response.body());
		// A later event is still processed, showing the unknown message did not stop the engine.
		addNode(null, "core:Actuality", null, "name", "AfterUnknown");
		await(() -> named("AfterUnknown"), r -> r.size() == 1);
		assertTrue(named("Unknown1").isEmpty());
	}

	@Test
	void aFailingTakeAPhotoSendsNoReflexEvent() throws Exception {
		// The camera's address points at a path where taking the photo fails.
		sensorPiloting("fs", "fc", "name", "BrokenCam", "endpoint address", "http://localhost:9104/broken", "type", "photo_camera", "nature", "photo");
		send("addNodeEvent", node(null, "core:Actuality", null, "name", "Broken1"), dataSources("[\"fs\"]"));
		await(() -> named("Broken1"), r -> r.size() == 1);
		// An absence cannot be awaited, so a fixed two-second pause gives any reflex event time to
		// arrive before checking that none names BrokenCam.
		Thread.sleep(2000);
		assertFalse(standIns.broker.received.stream().anyMatch(m -> m.contains("BrokenCam")));
	}
}
