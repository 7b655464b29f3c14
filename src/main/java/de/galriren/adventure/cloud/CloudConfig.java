/*
 * Turns a Bukkit configuration section into an immutable, validated settings record for the Cloud
 * connection. The static from method reads each key, clamps numeric values into fixed ranges and
 * raises an inverted backoff maximum. It reports rejected input through the warnings callback, so
 * problems in the file become clamped values, skipped entries or an empty endpoint instead of an
 * exception. The canonical constructor does not clamp but throws, so records built directly must
 * already meet the bounds that from enforces.
 */
package de.galriren.adventure.cloud;

import java.net.URI;
import java.time.Duration;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;

/** Strict Cloud configuration; every configured limit is clamped to a fixed range. */
public record CloudConfig(
        boolean enabled,
        Optional<URI> baseUri,
        Duration connectTimeout,
        Duration requestTimeout,
        Duration heartbeatInterval,
        Duration actionPollInterval,
        Duration minimumBackoff,
        Duration maximumBackoff,
        boolean resultSync,
        boolean includePlayerNames,
        int maxResponseBytes,
        Set<RemoteActionType> allowedActions
) {
    /**
     * Direct construction throws on null or non-positive durations, an inverted backoff pair or a
     * response limit outside 1024 to 4194304 bytes.
     */
    public CloudConfig {
        baseUri = Objects.requireNonNull(baseUri, "baseUri");
        connectTimeout = positive(connectTimeout, "connectTimeout");
        requestTimeout = positive(requestTimeout, "requestTimeout");
        heartbeatInterval = positive(heartbeatInterval, "heartbeatInterval");
        actionPollInterval = positive(actionPollInterval, "actionPollInterval");
        minimumBackoff = positive(minimumBackoff, "minimumBackoff");
        maximumBackoff = positive(maximumBackoff, "maximumBackoff");
        if (maximumBackoff.compareTo(minimumBackoff) < 0) {
            throw new IllegalArgumentException("maximumBackoff must be >= minimumBackoff");
        }
        if (maxResponseBytes < 1_024 || maxResponseBytes > 4 * 1024 * 1024) {
            throw new IllegalArgumentException("maxResponseBytes must be between 1024 and 4194304");
        }
        // Set.copyOf makes an unmodifiable copy and rejects null elements, so later changes to the
        // caller's set, such as the EnumSet built in from, cannot reach this record.
        allowedActions = Set.copyOf(Objects.requireNonNull(allowedActions, "allowedActions"));
    }

    /**
     * Only reports whether a usable HTTPS base URI was parsed; it is independent of the enabled
     * flag.
     */
    public boolean configured() {
        return baseUri.isPresent();
    }

    public static CloudConfig from(ConfigurationSection config, Consumer<String> warnings) {
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(warnings, "warnings");

        Optional<URI> endpoint = parseEndpoint(config.getString("cloud.base-url", ""), warnings);
        EnumSet<RemoteActionType> actions = EnumSet.noneOf(RemoteActionType.class);
        // Names are trimmed and upper-cased with Locale.ROOT before valueOf, so " start_challenge
        // " matches START_CHALLENGE; an unknown name only produces a warning and is skipped.
        for (String value : config.getStringList("cloud.remote-actions.allowed")) {
            try {
                actions.add(RemoteActionType.valueOf(value.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException exception) {
                warnings.accept("Unbekannte Cloud-Remote-Aktion ignoriert: " + value);
            }
        }
        // The three challenge actions are a default only when the key is missing entirely; an
        // explicit empty list, or one whose names were all unknown, allows no remote action.
        if (actions.isEmpty() && !config.contains("cloud.remote-actions.allowed")) {
            actions.add(RemoteActionType.START_CHALLENGE);
            actions.add(RemoteActionType.STOP_CHALLENGE);
            actions.add(RemoteActionType.LOAD_CHALLENGE);
        }

        Duration minimumBackoff = seconds(config, "cloud.retry.minimum-seconds", 2, 1, 300);
        Duration maximumBackoff = seconds(config, "cloud.retry.maximum-seconds", 300, 2, 3_600);
        // The two bounds are clamped separately, 1 to 300 and 2 to 3600, so they can still cross:
        // minimum 300 with maximum 100 becomes 300 and 300, which keeps the constructor's ordering
        // check from throwing.
        if (maximumBackoff.compareTo(minimumBackoff) < 0) {
            warnings.accept("cloud.retry.maximum-seconds wurde auf das konfigurierte Minimum angehoben");
            maximumBackoff = minimumBackoff;
        }

        return new CloudConfig(
                config.getBoolean("cloud.enabled", true),
                endpoint,
                seconds(config, "cloud.timeouts.connect-seconds", 5, 1, 30),
                seconds(config, "cloud.timeouts.request-seconds", 25, 2, 60),
                seconds(config, "cloud.heartbeat.interval-seconds", 30, 10, 3_600),
                seconds(config, "cloud.actions.poll-interval-seconds", 2, 1, 60),
                minimumBackoff,
                maximumBackoff,
                config.getBoolean("cloud.results.enabled", false),
                config.getBoolean("cloud.results.include-player-names", false),
                boundedInt(config.getInt("cloud.network.max-response-bytes", 1_048_576), 1_024, 4 * 1024 * 1024),
                actions
        );
    }

    private static Optional<URI> parseEndpoint(String raw, Consumer<String> warnings) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        try {
            URI uri = URI.create(raw.trim());
            // Only an https URI with a host and without user info, query or fragment is accepted;
            // anything else logs a warning and leaves the endpoint empty, which makes configured()
            // false.
            boolean valid = "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null
                    && uri.getUserInfo() == null
                    && uri.getQuery() == null
                    && uri.getFragment() == null;
            if (!valid) {
                warnings.accept("cloud.base-url abgelehnt: nur eine HTTPS-Basis-URL ohne Credentials, Query oder Fragment ist erlaubt");
                return Optional.empty();
            }
            // A single trailing slash is removed, so a base ending in /api/ becomes /api; a base
            // ending in two slashes keeps one.
            String normalized = uri.toString().endsWith("/")
                    ? uri.toString().substring(0, uri.toString().length() - 1)
                    : uri.toString();
            return Optional.of(URI.create(normalized));
        } catch (IllegalArgumentException exception) {
            warnings.accept("cloud.base-url ist keine gueltige URI; Cloud bleibt inaktiv");
            return Optional.empty();
        }
    }

    private static Duration seconds(ConfigurationSection config, String path,
                                    int fallback, int minimum, int maximum) {
        // Reads whole seconds and clamps them; a configured heartbeat of 5 becomes 10 seconds, and
        // a missing key uses the fallback before clamping.
        return Duration.ofSeconds(boundedInt(config.getInt(path, fallback), minimum, maximum));
    }

    private static int boundedInt(int value, int minimum, int maximum) {
        // Clamps into the closed range, for example 5000000 with bounds 1024 and 4194304 gives
        // 4194304.
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static Duration positive(Duration value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isZero() || value.isNegative()) {
            throw new IllegalArgumentException(name + " must be positive");
        }
        return value;
    }
}
