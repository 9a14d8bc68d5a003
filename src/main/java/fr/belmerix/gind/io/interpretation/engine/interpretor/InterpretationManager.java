/*
 * Turns graph change events (node and edge add, update and remove, and whole-model publish and
 * unpublish) into calls on concept interpretors found through ServiceLoader, keyed by concept
 * QName, with DefaultInterpretor taking any element that has no willing concept interpretor.
 * Before an add, a Cypher query against the core governance store looks for a matching node or
 * edge, and a match turns the add into an update on the existing id. After each node add or
 * update-by-add, reflex actions may run: the sensors named in the event context are resolved, and
 * a background task builds a reflex event, captures or reads a photo, asks the prediction engine
 * for a model, publishes it and unpublishes the triggering node. The models and core clients and
 * the shared context map are set once in the constructor and handed to every interpretor, so the
 * constructor must finish before interpret is called.
 */
package fr.belmerix.gind.io.interpretation.engine.interpretor;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import fr.belmerix.gind.commons.utils.RIOConstant;
import fr.belmerix.gind.commons.utils.rest.HTTPClientUtil;
import fr.belmerix.gind.commons.utils.xml.XMLGregorianCalendarHelper;
import fr.belmerix.gind.event.interpretation.predict.SPIPredictModuleService;
import fr.belmerix.gind.eventtype.GJaxbAddEdgeEvent;
import fr.belmerix.gind.eventtype.GJaxbAddNodeEvent;
import fr.belmerix.gind.eventtype.GJaxbPublishModelEvent;
import fr.belmerix.gind.eventtype.GJaxbReflexEvent;
import fr.belmerix.gind.eventtype.GJaxbRemoveEdgeEvent;
import fr.belmerix.gind.eventtype.GJaxbRemoveNodeEvent;
import fr.belmerix.gind.eventtype.GJaxbUnpublishModelEvent;
import fr.belmerix.gind.eventtype.GJaxbUpdateEdgeEvent;
import fr.belmerix.gind.eventtype.GJaxbUpdateNodeEvent;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.models.client.ModelsGovClient;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishOptions;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.io.interpretation.engine.HighLevelInterpretationNotifier;
import fr.belmerix.gind.io.interpretation.module.predict.ChatGPTPredictEngine;
import fr.belmerix.gind.json_connector.GJaxbData;
import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.message.GJaxbMsgMediaObject;
import fr.belmerix.gind.model.interpretation.config.GJaxbContext;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredictResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPredefinedShape;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.utils.GeometryHelper;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one registry of concept interpretors and one fallback interpretor per instance; the only
 * public entry points are interpret and the static cleanNode.
 */
public class InterpretationManager { //NOSONAR

	private static Logger LOG = LoggerFactory.getLogger(InterpretationManager.class);

	/**
	 * The same map object is given to the default interpretor, to every loaded concept interpretor
	 * and to each SPIPredictModuleService built in runChatGPTPredict, so changes made by one are
	 * seen by all.
	 */
	private Map<String, Object> context = null;

	/**
	 * Points at the governance address with "/gov" replaced by "/GovModels"; it is used to publish
	 * and unpublish predicted models.
	 */
	private ModelsGov modelsClient = null;

	/**
	 * Points at the governance address with "/gov" replaced by "/GovCore"; it runs every Cypher
	 * lookup in this class.
	 */
	private CoreGov coreClient = null;

	/**
	 * Receives any event whose element type has no registered concept interpretor, or whose
	 * interpretor's isAbleToInterpret returns false.
	 */
	private DefaultInterpretor defaultInterpretor = null;

	/**
	 * Rescanned by reload() in initConceptInterpretors, so every call builds fresh provider
	 * instances rather than reusing cached ones.
	 */
	private ServiceLoader<AbstractConceptInterpretor> conceptInterpretorsLoader = ServiceLoader.load(AbstractConceptInterpretor.class);
	/**
	 * Keyed by getConcept(); with a HashMap put, a provider loaded later for the same concept
	 * replaces the earlier one, so only one interpretor per concept is ever consulted.
	 */
	private Map<QName, AbstractConceptInterpretor> conceptInterpretors = new HashMap<QName, AbstractConceptInterpretor>();

	// for reflex actions
	private HighLevelInterpretationNotifier highLevelInterpretationNotifier = null;
	
	/**
	 * String.replace changes every "/gov" occurrence, so an address ending in /gov yields one
	 * ending in /GovModels and one ending in /GovCore; an address without "/gov" is used unchanged
	 * for both clients.
	 */
	public InterpretationManager(HighLevelInterpretationNotifier highLevelInterpretationNotifier, String governanceAddress, Map<String, Object> context) throws Exception {
		this.context = context;
		modelsClient = ModelsGovClient.createClient(governanceAddress.replace("/gov", "/GovModels"));
		coreClient = CoreGovClient.createClient(governanceAddress.replace("/gov", "/GovCore"));
		this.highLevelInterpretationNotifier = highLevelInterpretationNotifier;

		// The default interpretor must exist before initConceptInterpretors runs, because that
		// method sets the clients on it first and would fail on a null field otherwise.
		defaultInterpretor = new DefaultInterpretor();
		defaultInterpretor.setContext(context);
		initConceptInterpretors();
	}

	// The concept interpretors are loaded through the Java ServiceLoader (SPI)
	private void initConceptInterpretors() throws Exception {
		// Clients are injected here rather than in the constructor so that a re-run of this method
		// also refreshes the default interpretor.
		defaultInterpretor.setCoreClient(coreClient);
		defaultInterpretor.setModelsClient(modelsClient);

		// Clearing before reload means the registry holds only the providers found by this scan; a
		// provider removed from the classpath disappears instead of lingering.
		conceptInterpretors.clear();
		conceptInterpretorsLoader.reload();
		Iterator<AbstractConceptInterpretor> conceptInterpretorsIterator = conceptInterpretorsLoader.iterator();
		while (conceptInterpretorsIterator.hasNext()) {
			AbstractConceptInterpretor conceptInterpretor = conceptInterpretorsIterator.next();
			conceptInterpretor.setCoreClient(coreClient);
			conceptInterpretor.setModelsClient(modelsClient);

			// Each concept interpretor gets the same context map as the default one, so state
			// placed in it is visible to both kinds.
			conceptInterpretor.setContext(context);
			conceptInterpretors.put(conceptInterpretor.getConcept(), conceptInterpretor);
		}
	}

