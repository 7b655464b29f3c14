/*
 * Whether kill credit needs a direct hit or also accepts projectiles.
 */
package de.galriren.adventure.model;

public enum KillerCredit {
    DIRECT,
    DIRECT_OR_PROJECTILE
}
