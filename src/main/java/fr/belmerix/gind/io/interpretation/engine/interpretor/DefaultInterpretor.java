/*
 * Forwards each node and edge event to the core client as a request scoped to the given
 * collaboration and knowledge space, with notification and pre- and post-treatment switched on.
 * Before a node is added or updated, its name is URL-decoded and its position may be filled in
 * from a sensor it is inferred from. The chain runs from the "infer by" property to "ref" and then
 * to "datasource_id". A Cypher query then fetches that sensor, the good it is fixed onto and the
 * person that good is fixed onto. The first usable position, taken from the person, then the good,
 * then the sensor, is written into the node. Node add and update also copy labels from the event
 * context, while edge operations and removals ignore it.
 */
package fr.belmerix.gind.io.interpretation.engine.interpretor;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.GJaxbAddEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNode;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.utils.GeometryHelper;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.json.JSONArray;

public class DefaultInterpretor extends AbstractConceptInterpretor {

	@Override
	public QName getConcept() {
		return null;
	}

	@Override
	public void addNode(GJaxbNode node, String parentNodeId, String collaborationName, String knowledgeSpaceName,
			Map<QName, String> eventContext) throws Exception {

		GJaxbAddNode request = new GJaxbAddNode();
		request.setNode(node);

		// Decoding with UTF-8 turns "a%20b" and "a+b" into "a b", and a malformed percent sequence
		// makes URLDecoder throw. The geolocation refresh runs next, so it sees the decoded node.
		GenericModelHelper.setName(node, URLDecoder.decode(GenericModelHelper.getName(node), "UTF-8"));
		refreshGeoloc(node, collaborationName, knowledgeSpaceName);

		request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);

		request.setNotification(new GJaxbNotification());
		request.getNotification().setActivateNotification(true);

		request.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
		request.getPreAndPostTreatment().setActivatePreAndPostTreatment(true);

		// The label entry is read as a bracketed comma list. "[A, B]" loses its brackets and every
		// space to become "A,B", then splits into "A" and "B". Spaces inside a label go too, so
		// "[My Label]" gives "MyLabel".
		if (eventContext.get(new QName("http://fr.belmerix.gind", "label")) != null)
			request.getLabel().addAll(Arrays.asList(eventContext.get(new QName("http://fr.belmerix.gind", "label"))
					.replace("[", "").replace("]", "").replace(" ", "").split(",")));

