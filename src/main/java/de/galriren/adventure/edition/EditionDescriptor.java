/*
 * Parses and validates the four-key edition descriptor. The ClassLoader overload opens the
 * resource and hands it to the InputStream overload. That overload reads the text as strict UTF-8
 * into a Properties subclass that rejects duplicate keys. fromProperties then checks the key set,
 * parses each value and calls the compact constructor, which re-checks the edition, the display
 * name and both counts. Read, decoding, syntax and validation failures are all reported as
 * EditionDescriptorException.
 */
package de.galriren.adventure.edition;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Strict descriptor for package editions.
 *
 * <p>The resource must contain exactly four keys:
 * {@code edition}, {@code display-name}, {@code expected-challenges}, and
 * {@code expected-paths}. This record validates the descriptor in isolation;
 * use {@link EditionContentVerifier} to compare its expectations with the
 * actual challenge count of a package.
 */
public record EditionDescriptor(Edition edition, String displayName, int expectedChallenges, int expectedPaths) {
	/**
	 * Resource name used by load(ClassLoader) and in the load and parse error messages.
	 */
	public static final String RESOURCE_NAME = "quickly-edition.properties";

	private static final String EDITION_KEY = "edition";
	private static final String DISPLAY_NAME_KEY = "display-name";
	private static final String EXPECTED_CHALLENGES_KEY = "expected-challenges";
	private static final String EXPECTED_PATHS_KEY = "expected-paths";
	private static final Set<String> EXPECTED_KEYS = Set.of(
		EDITION_KEY,
		DISPLAY_NAME_KEY,
		EXPECTED_CHALLENGES_KEY,
		EXPECTED_PATHS_KEY
	);
	/**
	 * Digits only, with no sign and no leading zeros: "0" and "42" match, while "007", "+5" and
	 * "4_2" do not.
	 */
	private static final Pattern UNSIGNED_DECIMAL = Pattern.compile("0|[1-9][0-9]*");

	/**
	 * Runs for direct construction as well as for loaded descriptors, so the same rules hold
	 * either way; displayName is reassigned to its validated value.
	 */
	public EditionDescriptor {
		if (edition == null) throw new EditionDescriptorException("edition must not be null");
		displayName = validateDisplayName(displayName);
		if (expectedChallenges < 0) throw new EditionDescriptorException("expectedChallenges must be non-negative");
		if (expectedPaths < 0) throw new EditionDescriptorException("expectedPaths must be non-negative");
	}

	/** Reads and validates a descriptor from a strict UTF-8 properties stream. */
	public static EditionDescriptor load(InputStream input) {
		if (input == null) throw new EditionDescriptorException("edition descriptor input stream must not be null");
		StrictProperties properties = new StrictProperties();
		// REPORT makes malformed or unmappable bytes raise an IOException from load instead of
		// being silently replaced.
		CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
			.onMalformedInput(CodingErrorAction.REPORT)
			.onUnmappableCharacter(CodingErrorAction.REPORT);
		try {
			properties.load(new InputStreamReader(input, decoder));
		} catch (EditionDescriptorException exception) {
			throw exception;
		} catch (IllegalArgumentException exception) {
			throw new EditionDescriptorException(
				"invalid Java properties syntax in '" + RESOURCE_NAME + "': " + exception.getMessage(),
				exception
			);
		} catch (IOException exception) {
			throw new EditionDescriptorException(
				"could not read '" + RESOURCE_NAME + "' as strict UTF-8: " + exception.getMessage(),
				exception
			);
		}
		return fromProperties(properties);
	}

	/** Loads {@value #RESOURCE_NAME} from the given class loader, which must not be null. */
	public static EditionDescriptor load(ClassLoader classLoader) {
		if (classLoader == null) throw new EditionDescriptorException("edition descriptor class loader must not be null");
		// try-with-resources closes the stream after parsing; a null resource is allowed there and
		// is reported on the next line.
		try (InputStream input = classLoader.getResourceAsStream(RESOURCE_NAME)) {
			if (input == null) throw new EditionDescriptorException(
				"required classpath resource '" + RESOURCE_NAME + "' was not found"
			);
			return load(input);
		} catch (EditionDescriptorException exception) {
			throw exception;
		} catch (IOException exception) {
			// Only a failure while closing reaches this catch, because load(InputStream) already
			// wraps its own IOExceptions.
			throw new EditionDescriptorException(
				"could not close classpath resource '" + RESOURCE_NAME + "': " + exception.getMessage(),
				exception
			);
		}
	}

