/*
 * Ways a step can be completed; only ALL is defined.
 */
package de.galriren.adventure.model;

public enum CompletionMode {
    ALL
}
