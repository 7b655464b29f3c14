/*
 * Builds a 27-slot chest menu of display toggles and a language switch for one player, and handles
 * clicks and drags on it. open reads the player's current preferences and locale, fills every slot
 * with filler, then places buttons tagged under actionKey with an action string. onClick maps the
 * clicked tag to a new preferences record and saves it through the preference service. Only after
 * a successful save does it hide the boss bar if needed and reopen the menu on the next tick, so
 * the buttons show the new state. The menu is recognised by its SettingsHolder, not by its title.
 */
package de.galriren.adventure.paper;

import de.galriren.adventure.preferences.PlayerDisplayPreferences;
import de.galriren.adventure.preferences.PlayerPreferenceService;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Die persoenlichen Schalter eines Spielers: Bossbar, Actionbar, Sounds und Sprache. Jede
 * Aenderung wird zuerst gespeichert und erst dann angezeigt.
 */
public final class PlayerSettingsMenu implements Listener {
    /**
     * Three rows of nine: slots 10, 12, 14 and 16 lie in the middle row (9 to 17), and 22 is the
     * centre of the bottom row (18 + 4).
     */
    static final int INVENTORY_SIZE = 27;
    static final int BOSSBAR_SLOT = 10;
    static final int ACTIONBAR_SLOT = 12;
    static final int SOUNDS_SLOT = 14;
    static final int LANGUAGE_SLOT = 16;
    static final int CLOSE_SLOT = 22;

    private final JavaPlugin plugin;
    private final PlayerPreferenceService preferences;
    private final TimerDisplay timerDisplay;
    private final PlayerLocaleResolver languages;
    /**
     * Every button stores its action string under this key, and onClick reads it back through
     * MenuSupport.clickedTag with the same key.
     */
    private final NamespacedKey actionKey;

