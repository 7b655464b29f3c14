package de.galriren.adventure.engine;

import de.galriren.adventure.model.ObjectiveType;
import de.galriren.adventure.model.PlayMode;

import java.util.Objects;
import java.util.Optional;

/**
 * Platform-independent event fact describing a player action.
 *
 * @param type objective type that may match this fact
 * @param target canonical target key or entity type, when applicable
 * @param amount positive progress contribution
 * @param playMode player game mode at the event tick
 * @param world canonical world key
 * @param spawnReason canonical creature-spawn reason, when applicable
 * @param x event location X coordinate, or {@link Double#NaN} when unavailable
 * @param y event location Y coordinate, or {@link Double#NaN} when unavailable
 * @param z event location Z coordinate, or {@link Double#NaN} when unavailable
 * @param trackedPlayerPlacedBlock whether block-origin tracking marked the block
 * @param killMethod canonical kill method, when this fact describes an entity death
 */
public record EventFact(
    ObjectiveType type,
    Optional<String> target,
    long amount,
    PlayMode playMode,
    String world,
    Optional<String> spawnReason,
    double x,
    double y,
    double z,
    boolean trackedPlayerPlacedBlock,
    Optional<KillMethod> killMethod) {
  /** Requires non-null components and a positive amount. */
  public EventFact {
    type = Objects.requireNonNull(type, "type");
    target = Objects.requireNonNull(target, "target");
    playMode = Objects.requireNonNull(playMode, "playMode");
    world = Objects.requireNonNull(world, "world");
    spawnReason = Objects.requireNonNull(spawnReason, "spawnReason");
    killMethod = Objects.requireNonNull(killMethod, "killMethod");
    // Zero and negative amounts are rejected, so every fact adds progress.
    if (amount <= 0L) {
      throw new IllegalArgumentException("amount must be positive");
    }
  }

  /**
   * Creates a fact without a kill method.
   *
   * @param type objective type
   * @param target canonical target
   * @param amount positive progress contribution
   * @param playMode player game mode
   * @param world canonical world key
   * @param spawnReason canonical spawn reason
   * @param x event location X coordinate
   * @param y event location Y coordinate
   * @param z event location Z coordinate
   * @param trackedPlayerPlacedBlock whether origin tracking marked the block
   */
  public EventFact(
      ObjectiveType type,
      Optional<String> target,
      long amount,
      PlayMode playMode,
      String world,
      Optional<String> spawnReason,
      double x,
      double y,
      double z,
      boolean trackedPlayerPlacedBlock) {
    this(
        type,
        target,
        amount,
        playMode,
        world,
        spawnReason,
        x,
        y,
        z,
        trackedPlayerPlacedBlock,
        Optional.empty());
  }

  /**
   * Creates a keyed fact with no spawn reason or location.
   *
   * @param type objective type
   * @param target canonical target
   * @param amount positive increment
   * @param playMode player game mode
   * @param world canonical world key
   * @return a keyed event fact
   */
  public static EventFact keyed(
      ObjectiveType type, String target, long amount, PlayMode playMode, String world) {
    // Keyed facts carry NaN coordinates, meaning no location; any NaN comparison is false, so
    // location checks cannot match them.
    return new EventFact(
        type,
        Optional.of(target),
        amount,
        playMode,
        world,
        Optional.empty(),
        Double.NaN,
        Double.NaN,
        Double.NaN,
        false,
        Optional.empty());
  }

  /**
   * Returns a copy with a canonical creature-spawn reason.
   *
   * @param reason canonical reason key, or {@code null} for none
   * @return a spawn-filtered event fact
   */
  public EventFact withSpawnReason(String reason) {
    // A null reason clears any existing spawn reason instead of keeping it.
    return new EventFact(
        type,
        target,
        amount,
        playMode,
        world,
        Optional.ofNullable(reason),
        x,
        y,
        z,
        trackedPlayerPlacedBlock,
        killMethod);
  }

  /**
   * Returns a copy explicitly marked as a tracked player-placed block.
   *
   * @return an origin-filtered event fact
   */
  public EventFact asTrackedPlayerPlacedBlock() {
    return new EventFact(type, target, amount, playMode, world, spawnReason, x, y, z, true, killMethod);
  }

  /**
   * Returns a copy carrying the given kill method; only valid for entity-kill facts.
   *
   * @param method direct or projectile kill method
   * @return a kill-origin event fact
   */
  public EventFact withKillMethod(KillMethod method) {
    // Only entity-kill facts may carry a kill method; other types throw instead of silently
    // ignoring it.
    if (type != ObjectiveType.ENTITY_KILL) {
      throw new IllegalStateException("kill method is only valid for ENTITY_KILL facts");
    }
    return new EventFact(
        type, target, amount, playMode, world, spawnReason, x, y, z, trackedPlayerPlacedBlock, Optional.of(method));
  }

  /**
   * Creates a canonical unit location fact.
   *
   * @param playMode player game mode
   * @param world canonical world key
   * @param x X coordinate
   * @param y Y coordinate
   * @param z Z coordinate
   * @return a location-reach event fact
   */
  public static EventFact location(
      PlayMode playMode, String world, double x, double y, double z) {
    // Location facts always contribute exactly one unit and have no target key.
    return new EventFact(
        ObjectiveType.LOCATION_REACH,
        Optional.empty(),
        1L,
        playMode,
        world,
        Optional.empty(),
        x,
        y,
        z,
        false,
        Optional.empty());
  }
}
