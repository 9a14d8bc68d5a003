/*
 * Wraps concept QNames in backquotes for use as Cypher labels, because QName.toString gives
 * "{namespace}local", and its braces and punctuation need quoting.
 */
package fr.belmerix.gind.gov.core.client.util;

import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

/**
 * Back-quoted Cypher labels of the concepts, e.g. `{http://fr.belmerix.gind/core-model}Sensor`.
 */
public class Neo4JReqConstant {

	public static String core(String concept) {
		return "`" + GenericModelHelper.core(concept) + "`";
	}

	public static String collab(String concept) {
		return "`" + GenericModelHelper.collab(concept) + "`";
	}
}
