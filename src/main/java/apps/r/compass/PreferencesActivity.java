/*
 * Provides the settings screen: a toolbar and a PreferenceFragmentCompat built from
 * R.xml.preferences. onCreate applies the chosen theme and task description before super.onCreate,
 * hands itself to the fragment and registers as a shared-preferences listener. That listener
 * applies theme, compass colour, keep-screen-on and measurement-system changes as they are stored.
 * The fragment wires click and change listeners, and most change listeners call showPremiumOffer,
 * which needs the activity passed in through setActivity. The fragment records its list view in
 * recyclerView so that window insets can pad it.
 */
package apps.r.compass;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public class PreferencesActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set by the fragment's onViewCreated; applyWindowInsets dereferences it, so the fragment's
     * view must exist before insets arrive.
     */
    private RecyclerView recyclerView;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        y0.h_2.k(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so views inflate with it; the colorPrimary and
        // launcher icon resolved next come from that theme.
        setTheme(ColorResolver.getThemeId(this));
        TypedValue backgroundColor = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, backgroundColor, true);
        TypedValue icon = new TypedValue();
        getTheme().resolveAttribute(R.attr.iconLauncher, icon, true);
        int iconValue = icon.resourceId;

        // From API 28 the task description is built by TaskDescriptions.create from a resource id;
        // earlier versions need a Bitmap, which drawableToBitmap draws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setTaskDescription(TaskDescriptions.create(getString(R.string.app_name), iconValue, backgroundColor.data));
        } else {
            Bitmap iconImage = drawableToBitmap(Objects.requireNonNull(ContextCompat.getDrawable(this, iconValue)));

            setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name), iconImage, backgroundColor.data));
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(backgroundColor.data);


        // Assumes the fragment declared in the layout is the first one in the manager. It receives
        // this activity so that its listeners can show the offer.
        PreferencesFragment preferencesFragment = (PreferencesFragment)getSupportFragmentManager().getFragments().get(0);
        preferencesFragment.setActivity(this);

        // The status bar colour is set on API 31 and later for every device, and on API 23 to 30
        // only for the one manufacturer that Build.MANUFACTURER is checked against.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || Build.MANUFACTURER.equals("samsung"))) {
            getWindow().setStatusBarColor(ColorResolver.getStatusBarColor(this));
        }

        // Reads the stored flag once at start; later changes arrive through
        // onSharedPreferenceChanged.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keep_screen_on", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Registered here and unregistered in onDestroy, so changes are still applied while the
        // activity is in the background.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        findViewById(android.R.id.content).setOnApplyWindowInsetsListener((v, insets) -> applyWindowInsets(v, insets));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // If the colour in use differs from the stored index (default "1"), the index is corrected
        // and the activity recreated so the summary is rebuilt. The write also fires
        // onSharedPreferenceChanged, which sets the same colour again.
        String current = ColorResolver.getColorIndex(ColorResolver.getCompassColor(this));
        if (!current.equals(prefs.getString("compass_color", "1"))) {
            prefs.edit().putString("compass_color", current).apply();
            recreate();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Stored codes map as follows: "1" is light, "2" is dark, "4" follows battery saver, and
        // any other value follows the system.
        if (key.equals("theme")) {
            String value = sharedPreferences.getString("theme", getString(R.string.translucent));
            switch (value) {
                case "1":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case "2":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case "4":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                    break;
                default:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
            }
        }

        if (key.equals("compass_color")) {
            // The stored value must be a decimal index; Integer.parseInt throws
            // NumberFormatException otherwise.
            ColorResolver.setCompassColor(this, ColorResolver.getColorByIndex(Integer.parseInt(sharedPreferences.getString("compass_color", "1"))));
        }

        if (key.equals("keep_screen_on")) {
            if (sharedPreferences.getBoolean("keep_screen_on", false)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        // Choosing "1" or "2" writes the same code to both unit keys, and any other value leaves
        // them alone. Those writes call this listener again with keys that match none of these
        // branches.
        if (key.equals("measurement_system")) {
            String value = sharedPreferences.getString("measurement_system", "1");
            if (value.equals("1")) {
                SharedPreferences.Editor ed = sharedPreferences.edit();
                ed.putString("unit_of_distance", "1");
                ed.putString("unit_of_elevation", "1");
                ed.apply();
            } else if (value.equals("2")) {
                SharedPreferences.Editor ed = sharedPreferences.edit();
                ed.putString("unit_of_distance", "2");
                ed.putString("unit_of_elevation", "2");
                ed.apply();
            }
        }
    }

    /**
     * Builds the preference list and attaches the listeners. Most change listeners accept the new
     * value and may also call showPremiumOffer.
     */
    public static class PreferencesFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            addPreferencesFromResource(R.xml.preferences);

            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            Preference pref;
            // Below API 24 the elevation preferences are removed from their categories, so their
            // listeners are attached only on API 24 and later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                PreferenceCategory prefGroup = findPreference("data");
                pref = findPreference("show_elevation");
                if (prefGroup != null && pref != null) {
                    prefGroup.removePreference(pref);
                }

                prefGroup = findPreference("units");
                pref = findPreference("unit_of_elevation");
                if (prefGroup != null && pref != null) {
                    prefGroup.removePreference(pref);
                }
            } else {
                // The results are used without null checks, so these keys must exist in the XML on
                // API 24 and later.
                CheckBoxPreference showElevationPref = findPreference("show_elevation");
                showElevationPref.setOnPreferenceChangeListener((preference, newValue) -> onShowElevationChanged(showElevationPref, preference, newValue));
                ListPreference unitOfElevationPref = findPreference("unit_of_elevation");
                unitOfElevationPref.setOnPreferenceChangeListener((preference, newValue) -> onUnitOfElevationChanged(preference, newValue));
            }

            //Handle summary text of color picker
            pref = findPreference("compass_color");

            TypedValue textColor = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.textColor, textColor, true);

            // "1" and any unknown value show blue; for example, "3" shows orange.
            String compassColor = sharedPrefs.getString("compass_color", "1");
            String title;
            switch (compassColor) {
                case "1":
                    title = getString(R.string.blue);
                    break;
                case "2":
                    title = getString(R.string.green);
                    break;
                case "3":
                    title = getString(R.string.orange);
                    break;
                default:
                    title = getString(R.string.blue);
            }
            pref.setSummary(title);

            // Sets CompassFragment's static flag and leaves through back; returning false lets the
            // default click handling run as well.
            findPreference("calibration").setOnPreferenceClickListener(preference -> {
                CompassFragment.calibrationRequested = true;
                getActivity().onBackPressed();
                return false;
            });

            // Uses the activity field, so setActivity must have run before the click.
            findPreference("compass_color").setOnPreferenceClickListener(preference -> {
                y0.h_2.k(activity);
                startActivity(new Intent(activity, ColorPickerActivity.class));
                return true;
            });

            Preference removeAdsButton = findPreference("remove_ads");
            removeAdsButton.setVisible(!y0.h_2.c());
            removeAdsButton.setOnPreferenceClickListener(preference -> {
                y0.h_2.l(activity, "remove_ads");
                return false;
            });
            findPreference("share_app").setOnPreferenceClickListener(preference -> {
                y0.h_2.i(activity);
                return false;
            });

            SwitchPreference useTrueNorthPref = findPreference("use_true_north");
            // The remaining listeners follow one pattern: each accepts the value and may show the
            // offer.
            useTrueNorthPref.setOnPreferenceChangeListener((preference, newValue) -> onUseTrueNorthChanged(useTrueNorthPref, preference, newValue));

            ListPreference addressForm = findPreference("address_form");
            addressForm.setOnPreferenceChangeListener((preference, newValue) -> onAddressFormChanged(preference, newValue));
            ListPreference coordinateForm = findPreference("coordinate_form");
            coordinateForm.setOnPreferenceChangeListener((preference, newValue) -> onCoordinateFormChanged(preference, newValue));
            SwitchPreference accuracyPref = findPreference("accuracy");
            accuracyPref.setOnPreferenceChangeListener((preference, newValue) -> onAccuracyChanged(accuracyPref, preference, newValue));
            ListPreference unitOfAzimuth = findPreference("unit_of_azimuth");
            unitOfAzimuth.setOnPreferenceChangeListener((preference, newValue) -> onUnitOfAzimuthChanged(preference, newValue));
            ListPreference unitOfDistance = findPreference("unit_of_distance");
            unitOfDistance.setOnPreferenceChangeListener((preference, newValue) -> onUnitOfDistanceChanged(preference, newValue));
            ListPreference compassDirections = findPreference("compass_directions");
            compassDirections.setOnPreferenceChangeListener((preference, newValue) -> onCompassDirectionsChanged(preference, newValue));
            CheckBoxPreference keepScreenOn = findPreference("keep_screen_on");
            keepScreenOn.setOnPreferenceChangeListener((preference, newValue) -> onKeepScreenOnChanged(keepScreenOn, preference, newValue));
            CheckBoxPreference finishNavigation = findPreference("finish_navigation");
            finishNavigation.setOnPreferenceChangeListener((preference, newValue) -> onFinishNavigationChanged(finishNavigation, preference, newValue));
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The list view is handed to the activity for inset padding only when it exists.
            RecyclerView recyclerView = getListView();
            if (recyclerView != null) {
                ((PreferencesActivity) getActivity()).recyclerView = recyclerView;
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            Preference removeAdsButton = findPreference("remove_ads");
            // Visibility is recomputed here as well as at creation, so it updates on return from
            // another screen.
            removeAdsButton.setVisible(!y0.h_2.c());
        }

        /**
         * Does nothing when activity is null or not an AppCompatActivity; PreferencesActivity is
         * one.
         */
        private void showPremiumOffer() {
            if (activity instanceof AppCompatActivity) {
                y0.h_2.f((AppCompatActivity)activity);
            }
        }

        /**
         * The offer appears only when cb.isChecked() is false. The change is accepted either way because
         * the method returns true.
         */
        private boolean onShowElevationChanged(final CheckBoxPreference cb, final Preference preference, final Object newValue) {
            if (!cb.isChecked()) {
                showPremiumOffer();
            }
            return true;
        }

        /**
         * Returns true every time, so the new value is stored whether or not the offer appears.
         */
        private boolean onUnitOfElevationChanged(final Preference preference, final Object newValue) {
            showPremiumOffer();
            return true;
        }

        private boolean onUnitOfAzimuthChanged(final Preference preference, final Object newValue) {
            showPremiumOffer();
            return true;
        }

        private boolean onUnitOfDistanceChanged(final Preference preference, final Object newValue) {
            showPremiumOffer();
            return true;
        }

        private boolean onCompassDirectionsChanged(final Preference preference, final Object newValue) {
            showPremiumOffer();
            return true;
        }

        private boolean onKeepScreenOnChanged(final CheckBoxPreference cb, final Preference preference, final Object newValue) {
            // Inside a change listener isChecked still reports the old state, so the offer appears
            // only while the box is being ticked.
            if (!cb.isChecked()) {
                showPremiumOffer();
            }
            return true;
        }

        private boolean onFinishNavigationChanged(final CheckBoxPreference cb, final Preference preference, final Object newValue) {
            if (!cb.isChecked()) {
                showPremiumOffer();
            }
            return true;
        }

        /**
         * isChecked still reports the old state here, so the offer appears only when the switch is
         * being turned on.
         */
        private boolean onUseTrueNorthChanged(final SwitchPreference switchPreference, final Preference preference, final Object newValue) {
            if (!switchPreference.isChecked()) {
                showPremiumOffer();
            }
            return true;
        }

        private boolean onAddressFormChanged(final Preference preference, final Object newValue) {
            showPremiumOffer();
            return true;
        }

        private boolean onCoordinateFormChanged(final Preference preference, final Object newValue) {
            showPremiumOffer();
            return true;
        }

        private boolean onAccuracyChanged(final SwitchPreference switchPreference, final Preference preference, final Object newValue) {
            if (!switchPreference.isChecked()) {
                showPremiumOffer();
            }
            return true;
        }

        /**
         * Supplied by PreferencesActivity.onCreate; showPremiumOffer and the click listeners read
         * it.
         */
        private Activity activity;

        public void setActivity(final Activity activity) {
            this.activity = activity;
        }
    }

    /**
     * The left, top and right insets pad the content view. The bottom inset goes to the list's
     * padding with clipToPadding off, so items scroll behind the navigation bar and the last item
     * can still scroll clear of it. The insets are returned unconsumed.
     */
    private WindowInsets applyWindowInsets(View v, WindowInsets inset) {
        recyclerView.setClipToPadding(false);
        v.setPadding(inset.getSystemWindowInsetLeft(), inset.getSystemWindowInsetTop(), inset.getSystemWindowInsetRight(), v.getPaddingBottom());
        recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), inset.getSystemWindowInsetBottom());
        recyclerView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        return inset;
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap; a drawable without an
     * intrinsic size reports -1, and createBitmap throws on that.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);

        return bitmap;
    }
}
