package de.galriren.adventure.engine;

/** Semantic events emitted by the engine. */
public enum EngineEventType {
  /** A run was created and its initial step selected. */
  STARTED,
  /** A request was rejected. */
  REJECTED,
  /** Objective progress changed without completing the objective. */
  PROGRESS,
  /** The active step was completed. */
  STEP_COMPLETED,
  /** A later step became active. */
  STEP_STARTED,
  /** The final step completed. */
  COMPLETED,
  /** A failure rule terminated the run. */
  FAILED,
  /** Only the active step was reset. */
  RESET_STEP,
  /** The entire run was reset to the first step. */
  RESET_RUN,
  /** The player cancelled the run. */
  CANCELLED
}
