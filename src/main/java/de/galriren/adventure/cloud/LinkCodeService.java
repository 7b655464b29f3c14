/*
 * Creates link sessions: a short code from a fixed alphabet and a random claim secret, each paired
 * with its SHA-256 hex hash, plus creation and expiry times from the injected clock. expired tests
 * a session against that same clock, and sha256Hex is public and static for hashing any string the
 * same way. LinkSession leaves both plain values out of its toString.
 */
package de.galriren.adventure.cloud;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Objects;
import java.util.random.RandomGenerator;

/** Generates human-enterable link codes and claim secrets. */
public final class LinkCodeService {
    /**
     * 32 characters, so each position carries 5 bits and eight positions give 2^40 possible codes.
     */
    private static final char[] ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();

    private final Clock clock;
    private final RandomGenerator random;

    public LinkCodeService(Clock clock) {
        this(clock, new SecureRandom());
    }

    /**
     * Package-private, allowing a fixed RandomGenerator to be injected so codes and secrets become
     * reproducible.
     */
    LinkCodeService(Clock clock, RandomGenerator random) {
        this.clock = Objects.requireNonNull(clock, "clock");
        this.random = Objects.requireNonNull(random, "random");
    }

    public LinkSession create(Duration ttl) {
        Objects.requireNonNull(ttl, "ttl");
        // Accepts any positive duration up to 30 minutes inclusive: 30 minutes passes, while zero,
        // negative or 31 minutes throws.
        if (ttl.isZero() || ttl.isNegative() || ttl.compareTo(Duration.ofMinutes(30)) > 0) {
            throw new IllegalArgumentException("link ttl must be between one second and 30 minutes");
        }
        StringBuilder raw = new StringBuilder(8);
        for (int index = 0; index < 8; index++) {
            raw.append(ALPHABET[random.nextInt(ALPHABET.length)]);
        }
        // Eight drawn characters ABCD2345 become QK-ABCD-2345, 12 characters; the hash covers this
        // formatted string, prefix and hyphens included.
        String code = "QK-" + raw.substring(0, 4) + "-" + raw.substring(4);
        byte[] secretBytes = new byte[32];
        random.nextBytes(secretBytes);
        // 32 random bytes encode to 43 URL-safe Base64 characters without padding.
        String claimSecret = Base64.getUrlEncoder().withoutPadding().encodeToString(secretBytes);
        Instant createdAt = clock.instant();
        return new LinkSession(
                code,
                sha256Hex(code),
                claimSecret,
                sha256Hex(claimSecret),
                createdAt,
                createdAt.plus(ttl));
    }

    public boolean expired(LinkSession session) {
        // When the clock reads exactly expiresAt, this already returns true.
        return !clock.instant().isBefore(session.expiresAt());
    }

    public static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    public record LinkSession(
            String code,
            String codeHash,
            String claimSecret,
            String claimSecretHash,
            Instant createdAt,
            Instant expiresAt) {
        public LinkSession {
            code = Objects.requireNonNull(code, "code");
            codeHash = Objects.requireNonNull(codeHash, "codeHash");
            claimSecret = Objects.requireNonNull(claimSecret, "claimSecret");
            claimSecretHash = Objects.requireNonNull(claimSecretHash, "claimSecretHash");
            createdAt = Objects.requireNonNull(createdAt, "createdAt");
            expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
            // Equal creation and expiry times throw, which matches create refusing a zero ttl.
            if (!expiresAt.isAfter(createdAt)) {
                throw new IllegalArgumentException("link expiry must be after creation");
            }
        }

        @Override
        public String toString() {
            return "LinkSession[code=<redacted>, codeHash=" + codeHash
                    + ", claimSecret=<redacted>, claimSecretHash=" + claimSecretHash
                    + ", createdAt=" + createdAt + ", expiresAt=" + expiresAt + "]";
        }
    }
}