	/**
	 * The three checks are separate if-chains, so each handler runs only for its own event class;
	 * a payload of any other class falls through all of them and nothing happens. Node payloads
	 * pass through cleanNode before dispatch, edge payloads do not.
	 */
	public void interpret(AbstractJaxbObject payload, Map<QName, String> eventContext) throws Exception {
		String collaborationName = null;
		String knowledgeSpaceName = null;

		GJaxbNode node = null;
		if (payload instanceof GJaxbAddNodeEvent) {
			collaborationName = ((GJaxbAddNodeEvent) payload).getCollaborationName();
			knowledgeSpaceName = ((GJaxbAddNodeEvent) payload).getKnowledgeSpaceName();
			node = ((GJaxbAddNodeEvent) payload).getNode();
			// Cleaning happens before addNodeEvent because alreadyExist reads the geolocation when
			// comparing against stored nodes.
			cleanNode(node);
			addNodeEvent(node, ((GJaxbAddNodeEvent) payload).getParentNodeId(), collaborationName, knowledgeSpaceName, eventContext);
		} else if (payload instanceof GJaxbUpdateNodeEvent) {
			collaborationName = ((GJaxbUpdateNodeEvent) payload).getCollaborationName();
			knowledgeSpaceName = ((GJaxbUpdateNodeEvent) payload).getKnowledgeSpaceName();
			node = ((GJaxbUpdateNodeEvent) payload).getNode();
			cleanNode(node);
			updateNodeEvent(node, ((GJaxbUpdateNodeEvent) payload).getParentNodeId(), collaborationName, knowledgeSpaceName, eventContext);
		} else if (payload instanceof GJaxbRemoveNodeEvent) {
			collaborationName = ((GJaxbRemoveNodeEvent) payload).getCollaborationName();
			knowledgeSpaceName = ((GJaxbRemoveNodeEvent) payload).getKnowledgeSpaceName();
			node = ((GJaxbRemoveNodeEvent) payload).getNode();
			cleanNode(node);
			removeNodeEvent(node, collaborationName, knowledgeSpaceName, eventContext);
		}

		GJaxbEdge edge = null;
		if (payload instanceof GJaxbAddEdgeEvent) {
			collaborationName = ((GJaxbAddEdgeEvent) payload).getCollaborationName();
			knowledgeSpaceName = ((GJaxbAddEdgeEvent) payload).getKnowledgeSpaceName();
			edge = ((GJaxbAddEdgeEvent) payload).getEdge();
			// The source and target ids come from the event, not from the edge object, and are the
			// values alreadyExist queries on.
			addEdgeEvent(edge, ((GJaxbAddEdgeEvent) payload).getSourceNodeId(), ((GJaxbAddEdgeEvent) payload).getTargetNodeId(), collaborationName, knowledgeSpaceName,
					eventContext);
		} else if (payload instanceof GJaxbUpdateEdgeEvent) {
			collaborationName = ((GJaxbUpdateEdgeEvent) payload).getCollaborationName();
			knowledgeSpaceName = ((GJaxbUpdateEdgeEvent) payload).getKnowledgeSpaceName();
			edge = ((GJaxbUpdateEdgeEvent) payload).getEdge();
			updateEdgeEvent(edge, ((GJaxbUpdateEdgeEvent) payload).getSourceNodeId(), ((GJaxbUpdateEdgeEvent) payload).getTargetNodeId(), collaborationName, knowledgeSpaceName,
					eventContext);
		} else if (payload instanceof GJaxbRemoveEdgeEvent) {
			collaborationName = ((GJaxbRemoveEdgeEvent) payload).getCollaborationName();
			knowledgeSpaceName = ((GJaxbRemoveEdgeEvent) payload).getKnowledgeSpaceName();
			edge = ((GJaxbRemoveEdgeEvent) payload).getEdge();
			removeEdgeEvent(edge, collaborationName, knowledgeSpaceName, eventContext);
		}

		// manage publish model
		if (payload instanceof GJaxbPublishModelEvent) {
			collaborationName = ((GJaxbPublishModelEvent) payload).getCollaborationName();
			knowledgeSpaceName = ((GJaxbPublishModelEvent) payload).getKnowledgeSpaceName();

			// Nodes are processed before edges so that every endpoint of the model has been passed
			// to the interpretors before any edge that refers to it.
			GJaxbPublishModelEvent.Model model = ((GJaxbPublishModelEvent) payload).getModel();

			// add node
			for (GJaxbPublishModelEvent.Model.Nodes nodesInModel : model.getNodes()) {
				GJaxbNode nodeInModel = nodesInModel.getNode();
				// addNodeEvent only defaults the status when no existing node is found; setting
				// ACTIVE here also covers published nodes that take the update path.
				if (nodeInModel.getStatus().isEmpty()) {
					nodeInModel.getStatus().add(GJaxbStatusType.ACTIVE);
				}
				cleanNode(nodeInModel);
				// Each published node goes through addNodeEvent, so reflex actions can fire once
				// per node of the model.
				addNodeEvent(nodeInModel, nodesInModel.getParentNodeId(), collaborationName, knowledgeSpaceName, eventContext);
			}

			// add edge
			for (GJaxbPublishModelEvent.Model.Edges edgesInModel : model.getEdges()) {
				GJaxbEdge edgeInModel = edgesInModel.getEdge();
				addEdgeEvent(edgeInModel, edgesInModel.getSourceNodeId(), edgesInModel.getTargetNodeId(), collaborationName, knowledgeSpaceName, eventContext);
			}
		}

		// manage unpublish model
		if (payload instanceof GJaxbUnpublishModelEvent) {
			collaborationName = ((GJaxbUnpublishModelEvent) payload).getCollaborationName();
			knowledgeSpaceName = ((GJaxbUnpublishModelEvent) payload).getKnowledgeSpaceName();

			// Unpublish removes nodes before edges and, unlike publish, sets no default status.
			GJaxbUnpublishModelEvent.Model model = ((GJaxbUnpublishModelEvent) payload).getModel();

			// remove node
			for (GJaxbUnpublishModelEvent.Model.Nodes nodesInModel : model.getNodes()) {
				GJaxbNode nodeInModel = nodesInModel.getNode();
				cleanNode(nodeInModel);
				removeNodeEvent(nodeInModel, collaborationName, knowledgeSpaceName, eventContext);
			}

			// remove edge
			for (GJaxbUnpublishModelEvent.Model.Edges edgesInModel : model.getEdges()) {
				GJaxbEdge edgeInModel = edgesInModel.getEdge();
				removeEdgeEvent(edgeInModel, collaborationName, knowledgeSpaceName, eventContext);
			}
		}
	}

