/*
 * Persists the installation id, the active server credential and a credential awaiting revocation
 * in a key=value file restricted to the owning OS account. Each public operation is synchronized
 * on the store and runs as load, modify, save: loadOrCreate parses and validates the file, or
 * creates one with a fresh installation id, and each mutator builds a new State from it and passes
 * it to save. save writes a permission-restricted temporary file in the same directory and moves
 * it over the target. The parent directory is created and locked down before every read and write.
 */
package de.galriren.adventure.cloud;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Separate credential file for the Cloud integration, readable and writable by the owner only.
 */
public final class CloudCredentialStore {
    /** Format 3 adds the pending-revoke state; formats 1 and 2 remain readable. */
    private static final String FORMAT_VERSION = "3";
    /**
     * Made absolute and normalized so getParent yields the containing directory used for the
     * temporary file and the directory permissions.
     */
    private final Path path;

    public CloudCredentialStore(Path path) {
        this.path = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
    }

    public synchronized State loadOrCreate() throws IOException {
        ensureSafeParent();
        // With NOFOLLOW_LINKS a symlink, even a dangling one, counts as existing and is then
        // refused by rejectSymlink.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            // A first run gets a random installation id and no credentials, written at once so the
            // same id is read back on later loads.
            State created = new State(UUID.randomUUID(), Optional.empty(), Optional.empty());
            save(created);
            return created;
        }
        rejectSymlink(path);
        // Permissions are reapplied on every load, narrowing a file whose mode was widened by
        // hand.
        protect(path, false);
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            // Splits on the first '=', so values may contain further '=' characters; a line
            // without '=' or with an empty key, and any duplicate key, rejects the whole file
            // instead of choosing one value.
            int separator = line.indexOf('=');
            if (separator <= 0 || values.putIfAbsent(line.substring(0, separator), line.substring(separator + 1)) != null) {
                throw new IOException("Cloud-Credential-Datei ist ungueltig");
            }
        }
        String formatVersion = values.get("format-version");
        // Formats 1, 2 and 3 are read, while save writes only format 3, so the first mutation
        // rewrites an older file in the current format.
        if (!FORMAT_VERSION.equals(formatVersion)
                && !"2".equals(formatVersion)
                && !"1".equals(formatVersion)) {
            throw new IOException("Nicht unterstuetztes Cloud-Credential-Format");
        }
        try {
            UUID installationId = UUID.fromString(required(values, "installation-id"));
            // Any single key of the credential group makes every field of that group required for
            // the file's format, so a file holding only a server-id fails instead of loading as
            // unlinked.
            boolean hasCredentialFields = values.containsKey("server-id")
                    || values.containsKey("credential")
                    || values.containsKey("access-token")
                    // A partial credential group fails instead of being treated as absent.
                    || values.containsKey("credential-issued-at")
                    || values.containsKey("access-token-expires-at");
            Optional<ServerCredentials> credentials = Optional.empty();
            if (hasCredentialFields) {
                // Format 1 stores the secret under access-token and has no issue time; it is taken
                // as the stored expiry minus one hour, so an expiry at 13:00 reads back as issued
                // at 12:00.
                String credential = "1".equals(formatVersion)
                        ? decode(required(values, "access-token"))
                        : decode(required(values, "credential"));
                Instant issuedAt = "1".equals(formatVersion)
                        ? Instant.parse(required(values, "access-token-expires-at")).minusSeconds(3600L)
                        : Instant.parse(required(values, "credential-issued-at"));
                credentials = Optional.of(new ServerCredentials(
                        installationId,
                        decode(required(values, "server-id")),
                        credential,
                        issuedAt));
            }
            boolean hasPendingFields = values.containsKey("pending-revoke-server-id")
                    || values.containsKey("pending-revoke-credential")
                    || values.containsKey("pending-revoke-issued-at");
            Optional<ServerCredentials> pendingRevoke = Optional.empty();
            if (hasPendingFields) {
                // Pending-revoke keys belong only to format 3, so their presence in an
                // older-format file makes it invalid.
                if (!FORMAT_VERSION.equals(formatVersion)) {
                    throw new IOException("Nicht unterstuetzter ausstehender Credential-Widerruf");
                }
                pendingRevoke = Optional.of(new ServerCredentials(
                        installationId,
                        decode(required(values, "pending-revoke-server-id")),
                        decode(required(values, "pending-revoke-credential")),
                        Instant.parse(required(values, "pending-revoke-issued-at"))));
            }
            // The State constructor rejects a file holding both an active and a pending
            // credential; that IllegalArgumentException is caught below and reported as an invalid
            // file.
            return new State(installationId, credentials, pendingRevoke);
        } catch (IllegalArgumentException | DateTimeParseException exception) {
            // Bad UUIDs, bad Base64, unparsable timestamps and missing fields all arrive here and
            // become one IOException.
            throw new IOException("Cloud-Credential-Datei ist ungueltig", exception);
        }
    }

    public synchronized void saveCredentials(ServerCredentials credentials) throws IOException {
        Objects.requireNonNull(credentials, "credentials");
        // loadOrCreate re-enters the same monitor, so this read and the following save happen as
        // one step for threads sharing this instance.
        State current = loadOrCreate();
        requireInstallation(current, credentials.installationId());
        // The pending revoke is carried over and State forbids it beside an active credential, so
        // this throws IllegalArgumentException until clearPendingRevoke has run.
        save(new State(credentials.installationId(), Optional.of(credentials), current.pendingRevoke()));
    }

    public synchronized void clearCredentials(UUID installationId) throws IOException {
        State current = loadOrCreate();
        requireInstallation(current, Objects.requireNonNull(installationId, "installationId"));
        // Only the active credential is dropped; a pending revoke stays recorded.
        save(new State(installationId, Optional.empty(), current.pendingRevoke()));
    }

    /** Stores the credential for later revocation and clears the active credential. */
    public synchronized void moveToPendingRevoke(ServerCredentials credentials) throws IOException {
        Objects.requireNonNull(credentials, "credentials");
        State current = loadOrCreate();
        requireInstallation(current, credentials.installationId());
        // Overwrites any earlier pending revoke and clears the active credential in the same
        // write, so the file never holds both.
        save(new State(credentials.installationId(), Optional.empty(), Optional.of(credentials)));
    }

    public synchronized void clearPendingRevoke(UUID installationId) throws IOException {
        State current = loadOrCreate();
        requireInstallation(current, Objects.requireNonNull(installationId, "installationId"));
        // Keeps the active credential as loaded, which State guarantees is empty whenever a
        // pending revoke was present.
        save(new State(installationId, current.credentials(), Optional.empty()));
    }

    private static void requireInstallation(State state, UUID installationId) {
        if (!state.installationId().equals(installationId)) {
            throw new IllegalArgumentException("credential installation mismatch");
        }
    }

    private void save(State state) throws IOException {
        ensureSafeParent();
        List<String> lines = new ArrayList<>();
        lines.add("format-version=" + FORMAT_VERSION);
        lines.add("installation-id=" + state.installationId());
        state.credentials().ifPresent(credentials -> {
            // Server ids and secrets are Base64url-encoded without padding, so they contain no
            // newline, '#' or '=' that would break the line format; timestamps use Instant's
            // ISO-8601 text, which Instant.parse reads back.
            lines.add("server-id=" + encode(credentials.serverId()));
            lines.add("credential=" + encode(credentials.credential()));
            lines.add("credential-issued-at=" + credentials.issuedAt());
        });
        state.pendingRevoke().ifPresent(credentials -> {
            lines.add("pending-revoke-server-id=" + encode(credentials.serverId()));
            lines.add("pending-revoke-credential=" + encode(credentials.credential()));
            lines.add("pending-revoke-issued-at=" + credentials.issuedAt());
        });
        byte[] content = (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
        // The temporary file is created in the target's own directory so the move stays on one
        // file system, where an atomic rename is possible.
        Path temporary = Files.createTempFile(path.getParent(), ".quickly-cloud-credentials-", ".tmp");
        try {
            // Permissions are narrowed before any secret is written, so the content never sits on
            // disk under the default file mode.
            protect(temporary, false);
            Files.write(temporary, content);
            moveAtomically(temporary, path);
            protect(path, false);
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover copy.
            Files.deleteIfExists(temporary);
        }
    }

    private void ensureSafeParent() throws IOException {
        Path parent = path.getParent();
        if (parent == null) throw new IOException("Credential path has no parent");
        // The directory is created if needed, then refused if it is a symlink, then restricted to
        // the owner including execute so it can still be entered.
        Files.createDirectories(parent);
        rejectSymlink(parent);
        protect(parent, true);
    }

    private static void rejectSymlink(Path candidate) throws IOException {
        if (Files.isSymbolicLink(candidate)) {
            throw new IOException("Symlinks sind fuer Cloud-Credentials nicht erlaubt: " + candidate);
        }
    }

    private static void protect(Path candidate, boolean directory) throws IOException {
        PosixFileAttributeView posix = Files.getFileAttributeView(
                candidate, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        // On POSIX file systems the mode becomes 700 for the directory and 600 for files.
        if (posix != null) {
            Set<PosixFilePermission> permissions = directory
                    ? EnumSet.of(
                            PosixFilePermission.OWNER_READ,
                            PosixFilePermission.OWNER_WRITE,
                            PosixFilePermission.OWNER_EXECUTE)
                    : EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
            Files.setPosixFilePermissions(candidate, permissions);
            return;
        }
        AclFileAttributeView acl = Files.getFileAttributeView(
                candidate, AclFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        if (acl == null) {
            // With neither attribute view the store throws instead of writing the secret with
            // unrestricted access.
            throw new IOException("Dateisystem unterstuetzt weder POSIX- noch ACL-Schutz fuer Cloud-Credentials");
        }
        // Otherwise the ACL is replaced by a single entry granting the file's owner every
        // permission, which removes access for all other principals.
        UserPrincipal owner = acl.getOwner();
        Set<AclEntryPermission> permissions = EnumSet.allOf(AclEntryPermission.class);
        AclEntry ownerOnly = AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(owner)
                .setPermissions(permissions)
                .build();
        acl.setAcl(List.of(ownerOnly));
    }

    private static void moveAtomically(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String required(Map<String, String> values, String key) {
        String value = values.get(key);
        // A blank value counts as missing; loadOrCreate turns this IllegalArgumentException into
        // an IOException.
        if (value == null || value.isBlank()) throw new IllegalArgumentException("missing credential field");
        return value;
    }

    private static String encode(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String value) {
        // Invalid Base64 throws IllegalArgumentException, which loadOrCreate reports as an invalid
        // file.
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }

    public record State(
            UUID installationId,
            Optional<ServerCredentials> credentials,
            Optional<ServerCredentials> pendingRevoke
    ) {
        public State(UUID installationId, Optional<ServerCredentials> credentials) {
            this(installationId, credentials, Optional.empty());
        }

        public State {
            Objects.requireNonNull(installationId, "installationId");
            credentials = Objects.requireNonNull(credentials, "credentials");
            pendingRevoke = Objects.requireNonNull(pendingRevoke, "pendingRevoke");
            // Both optional credentials must belong to this installation id, and at most one of
            // them may be present.
            Stream.concat(credentials.stream(), pendingRevoke.stream())
                    .forEach(value -> {
                        if (!value.installationId().equals(installationId)) {
                            throw new IllegalArgumentException("credential installation mismatch");
                        }
                    });
            if (credentials.isPresent() && pendingRevoke.isPresent()) {
                throw new IllegalArgumentException("active and pending-revoke credentials cannot coexist");
            }
        }

        @Override
        public String toString() {
            // Secrets are replaced by placeholders so a State can be logged without exposing
            // credential values.
            return "State[installationId=" + installationId
                    + ", credentials=" + (credentials.isPresent() ? "<redacted>" : "empty")
                    + ", pendingRevoke=" + (pendingRevoke.isPresent() ? "<redacted>" : "empty")
                    + "]";
        }
    }
}
