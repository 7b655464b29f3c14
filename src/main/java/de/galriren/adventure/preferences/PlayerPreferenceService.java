package de.galriren.adventure.preferences;

import de.galriren.adventure.storage.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One file per player ({@code <uuid>.yml}); loaded when the player's session starts, saved on
 * every change. Players without a file, or not loaded, get the defaults.
 */
public final class PlayerPreferenceService implements PlayerPreferenceView {
    private final Path directory;
    /**
     * Players absent from this map read as the defaults.
     */
    private final Map<UUID, PlayerDisplayPreferences> loaded = new ConcurrentHashMap<>();

    public PlayerPreferenceService(Path directory) {
        this.directory = Objects.requireNonNull(directory, "directory");
    }

    @Override
    public PlayerDisplayPreferences preferences(UUID playerId) {
        // getOrDefault stores nothing, so an unloaded player stays absent.
        return loaded.getOrDefault(playerId, PlayerDisplayPreferences.defaults());
    }

    /** Reads the player's file; a missing file means the defaults. */
    public void load(UUID playerId) throws IOException {
        Path file = file(playerId);
        PlayerDisplayPreferences preferences = PlayerDisplayPreferences.defaults();
        if (Files.exists(file)) {
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                yaml.loadFromString(Files.readString(file, StandardCharsets.UTF_8));
            } catch (InvalidConfigurationException exception) {
                throw new IOException("Einstellungen von " + playerId + " sind beschaedigt: " + exception.getMessage(), exception);
            }
            // Each missing switch falls back to true, and a missing language means the server
            // default.
            preferences = new PlayerDisplayPreferences(
                    yaml.getBoolean("bossbar", true),
                    yaml.getBoolean("actionbar", true),
                    yaml.getBoolean("sounds", true),
                    Optional.ofNullable(yaml.getString("language")));
        }
        // This also runs when the file is missing, so an older entry is replaced by the defaults.
        loaded.put(playerId, preferences);
    }

    /** Saves first and only then applies, so the file and memory never disagree. */
    public void save(UUID playerId, PlayerDisplayPreferences preferences) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("bossbar", preferences.bossbarEnabled());
        yaml.set("actionbar", preferences.actionbarEnabled());
        yaml.set("sounds", preferences.soundsEnabled());
        yaml.set("language", preferences.language().orElse(null));
        // If writing throws, the map is not touched and memory keeps the previous values.
        AtomicFiles.writeAtomically(file(playerId), yaml.saveToString());
        // Saving also loads a player who was not loaded before.
        loaded.put(playerId, preferences);
    }

    /** Forgets the player when the session ends; the file stays. */
    public void unload(UUID playerId) {
        loaded.remove(playerId);
    }

    private Path file(UUID playerId) {
        return directory.resolve(playerId + ".yml");
    }
}