	private static EditionDescriptor fromProperties(Properties properties) {
		// Both problems are reported together in sorted order. For example, keys {edition,
		// display-name, expected-challenges, extra} give "unknown properties [extra]; missing
		// required properties [expected-paths]".
		Set<String> actualKeys = properties.stringPropertyNames();
		TreeSet<String> unknownKeys = new TreeSet<>(actualKeys);
		unknownKeys.removeAll(EXPECTED_KEYS);

		TreeSet<String> missingKeys = new TreeSet<>(EXPECTED_KEYS);
		missingKeys.removeAll(actualKeys);

		if (!unknownKeys.isEmpty() || !missingKeys.isEmpty()) {
			List<String> problems = new ArrayList<>(2);
			if (!unknownKeys.isEmpty()) problems.add("unknown properties " + unknownKeys);
			if (!missingKeys.isEmpty()) problems.add("missing required properties " + missingKeys);
			throw new EditionDescriptorException(
				"invalid '" + RESOURCE_NAME + "': " + String.join("; ", problems)
			);
		}

		// propertyValue only rejects null here; the display name's whitespace and blank checks
		// happen in the constructor.
		return new EditionDescriptor(
			parseEdition(properties.getProperty(EDITION_KEY)),
			propertyValue(properties, DISPLAY_NAME_KEY),
			parseNonNegativeInteger(properties, EXPECTED_CHALLENGES_KEY),
			parseNonNegativeInteger(properties, EXPECTED_PATHS_KEY)
		);
	}

	private static Edition parseEdition(String value) {
		String exactValue = exactPropertyValue(value, EDITION_KEY);
		try {
			// valueOf is case-sensitive, so "community" is rejected.
			return Edition.valueOf(exactValue);
		} catch (IllegalArgumentException exception) {
			throw new EditionDescriptorException(
				"property '" + EDITION_KEY + "' must be exactly COMMUNITY or COMPLETE, but was '" + exactValue + "'",
				exception
			);
		}
	}

	private static int parseNonNegativeInteger(Properties properties, String key) {
		String value = exactPropertyValue(propertyValue(properties, key), key);
		// Checked before the pattern so that "-3" gets a sign-specific message.
		if (value.startsWith("-")) throw new EditionDescriptorException("property '" + key + "' must be non-negative");
		if (!UNSIGNED_DECIMAL.matcher(value).matches()) throw new EditionDescriptorException(
			"property '" + key + "' must be an unsigned base-10 integer, but was '" + value + "'"
		);
		try {
			// Only overflow can fail here, for example "2147483648", one past Integer.MAX_VALUE.
			return Integer.parseInt(value);
		} catch (NumberFormatException exception) {
			throw new EditionDescriptorException(
				"property '" + key + "' exceeds the 32-bit integer range: '" + value + "'",
				exception
			);
		}
	}

	private static String propertyValue(Properties properties, String key) {
		String value = properties.getProperty(key);
		if (value == null) throw new EditionDescriptorException("required property '" + key + "' is missing");
		return value;
	}

	private static String exactPropertyValue(String value, String key) {
		String exact = Objects.requireNonNull(value, key);
		// Properties.load already skips whitespace before a value, so this mainly rejects trailing
		// spaces, as in "12 ".
		if (!exact.equals(exact.strip())) throw new EditionDescriptorException(
			"property '" + key + "' must not contain surrounding whitespace"
		);
		if (exact.isEmpty()) throw new EditionDescriptorException("property '" + key + "' must not be blank");
		return exact;
	}

	private static String validateDisplayName(String value) {
		if (value == null) throw new EditionDescriptorException("displayName must not be null");
		if (!value.equals(value.strip())) {
			throw new EditionDescriptorException("displayName must not contain surrounding whitespace");
		}
		if (value.isEmpty()) throw new EditionDescriptorException("displayName must not be blank");
		return value;
	}

	/** Rejects duplicate keys instead of letting {@link Properties} silently overwrite either value. */
	private static final class StrictProperties extends Properties {
		@Override
		public synchronized Object put(Object key, Object value) {
			// The check runs before storing, so a first value is never overwritten; the exception
			// passes unwrapped through load(InputStream).
			if (containsKey(key)) throw new EditionDescriptorException(
				"duplicate property '" + key + "' in '" + RESOURCE_NAME + "'"
			);
			return super.put(key, value);
		}
	}
}
