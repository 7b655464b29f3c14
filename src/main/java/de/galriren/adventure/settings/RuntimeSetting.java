/*
 * Names each boolean switch that can change at run time together with the dotted config path it is
 * read from and written to; RuntimeSettingsSnapshot maps every constant to one of its fields.
 */
package de.galriren.adventure.settings;

/** Konfigurationspfade der zur Laufzeit umschaltbaren Boolean-Settings. */
public enum RuntimeSetting {
    BOSSBAR("display.bossbar.enabled"),
    ACTIONBAR("display.actionbar.enabled"),
    SOUNDS("display.sounds.enabled"),
    BACKPACK_CLEAR_ON_FAILURE("backpack.clear-on-challenge-failure"),
    BACKPACK_CLEAR_ON_CANCEL("backpack.clear-on-challenge-cancel");

    private final String configPath;

    RuntimeSetting(String configPath) {
        this.configPath = configPath;
    }

    public String configPath() {
        return configPath;
    }
}
