/*
 * Base for interpretors that turn node and edge events of a generic model into actions inside a
 * named collaboration and knowledge space. Subclasses supply the six add, update and remove
 * operations and the concept they handle. The two governance clients and the context map are
 * injected through setters before any operation runs, and nothing here checks that they were set.
 */
package fr.belmerix.gind.io.interpretation.engine.interpretor;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

import java.util.Map;

import javax.xml.namespace.QName;

public abstract class AbstractConceptInterpretor {

	/**
	 * Shared with subclasses; it is null until setContext stores the caller's map reference.
	 */
	protected Map<String, Object> context = null;

	/**
	 * Clients
	 */
	private ModelsGov modelsClient = null;
	private CoreGov coreClient = null;

	
	public abstract QName getConcept();
	public abstract void addNode(GJaxbNode nodeModel, String relatedId, String collaborationName,
			String knowledgeSpaceName,Map<QName, String> eventContext) throws Exception;
	public abstract void updateNode(GJaxbNode node, String relatedId, String collaborationName, String knowledgeSpaceName,
			Map<QName, String> eventContext) throws Exception;
	public abstract void removeNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName,
			Map<QName, String> eventContext) throws Exception;
	public abstract void addEdge(GJaxbEdge edge, String relatedId, String targetId, String collaborationName,
			String knowledgeSpaceName, Map<QName, String> eventContext) throws Exception;
	public abstract void updateEdge(GJaxbEdge edge, String relatedId, String targetId, String collaborationName,
			String knowledgeSpaceName, Map<QName, String> eventContext) throws Exception;
	public abstract void removeEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName,
			Map<QName, String> eventContext) throws Exception;

	
	public ModelsGov getModelsClient() {
		return modelsClient;
	}

	public void setModelsClient(ModelsGov modelsClient) {
		this.modelsClient = modelsClient;
	}

	public CoreGov getCoreClient() {
		return coreClient;
	}

	public void setCoreClient(CoreGov coreClient) {
		this.coreClient = coreClient;
	}

	
	/**
	 * The base version accepts any object, null included, so only an override can make an
	 * interpretor decline an element.
	 */
	public boolean isAbleToInterpret(AbstractJaxbObject nodeOrEdge) {
		return true;
	}

	/**
	 * Declared to throw so that overriding versions may fail; this version only stores the
	 * reference.
	 */
	public void setContext(Map<String, Object> context) throws Exception {
		this.context = context;
	}

}
