/*
 * Tests the settings screen reached from the compass menu: its visible preferences and the values
 * they apply. They also cover the colour picker and its restart into a new theme, night mode,
 * premium offers, sharing, and leaving with back. The helpers drive preferences as the UI does.
 * click scrolls to a row, lays out the list and taps it. change runs the change listener and
 * stores the value only if the listener accepts it. The purchase flag is reset after each test.
 */
package apps.r.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs after every test, including failed ones, so a purchase set by one test is not seen by
     * the next.
     */
    @After
    public void unpaid() {
        y0.h_2.setPurchasedForTest(false);
    }

    /**
     * Selects the settings item and returns the settings activity the compass activity started.
     */
    private static PreferencesActivity openSettings(CompassActivity activity) {
        Menu menu = Launch.menu(activity);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        return Launch.started(activity, PreferencesActivity.class);
    }

    /**
     * Assumes the preference fragment is the activity's first fragment.
     */
    private static PreferenceFragmentCompat fragment(PreferencesActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
    }

    /** Taps the preference's row in the list, scrolled into view. */
    private static void click(PreferencesActivity settings, String key) {
        RecyclerView list = fragment(settings).getListView();
        // The position comes from the key. The list is then scrolled and laid out, because a view
        // holder for the row exists only after layout.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Launch.idle();
    }

    /** Changes a list or two-state preference as its dialog or checkbox does. */
    private static void change(PreferencesActivity settings, String key, Object value) {
        Preference preference = fragment(settings).findPreference(key);
        // Mirrors the preference framework: a listener that refuses the value leaves both the
        // preference and the stored value unchanged.
        if (!preference.callChangeListener(value)) return;
        if (preference instanceof ListPreference) ((ListPreference) preference).setValue((String) value);
        else ((TwoStatePreference) preference).setChecked((Boolean) value);
        Launch.idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Launch.app());
    }

    private static String stored(String key) {
        return prefs().getString(key, null);
    }

    private static boolean keepsScreenOn(android.app.Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static boolean checked(android.view.View ball) {
        // Reads the colour ball's private checked field by reflection.
        return ReflectionHelpers.getField(ball, "checked");
    }

    private static int previewColour(ColorPickerActivity picker) {
        return ReflectionHelpers.getField(picker.findViewById(R.id.cc_preview), "primaryColor");
    }

    private static String summary(PreferencesActivity settings) {
        return String.valueOf(fragment(settings).findPreference("compass_color").getSummary());
    }

    private static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown since the last reset.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void settingsOpenFromMenuAndApplyTheirValues() throws Exception {
        // The stored theme and compass_color "2" together make the summary read Charcoal.
        ColorResolver.saveTheme(Launch.app(), "Theme.Charcoal");
        prefs().edit().putString("compass_color", "2").apply();
        CompassActivity compass = Launch.start();
        PreferencesActivity settings = openSettings(compass);

        List<String> keys = new ArrayList<>();
        // Groups are flattened and hidden preferences left out, so the list shows the visible keys
        // in screen order.
        collectKeys(fragment(settings).getPreferenceScreen(), keys);
        assertEquals(Arrays.asList("theme", "compass_color", "calibration", "keep_screen_on", "finish_navigation",
                "use_true_north", "address_form", "coordinate_form", "show_elevation", "accuracy", "compass_directions",
                "measurement_system", "unit_of_distance", "unit_of_elevation", "unit_of_azimuth", "remove_ads", "share_app"), keys);
        assertEquals("Charcoal", summary(settings));

        // Turning keep_screen_on on sets the window flag both on settings and on the compass
        // activity beneath it.
        change(settings, "keep_screen_on", true);
        assertTrue(keepsScreenOn(settings));
        assertTrue(keepsScreenOn(compass));

        // Choosing measurement system 2 also stores 2 for the distance and elevation units.
        change(settings, "measurement_system", "2");
        assertEquals("2", stored("unit_of_distance"));
        assertEquals("2", stored("unit_of_elevation"));
    }

    private static void collectKeys(PreferenceGroup group, List<String> keys) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) collectKeys((PreferenceGroup) preference, keys);
            else if (preference.isVisible()) keys.add(preference.getKey());
        }
    }

    @Test
    public void colourPickerAppliesNewColourByRestartingIntoItsTheme() throws Exception {
        CompassActivity compass = Launch.start();
        PreferencesActivity settings = openSettings(compass);
        click(settings, "compass_color");
        ColorPickerActivity picker = Launch.started(settings, ColorPickerActivity.class);
        assertEquals("Settings", settings.getSupportActionBar().getTitle());
        assertEquals("Compass colour", picker.getSupportActionBar().getTitle());

        // Picking grey updates the preview colour and moves the check mark to the grey ball.
        picker.findViewById(R.id.ball_grey).performClick();
        assertEquals(0xFF37474F, previewColour(picker));
        assertTrue(checked(picker.findViewById(R.id.ball_grey)));
        assertFalse(checked(picker.findViewById(R.id.ball_white)));
        // Applying a new colour stores "2" and puts 2 under the theme key of the Wearable /config
        // data map. It finishes the compass activity and starts a new task through the Charcoal
        // splash.
        picker.findViewById(R.id.button_apply).performClick();
        Launch.idle();

        assertEquals("2", stored("compass_color"));
        assertEquals(2, com.google.android.gms.wearable.Wearable.getDataClient(compass).getDataMap("/config").getInt("apps.r.compass.theme"));
        assertTrue(compass.isFinishing());
        Intent restart = shadowOf(compass).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertEquals(StartActivity.Charcoal.class.getName(), restart.getComponent().getClassName());
        assertEquals(StartActivity.Charcoal.class.getName(), Launch.launcherIntent().getComponent().getClassName());
        // After the change exactly one activity answers the launcher intent, the Charcoal alias.
        assertEquals(1, compass.getPackageManager().queryIntentActivities(Launch.launcherIntent().setComponent(null), 0).size());

        // The restarted activity runs under Theme_Charcoal, whose colorPrimary equals the grey
        // from the preview.
        CompassActivity restarted = Launch.throughSplash(restart);
        assertEquals(R.style.Theme_Charcoal, ColorResolver.getMainTheme(restarted));
        android.util.TypedValue primary = new android.util.TypedValue();
        restarted.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(0xFF37474F, primary.data);
    }

    @Test
    public void pickerStartsOnTheStoredColourAndApplyingItOnlyCloses() throws Exception {
        // With Black stored, the picker opens with the black ball checked and a black preview.
        ColorResolver.saveTheme(Launch.app(), "Theme.Black");
        prefs().edit().putString("compass_color", "3").apply();
        CompassActivity compass = Launch.start();
        PreferencesActivity settings = openSettings(compass);
        assertEquals("Black", summary(settings));
        click(settings, "compass_color");
        ColorPickerActivity picker = Launch.started(settings, ColorPickerActivity.class);
        assertTrue(checked(picker.findViewById(R.id.ball_black)));
        assertEquals(0xFF000000, previewColour(picker));

        // Applying the colour already in use only closes the picker: the compass activity keeps
        // running and nothing is started.
        picker.findViewById(R.id.button_apply).performClick();
        assertTrue(picker.isFinishing());
        assertFalse(compass.isFinishing());
        assertNull(shadowOf(compass).getNextStartedActivity());
    }

    @Test
    public void nightModeFollowsEveryThemeValueAtStartAndWhenChanged() throws Exception {
        // Values 1 to 4 map to no, yes, follow system and auto battery; the unknown "x" falls back
        // to follow system.
        String[] values = {"1", "2", "3", "4", "x"};
        int[] modes = {AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
                AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM};
        for (int i = 0; i < values.length; i++) {
            prefs().edit().putString("theme", values[i]).commit();
            ((App) Launch.app()).onCreate();
            assertEquals(values[i], modes[i], AppCompatDelegate.getDefaultNightMode());
        }
        PreferencesActivity settings = openSettings(Launch.start());
        // Only the first four values are applied through the settings screen; "x" is checked only
        // at startup.
        for (int i = 0; i < 4; i++) {
            change(settings, "theme", values[i]);
            assertEquals(values[i], modes[i], AppCompatDelegate.getDefaultNightMode());
        }
    }

    @Test
    public void switchingOffOrPayingShowsNoOffer() throws Exception {
        prefs().edit().putBoolean("keep_screen_on", true).apply();
        CompassActivity compass = Launch.start();
        PreferencesActivity settings = openSettings(compass);
        assertTrue(keepsScreenOn(settings));
        // Switching keep_screen_on off brings no dialog and clears the flag on both activities.
        change(settings, "keep_screen_on", false);
        assertNull(latestDialogTitle());
        assertFalse(keepsScreenOn(settings));
        assertFalse(keepsScreenOn(compass));

        // Choosing distance unit 4 while unpaid brings the Premium dialog.
        change(settings, "unit_of_distance", "4");
        assertEquals("Premium", latestDialogTitle());

        // Once purchased, a new compass activity hides the sensor menu item and the remove_ads
        // preference.
        y0.h_2.setPurchasedForTest(true);
        compass = Launch.start();
        assertFalse(Launch.menu(compass).findItem(R.id.action_sensor).isVisible());
        assertFalse(fragment(openSettings(compass)).findPreference("remove_ads").isVisible());
    }

    @Test
    public void premiumOffersShowWhileUnpaid() throws Exception {
        CompassActivity compass = Launch.start();
        Menu menu = Launch.menu(compass);
        assertTrue(menu.findItem(R.id.action_sensor).isVisible());
        compass.onOptionsItemSelected(menu.findItem(R.id.action_sensor));
        assertEquals("Premium", latestDialogTitle());

        PreferencesActivity settings = openSettings(compass);
        // Resets first so the dialog found is the one the tap opened.
        ShadowAlertDialog.reset();
        click(settings, "remove_ads");
        assertEquals("Premium", latestDialogTitle());

        ShadowAlertDialog.reset();
        // Choosing coordinate form 3 shows the Premium offer, yet the value is still stored.
        change(settings, "coordinate_form", "3");
        assertEquals("Premium", latestDialogTitle());
        assertEquals("3", stored("coordinate_form"));

        // share_app starts a chooser that wraps an ACTION_SEND intent whose text is the app's
        // store page.
        click(settings, "share_app");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=apps.r.compass", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backLeavesTheAppFromTheCompassPage() throws Exception {
        Launch.phone(true);
        ActivityController<CompassActivity> controller = Launch.kept(Launch.launcherIntent());
        CompassActivity compass = controller.get();
        // Back on the compass page finishes the activity rather than moving to another page.
        compass.onBackPressed();
        assertTrue(compass.isFinishing());
        // Once closed, the page no longer answers a colour change by starting the app again.
        controller.pause().stop().destroy();
        prefs().edit().putString("compass_color", "2").commit();
        assertNull(shadowOf(compass).getNextStartedActivity());
    }
}
