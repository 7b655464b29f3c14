package de.galriren.adventure.edition;

/** Package editions named by the edition descriptor. */
public enum Edition {
	/**
	 * Descriptor values must match these constant names exactly, upper case included.
	 */
	COMMUNITY,
	COMPLETE
}
