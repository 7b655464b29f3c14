package de.galriren.adventure.engine;

import java.util.Objects;
import java.util.Optional;

/**
 * Domain event emitted or triggered by an engine transition.
 *
 * @param type event kind
 * @param activityId affected activity identifier
 * @param stepIndex affected zero-based step index at event time
 * @param objectiveId affected objective, when the event applies to one
 * @param current current raw objective progress or count
 * @param required required objective progress or limit value
 * @param points point amount involved in the event, or zero
 * @param reason stable non-localized reason code for rejected or terminal events
 * @param completion completion timing for a successful {@code COMPLETED} event
 */
public record EngineEvent(
    EngineEventType type,
    String activityId,
    int stepIndex,
    Optional<String> objectiveId,
    long current,
    long required,
    long points,
    String reason,
    Optional<CompletionMetadata> completion) {
  /**
   * Validates the boundary and normalizes a null reason to an empty string.
   *
   * @param type event kind
   * @param activityId affected activity identifier
   * @param stepIndex affected zero-based step index
   * @param objectiveId affected objective, when applicable
   * @param current current progress or count
   * @param required required amount or limit
   * @param points point amount involved
   * @param reason nullable stable reason code
   * @param completion optional completion timing metadata
   */
  public EngineEvent {
    type = Objects.requireNonNull(type, "type");
    activityId = Objects.requireNonNull(activityId, "activityId");
    objectiveId = Objects.requireNonNull(objectiveId, "objectiveId");
    // A null reason becomes "", so consumers never have to handle null.
    reason = Objects.requireNonNullElse(reason, "");
    completion = Objects.requireNonNull(completion, "completion");
    // Only COMPLETED events may carry completion metadata; any other type with metadata is
    // rejected.
    if (type != EngineEventType.COMPLETED && completion.isPresent()) {
      throw new IllegalArgumentException("completion metadata is only valid for COMPLETED events");
    }
  }

  /**
   * Creates an event without completion metadata.
   *
   * @param type event kind
   * @param activityId affected activity identifier
   * @param stepIndex affected zero-based step index
   * @param objectiveId affected objective, when applicable
   * @param current current progress or count
   * @param required required amount or limit
   * @param points point amount involved
   * @param reason nullable stable reason code
   */
  public EngineEvent(
      EngineEventType type,
      String activityId,
      int stepIndex,
      Optional<String> objectiveId,
      long current,
      long required,
      long points,
      String reason) {
    this(type, activityId, stepIndex, objectiveId, current, required, points, reason, Optional.empty());
  }

  /**
   * Creates an event without optional objective or numeric details.
   *
   * @param type event kind
   * @param activityId affected activity identifier
   * @param stepIndex affected zero-based step index
   * @param reason stable non-localized reason code
   * @return the compact domain event
   */
  public static EngineEvent simple(
      EngineEventType type, String activityId, int stepIndex, String reason) {
    return new EngineEvent(
        type, activityId, stepIndex, Optional.empty(), 0L, 0L, 0L, reason, Optional.empty());
  }
}
