/*
 * Turns a photo and its texts into a prediction. It builds a prompt from the "texts" and "images"
 * table properties plus contextual data, posts it with HTTPClientUtil to the configured
 * chat-completions URL, and reads the first choice's answer. An answer of "none" gives a none
 * result. Otherwise, the JSON object in the answer names a new node that takes the parent
 * actuality's type and the given position, and each impacted asset is linked to it by an Impacts
 * edge in the returned generic model. setContext must be called first, since every setting is read
 * from that map.
 */
package fr.belmerix.gind.io.interpretation.module.predict;

import fr.belmerix.gind.commons.utils.rest.HTTPClientUtil;
import fr.belmerix.gind.event.interpretation.predict.PredictModule;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredictResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Names what a photo shows with an OpenAI-style chat-completions model and turns the answer into
 * a predicted node linked to the impacted assets. Settings: chat-completion-url, -model, -key.
 */
public class ChatGPTPredictEngine implements PredictModule {

	private Map<String, Object> context;

	@Override
	public void setContext(Map<String, Object> context) {
		this.context = context;
	}

	public GJaxbPredictResponse predictUsingProperties(List<GJaxbProperty> properties, String resourcesFolder, String collaborationName, String knowledgeSpaceName,
			String predictionId, GJaxbPointType position, String contextualData, List<GJaxbNode> impactedAssets) throws Exception {
		List<String> texts = new ArrayList<>();
		// Null cells, from rows without a text column, are dropped so the join never writes
		// "null". For example, rows [{text:"a"},{},{text:"b"}] give "a b".
		for (String text : column(properties, "texts", "text")) {
			if (text != null) {
				texts.add(text);
			}
		}
		// contextualData is concatenated as is, so a null value appears as the word "null" in the
		// prompt.
		String prompt = "Text: " + String.join(" ", texts) + "\nContext: " + contextualData
				+ "\nAnswer only with a JSON object {\"name\": \"...\", \"description\": \"...\"} naming what the photo shows, or with the single word none.";
		JSONArray content = new JSONArray().put(new JSONObject().put("type", "text").put("text", prompt));
		for (String image : column(properties, "images", "imageUrl")) {
			if (image != null && !image.isBlank()) {
				// A value without an http or https scheme is taken as raw base64 and sent as a PNG
				// data URL, for example "abc" becomes "data:image/png;base64,abc".
				String url = image.startsWith("http://") || image.startsWith("https://") ? image : "data:image/png;base64," + image;
				content.put(new JSONObject().put("type", "image_url").put("image_url", new JSONObject().put("url", url)));
			}
		}
		// String.valueOf turns a missing setting into the text "null" instead of failing here, so
		// the error appears later, at the service or in URI.create.
		JSONObject body = new JSONObject().put("model", String.valueOf(context.get("chat-completion-model"))).put("messages", new JSONArray()
				.put(new JSONObject().put("role", "system").put("content", "You identify what photos show and answer only in the format asked."))
				.put(new JSONObject().put("role", "user").put("content", content)));

		// Only one try is made, with a 120-second timeout, so a single IOException is rethrown at
		// once.
		HttpResponse<String> resp = HTTPClientUtil.sendHTTPRequest(HTTPClientUtil.HTTPProtocol.POST, String.valueOf(context.get("chat-completion-url")), body, 120000L, 1,
				Map.of("Authorization", "Bearer " + context.get("chat-completion-key")));
		// Any status other than 200, including another 2xx status, is treated as a failure, and
		// the body is included in the message.
		if (resp.statusCode() != 200) {
			throw new Exception("Chat completion failed with status " + resp.statusCode() + ": " + resp.body());
		}
		String answer = new JSONObject(resp.body()).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");

		GJaxbPredictResponse res = new GJaxbPredictResponse();
		res.setPredictOutputs(new GJaxbPredictResponse.PredictOutputs());
		// Case and surrounding whitespace are ignored, so " None\n" counts, and the raw answer is
		// stored as the none result.
		if (answer.trim().equalsIgnoreCase("none")) {
			res.getPredictOutputs().setNonePredictionResult(answer);
			return res;
		}
		// the JSON object, without any text or code fence around it
		JSONObject json = new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1));
		// parentActuality must exist and hold a JSON node. When it is absent, findProperty returns
		// null and this line throws NullPointerException.
		GJaxbNode parent = JSONJAXBContext.getInstance().unmarshall(GenericModelHelper.findProperty("parentActuality", properties).getValue(), GJaxbNode.class);

		GJaxbNode node = new GJaxbNode();
		node.setId(predictionId);
		// The prediction inherits the parent actuality's type, while its id is the caller's
		// predictionId.
		node.setType(parent.getType());
		node.getProperty().add(GenericModelHelper.createProperty("name", json.getString("name")));
		// optString gives "" when the description is missing, while a missing name has already
		// made getString throw JSONException.
		node.getProperty().add(GenericModelHelper.createProperty("description", json.optString("description")));
		// Without a position, the node has no geolocation element at all rather than an empty one.
		if (position != null) {
			GJaxbNode.Geolocation.ItemView view = new GJaxbNode.Geolocation.ItemView();
			view.setPoint(position);
			node.setGeolocation(new GJaxbNode.Geolocation());
			node.getGeolocation().getItemView().add(view);
		}
		GJaxbGenericModel model = new GJaxbGenericModel();
		model.getNode().add(node);
		// Each asset is also added as a node, so every edge points inside the model. Edge ids are
		// "edge_<predictionId>_<assetId>", for example "p1" and "a7" give "edge_p1_a7", and they
		// stay unique only while asset ids are unique.
		for (GJaxbNode asset : impactedAssets) {
			model.getNode().add(asset);
			GJaxbEdge edge = new GJaxbEdge();
			edge.setId("edge_" + predictionId + "_" + asset.getId());
			edge.setType(GenericModelHelper.collab("Impacts"));
			// The edges run from the prediction to the asset, holding the node objects themselves.
			edge.setSource(node);
			edge.setTarget(asset);
			model.getEdge().add(edge);
		}
		res.getPredictOutputs().setGenericModel(model);
		return res;
	}

	/** The values of one column of the table held as JSON text by the named property. */
	private static List<String> column(List<GJaxbProperty> properties, String table, String column) {
		List<String> values = new ArrayList<>();
		GJaxbProperty p = GenericModelHelper.findProperty(table, properties);
		if (p != null) {
			// The property value must be a JSON array of objects. One value is added per row, null
			// where the row lacks the column, so the result keeps the row count. A missing table
			// property gives an empty list.
			for (List<GJaxbProperty> row : GenericModelHelper.convertJSONArrayToTable(new JSONArray(p.getValue()))) {
				GJaxbProperty cell = GenericModelHelper.findProperty(column, row);
				values.add(cell == null ? null : cell.getValue());
			}
		}
		return values;
	}
}
