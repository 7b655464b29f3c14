/*
 * Clocks a timer can run on: wall time or online time.
 */
package de.galriren.adventure.model;

public enum TimerClock {
    WALL,
    ONLINE
}
