package de.galriren.adventure.cloud;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** The calls the plug-in makes to the cloud; every failure is an IOException, mostly a CloudApiException. */
public interface CloudApi {
    /**
     * First step of linking: the returned code is shown to the admin.
     */
    LinkAttempt createLink(String serverName, String pluginVersion) throws IOException, InterruptedException;

    /**
     * Polled with the same attempt until it reports LINKED or EXPIRED.
     */
    LinkPoll exchangeLink(UUID installationId, LinkAttempt attempt) throws IOException, InterruptedException;

    ServerCredentials rotate(ServerCredentials credentials) throws IOException, InterruptedException;

    void heartbeat(ServerCredentials credentials, CloudServerSnapshot snapshot) throws IOException, InterruptedException;

    /**
     * Each polled action still has to pass RemoteActionValidator before anything runs.
     */
    List<RemoteAction> pollActions(ServerCredentials credentials) throws IOException, InterruptedException;

    ChallengeDownload downloadChallenge(ServerCredentials credentials, RemoteAction action)
            throws IOException, InterruptedException;

    void acknowledge(ServerCredentials credentials, String actionId, ActionOutcome outcome)
            throws IOException, InterruptedException;

    /** Returns the ids of the results the cloud accepted, duplicates included. */
    Set<UUID> uploadResults(ServerCredentials credentials, List<CloudResult> results)
            throws IOException, InterruptedException;

    /** Revokes the credential on the cloud side. */
    void unlink(ServerCredentials credentials) throws IOException, InterruptedException;

    /** A link code shown to the admin; the exchange token proves this server started the attempt. */
    record LinkAttempt(String id, String code, String exchangeToken, Instant expiresAt) {
        /**
         * All four parts are required; a null throws at construction.
         */
        public LinkAttempt {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(code, "code");
            Objects.requireNonNull(exchangeToken, "exchangeToken");
            Objects.requireNonNull(expiresAt, "expiresAt");
        }
    }

    /** State of a link attempt; a LINKED poll carries the issued credentials. */
    record LinkPoll(Status status, Optional<ServerCredentials> credentials) {
        public LinkPoll {
            Objects.requireNonNull(status, "status");
            // credentials may be empty but never null.
            Objects.requireNonNull(credentials, "credentials");
        }

        public enum Status { PENDING, LINKED, EXPIRED }
    }

    /** A downloaded challenge version; canonicalJson is the content pack whose SHA-256 is contentSha256. */
    record ChallengeDownload(String challengeVersionId, int schemaVersion, String contentSha256, byte[] canonicalJson) {
        public ChallengeDownload {
            Objects.requireNonNull(challengeVersionId, "challengeVersionId");
            // schemaVersion is an int and has no null check.
            Objects.requireNonNull(contentSha256, "contentSha256");
            // Kopie, damit spätere Änderungen am Array des Aufrufers den geprüften Inhalt nicht ändern.
            canonicalJson = Objects.requireNonNull(canonicalJson, "canonicalJson").clone();
        }

        @Override
        public byte[] canonicalJson() {
            // Each call returns a fresh copy of the whole array, so no caller can change the
            // stored bytes.
            return canonicalJson.clone();
        }
    }
}
