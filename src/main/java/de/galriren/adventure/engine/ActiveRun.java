package de.galriren.adventure.engine;

import de.galriren.adventure.model.ActivityKind;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** One player's persisted run for a specific activity revision. */
public final class ActiveRun {
  /**
   * Field order mirrors the full restoring constructor, which takes definitionFingerprint last;
   * keep both in step when adding state.
   */
  private final String activityId;
  private final int revision;
  private final ActivityKind kind;
  /**
   * Empty when the run was created without a fingerprint, so callers comparing fingerprints must
   * treat the empty value as unbound.
   */
  private final String definitionFingerprint;
  private int stepIndex;
  private final Map<String, Long> progress;
  private final Map<String, Double> failureCounters;
  private final long startedAt;
  private long stepStartedAt;
  /**
   * Deadlines use 0 for unlimited, but the online allowances below use negative for unlimited; the
   * two sentinels must not be mixed.
   */
  private long runDeadline;
  private long stepDeadline;
  private long runOnlineRemaining;
  private long stepOnlineRemaining;
  private long lastOnlineTick;
  private boolean online;

  /**
   * Creates a fresh run whose timers begin immediately at {@code startedAt}.
   *
   * @param activityId stable activity identifier
   * @param revision activity revision active when the run started
   * @param kind activity classification
   * @param stepIndex starting zero-based step index
   * @param startedAt epoch milliseconds at which the run started
   */
  public ActiveRun(
      String activityId, int revision, ActivityKind kind, int stepIndex, long startedAt) {
    // Delegates with an empty fingerprint, so runs made this way carry no definition binding.
    this(activityId, revision, kind, stepIndex, startedAt, "");
  }

  /**
   * Creates a fresh run bound to an exact activity definition fingerprint.
   *
   * @param activityId stable activity identifier
   * @param revision activity revision active when the run started
   * @param kind activity classification
   * @param stepIndex starting zero-based step index
   * @param startedAt epoch milliseconds at which the run started
   * @param definitionFingerprint stable SHA-256 fingerprint of the exact running definition
   */
  public ActiveRun(
      String activityId,
      int revision,
      ActivityKind kind,
      int stepIndex,
      long startedAt,
      String definitionFingerprint) {
    // A fresh run starts with no deadlines (0), unlimited online allowances (-1), the online
    // cursor at the start time and the player online; callers that want limits set them afterwards
    // through the package-private setters.
    this(
        activityId,
        revision,
        kind,
        stepIndex,
        new LinkedHashMap<>(),
        new LinkedHashMap<>(),
        startedAt,
        startedAt,
        0L,
        0L,
        -1L,
        -1L,
        startedAt,
        true,
        definitionFingerprint);
  }

  /**
   * Restores a persisted run with explicit clock state.
   *
   * @param activityId stable activity identifier
   * @param revision activity revision active when the run started
   * @param kind activity classification
   * @param stepIndex current zero-based step index
   * @param progress internal per-objective progress keyed by objective identifier
   * @param failureCounters named cumulative counters used by failure rules
   * @param startedAt run start epoch milliseconds
   * @param stepStartedAt current step start epoch milliseconds
   * @param runDeadline absolute run timeout, or {@code 0} when unlimited
   * @param stepDeadline absolute step timeout, or {@code 0} when unlimited
   * @param runOnlineRemaining persisted run online allowance, or negative when unlimited
   * @param stepOnlineRemaining persisted step online allowance, or negative when unlimited
   * @param lastOnlineTick player online-clock cursor
   * @param online {@code true} when the player was online at the last reconciliation
   */
  public ActiveRun(
      String activityId,
      int revision,
      ActivityKind kind,
      int stepIndex,
      Map<String, Long> progress,
      Map<String, Double> failureCounters,
      long startedAt,
      long stepStartedAt,
      long runDeadline,
      long stepDeadline,
      long runOnlineRemaining,
      long stepOnlineRemaining,
      long lastOnlineTick,
      boolean online) {
    // Restoring without a fingerprint records an empty one, the same as a fresh unbound run.
    this(
        activityId,
        revision,
        kind,
        stepIndex,
        progress,
        failureCounters,
        startedAt,
        stepStartedAt,
        runDeadline,
        stepDeadline,
        runOnlineRemaining,
        stepOnlineRemaining,
        lastOnlineTick,
        online,
        "");
  }

