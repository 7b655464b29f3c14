/*
 * Checks a loaded descriptor against a package's real challenge count, throwing
 * EditionDescriptorException on a null descriptor, a count mismatch or any nonzero expectedPaths.
 */
package de.galriren.adventure.edition;

/**
 * Verifies that packaged challenge inventory matches a validated descriptor.
 */
public final class EditionContentVerifier {
	private EditionContentVerifier() {}

	public static void verify(EditionDescriptor descriptor, int challengeCount) {
		if (descriptor == null) throw new EditionDescriptorException("edition descriptor must not be null");
		// For example, a COMPLETE descriptor expecting 40 with 38 found fails as "COMPLETE package
		// declares 40 challenges but contains 38".
		if (challengeCount != descriptor.expectedChallenges()) throw new EditionDescriptorException(
			descriptor.edition()
				+ " package declares "
				+ descriptor.expectedChallenges()
				+ " challenges but contains "
				+ challengeCount
		);
		if (descriptor.expectedPaths() != 0) throw new EditionDescriptorException(
			descriptor.edition()
				+ " package declares "
				+ descriptor.expectedPaths()
				+ " removed activity paths; expected 0"
		);
	}
}
