/*
 * Kinds of activity; the linear-path kind is marked deprecated but not for removal.
 */
package de.galriren.adventure.model;

public enum ActivityKind {
    @Deprecated(forRemoval = false)
    LINEAR_PATH,
    CHALLENGE
}
