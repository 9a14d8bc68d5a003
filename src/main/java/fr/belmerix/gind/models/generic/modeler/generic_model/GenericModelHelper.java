/*
 * Static helpers for generic models. They read and set named properties, convert between JSON
 * arrays and tables of properties, build QNames in the core and collaborative namespaces, filter
 * nodes and edges by type, and remove duplicates by id. A table is a list of rows, and each row is
 * a list of properties keyed by column name.
 */
package fr.belmerix.gind.models.generic.modeler.generic_model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

/**
 * Helpers over generic model nodes, edges and properties.
 */
public class GenericModelHelper {

	public static final String COLLAB_NS = "http://fr.belmerix.gind/collaborative-model";
	public static final String CORE_NS = "http://fr.belmerix.gind/core-model";

	public static String getName(GJaxbNode node) {
		// Null both when no "name" property exists and when its value is null.
		GJaxbProperty p = findProperty("name", node.getProperty());
		return p == null ? null : p.getValue();
	}

	public static void setName(GJaxbNode node, String name) {
		GJaxbProperty p = findProperty("name", node.getProperty());
		// Updates the first matching property in place, so this method never gives a node a second
		// "name".
		if (p == null) {
			node.getProperty().add(createProperty("name", name));
		} else {
			p.setValue(name);
		}
	}

	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties) {
		return findProperty(name, properties, false);
	}

	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties, boolean ignoreCase) {
		// A linear scan returns the first match, so later properties with the same name are never
		// found. name must be non-null, and a property with a null name never matches.
		for (GJaxbProperty p : properties) {
			if (ignoreCase ? name.equalsIgnoreCase(p.getName()) : name.equals(p.getName())) {
				return p;
			}
		}
		return null;
	}

	/** Each row is a JSON object column -> value; a nested array or object becomes its JSON text. */
	public static List<List<GJaxbProperty>> convertJSONArrayToTable(JSONArray array) {
		List<List<GJaxbProperty>> table = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject row = array.getJSONObject(i);
			List<GJaxbProperty> props = new ArrayList<>();
			// org.json's JSONObject does not keep the source key order, so a row's columns may
			// come out in a different order than in the JSON text.
			for (String key : row.keySet()) {
				Object v = row.get(key);
				// JSON null becomes a null value, and numbers, booleans and nested values become
				// their text, for example {"n":3} gives n = "3".
				props.add(createProperty(key, JSONObject.NULL.equals(v) ? null : v.toString()));
			}
			table.add(props);
		}
		return table;
	}

	public static JSONArray convertTableToJSONArray(List<List<GJaxbProperty>> table) {
		JSONArray array = new JSONArray();
		for (List<GJaxbProperty> props : table) {
			JSONObject row = new JSONObject();
			for (GJaxbProperty p : props) {
				// Every value is written back as a string, so a round trip turns 3 into "3". A
				// null value becomes JSON null rather than a missing key.
				row.put(p.getName(), p.getValue() == null ? JSONObject.NULL : p.getValue());
			}
			array.put(row);
		}
		return array;
	}

	public static QName collab(String concept) {
		return new QName(COLLAB_NS, concept);
	}

	public static QName core(String concept) {
		return new QName(CORE_NS, concept);
	}

	public static List<GJaxbNode> findNodesByType(QName type, List<GJaxbNode> nodes) {
		// Calling equals on the type tolerates nodes with a null type, which simply do not match.
		// The result is a new list, and the input is unchanged.
		return nodes.stream().filter(n -> type.equals(n.getType())).collect(Collectors.toList());
	}

	public static List<GJaxbEdge> findEdgesByType(QName type, List<GJaxbEdge> edges) {
		return edges.stream().filter(e -> type.equals(e.getType())).collect(Collectors.toList());
	}

	public static void deleteDuplicateNodes(List<GJaxbNode> nodes) {
		Set<String> ids = new HashSet<>();
		// Keeps the first occurrence of each id in list order and removes later ones in place, so
		// the list must be modifiable. Null ids count as one id as well.
		nodes.removeIf(n -> !ids.add(n.getId()));
	}

	public static void deleteDuplicateEdges(List<GJaxbEdge> edges) {
		Set<String> ids = new HashSet<>();
		edges.removeIf(e -> !ids.add(e.getId()));
	}

	public static GJaxbProperty createProperty(String name, String value) {
		GJaxbProperty p = new GJaxbProperty();
		p.setName(name);
		p.setValue(value);
		return p;
	}
}
