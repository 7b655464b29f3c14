/*
 * Answers whether a namespaced key names a known block, item, entity, biome, statistic or
 * dimension. It draws on sets built once from the running server's registries or, with no server,
 * on sets parsed from a bundled JSON resource. The server sets are built on the first query that
 * finds a server and are then cached for the life of the class. The bundled sets load only when
 * first needed, through a holder class. Queries go through targetCatalog, which prefers the server
 * sets; biome checks differ in that offline, keys outside the minecraft namespace are accepted.
 * exportEditorCatalog writes the server sets in a field layout that the bundled reader can parse.
 */
package de.galriren.adventure.content;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Registry;
import org.bukkit.Statistic;
import org.bukkit.block.Biome;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CraftingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.SmokingRecipe;

/**
 * Stores the vanilla identifiers needed for target validation. The live server
 * registries are used when a server is running; otherwise the bundled 1.21.11
 * offline catalog is the fallback.
 */
public final class MinecraftTargetCatalog {
	/**
	 * Fixed set checked by isDimension and also exported; it never consults the server.
	 */
	private static final Set<String> DIMENSIONS = Set.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");
	// Hand-maintained vanilla fishing outputs, since Bukkit does not expose loot-table contents.
	private static final Set<String> VANILLA_FISHING_LOOT = Set.of(
		"minecraft:bamboo", "minecraft:bone", "minecraft:bow", "minecraft:bowl", "minecraft:cod", "minecraft:enchanted_book",
		"minecraft:fishing_rod", "minecraft:ink_sac", "minecraft:leather", "minecraft:leather_boots", "minecraft:lily_pad",
		"minecraft:name_tag", "minecraft:nautilus_shell", "minecraft:potion", "minecraft:pufferfish", "minecraft:rotten_flesh",
		"minecraft:saddle", "minecraft:salmon", "minecraft:stick", "minecraft:string", "minecraft:tropical_fish",
		"minecraft:tripwire_hook"
	);
	// Untyped statistics excluded from the catalog: distances and timers rather than discrete events.
	private static final Set<String> NON_EVENT_STATISTICS = Set.of(
		"minecraft:aviate_one_cm", "minecraft:boat_one_cm", "minecraft:climb_one_cm",
		"minecraft:crouch_one_cm", "minecraft:fall_one_cm", "minecraft:fly_one_cm",
		"minecraft:happy_ghast_one_cm", "minecraft:horse_one_cm", "minecraft:minecart_one_cm",
		"minecraft:nautilus_one_cm", "minecraft:pig_one_cm", "minecraft:play_one_minute",
		"minecraft:sneak_time", "minecraft:sprint_one_cm", "minecraft:strider_one_cm",
		"minecraft:swim_one_cm", "minecraft:time_since_death", "minecraft:time_since_rest",
		"minecraft:total_world_time", "minecraft:walk_on_water_one_cm", "minecraft:walk_one_cm",
		"minecraft:walk_under_water_one_cm"
	);
	// Immutable sets of namespaced identifiers; no Bukkit objects are stored.
	private record Catalog(
		Set<String> blocks,
		Set<String> items,
		Set<String> livingEntities,
		Set<String> tameableEntities,
		Set<String> craftOutputs,
		Set<String> smeltOutputs,
		Set<String> consumables,
		Set<String> biomes,
		Set<String> statistics
	) {}

	/**
	 * Holder idiom: CATALOG is read from the resource only on first access, so a process whose
	 * queries always find a server never loads it. A failure in loadBundledCatalog surfaces as a
	 * class initialization error on that first access.
	 */
	private static final class BundledCatalogHolder {
		private static final Catalog CATALOG = loadBundledCatalog();
	}

	/**
	 * Null until serverCatalog() first runs with a server present. It is volatile so that the
	 * unlocked read there sees a fully built Catalog published by another thread.
	 */
	private static volatile Catalog serverCatalog;

	private MinecraftTargetCatalog() {}

	/**
	 * Plain prefix check; key must be non-null.
	 */
	static boolean isMinecraft(String key) {
		return key.startsWith("minecraft:");
	}

	static boolean isBlock(String key) {
		return targetCatalog().blocks().contains(key);
	}

	static boolean isItem(String key) {
		return targetCatalog().items().contains(key);
	}

	static boolean isLivingEntity(String key) {
		return targetCatalog().livingEntities().contains(key);
	}

	static boolean isTameableEntity(String key) {
		return targetCatalog().tameableEntities().contains(key);
	}

	static boolean isDimension(String key) {
		return DIMENSIONS.contains(key);
	}

