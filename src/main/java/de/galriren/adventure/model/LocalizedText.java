/*
 * Holds translations keyed by locale string in an unmodifiable copy, and looks them up by locale.
 */
package de.galriren.adventure.model;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public record LocalizedText(Map<String, Translation> translations) {
    public LocalizedText {
        translations = Map.copyOf(Objects.requireNonNull(translations, "translations"));
    }

    /**
     * Lookup is by exact key with no fallback to a default locale, so a missing locale gives an
     * empty result.
     */
    public Optional<Translation> find(String locale) {
        return Optional.ofNullable(translations.get(locale));
    }
}
