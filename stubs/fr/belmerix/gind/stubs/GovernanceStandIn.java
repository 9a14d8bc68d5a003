// Stand-in for the governance service: CoreGov (.../GovCore) and ModelsGov (.../GovModels) over one embedded Neo4j database.
package fr.belmerix.gind.stubs;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.*;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.modeler.genericmodel.*;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import jakarta.jws.WebService;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.ws.Endpoint;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Stream;
import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.*;

/** Stores nodes and edges as Neo4j nodes and relationships and runs the engine's Cypher queries as given. */
public class GovernanceStandIn {

	public final GraphDatabaseService db;
	private final Path dir;
	private final DatabaseManagementService dbms;
	private final JAXBContext jaxb;
	private final List<Endpoint> endpoints = new ArrayList<>();

	public GovernanceStandIn(String address) throws Exception {
		dir = Files.createTempDirectory("governance");
		dbms = new DatabaseManagementServiceBuilder(dir).setConfig(GraphDatabaseSettings.pagecache_memory, 8L << 20)
				.setConfig(GraphDatabaseSettings.udc_enabled, false).build();
		db = dbms.database(GraphDatabaseSettings.DEFAULT_DATABASE_NAME);
		jaxb = JAXBContext.newInstance(GJaxbNode.class, GJaxbEdge.class);
		endpoints.add(Endpoint.publish(address.replace("/gov", "/GovCore"), new Core()));
		endpoints.add(Endpoint.publish(address.replace("/gov", "/GovModels"), new Models()));
	}

	public void close() throws IOException {
		endpoints.forEach(Endpoint::stop);
		dbms.shutdown();
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}

	@WebService(serviceName = "CoreGovService", portName = "CoreGovPort", targetNamespace = CoreGov.NS, endpointInterface = "fr.belmerix.gind.gov.core_gov.CoreGov")
	public class Core implements CoreGov {
		public void addNode(GJaxbAddNode r) {
			saveNode("add", r.getNode(), r.getLabel(), r.getSelectedKnowledgeSpace(), true);
		}

		public void updateNode(GJaxbUpdateNode r) {
			saveNode("update", r.getNode(), r.getLabel(), r.getSelectedKnowledgeSpace(), Boolean.TRUE.equals(r.isCreateIfNotExist()));
		}

		public void removeNode(GJaxbRemoveNode r) {
			deleteNode(mid(r.getId(), r.getSelectedKnowledgeSpace()));
		}

		public void addEdge(GJaxbAddEdge r) {
			saveEdge("add", r.getEdge(), r.getSourceNodeId(), r.getTargetNodeId(), r.getSelectedKnowledgeSpace());
		}

		public void updateEdge(GJaxbUpdateEdge r) {
			saveEdge("update", r.getEdge(), r.getSourceNodeId(), r.getTargetNodeId(), r.getSelectedKnowledgeSpace());
		}

		public void removeEdge(GJaxbRemoveEdge r) {
			deleteEdge(r.getId());
		}

		public GJaxbQueryResponse query(GJaxbQuery r) {
			return runQuery(r.getQuery());
		}
	}

	@WebService(serviceName = "ModelsGovService", portName = "ModelsGovPort", targetNamespace = ModelsGov.NS, endpointInterface = "fr.belmerix.gind.gov.models_gov.ModelsGov")
	public class Models implements ModelsGov {
		public void publishSyncModel(GJaxbPublishSyncModel r) {
			GJaxbSelectedKnowledgeSpace ks = r.getSelectedKnowledgeSpace();
			r.getGenericModel().getNode().forEach(n -> saveNode("publish", n, List.of(), ks, true));
			r.getGenericModel().getEdge().forEach(e -> saveEdge("publish", e, e.getSource().getId(), e.getTarget().getId(), ks));
		}

		public void unpublishSyncModel(GJaxbUnpublishSyncModel r) {
			r.getGenericModel().getEdge().forEach(e -> deleteEdge(e.getId()));
			r.getGenericModel().getNode().forEach(n -> deleteNode(mid(n.getId(), r.getSelectedKnowledgeSpace())));
		}
	}

	static String mid(String id, GJaxbSelectedKnowledgeSpace ks) {
		return Neo4JId.createIdUsingCollaboration(id, ks.getCollaborationName(), ks.getKnowledgeName());
	}

	/** Replaces the labels and properties of the node with this modelNodeId, creating it if allowed. */
	synchronized void saveNode(String what, GJaxbNode n, List<String> labels, GJaxbSelectedKnowledgeSpace ks, boolean create) {
		String mid = mid(n.getId(), ks);
		try (Transaction tx = db.beginTx()) {
			Node node = find(tx, mid);
			if (node == null && !create) {
				System.out.println("governance: " + what + " node " + mid + ": not found");
				return;
			}
			if (node == null)
				node = tx.createNode();
			List<Label> old = new ArrayList<>();
			node.getLabels().forEach(old::add);
			old.forEach(node::removeLabel);
			for (String key : node.getAllProperties().keySet())
				node.removeProperty(key);
			List<String> all = new ArrayList<>();
			if (n.getType() != null)
				all.add(n.getType().toString());
			n.getStatus().forEach(s -> all.add(s.value()));
			all.addAll(labels);
			all.removeIf(String::isBlank);
			for (String l : all)
				node.addLabel(Label.label(l));
			node.setProperty("modelNodeId", mid);
			node.setProperty("type", String.valueOf(n.getType()));
			for (GJaxbProperty p : n.getProperty())
				if (p.getValue() != null)
					node.setProperty("property_" + p.getName(), p.getValue());
			node.setProperty("xml", marshal(n));
			tx.commit();
			System.out.println("governance: " + what + " node " + mid + " labels " + all);
		}
	}

