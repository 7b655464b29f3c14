/*
 * A chest menu through which holders of the admin permission flip server-wide runtime switches.
 * open lays out 27 slots under a marker holder: glass filler everywhere, then an info torch, one
 * dye per RuntimeSetting read from a single snapshot, and a barrier to close. The click and drag
 * handlers recognise the menu only by that holder type, check permission again and read the item
 * tag. toggle then calls RuntimeSettings.toggleAndSave, and applyImmediately clears live bossbars
 * or action bars when one of those switches is turned off.
 */
package de.galriren.adventure.paper;

import de.galriren.adventure.settings.RuntimeSetting;
import de.galriren.adventure.settings.RuntimeSettings;
import de.galriren.adventure.settings.RuntimeSettingsSnapshot;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Chest GUI for the plugin's global switches.
 *
 * <p>The persistent item key stores only the {@link RuntimeSetting} enum name, and every menu
 * interaction is cancelled. A successful toggle saves the config before the refreshed inventory
 * is opened again.</p>
 */
public final class AdminSettingsMenu implements Listener {
    /**
     * Checked both in open and on every click, so a player who loses it while the menu is open is
     * told so and the menu closes on their next click.
     */
    static final String ADMIN_PERMISSION = "quickly.admin";
    /**
     * Three rows of nine: slot 4 is the middle of the top row, 10 to 15 sit in the middle row with
     * 13 left as filler between the display and backpack groups, and 22 is the middle of the
     * bottom row.
     */
    static final int INVENTORY_SIZE = 27;
    static final int BOSSBAR_SLOT = 10;
    static final int ACTIONBAR_SLOT = 11;
    static final int SOUNDS_SLOT = 12;
    static final int BACKPACK_FAILURE_SLOT = 14;
    static final int BACKPACK_CANCEL_SLOT = 15;
    static final int INFO_SLOT = 4;
    static final int CLOSE_SLOT = 22;
    static final Material FILLER_MATERIAL = Material.BLACK_STAINED_GLASS_PANE;
    /**
     * Stored under actionKey, not settingKey, so the close barrier can never be parsed as a
     * setting.
     */
    private static final String CLOSE_ACTION = "close";

    private final RuntimeSettings settings;
    private final FileConfiguration configuration;
    private final Path configFile;
    /**
     * Run only from applyImmediately, when the bossbar or action bar switch has just been turned
     * off.
     */
    private final Runnable clearBossbars;
    private final Runnable clearActionbars;
    /**
     * Each text call in this class passes a German text first and an English one second.
     */
    private final SystemLocale language;
    private final Logger logger;
    private final NamespacedKey settingKey;
    private final NamespacedKey actionKey;
    private final Plugin plugin;

    /**
     * Reads the plugin's config and takes its file as data folder/config.yml. Binding
     * timerDisplay::close evaluates the receiver at once, so a null timerDisplay fails here rather
     * than on the first toggle.
     */
    public AdminSettingsMenu(JavaPlugin plugin, RuntimeSettings settings, TimerDisplay timerDisplay, String locale) {
        this(Objects.requireNonNull(settings, "settings"), Objects.requireNonNull(plugin, "plugin").getConfig(),
                plugin.getDataFolder().toPath().resolve("config.yml"), Objects.requireNonNull(timerDisplay, "timerDisplay")::close,
                AdminSettingsMenu::clearOnlineActionbars, locale, plugin.getLogger(),
                new NamespacedKey(plugin, "admin_runtime_setting"), new NamespacedKey(plugin, "admin_settings_action"), plugin);
    }