	/**
	 * With a server, any biome key must be in its registry. Offline, keys outside the minecraft
	 * namespace pass unchecked and only minecraft keys are matched against the bundled list. For
	 * example, "example:marsh" passes offline but passes online only if registered.
	 */
	static boolean isBiome(String key) {
		Catalog live = serverCatalog();
		if (live != null) return live.biomes().contains(key);
		return !isMinecraft(key) || BundledCatalogHolder.CATALOG.biomes().contains(key);
	}

	static boolean isStatistic(String key) {
		return targetCatalog().statistics().contains(key);
	}

	// Writes the live server catalog, plus fishing loot and dimensions, as sorted JSON arrays.
	public static void exportEditorCatalog(Path output) throws IOException {
		// Refuses to export without a server rather than writing the bundled data back out.
		Catalog catalog = serverCatalog();
		if (catalog == null) throw new IOException("Paper registry is not available");
		String json = "{\n"
			+ jsonField("blocks", catalog.blocks()) + ",\n"
			+ jsonField("items", catalog.items()) + ",\n"
			+ jsonField("livingEntities", catalog.livingEntities()) + ",\n"
			+ jsonField("tameableEntities", catalog.tameableEntities()) + ",\n"
			+ jsonField("craftOutputs", catalog.craftOutputs()) + ",\n"
			+ jsonField("smeltOutputs", catalog.smeltOutputs()) + ",\n"
			+ jsonField("consumables", catalog.consumables()) + ",\n"
			+ jsonField("biomes", catalog.biomes()) + ",\n"
			+ jsonField("statistics", catalog.statistics()) + ",\n"
			+ jsonField("fishLoot", VANILLA_FISHING_LOOT) + ",\n"
			+ jsonField("dimensions", DIMENSIONS) + "\n}\n";
		// Normalizing to an absolute path first gives a parent directory to create, even for a
		// bare file name, which resolves against the working directory.
		Path normalized = output.toAbsolutePath().normalize();
		Files.createDirectories(normalized.getParent());
		Files.writeString(normalized, json, StandardCharsets.UTF_8);
	}

	/**
	 * Double-checked locking. The fast path returns the cached catalog, or null when no server
	 * exists, without taking the lock. Inside the lock the field is re-read, so only one thread
	 * builds the sets.
	 */
	private static Catalog serverCatalog() {
		Catalog current = serverCatalog;
		if (current != null || Bukkit.getServer() == null) return current;
		synchronized (MinecraftTargetCatalog.class) {
			if (serverCatalog == null) {
				// Legacy and air materials are excluded from both the block and the item sets; one
				// material can appear in both.
				Set<String> blocks = Arrays.stream(Material.values())
					.filter(material -> !material.isLegacy() && material.isBlock() && !material.isAir())
					.map(material -> material.getKey().asString())
					.collect(Collectors.toUnmodifiableSet());
				Set<String> items = Arrays.stream(Material.values())
					.filter(material -> !material.isLegacy() && material.isItem() && !material.isAir())
					.map(material -> material.getKey().asString())
					.collect(Collectors.toUnmodifiableSet());
				// Entity types with no entity class are skipped before the assignability test,
				// here and for tameables.
				Set<String> living = Arrays.stream(EntityType.values())
					.filter(type -> type.getEntityClass() != null && LivingEntity.class.isAssignableFrom(type.getEntityClass()))
					.map(type -> type.getKey().asString())
					.collect(Collectors.toUnmodifiableSet());
				Set<String> tameable = Arrays.stream(EntityType.values())
					.filter(type -> type.getEntityClass() != null && Tameable.class.isAssignableFrom(type.getEntityClass()))
					.map(type -> type.getKey().asString())
					.collect(Collectors.toUnmodifiableSet());
				// Collect the outputs of the server's crafting and cooking recipes.
				Set<String> craftOutputs = new HashSet<>();
				Set<String> smeltOutputs = new HashSet<>();
				// Results are recorded by material type only and air results are skipped. A key
				// lands in both sets when the same output has both a crafting and a cooking
				// recipe.
				Iterator<Recipe> recipes = Bukkit.recipeIterator();
				while (recipes.hasNext()) {
					Recipe recipe = recipes.next();
					ItemStack result = recipe.getResult();
					if (result.getType().isAir()) continue;
					String resultKey = result.getType().getKey().asString();
					if (recipe instanceof CraftingRecipe) craftOutputs.add(resultKey);
					if (recipe instanceof FurnaceRecipe
						|| recipe instanceof BlastingRecipe
						|| recipe instanceof SmokingRecipe) smeltOutputs.add(resultKey);
				}
				// A material counts as consumable when its default stack carries the CONSUMABLE
				// data component; a stack is created per material only to read that default.
				Set<String> consumables = Arrays.stream(Material.values())
					.filter(material -> !material.isLegacy() && material.isItem() && !material.isAir())
					.filter(material -> new ItemStack(material).hasData(DataComponentTypes.CONSUMABLE))
					.map(material -> material.getKey().asString())
					.collect(Collectors.toUnmodifiableSet());
				// Takes every registered biome key, whatever its namespace.
				Registry<Biome> biomeRegistry = RegistryAccess.registryAccess().getRegistry(RegistryKey.BIOME);
				Set<String> biomes = biomeRegistry.keyStream().map(key -> key.asString())
					.collect(Collectors.toUnmodifiableSet());
				// Keeps only untyped statistics, dropping those that take a block, item or entity
				// argument, and then removes the distance and timer ones.
				Set<String> statistics = Arrays.stream(Statistic.values())
					.filter(statistic -> statistic.getType() == Statistic.Type.UNTYPED)
					.map(statistic -> statistic.getKey().asString())
					.filter(key -> !NON_EVENT_STATISTICS.contains(key))
					.collect(Collectors.toUnmodifiableSet());
				// The recipe sets were mutable while being filled, so they are copied here to make
				// every Catalog field unmodifiable.
				serverCatalog = new Catalog(blocks, items, living, tameable, Set.copyOf(craftOutputs), Set.copyOf(smeltOutputs), consumables, biomes, statistics);
			}
			return serverCatalog;
		}
	}

