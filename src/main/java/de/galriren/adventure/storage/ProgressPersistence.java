/*
 * Contract for loading and saving every player's profile keyed by UUID; either direction may throw
 * IOException.
 */
package de.galriren.adventure.storage;

import de.galriren.adventure.engine.PlayerProfile;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public interface ProgressPersistence {
    Map<UUID, PlayerProfile> load() throws IOException;

    void save(Map<UUID, PlayerProfile> profiles) throws IOException;
}
