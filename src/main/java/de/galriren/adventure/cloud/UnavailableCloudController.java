/*
 * Implements CloudController with fixed answers and no side effects: status shows only the
 * configured mode and error code, link requests are refused with that code, the control calls
 * report failure, and the lifecycle, sync, snapshot and result calls return without doing
 * anything.
 */
package de.galriren.adventure.cloud;

import de.galriren.adventure.engine.EngineResult;
import de.galriren.adventure.registry.ActivityRegistry;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Stand-in controller while the cloud is not available: before start, without configuration, or
 * after a failed start. It reports its fixed mode and error code and changes nothing.
 */
public final class UnavailableCloudController implements CloudController {
    private final CloudStatus.Mode mode;
    private final String code;

    /**
     * Both values are required, since status and beginLink pass them on unchanged.
     */
    public UnavailableCloudController(CloudStatus.Mode mode, String code) {
        this.mode = Objects.requireNonNull(mode, "mode");
        this.code = Objects.requireNonNull(code, "code");
    }

    @Override
    public void start() {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public CloudStatus status() {
        // Every optional field is empty except the fourth, which carries the code, and both int
        // fields are zero.
        return new CloudStatus(mode, Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.of(code), Optional.empty(), 0, 0);
    }

    @Override
    public void beginLink(Consumer<LinkStart> callback) {
        // The callback runs at once on the calling thread, with a rejection carrying the same code
        // that status reports.
        Objects.requireNonNull(callback, "callback").accept(LinkStart.rejected(code));
    }

    @Override
    public boolean unlink() {
        // false reports that nothing changed; pause and resume answer the same way.
        return false;
    }

    @Override
    public boolean pause() {
        return false;
    }

    @Override
    public boolean resume() {
        return false;
    }

    @Override
    public void requestSync() {
    }

    @Override
    public void updateSnapshot(CloudServerSnapshot snapshot) {
    }

    /**
     * Results passed here are dropped; this implementation keeps no record of them.
     */
    @Override
    public void recordResults(UUID playerUuid, Optional<String> participantDisplayName,
            EngineResult result, ActivityRegistry registry) {
    }
}
