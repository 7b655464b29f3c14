package de.galriren.adventure.settings;

import de.galriren.adventure.backpack.BackpackPolicyView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Thread-sicherer, atomar austauschbarer Zugriff auf Laufzeitschalter.
 *
 * <p>Speichervorgaenge serialisieren Aenderung, physischer Schreibvorgang und
 * Ersetzen der Bukkit-Konfiguration gemeinsam; erst danach wird der
 * In-Memory-Schnappschuss veroeffentlicht.
 */
public final class RuntimeSettings implements GlobalDisplaySettingsView, BackpackPolicyView {
    /**
     * Readers go through this reference without locking and always see one complete snapshot.
     * Writers publish only while holding persistenceLock.
     */
    private final AtomicReference<RuntimeSettingsSnapshot> current;
    private final Object persistenceLock = new Object();

    public RuntimeSettings(RuntimeSettingsSnapshot initial) {
        this.current = new AtomicReference<>(Objects.requireNonNull(initial, "initial"));
    }

    public static RuntimeSettings from(ConfigurationSection configuration) {
        return new RuntimeSettings(RuntimeSettingsSnapshot.from(configuration));
    }

    public RuntimeSettingsSnapshot snapshot() {
        return current.get();
    }

    @Override
    public boolean bossbarEnabled() {
        return snapshot().bossbarEnabled();
    }

    @Override
    public boolean actionbarEnabled() {
        return snapshot().actionbarEnabled();
    }

    @Override
    public boolean soundsEnabled() {
        return snapshot().soundsEnabled();
    }

    @Override
    public boolean clearOnChallengeFailure() {
        return snapshot().clearOnChallengeFailure();
    }

    @Override
    public boolean clearOnChallengeCancel() {
        return snapshot().clearOnChallengeCancel();
    }

    /**
     * Ersetzt ausschliesslich den In-Memory-Schnappschuss.
     *
     * <p>Diese Methode schreibt weder in Bukkit noch in config.yml.
     */
    public void replace(RuntimeSettingsSnapshot replacement) {
        // Taking the lock keeps this swap from landing in the middle of a save, which would
        // otherwise overwrite it with the snapshot being saved.
        synchronized (persistenceLock) {
            current.set(Objects.requireNonNull(replacement, "replacement"));
        }
    }

    public RuntimeSettingsSnapshot save(
            RuntimeSetting setting,
            boolean enabled,
            FileConfiguration configuration,
            Path configFile
    ) throws IOException {
        Objects.requireNonNull(setting, "setting");
        synchronized (persistenceLock) {
            // The snapshot is read inside the lock, so two concurrent saves cannot both start from
            // the same old state and lose one change.
            return saveLocked(snapshot().with(setting, enabled), configuration, configFile);
        }
    }

    public RuntimeSettingsSnapshot toggleAndSave(
            RuntimeSetting setting,
            FileConfiguration configuration,
            Path configFile
    ) throws IOException {
        Objects.requireNonNull(setting, "setting");
        synchronized (persistenceLock) {
            // A toggle must read and write under one lock. Two parallel toggles then flip the
            // value twice instead of once.
            return saveLocked(snapshot().toggled(setting), configuration, configFile);
        }
    }

    /** Persistiert einen Schnappschuss und aktiviert ihn erst danach. */
    public RuntimeSettingsSnapshot save(
            RuntimeSettingsSnapshot replacement,
            FileConfiguration configuration,
            Path configFile
    ) throws IOException {
        synchronized (persistenceLock) {
            return saveLocked(replacement, configuration, configFile);
        }
    }

    /** Schreibt den Snapshot in eine isolierte Kopie; erst nach erfolgreichem Speichern wird Bukkit live gesetzt. */
    private RuntimeSettingsSnapshot saveLocked(
            RuntimeSettingsSnapshot replacement,
            FileConfiguration configuration,
            Path configFile
    ) throws IOException {
        Objects.requireNonNull(replacement, "replacement");
        Objects.requireNonNull(configuration, "configuration");
        Objects.requireNonNull(configFile, "configFile");

        // All changes go into a copy first. If writing the file fails, neither the live Bukkit
        // configuration nor the snapshot is touched.
        YamlConfiguration staged = detachedCopy(configuration);
        replacement.writeTo(staged);
        // If this throws, the steps below are skipped, so memory keeps the old values and still
        // matches the file on disk.
        writeAtomically(configFile, staged.saveToString());
        // The live configuration is updated only after the file write succeeds, so a later full
        // save by Bukkit writes the same values.
        replacement.writeTo(configuration);
        // The snapshot is published last, so readers never see a value that has not yet been
        // persisted.
        current.set(replacement);
        return replacement;
    }

    private static YamlConfiguration detachedCopy(FileConfiguration configuration) throws IOException {
        YamlConfiguration staged = new YamlConfiguration();
        try {
            // Kopie ueber die YAML-Darstellung, damit das Original unberuehrt bleibt.
            staged.loadFromString(configuration.saveToString());
            return staged;
        } catch (InvalidConfigurationException exception) {
            // A configuration whose own output cannot be read back is reported as an IOException,
            // and nothing is written.
            throw new IOException("Aktuelle Bukkit-Konfiguration konnte nicht sicher kopiert werden.", exception);
        }
    }

    private static void writeAtomically(Path configFile, String content) throws IOException {
        // The path is made absolute first so that a relative path such as "config.yml" still has a
        // parent for the temporary file.
        Path target = configFile.toAbsolutePath().normalize();
        Path parent = target.getParent();
        if (parent == null) {
            throw new IOException("Konfigurationspfad besitzt kein Elternverzeichnis: " + target);
        }
        Files.createDirectories(parent);
        if (Files.isDirectory(target)) {
            throw new IOException("Konfigurationsziel ist ein Verzeichnis: " + target);
        }

        // The temporary file sits in the same directory so the move below stays on one file system
        // and can be atomic. Example: ".config.yml.123.tmp".
        Path temporary = Files.createTempFile(parent, "." + target.getFileName() + '.', ".tmp");
        boolean moved = false;
        try {
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            try (FileChannel channel = FileChannel.open(
                    temporary,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING
            )) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                // One write call may take only part of the buffer, so the loop runs until every
                // byte is written.
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                // The data is forced to disk before the rename. Otherwise a crash could leave a
                // renamed but empty or partial config.yml.
                channel.force(true);
            }
            try {
                Files.move(
                        temporary,
                        target,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING
                );
                moved = true;
            } catch (AtomicMoveNotSupportedException exception) {
                // There is no non-atomic fallback. A half-replaced config file is treated as worse
                // than a failed save.
                throw new IOException(
                        "Das Dateisystem unterstuetzt keinen atomaren Austausch fuer " + target,
                        exception
                );
            }
        } finally {
            // On any failure the temporary file is removed. After a successful move it no longer
            // exists under that name.
            if (!moved) {
                Files.deleteIfExists(temporary);
            }
        }
    }
}
