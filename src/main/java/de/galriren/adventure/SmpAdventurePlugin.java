/*
 * Bukkit plugin entry point that wires everything together at enable time and tears it down at
 * disable time. onEnable runs in a fixed order: parse options and settings, load the edition,
 * prepare the data folder and starter content, build registry, store and engine, reconcile stored
 * runs, create the services, menus, listeners and commands, schedule the per-second tick and
 * optional autosave, then start the cloud controller. Any failure on that path disables the
 * plugin, so onDisable and the accessors must tolerate fields that were never set. Content reloads
 * later rebuild a candidate registry from the same content directory and hand it to the runtime.
 */
package de.galriren.adventure;

import de.galriren.adventure.backpack.BackpackCommand;
import de.galriren.adventure.backpack.BackpackResultObserver;
import de.galriren.adventure.backpack.BackpackService;
import de.galriren.adventure.backpack.BackpackSettings;
import de.galriren.adventure.backpack.BackpackStore;
import de.galriren.adventure.cloud.ActionLedger;
import de.galriren.adventure.cloud.CloudChallengeInstaller;
import de.galriren.adventure.cloud.CloudConfig;
import de.galriren.adventure.cloud.CloudController;
import de.galriren.adventure.cloud.CloudCredentialStore;
import de.galriren.adventure.cloud.CloudServerSnapshot;
import de.galriren.adventure.cloud.CloudService;
import de.galriren.adventure.cloud.CloudStatus;
import de.galriren.adventure.cloud.HttpCloudApi;
import de.galriren.adventure.cloud.PaperRemoteActionHandler;
import de.galriren.adventure.cloud.RemoteActionValidator;
import de.galriren.adventure.cloud.ResultOutbox;
import de.galriren.adventure.cloud.UnavailableCloudController;
import de.galriren.adventure.content.ContentValidationException;
import de.galriren.adventure.content.ContentYamlLoader;
import de.galriren.adventure.content.ManagedStarterResource;
import de.galriren.adventure.content.MinecraftTargetCatalog;
import de.galriren.adventure.edition.EditionContentVerifier;
import de.galriren.adventure.edition.EditionDescriptor;
import de.galriren.adventure.engine.ActiveRun;
import de.galriren.adventure.engine.AdventureEngine;
import de.galriren.adventure.engine.RegistryReconciliation;
import de.galriren.adventure.model.ActivityKind;
import de.galriren.adventure.model.ContentPack;
import de.galriren.adventure.paper.ActivityCommand;
import de.galriren.adventure.paper.AdminCommand;
import de.galriren.adventure.paper.AdminSettingsMenu;
import de.galriren.adventure.paper.AdventureListener;
import de.galriren.adventure.paper.AdventureMenu;
import de.galriren.adventure.paper.AdventureNotifier;
import de.galriren.adventure.paper.AdventureRuntime;
import de.galriren.adventure.paper.LeaderboardMenu;
import de.galriren.adventure.paper.PlacedBlockTracker;
import de.galriren.adventure.paper.PlayerLocaleResolver;
import de.galriren.adventure.paper.PlayerSessionListener;
import de.galriren.adventure.paper.PlayerSettingsMenu;
import de.galriren.adventure.paper.TimerDisplay;
import de.galriren.adventure.preferences.PlayerPreferenceService;
import de.galriren.adventure.ranking.RankTable;
import de.galriren.adventure.ranking.RankingService;
import de.galriren.adventure.registry.ActivityRegistry;
import de.galriren.adventure.settings.RuntimeSettings;
import de.galriren.adventure.storage.ProgressStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Start/Stop, Content-Reload und Verdrahtung der Spieler-GUI. */
public final class SmpAdventurePlugin extends JavaPlugin {
    private AdventureRuntime runtime;
    private BackpackService backpackService;
    private PlayerPreferenceService playerPreferences;
    private RankingService rankingService;
    private RuntimeSettings runtimeSettings;
    private EditionDescriptor editionDescriptor;
    private TimerDisplay timerDisplay;
    private Path contentDirectory;
    /**
     * Starts with defaults so onDisable can still read saveOnPluginDisable when parsing fails
     * before this field is replaced.
     */
    private PluginRuntimeOptions runtimeOptions = PluginRuntimeOptions.defaults();
    /**
     * Never null: a stopped placeholder until createCloudController replaces it, so onDisable can
     * call shutdown unconditionally.
     */
    private CloudController cloudController =
            new UnavailableCloudController(CloudStatus.Mode.STOPPED, "cloud-not-initialized");

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so every following getConfig call
        // sees at least the default keys.
        saveDefaultConfig();
        try {
            runtimeOptions = PluginRuntimeOptions.from(getConfig(), message -> getLogger().warning(message));
            runtimeSettings = RuntimeSettings.from(getConfig());
            // Must be loaded before prepareResources, which verifies the starter content against
            // this descriptor.
            editionDescriptor = EditionDescriptor.load(getClass().getClassLoader());
            prepareResources();
            final String minecraftVersion = Bukkit.getMinecraftVersion();
            // The file name includes the running Minecraft version, so catalogs written by
            // different versions sit side by side.
            MinecraftTargetCatalog.exportEditorCatalog(
                    getDataFolder().toPath().resolve(liveCatalogFileName(minecraftVersion)));
            ActivityRegistry registry = ActivityRegistry.loadDirectory(contentDirectory);
            ProgressStore store = new ProgressStore(getDataFolder().toPath().resolve("storage/progress.yml"));
            Clock runtimeClock = Clock.systemUTC();
            AdventureEngine engine = new AdventureEngine(
                    registry,
                    runtimeClock,
                    getConfig().getInt("activity-limits.max-active-challenges-per-player", 1),
                    runtimeOptions.excludedGameModes());
            // Verwaiste Runs werden beim Start entfernt, bevor irgendein Spielerzustand mutiert wird.
            RegistryReconciliation startupReconciliation = engine.replaceProfiles(store.load());
            // The store is rewritten only when reconciliation actually removed runs; otherwise the
            // loaded file is left untouched.
            if (startupReconciliation.abortedCount() > 0) {
                getLogger().warning("Startup-Reconciliation: "
                        + startupReconciliation.abortedCount()
                        + " verwaiste oder inkompatible Runs entfernt; Gruende="
                        + startupReconciliation.reasonCounts());
                store.save(engine.profiles());
            }
            playerPreferences = new PlayerPreferenceService(getDataFolder().toPath().resolve("storage/preferences"));
            String locale = getConfig().getString("language.default", "de");
            PlayerLocaleResolver playerLanguages = new PlayerLocaleResolver(playerPreferences, locale);
            rankingService = new RankingService(RankTable.defaults());
            AdventureNotifier notifier = new AdventureNotifier(registry, playerLanguages, runtimeSettings, playerPreferences);
            backpackService = new BackpackService(
                    this, new BackpackStore(getDataFolder().toPath().resolve("storage/backpacks")),
                    BackpackSettings.from(getConfig()));
            // Created before the runtime because the completion callback below reads this field
            // each time it runs.
            cloudController = createCloudController(runtimeClock);
            BackpackResultObserver backpackObserver = new BackpackResultObserver(
                    backpackService, runtimeSettings, playerLanguages, getLogger());
            runtime = new AdventureRuntime(
                    this,
                    engine,
                    store,
                    notifier,
                    (player, result, activeRegistry) -> {
                        // Rucksack-Rewards sind zentral an jede akzeptierte Vollendung gebunden.
                        try {
                            // The finally block makes sure cloud recording still happens when the
                            // backpack observer throws; the observer's exception still propagates
                            // afterwards.
                            backpackObserver.afterAccepted(player, result, activeRegistry);
                        } finally {
                            cloudController.recordResults(
                                    player.getUniqueId(), Optional.of(player.getName()), result, activeRegistry);
                        }
                    });
            timerDisplay = new TimerDisplay(runtime, getConfig().getString("display.bossbar.color", "BLUE"), playerLanguages, runtimeSettings, playerPreferences);
            AdminSettingsMenu adminSettingsMenu = new AdminSettingsMenu(this, runtimeSettings, timerDisplay, locale);
            PlayerSettingsMenu settingsMenu = new PlayerSettingsMenu(this, playerPreferences, timerDisplay, playerLanguages);
            LeaderboardMenu leaderboardMenu = new LeaderboardMenu(this, runtime, rankingService, playerLanguages);
            AdventureMenu menu = new AdventureMenu(this, runtime, playerLanguages, settingsMenu, leaderboardMenu, rankingService);
            getServer().getPluginManager().registerEvents(menu, this);
            getServer().getPluginManager().registerEvents(adminSettingsMenu, this);
            getServer().getPluginManager().registerEvents(settingsMenu, this);
            getServer().getPluginManager().registerEvents(leaderboardMenu, this);
            getServer().getPluginManager().registerEvents(backpackService, this);
            // The quit-save option is fixed at enable time; changing it requires a restart.
            getServer().getPluginManager().registerEvents(new AdventureListener(
                    runtime, new PlacedBlockTracker(this), runtimeOptions.saveOnPlayerQuit()), this);
            PlayerSessionListener playerSessions = new PlayerSessionListener(runtime, playerPreferences, getLogger());
            getServer().getPluginManager().registerEvents(playerSessions, this);
            // Bereits verbundene Spieler: zuerst die Session starten, dann online(...) melden.
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                // Covers players already online when the plugin enables, who never trigger a join
                // event.
                playerSessions.startSession(onlinePlayer);
                runtime.online(onlinePlayer, true);
            }
            registerCommands(menu, adminSettingsMenu, settingsMenu, leaderboardMenu, rankingService, playerLanguages, backpackService);
            // Runs on the server thread every 20 ticks, after an initial 20-tick delay: advance
            // timers, refresh displays, then publish a fresh snapshot to the cloud.
            Bukkit.getScheduler().runTaskTimer(this, () -> {
                runtime.tickOnlinePlayers();
                timerDisplay.updateAll();
                cloudController.updateSnapshot(captureCloudSnapshot(runtimeClock));
            }, 20L,
                    20L);
            if (runtimeOptions.autosaveEnabled()) {
                long autosaveTicks = runtimeOptions.autosaveIntervalTicks();
                // The interval is at least 20 ticks because of the floor applied in
                // PluginRuntimeOptions.
                Bukkit.getScheduler().runTaskTimer(
                        this, runtime::flush, autosaveTicks, autosaveTicks);
            }
            getLogger().info("Quickly Challenges " + editionDescriptor.displayName()
                    + " geladen: " + registry.byKind(ActivityKind.CHALLENGE).size()
                    + " Challenges. Keine Fremd-Plugins nötig.");
            getLogger().info("Platform: Minecraft " + minecraftVersion
                    + " / " + Bukkit.getVersion()
                    + "; live catalog: " + liveCatalogFileName(minecraftVersion));
            // An initial snapshot is pushed before start, so the cloud has data before the first
            // timer tick.
            cloudController.updateSnapshot(captureCloudSnapshot(runtimeClock));
            cloudController.start();
        } catch (IOException | ContentValidationException | RuntimeException exception) {
            // Ein unvollstaendig initialisierter Adventure-Dienst darf nicht als aktiv im
            // Server verbleiben.
            getLogger().severe("Quickly Challenges konnte nicht sicher starten: " + exception.getMessage());
            exception.printStackTrace();
            // Disabling triggers onDisable, which is why it null-checks every field that may not
            // have been assigned yet.
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Safe even after an early failure, because the field holds a placeholder at minimum.
        cloudController.shutdown();
        if (timerDisplay != null) timerDisplay.close();
        if (backpackService != null) backpackService.shutdown();
        // Flushing needs a built runtime, and it is skipped when the option turns off saving on
        // disable.
        if (runtime != null && runtimeOptions.saveOnPluginDisable()) runtime.forceFlush();
    }

    public AdventureRuntime runtime() {
        // Accessors throw with a clear message when used before a successful enable, rather than
        // returning null.
        return Objects.requireNonNull(runtime, "plugin is not enabled");
    }

    public BackpackService backpacks() {
        return Objects.requireNonNull(backpackService, "plugin is not enabled");
    }

    public RuntimeSettings runtimeSettings() {
        return Objects.requireNonNull(runtimeSettings, "plugin is not enabled");
    }

    public EditionDescriptor editionDescriptor() {
        return Objects.requireNonNull(editionDescriptor, "plugin is not enabled");
    }

    /** Der Controller ist nie null; vor der Initialisierung ist er ein gestoppter Platzhalter. */
    public CloudController cloud() {
        return Objects.requireNonNull(cloudController, "cloudController");
    }

    /** Content vollstaendig validieren und bei publish die aktive Registry ersetzen. */
    public void reloadAdventureContent(CommandSender sender, boolean publish) {
        try {
            // The candidate is loaded and validated completely before anything is swapped, so a
            // load failure leaves the active registry as it was.
            ActivityRegistry candidate = ActivityRegistry.loadDirectory(contentDirectory);
            RegistryReconciliation reconciliation = publish
                    ? runtime.replaceRegistry(candidate)
                    : new RegistryReconciliation(0, List.of());
            sender.sendMessage(Component.text((publish ? "Content neu geladen: " : "Content gültig: ")
                    + candidate.size() + " Aktivitäten.", NamedTextColor.GREEN));
            if (publish) {
                sender.sendMessage(Component.text("Reload-Policy: unveraenderte Runs fortgesetzt: "
                        + reconciliation.continuedRuns() + ", geaenderte/entfernte Runs sicher abgebrochen: "
                        + reconciliation.abortedCount() + ".",
                        reconciliation.abortedCount() == 0 ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
            }
        } catch (IOException | ContentValidationException | RuntimeException exception) {
            // Covers load errors, validation errors and runtime errors; a call made before enable
            // hits a null runtime and lands here as well.
            sender.sendMessage(Component.text("Content abgelehnt: " + exception.getMessage(), NamedTextColor.RED));
            getLogger().warning("Content-Reload abgelehnt; bisheriger Stand bleibt aktiv: " + exception.getMessage());
        }
    }

    private void prepareResources() throws IOException, ContentValidationException {
        Path root = getDataFolder().toPath();
        Files.createDirectories(root);
        contentDirectory = root.resolve("content");
        Files.createDirectories(contentDirectory);
        // Existing language files are never overwritten, so server-side edits survive restarts.
        copyIfMissing("lang/de.yml");
        copyIfMissing("lang/en.yml");
        // Der gebuendelte Katalog wird vor jeder Aenderung vollstaendig in den Speicher gelesen.
        byte[] bundledStarter = readBundledResource("content/starter.yml");
        // Parsing the in-memory bytes means verification and synchronization both operate on
        // exactly the same content.
        ContentPack starterPack = new ContentYamlLoader()
                .loadString("bundled content/starter.yml", new String(bundledStarter, StandardCharsets.UTF_8));
        // Only CHALLENGE activities are counted; the long count is narrowed to int for the
        // verifier.
        EditionContentVerifier.verify(editionDescriptor, (int) starterPack.activities().stream()
                .filter(activity -> activity.kind() == ActivityKind.CHALLENGE).count());
        // Any backup path returned means previous managed starter bytes were replaced and
        // preserved; it is logged as a warning.
        ManagedStarterResource.SyncResult sync = ManagedStarterResource.synchronize(root, bundledStarter);
        sync.backup().ifPresent(backup -> getLogger().warning(
                "Managed starter content wurde für " + editionDescriptor.displayName()
                        + " aktualisiert; vorherige Bytes gesichert unter " + backup));
    }

    private byte[] readBundledResource(String resource) throws IOException {
        try (InputStream input = getResource(resource)) {
            // getResource returns null for a missing jar entry; converting that to IOException
            // makes onEnable abort through its catch block.
            if (input == null) throw new IOException("Bundled resource fehlt: " + resource);
            return input.readAllBytes();
        }
    }

    private void copyIfMissing(String resource) {
        Path target = getDataFolder().toPath().resolve(resource);
        // Copies only when the target is absent, keeping user-edited files.
        if (!Files.exists(target)) saveResource(resource, false);
    }

    /** Versions-aware JSON path; no live catalog must ever be overwritten by another Minecraft version. */
    static String liveCatalogFileName(String minecraftVersion) {
        // Each character outside digits, letters, dot, underscore and hyphen becomes a hyphen,
        // e.g. "1.21 pre/1" gives "registry-1.21-pre-1.json".
        String safeVersion = Objects.requireNonNull(minecraftVersion, "minecraftVersion").replaceAll("[^0-9A-Za-z._-]", "-");
        return "registry-" + safeVersion + ".json";
    }

    /** Builds the external API and outbox only when Quickly Cloud is configured. */
    private CloudController createCloudController(Clock clock) {
        CloudConfig config = CloudConfig.from(getConfig(), message -> getLogger().warning(message));
        if (!config.configured()) {
            // With cloud not configured, no credential or outbox files are created.
            return new UnavailableCloudController(CloudStatus.Mode.NOT_CONFIGURED, "cloud-not-configured");
        }
        try {
            Path cloudStorage = getDataFolder().toPath().resolve("storage/cloud");
            CloudCredentialStore credentialStore = new CloudCredentialStore(cloudStorage.resolve("credentials.dat"));
            // Credentials are read from credentials.dat, or created there when missing.
            CloudCredentialStore.State credentialState = credentialStore.loadOrCreate();
            String pluginVersion = getPluginMeta().getVersion();
            return new CloudService(config,
                    new HttpCloudApi(config, clock),
                    credentialStore,
                    credentialState,
                    new RemoteActionValidator(clock, pluginVersion, config.allowedActions()),
                    new ActionLedger(cloudStorage.resolve("action-ledger.json"), clock),
                    new ResultOutbox(cloudStorage.resolve("result-outbox.json")),
                    new CloudChallengeInstaller(contentDirectory),
                    new PaperRemoteActionHandler(this, this::runtime),
                    clock,
                    getLogger());
        } catch (IOException | RuntimeException exception) {
            // An IO or runtime error here yields an offline placeholder instead of failing the
            // whole plugin, so onEnable continues.
            getLogger().warning("Quickly Cloud wurde sicher deaktiviert (cloud-initialization-failed); lokales Gameplay bleibt verfuegbar.");
            return new UnavailableCloudController(CloudStatus.Mode.OFFLINE, "cloud-initialization-failed");
        }
    }

    /** Runs on the server thread; the cloud receives a detached snapshot instead of live Bukkit objects. */
    private CloudServerSnapshot captureCloudSnapshot(Clock clock) {
        Set<UUID> onlineIds = new HashSet<>();
        // Player IDs are collected first so the snapshot holds only UUIDs and plain values, with
        // no player objects.
        for (Player player : Bukkit.getOnlinePlayers()) onlineIds.add(player.getUniqueId());
        ArrayList<CloudServerSnapshot.ActiveChallenge> active = new ArrayList<>();
        for (UUID playerId : onlineIds) {
            // Only online players' active runs are included in the snapshot.
            for (ActiveRun run : runtime.engine().profile(playerId).activeRuns().values()) {
                active.add(new CloudServerSnapshot.ActiveChallenge(
                        playerId, run.activityId(), run.revision(), run.startedAt(), runtime.engine().remainingMillis(run)));
            }
        }
        return new CloudServerSnapshot(
                clock.instant(),
                onlineIds.size(),
                Math.max(onlineIds.size(), Bukkit.getMaxPlayers()),
                Bukkit.getServer().getName(),
                getPluginMeta().getVersion(),
                Bukkit.getMinecraftVersion(),
                editionDescriptor.edition().name(),
                active);
    }

    private void registerCommands(AdventureMenu menu, AdminSettingsMenu adminSettingsMenu, PlayerSettingsMenu settingsMenu, LeaderboardMenu leaderboardMenu, RankingService ranking, PlayerLocaleResolver languages, BackpackService backpacks) {
        ActivityCommand challenge = new ActivityCommand(runtime, menu, settingsMenu, leaderboardMenu, ranking, languages);
        // A command missing from the plugin descriptor throws here, which the catch in onEnable
        // turns into disabling the plugin.
        PluginCommand challengeCommand = Objects.requireNonNull(getCommand("challenges"));
        challengeCommand.setExecutor(challenge);
        challengeCommand.setTabCompleter(challenge);
        AdminCommand admin = new AdminCommand(this, adminSettingsMenu);
        PluginCommand adminCommand = Objects.requireNonNull(getCommand("quickly"));
        adminCommand.setExecutor(admin);
        adminCommand.setTabCompleter(admin);
        PluginCommand backpackCommand = Objects.requireNonNull(getCommand("backpack"));
        // Only an executor is set for this command; no tab completer is registered.
        backpackCommand.setExecutor(new BackpackCommand(backpacks));
    }
}
