/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package io.papermc.paper.plugin.configuration;

/** What a plug-in's plugin.yml says about it. */
public interface PluginMeta {
    String getName();

    String getVersion();
}
