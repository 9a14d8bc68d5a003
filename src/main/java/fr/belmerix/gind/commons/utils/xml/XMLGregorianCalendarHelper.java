/*
 * Creates XML Schema date-time values for the current moment through one DatatypeFactory, built
 * when the class loads.
 */
package fr.belmerix.gind.commons.utils.xml;

import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Creates XML calendars.
 */
public final class XMLGregorianCalendarHelper {

	private static final XMLGregorianCalendarHelper INSTANCE = new XMLGregorianCalendarHelper();

	private final DatatypeFactory factory;

	private XMLGregorianCalendarHelper() {
		try {
			factory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			// Turned into an unchecked exception because a static initializer cannot throw a
			// checked one, so a failure shows up as an error the first time the class is used.
			throw new IllegalStateException(e);
		}
	}

	public static XMLGregorianCalendarHelper getInstance() {
		return INSTANCE;
	}

	/** Now, in the default time zone. */
	public XMLGregorianCalendar getNewCalendar() {
		// A new GregorianCalendar holds the current time in the default time zone, and the result
		// carries that zone's offset.
		return factory.newXMLGregorianCalendar(new GregorianCalendar());
	}
}
