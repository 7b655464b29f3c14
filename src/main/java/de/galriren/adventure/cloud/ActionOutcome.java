package de.galriren.adventure.cloud;

import java.util.Objects;

/** Result of one remote action, as acknowledged to the cloud. */
public record ActionOutcome(Status status, String code) {
    public ActionOutcome {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(code, "code");
    }

    public static ActionOutcome completed(String code) {
        return new ActionOutcome(Status.COMPLETED, code);
    }

    public static ActionOutcome rejected(String code) {
        return new ActionOutcome(Status.REJECTED, code);
    }

    /**
     * The ledger stores the status by its name and reads it back with valueOf, so renaming a
     * constant makes existing ledger files unreadable.
     */
    public enum Status { COMPLETED, REJECTED, FAILED }
}
