package apps.r.compass;

/**
 * Contains string constants used throughout the app.
 */

public final class AppConstants {
    // These strings are used to write data to SharedPreferences.
    public static final String PREF_KEY_THEME = "theme";
    public static final String PREF_KEY_COMPASS_COLOR = "compass_color";

    // These are used to write preferences to a wearable.
    static final String WEARABLE_CHANGE_THEME_PATH = "/config";
    /**
     * The theme int is stored under this key in the data item written at
     * WEARABLE_CHANGE_THEME_PATH.
     */
    static final String WEARABLE_THEME_KEY = "apps.r.compass.theme";
}
