package fr.belmerix.gind.marshaller;

import jakarta.xml.bind.annotation.XmlTransient;

/**
 * Superclass of every class generated from the schemas, so that events, nodes and edges can be
 * handled through one type.
 */
@XmlTransient
public abstract class AbstractJaxbObject {
}