	/** Replaces the relationship with this edge id by one between the two nodes. */
	synchronized void saveEdge(String what, GJaxbEdge e, String source, String target, GJaxbSelectedKnowledgeSpace ks) {
		try (Transaction tx = db.beginTx()) {
			tx.execute("MATCH ()-[r {id: $id}]->() DELETE r", Map.of("id", e.getId())).close();
			Node s = find(tx, mid(source, ks)), t = find(tx, mid(target, ks));
			if (s == null || t == null) {
				System.out.println("governance: " + what + " edge " + e.getId() + ": source or target not found");
				return;
			}
			Relationship r = s.createRelationshipTo(t, RelationshipType.withName(String.valueOf(e.getType())));
			r.setProperty("id", e.getId());
			r.setProperty("xml", marshal(e));
			tx.commit();
			System.out.println("governance: " + what + " edge " + e.getId() + " " + e.getType() + " " + mid(source, ks) + " -> " + mid(target, ks));
		}
	}

	synchronized void deleteNode(String mid) {
		run("MATCH (n {modelNodeId: $id}) DETACH DELETE n", mid);
		System.out.println("governance: remove node " + mid);
	}

	synchronized void deleteEdge(String id) {
		run("MATCH ()-[r {id: $id}]->() DELETE r", id);
		System.out.println("governance: remove edge " + id);
	}

	private void run(String cypher, String id) {
		try (Transaction tx = db.beginTx()) {
			tx.execute(cypher, Map.of("id", id)).close();
			tx.commit();
		}
	}

	private static Node find(Transaction tx, String mid) {
		try (ResourceIterator<Node> it = tx.execute("MATCH (n {modelNodeId: $id}) RETURN n", Map.of("id", mid)).columnAs("n")) {
			return it.hasNext() ? it.next() : null;
		}
	}

	/** Rows with paths give one model per row (multiple); other rows one merged model (single); no rows nothing. */
	GJaxbQueryResponse runQuery(String query) {
		GJaxbQueryResponse resp = new GJaxbQueryResponse();
		List<List<Entity>> rows = new ArrayList<>();
		try (Transaction tx = db.beginTx(); Result res = tx.execute(query)) {
			boolean paths = false;
			while (res.hasNext()) {
				List<Entity> row = new ArrayList<>();
				for (Object v : res.next().values())
					paths |= collect(v, row);
				rows.add(row);
			}
			if (paths) {
				resp.setMultiple(new GJaxbQueryResponse.Multiple());
				for (List<Entity> row : rows)
					resp.getMultiple().getGenericModel().add(model(row));
			} else if (!rows.isEmpty()) {
				resp.setSingle(new GJaxbQueryResponse.Single());
				resp.getSingle().setGenericModel(model(rows.stream().flatMap(List::stream).toList()));
			}
			tx.commit();
		}
		System.out.println("governance: query " + query + " -> " + rows.size() + " row(s)");
		return resp;
	}

	private static boolean collect(Object v, List<Entity> out) {
		if (v instanceof org.neo4j.graphdb.Path p) {
			p.nodes().forEach(out::add);
			p.relationships().forEach(out::add);
			return true;
		}
		boolean paths = false;
		if (v instanceof Entity e)
			out.add(e);
		else if (v instanceof Iterable<?> list)
			for (Object o : list)
				paths |= collect(o, out);
		return paths;
	}

	private GJaxbGenericModel model(List<Entity> entities) {
		Map<String, GJaxbNode> nodes = new LinkedHashMap<>();
		Map<String, GJaxbEdge> edges = new LinkedHashMap<>();
		for (Entity e : entities)
			if (e instanceof Node n)
				nodes.computeIfAbsent(n.getElementId(), k -> (GJaxbNode) unmarshal(n));
		for (Entity e : entities)
			if (e instanceof Relationship r)
				edges.computeIfAbsent(r.getElementId(), k -> {
					GJaxbEdge edge = (GJaxbEdge) unmarshal(r);
					Node s = r.getStartNode(), t = r.getEndNode();
					edge.setSource(nodes.containsKey(s.getElementId()) ? nodes.get(s.getElementId()) : (GJaxbNode) unmarshal(s));
					edge.setTarget(nodes.containsKey(t.getElementId()) ? nodes.get(t.getElementId()) : (GJaxbNode) unmarshal(t));
					return edge;
				});
		GJaxbGenericModel m = new GJaxbGenericModel();
		m.getNode().addAll(nodes.values());
		m.getEdge().addAll(edges.values());
		return m;
	}

	private String marshal(Object o) {
		try {
			StringWriter w = new StringWriter();
			jaxb.createMarshaller().marshal(o, w);
			return w.toString();
		} catch (JAXBException e) {
			throw new IllegalStateException(e);
		}
	}

	private Object unmarshal(Entity e) {
		try {
			Unmarshaller u = jaxb.createUnmarshaller();
			u.setEventHandler(ev -> true); // the stored edge's source and target refer to nodes outside its own XML
			return u.unmarshal(new StringReader((String) e.getProperty("xml")));
		} catch (JAXBException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
