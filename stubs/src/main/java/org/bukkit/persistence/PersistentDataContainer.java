/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** Values a plug-in keeps on an item, under its own keys. */
public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public PersistentDataContainer() {}

    public PersistentDataContainer(PersistentDataContainer source) {
        values.putAll(source.values);
    }

    /**
     * Type ignored here; Paper converts through it.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        return (C) values.get(key);
    }
}
