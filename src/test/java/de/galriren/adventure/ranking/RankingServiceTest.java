package de.galriren.adventure.ranking;

import de.galriren.adventure.engine.CompletionStats;
import de.galriren.adventure.engine.PlayerProfile;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RankingServiceTest {
    private final RankingService ranking = new RankingService(RankTable.defaults());

    @Test
    void rankProgressNamesCurrentAndNextRank() {
        // 450 into the current rank and 300 to go: trailblazer starts at 750 points and vanguard
        // at 1_500.
        RankProgress progress = ranking.rankProgress(1_200);
        assertEquals("trailblazer", progress.current().id());
        assertEquals("vanguard", progress.next().orElseThrow().id());
        assertEquals(450, progress.pointsIntoCurrentRank());
        assertEquals(300, progress.pointsUntilNextRank());
        // 10_000 points already reach the highest rank.
        assertEquals(true, ranking.rankProgress(10_000).highestRank());
    }

    @Test
    void leaderboardOrdersByPointsThenCompletionsThenName() {
        Map<UUID, PlayerProfile> profiles = new LinkedHashMap<>();
        PlayerProfile anna = profile(1, "anna", 50, 1);
        PlayerProfile bert = profile(2, "Bert", 120, 0);
        PlayerProfile carl = profile(3, "carl", 50, 2);
        PlayerProfile dora = profile(4, "Dora", 50, 1);
        for (PlayerProfile profile : List.of(anna, bert, carl, dora)) profiles.put(profile.playerId(), profile);

        LeaderboardView view = ranking.leaderboard(profiles, anna.playerId(), 3);

        // Points first, then more completions (carl before anna), then name ignoring case (anna
        // before Dora). The limit of 3 leaves Dora out.
        assertEquals(List.of("Bert", "carl", "anna"), view.top().stream().map(LeaderboardEntry::playerName).toList());
        // 120 points already reach contender.
        assertEquals("contender", view.top().getFirst().rank().id());
        // The personal position is still given when the player is also in the top list.
        assertEquals(3, view.personal().orElseThrow().position());
        assertEquals(4, view.totalPlayers());
    }

    private static PlayerProfile profile(long id, String name, long points, int completions) {
        Map<String, CompletionStats> done = new LinkedHashMap<>();
        for (int index = 0; index < completions; index++) done.put("t:c" + index, new CompletionStats(1, 1L, 1L));
        return new PlayerProfile(new UUID(0, id), name, points, Map.of(), done);
    }
}
