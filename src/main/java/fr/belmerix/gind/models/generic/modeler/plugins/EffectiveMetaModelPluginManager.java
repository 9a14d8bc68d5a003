package fr.belmerix.gind.models.generic.modeler.plugins;

import javax.xml.namespace.QName;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

/**
 * Concept inheritance without a meta-model: a node inherits only its own type.
 */
public class EffectiveMetaModelPluginManager {

	private static final EffectiveMetaModelPluginManager INSTANCE = new EffectiveMetaModelPluginManager();

	public static EffectiveMetaModelPluginManager getInstance() {
		return INSTANCE;
	}

	public boolean inherit(GJaxbNode node, QName concept) {
		return concept.equals(node.getType());
	}
}
