package de.galriren.adventure.ranking;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable leaderboard result. The optional personal entry carries the real global position even when it is
 * outside the requested top count; it may also appear in {@code top}.
 *
 * @param top up to the requested number of top entries
 * @param personal complete personal standing when a player view was requested and found
 * @param totalPlayers total number of known player standings
 */
public record LeaderboardView(
        List<LeaderboardEntry> top,
        Optional<LeaderboardEntry> personal,
        int totalPlayers
) {

    /**
     * The top list is copied so later changes to the caller's list cannot alter this view;
     * personal is kept as the same Optional.
     */
    public LeaderboardView {
        top = List.copyOf(Objects.requireNonNull(top, "top"));
        personal = Objects.requireNonNull(personal, "personal");
        // Zero is allowed for an empty profile snapshot, and then top is empty.
        if (totalPlayers < 0) {
            throw new IllegalArgumentException("totalPlayers must be non-negative");
        }
    }
}