    /**
     * Takes every collaborator directly, so config, file path, clearing callbacks and keys can be
     * supplied without a running plugin.
     */
    AdminSettingsMenu(RuntimeSettings settings, FileConfiguration configuration, Path configFile,
                      Runnable clearBossbars, Runnable clearActionbars, String locale, Logger logger,
                      NamespacedKey settingKey, NamespacedKey actionKey, Plugin plugin) {
        this.settings = Objects.requireNonNull(settings, "settings");
        this.configuration = Objects.requireNonNull(configuration, "configuration");
        this.configFile = Objects.requireNonNull(configFile, "configFile");
        this.clearBossbars = Objects.requireNonNull(clearBossbars, "clearBossbars");
        this.clearActionbars = Objects.requireNonNull(clearActionbars, "clearActionbars");
        this.language = new SystemLocale(locale);
        this.logger = Objects.requireNonNull(logger, "logger");
        this.settingKey = Objects.requireNonNull(settingKey, "settingKey");
        this.actionKey = Objects.requireNonNull(actionKey, "actionKey");
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * On denial only a message is sent and no inventory is created.
     */
    public void open(Player player) {
        Objects.requireNonNull(player, "player");
        if (!hasAdminAccess(player)) {
            deny(player);
            return;
        }
        // The holder must exist before createInventory, which needs it. bind then makes
        // getInventory return the new inventory.
        AdminSettingsHolder holder = new AdminSettingsHolder();
        Inventory inventory = Bukkit.createInventory(holder, INVENTORY_SIZE, Component.text(
                language.text("Quickly · Admin-Einstellungen", "Quickly · Admin settings"),
                NamedTextColor.DARK_GREEN, TextDecoration.BOLD));
        holder.bind(inventory);
        // Every slot gets a pane first, and the later setItem calls overwrite slots 4, 10 to 15
        // without 13, and 22. The panes carry no tag, so clicks on them fall through onClick
        // without effect.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler());
        }
        // One snapshot for all items, so the five dyes show one state even if a value changes
        // while the menu is built.
        final RuntimeSettingsSnapshot snapshot = settings.snapshot();
        inventory.setItem(INFO_SLOT, infoItem());
        for (RuntimeSetting setting : RuntimeSetting.values()) {
            inventory.setItem(slot(setting), settingItem(setting, snapshot.value(setting)));
        }
        inventory.setItem(CLOSE_SLOT, closeItem());
        player.openInventory(inventory);
    }

    /**
     * HIGHEST runs after listeners of lower priority, so this cancellation is set after their
     * decisions.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        // The test uses the top inventory of the view, so clicks in the player's own lower
        // inventory are cancelled too while the menu is open.
        if (!isAdminSettingsHolder(event.getView().getTopInventory().getHolder())) {
            return;
        }
        // Cancelled before any other check, so non-player clickers and denied players still cannot
        // move items.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!hasAdminAccess(player)) {
            deny(player);
            player.closeInventory();
            return;
        }
        int rawSlot = event.getRawSlot();
        // Raw slots 0 to 26 belong to the menu. Higher values are the player's inventory, and
        // negative ones are clicks outside the window, such as -999, so neither toggles anything.
        if (rawSlot < 0 || rawSlot >= event.getView().getTopInventory().getSize()) {
            return;
        }
        ItemStack item = event.getCurrentItem();
        // Empty slots give null. Filler panes do have meta, but they fail later because they carry
        // neither tag.
        if (item == null || !item.hasItemMeta()) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        String action = meta.getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);
        // Called on the constant, so a null action from an untagged item is simply not equal.
        if (CLOSE_ACTION.equals(action)) {
            player.closeInventory();
            return;
        }
        Optional<RuntimeSetting> selected = parseSetting(meta.getPersistentDataContainer()
                .get(settingKey, PersistentDataType.STRING));
        if (selected.isEmpty()) {
            return;
        }
        // Reopen only when the toggle was saved, so the new inventory shows the persisted value.
        // On a failed save the old menu stays open and still shows the unchanged value. The menu
        // is reopened on the next tick, since no inventory may be opened inside a click event.
        if (toggle(player, selected.orElseThrow())) {
            Bukkit.getScheduler().runTask(plugin, () -> open(player));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (isAdminSettingsHolder(event.getView().getTopInventory().getHolder())) {
            event.setCancelled(true);
        }
    }

    /**
     * Returns true only after a successful save. The new value comes from the returned snapshot
     * rather than being assumed to be the inverse, and on IOException nothing is applied, the
     * cause is logged with the player's name and UUID, and the player gets a red notice.
     */
    boolean toggle(Player player, RuntimeSetting setting) {
        final RuntimeSettingsSnapshot updated;
        try {
            updated = settings.toggleAndSave(setting, configuration, configFile);
        } catch (IOException exception) {
            logger.severe("Globale Quickly-Einstellung " + setting + " konnte fuer " + player.getName() + " ("
                    + player.getUniqueId() + ") nicht atomar gespeichert werden: " + exception.getMessage());
            player.sendMessage(Component.text(language.text(
                    "Die globale Einstellung wurde nicht geändert, weil sie nicht sicher gespeichert werden konnte.",
                    "The global setting was not changed because it could not be saved safely."), NamedTextColor.RED));
            return false;
        }
        boolean enabled = updated.value(setting);
        applyImmediately(setting, enabled);
        player.sendMessage(Component.text(language.text("Server-Einstellung geändert: ", "Server setting changed: "),
                        NamedTextColor.DARK_GREEN)
                .append(Component.text(settingName(setting), NamedTextColor.GOLD))
                .append(Component.text(language.text(" ist jetzt ", " is now "), NamedTextColor.GRAY))
                .append(Component.text(language.text(enabled ? "AN" : "AUS", enabled ? "ON" : "OFF"),
                        enabled ? NamedTextColor.GREEN : NamedTextColor.RED, TextDecoration.BOLD)));
        return true;
    }