    public PlayerSettingsMenu(JavaPlugin plugin, PlayerPreferenceService preferences, TimerDisplay timerDisplay,
                              PlayerLocaleResolver languages) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.preferences = Objects.requireNonNull(preferences, "preferences");
        this.timerDisplay = Objects.requireNonNull(timerDisplay, "timerDisplay");
        this.languages = Objects.requireNonNull(languages, "languages");
        this.actionKey = new NamespacedKey(plugin, "player_setting");
    }

    public void open(Player player) {
        SystemLocale language = languages.forPlayer(player.getUniqueId());
        PlayerDisplayPreferences current = preferences.preferences(player.getUniqueId());
        // The holder has to exist before createInventory and can only be bound once the inventory
        // exists; onClick and onDrag recognise the menu by this holder type.
        SettingsHolder holder = new SettingsHolder();
        Inventory inventory = Bukkit.createInventory(holder, INVENTORY_SIZE, Component.text(
                language.text("Quickly · Meine Einstellungen", "Quickly · My settings"),
                NamedTextColor.DARK_GREEN, TextDecoration.BOLD));
        holder.bind(inventory);
        // Filler goes in first, so every slot not overwritten by a button below is occupied.
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            inventory.setItem(slot, MenuSupport.filler());
        }
        inventory.setItem(BOSSBAR_SLOT, toggle(language.text("Timer-Bossbar", "Timer bossbar"), current.bossbarEnabled(), "bossbar", language));
        inventory.setItem(ACTIONBAR_SLOT, toggle(language.text("Fortschrittsanzeige", "Progress actionbar"), current.actionbarEnabled(), "actionbar", language));
        inventory.setItem(SOUNDS_SLOT, toggle(language.text("Sounds", "Sounds"), current.soundsEnabled(), "sounds", language));
        // The label names the current language and the hint offers the other one; a click sends
        // "language", which onClick flips.
        inventory.setItem(LANGUAGE_SLOT, MenuSupport.tagged(MenuSupport.item(Material.BOOK,
                Component.text(language.text("Sprache: Deutsch", "Language: English"), NamedTextColor.GOLD, TextDecoration.BOLD),
                List.of(Component.text(language.text("Klicken für English", "Click for Deutsch"), NamedTextColor.YELLOW))),
                actionKey, "language"));
        inventory.setItem(CLOSE_SLOT, MenuSupport.closeButton(language, actionKey));
        player.openInventory(inventory);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        // Only the top inventory is checked, so while this menu is open, clicks in the player's
        // own lower inventory are cancelled too.
        if (!(event.getView().getTopInventory().getHolder() instanceof SettingsHolder)) {
            return;
        }
        // Cancelled before any other check, so no item can be moved, even on filler slots or by a
        // clicker that is not a player.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        PlayerDisplayPreferences current = preferences.preferences(player.getUniqueId());
        // An untagged slot yields "" and falls through to default; each toggle case copies the
        // other three fields unchanged.
        PlayerDisplayPreferences updated = switch (MenuSupport.clickedTag(event, actionKey).orElse("")) {
            case "bossbar" -> new PlayerDisplayPreferences(!current.bossbarEnabled(), current.actionbarEnabled(),
                    current.soundsEnabled(), current.language());
            case "actionbar" -> new PlayerDisplayPreferences(current.bossbarEnabled(), !current.actionbarEnabled(),
                    current.soundsEnabled(), current.language());
            case "sounds" -> new PlayerDisplayPreferences(current.bossbarEnabled(), current.actionbarEnabled(),
                    !current.soundsEnabled(), current.language());
            // text(german, english) is called with swapped values, so an English player stores
            // "de" and anyone else stores "en". A player who was on the server fallback has an
            // explicit language stored from then on.
            case "language" -> new PlayerDisplayPreferences(current.bossbarEnabled(), current.actionbarEnabled(),
                    current.soundsEnabled(), Optional.of(languages.forPlayer(player.getUniqueId()).text("en", "de")));
            // Close yields null, so nothing is saved and the menu is not reopened below.
            case "close" -> {
                player.closeInventory();
                yield null;
            }
            default -> null;
        };
        // save runs first. If writing fails, the in-memory preferences stay as they were and
        // nothing visible changes.
        if (updated != null && save(player, updated)) {
            // Switching the bar off must not wait for the next timer update.
            if (!updated.bossbarEnabled()) {
                timerDisplay.hide(player);
            }
            // Reopened on the next tick, since no inventory may be opened inside a click event.
            Bukkit.getScheduler().runTask(plugin, () -> open(player));
        }
    }

    /**
     * Drags are cancelled whenever this menu is on top, because a drag can spread items into its
     * slots.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof SettingsHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * Logs the failure and tells the player in their own language, then returns false so onClick
     * skips every visible change.
     */
    private boolean save(Player player, PlayerDisplayPreferences updated) {
        try {
            preferences.save(player.getUniqueId(), updated);
            return true;
        } catch (IOException exception) {
            plugin.getLogger().severe("Einstellungen von " + player.getName() + " konnten nicht gespeichert werden: "
                    + exception.getMessage());
            player.sendMessage(Component.text(languages.forPlayer(player.getUniqueId()).text(
                    "Die Einstellung wurde nicht geändert, weil sie nicht gespeichert werden konnte.",
                    "The setting was not changed because it could not be saved."), NamedTextColor.RED));
            return false;
        }
    }

    /**
     * Lime dye means on and gray dye means off. The tag carries the action that onClick switches
     * on, e.g. "sounds".
     */
    private ItemStack toggle(String name, boolean enabled, String action, SystemLocale language) {
        return MenuSupport.tagged(MenuSupport.item(enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                Component.text(name, NamedTextColor.GOLD, TextDecoration.BOLD),
                List.of(Component.text(language.text("Status: ", "Status: "), NamedTextColor.DARK_GRAY)
                                .append(Component.text(language.text(enabled ? "AN" : "AUS", enabled ? "ON" : "OFF"),
                                        enabled ? NamedTextColor.GREEN : NamedTextColor.RED, TextDecoration.BOLD)),
                        Component.text(language.text("Klicken zum Umschalten", "Click to toggle"), NamedTextColor.YELLOW))),
                actionKey, action);
    }

    /** Recognises the personal settings menu. */
    static final class SettingsHolder extends MenuSupport.Holder {
    }
}
