/*
 * Holds the current RuntimeSettingsSnapshot in an AtomicReference, so readers get one consistent
 * set of switches without locking, while every change runs under persistenceLock. The getters each
 * read through snapshot(), so two calls may see different snapshots; a caller needing several
 * values together should keep one snapshot(). A save derives the new snapshot, writes it into a
 * YAML copy of the Bukkit configuration, writes that copy to configFile, then updates the live
 * configuration and publishes the snapshot last. If the file write throws, the live configuration
 * and the published snapshot stay as they were.
 */
package de.galriren.adventure.settings;

import de.galriren.adventure.backpack.BackpackPolicyView;
import de.galriren.adventure.storage.AtomicFiles;

import java.io.IOException;
import java.nio.file.Path;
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
    private final AtomicReference<RuntimeSettingsSnapshot> current;
    /**
     * Serialises replace and every save path so their read-modify-write steps cannot interleave;
     * readers never take this lock.
     */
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
        // Taking the lock keeps a replacement from landing between a save's read of snapshot() and
        // its set, where the save would silently overwrite it.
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
            // Deriving from snapshot() inside the lock means two concurrent saves of different
            // settings both survive: the second starts from the snapshot the first published.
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
            // If sounds is true now, this persists and publishes sounds false; two concurrent
            // toggles go true to false to true instead of both writing false.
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

        // Staging on a copy keeps the live configuration untouched if the write fails, and the
        // copy carries all unrelated keys, so the written file keeps them too.
        YamlConfiguration staged = detachedCopy(configuration);
        replacement.writeTo(staged);
        // Only when this returns without an exception are the live configuration and the published
        // snapshot changed; an IOException here leaves both as before.
        AtomicFiles.writeAtomically(configFile, staged.saveToString());
        replacement.writeTo(configuration);
        current.set(replacement);
        return replacement;
    }

    private static YamlConfiguration detachedCopy(FileConfiguration configuration) throws IOException {
        // The copy goes through saveToString and loadFromString so later writes to staged cannot
        // reach the caller's configuration object.
        YamlConfiguration staged = new YamlConfiguration();
        try {
            // Kopie ueber die YAML-Darstellung, damit das Original unberuehrt bleibt.
            staged.loadFromString(configuration.saveToString());
            return staged;
        } catch (InvalidConfigurationException exception) {
            // A parse failure of the round trip is rethrown as IOException so callers of every
            // save method handle a single exception type.
            throw new IOException("Aktuelle Bukkit-Konfiguration konnte nicht sicher kopiert werden.", exception);
        }
    }
}
