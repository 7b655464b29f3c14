/*
 * Repeat rule for an activity: a mode plus an optional cooldown. The factory methods fill in the
 * cooldown only for COOLDOWN mode.
 */
package de.galriren.adventure.model;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

public record RepeatPolicy(RepeatMode mode, Optional<Duration> cooldown) {
    public RepeatPolicy {
        mode = Objects.requireNonNull(mode, "mode");
        cooldown = Objects.requireNonNull(cooldown, "cooldown");
    }

    public static RepeatPolicy never() {
        return new RepeatPolicy(RepeatMode.NEVER, Optional.empty());
    }

    public static RepeatPolicy unlimited() {
        return new RepeatPolicy(RepeatMode.UNLIMITED, Optional.empty());
    }

    /**
     * Optional.of throws on a null duration, so a cooldown policy built here always carries a
     * duration.
     */
    public static RepeatPolicy cooldown(Duration duration) {
        return new RepeatPolicy(RepeatMode.COOLDOWN, Optional.of(duration));
    }
}
