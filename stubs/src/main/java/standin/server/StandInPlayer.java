/* Plain stand-in for the Paper server, written for this project: a connected player who prints what it is sent. */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A player; everything sent to it is printed as one line {@code [Name kind] text}. */
final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean op;
    private final Map<BossBar, BossBar.Listener> bossBars = new LinkedHashMap<>();
    final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    volatile GameMode gameMode = GameMode.SURVIVAL;
    volatile Location location;
    volatile boolean online = true;
    EntityDamageEvent lastDamage;
    private InventoryView view;

    StandInPlayer(StandInServer server, String name, boolean op, Location location) {
        this.server = server;
        this.name = name;
        this.id = idOf(name);
        this.op = op;
        this.location = location;
    }

    /** The offline-mode UUID of a name. */
    static UUID idOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void print(String kind, String text) {
        server.print("[" + name + " " + kind + "] " + text);
    }

    InventoryView openView() {
        return view;
    }

    /** Hides every shown boss bar without a line, when the player leaves. */
    void dropBossBars() {
        bossBars.forEach((bar, listener) -> bar.removeListener(listener));
        bossBars.clear();
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(op, permission);
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public SpawnReason getEntitySpawnReason() {
        return SpawnReason.DEFAULT;
    }

    /**
     * Always null in this stub, whereas Paper gives the player who last killed this one.
     */
    @Override
    public Player getKiller() {
        return null;
    }

    @Override
    public EntityDamageEvent getLastDamageCause() {
        return lastDamage;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void sendMessage(String message) {
        print("chat", message);
    }

    @Override
    public void sendMessage(Component message) {
        print("chat", StandInServer.plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        print("actionbar", StandInServer.plain(message));
    }

    @Override
    public void showTitle(Title title) {
        print("title", StandInServer.plain(title.title()) + " | " + StandInServer.plain(title.subtitle()));
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        // The location, volume and pitch are ignored and only the sound name is printed, while
        // Paper plays the sound at that location with that volume and pitch.
        print("sound", sound);
    }

    @Override
    public void playSound(Sound sound) {
        print("sound", sound.name().asString());
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bossBars.containsKey(bar)) return;
        BossBar.Listener listener = new BossBar.Listener() {
            @Override
            public void bossBarNameChanged(BossBar changed, Component oldName, Component newName) {
                if (!oldName.equals(newName)) print("bossbar", describe(changed));
            }

            @Override
            public void bossBarProgressChanged(BossBar changed, float oldProgress, float newProgress) {
                print("bossbar", describe(changed));
            }
        };
        bossBars.put(bar, listener);
        bar.addListener(listener);
        print("bossbar show", describe(bar));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        BossBar.Listener listener = bossBars.remove(bar);
        if (listener == null) return;
        bar.removeListener(listener);
        print("bossbar hide", StandInServer.plain(bar.name()));
    }

    private static String describe(BossBar bar) {
        return StandInServer.plain(bar.name()) + " | progress " + String.format(Locale.ROOT, "%.2f", bar.progress())
                + " | " + bar.color();
    }

    /** Closes the open window first, as Paper does, then opens and prints the new one. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        // No InventoryOpenEvent is fired here, so nothing can cancel the opening; Paper fires one
        // and returns null when it is cancelled.
        view = new StandInInventory.View(inventory, this);
        print("inventory", StandInInventory.describe(inventory));
        return view;
    }

    @Override
    public void closeInventory() {
        InventoryView closing = view;
        if (closing == null) return;
        view = null;
        server.fire(new InventoryCloseEvent(closing));
    }

    @Override
    public String toString() {
        return name;
    }
}
