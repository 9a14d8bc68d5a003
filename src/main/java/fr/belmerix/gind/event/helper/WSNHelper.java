/*
 * Converts between a WS-Notification Notify and a plain DOM message document, in both directions,
 * through one stateless shared instance. createNotify wraps a document's root element with a
 * topic, and getFirstMessageInNotification copies the first message back into a fresh document
 * from DOMUtil.
 */
package fr.belmerix.gind.event.helper;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotificationMessageHolderType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Builds and reads WS-Notification messages.
 */
public final class WSNHelper {

	private static final WSNHelper INSTANCE = new WSNHelper();

	private WSNHelper() {
	}

	public static WSNHelper getInstance() {
		return INSTANCE;
	}

	/** The first notification message's content, as the root of a new document. */
	public Document getFirstMessageInNotification(GJaxbNotify notify) throws ParserConfigurationException {
		Document doc = DOMUtil.getInstance().newDocument();
		// A deep importNode copies the whole message subtree, since a node from another document
		// cannot be appended directly. A Notify with no message throws IndexOutOfBoundsException
		// at get(0).
		doc.appendChild(doc.importNode(notify.getNotificationMessage().get(0).getMessage().getAny(), true));
		return doc;
	}

	/** A Notify with one message on the topic. */
	public GJaxbNotify createNotify(Document message, QName topic) {
		GJaxbNotificationMessageHolderType holder = new GJaxbNotificationMessageHolderType();
		holder.setTopic(topic);
		holder.setMessage(new GJaxbNotificationMessageHolderType.Message());
		// Only the document element is carried, so nodes outside it, such as processing
		// instructions before the root, are dropped.
		holder.getMessage().setAny(message.getDocumentElement());
		GJaxbNotify notify = new GJaxbNotify();
		notify.getNotificationMessage().add(holder);
		return notify;
	}
}