	/**
	 * Acts only when the event context carries dataSourcesConcerned. The sensor and good lookups
	 * run on the caller's thread; a data source whose sensor is not found is skipped. Photo capture,
	 * prediction and notification run on a new single-thread executor, shut down once they are done,
	 * so interpret returns before they finish, and their exceptions never reach the caller.
	 */
	private void addReflexActions(GJaxbNode nodeAdded, Map<QName, String> eventContext, String collaborationName, String knowledgeSpaceName) throws Exception {

		// The key is looked up by namespace and local part; without an entry under this exact
		// QName no query is made and no task is started.
		if (eventContext.containsKey(new QName("http://www.gind.belmerix.fr", "dataSourcesConcerned"))) {

			final List<GJaxbNode> iots = new ArrayList<GJaxbNode>();

			// The raw context value is spliced in as the value of a dataSourcesConcerned field, so
			// it must already be valid JSON for that field; a value X becomes {
			// "dataSourcesConcerned" : X } before unmarshalling.
			GJaxbContext.DataSourcesConcerned sensorsConcerned = JSONJAXBContext.getInstance().unmarshall(
					"{ \"dataSourcesConcerned\" : " + eventContext.get(new QName("http://www.gind.belmerix.fr", "dataSourcesConcerned")) + " }",
					GJaxbContext.DataSourcesConcerned.class);

			for (String sensorId : sensorsConcerned.getDataSourceId()) {
				GJaxbNode sensor_node = null;
				// find the sensor node:
				GJaxbQuery querySensor = new GJaxbQuery();
				// The sensor id is combined with the collaboration and knowledge space names into
				// the stored modelNodeId and escaped before being placed in the double-quoted
				// Cypher literal.
				querySensor
						.setQuery("match (s:" + Neo4JReqConstant.core("Sensor") + " { modelNodeId: \"" + escapeCypherString(Neo4JId.createIdUsingCollaboration(sensorId, collaborationName, knowledgeSpaceName))
								+ "\"}) return distinct s");
				querySensor.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				querySensor.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
				querySensor.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
				GJaxbQueryResponse queryRespSensor = coreClient.query(querySensor);
				// Only the first node of a single-model answer is used as the sensor; a
				// multiple-model answer is ignored here.
				if (queryRespSensor.getSingle() != null && queryRespSensor.getSingle().getGenericModel() != null && !queryRespSensor.getSingle().getGenericModel().getNode().isEmpty()) {
					GJaxbGenericModel model = queryRespSensor.getSingle().getGenericModel();
					sensor_node = model.getNode().getFirst();
				}
				// A data source with no sensor node is skipped; the others still act.
				if (sensor_node == null) {
					continue;
				}

				// Comparison is case-insensitive, so a type of "MEDIA" or "media" both mark the
				// sensor itself as the device to act on; any other type instead contributes every
				// Good it pilots, which may be zero, one or several nodes.
				String type = GenericModelHelper.findProperty("type", sensor_node.getProperty(), true).getValue();
				if ("Media".toLowerCase().equals(type.toLowerCase())) { // if it is a media
																		// => no pilot
					iots.add(sensor_node);
				} else {
					GJaxbQuery query = new GJaxbQuery();
					query.setQuery("match (s:" + Neo4JReqConstant.core("Sensor") + " { modelNodeId: \"" + escapeCypherString(Neo4JId.createIdUsingCollaboration(sensorId, collaborationName, knowledgeSpaceName))
							+ "\"})-[p:" + Neo4JReqConstant.collab("Pilots") + "]->(g:" + Neo4JReqConstant.collab("Good") + ") return distinct g");
					query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
					query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
					query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
					GJaxbQueryResponse queryResp = coreClient.query(query);
					if (queryResp.getSingle() != null && queryResp.getSingle().getGenericModel() != null) {
						GJaxbGenericModel model = queryResp.getSingle().getGenericModel();
						// All piloted goods are added, so one sensor piloting two goods puts two
						// entries in iots.
						iots.addAll(model.getNode());
					}
				}
			}//end foreach sensor concerned

			// run reflex action in a separated task
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(new Runnable() {
				@Override
				public void run() {

					try {

						// One reflex event gathers an Iot entry for every device found for this
						// node add; it is notified once per photo device and once more at the end.
						GJaxbReflexEvent reflexEvent = new GJaxbReflexEvent();
						reflexEvent.setEventId("reflex_event_" + UUID.randomUUID().toString());
						reflexEvent.setCreatedAt(XMLGregorianCalendarHelper.getInstance().getNewCalendar());
						reflexEvent.setCollaborationName(collaborationName);
						reflexEvent.setKnowledgeSpaceName(knowledgeSpaceName);

						for (GJaxbNode iot : iots) {
							GJaxbReflexEvent.Iot iotEv = new GJaxbReflexEvent.Iot();
							iotEv.setIotId(iot.getId());
							// The name is looked up without the extra flag that the other property
							// lookups pass.
							iotEv.setIotName(GenericModelHelper.findProperty("name", iot.getProperty()).getValue());
							iotEv.setIotEndpointAddress(GenericModelHelper.findProperty("endpoint address", iot.getProperty(), true).getValue());
							iotEv.setNode(iot);
							reflexEvent.getIot().add(iotEv);

							String iotType = GenericModelHelper.findProperty("type", iot.getProperty(), true).getValue();
							String iotNature = GenericModelHelper.findProperty("nature", iot.getProperty(), true).getValue();

							// A "camera" type, or a media device of nature "video", is only tagged
							// with the play function; no capture or prediction happens for it.
							// Types that match neither branch get an entry with no iotType.
							if (iotType.toLowerCase().equals("camera") || (iotType.toLowerCase().equals("media") && iotNature.toLowerCase().equals("video"))) {// if a video camera (based on media or sensor cameras)
								iotEv.setIotType("camera");
								iotEv.setFunctionToPlay("play");
							} else if (iotType.toLowerCase().equals("photo_camera") || (iotType.toLowerCase().equals("media") && iotNature.toLowerCase().equals("picture"))) {// if a photo camera (based on media or sensor camera)
								iotEv.setIotType("photo_camera");
								iotEv.setFunctionToPlay("takeAPhoto");

								String embedded64OrUrlImg = null;
								JSONObject takeAPhotoResponse = null;
								// A photo_camera device is asked for a new picture over HTTP; a
								// media device of nature picture reuses the picture already held
								// by the triggering node.
								if (iotType.toLowerCase().equals("photo_camera")) {// not based on media
									// get a photo through takeAPhotoResponse
									String endpointAddress = GenericModelHelper.findProperty("endpoint address", iot.getProperty(), true).getValue() + "/takeAPhoto";
									JSONObject payloadJson = new JSONObject("{\n\ttakeAPhoto: {}\n}\n");
									LOG.debug("send TakeAPhoto request at address => " + endpointAddress + ": \n" + payloadJson.toString());
									// The request posts {takeAPhoto:{}} to the device endpoint
									// plus "/takeAPhoto" with a 30000 ms timeout.
									HttpResponse<String> httpResp = HTTPClientUtil.sendHTTPRequest(HTTPClientUtil.HTTPProtocol.POST, endpointAddress, payloadJson, 30000L, 3, null);
									// A non-200 status or blank body throws, which ends the whole
									// task: later devices are skipped and the final notification
									// is never sent.
									if (httpResp.statusCode() != 200 || httpResp.body() == null || httpResp.body().isBlank()) {
										LOG.error("TakeAPhoto response => status code: " + httpResp.statusCode() + " - body: " + (httpResp.body() != null ? httpResp.body() : "no error msg"));
										throw new RuntimeException("Impossible to POST TakeAPhoto (error code: " + httpResp.statusCode() + ") at this adress: " + endpointAddress);
									}
									LOG.debug("TakeAPhoto response => status code: " + httpResp.statusCode() + " - body length: " + (httpResp.body() != null ? httpResp.body().length() : 0));
									takeAPhotoResponse = new JSONObject(httpResp.body());

									// The body must contain
									// takeAPhotoResponse.embedded.dataEncodedBase64; org.json
									// getters throw JSONException when any level is missing, with
									// the same effect as an HTTP failure.
									JSONObject embedded = takeAPhotoResponse.getJSONObject("takeAPhotoResponse").getJSONObject("embedded");
									embedded64OrUrlImg = embedded.getString("dataEncodedBase64");

								} else {// based on media
									// get latest picture from media
									JSONArray mediaValueArray = new JSONArray(GenericModelHelper.findProperty("mediaValue", nodeAdded.getProperty(), true).getValue());
									GJaxbData.Media.Value mediaValue = JSONJAXBContext.getInstance()
											.unmarshall("{ \"value\" : " + mediaValueArray.getJSONObject(0).toString() + " }", GJaxbData.Media.Value.class);
									GJaxbMsgMediaObject media = mediaValue.getMessage().getMedia().get(0);
									if (media.isSetUrl()) {
										embedded64OrUrlImg = media.getUrl();

										// A response object of the same shape as the camera's is
										// built, with either a url field or
										// embedded.dataEncodedBase64, so outputPayload looks alike
										// whichever branch produced it.
										takeAPhotoResponse = new JSONObject();
										takeAPhotoResponse.put("takeAPhotoResponse", new JSONObject());
										takeAPhotoResponse.getJSONObject("takeAPhotoResponse").put("url", embedded64OrUrlImg);

									} else {
										embedded64OrUrlImg = media.getEmbedded().getDataEncodedBase64().toString();

										takeAPhotoResponse = new JSONObject();
										takeAPhotoResponse.put("takeAPhotoResponse", new JSONObject());
										takeAPhotoResponse.getJSONObject("takeAPhotoResponse").put("embedded", new JSONObject());
										takeAPhotoResponse.getJSONObject("takeAPhotoResponse").getJSONObject("embedded").put("dataEncodedBase64", embedded64OrUrlImg);
									}

								}

								if (embedded64OrUrlImg != null) {
									iotEv.setOutputPayload(takeAPhotoResponse.toString());

									LOG.debug("Run prediction");
									// A placeholder result is set and notified first so listeners
									// see a waiting state; runChatGPTPredict later replaces this
									// Predict object, and the closing notifyReflexEvent carries
									// the real result.
									iotEv.setPredict(new GJaxbReflexEvent.Iot.Predict());
									iotEv.getPredict().setLastResult(new GJaxbReflexEvent.Iot.Predict.LastResult());
									iotEv.getPredict().getLastResult().setNonePredictionResult("Wait picture analysis (IA)...");

									// send event
									highLevelInterpretationNotifier.notifyReflexEvent(reflexEvent);
									runChatGPTPredict(iot, iotEv, embedded64OrUrlImg, nodeAdded, collaborationName, knowledgeSpaceName);
								}

							}

						}//end for iots

						// send event
						highLevelInterpretationNotifier.notifyReflexEvent(reflexEvent);

					} catch (Exception e) {
						// The exception is printed and rethrown inside the executor thread, where
						// it ends that thread's task; it never propagates back through interpret.
						e.printStackTrace();
						throw new RuntimeException(e);
					}
				}
			});
			executor.shutdown();

		}//end manage action

	}

