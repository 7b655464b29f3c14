package de.galriren.adventure.engine;

import java.util.List;
import java.util.Objects;

/**
 * Result of one engine request.
 *
 * @param mutated whether player persistent data changed
 * @param events ordered domain events
 */
public record EngineResult(boolean mutated, List<EngineEvent> events) {
  /** Copies events into an immutable list and requires them to be non-null. */
  public EngineResult {
    // Copying makes the list immutable; List.copyOf also rejects null elements.
    events = List.copyOf(Objects.requireNonNull(events, "events"));
  }

  /**
   * Returns the empty result for requests that did not mutate state.
   *
   * @return an immutable unchanged result
   */
  public static EngineResult unchanged() {
    return new EngineResult(false, List.of());
  }
}
