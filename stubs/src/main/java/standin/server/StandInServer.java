/* Plain stand-in for the Paper server, written for this project: it hosts one plug-in and is driven by input lines. */
package standin.server;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.Biome;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.CraftingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * A small stand-in for a Paper server hosting one plug-in (a jar or a classes folder with its
 * plugin.yml). {@link #main} reads input lines from standard input; in-process, {@link #start},
 * {@link #run} and {@link #stop} do the same. The README lists the input lines.
 */
public final class StandInServer implements Server {
    private final Consumer<String> output;
    private final Object outputLock = new Object();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final InputLines input = new InputLines(this);
    final List<StandInWorld> worlds = List.of(new StandInWorld("world", "overworld", Biome.PLAINS),
            new StandInWorld("world_nether", "the_nether", Biome.NETHER_WASTES),
            new StandInWorld("world_the_end", "the_end", Biome.THE_END));
    final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, OfflinePlayer> offline = new ConcurrentHashMap<>();
    private final List<Recipe> recipes = List.of(craft(Material.CRAFTING_TABLE, 1), craft(Material.OAK_PLANKS, 4),
            craft(Material.STICK, 4), craft(Material.TORCH, 4), craft(Material.CHEST, 1), craft(Material.FURNACE, 1),
            craft(Material.BREAD, 1), new FurnaceRecipe(new ItemStack(Material.IRON_INGOT)),
            new FurnaceRecipe(new ItemStack(Material.GLASS)), new FurnaceRecipe(new ItemStack(Material.COOKED_BEEF)),
            new FurnaceRecipe(new ItemStack(Material.COOKED_COD)), new SmokingRecipe(new ItemStack(Material.COOKED_BEEF)),
            new SmokingRecipe(new ItemStack(Material.COOKED_COD)));
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<PluginCommand, String> commandPermissions = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final AtomicBoolean stopped = new AtomicBoolean();
    final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public void sendMessage(Component message) {
            sendMessage(plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private URLClassLoader loader;
    private JavaPlugin plugin;
    private Handler logHandler;

    private StandInServer(Consumer<String> output) {
        this.output = output;
    }

    /** {@code <plugin.jar> [serverDirectory]}: runs the input lines from standard input, then stops. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java -cp ... standin.server.StandInServer <plugin.jar> [serverDirectory]");
            System.exit(2);
        }
        StandInServer server = start(Path.of(args[0]), Path.of(args.length > 1 ? args[1] : "target/stand-in-server"),
                System.out::println);
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (!line.isBlank()) server.print("> " + line.strip());
            if (line.strip().equals("stop")) break;
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Starts a server with its main thread and enables the plug-in in it; {@code output} gets every printed line. */
    public static StandInServer start(Path plugin, Path serverDirectory, Consumer<String> output) {
        StandInServer server = new StandInServer(output);
        Bukkit.setServer(server);
        server.scheduler.start();
        try {
            server.scheduler.execute(() -> server.load(plugin, serverDirectory));
        } catch (RuntimeException | Error exception) {
            server.stop();
            throw exception;
        }
        return server;
    }

    /** Runs one input line on the main thread and waits for it; {@code wait} and {@code stop} run here. */
    public void run(String line) {
        String text = line.stripLeading();
        if (text.isBlank() || text.startsWith("#")) return;
        if (text.strip().equals("stop")) {
            stop();
        } else if (text.startsWith("wait ")) {
            try {
                Thread.sleep((long) (Double.parseDouble(text.substring(5).strip()) * 1000));
            } catch (NumberFormatException exception) {
                print("[server] cannot run \"" + text.strip() + "\": " + exception.getMessage());
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        } else {
            scheduler.execute(() -> input.execute(text));
        }
    }

    /** The loaded plug-in, for in-process tests that call into it. */
    public JavaPlugin plugin() {
        return plugin;
    }

    /** Disables the plug-in, ends the main thread and clears {@link Bukkit}'s server, so another may start. */
    public void stop() {
        if (!stopped.compareAndSet(false, true)) return;
        try {
            if (plugin != null) scheduler.execute(() -> pluginManager.disablePlugin(plugin));
        } finally {
            scheduler.shutdown();
            online.forEach(StandInPlayer::dropBossBars);
            if (logHandler != null) {
                plugin.getLogger().removeHandler(logHandler);
                plugin.getLogger().setUseParentHandlers(true);
            }
            try {
                if (loader != null) loader.close();
            } catch (IOException exception) {
                log("Cannot close the plug-in class loader", exception);
            }
            if (Bukkit.getServer() == this) Bukkit.setServer(null);
        }
    }

    private void load(Path pluginPath, Path serverDirectory) {
        try {
            loader = new URLClassLoader(new URL[] {pluginPath.toUri().toURL()}, StandInServer.class.getClassLoader());
            URL descriptor = loader.findResource("plugin.yml");
            if (descriptor == null) throw new IllegalArgumentException("No plugin.yml in " + pluginPath);
            Map<String, Object> yml;
            try (InputStream in = descriptor.openStream()) {
                yml = section(new Yaml(new SafeConstructor(new LoaderOptions())).load(in));
            }
            String name = String.valueOf(yml.get("name"));
            String version = String.valueOf(yml.get("version"));
            section(yml.get("commands")).forEach((label, value) -> {
                Map<String, Object> entry = section(value);
                Object aliases = entry.getOrDefault("aliases", List.of());
                PluginCommand command = new PluginCommand(label, String.valueOf(entry.getOrDefault("usage", "")),
                        aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of(aliases.toString()));
                // Only the bare label and the aliases are registered; Paper also accepts the
                // namespaced form with the lower-cased plug-in name as prefix, such as name:label.
                commands.put(label.toLowerCase(Locale.ROOT), command);
                command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
                if (entry.get("permission") != null) commandPermissions.put(command, entry.get("permission").toString());
            });
            section(yml.get("permissions")).forEach((permission, value) ->
                    permissionDefaults.put(permission, String.valueOf(section(value).getOrDefault("default", "op"))));
            plugin = loader.loadClass(String.valueOf(yml.get("main"))).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
            Path dataFolder = serverDirectory.resolve("plugins").resolve(name);
            Files.createDirectories(dataFolder);
            plugin.init(this, new Meta(name, version), dataFolder.toFile(), label -> commands.get(label.toLowerCase(Locale.ROOT)));
            logHandler = new Handler() {
                @Override
                public void publish(LogRecord record) {
                    Throwable thrown = record.getThrown();
                    print("[" + name + "] " + record.getLevel() + " " + new SimpleFormatter().formatMessage(record)
                            + (thrown == null ? "" : ": " + thrown));
                    if (thrown != null) thrown.printStackTrace();
                }

                @Override
                public void flush() {}

                @Override
                public void close() {}
            };
            plugin.getLogger().setUseParentHandlers(false);
            plugin.getLogger().addHandler(logHandler);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Cannot load the plug-in's main class: " + exception, exception);
        }
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError exception) {
            log("Error occurred while enabling " + plugin.getName(), exception);
            pluginManager.disablePlugin(plugin);
        }
    }

    private record Meta(String name, String version) implements PluginMeta {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getVersion() {
            return version;
        }
    }

    /** A player who is not online: one who left, or a name never seen. */
    private record Known(UUID id, String name) implements OfflinePlayer {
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
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Object value) {
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    private static CraftingRecipe craft(Material result, int amount) {
        return new CraftingRecipe(new ItemStack(result, amount));
    }

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Prints one line; line breaks inside it are written as \n. */
    void print(String line) {
        synchronized (outputLock) {
            output.accept(line.replace("\n", "\\n"));
        }
    }

    /** A server message; a stack trace goes to standard error. */
    void log(String message, Throwable error) {
        print("[server] " + message + (error == null ? "" : ": " + error));
        if (error != null) error.printStackTrace();
    }

    StandInScheduler scheduler() {
        return scheduler;
    }

    <T extends Event> T fire(T event) {
        return pluginManager.fire(event);
    }

    boolean hasPermission(boolean op, String permission) {
        // An op holds every permission, and a non-op holds only those whose plugin.yml default is
        // exactly true; Paper also grants notop defaults to non-ops and honours permission
        // attachments, which are not modelled here.
        return op || "true".equals(permissionDefaults.get(permission));
    }

    void joined(StandInPlayer player) {
        offline.remove(player.getName().toLowerCase(Locale.ROOT));
        online.add(player);
    }

    void left(StandInPlayer player) {
        player.online = false;
        online.remove(player);
        offline.put(player.getName().toLowerCase(Locale.ROOT), new Known(player.getUniqueId(), player.getName()));
    }

    StandInPlayer onlinePlayer(String name) {
        return online.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
    }

    /** Runs a command line ("/label args") for the sender; a false result prints the usage. */
    void dispatch(CommandSender sender, String line) {
        String[] words = line.strip().substring(1).split(" +");
        String label = words[0].toLowerCase(Locale.ROOT);
        // Neither PlayerCommandPreprocessEvent nor ServerCommandEvent is fired before the lookup
        // here, while Paper fires one of them for a command typed by a player or the console.
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (!plugin.isEnabled()) {
            sender.sendMessage("Cannot execute /" + label + ": " + plugin.getName() + " is disabled.");
        } else if (!permitted(sender, command)) {
            sender.sendMessage("You do not have permission to use /" + label + ".");
        } else {
            try {
                String[] args = List.of(words).subList(1, words.length).toArray(String[]::new);
                // A command without an executor only prints its usage here; in Paper the executor
                // falls back to the plug-in's own onCommand.
                if (command.getExecutor() == null || !command.getExecutor().onCommand(sender, command, label, args)) {
                    for (String usage : command.getUsage().replace("<command>", label).split("\n")) {
                        if (!usage.isEmpty()) sender.sendMessage(usage);
                    }
                }
            } catch (RuntimeException | LinkageError exception) {
                sender.sendMessage("An internal error occurred while attempting to perform this command");
                log("Unhandled exception executing " + line.strip() + " in " + plugin.getName(), exception);
            }
        }
    }

    /** The completions of the command line's last word; without a tab completer, online player names. */
    List<String> complete(CommandSender sender, String line) {
        String body = line.stripLeading().substring(1);
        int space = body.indexOf(' ');
        if (space < 0) {
            return commands.keySet().stream().filter(label -> label.startsWith(body.toLowerCase(Locale.ROOT)))
                    .map(label -> "/" + label).toList();
        }
        String label = body.substring(0, space).toLowerCase(Locale.ROOT);
        String[] args = body.substring(space + 1).split(" ", -1);
        PluginCommand command = commands.get(label);
        if (command == null || !plugin.isEnabled() || !permitted(sender, command)) return List.of();
        List<String> result = null;
        try {
            // Without a completer, Paper first asks the plug-in's own onTabComplete, and only a
            // null result falls back to player names, which it also limits to the players the
            // sender can see.
            if (command.getTabCompleter() != null) result = command.getTabCompleter().onTabComplete(sender, command, label, args);
        } catch (RuntimeException | LinkageError exception) {
            log("Unhandled exception completing " + line.strip() + " in " + plugin.getName(), exception);
            return List.of();
        }
        if (result != null) return result;
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return online.stream().map(Player::getName).filter(name -> name.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }

    private boolean permitted(CommandSender sender, PluginCommand command) {
        String permission = commandPermissions.get(command);
        return permission == null || permission.isBlank() || sender.hasPermission(permission);
    }

    @Override
    public String getName() {
        return "Stand-in Server";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21.11)";
    }

    @Override
    public String getMinecraftVersion() {
        return "1.21.11";
    }

    @Override
    public int getMaxPlayers() {
        // Always 20 here, the default max-players of server.properties; Paper reads the value from
        // that file.
        return 20;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot taken at the call, whereas Paper returns a live read-only view that follows
        // joins and quits.
        return List.copyOf(online);
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        for (StandInPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        // A name always gets its offline-mode UUID here, as in Paper only when online mode is off;
        // in online mode Paper may look the profile up instead.
        return offline.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Known(StandInPlayer.idOf(name), name));
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isPrimaryThread();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // Only the plain text of the title is kept, so the colours and styles that Paper would
        // show are lost.
        return new StandInInventory(owner, size, plain(title));
    }

    @Override
    public Iterator<Recipe> recipeIterator() {
        // Only the thirteen recipes in the field are returned, unlike Paper, which iterates every
        // loaded vanilla and plug-in recipe.
        return recipes.iterator();
    }

    StandInWorld world(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no world " + name));
    }

    Location spawn(StandInWorld world) {
        return new Location(world, 0.5, 64, 0.5);
    }
}
