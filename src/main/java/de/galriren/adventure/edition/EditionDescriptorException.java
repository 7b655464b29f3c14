/*
 * Unchecked error for descriptor and challenge-count checks; as an IllegalArgumentException
 * subclass, catch blocks must list it before that parent.
 */
package de.galriren.adventure.edition;

/** Descriptor or content-count validation error. */
public final class EditionDescriptorException extends IllegalArgumentException {
	public EditionDescriptorException(String message) {
		super(message);
	}

	public EditionDescriptorException(String message, Throwable cause) {
		super(message, cause);
	}
}
