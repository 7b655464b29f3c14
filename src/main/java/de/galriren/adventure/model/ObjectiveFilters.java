/*
 * Conditions that objective progress must meet: allowed play modes and worlds, block origin,
 * denied spawn reasons, killer credit and an optional per-minute cap. Every component must be
 * non-null, and the three sets are copied unmodifiably, which also rejects null elements.
 */
package de.galriren.adventure.model;

import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;

public record ObjectiveFilters(
        Set<PlayMode> gameModes,
        Set<String> worlds,
        BlockOrigin blockOrigin,
        Set<String> deniedSpawnReasons,
        KillerCredit killerCredit,
        OptionalInt perMinuteCap
) {
    public ObjectiveFilters {
        gameModes = Set.copyOf(Objects.requireNonNull(gameModes, "gameModes"));
        worlds = Set.copyOf(Objects.requireNonNull(worlds, "worlds"));
        blockOrigin = Objects.requireNonNull(blockOrigin, "blockOrigin");
        deniedSpawnReasons = Set.copyOf(Objects.requireNonNull(deniedSpawnReasons, "deniedSpawnReasons"));
        killerCredit = Objects.requireNonNull(killerCredit, "killerCredit");
        perMinuteCap = Objects.requireNonNull(perMinuteCap, "perMinuteCap");
    }

    /**
     * The defaults allow only survival mode, any block origin and direct or projectile kills. They
     * leave the world and denied-reason sets empty and set no cap.
     */
    public static ObjectiveFilters defaults() {
        return new ObjectiveFilters(Set.of(PlayMode.SURVIVAL), Set.of(), BlockOrigin.ANY, Set.of(), KillerCredit.DIRECT_OR_PROJECTILE, OptionalInt.empty());
    }
}
