package de.galriren.adventure.preferences;

import java.util.UUID;

/** Lesender Zugriff auf die persoenlichen Anzeige-Schalter. */
public interface PlayerPreferenceView {
    PlayerDisplayPreferences preferences(UUID playerId);

    /** Every player gets the defaults: all displays on, server language. */
    static PlayerPreferenceView allEnabled() {
        // The id is ignored, so every id, null included, gets the same defaults.
        return playerId -> PlayerDisplayPreferences.defaults();
    }
}
