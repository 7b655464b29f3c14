/*
 * Timer made of a clock, a duration and the failure action applied when it expires; none of these
 * may be null.
 */
package de.galriren.adventure.model;

import java.time.Duration;
import java.util.Objects;

public record TimerDefinition(TimerClock clock, Duration duration, FailureAction onExpire) {
    public TimerDefinition {
        clock = Objects.requireNonNull(clock, "clock");
        duration = Objects.requireNonNull(duration, "duration");
        onExpire = Objects.requireNonNull(onExpire, "onExpire");
    }
}
