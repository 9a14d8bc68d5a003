package fr.belmerix.gind.commons.utils.regexp;

/**
 * Regular expression helpers.
 */
public final class RegExpHelper {

	private RegExpHelper() {
	}

	/**
	 * The name with every character that is not a letter, a digit or '_' replaced by '_'.
	 */
	public static String toRegexFriendlyName(String name) {
		return name == null ? null : name.replaceAll("[^\\p{L}\\p{Nd}_]", "_");
	}
}