	/**
	 * Builds a textual context and a position from the graph around the device, sends the device's
	 * picture and the triggering node to the prediction engine, and on a model result publishes it
	 * and unpublishes nodeAdded. Runs on the reflex executor thread, so any exception ends the
	 * remaining reflex work for that event.
	 */
	private void runChatGPTPredict(GJaxbNode iot, GJaxbReflexEvent.Iot iotEv, String dataEncodedBase64, GJaxbNode nodeAdded, String collaborationName, String knowledgeSpaceName) throws Exception {

		// init contextual data and found position
		GJaxbQuery query = new GJaxbQuery();
		StringBuffer contextualData = new StringBuffer();
		// When the device is itself a Good, the path goes back along Pilots to the piloting node
		// and then along any chain of Fixed_Onto edges; otherwise the Fixed_Onto chain starts at
		// the device.
		if (EffectiveMetaModelPluginManager.getInstance().inherit(iot, GenericModelHelper.collab("Good"))) {// if no derived good (the iot is based on a good)
			query.setQuery("match path = (iot { modelNodeId : '" + escapeCypherString(Neo4JId.createIdUsingCollaboration(iotEv.getIotId(), collaborationName, knowledgeSpaceName)) + "'})<-[p:`"
					+ GenericModelHelper.collab("Pilots") + "`]-(g1)-[f:`" + GenericModelHelper.collab("Fixed_Onto") + "`*]->(g2) return path");
		} else { // if derived good
			query.setQuery("match path = (iot { modelNodeId : '" + escapeCypherString(Neo4JId.createIdUsingCollaboration(iotEv.getIotId(), collaborationName, knowledgeSpaceName)) + "'})-[f:`"
					+ GenericModelHelper.collab("Fixed_Onto") + "`*]->(g2) return path");
		}
		query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);

		GJaxbQueryResponse queryResponse = coreClient.query(query);

		GJaxbPointType positionFound = new GJaxbPointType();
		List<GJaxbNode> impactedAssets = new ArrayList<GJaxbNode>();

		// A single model is used as is; several models, one per matched path, are merged and
		// de-duplicated first. If neither holds, contextualData stays empty, positionFound stays
		// unset and functionToPlay is not changed.
		if (queryResponse.isSetSingle() && queryResponse.getSingle().isSetGenericModel() && queryResponse.getSingle().getGenericModel().isSetNode() && !queryResponse.getSingle()
				.getGenericModel().getNode().isEmpty()) {
			contextualData.append(createContextualDataAndFoundPosition(iotEv.getIotId(), queryResponse.getSingle().getGenericModel(), positionFound, impactedAssets));
			iotEv.setFunctionToPlay("Photo Identication " + contextualData);
		} else if (queryResponse.isSetMultiple() && queryResponse.getMultiple().isSetGenericModel() && !queryResponse.getMultiple().getGenericModel().isEmpty()) {
			// merge models in one
			GJaxbGenericModel mergeModel = new GJaxbGenericModel();
			for (GJaxbGenericModel model : queryResponse.getMultiple().getGenericModel()) {
				mergeModel.getNode().addAll(model.getNode());
				mergeModel.getEdge().addAll(model.getEdge());
			}
			// delete duplicates
			GenericModelHelper.deleteDuplicateNodes(mergeModel.getNode());
			GenericModelHelper.deleteDuplicateEdges(mergeModel.getEdge());
			contextualData.append(createContextualDataAndFoundPosition(iotEv.getIotId(), mergeModel, positionFound, impactedAssets));
			// Only the merged-model case prefixes the triggering node's name to the function text.
			iotEv.setFunctionToPlay(GenericModelHelper.getName(nodeAdded) + ":  Photo Identication " + contextualData);
		}

