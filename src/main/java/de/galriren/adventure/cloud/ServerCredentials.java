package de.galriren.adventure.cloud;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/** The credential the cloud issued to this server installation. */
public record ServerCredentials(UUID installationId, String serverId, String credential, Instant issuedAt) {
    public ServerCredentials {
        Objects.requireNonNull(installationId, "installationId");
        // Null and whitespace-only values are both rejected for the server id and the credential.
        serverId = nonBlank(serverId, "serverId");
        credential = nonBlank(credential, "credential");
        Objects.requireNonNull(issuedAt, "issuedAt");
    }

    /** Masks the credential, like the credential store and the link session do, so logs never show it. */
    @Override
    public String toString() {
        // Replaces the generated record toString, which would print every component including the
        // credential.
        return "ServerCredentials[installationId=" + installationId + ", serverId=" + serverId
                + ", credential=<redacted>, issuedAt=" + issuedAt + "]";
    }

    private static String nonBlank(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank()) throw new IllegalArgumentException(name + " must not be blank");
        return value;
    }
}
