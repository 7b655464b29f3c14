/*
 * Carries the cloud connection state reported for this server: a mode, optional identifiers and
 * times, and two result counters. The compact constructor rejects null Optionals and negative
 * counters, so an absent value is Optional.empty() and counts are zero or more.
 */
package de.galriren.adventure.cloud;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

public record CloudStatus(
        Mode mode,
        Optional<String> serverId,
        Optional<Instant> linkCodeExpiresAt,
        Optional<Instant> lastSuccessfulSync,
        Optional<String> lastErrorCode,
        Optional<Instant> nextRetryAt,
        int queuedResults,
        int failedResults) {
    public CloudStatus {
        mode = Objects.requireNonNull(mode, "mode");
        serverId = Objects.requireNonNull(serverId, "serverId");
        linkCodeExpiresAt = Objects.requireNonNull(linkCodeExpiresAt, "linkCodeExpiresAt");
        lastSuccessfulSync = Objects.requireNonNull(lastSuccessfulSync, "lastSuccessfulSync");
        lastErrorCode = Objects.requireNonNull(lastErrorCode, "lastErrorCode");
        nextRetryAt = Objects.requireNonNull(nextRetryAt, "nextRetryAt");
        if (queuedResults < 0) {
            throw new IllegalArgumentException("queuedResults must not be negative");
        }
        if (failedResults < 0) {
            throw new IllegalArgumentException("failedResults must not be negative");
        }
    }

    /**
     * The constructor accepts any mode with any mix of present and empty Optionals; no combination
     * is checked.
     */
    public enum Mode {
        NOT_CONFIGURED,
        DISABLED,
        UNLINKED,
        LINKING,
        LINKED,
        OFFLINE,
        STOPPED
    }
}
