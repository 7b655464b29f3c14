package de.galriren.adventure.engine;

/**
 * Completion timing accompanying a {@code COMPLETED} event.
 *
 * @param durationMillis duration of the completed run
 * @param bestDurationMillis best known run duration after completion
 * @param newPersonalBest whether this completion became the stored best
 */
public record CompletionMetadata(
    long durationMillis, long bestDurationMillis, boolean newPersonalBest) {
  /** Validates completion timing invariants. */
  public CompletionMetadata {
    if (durationMillis < 0L) {
      throw new IllegalArgumentException("durationMillis must not be negative");
    }
    if (bestDurationMillis < 0L) {
      throw new IllegalArgumentException("bestDurationMillis must not be negative");
    }
    // A new personal best implies this run set the best, e.g. duration 5000 with best 5000.
    if (newPersonalBest && durationMillis != bestDurationMillis) {
      throw new IllegalArgumentException("a new personal best must equal the completed duration");
    }
  }
}
