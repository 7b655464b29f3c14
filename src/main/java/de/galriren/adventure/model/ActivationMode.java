/*
 * Lists the ways an activity can be activated; only manual activation exists.
 */
package de.galriren.adventure.model;

public enum ActivationMode {
    MANUAL
}
