package de.galriren.adventure.content;

import de.galriren.adventure.storage.AtomicFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/**
 * Haelt {@code content/starter.yml} auf dem gebuendelten Stand. Abweichende Bytes werden vorher
 * ausserhalb des Content-Ordners gesichert, weil dort jede .yml-Datei als Pack geladen wird.
 */
public final class ManagedStarterResource {
    private ManagedStarterResource() {}

    /** @param backup where the previous bytes were saved, when the file was replaced */
    public record SyncResult(Optional<Path> backup) {
        public SyncResult {
            backup = Objects.requireNonNull(backup, "backup");
        }
    }

    public static SyncResult synchronize(Path dataRoot, byte[] bundledBytes) throws IOException {
        Path target = dataRoot.resolve("content").resolve("starter.yml");
        // A missing file is written directly, without a backup, since there is nothing to save.
        if (!Files.exists(target)) {
            AtomicFiles.writeAtomically(target, bundledBytes);
            return new SyncResult(Optional.empty());
        }
        byte[] previous = Files.readAllBytes(target);
        // Identical bytes leave the file untouched and nothing is written.
        if (Arrays.equals(previous, bundledBytes)) {
            return new SyncResult(Optional.empty());
        }
        // Colons are not allowed in file names everywhere, so the timestamp uses dashes.
        Path backup = dataRoot.resolve("backups")
                .resolve("starter-" + Instant.now().toString().replace(':', '-') + ".yml");
        // The backup is written first, so if that write fails the old starter.yml is still in
        // place.
        AtomicFiles.writeAtomically(backup, previous);
        AtomicFiles.writeAtomically(target, bundledBytes);
        return new SyncResult(Optional.of(backup));
    }
}
