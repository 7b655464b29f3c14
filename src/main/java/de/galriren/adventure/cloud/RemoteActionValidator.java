package de.galriren.adventure.cloud;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Checks remote actions before anything runs; a rejection carries the code acknowledged to the cloud. */
public final class RemoteActionValidator {
    /** Server and cloud clocks differ a little; an action issued up to this far ahead still counts. */
    private static final Duration CLOCK_SKEW = Duration.ofSeconds(30);
    /**
     * Only ASCII digits count; letters and separators split a version into numbers.
     */
    private static final Pattern NUMBER = Pattern.compile("[0-9]+");
    /**
     * Only lowercase hex matches, so an uppercase hash is rejected.
     */
    private static final Pattern SHA256_HEX = Pattern.compile("[0-9a-f]{64}");
    private static final Validation ACCEPTED = new Validation(true, "accepted");

    private final Clock clock;
    private final String pluginVersion;
    private final Set<RemoteActionType> allowedActions;

    public RemoteActionValidator(Clock clock, String pluginVersion, Set<RemoteActionType> allowedActions) {
        this.clock = Objects.requireNonNull(clock, "clock");
        this.pluginVersion = Objects.requireNonNull(pluginVersion, "pluginVersion");
        // The set is copied, so later changes to the caller's set have no effect; a null element
        // throws here.
        this.allowedActions = Set.copyOf(Objects.requireNonNull(allowedActions, "allowedActions"));
    }

    /** First check of a polled action, before the ledger is consulted. */
    public Validation validate(RemoteAction action, String serverId) {
        Objects.requireNonNull(action, "action");
        // The server id is checked first, so an action for another server is rejected before its
        // timing or type is looked at.
        if (!action.serverId().equals(Objects.requireNonNull(serverId, "serverId"))) {
            return rejected("action-server-mismatch");
        }
        // Checks run in a fixed order: server, timing, allowed type, plugin version, then fields
        // per type. The first failing check's code is the one acknowledged.
        Validation timing = timing(action);
        if (!timing.accepted()) return timing;
        if (!allowedActions.contains(action.type())) {
            return rejected("action-not-allowed");
        }
        if (action.minimumPluginVersion().isPresent()
                && compareVersions(action.minimumPluginVersion().orElseThrow(), pluginVersion) > 0) {
            return rejected("plugin-version-too-old");
        }
        // The switch has no default, so a new RemoteActionType does not compile until it is
        // handled here.
        return switch (action.type()) {
            // Start and load download a challenge version, so they need its id.
            case START_CHALLENGE, LOAD_CHALLENGE -> action.challengeVersionId().isBlank()
                    ? rejected("missing-challenge-version") : ACCEPTED;
            // A stop for all online players is resolved to the active challenge later and checked
            // again by validateResolvedStop; a stop for one player must name the challenge itself.
            case STOP_CHALLENGE -> action.targetsAllOnlinePlayers() ? ACCEPTED : challengeReference(action);
            case STATUS_REQUEST -> ACCEPTED;
        };
    }

    /** A server-wide stop after it was resolved to the one active cloud challenge. */
    public Validation validateResolvedStop(RemoteAction action) {
        Validation timing = timing(Objects.requireNonNull(action, "action"));
        return timing.accepted() ? challengeReference(action) : timing;
    }

    /** A start after its challenge was downloaded and its id, revision, schema and hash filled in. */
    public Validation validateDownloaded(RemoteAction action) {
        // Timing is checked again because time has passed since the first validation while the
        // download ran.
        Validation timing = timing(Objects.requireNonNull(action, "action"));
        if (!timing.accepted()) return timing;
        Validation reference = challengeReference(action);
        if (!reference.accepted()) return reference;
        // Content packs know only schema version 1.
        if (action.schemaVersion() != 1) return rejected("unsupported-schema-version");
        // A missing hash, a wrong length or uppercase letters all give the same code.
        if (!SHA256_HEX.matcher(action.contentSha256()).matches()) return rejected("missing-content-hash");
        return ACCEPTED;
    }

    private Validation timing(RemoteAction action) {
        Instant now = clock.instant();
        // Expiry is exclusive: at exactly expiresAt the action is already expired.
        if (!now.isBefore(action.expiresAt())) return rejected("action-expired");
        // With 30 seconds of skew, an action issued 30 seconds ahead passes and one issued 31
        // seconds ahead is rejected.
        if (action.issuedAt().isAfter(now.plus(CLOCK_SKEW))) return rejected("action-issued-in-future");
        return ACCEPTED;
    }

    private static Validation challengeReference(RemoteAction action) {
        // A revision of 0 or below counts as missing, just like a blank id.
        return action.challengeId().isBlank() || action.challengeRevision() < 1
                ? rejected("missing-challenge-reference") : ACCEPTED;
    }

    /**
     * Compares the numbers in two versions from left to right, missing parts count as 0; e.g.
     * "1.2" equals "1.2.0-SNAPSHOT" and is below "1.10".
     */
    private static int compareVersions(String left, String right) {
        List<String> a = numbers(left);
        List<String> b = numbers(right);
        for (int index = 0; index < Math.max(a.size(), b.size()); index++) {
            // A missing part becomes "", which is also what a zero part becomes after its leading
            // zeros are stripped, so missing parts count as 0.
            String x = index < a.size() ? a.get(index) : "";
            String y = index < b.size() ? b.get(index) : "";
            // Ohne führende Nullen ist die längere Zahl die größere; so läuft auch eine sehr lange
            // Zahl nicht über.
            int compared = x.length() != y.length() ? Integer.compare(x.length(), y.length()) : x.compareTo(y);
            if (compared != 0) return compared;
        }
        return 0;
    }

    private static List<String> numbers(String version) {
        List<String> numbers = new ArrayList<>();
        // Leading zeros are stripped so that length decides between numbers: "007" becomes "7",
        // and "0" becomes "".
        Matcher matcher = NUMBER.matcher(version);
        while (matcher.find()) numbers.add(matcher.group().replaceFirst("^0+", ""));
        return numbers;
    }

    private static Validation rejected(String code) {
        return new Validation(false, code);
    }

    public record Validation(boolean accepted, String code) {
        public Validation {
            Objects.requireNonNull(code, "code");
        }
    }
}
