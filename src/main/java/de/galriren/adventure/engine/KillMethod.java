package de.galriren.adventure.engine;

/** Canonical method by which a living entity was killed. */
public enum KillMethod {
  /** The player dealt direct damage. */
  DIRECT,
  /** A projectile from the player made the lethal hit. */
  PROJECTILE
}
