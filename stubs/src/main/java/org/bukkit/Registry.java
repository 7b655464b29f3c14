/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit;

import java.util.stream.Stream;

/** The entries of one game registry. */
public interface Registry<T> {
    Stream<NamespacedKey> keyStream();
}
