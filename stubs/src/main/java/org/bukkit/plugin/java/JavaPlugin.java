/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Base class of a plug-in's main class. The server calls {@link #init} once after constructing
 * it, and {@link #setEnabled} to enable and disable it.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private Function<String, PluginCommand> commands;
    private FileConfiguration config;
    private boolean enabled;

    public final void init(Server server, PluginMeta meta, File dataFolder, Function<String, PluginCommand> commands) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.commands = commands;
        this.logger = Logger.getLogger(meta.getName());
    }

    public void onEnable() {}

    public void onDisable() {}

    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable(); else onDisable();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return server;
    }

    public final PluginMeta getPluginMeta() {
        return meta;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String name) {
        return commands.apply(name);
    }

    public final InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    /** Copies a bundled resource into the data folder; an existing file is kept unless replace. */
    public void saveResource(String name, boolean replace) {
        Path target = dataFolder.toPath().resolve(name);
        try (InputStream input = getResource(name)) {
            if (input == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            if (Files.exists(target) && !replace) {
                logger.warning("Could not save " + target + " because it already exists.");
                return;
            }
            Files.createDirectories(target.getParent());
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            // An I/O failure is thrown as UncheckedIOException, where Bukkit logs it as severe and
            // returns.
            throw new UncheckedIOException(exception);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** The data folder's config.yml, read on first use. */
    public FileConfiguration getConfig() {
        if (config == null) {
            config = new YamlConfiguration();
            Path file = dataFolder.toPath().resolve("config.yml");
            try {
                // Only the data folder's file is read, where Bukkit also sets the bundled
                // config.yml as defaults, so keys absent from the file get no default value here.
                if (Files.exists(file)) config.loadFromString(Files.readString(file, StandardCharsets.UTF_8));
            } catch (IOException | InvalidConfigurationException exception) {
                logger.severe("Cannot load " + file + ": " + exception.getMessage());
            }
        }
        return config;
    }
}