	/**
	 * Returns the server sets when available, else the bundled ones; every query except
	 * isDimension and isBiome goes through here.
	 */
	private static Catalog targetCatalog() {
		Catalog live = serverCatalog();
		return live == null ? BundledCatalogHolder.CATALOG : live;
	}

	private static Catalog loadBundledCatalog() {
		// The resource is looked up from the classpath root. A missing resource, a read failure or
		// an empty required array all end in IllegalStateException.
		try (InputStream input = MinecraftTargetCatalog.class.getResourceAsStream("/registry-1.21.11.json")) {
			if (input == null) throw new IllegalStateException("Bundled offline registry catalog is missing");
			String json = new String(input.readAllBytes(), StandardCharsets.UTF_8);
			Catalog catalog = new Catalog(
				jsonArray(json, "blocks"), jsonArray(json, "items"), jsonArray(json, "livingEntities"),
				jsonArray(json, "tameableEntities"), jsonArray(json, "craftOutputs"), jsonArray(json, "smeltOutputs"),
				jsonArray(json, "consumables"), jsonArray(json, "biomes"), jsonArray(json, "statistics")
			);
			// Only six arrays must be non-empty; craftOutputs, smeltOutputs and consumables may be
			// empty without failing the load.
			if (catalog.blocks().isEmpty() || catalog.items().isEmpty() || catalog.livingEntities().isEmpty()
				|| catalog.tameableEntities().isEmpty() || catalog.biomes().isEmpty() || catalog.statistics().isEmpty())
				throw new IllegalStateException("Bundled offline registry catalog is incomplete");
			return catalog;
		} catch (IOException exception) {
			throw new IllegalStateException("Cannot read bundled offline registry catalog", exception);
		}
	}

	// Minimal reader for a flat array of strings without escape sequences.
	private static Set<String> jsonArray(String json, String name) {
		// Trace for "biomes": ["minecraft:plains", "minecraft:desert"]: field is the index of the
		// quoted name, open is the next '[', and close is the first ']' after it. The loop then
		// takes each quoted run between them, yielding {minecraft:plains, minecraft:desert}.
		int field = json.indexOf("\"" + name + "\"");
		int open = field < 0 ? -1 : json.indexOf('[', field);
		int close = open < 0 ? -1 : json.indexOf(']', open);
		if (field < 0 || open < 0 || close < 0) throw new IllegalStateException("Missing array '" + name + "' in bundled registry catalog");
		Set<String> values = new LinkedHashSet<>();
		for (int cursor = open + 1; cursor < close; ) {
			int start = json.indexOf('"', cursor);
			// No further quote before the closing bracket ends the loop, so an empty array yields
			// an empty set.
			if (start < 0 || start >= close) break;
			int end = json.indexOf('"', start + 1);
			// A string that opens inside the array but closes past its bracket is rejected.
			if (end < 0 || end > close) throw new IllegalStateException("Invalid JSON string in registry array '" + name + "'");
			values.add(json.substring(start + 1, end));
			cursor = end + 1;
		}
		// Duplicates collapse, and the returned set is unmodifiable.
		return Set.copyOf(values);
	}

	private static String jsonField(String name, Collection<String> values) {
		// Sorting keeps the output stable. For name x and values {b, a}, this yields "x": [ "a",
		// "b" ] with one element per line, indented four spaces under a two-space field line.
		List<String> sorted = values.stream().sorted().toList();
		return "  \"" + name + "\": [\n    \"" + String.join("\",\n    \"", sorted) + "\"\n  ]";
	}
}
