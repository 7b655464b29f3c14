/*
 * Visibility levels that decide who can list or start an activity.
 */
package de.galriren.adventure.model;

public enum Visibility {
    PUBLIC,
    HIDDEN,
    ADMIN_ONLY
}