  /**
   * Restores a persisted run bound to an activity-definition fingerprint.
   *
   * @param activityId stable activity identifier
   * @param revision activity revision active when the run started
   * @param kind activity classification
   * @param stepIndex current zero-based step index
   * @param progress internal per-objective progress keyed by objective identifier
   * @param failureCounters named cumulative counters used by failure rules
   * @param startedAt run start epoch milliseconds
   * @param stepStartedAt current step start epoch milliseconds
   * @param runDeadline absolute run timeout, or {@code 0} when unlimited
   * @param stepDeadline absolute step timeout, or {@code 0} when unlimited
   * @param runOnlineRemaining persisted run online allowance, or negative when unlimited
   * @param stepOnlineRemaining persisted step online allowance, or negative when unlimited
   * @param lastOnlineTick player online-clock cursor
   * @param online {@code true} when the player was online at the last reconciliation
   * @param definitionFingerprint stable SHA-256 fingerprint of the exact running definition
   */
  public ActiveRun(
      String activityId,
      int revision,
      ActivityKind kind,
      int stepIndex,
      Map<String, Long> progress,
      Map<String, Double> failureCounters,
      long startedAt,
      long stepStartedAt,
      long runDeadline,
      long stepDeadline,
      long runOnlineRemaining,
      long stepOnlineRemaining,
      long lastOnlineTick,
      boolean online,
      String definitionFingerprint) {
    this.activityId = Objects.requireNonNull(activityId, "activityId");
    this.revision = revision;
    this.kind = Objects.requireNonNull(kind, "kind");
    // Null is rejected here, so "no fingerprint" is always the empty string, never null.
    this.definitionFingerprint =
        Objects.requireNonNull(definitionFingerprint, "definitionFingerprint");
    this.stepIndex = stepIndex;
    // Both maps are copied, so later edits to the caller's maps do not reach this run; the
    // accessors then hand out these internal copies for in-place mutation.
    this.progress = new LinkedHashMap<>(Objects.requireNonNull(progress, "progress"));
    this.failureCounters =
        new LinkedHashMap<>(Objects.requireNonNull(failureCounters, "failureCounters"));
    this.startedAt = startedAt;
    this.stepStartedAt = stepStartedAt;
    this.runDeadline = runDeadline;
    this.stepDeadline = stepDeadline;
    this.runOnlineRemaining = runOnlineRemaining;
    this.stepOnlineRemaining = stepOnlineRemaining;
    this.lastOnlineTick = lastOnlineTick;
    this.online = online;
  }

  /**
   * Returns the stable activity identifier.
   *
   * @return the immutable activity identifier
   */
  public String activityId() {
    return activityId;
  }

  /**
   * Returns the revision under which this run started.
   *
   * @return the started activity revision
   */
  public int revision() {
    return revision;
  }

  /**
   * Returns the activity classification stored with the run.
   *
   * @return the activity kind
   */
  public ActivityKind kind() {
    return kind;
  }

  /**
   * Returns the stable SHA-256 fingerprint of the exact running definition.
   *
   * @return the definition fingerprint, or an empty string when none was recorded
   */
  public String definitionFingerprint() {
    return definitionFingerprint;
  }

  /**
   * Returns the current zero-based step index.
   *
   * @return the current step index
   */
  public int stepIndex() {
    return stepIndex;
  }

  /**
   * Returns the mutable internal objective progress map.
   *
   * @return internal objective progress keyed by objective identifier
   */
  public Map<String, Long> progress() {
    // The live map is returned, so engine code mutates progress through it directly.
    return progress;
  }

  /**
   * Returns named cumulative counters available to failure rules.
   *
   * @return the mutable internal failure counter map
   */
  public Map<String, Double> failureCounters() {
    return failureCounters;
  }

  /**
   * Returns the run start epoch milliseconds.
   *
   * @return the run start epoch milliseconds
   */
  public long startedAt() {
    return startedAt;
  }

  /**
   * Returns the active step start epoch milliseconds.
   *
   * @return the active step start epoch milliseconds
   */
  public long stepStartedAt() {
    return stepStartedAt;
  }

  /**
   * Returns the absolute total run timer deadline.
   *
   * @return the total run timer deadline in epoch milliseconds, or {@code 0} when unlimited
   */
  public long runDeadline() {
    return runDeadline;
  }

  /**
   * Returns the absolute active step timer deadline.
   *
   * @return the active step timer deadline in epoch milliseconds, or {@code 0} when unlimited
   */
  public long stepDeadline() {
    return stepDeadline;
  }

  /**
   * Returns the remaining total online-run allowance.
   *
   * @return the remaining total online-run allowance in milliseconds, or negative when unlimited
   */
  public long runOnlineRemaining() {
    return runOnlineRemaining;
  }

  /**
   * Returns the remaining active-step online allowance.
   *
   * @return the remaining active-step online allowance in milliseconds, or negative when unlimited
   */
  public long stepOnlineRemaining() {
    return stepOnlineRemaining;
  }

  /**
   * Returns the epoch milliseconds until which online time has already been accounted.
   *
   * @return the epoch milliseconds until which online time has already been accounted
   */
  public long lastOnlineTick() {
    return lastOnlineTick;
  }

  /**
   * Returns whether the player was online at the last reconciliation.
   *
   * @return {@code true} when the player was online at the last reconciliation
   */
  public boolean online() {
    return online;
  }

  /**
   * Setters are package-private so only engine code can advance steps or move clocks; activityId,
   * revision, kind, fingerprint and startedAt stay fixed for the run's lifetime.
   */
  void stepIndex(int value) {
    stepIndex = value;
  }

  void stepStartedAt(long value) {
    stepStartedAt = value;
  }

  void runDeadline(long value) {
    runDeadline = value;
  }

  void stepDeadline(long value) {
    stepDeadline = value;
  }

  void runOnlineRemaining(long value) {
    runOnlineRemaining = value;
  }

  void stepOnlineRemaining(long value) {
    stepOnlineRemaining = value;
  }

  void lastOnlineTick(long value) {
    lastOnlineTick = value;
  }

  void online(boolean value) {
    online = value;
  }
}
