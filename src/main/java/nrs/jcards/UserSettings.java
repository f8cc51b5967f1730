package nrs.jcards;

import java.util.prefs.Preferences;

/**
 * The user's settings, kept from one start to the next in the user's Java preferences
 * (on Linux under ~/.java/.userPrefs/nrs/jcards).
 */
public class UserSettings {

    /**
     * The date formats offered for date fields.
     */
    public static final String[] DATE_FORMATS = {
        "yyyy-MM-dd", "dd/MM/yyyy", "MM/dd/yyyy", "dd.MM.yyyy", "d MMM yyyy"
    };

    private static final String SHOW_WELCOME = "showWelcome";

    /**
     * The node for this package, so every instance reads and writes the same settings.
     */
    private Preferences prefs = Preferences.userNodeForPackage(UserSettings.class);

    /**
     * @return true if the welcome dialog is shown at the start
     */
    public boolean isShowWelcome() {
        // Defaults to true, so the welcome shows until the user turns it off.
        return prefs.getBoolean(SHOW_WELCOME, true);
    }

    /**
     * @param showWelcome true if the welcome dialog is shown at the start
     */
    public void setShowWelcome(boolean showWelcome) {
        prefs.putBoolean(SHOW_WELCOME, showWelcome);
    }
}
