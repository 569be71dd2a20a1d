package apps.r.compass;

import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import base.BaseApplication;
import helper.ReviewHelper;

/**
 * The main Application class for this app. It initialises the ReviewHelper and
 * applies the night mode chosen in the theme preference.
 */

public class App extends BaseApplication {
	// Extra value and action of a launched shortcut, handled by CompassActivity.
	public static String pendingExtra;
	public static String pendingAction;

	/**
	 * Performs application-wide tasks on launch.
	 * Steps performed:
	 * 	- Initialises the ReviewHelper.
	 * 	- Applies the chosen night mode.
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		ReviewHelper.init(this);
		// ReviewHelper.init runs first because applyTheme ends by calling
		// ReviewHelper.setDarkTheme.
		applyTheme();
	}

	// The compared strings are the values of the theme preference options.
	private void applyTheme() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// With nothing stored, the black entry value string is used. Any value other than "1", "2"
		// or "4" falls to following the system.
		String theme = preferences.getString(AppConstants.PREF_KEY_THEME, getString(R.string.preferences_theme_entryvalue_black));
		switch (theme) {
			case "1": AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); break;
			case "2": AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES); break;
			case "4": AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY); break;
			default: AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		}
		// Counts as dark for "2" always, and for "3" only while the current configuration is in
		// night mode. "4" (battery saver) is never counted as dark here.
		ReviewHelper.setDarkTheme((theme.equals("2") || (theme.equals("3") && (this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)));
	}
}
