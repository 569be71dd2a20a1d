package apps.r.compass;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

/**
 * The compass colour and what follows from it: colour 1, 2 or 3 selects the theme (Theme.Grey,
 * Theme.Charcoal, Theme.Black), the enabled launcher entry (StartActivity.Grey, .Charcoal,
 * .Black) and the colour of the dial and the level page. The theme and entry in use are saved.
 */
final class ColorResolver {

    private static final String[] THEMES = {"Theme.Grey", "Theme.Charcoal", "Theme.Black"};
    private static final String[] ALIASES = {"StartActivity$Grey", "StartActivity$Charcoal", "StartActivity$Black"};
    private static final int[] MAIN_THEMES = {R.style.Theme_Grey, R.style.Theme_Charcoal, R.style.Theme_Black};
    private static final int[] PLAIN_THEMES = {R.style.Theme_Grey_NoActionBar, R.style.Theme_Charcoal_NoActionBar, R.style.Theme_Black_NoActionBar};
    /**
     * The colours of res/values/colors.xml white, grey and black, in colour order.
     */
    private static final int[] COLORS = {0xFF607D8B, 0xFF37474F, 0xFF000000};
    private static final String KEY_THEME = "theme_name";
    private static final String KEY_ALIAS = "alias_name";

    private ColorResolver() {
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("colors", Context.MODE_PRIVATE);
    }

    /**
     * 0, 1 or 2 for the saved theme; an unknown name counts as the first.
     */
    private static int index(Context context) {
        return Math.max(0, java.util.Arrays.asList(THEMES).indexOf(getThemeName(context)));
    }

    static String getThemeForColor(int color) {
        return THEMES[color - 1];
    }

    static String getAliasForColor(int color) {
        return ALIASES[color - 1];
    }

    static void saveTheme(Context context, String themeName) {
        store(context).edit().putString(KEY_THEME, themeName).apply();
    }

    static void saveAlias(Context context, String aliasName) {
        store(context).edit().putString(KEY_ALIAS, aliasName).apply();
    }

    static String getThemeName(Context context) {
        return store(context).getString(KEY_THEME, THEMES[0]);
    }

    static String getAliasName(Context context) {
        return store(context).getString(KEY_ALIAS, ALIASES[0]);
    }

    static int getMainTheme(Context context) {
        return MAIN_THEMES[index(context)];
    }

    /**
     * The theme of the screens with their own toolbar (colour picker, settings).
     */
    static int getPickerTheme(Context context) {
        return PLAIN_THEMES[index(context)];
    }

    static int getThemeId(Context context) {
        return getPickerTheme(context);
    }

    static int getPrimaryColor(Context context) {
        return getCompassColor(context);
    }

    /**
     * The dial and level page colour.
     */
    static int resolve(Context context) {
        return getPrimaryColor(context);
    }

    static int getCompassColor(Context context) {
        return COLORS[index(context)];
    }

    static void setCompassColor(Context context, int color) {
        saveTheme(context, getThemeForColor(Integer.parseInt(getColorIndex(color))));
    }

    static int getColorByIndex(int index) {
        return COLORS[index - 1];
    }

    /**
     * "1" to "3" for a compass colour; any other colour gives "1".
     */
    static String getColorIndex(int color) {
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == color) return String.valueOf(i + 1);
        }
        return "1";
    }

    /**
     * colorPrimaryDark of the context's theme.
     */
    static int getStatusBarColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true);
        return value.data;
    }

    static int getSnackbarColor(Context context) {
        return ContextCompat.getColor(context, R.color.snackbar);
    }
}
