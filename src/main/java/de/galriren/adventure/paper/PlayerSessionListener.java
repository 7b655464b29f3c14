package de.galriren.adventure.paper;

import de.galriren.adventure.preferences.PlayerPreferenceService;

import java.io.IOException;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Beginnt und beendet die Sitzung eines Spielers: beim Join vor allen anderen Listenern (Sprache
 * und Anzeigen muessen stehen, bevor die Runtime meldet), beim Quit nach ihnen.
 */
public final class PlayerSessionListener implements Listener {
    private final AdventureRuntime runtime;
    private final PlayerPreferenceService preferences;
    private final Logger logger;

    public PlayerSessionListener(AdventureRuntime runtime, PlayerPreferenceService preferences, Logger logger) {
        this.runtime = Objects.requireNonNull(runtime, "runtime");
        this.preferences = Objects.requireNonNull(preferences, "preferences");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /** A damaged preference file leaves the player on the defaults instead of blocking the join. */
    public void startSession(Player player) {
        try {
            // Only a read failure or damaged YAML reaches the catch. A missing file loads the
            // defaults without error.
            preferences.load(player.getUniqueId());
        } catch (IOException exception) {
            logger.warning("Einstellungen von " + player.getName() + " konnten nicht geladen werden: "
                    + exception.getMessage());
        }
        // This runs even when loading failed, so the name is remembered either way.
        runtime.rememberPlayerName(player);
    }

    /**
     * LOWEST runs before the other join listeners, so they already read this player's loaded
     * preferences.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        startSession(event.getPlayer());
    }

    /**
     * MONITOR runs last, so other quit listeners still see the player's preferences before they
     * are dropped.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        preferences.unload(event.getPlayer().getUniqueId());
    }
}