		// ChatGPT Predict engine
		SPIPredictModuleService predictor = new SPIPredictModuleService(context);
		ChatGPTPredictEngine chatEngine = (ChatGPTPredictEngine) predictor.getPredictModules().get(ChatGPTPredictEngine.class.getSimpleName());

		List<GJaxbProperty> properties = new ArrayList<GJaxbProperty>();

		// Each table is one row with one property, converted to a JSON array string: texts carries
		// the triggering node's name and images carries either a URL or a base64 string under
		// imageUrl.
		List<List<GJaxbProperty>> textsTable = new ArrayList<List<GJaxbProperty>>();
		List<GJaxbProperty> textRow = new ArrayList<GJaxbProperty>();
		textsTable.add(textRow);
		textRow.add(GenericModelHelper.createProperty("text", GenericModelHelper.getName(nodeAdded)));
		properties.add(GenericModelHelper.createProperty("texts", GenericModelHelper.convertTableToJSONArray(textsTable).toString()));

		List<List<GJaxbProperty>> imagesTable = new ArrayList<List<GJaxbProperty>>();
		List<GJaxbProperty> imageRow = new ArrayList<GJaxbProperty>();
		imagesTable.add(imageRow);
		imageRow.add(GenericModelHelper.createProperty("imageUrl", dataEncodedBase64));
		properties.add(GenericModelHelper.createProperty("images", GenericModelHelper.convertTableToJSONArray(imagesTable).toString()));

		properties.add(GenericModelHelper.createProperty("parentActualityId", nodeAdded.getId()));
		// The whole triggering node is serialized into the request so the engine can refer back to
		// it alongside its id.
		properties.add(GenericModelHelper.createProperty("parentActuality", JSONJAXBContext.getInstance().marshallAnyElement(nodeAdded)));

