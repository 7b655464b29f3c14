/*
 * Read-only switches telling display code whether the boss bar, action bar and sounds are on;
 * fixed builds a view whose answers are the three booleans passed in.
 */
package de.galriren.adventure.settings;

/** Globaler Ein-/Aus-Schalter fuer reine Anzeige- und Feedbackkanaele. */
public interface GlobalDisplaySettingsView {
    boolean bossbarEnabled();

    boolean actionbarEnabled();

    boolean soundsEnabled();

    /** Feste Ansicht mit unveraenderlichen Werten. */
    static GlobalDisplaySettingsView fixed(
            boolean bossbarEnabled,
            boolean actionbarEnabled,
            boolean soundsEnabled
    ) {
        // The anonymous class captures the effectively final parameters, so each call returns
        // exactly the value given to fixed and never changes.
        return new GlobalDisplaySettingsView() {
            @Override
            public boolean bossbarEnabled() {
                return bossbarEnabled;
            }

            @Override
            public boolean actionbarEnabled() {
                return actionbarEnabled;
            }

            @Override
            public boolean soundsEnabled() {
                return soundsEnabled;
            }
        };
    }
}
