package de.galriren.adventure.backpack;

import de.galriren.adventure.paper.SystemLocale;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Persoenlicher Rucksack: geoeffnet per /backpack, gespeichert beim Schliessen und beim
 * Herunterfahren. Solange ein Rucksack offen ist, gilt sein Inventar als aktueller Stand.
 */
public final class BackpackService implements Listener {
    private final JavaPlugin plugin;
    private final BackpackStore store;
    private final BackpackSettings settings;
    private final SystemLocale language;
    /**
     * An entry lives from the first open until a close event or shutdown. clear and open use it
     * instead of the file while it is present.
     */
    private final Map<UUID, Inventory> openBackpacks = new HashMap<>();

    public BackpackService(JavaPlugin plugin, BackpackStore store, BackpackSettings settings) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.store = Objects.requireNonNull(store, "store");
        this.settings = Objects.requireNonNull(settings, "settings");
        // The language is read once here, so a later config change needs a new service.
        this.language = new SystemLocale(plugin.getConfig().getString("language.default", "de"));
    }

    /** The server's language, for messages outside a player's session. */
    public SystemLocale language() {
        return language;
    }

    public void open(Player player) {
        if (!settings.enabled()) {
            player.sendMessage(Component.text(language.text("Der Rucksack ist deaktiviert.", "The backpack is disabled."),
                    NamedTextColor.RED));
            return;
        }
        UUID playerId = player.getUniqueId();
        // A backpack that is already open is shown again as the same Inventory. A fresh load would
        // give a second copy whose save could overwrite the first.
        Inventory inventory = openBackpacks.get(playerId);
        if (inventory == null) {
            BackpackHolder holder = new BackpackHolder(playerId);
            inventory = Bukkit.createInventory(holder, settings.size(),
                    Component.text(language.text("Rucksack", "Backpack"), NamedTextColor.DARK_GREEN));
            // getInventory returns this field, so it must be set before the inventory is used.
            holder.inventory = inventory;
            try {
                inventory.setContents(store.load(playerId, settings.size()));
            } catch (IOException exception) {
                plugin.getLogger().severe(exception.getMessage());
                player.sendMessage(Component.text(language.text("Der Rucksack konnte nicht geladen werden.",
                        "The backpack could not be loaded."), NamedTextColor.RED));
                // A failed load leaves nothing in the map, so the next open reads the file again.
                return;
            }
            openBackpacks.put(playerId, inventory);
        }
        player.openInventory(inventory);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // The window is recognised by its holder type, not its title, so the translated title does
        // not matter.
        if (event.getInventory().getHolder() instanceof BackpackHolder holder) {
            save(holder.owner, event.getInventory());
            openBackpacks.remove(holder.owner);
        }
    }

    /**
     * Empties the backpack, open or not.
     *
     * @return true when it held any item
     */
    public boolean clear(UUID playerId) throws IOException {
        // Read the contents before clear(), so the return value reports what was held.
        Inventory inventory = openBackpacks.get(playerId);
        ItemStack[] contents = inventory != null ? inventory.getContents() : store.load(playerId, settings.size());
        if (inventory != null) {
            inventory.clear();
        }
        // The file is emptied even while the window is open. The cleared window stays in the map
        // and is saved empty again on close.
        store.save(playerId, new ItemStack[settings.size()]);
        // Empty slots are null, so any non-null stack means the backpack held items.
        return Arrays.stream(contents).anyMatch(Objects::nonNull);
    }

    /** Saves every open backpack; called when the plug-in stops. */
    public void shutdown() {
        // save logs each failure itself, so one unwritable file does not stop the remaining
        // backpacks.
        openBackpacks.forEach(this::save);
        openBackpacks.clear();
    }

    /**
     * An IOException is logged and swallowed, and callers carry on as if the save had worked.
     */
    private void save(UUID playerId, Inventory inventory) {
        try {
            store.save(playerId, inventory.getContents());
        } catch (IOException exception) {
            plugin.getLogger().severe("Rucksack von " + playerId + " konnte nicht gespeichert werden: "
                    + exception.getMessage());
        }
    }

    /** Recognises a backpack window and names its owner. */
    private static final class BackpackHolder implements InventoryHolder {
        private final UUID owner;
        private Inventory inventory;

        private BackpackHolder(UUID owner) {
            this.owner = owner;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
