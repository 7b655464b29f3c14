/*
 * Holds a validated, immutable view of player counts, version strings and running challenges, and
 * derives changed copies of it. Every instance, including EMPTY and the results of both
 * with-methods, passes through the compact constructor, so the count and non-blank rules hold for
 * all of them. withCurrentChallenge sets the version id and the challenge list together, keeping
 * at most one ActiveChallenge.
 */
package de.galriren.adventure.cloud;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Point-in-time Cloud state of the server. */
public record CloudServerSnapshot(
        Instant capturedAt,
        int onlinePlayers,
        int maximumPlayers,
        String serverName,
        String pluginVersion,
        String minecraftVersion,
        String edition,
        Optional<String> currentChallengeVersionId,
        List<ActiveChallenge> activeChallenges) {

    /**
     * Starting value with no players, the epoch as capture time, no current version and no active
     * challenges; 0 of 0 players passes the count check.
     */
    public static final CloudServerSnapshot EMPTY = new CloudServerSnapshot(
            Instant.EPOCH,
            0,
            0,
            "Quickly Server",
            "unknown",
            "unknown",
            "unknown",
            Optional.empty(),
            List.of());

    /**
     * Delegates with Optional.empty() for the version id, so the same validation runs.
     */
    public CloudServerSnapshot(
            Instant capturedAt,
            int onlinePlayers,
            int maximumPlayers,
            String serverName,
            String pluginVersion,
            String minecraftVersion,
            String edition,
            List<ActiveChallenge> activeChallenges) {
        this(
                capturedAt,
                onlinePlayers,
                maximumPlayers,
                serverName,
                pluginVersion,
                minecraftVersion,
                edition,
                Optional.empty(),
                activeChallenges);
    }

    public CloudServerSnapshot {
        capturedAt = Objects.requireNonNull(capturedAt, "capturedAt");
        // Online may not exceed maximum: 3 of 10 and 0 of 0 pass, while 5 of 3 or any negative
        // count throws.
        if (onlinePlayers < 0 || maximumPlayers < 0 || onlinePlayers > maximumPlayers) {
            throw new IllegalArgumentException("invalid player counts");
        }
        serverName = nonBlank(serverName, "serverName");
        pluginVersion = nonBlank(pluginVersion, "pluginVersion");
        minecraftVersion = nonBlank(minecraftVersion, "minecraftVersion");
        edition = nonBlank(edition, "edition");
        currentChallengeVersionId = Objects.requireNonNull(currentChallengeVersionId, "currentChallengeVersionId");
        // List.copyOf gives an unmodifiable copy and throws on null elements, so later changes to
        // the caller's list do not reach the snapshot.
        activeChallenges = List.copyOf(Objects.requireNonNull(activeChallenges, "activeChallenges"));
    }

    /**
     * Replaces only the version id and keeps activeChallenges as they are, unlike
     * withCurrentChallenge.
     */
    public CloudServerSnapshot withCurrentChallengeVersionId(Optional<String> value) {
        return new CloudServerSnapshot(
                capturedAt,
                onlinePlayers,
                maximumPlayers,
                serverName,
                pluginVersion,
                minecraftVersion,
                edition,
                value,
                activeChallenges);
    }

    public CloudServerSnapshot withCurrentChallenge(
            Optional<String> versionId,
            Optional<ActiveChallenge> activeChallenge) {
        // Both present or both empty: an id without a run, or a run without an id, throws. On
        // success the list is empty or holds just that run, and earlier entries are dropped.
        if (versionId.isPresent() != activeChallenge.isPresent()) {
            throw new IllegalArgumentException(
                    "current challenge version and run must be set together");
        }
        return new CloudServerSnapshot(
                capturedAt,
                onlinePlayers,
                maximumPlayers,
                serverName,
                pluginVersion,
                minecraftVersion,
                edition,
                versionId,
                activeChallenge.stream().toList());
    }

    public record ActiveChallenge(
            UUID playerUuid,
            String challengeId,
            int revision,
            long startedAtEpochMillis,
            long remainingMillis) {
        public ActiveChallenge(
                UUID playerUuid,
                String challengeId,
                int revision,
                long startedAtEpochMillis) {
            // Supplies -1 for remainingMillis, the lowest value the compact constructor accepts.
            this(playerUuid, challengeId, revision, startedAtEpochMillis, -1L);
        }

        public ActiveChallenge {
            Objects.requireNonNull(playerUuid, "playerUuid");
            challengeId = nonBlank(challengeId, "challengeId");
            // A revision of 0 throws, as does a start time before the epoch or remainingMillis
            // below -1.
            if (revision < 1 || startedAtEpochMillis < 0 || remainingMillis < -1) {
                throw new IllegalArgumentException("invalid active challenge");
            }
        }
    }

    /**
     * Null throws NullPointerException naming the field; a whitespace-only value throws
     * IllegalArgumentException.
     */
    private static String nonBlank(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return value;
    }
}
