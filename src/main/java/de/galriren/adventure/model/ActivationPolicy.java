/*
 * Pairs an activation mode, which must not be null, with a cancellable flag.
 */
package de.galriren.adventure.model;

import java.util.Objects;

public record ActivationPolicy(ActivationMode mode, boolean cancellable) {
    public ActivationPolicy {
        mode = Objects.requireNonNull(mode, "mode");
    }
}
