package fr.belmerix.gind.gov.core.client.util;

/**
 * Ids under which the governance stores nodes: the same model id in two collaborations or
 * knowledge spaces gives two different stored ids.
 */
public class Neo4JId {

	public static String createIdUsingCollaboration(String id, String collaborationName, String knowledgeSpaceName) {
		return id + "__" + collaborationName + "__" + knowledgeSpaceName;
	}
}