		// Replaces the placeholder Predict set in addReflexActions, so the waiting message is
		// dropped and only these properties remain.
		iotEv.setPredict(new GJaxbReflexEvent.Iot.Predict());
		iotEv.getPredict().getProperty().addAll(properties);
		GJaxbPointType position = null;
		// Position is passed only when both coordinates are set; a position with latitude but no
		// longitude is treated as absent and the engine receives null.
		if (positionFound.isSetLatitude() && positionFound.isSetLongitude()) {
			position = positionFound;
			iotEv.getPredict().setPoint(position);
		}
		// Each call uses a fresh random UUID and the canonical path of the resources folder.
		GJaxbPredictResponse predictResp = chatEngine.predictUsingProperties(properties, new File(RIOConstant.RESOURCES_FOLDER).getCanonicalFile().toString(), collaborationName, knowledgeSpaceName,
				UUID.randomUUID().toString(), position, contextualData.toString(), impactedAssets);
		iotEv.getPredict().setLastResult(new GJaxbReflexEvent.Iot.Predict.LastResult());
		// A null response or null outputs leaves LastResult empty. A none-prediction result is
		// stored as text only; a model result is stored, published and then the triggering node is
		// unpublished, so the prediction takes its place in the store.
		if (predictResp != null && predictResp.getPredictOutputs() != null) {
			if (predictResp.getPredictOutputs().isSetNonePredictionResult()) {
				iotEv.getPredict().getLastResult().setNonePredictionResult(predictResp.getPredictOutputs().getNonePredictionResult());
			} else {
				iotEv.getPredict().getLastResult().setGenericModel(predictResp.getPredictOutputs().getGenericModel());

				// publish the predicted model
				GJaxbPublishSyncModel pushReq = new GJaxbPublishSyncModel();
				pushReq.setGenericModel(predictResp.getPredictOutputs().getGenericModel());
				pushReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				pushReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
				pushReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
				pushReq.setPublishOptions(new GJaxbPublishOptions());
				// activate notifications
				pushReq.getPublishOptions().setNotification(new GJaxbNotification());
				pushReq.getPublishOptions().getNotification().setActivateNotification(true);
				// activate pre and post treatments
				pushReq.getPublishOptions().setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
				pushReq.getPublishOptions().getPreAndPostTreatment().setActivatePreAndPostTreatment(true);
				// Publish happens before unpublish, both with notifications and pre and post
				// treatments on, so the predicted model is stored before the source node is
				// withdrawn.
				modelsClient.publishSyncModel(pushReq);

				// remove the node that triggered the prediction
				GJaxbGenericModel modelToDelete = new GJaxbGenericModel();
				modelToDelete.getNode().add(nodeAdded);
				GJaxbUnpublishSyncModel unpushReq = new GJaxbUnpublishSyncModel();
				unpushReq.setGenericModel(modelToDelete);
				unpushReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				unpushReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
				unpushReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
				unpushReq.setPublishOptions(new GJaxbPublishOptions());
				// activate notifications
				unpushReq.getPublishOptions().setNotification(new GJaxbNotification());
				unpushReq.getPublishOptions().getNotification().setActivateNotification(true);
				// activate pre and post treatments
				unpushReq.getPublishOptions().setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
				unpushReq.getPublishOptions().getPreAndPostTreatment().setActivatePreAndPostTreatment(true);
				modelsClient.unpublishSyncModel(unpushReq);

			}
		}
	}

	/**
	 * Builds a sentence fragment describing the device, its piloting sensor and the chain of goods
	 * or territories it is fixed onto, filling positionFound and impactedAssets as side effects.
	 * Example: a Good of type PHOTO_CAMERA piloted by a sensor of nature Motion, fixed onto a
	 * Territory of type Parking_Lot named North, gives " knowing that the photo was taken from a
	 * photo camera piloted by motion sensor fixed onto the parking lot 'North'".
	 */
	protected String createContextualDataAndFoundPosition(String iotId, GJaxbGenericModel genericModel, GJaxbPointType positionFound, List<GJaxbNode> impactedAssets) throws Exception {

		String res = " knowing that the photo was taken from a ";
		GenericModelManager man = new GenericModelManager(genericModel);
		// The device is found in the model by its id; every later step assumes the query result
		// contains it.
		GJaxbNode iot = man.getNodeById(iotId);

		//			1.	the type of the iot
		String iotType = null;
		if (EffectiveMetaModelPluginManager.getInstance().inherit(iot, GenericModelHelper.collab("Good"))) {// if no derived good (the iot is based on a good)
			// Underscores become spaces and case is lowered, so PHOTO_CAMERA becomes "photo
			// camera".
			iotType = GenericModelHelper.findProperty("type", iot.getProperty(), true).getValue().toLowerCase().replace("_", " ");
		} else {// if derived good
			String type = GenericModelHelper.findProperty("type", iot.getProperty(), true).getValue();
			String nature = GenericModelHelper.findProperty("nature", iot.getProperty(), true).getValue();
			// A device that is not a Good is described as "<nature> <type> sensor", e.g. nature
			// Video and type Media give "video media sensor".
			iotType = nature.toLowerCase() + " " + type.toLowerCase() + " sensor";
		}
		// The device's position is set first; a geolocated piloting sensor found below overwrites
		// it.
		setPositionFromNode(positionFound, iot);
		res += iotType;

		//			2.	" piloted by <nature> sensor"
		List<GJaxbEdge> inputEdgesIot = man.findInputEdgesOfNode(iot);
		// Only incoming Pilots edges are considered, and only the first one found supplies the
		// sensor.
		if (!inputEdgesIot.isEmpty()) {
			List<GJaxbEdge> pilots = GenericModelHelper.findEdgesByType(GenericModelHelper.collab("Pilots"), inputEdgesIot);
			if (pilots != null && !pilots.isEmpty()) {
				GJaxbEdge pilot = pilots.get(0);
				GJaxbNode sensor = pilot.getSource();
				setPositionFromNode(positionFound, sensor);
				String natureSensor = GenericModelHelper.findProperty("nature", sensor.getProperty(), true).getValue().toLowerCase().replace("_", " ");
				res += " piloted by " + natureSensor + " sensor";

				//			3.	" fixed onto ..." for each good or territory the sensor is fixed onto
				List<GJaxbEdge> outputEdgesSensor = man.findOutputEdgesOfNode(sensor);
				if (!outputEdgesSensor.isEmpty()) {
					List<GJaxbEdge> fixed_ontos = GenericModelHelper.findEdgesByType(GenericModelHelper.collab("Fixed_Onto"), outputEdgesSensor);
					// Each pass follows just the first Fixed_Onto edge of the current node and
					// resets the list, so the loop stops at the first node with no outgoing
					// Fixed_Onto edge. Every node visited is added to impactedAssets in chain
					// order.
					while (fixed_ontos != null && !fixed_ontos.isEmpty()) {
						GJaxbEdge fixed_onto = fixed_ontos.get(0);
						fixed_ontos = null;
						GJaxbNode goodOrTerritory = fixed_onto.getTarget();
						// Territories get their type word in the text; any other target is named
						// only.
						if (goodOrTerritory.getType().equals(GenericModelHelper.collab("Territory"))) {
							String type = GenericModelHelper.findProperty("type", goodOrTerritory.getProperty(), true).getValue().toLowerCase().replace("_", " ");
							res += " fixed onto the " + type + " '" + GenericModelHelper.getName(goodOrTerritory) + "'";

						} else {
							res += " fixed onto '" + GenericModelHelper.getName(goodOrTerritory) + "'";

						}
						impactedAssets.add(goodOrTerritory);

						// to check if goodOrTerritory is also fixed onto another good o territory
						List<GJaxbEdge> outputEdgesGood = man.findOutputEdgesOfNode(goodOrTerritory);
						if (!outputEdgesGood.isEmpty()) {
							fixed_ontos = GenericModelHelper.findEdgesByType(GenericModelHelper.collab("Fixed_Onto"), outputEdgesGood);
						}
					}
				}

			}
		}

		return res;
	}

	/**
	 * Reads only the first item view and leaves positionFound untouched when the node has no
	 * geolocation. Priority is point, then area, then circle or rect center, then the first
	 * polyline point.
	 */
	private void setPositionFromNode(GJaxbPointType positionFound, GJaxbNode sensor) throws Exception {
		if (sensor.isSetGeolocation() && sensor.getGeolocation().isSetItemView() && !sensor.getGeolocation().getItemView().isEmpty()) {
			GJaxbNode.Geolocation.ItemView iv = sensor.getGeolocation().getItemView().get(0);
			if (iv.isSetPoint()) {
				positionFound.setLatitude(iv.getPoint().getLatitude());
				positionFound.setLongitude(iv.getPoint().getLongitude());
			} else if (iv.isSetArea()) {
				// For an area, a random point inside the first polygon is used, so repeated calls
				// on the same node can give different positions. JTS y is taken as latitude and x
				// as longitude, both narrowed to float.
				List<Geometry> polygons = GeometryHelper.getInstance().extractGeometryFromGJaxbNode(sensor);
				if (!polygons.isEmpty()) {
					Polygon polygon = (Polygon) polygons.get(0);
					Point randomPoint = GeometryHelper.getInstance().generateRandomPointInsidePolygon(polygon);
					positionFound.setLatitude((float) randomPoint.getY());
					positionFound.setLongitude((float) randomPoint.getX());
				}
			} else if (iv.isSetPredefinedShape()) {
				if (iv.getPredefinedShape().isSetCircle()) {
					positionFound.setLatitude(iv.getPredefinedShape().getCircle().getCenter().getLatitude());
					positionFound.setLongitude(iv.getPredefinedShape().getCircle().getCenter().getLongitude());
				} else if (iv.getPredefinedShape().isSetRect()) {
					positionFound.setLatitude(iv.getPredefinedShape().getRect().getCenter().getLatitude());
					positionFound.setLongitude(iv.getPredefinedShape().getRect().getCenter().getLongitude());
				}
			} else if (iv.isSetPolyline()) {
				positionFound.setLatitude(iv.getPolyline().getPoint().get(0).getLatitude());
				positionFound.setLongitude(iv.getPolyline().getPoint().get(0).getLongitude());
			}
		}
	}

	// if geoloc is empty, we remove it from the node
	public static void cleanNode(GJaxbNode nodeInModel) {
		// A geolocation object with no item views is replaced by null, so the interpretors receive
		// either a usable geolocation or none at all.
		if (nodeInModel.isSetGeolocation() && nodeInModel.getGeolocation().getItemView().isEmpty()) {
			nodeInModel.setGeolocation(null);
		}
	}

	/**
	 * Dispatch rule shared by all event handlers below: the concept interpretor registered for the
	 * element's type is used only if it exists and isAbleToInterpret accepts the element;
	 * otherwise the default interpretor handles it.
	 */
	private void removeEdgeEvent(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName, Map<QName, String> eventContext) throws Exception {
		if (conceptInterpretors.get(edge.getType()) != null && conceptInterpretors.get(edge.getType()).isAbleToInterpret(edge)) {
			conceptInterpretors.get(edge.getType()).removeEdge(edge, collaborationName, knowledgeSpaceName, eventContext);
		} else {
			defaultInterpretor.removeEdge(edge, collaborationName, knowledgeSpaceName, eventContext);
		}
	}

	private void updateEdgeEvent(GJaxbEdge edge, String sourceNodeId, String targetNodeId, String collaborationName, String knowledgeSpaceName, Map<QName, String> eventContext) throws Exception {
		if (conceptInterpretors.get(edge.getType()) != null && conceptInterpretors.get(edge.getType()).isAbleToInterpret(edge)) {
			conceptInterpretors.get(edge.getType()).updateEdge(edge, sourceNodeId, targetNodeId, collaborationName, knowledgeSpaceName, eventContext);
		} else {
			defaultInterpretor.updateEdge(edge, sourceNodeId, targetNodeId, collaborationName, knowledgeSpaceName, eventContext);
		}
	}

	/**
	 * An add of an edge with the same type, source and target as a stored one becomes an update on
	 * the stored edge's id, so re-sending an edge does not duplicate it.
	 */
	private void addEdgeEvent(GJaxbEdge edge, String sourceNodeId, String targetNodeId, String collaborationName, String knowledgeSpaceName, Map<QName, String> eventContext) throws Exception {

		/*Check if this edge allready exist in the database that corresponds to this knowledge*/
		GJaxbEdge existingEdge = alreadyExist(edge, sourceNodeId, targetNodeId, collaborationName, knowledgeSpaceName);
		if (existingEdge == null) {
			// if edge has no id, we generate one
			if (edge.getId() == null || edge.getId().isEmpty()) {
				edge.setId("ie_edge_" + UUID.randomUUID());
			}
			if (conceptInterpretors.get(edge.getType()) != null && conceptInterpretors.get(edge.getType()).isAbleToInterpret(edge)) {
				conceptInterpretors.get(edge.getType()).addEdge(edge, sourceNodeId, targetNodeId, collaborationName, knowledgeSpaceName, eventContext);
			} else {
				defaultInterpretor.addEdge(edge, sourceNodeId, targetNodeId, collaborationName, knowledgeSpaceName, eventContext);
			}
		} else {
			edge.setId(existingEdge.getId());
			if (conceptInterpretors.get(edge.getType()) != null && conceptInterpretors.get(edge.getType()).isAbleToInterpret(edge)) {
				conceptInterpretors.get(edge.getType()).updateEdge(edge, sourceNodeId, targetNodeId, collaborationName, knowledgeSpaceName, eventContext);
			} else {
				defaultInterpretor.updateEdge(edge, sourceNodeId, targetNodeId, collaborationName, knowledgeSpaceName, eventContext);
			}
		}
	}

	/**
	 * Unlike the add path, removal proceeds even when no stored node matches; the incoming id is
	 * then kept as it is.
	 */
	private void removeNodeEvent(GJaxbNode node, String collaborationName, String knowledgeSpaceName, Map<QName, String> eventContext) throws Exception {
		/*Check if this node equals already exist in the database that corresponds to this knowledge*/
		GJaxbNode existingNode = alreadyExist(node, collaborationName, knowledgeSpaceName);
		LOG.debug("find existing node: " + existingNode);
		if (existingNode != null) {
			node.setId(existingNode.getId());
		}

		if (conceptInterpretors.get(node.getType()) != null && conceptInterpretors.get(node.getType()).isAbleToInterpret(node)) {
			conceptInterpretors.get(node.getType()).removeNode(node, collaborationName, knowledgeSpaceName, eventContext);
		} else {
			defaultInterpretor.removeNode(node, collaborationName, knowledgeSpaceName, eventContext);
		}
	}

	private void updateNodeEvent(GJaxbNode node, String parentNodeId, String collaborationName, String knowledgeSpaceName, Map<QName, String> eventContext) throws Exception {
		/*Check if this node equals already exist in the database that corresponds to this knowledge*/
		GJaxbNode existingNode = alreadyExist(node, collaborationName, knowledgeSpaceName);
		LOG.debug("find existing node: " + existingNode);
		if (existingNode != null) {
			node.setId(existingNode.getId());
		}
		// set active status systematically
		if (node.getStatus().isEmpty()) {
			node.getStatus().add(GJaxbStatusType.ACTIVE);
		}

		if (conceptInterpretors.get(node.getType()) != null && conceptInterpretors.get(node.getType()).isAbleToInterpret(node)) {
			conceptInterpretors.get(node.getType()).updateNode(node, parentNodeId, collaborationName, knowledgeSpaceName, eventContext);
			LOG.debug("node updated with specific interpret");
		} else {
			defaultInterpretor.updateNode(node, parentNodeId, collaborationName, knowledgeSpaceName, eventContext);
			LOG.debug("node updated with generic interpret");
		}
	}

	/**
	 * When the node already exists, the add becomes an update on the stored id. Reflex actions run
	 * afterwards in both cases, so they follow the interpretor call, not just genuinely new nodes.
	 */
	private void addNodeEvent(GJaxbNode node, String parentNodeId, String collaborationName, String knowledgeSpaceName, Map<QName, String> eventContext) throws Exception {
		/*Check if this node equals already exist in the database that corresponds to this knowledge*/
		GJaxbNode existingNode = alreadyExist(node, collaborationName, knowledgeSpaceName);
		if (existingNode == null) {
			// if node has no id, we generate one	
			if (node.getId() == null || node.getId().isEmpty()) {
				node.setId("ie_node_" + UUID.randomUUID());
			}
			// set active status systematically
			if (node.getStatus().isEmpty()) {
				node.getStatus().add(GJaxbStatusType.ACTIVE);
			}
			if (conceptInterpretors.get(node.getType()) != null && conceptInterpretors.get(node.getType()).isAbleToInterpret(node)) {
				conceptInterpretors.get(node.getType()).addNode(node, parentNodeId, collaborationName, knowledgeSpaceName, eventContext);
			} else {
				defaultInterpretor.addNode(node, parentNodeId, collaborationName, knowledgeSpaceName, eventContext);
			}
		} else {
			node.setId(existingNode.getId());
			if (conceptInterpretors.get(node.getType()) != null && conceptInterpretors.get(node.getType()).isAbleToInterpret(node)) {
				conceptInterpretors.get(node.getType()).updateNode(node, parentNodeId, collaborationName, knowledgeSpaceName, eventContext);
			} else {
				defaultInterpretor.updateNode(node, parentNodeId, collaborationName, knowledgeSpaceName, eventContext);
			}
		}

		//reflex actions
		addReflexActions(node, eventContext, collaborationName, knowledgeSpaceName);
	}

	/**
	 * Any node with a non-blank id counts as existing and is returned unchanged, so adds of nodes
	 * that carry an id always take the update path. Otherwise active nodes with the same type and
	 * name are fetched and the first whose geolocation matches is returned.
	 */
	private GJaxbNode alreadyExist(GJaxbNode node, String collaborationName, String knownledgeName) throws Exception {
		/*Check if this object equals already exist in the database that corresponds to this knowledge*/
		if (node.getId() != null && node.getId().trim().length() > 0) {
			return node;
		}

		GJaxbQuery request = new GJaxbQuery();
		request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		request.getSelectedKnowledgeSpace().setKnowledgeName(knownledgeName);
		// The type is written with String.valueOf on its QName, giving the "{namespace}local"
		// form, and is matched against stored nodes labelled ACTIVE with the same property_name.
		request.setQuery("match (n:ACTIVE {type: '" + escapeCypherString(String.valueOf(node.getType())) + "', property_name: '" + escapeCypherString(GenericModelHelper.getName(node)) + "'}) return n");
		GJaxbQueryResponse response = coreClient.query(request);
		if (response.getSingle() != null && response.getSingle().getGenericModel() != null) {
			// check correspondance of node geolocation
			GJaxbGenericModel model = response.getSingle().getGenericModel();
			for (GJaxbNode nodeInBdd : model.getNode()) {
				// if loc null 
				if (nodeInBdd.getGeolocation() == null || node.getGeolocation() == null || nodeInBdd.getGeolocation().getItemView().isEmpty()
						|| node.getGeolocation().getItemView().isEmpty()) {
					return nodeInBdd;
				}
				// if same point
				else if (nodeInBdd.getGeolocation().getItemView().get(0).getPoint() != null && node.getGeolocation().getItemView().get(0).getPoint() != null) {
					GJaxbPointType point1 = nodeInBdd.getGeolocation().getItemView().get(0).getPoint();
					GJaxbPointType point2 = node.getGeolocation().getItemView().get(0).getPoint();
					// Coordinates are compared with ==, so points match only when latitude,
					// longitude and altitude are exactly equal; otherwise the next candidate is
					// tried.
					if (point1.getLatitude() == point2.getLatitude() && point1.getLongitude() == point2.getLongitude() && point1.getAltitude() == point2.getAltitude()) {
						return nodeInBdd;
					}
				}
				// if same circle
				else if (nodeInBdd.getGeolocation().getItemView().get(0).getPredefinedShape() != null && node.getGeolocation().getItemView().get(0).getPredefinedShape() != null
						&& nodeInBdd.getGeolocation().getItemView().get(0).getPredefinedShape().getCircle() != null && node.getGeolocation().getItemView().get(0).getPredefinedShape().getCircle() != null) {
					GJaxbPredefinedShape.Circle point1 = nodeInBdd.getGeolocation().getItemView().get(0).getPredefinedShape().getCircle();
					GJaxbPredefinedShape.Circle point2 = node.getGeolocation().getItemView().get(0).getPredefinedShape().getCircle();
					// Circles and rects compare only their centers; differing radius or size still
					// counts as the same node.
					if (point1.getCenter().getLatitude() == point2.getCenter().getLatitude() && point1.getCenter().getLongitude() == point2.getCenter().getLongitude()
							&& point1.getCenter().getAltitude() == point2.getCenter().getAltitude()) {
						return nodeInBdd;
					}
				}
				// if same rect
				else if (nodeInBdd.getGeolocation().getItemView().get(0).getPredefinedShape() != null && node.getGeolocation().getItemView().get(0).getPredefinedShape() != null
						&& nodeInBdd.getGeolocation().getItemView().get(0).getPredefinedShape().getRect() != null && node.getGeolocation().getItemView().get(0).getPredefinedShape().getRect() != null) {
					GJaxbPredefinedShape.Rect point1 = nodeInBdd.getGeolocation().getItemView().get(0).getPredefinedShape().getRect();
					GJaxbPredefinedShape.Rect point2 = node.getGeolocation().getItemView().get(0).getPredefinedShape().getRect();
					if (point1.getCenter().getLatitude() == point2.getCenter().getLatitude() && point1.getCenter().getLongitude() == point2.getCenter().getLongitude()
							&& point1.getCenter().getAltitude() == point2.getCenter().getAltitude()) {
						return nodeInBdd;
					}
				}
				// if same polyline
				else if (nodeInBdd.getGeolocation().getItemView().get(0).getPolyline() != null && node.getGeolocation().getItemView().get(0).getPolyline() != null) {

					List<GJaxbPointType> points1 = nodeInBdd.getGeolocation().getItemView().get(0).getPolyline().getPoint();
					List<GJaxbPointType> points2 = node.getGeolocation().getItemView().get(0).getPolyline().getPoint();
					int indice = 0;
					// Polylines and areas match only with the same number of points, equal
					// pairwise in the same order; the same points in another order do not match.
					boolean found = points1.size() == points2.size();
					for (GJaxbPointType point1 : points1) {
						if (!found) {
							break;
						}
						GJaxbPointType point2 = points2.get(indice);
						if (!(point1.getLatitude() == point2.getLatitude() && point1.getLongitude() == point2.getLongitude() && point1.getAltitude() == point2.getAltitude())) {
							found = false;
						}
						indice++;
					}
					if (found) {
						return nodeInBdd;
					}
				}
				// if same polygon
				else if (nodeInBdd.getGeolocation().getItemView().get(0).getArea() != null && node.getGeolocation().getItemView().get(0).getArea() != null) {

					List<GJaxbPointType> points1 = nodeInBdd.getGeolocation().getItemView().get(0).getArea().getPoint();
					List<GJaxbPointType> points2 = node.getGeolocation().getItemView().get(0).getArea().getPoint();
					int indice = 0;
					boolean found = points1.size() == points2.size();
					for (GJaxbPointType point1 : points1) {
						if (!found) {
							break;
						}
						GJaxbPointType point2 = points2.get(indice);
						if (!(point1.getLatitude() == point2.getLatitude() && point1.getLongitude() == point2.getLongitude() && point1.getAltitude() == point2.getAltitude())) {
							found = false;
						}
						indice++;
					}
					if (found) {
						return nodeInBdd;
					}
				} else {
					// When the first item views hold shapes of different kinds, for example a
					// point against a polyline, none of the branches apply and the candidate is
					// accepted.
					return nodeInBdd;
				}
			}
		}
		return null;
	}

	/**
	 * Matches stored edges by type, source id and target id; no ACTIVE label is required, unlike
	 * the node lookup.
	 */
	private GJaxbEdge alreadyExist(GJaxbEdge edge, String sourceNodeId, String targetNodeId, String collaborationName, String knownledgeName) throws Exception {
		/*Check if this object equals already exist in the database that corresponds to this knowledge*/

		GJaxbQuery request = new GJaxbQuery();
		request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		request.getSelectedKnowledgeSpace().setKnowledgeName(knownledgeName);
		request.setQuery("match (e {type: '" + escapeCypherString(String.valueOf(edge.getType())) + "', source: '" + escapeCypherString(sourceNodeId) + "', target : '" + escapeCypherString(targetNodeId) + "' }) return e");
		GJaxbQueryResponse response = coreClient.query(request);
		if (response.getSingle() != null && response.getSingle().getGenericModel() != null) {
			GJaxbGenericModel model = response.getSingle().getGenericModel();
			// Two or more stored edges for one type, source and target abort the event with an
			// exception; exactly one is returned for the caller to reuse its id.
			if (model.getEdge().size() > 1) {
				throw new Exception("Several existing edges found!!!");
			}
			return model.getEdge().get(0);
		}
		return null;
	}

	/**
	 * Backslashes are doubled first so that the backslashes added before quotes are not doubled
	 * again; O'Brien becomes O\'Brien and a\b becomes a\\b. A null input returns null, which
	 * string concatenation writes into the query as the text null.
	 */
	private static String escapeCypherString(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
	}
}
