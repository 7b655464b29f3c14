/*
 * Actions taken on failure, also used when a timer expires.
 */
package de.galriren.adventure.model;

public enum FailureAction {
    FAIL_RUN,
    RESET_STEP,
    RESET_RUN
}
