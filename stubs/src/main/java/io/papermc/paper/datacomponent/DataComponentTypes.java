/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package io.papermc.paper.datacomponent;

/** The item data kinds the plug-in asks about. */
public final class DataComponentTypes {
    /** Present on items a player can eat or drink. */
    public static final DataComponentType CONSUMABLE = new DataComponentType() {};

    private DataComponentTypes() {}
}