    /**
     * Only a switch being turned off has an immediate effect, and only for BOSSBAR and ACTIONBAR.
     * Turning a switch on, and any change to SOUNDS or the backpack switches, does nothing here.
     */
    private void applyImmediately(RuntimeSetting setting, boolean enabled) {
        if (enabled) {
            return;
        }
        if (setting == RuntimeSetting.BOSSBAR) {
            clearBossbars.run();
        } else if (setting == RuntimeSetting.ACTIONBAR) {
            clearActionbars.run();
        }
    }

    private ItemStack infoItem() {
        ItemStack stack = new ItemStack(Material.REDSTONE_TORCH);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(Component.text(language.text("Serverweite Schalter", "Server-wide switches"),
                NamedTextColor.GOLD, TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(
                Component.text(language.text("Diese Werte gelten sofort für alle Spieler.", "These values apply to every player immediately."), NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false),
                Component.text(language.text("Persönliche Anzeigen bleiben zusätzlich berücksichtigt.", "Personal display choices are still respected."), NamedTextColor.DARK_GRAY)
                        .decoration(TextDecoration.ITALIC, false)));
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Lime dye marks on and gray dye marks off, and the lore repeats the state in words.
     */
    private ItemStack settingItem(RuntimeSetting setting, boolean enabled) {
        ItemStack stack = new ItemStack(enabled ? Material.LIME_DYE : Material.GRAY_DYE);
        ItemMeta meta = stack.getItemMeta();
        NamedTextColor stateColor = enabled ? NamedTextColor.GREEN : NamedTextColor.RED;
        meta.displayName(Component.text(settingName(setting), NamedTextColor.GOLD, TextDecoration.BOLD)
                .decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(
                Component.text(settingDescription(setting), NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false),
                Component.empty(),
                Component.text(language.text("Globaler Status: ", "Global status: "), NamedTextColor.DARK_GRAY)
                        .append(Component.text(language.text(enabled ? "AN" : "AUS", enabled ? "ON" : "OFF"), stateColor, TextDecoration.BOLD))
                        .decoration(TextDecoration.ITALIC, false),
                Component.text(language.text("Klicken zum atomaren Umschalten", "Click to toggle safely"), NamedTextColor.YELLOW)
                        .decoration(TextDecoration.ITALIC, false)));
        // The enum name round-trips through parseSetting, for example BACKPACK_CLEAR_ON_FAILURE is
        // written and valueOf returns the same constant.
        meta.getPersistentDataContainer().set(settingKey, PersistentDataType.STRING, setting.name());
        stack.setItemMeta(meta);
        return stack;
    }

    private ItemStack closeItem() {
        ItemStack stack = new ItemStack(Material.BARRIER);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(Component.text(language.text("Schließen", "Close"), NamedTextColor.RED, TextDecoration.BOLD)
                .decoration(TextDecoration.ITALIC, false));
        // Only this barrier carries the action tag, so it is the only item that closes the menu.
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, CLOSE_ACTION);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * These switch expressions have no default, so a new RuntimeSetting constant fails to compile
     * until it gets a name, a description and a slot.
     */
    String settingName(RuntimeSetting setting) {
        return switch (setting) {
            case BOSSBAR -> language.text("Globale Timer-Bossbar", "Global timer bossbar");
            case ACTIONBAR -> language.text("Globale Fortschrittsanzeige", "Global progress actionbar");
            case SOUNDS -> language.text("Globale Challenge-Sounds", "Global challenge sounds");
            case BACKPACK_CLEAR_ON_FAILURE -> language.text("Backpack bei Niederlage leeren", "Clear backpack on failure");
            case BACKPACK_CLEAR_ON_CANCEL -> language.text("Backpack bei Abbruch leeren", "Clear backpack on cancellation");
        };
    }

    String settingDescription(RuntimeSetting setting) {
        return switch (setting) {
            case BOSSBAR -> language.text("Erlaubt Timer-Bossbars für alle Spieler.", "Allows timer bossbars for all players.");
            case ACTIONBAR -> language.text("Erlaubt Ziel-Fortschritt über der Hotbar.", "Allows objective progress above the hotbar.");
            case SOUNDS -> language.text("Erlaubt Start-, Schritt- und Abschlussklänge.", "Allows start, step and completion sounds.");
            case BACKPACK_CLEAR_ON_FAILURE -> language.text("Leert Backpacks nach verlorenen Challenges.", "Clears backpacks after failed challenges.");
            case BACKPACK_CLEAR_ON_CANCEL -> language.text("Leert Backpacks nach freiwilligem Abbruch.", "Clears backpacks after voluntary cancellation.");
        };
    }

    /**
     * Trims and upper-cases with Locale.ROOT, so " bossbar " yields BOSSBAR under any server
     * locale. Null or an unknown name gives empty instead of an exception, and the click is then
     * ignored.
     */
    static Optional<RuntimeSetting> parseSetting(String value) {
        if (value == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(RuntimeSetting.valueOf(value.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Names the argument in the NullPointerException when null is passed.
     */
    static int slot(RuntimeSetting setting) {
        return switch (Objects.requireNonNull(setting, "setting")) {
            case BOSSBAR -> BOSSBAR_SLOT;
            case ACTIONBAR -> ACTIONBAR_SLOT;
            case SOUNDS -> SOUNDS_SLOT;
            case BACKPACK_CLEAR_ON_FAILURE -> BACKPACK_FAILURE_SLOT;
            case BACKPACK_CLEAR_ON_CANCEL -> BACKPACK_CANCEL_SLOT;
        };
    }

    static boolean hasAdminAccess(Player player) {
        return player.hasPermission(ADMIN_PERMISSION);
    }

    /**
     * instanceof is false for a null holder, so inventories without a holder are never treated as
     * this menu.
     */
    static boolean isAdminSettingsHolder(InventoryHolder holder) {
        return holder instanceof AdminSettingsHolder;
    }

    private void deny(Player player) {
        player.sendMessage(Component.text(language.text("Dir fehlt die Berechtigung quickly.admin.",
                "You do not have the quickly.admin permission."), NamedTextColor.RED));
    }

    /**
     * Sends an empty action bar to every online player, replacing whatever is shown now, and is
     * used when the global action bar switch is turned off.
     */
    private static void clearOnlineActionbars() {
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            onlinePlayer.sendActionBar(Component.empty());
        }
    }

    /**
     * The blank display name hides the item name when a pane is hovered.
     */
    private static ItemStack filler() {
        ItemStack stack = new ItemStack(FILLER_MATERIAL);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(Component.empty());
        stack.setItemMeta(meta);
        return stack;
    }

    /** Marker holder whose inventory is assigned before the GUI can ever be opened. */
    static final class AdminSettingsHolder implements InventoryHolder {
        private Inventory inventory;

        /**
         * Throws on a second call, so a holder can never be pointed at a different inventory.
         * Until bind runs, getInventory returns null.
         */
        void bind(Inventory inventory) {
            if (this.inventory != null) {
                throw new IllegalStateException("inventory already bound");
            }
            this.inventory = Objects.requireNonNull(inventory, "inventory");
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
