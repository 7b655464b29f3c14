package de.galriren.adventure.ranking;

import java.util.Objects;
import java.util.UUID;

/**
 * A server-scope leaderboard row. Entries are ordered by points, then by participation and known name. A missing
 * name falls back to the stable player UUID string.
 *
 * @param position one-based global position
 * @param playerId stable player UUID
 * @param playerName known name or UUID fallback for display
 * @param knownPlayerName true when {@code playerName} is the last known player name
 * @param points non-negative ranking points
 * @param completedActivities number of activities the player completed
 * @param rank current rank derived from {@code points}
 */
public record LeaderboardEntry(
        int position,
        UUID playerId,
        String playerName,
        boolean knownPlayerName,
        long points,
        int completedActivities,
        RankTier rank
) {

    /**
     * Position is one-based, so zero is rejected; the first row of a leaderboard is 1.
     */
    public LeaderboardEntry {
        if (position < 1) {
            throw new IllegalArgumentException("position must be positive");
        }
        // Only the UUID, name and rank are null-checked; knownPlayerName is a primitive and needs
        // no check. The name is stored as given, so a blank name passes here.
        playerId = Objects.requireNonNull(playerId, "playerId");
        playerName = Objects.requireNonNull(playerName, "playerName");
        if (points < 0) {
            throw new IllegalArgumentException("points must be non-negative");
        }
        if (completedActivities < 0) {
            throw new IllegalArgumentException("completedActivities must be non-negative");
        }
        rank = Objects.requireNonNull(rank, "rank");
    }
}
