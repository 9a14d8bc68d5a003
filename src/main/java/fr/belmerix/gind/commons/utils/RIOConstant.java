package fr.belmerix.gind.commons.utils;

/**
 * Shared constants.
 */
public final class RIOConstant {

	/** Resources folder, relative to the working directory. */
	public static final String RESOURCES_FOLDER = "resources";

	private RIOConstant() {
	}
}
