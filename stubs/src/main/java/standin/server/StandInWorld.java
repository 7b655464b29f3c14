/* Plain stand-in for the Paper server, written for this project: a world of blocks in memory. */
package standin.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;

/** A world that remembers the material and biome set at each position; the rest is air in its default biome. */
final class StandInWorld implements World {
    private final String name;
    private final NamespacedKey key;
    private final Biome defaultBiome;
    private final Map<Position, Material> types = new ConcurrentHashMap<>();
    private final Map<Position, Biome> biomes = new ConcurrentHashMap<>();

    StandInWorld(String name, String key, Biome defaultBiome) {
        this.name = name;
        this.key = NamespacedKey.minecraft(key);
        this.defaultBiome = defaultBiome;
    }

    /** One block position of this world; equal positions are equal blocks. */
    record Position(StandInWorld world, int x, int y, int z) implements Block {
        @Override
        public Material getType() {
            // Positions never set read as air in this stub, unlike Paper, which loads or generates
            // the chunk's terrain.
            return world.types.getOrDefault(this, Material.AIR);
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public Location getLocation() {
            return new Location(world, x, y, z);
        }

        @Override
        public Biome getBiome() {
            return world.biomes.getOrDefault(this, world.defaultBiome);
        }

        void setType(Material type) {
            if (type.isAir()) world.types.remove(this); else world.types.put(this, type);
        }

        void setBiome(Biome biome) {
            world.biomes.put(this, biome);
        }

        @Override
        public String toString() {
            return world.name + " " + x + " " + y + " " + z;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public Position getBlockAt(int x, int y, int z) {
        return new Position(this, x, y, z);
    }

    @Override
    public String toString() {
        return name;
    }
}
