/*
 * Holds one player's challenge result as sent to the Cloud API and checks every field against
 * fixed limits on construction, throwing IllegalArgumentException or NullPointerException on a
 * violation. A shorter constructor fills in defaults, and withSequence rebuilds the record with a
 * new sequence, rerunning the same validation.
 */
package de.galriren.adventure.cloud;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

/** Validated result event for the Cloud API. */
public record CloudResult(
        UUID resultId,
        String serverId,
        long sequence,
        String challengeVersionId,
        String challengeId,
        int challengeRevision,
        UUID playerUuid,
        Optional<UUID> scheduledEventId,
        Optional<String> participantDisplayName,
        Outcome outcome,
        int score,
        OptionalLong durationMillis,
        String result,
        Instant timestamp
) {
    /**
     * One 365-day year in milliseconds, 31,536,000,000.
     */
    private static final long MAX_DURATION_MILLIS = 365L * 24L * 60L * 60L * 1_000L;

    public CloudResult {
        Objects.requireNonNull(resultId, "resultId");
        serverId = nonBlank(serverId, "serverId");
        if (serverId.length() > 128) throw new IllegalArgumentException("serverId is too long");
        // Held as a long but limited to 0 through Integer.MAX_VALUE, the range the API accepts.
        if (sequence < 0 || sequence > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("sequence is outside the API contract");
        }
        challengeVersionId = nonBlank(challengeVersionId, "challengeVersionId");
        // Parsed only to prove the text is a UUID; the string itself is kept unchanged.
        UUID.fromString(challengeVersionId);
        challengeId = nonBlank(challengeId, "challengeId");
        // Lengths are counted in UTF-16 chars via String.length, not in code points.
        if (challengeId.length() > 192) throw new IllegalArgumentException("challengeId is too long");
        if (challengeRevision < 1) throw new IllegalArgumentException("challengeRevision must be positive");
        Objects.requireNonNull(playerUuid, "playerUuid");
        scheduledEventId = Objects.requireNonNull(scheduledEventId, "scheduledEventId");
        // A present name is trimmed and must then be 1 to 50 chars with no ISO control characters;
        // an empty Optional passes through.
        participantDisplayName = Objects.requireNonNull(participantDisplayName, "participantDisplayName")
                .map(CloudResult::normalizeDisplayName);
        Objects.requireNonNull(outcome, "outcome");
        if (score < -1_000_000_000 || score > 1_000_000_000) {
            throw new IllegalArgumentException("score is outside the API contract");
        }
        Objects.requireNonNull(durationMillis, "durationMillis");
        if (durationMillis.isPresent() && (durationMillis.getAsLong() < 0
                || durationMillis.getAsLong() > MAX_DURATION_MILLIS)) {
            throw new IllegalArgumentException("durationMillis is outside the API contract");
        }
        // A null result text becomes the empty string before the 200-char limit is checked.
        result = Objects.requireNonNullElse(result, "");
        if (result.length() > 200) throw new IllegalArgumentException("result is too long");
        Objects.requireNonNull(timestamp, "timestamp");
    }

    public CloudResult(UUID resultId, String serverId, long sequence, String challengeVersionId,
                       String challengeId, int challengeRevision, UUID playerUuid, Outcome outcome,
                       OptionalLong durationMillis, String result, Instant timestamp) {
        // No scheduled event and no display name; the score comes from the outcome, 1 for WIN and
        // 0 for LOSS or CANCELLED.
        this(resultId, serverId, sequence, challengeVersionId, challengeId, challengeRevision, playerUuid,
                Optional.empty(), Optional.empty(), outcome, outcome == Outcome.WIN ? 1 : 0,
                durationMillis, result, timestamp);
    }

    public CloudResult withSequence(long value) {
        // All other fields are reused and revalidated, and the already trimmed display name passes
        // normalization unchanged.
        return new CloudResult(resultId, serverId, value, challengeVersionId, challengeId,
                challengeRevision, playerUuid, scheduledEventId, participantDisplayName, outcome, score,
                durationMillis, result, timestamp);
    }

    public enum Outcome { WIN, LOSS, CANCELLED }

    private static String nonBlank(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank()) throw new IllegalArgumentException(name + " must not be blank");
        return value;
    }

    private static String normalizeDisplayName(String value) {
        // Trimming follows the blank check, so "  Runner " is stored as "Runner" and a name of
        // only spaces is rejected.
        String normalized = nonBlank(value, "participantDisplayName").trim();
        if (normalized.length() > 50 || normalized.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("participantDisplayName is outside the API contract");
        }
        return normalized;
    }
}
