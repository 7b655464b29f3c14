/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;

/** A tree of values addressed by dotted paths such as "display.bossbar.enabled". */
public interface ConfigurationSection {
    Map<String, Object> getValues(boolean deep);

    boolean contains(String path);

    Object get(String path);

    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    List<String> getStringList(String path);
}
