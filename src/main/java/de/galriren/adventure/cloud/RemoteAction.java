/*
 * Describes one action sent to this server and validates it at construction: id, serverId and
 * nonce must be non-blank, the type, player UUID, times and minimum-version Optional non-null,
 * while the three content strings may be left unset. resolved fills in the challenge content
 * fields, and targetsAllOnlinePlayers tells whether playerUuid is the server-wide sentinel.
 */
package de.galriren.adventure.cloud;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record RemoteAction(
        String id,
        String serverId,
        RemoteActionType type,
        UUID playerUuid,
        String challengeVersionId,
        String challengeId,
        int challengeRevision,
        int schemaVersion,
        String contentSha256,
        Instant issuedAt,
        Instant expiresAt,
        String nonce,
        Optional<String> minimumPluginVersion) {
    /**
     * Sentinel player UUID; an action carrying it addresses every online player instead of one.
     */
    public static final UUID ALL_ONLINE_PLAYERS = new UUID(0L, 0L);

    public RemoteAction {
        id = nonBlank(id, "id");
        serverId = nonBlank(serverId, "serverId");
        type = Objects.requireNonNull(type, "type");
        playerUuid = Objects.requireNonNull(playerUuid, "playerUuid");
        // Null content fields become empty strings instead of throwing; resolved later demands a
        // non-blank challengeId.
        challengeVersionId = Objects.requireNonNullElse(challengeVersionId, "");
        challengeId = Objects.requireNonNullElse(challengeId, "");
        contentSha256 = Objects.requireNonNullElse(contentSha256, "");
        issuedAt = Objects.requireNonNull(issuedAt, "issuedAt");
        expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
        nonce = nonBlank(nonce, "nonce");
        minimumPluginVersion = Objects.requireNonNull(minimumPluginVersion, "minimumPluginVersion");
    }

    /** Returns a copy carrying the resolved challenge content metadata. */
    public RemoteAction resolved(
            String resolvedChallengeId,
            int resolvedRevision,
            int resolvedSchemaVersion,
            String resolvedContentSha256) {
        // The copy passes through the compact constructor again, so the new challengeId must be
        // non-blank and the hash non-null; every other field carries over.
        return new RemoteAction(
                id,
                serverId,
                type,
                playerUuid,
                challengeVersionId,
                nonBlank(resolvedChallengeId, "challengeId"),
                resolvedRevision,
                resolvedSchemaVersion,
                Objects.requireNonNull(resolvedContentSha256, "contentSha256"),
                issuedAt,
                expiresAt,
                nonce,
                minimumPluginVersion);
    }

    /**
     * Compared with equals, so any UUID with the same two zero halves matches, not only this
     * constant instance.
     */
    public boolean targetsAllOnlinePlayers() {
        return playerUuid.equals(ALL_ONLINE_PLAYERS);
    }

    private static String nonBlank(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return value;
    }
}
