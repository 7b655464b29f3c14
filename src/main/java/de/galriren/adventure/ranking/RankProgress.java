package de.galriren.adventure.ranking;

import java.util.Objects;
import java.util.Optional;

/**
 * Computed progress inside the configured rank ladder. {@code pointsUntilNextRank} is always zero for the highest
 * configured rank.
 *
 * @param current current rank
 * @param next next rank, or empty when {@code current} is the highest configured rank
 * @param points total ranking points
 * @param pointsIntoCurrentRank points accumulated since {@code current} threshold
 * @param pointsUntilNextRank remaining points to the next threshold
 */
public record RankProgress(
        RankTier current,
        Optional<RankTier> next,
        long points,
        long pointsIntoCurrentRank,
        long pointsUntilNextRank
) {

    public RankProgress {
        current = Objects.requireNonNull(current, "current");
        next = Objects.requireNonNull(next, "next");
        // All three values are totals or differences of non-negative thresholds, so a negative one
        // means inconsistent inputs.
        if (points < 0 || pointsIntoCurrentRank < 0 || pointsUntilNextRank < 0) {
            throw new IllegalArgumentException("rank progress values must be non-negative");
        }
        // When there is no next rank, the remaining points must be zero. A nonzero value is
        // rejected instead of being silently kept.
        if (next.isEmpty() && pointsUntilNextRank != 0) {
            throw new IllegalArgumentException("the highest rank cannot have remaining points");
        }
    }

    /** {@return true when no configured next rank exists} */
    public boolean highestRank() {
        return next.isEmpty();
    }
}
