package de.galriren.adventure.ranking;

import de.galriren.adventure.engine.PlayerProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Pure, bounded ranking calculations for in-memory player profiles. The service sorts the supplied profile snapshot
 * only; callers must copy concurrent profile data on the appropriate thread before asking for a leaderboard.
 *
 * <pre>{@code
 * RankingService ranking = new RankingService(RankTable.defaults());
 * LeaderboardView view = ranking.leaderboard(profileSnapshot, playerId, RankingService.INVENTORY_PAGE_SIZE);
 * }</pre>
 *
 * <p><b>Thread safety:</b> {@code RankingService} itself is immutable and stateless. Input maps are only read during
 * one synchronous call and are never cached or retained.</p>
 */
public final class RankingService {

    /** Maximum number of entries returned by {@link #leaderboard(Map, UUID, int)}. */
    public static final int MAX_TOP_ENTRIES = 100;

    /** Number of leaderboard entries shown on one inventory page. */
    public static final int INVENTORY_PAGE_SIZE = 45;

    /**
     * The order is points descending, then completions descending, then name case-insensitively,
     * then UUID. The UUID tiebreak makes the order total, so positions are deterministic. Unknown
     * names sort as the empty string, so they come before known names on ties.
     */
    private static final Comparator<Standing> ORDER = Comparator.comparingLong(Standing::points).reversed()
            .thenComparing(Comparator.comparingInt(Standing::completedActivities).reversed())
            .thenComparing(Standing::sortName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(Standing::playerId);

    private final RankTable ranks;

    public RankingService(RankTable ranks) {
        this.ranks = Objects.requireNonNull(ranks, "ranks");
    }

    /** {@return the configured rank table} */
    public RankTable ranks() {
        return ranks;
    }

    /** {@return current rank and next-rank delta for {@code points}} */
    public RankProgress rankProgress(long points) {
        return ranks.progressFor(points);
    }

    /**
     * Builds a globally ordered leaderboard from the supplied profile snapshot and returns a requested player's own
     * global row alongside the top entries.
     *
     * @param profiles complete profile snapshot
     * @param personalPlayerId optional player whose complete global standing should be returned
     * @param requestedTopEntries requested number of leaderboard rows, clamped to {@code 0..100}
     * @return immutable leaderboard page and optional personal standing
     * @throws NullPointerException if a map key or value is null
     * @throws IllegalArgumentException if a profile map key differs from its profile's UUID
     */
    public LeaderboardView leaderboard(
            Map<UUID, PlayerProfile> profiles,
            UUID personalPlayerId,
            int requestedTopEntries
    ) {
        Objects.requireNonNull(profiles, "profiles");
        // A negative request yields an empty top list; requests above 100 are capped.
        int limit = Math.clamp(requestedTopEntries, 0, MAX_TOP_ENTRIES);
        List<Standing> ordered = new ArrayList<>(profiles.size());
        for (Map.Entry<UUID, PlayerProfile> profileEntry : profiles.entrySet()) {
            UUID mapId = Objects.requireNonNull(profileEntry.getKey(), "profile map UUID");
            PlayerProfile profile = Objects.requireNonNull(profileEntry.getValue(), "profile");
            // A key that does not match its profile's UUID is rejected, so the personal lookup by
            // UUID cannot silently find a different player.
            if (!mapId.equals(profile.playerId())) {
                throw new IllegalArgumentException("profile map key does not match profile UUID " + mapId);
            }
            // A missing name becomes "" here; toEntry relies on an empty sortName to mean the name
            // is unknown.
            String knownName = profile.lastKnownName().orElse("");
            ordered.add(new Standing(profile.playerId(), knownName, profile.points(), profile.completions().size()));
        }
        ordered.sort(ORDER);

        List<LeaderboardEntry> entries = new ArrayList<>(ordered.size());
        // Every profile gets a position, not just the top rows, so the personal entry carries its
        // real global position even beyond the limit.
        for (int index = 0; index < ordered.size(); index++) {
            entries.add(toEntry(index + 1, ordered.get(index)));
        }
        List<LeaderboardEntry> top = List.copyOf(entries.subList(0, Math.min(limit, entries.size())));
        // The personal entry is searched in all entries, so it may also appear in top. A UUID with
        // no profile yields an empty result.
        Optional<LeaderboardEntry> personal = personalPlayerId == null
                ? Optional.empty()
                : entries.stream()
                .filter(entry -> entry.playerId().equals(personalPlayerId))
                .findFirst();
        return new LeaderboardView(top, personal, entries.size());
    }

    private LeaderboardEntry toEntry(int position, Standing standing) {
        // The display falls back to the UUID string only for output; sorting still uses the empty
        // sortName.
        boolean knownName = !standing.sortName().isEmpty();
        String displayName = knownName ? standing.sortName() : standing.playerId().toString();
        return new LeaderboardEntry(
                position,
                standing.playerId(),
                displayName,
                knownName,
                standing.points(),
                standing.completedActivities(),
                ranks.rankFor(standing.points())
        );
    }

    /**
     * This is a snapshot of the fields that matter for sorting, so the comparator never reads live
     * profile objects.
     */
    private record Standing(UUID playerId, String sortName, long points, int completedActivities) {
    }
}
