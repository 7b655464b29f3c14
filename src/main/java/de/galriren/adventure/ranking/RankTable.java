package de.galriren.adventure.ranking;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Immutable, strictly increasing table that maps canonical point totals to configured rank tiers. The default ladder
 * starts at zero and has no implicit tier outside the supplied table.
 *
 * <pre>{@code
 * RankTable table = RankTable.defaults();
 * RankTier rank = table.rankFor(1_200); // Trailblazer
 * RankProgress progress = table.progressFor(1_200);
 * }</pre>
 *
 * <p><b>Thread safety:</b> every instance is immutable and can be safely shared across plugin threads without
 * synchronisation.</p>
 */
public final class RankTable {

    /**
     * Thresholds are in ascending order starting at 0, which the constructor's checks require. For
     * example, 1_200 points lies between 750 and 1_500, so it maps to trailblazer.
     */
    private static final List<RankTier> DEFAULT_TIERS = List.of(
            new RankTier("spark", 0, "Funke", "Spark"),
            new RankTier("contender", 100, "Anwärter", "Contender"),
            new RankTier("challenger", 300, "Herausforderer", "Challenger"),
            new RankTier("trailblazer", 750, "Wegbereiter", "Trailblazer"),
            new RankTier("vanguard", 1_500, "Vorhut", "Vanguard"),
            new RankTier("legend", 3_000, "Legende", "Legend"),
            new RankTier("mythic", 6_000, "Mythos", "Mythic")
    );

    private final List<RankTier> tiers;

    /**
     * @param tiers non-empty tier ladder; the first tier must require zero points and thresholds must
     *              strictly increase
     * @throws IllegalArgumentException when the ladder is empty, does not start at zero, has duplicate ids or does
     *                                  not strictly increase
     */
    public RankTable(List<RankTier> tiers) {
        this.tiers = List.copyOf(Objects.requireNonNull(tiers, "tiers"));
        if (this.tiers.isEmpty()) {
            throw new IllegalArgumentException("at least one rank tier is required");
        }
        // A zero first threshold means every non-negative point total has a tier, so rankFor can
        // always return tiers.get(high) with high at least 0.
        if (this.tiers.getFirst().minimumPoints() != 0) {
            throw new IllegalArgumentException("the first rank must start at 0 points");
        }
        // Starting at -1 lets the zero-point first tier pass the strictly-increasing check.
        long previous = -1;
        Set<String> ids = new HashSet<>();
        for (RankTier tier : this.tiers) {
            if (!ids.add(tier.id())) {
                throw new IllegalArgumentException("duplicate rank id " + tier.id());
            }
            // Equal thresholds are rejected, not just decreasing ones, so no two tiers can claim
            // the same point total.
            if (tier.minimumPoints() <= previous) {
                throw new IllegalArgumentException("rank thresholds must be strictly increasing");
            }
            previous = tier.minimumPoints();
        }
    }

    /** {@return a new table containing the bilingual default ladder} */
    public static RankTable defaults() {
        return new RankTable(DEFAULT_TIERS);
    }

    /** {@return all configured tiers in ascending threshold order} */
    public List<RankTier> tiers() {
        return tiers;
    }

    /** {@return the highest configured rank whose minimum threshold is not above {@code points}} */
    public RankTier rankFor(long points) {
        if (points < 0) {
            throw new IllegalArgumentException("points must be non-negative");
        }
        int low = 0;
        int high = tiers.size() - 1;
        while (low <= high) {
            // The unsigned shift avoids int overflow when low and high are added.
            int middle = (low + high) >>> 1;
            if (tiers.get(middle).minimumPoints() <= points) {
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        // After the loop, high is the last index whose threshold is at most points. Because the
        // first threshold is 0 and points is non-negative, high is never -1.
        return tiers.get(high);
    }

    /** {@return current rank, optional next rank and exact point progress} */
    public RankProgress progressFor(long points) {
        RankTier current = rankFor(points);
        // indexOf looks tiers up by record equality, and the ids are unique, so this finds the
        // tier rankFor returned.
        int index = tiers.indexOf(current);
        Optional<RankTier> next = index + 1 < tiers.size() ? Optional.of(tiers.get(index + 1)) : Optional.empty();
        // This cannot go negative because the next threshold is above points. For example, 1_200
        // points gives 1_500 - 1_200 = 300.
        long untilNext = next.map(tier -> tier.minimumPoints() - points).orElse(0L);
        return new RankProgress(
                current,
                next,
                points,
                points - current.minimumPoints(),
                untilNext
        );
    }
}
