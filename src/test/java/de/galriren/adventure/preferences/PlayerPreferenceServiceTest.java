package de.galriren.adventure.preferences;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PlayerPreferenceServiceTest {
    @Test
    void preferencesPersistPerPlayer(@TempDir Path folder) throws Exception {
        UUID alex = new UUID(0, 1);
        UUID bea = new UUID(0, 2);
        PlayerDisplayPreferences chosen = new PlayerDisplayPreferences(false, true, false, Optional.of("en"));
        new PlayerPreferenceService(folder).save(alex, chosen);

        PlayerPreferenceService restarted = new PlayerPreferenceService(folder);
        // A new service reads nothing from disk until load, so it returns defaults before that.
        assertEquals(PlayerDisplayPreferences.defaults(), restarted.preferences(alex));
        restarted.load(alex);
        restarted.load(bea);

        assertEquals(chosen, restarted.preferences(alex));
        // A player with no saved file gets defaults after load.
        assertEquals(PlayerDisplayPreferences.defaults(), restarted.preferences(bea));
    }
}
