/*
 * Kinds of action a RemoteAction can carry in its type field.
 */
package de.galriren.adventure.cloud;

public enum RemoteActionType {
    START_CHALLENGE,
    STOP_CHALLENGE,
    LOAD_CHALLENGE,
    STATUS_REQUEST
}
