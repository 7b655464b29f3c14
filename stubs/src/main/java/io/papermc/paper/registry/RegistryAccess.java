/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package io.papermc.paper.registry;

import java.util.Arrays;

import org.bukkit.Registry;
import org.bukkit.block.Biome;

/** Hands out the game registries; only the biome registry exists in this stand-in. */
public interface RegistryAccess {
    static RegistryAccess registryAccess() {
        return new RegistryAccess() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Registry<T> getRegistry(RegistryKey<T> key) {
                if (key != RegistryKey.BIOME) throw new IllegalArgumentException("unknown registry");
                return (Registry<T>) (Registry<Biome>) () -> Arrays.stream(Biome.values()).map(Biome::getKey);
            }
        };
    }

    <T> Registry<T> getRegistry(RegistryKey<T> key);
}
