/*
 * Immutable record of the five runtime switches, read from a configuration section and afterwards
 * changed only by building new records. from reads each switch at its RuntimeSetting path and
 * falls back to the matching defaults() value when the key is missing. with and toggled copy every
 * field but one, and writeTo puts all five values back at their paths. value and with are
 * exhaustive switch expressions over RuntimeSetting, so adding a constant fails to compile until a
 * record component and cases in both exist.
 */
package de.galriren.adventure.settings;

import de.galriren.adventure.backpack.BackpackPolicyView;

import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;

/** Unveraenderlicher, konsistenter Momentabzug aller Laufzeitschalter. */
public record RuntimeSettingsSnapshot(
        boolean bossbarEnabled,
        boolean actionbarEnabled,
        boolean soundsEnabled,
        boolean clearOnChallengeFailure,
        boolean clearOnChallengeCancel
) implements GlobalDisplaySettingsView, BackpackPolicyView {

    /**
     * All three display channels on, backpack cleared on challenge failure but kept on cancel;
     * from uses these only as per-key fallbacks.
     */
    public static RuntimeSettingsSnapshot defaults() {
        return new RuntimeSettingsSnapshot(true, true, true, true, false);
    }

    public static RuntimeSettingsSnapshot from(ConfigurationSection configuration) {
        Objects.requireNonNull(configuration, "configuration");
        RuntimeSettingsSnapshot defaults = defaults();
        return new RuntimeSettingsSnapshot(
                configuration.getBoolean(
                        RuntimeSetting.BOSSBAR.configPath(),
                        defaults.bossbarEnabled()
                ),
                configuration.getBoolean(
                        RuntimeSetting.ACTIONBAR.configPath(),
                        defaults.actionbarEnabled()
                ),
                configuration.getBoolean(
                        RuntimeSetting.SOUNDS.configPath(),
                        defaults.soundsEnabled()
                ),
                configuration.getBoolean(
                        RuntimeSetting.BACKPACK_CLEAR_ON_FAILURE.configPath(),
                        defaults.clearOnChallengeFailure()
                ),
                configuration.getBoolean(
                        RuntimeSetting.BACKPACK_CLEAR_ON_CANCEL.configPath(),
                        defaults.clearOnChallengeCancel()
                )
        );
    }

    /**
     * Maps each constant to its record component; toggled and writeTo both read values through
     * here.
     */
    public boolean value(RuntimeSetting setting) {
        return switch (Objects.requireNonNull(setting, "setting")) {
            case BOSSBAR -> bossbarEnabled;
            case ACTIONBAR -> actionbarEnabled;
            case SOUNDS -> soundsEnabled;
            case BACKPACK_CLEAR_ON_FAILURE -> clearOnChallengeFailure;
            case BACKPACK_CLEAR_ON_CANCEL -> clearOnChallengeCancel;
        };
    }

    /**
     * Returns a new record with only the named component replaced and leaves the receiver as it
     * was; with(SOUNDS, false) on defaults gives (true, true, false, true, false).
     */
    public RuntimeSettingsSnapshot with(RuntimeSetting setting, boolean enabled) {
        return switch (Objects.requireNonNull(setting, "setting")) {
            case BOSSBAR -> new RuntimeSettingsSnapshot(
                    enabled,
                    actionbarEnabled,
                    soundsEnabled,
                    clearOnChallengeFailure,
                    clearOnChallengeCancel
            );
            case ACTIONBAR -> new RuntimeSettingsSnapshot(
                    bossbarEnabled,
                    enabled,
                    soundsEnabled,
                    clearOnChallengeFailure,
                    clearOnChallengeCancel
            );
            case SOUNDS -> new RuntimeSettingsSnapshot(
                    bossbarEnabled,
                    actionbarEnabled,
                    enabled,
                    clearOnChallengeFailure,
                    clearOnChallengeCancel
            );
            case BACKPACK_CLEAR_ON_FAILURE -> new RuntimeSettingsSnapshot(
                    bossbarEnabled,
                    actionbarEnabled,
                    soundsEnabled,
                    enabled,
                    clearOnChallengeCancel
            );
            case BACKPACK_CLEAR_ON_CANCEL -> new RuntimeSettingsSnapshot(
                    bossbarEnabled,
                    actionbarEnabled,
                    soundsEnabled,
                    clearOnChallengeFailure,
                    enabled
            );
        };
    }

    /**
     * Reads the current value through value and negates it, so toggled(BACKPACK_CLEAR_ON_CANCEL)
     * on defaults yields clearOnChallengeCancel true with the other four unchanged.
     */
    public RuntimeSettingsSnapshot toggled(RuntimeSetting setting) {
        return with(setting, !value(setting));
    }

    public void writeTo(ConfigurationSection configuration) {
        Objects.requireNonNull(configuration, "configuration");
        // Every switch is written, including ones equal to their defaults, so afterwards the
        // section holds all five paths.
        for (RuntimeSetting setting : RuntimeSetting.values()) {
            configuration.set(setting.configPath(), value(setting));
        }
    }
}
