/*
 * Turns a player's stored language preference into a SystemLocale, or returns one fallback locale
 * built once from the server default when the preference holds no language.
 */
package de.galriren.adventure.paper;

import de.galriren.adventure.preferences.PlayerPreferenceView;

import java.util.Objects;
import java.util.UUID;

/** Die Sprache, die ein Spieler gewaehlt hat, sonst die Server-Standardsprache. */
public final class PlayerLocaleResolver {
    private final PlayerPreferenceView preferences;
    private final SystemLocale fallback;

    public PlayerLocaleResolver(PlayerPreferenceView preferences, String fallback) {
        this.preferences = Objects.requireNonNull(preferences, "preferences");
        this.fallback = new SystemLocale(fallback);
    }

    public SystemLocale forPlayer(UUID playerId) {
        // A stored "en-US" gives English and any other value German; an empty language yields the
        // shared fallback instance.
        return preferences.preferences(playerId).language().map(SystemLocale::new).orElse(fallback);
    }

    public SystemLocale fallback() {
        return fallback;
    }
}
