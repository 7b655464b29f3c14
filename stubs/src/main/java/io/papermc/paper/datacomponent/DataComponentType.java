/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package io.papermc.paper.datacomponent;

/** One kind of data an item stack can carry. */
public interface DataComponentType {
}
