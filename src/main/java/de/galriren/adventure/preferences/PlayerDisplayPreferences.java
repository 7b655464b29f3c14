package de.galriren.adventure.preferences;

import java.util.Objects;
import java.util.Optional;

/**
 * Persoenliche Anzeige-Schalter eines Spielers. Ein leerer Sprachwert bedeutet: die
 * Server-Standardsprache gilt.
 */
public record PlayerDisplayPreferences(
        boolean bossbarEnabled,
        boolean actionbarEnabled,
        boolean soundsEnabled,
        Optional<String> language
) {
    public PlayerDisplayPreferences {
        // Null is rejected, so language() is always an Optional. An empty Optional means the
        // server default.
        language = Objects.requireNonNull(language, "language");
    }

    /** Everything on, and the server's language. */
    public static PlayerDisplayPreferences defaults() {
        return new PlayerDisplayPreferences(true, true, true, Optional.empty());
    }
}
