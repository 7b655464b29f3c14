package de.galriren.adventure.engine;

/**
 * Aggregate completion history for a player and activity.
 *
 * @param count number of successful completions
 * @param lastCompletedAt epoch milliseconds of the most recent completion
 * @param bestDurationMillis best successful duration
 */
public record CompletionStats(int count, long lastCompletedAt, long bestDurationMillis) {
  /**
   * Returns updated statistics after another successful run.
   *
   * @param completedAt completion timestamp
   * @param durationMillis elapsed duration of the completed run
   * @return the combined completion statistics
   */
  public CompletionStats completedAgain(long completedAt, long durationMillis) {
    // The first stats must seed bestDurationMillis with a real duration; a seed of 0 would make
    // every later best stay 0.
    long best = Math.min(bestDurationMillis, durationMillis);
    // Count is int and rises by one without an overflow check.
    return new CompletionStats(count + 1, completedAt, best);
  }
}
