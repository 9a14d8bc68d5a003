/*
 * Looks up nodes and edges of one generic model by scanning its lists on each call, with no index
 * or cache. Nodes are found by id, and edges are matched by comparing the ids of their source or
 * target with the node's id, so edges without that end are skipped.
 */
package fr.belmerix.gind.models.generic.modeler.generic_model;

import java.util.List;
import java.util.stream.Collectors;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

/**
 * Navigation in one generic model: nodes by id, edges into and out of a node.
 */
public class GenericModelManager {

	private final GJaxbGenericModel model;

	public GenericModelManager(GJaxbGenericModel model) {
		this.model = model;
	}

	public GJaxbNode getNodeById(String id) {
		// A null id throws NullPointerException once the model has a node, since equals is called
		// on id; an unknown id gives null.
		return model.getNode().stream().filter(n -> id.equals(n.getId())).findFirst().orElse(null);
	}

	public List<GJaxbEdge> findInputEdgesOfNode(GJaxbNode node) {
		return model.getEdge().stream().filter(e -> e.getTarget() != null && node.getId().equals(e.getTarget().getId())).collect(Collectors.toList());
	}

	public List<GJaxbEdge> findOutputEdgesOfNode(GJaxbNode node) {
		return model.getEdge().stream().filter(e -> e.getSource() != null && node.getId().equals(e.getSource().getId())).collect(Collectors.toList());
	}
}
