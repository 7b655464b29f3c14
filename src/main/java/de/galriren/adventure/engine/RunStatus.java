package de.galriren.adventure.engine;

/** Lifecycle state of an activity run. */
public enum RunStatus {
  /** The run is in progress. */
  ACTIVE,
  /** The run completed successfully. */
  COMPLETED,
  /** The run terminated because a failure rule fired. */
  FAILED,
  /** The player cancelled the run. */
  CANCELLED
}