		this.getCoreClient().addNode(request);
	}

	@Override
	public void updateNode(GJaxbNode node, String parentNodeId, String collaborationName, String knowledgeSpaceName,
			Map<QName, String> eventContext) throws Exception {

		GJaxbUpdateNode request = new GJaxbUpdateNode();
		request.setNode(node);

		GenericModelHelper.setName(node, URLDecoder.decode(GenericModelHelper.getName(node), "UTF-8"));
		refreshGeoloc(node, collaborationName, knowledgeSpaceName);

		request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);

		// Of the six operations, only this one sets the create-if-not-exist flag.
		request.setCreateIfNotExist(true);
		request.setNotification(new GJaxbNotification());
		request.getNotification().setActivateNotification(true);

		request.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
		request.getPreAndPostTreatment().setActivatePreAndPostTreatment(true);

		if (eventContext.get(new QName("http://fr.belmerix.gind", "label")) != null)
			request.getLabel().addAll(Arrays.asList(eventContext.get(new QName("http://fr.belmerix.gind", "label"))
					.replace("[", "").replace("]", "").replace(" ", "").split(",")));

		this.getCoreClient().updateNode(request);
	}

	@Override
	public void removeNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName,
			Map<QName, String> eventContext) throws Exception {
		GJaxbRemoveNode request = new GJaxbRemoveNode();
		// Removal sends just the node id and the scope; the rest of the node is not put on the
		// request.
		request.setId(node.getId());

		request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);

		request.setNotification(new GJaxbNotification());
		request.getNotification().setActivateNotification(true);

		request.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
		request.getPreAndPostTreatment().setActivatePreAndPostTreatment(true);

		this.getCoreClient().removeNode(request);
	}

	@Override
	public void addEdge(GJaxbEdge edge, String sourceNodeId, String targetNodeId, String collaborationName,
			String knowledgeSpaceName, Map<QName, String> eventContext) throws Exception {
		GJaxbAddEdge request = new GJaxbAddEdge();
		request.setEdge(edge);
		// The source and target ids go through exactly as given, and the edge's own contents are
		// sent alongside them.
		request.setSourceNodeId(sourceNodeId);
		request.setTargetNodeId(targetNodeId);

		request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);

		request.setNotification(new GJaxbNotification());
		request.getNotification().setActivateNotification(true);

		request.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
		request.getPreAndPostTreatment().setActivatePreAndPostTreatment(true);

		this.getCoreClient().addEdge(request);
	}

	@Override
	public void updateEdge(GJaxbEdge edge, String sourceNodeId, String targetNodeId, String collaborationName,
			String knowledgeSpaceName, Map<QName, String> eventContext) throws Exception {
		GJaxbUpdateEdge request = new GJaxbUpdateEdge();
		request.setEdge(edge);
		request.setSourceNodeId(sourceNodeId);
		request.setTargetNodeId(targetNodeId);

		request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);

		request.setNotification(new GJaxbNotification());
		request.getNotification().setActivateNotification(true);

		request.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
		request.getPreAndPostTreatment().setActivatePreAndPostTreatment(true);

		this.getCoreClient().updateEdge(request);
	}

	@Override
	public void removeEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName,
			Map<QName, String> eventContext) throws Exception {
		GJaxbRemoveEdge request = new GJaxbRemoveEdge();
		// As with nodes, only the edge id identifies what is removed.
		request.setId(edge.getId());

		request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);

		request.setNotification(new GJaxbNotification());
		request.getNotification().setActivateNotification(true);

		request.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
		request.getPreAndPostTreatment().setActivatePreAndPostTreatment(true);

		this.getCoreClient().removeEdge(request);
	}

	// escapes a value for use inside a single-quoted Cypher string literal
	private static String escapeCypher(String value) {
		// Backslashes must be doubled before quotes are escaped. Done the other way round, "'"
		// would become "\'" and then "\\'", which ends the literal early. For example, O'Neil
		// gives O\'Neil and a\b gives a\\b. A null value throws.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Any missing or blank link in the chain returns silently and leaves the node untouched. When
	 * a position is found, only the first item view's point is written.
	 */
	private void refreshGeoloc(GJaxbNode nodeToCheck, String collaborationName, String knowledgeSpaceName)
			throws Exception {
		// retrieve relative concept properties
		GJaxbProperty inferBy = GenericModelHelper.findProperty("infer by", nodeToCheck.getProperty());
		if (inferBy == null || inferBy.getValue() == null || inferBy.getValue().isBlank()) {
			return;
		}
		// The "infer by" value is parsed as a JSON array into rows of properties, and only the
		// first row is used. A value that is not a JSON array makes the JSONArray constructor
		// throw.
		List<List<GJaxbProperty>> inferByProps = GenericModelHelper
				.convertJSONArrayToTable(new JSONArray(inferBy.getValue()));

		if (inferByProps.isEmpty()) {
			return;
		}

		GJaxbProperty ref = GenericModelHelper.findProperty("ref", inferByProps.get(0));
		if (ref == null || ref.getValue() == null || ref.getValue().isBlank()) {
			return;
		}

		// The "ref" value is parsed the same way, and its first row must hold a non-blank
		// "datasource_id".
		List<List<GJaxbProperty>> refProps = GenericModelHelper.convertJSONArrayToTable(new JSONArray(ref.getValue()));
		if (refProps.isEmpty()) {
			return;
		}
		GJaxbProperty sensorId = GenericModelHelper.findProperty("datasource_id", refProps.get(0));

		if (sensorId == null || sensorId.getValue() == null || sensorId.getValue().isBlank()) {
			return;
		}

		GJaxbQuery query = new GJaxbQuery();
		query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);

		// The sensor id is made collaboration- and knowledge-space-specific by Neo4JId and then
		// escaped before being placed in the three patterns. Because the good and person patterns
		// are optional matches, a sensor with nothing fixed to it still returns a row in which g
		// and p are null.
		query.setQuery("match (s:`{http://fr.belmerix.gind/core-model}Sensor` { modelNodeId: '"
				+ escapeCypher(Neo4JId.createIdUsingCollaboration(sensorId.getValue(), collaborationName, knowledgeSpaceName))
				+ "' }) optional match (s:`{http://fr.belmerix.gind/core-model}Sensor` { modelNodeId: '"
				+ escapeCypher(Neo4JId.createIdUsingCollaboration(sensorId.getValue(), collaborationName, knowledgeSpaceName))
				+ "' })-[:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`]->(g:`{http://fr.belmerix.gind/collaborative-model}Good`) optional match (s:`{http://fr.belmerix.gind/core-model}Sensor` { modelNodeId: '"
				+ escapeCypher(Neo4JId.createIdUsingCollaboration(sensorId.getValue(), collaborationName, knowledgeSpaceName))
				+ "' })-[:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`]->(g:`{http://fr.belmerix.gind/collaborative-model}Good`)-[:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`]->(p:`{http://fr.belmerix.gind/collaborative-model}Person`) return distinct s, g, p");
		GJaxbQueryResponse queryResponse = this.getCoreClient().query(query);

		// With no single result or no model, nothing is changed.
		if (queryResponse.getSingle() != null && queryResponse.getSingle().getGenericModel() != null) {
			GJaxbGenericModel model = queryResponse.getSingle().getGenericModel();

			GJaxbPointType geolocPoint = null;

			// Preference order is person first, then good, then sensor. The labelled break leaves
			// both loops at the first node giving a position, so a located person wins over a
			// located sensor.
			List<QName> orderedList = Arrays.asList(GenericModelHelper.collab("Person"),
					GenericModelHelper.collab("Good"), GenericModelHelper.core("Sensor"));
			forType: for (QName type : orderedList) {
				List<GJaxbNode> typeNodes = GenericModelHelper.findNodesByType(type, model.getNode());
				if (typeNodes != null && !typeNodes.isEmpty()) {

					for (GJaxbNode nodeTmp : typeNodes) {
						if (nodeTmp.isSetGeolocation() && nodeTmp.getGeolocation().isSetItemView()
								&& !nodeTmp.getGeolocation().getItemView().isEmpty()) {

							// Only the first item view of each candidate node is examined; further
							// views are ignored.
							GJaxbNode.Geolocation.ItemView iv = nodeTmp.getGeolocation().getItemView().get(0);

							// A point counts only when both latitude and longitude are set.
							// Otherwise the area, predefined shape and polyline branches are tried
							// in that order.
							if (iv.isSetPoint() && iv.getPoint().isSetLatitude() && iv.getPoint().isSetLongitude()) {
								geolocPoint = iv.getPoint();
								break forType;

							} else if (iv.isSetArea()) {

								// The first extracted geometry is taken as a polygon, and a random
								// point inside it is used. JTS puts longitude on X and latitude on
								// Y, and both are narrowed to float, so repeated updates can place
								// the node at different spots. If no geometry is extracted, the
								// search moves on to the next node.
								List<Geometry> polygons = GeometryHelper.getInstance()
										.extractGeometryFromGJaxbNode(nodeTmp);
								if (!polygons.isEmpty()) {
									Polygon polygon = (Polygon) polygons.get(0);
									Point randomPoint = GeometryHelper.getInstance().generateRandomPointInsidePolygon(polygon);

									geolocPoint = new GJaxbPointType();
									geolocPoint.setLatitude((float) randomPoint.getY());
									geolocPoint.setLongitude((float) randomPoint.getX());
									break forType;
								}
							} else if (iv.isSetPredefinedShape()) {
								// A circle centre is preferred over a rectangle centre, and each
								// needs both coordinates. A shape with neither moves the search
								// on.
								if (iv.getPredefinedShape().isSetCircle()
										&& iv.getPredefinedShape().getCircle().isSetCenter()
										&& iv.getPredefinedShape().getCircle().getCenter().isSetLatitude()
										&& iv.getPredefinedShape().getCircle().getCenter().isSetLongitude()) {
									geolocPoint = iv.getPredefinedShape().getCircle().getCenter();
									break forType;
								} else if (iv.getPredefinedShape().isSetRect()
										&& iv.getPredefinedShape().getRect().isSetCenter()
										&& iv.getPredefinedShape().getRect().getCenter().isSetLatitude()
										&& iv.getPredefinedShape().getRect().getCenter().isSetLongitude()) {
									geolocPoint = iv.getPredefinedShape().getRect().getCenter();
									break forType;
								}
							} else if (iv.isSetPolyline()) {
								// The polyline's first vertex is taken as it is, without the
								// coordinate checks the other branches make.
								geolocPoint = iv.getPolyline().getPoint().get(0);
								break forType;
							}
						}
					}
				}
			}

			// A missing geolocation, item view or point is created first. An existing first item
			// view keeps its other settings, and only longitude and latitude are overwritten.
			if (geolocPoint != null) {
				GJaxbNode.Geolocation.ItemView ivNode = null;
				if (!nodeToCheck.isSetGeolocation()) {
					nodeToCheck.setGeolocation(new GJaxbNode.Geolocation());
				}

				if (nodeToCheck.getGeolocation().getItemView().isEmpty()) {
					ivNode = new GJaxbNode.Geolocation.ItemView();
					ivNode.setPoint(new GJaxbPointType());
					nodeToCheck.getGeolocation().getItemView().add(ivNode);
				} else {
					ivNode = nodeToCheck.getGeolocation().getItemView().get(0);
					if (!ivNode.isSetPoint()) {
						ivNode.setPoint(new GJaxbPointType());
					}
				}

				ivNode.getPoint().setLongitude(geolocPoint.getLongitude());
				ivNode.getPoint().setLatitude(geolocPoint.getLatitude());
			}
		}
	}
}
