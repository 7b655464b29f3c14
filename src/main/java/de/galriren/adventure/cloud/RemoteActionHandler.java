/*
 * Defines how an action and its optional prepared challenge are carried out, with the outcome
 * returned asynchronously; only the two-argument execute must be implemented.
 */
package de.galriren.adventure.cloud;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

/** Executes remote server actions. */
@FunctionalInterface
public interface RemoteActionHandler {
    CompletableFuture<ActionOutcome> execute(
            RemoteAction action,
            Optional<CloudChallengeInstaller.PreparedChallenge> preparedChallenge);

    default CompletableFuture<ActionOutcome> execute(
            RemoteAction action,
            Optional<CloudChallengeInstaller.PreparedChallenge> preparedChallenge,
            BooleanSupplier stillAuthorized) {
        // Checks authorization once, at call time, and delegates only if it holds; an override can
        // check it later instead.
        if (!stillAuthorized.getAsBoolean()) {
            return CompletableFuture.completedFuture(ActionOutcome.rejected("action-cancelled"));
        }
        return execute(action, preparedChallenge);
    }
}
