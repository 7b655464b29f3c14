package de.galriren.adventure.cloud;

import java.time.Duration;
import java.util.Objects;
import java.util.random.RandomGenerator;

/** Exponential backoff between minimum and maximum, with random jitter. */
public record RetryPolicy(Duration minimum, Duration maximum, RandomGenerator random) {
    public RetryPolicy {
        Objects.requireNonNull(minimum, "minimum");
        Objects.requireNonNull(maximum, "maximum");
        Objects.requireNonNull(random, "random");
        if (minimum.isNegative() || maximum.compareTo(minimum) < 0) {
            throw new IllegalArgumentException("maximum must be >= minimum >= 0");
        }
    }

    /**
     * The first failure waits the minimum, every further one twice as long, up to the maximum; e.g.
     * 2 s, 4 s, 8 s ... 300 s. Up to a quarter of that is drawn off at random, so many servers do not
     * retry in step, but the delay never falls below the minimum.
     */
    public Duration delay(int failures) {
        // The shift is capped at 30, so even 300 s << 30 stays far inside a long.
        int exponent = Math.min(30, Math.max(0, failures - 1));
        long base = Math.min(maximum.toMillis(), minimum.toMillis() << exponent);
        // The +1 keeps the bound positive when base is 0, which nextLong requires. With a base of
        // 8000 ms the jitter is 0 to 2000 ms.
        long jitter = random.nextLong(base / 4 + 1);
        // The first retry is always exactly the minimum. With 2000 ms, 2000 minus any jitter is
        // raised back to 2000.
        return Duration.ofMillis(Math.max(minimum.toMillis(), base - jitter));
    }
}
