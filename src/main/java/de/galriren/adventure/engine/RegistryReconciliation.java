package de.galriren.adventure.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Deterministic result of reconciling persisted player runs with a replacement registry.
 *
 * @param continuedRuns active runs compatible with the replacement definitions
 * @param abortedRuns incompatible runs in stable player/activity order
 */
public record RegistryReconciliation(
    int continuedRuns, List<RegistryReconciliation.AbortedRun> abortedRuns) {
  /**
   * Validates counts and sorts aborted runs by player UUID string, then activity identifier.
   *
   * @param continuedRuns number of continued runs
   * @param abortedRuns aborted run records
   */
  public RegistryReconciliation {
    if (continuedRuns < 0) {
      throw new IllegalArgumentException("continuedRuns must not be negative");
    }
    // Sorting by the UUID's string form, not UUID.compareTo, keeps the order identical to the
    // textual order of player IDs.
    abortedRuns =
        Objects.requireNonNull(abortedRuns, "abortedRuns").stream()
            .sorted(
                Comparator.comparing((AbortedRun run) -> run.playerId().toString())
                    .thenComparing(AbortedRun::activityId))
            .toList();
  }

  /**
   * Returns the number of incompatible runs that were aborted.
   *
   * @return the number of aborted run records
   */
  public int abortedCount() {
    return abortedRuns.size();
  }

  /**
   * Returns abort counts grouped by their reason key.
   *
   * @return abort counts keyed by reason in ascending order
   */
  public Map<String, Long> reasonCounts() {
    // A TreeMap keys the counts in ascending reason order for deterministic output.
    return abortedRuns.stream()
        .collect(
            Collectors.groupingBy(AbortedRun::reason, TreeMap::new, Collectors.counting()));
  }

  /**
   * Returns aborted runs grouped by player in deterministic player-UUID string order.
   *
   * @return an unmodifiable insertion-ordered player-to-aborts map
   */
  public Map<UUID, List<AbortedRun>> abortedByPlayer() {
    // Since abortedRuns is already sorted, insertion order here yields players in UUID string
    // order.
    Map<UUID, List<AbortedRun>> grouped = new LinkedHashMap<>();
    for (AbortedRun run : abortedRuns) {
      grouped.computeIfAbsent(run.playerId(), ignored -> new ArrayList<>()).add(run);
    }
    Map<UUID, List<AbortedRun>> immutable = new LinkedHashMap<>();
    // Each list is frozen before wrapping, so neither the map nor its lists can be modified.
    grouped.forEach((playerId, runs) -> immutable.put(playerId, List.copyOf(runs)));
    return Collections.unmodifiableMap(immutable);
  }

  /**
   * Audit record for one aborted run.
   *
   * @param playerId affected player UUID
   * @param activityId affected activity identifier
   * @param reason stable non-localized reason key
   */
  public record AbortedRun(UUID playerId, String activityId, String reason) {
    /** Requires all audit components. */
    public AbortedRun {
      playerId = Objects.requireNonNull(playerId, "playerId");
      activityId = Objects.requireNonNull(activityId, "activityId");
      reason = Objects.requireNonNull(reason, "reason");
    }
  }
}
