/*
 * Hosts a two-page ViewPager (compass page 0, level page 1) with tab views whose alpha shows the
 * selected page, and routes menu actions, shortcuts and activity results to the compass fragment.
 * onCreate themes the activity, sets the task description, registers the navigation and level
 * dynamic shortcuts, and reuses or creates the two fragments. onStart hands any pending shortcut
 * action to handleShortcut. A preferences listener is registered in onCreate and removed in
 * onDestroy. A compass color change syncs the theme to a wearable, swaps the enabled launcher
 * alias and restarts the app in a fresh task.
 */
package apps.r.compass;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import helper.LocationHelper;
import helper.ReviewHelper;
import location.LocationUpdate;
import location.LocationUpdateListener;

import java.util.Arrays;
import java.util.Objects;

/**
 * The main activity for the app. This Activity is responsible for displaying
 * all the swipe tabs (Compass, Level etc.) and providing the main container for
 * the compass.
 *
 */

public class CompassActivity extends AppCompatActivity 
							 implements SharedPreferences.OnSharedPreferenceChangeListener, LocationUpdateListener {
	/**
	 * Set in onCreate; most methods here use it, so they must not run before onCreate.
	 */
	private CustomViewPager viewPager;
	/**
	 * Both fragments are either created fresh or looked up by their saved tags in onCreate, and
	 * the pager adapter returns these same instances.
	 */
	CompassFragment compassFragment;
	CompassController levelFragment;
	/**
	 * Updated by onPageSelected; 0 is the compass page and 1 the level page.
	 */
	int currentPage = 0;

	// Location services optimisation and handling settings.
	private MenuItem sensorMenuItem;
	/**
	 * Carried across recreation through onSaveInstanceState and restored in onCreate.
	 */
	boolean askForLocationServices = true;
	private LocationHelper locationHelper;

	// Google Wear bits.
	private DataClient dataClient;
	/**
	 * The selected page's tab is drawn at alpha 1 and the other at 0.5.
	 */
	private View compassTab;
	private View levelTab;

	/**
	 * The view argument is unused; it is only there so the method fits View.OnClickListener as a
	 * method reference.
	 */
	private void showCompassPage(View view) {
		viewPager.setCurrentItem(0);
	}

	private void showLevelPage(View view) {
		viewPager.setCurrentItem(1);
	}

	/**
	 * Called after the location helper has finished requesting system location services.
	 */

	private void onLocationServicesResult(boolean value) {
		// Forwards the outcome of the location services request to the compass fragment.
		compassFragment.onGpsStateChanged(value);
	}

	private void selectCompassPage() {
		viewPager.setCurrentItem(0);
	}

	/**
	 * DONT_KILL_APP keeps the process alive while the component state changes. An
	 * IllegalArgumentException is logged and swallowed, so the caller goes on.
	 */
	private void setComponentEnabled(ComponentName component, boolean enabled) {
		try {
			getPackageManager().setComponentEnabledSetting(
					component,
					enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP
			);
		} catch (IllegalArgumentException ex) {
			Log.e("Compass", String.format("Failed to %s component %s", enabled ? "enable" : "disable", component), ex);
		}
	}

	/**
	 * Puts the theme number as an int into the data item at the wearable config path, where
	 * connected wearable nodes can read it.
	 */
	private void syncThemeToWear(int theme) {
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create(AppConstants.WEARABLE_CHANGE_THEME_PATH);
		putDataMapReq.getDataMap().putInt(AppConstants.WEARABLE_THEME_KEY, theme);
		PutDataRequest request = putDataMapReq.asPutDataRequest();
		dataClient.putDataItem(request);
	}

	/**
	 * Order matters here. getAliasComponent reads the saved alias name, so the first call disables
	 * the old alias and, after saveAlias, the later calls enable and launch the new one.
	 */
	private void restartWithTheme(int theme) {
		syncThemeToWear(theme);
		setComponentEnabled(getAliasComponent(), false);
		ColorResolver.saveTheme(this, ColorResolver.getThemeForColor(theme));
		ColorResolver.saveAlias(this, ColorResolver.getAliasForColor(theme));
		setComponentEnabled(getAliasComponent(), true);
		Intent intent = new Intent();
		intent.setComponent(getAliasComponent());
		// NEW_TASK with CLEAR_TASK removes every activity in the current task. With no transition
		// and finish(), the app reappears under the new alias and theme.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * Keys off App.pendingAction, not the intent's own action, and clears it so that a shortcut
	 * is handled once. Each handled case nulls the intent's action.
	 */
	private void handleShortcut(Intent intent) {
		String shortcutId = App.pendingAction;
		if (shortcutId == null) return;
		App.pendingAction = null;
		// An unknown id does nothing, but pendingAction has already been cleared.
		switch(shortcutId) {
			case "apps.r.compass.NAVIGATION": {
				intent.setAction(null);
				viewPager.setCurrentItem(0);
				PageListSheet navigationSheet = new PageListSheet();
				navigationSheet.show(getSupportFragmentManager(), navigationSheet.getTag());
				break;
			}
			case "apps.r.compass.LEVEL": {
				intent.setAction(null);
				viewPager.setCurrentItem(1);
				compassTab.setAlpha(0.5f);
				levelTab.setAlpha(1f);
				break;
			}
			case "apps.r.compass.SAVE_LOCATION": {
				intent.setAction(null);
				viewPager.setCurrentItem(0);
				String preselectedValue = App.pendingExtra;
				// A "coordinates" or "current_location" extra opens the matching dialog after a
				// 250 ms delay. Any other non-empty extra becomes the sheet's message, cut to 50
				// characters, so a 120-character extra shows only its first 50.
				if(preselectedValue != null && preselectedValue.equals("coordinates")) {
					new Handler().postDelayed(this::saveCoordinates, 250);
				} else if(preselectedValue != null && preselectedValue.equals("current_location")) {
					new Handler().postDelayed(this::saveCurrentLocation, 250);
				} else {
					OptionsSheet saveLocationSheet = new OptionsSheet();
					saveLocationSheet.show(getSupportFragmentManager(),
										  saveLocationSheet.getTag());
					if(preselectedValue != null && !preselectedValue.isEmpty())
						saveLocationSheet.setMessage(preselectedValue.substring(0, Math.min(preselectedValue.length(), 50)));
				}
			}
			break;
		}
	}

	private Bitmap drawableToBitmap(Drawable drawable) {
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Returns the theme's action bar height in pixels, or 0 when the attribute can't be resolved.
	 */
	private int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		return 0;
	}

	private ComponentName getAliasComponent() {
		// Builds the activity alias name from the package prefix and the alias ColorResolver has
		// stored.
		return new ComponentName(getPackageName(), "apps.r.compass." + ColorResolver.getAliasName(this));
	}

	/**
	 * Hands every result straight to the compass fragment without calling super; the lint
	 * suppression covers that missing super call.
	 */
	@SuppressLint("MissingSuperCall")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		compassFragment.onActivityResult(requestCode, resultCode, data);
	}

    private void saveCoordinates() {
        compassFragment.showEnterCoordinatesDialog(false, null);
    }

    private void saveCurrentLocation() {
        compassFragment.showCoordinateDialog(false, 0.0, 0.0, null);
    }

    private WindowInsets applyWindowInsets(View bottomNavView, WindowInsets insets) {
        // The top padding subtracts the action bar height from the top inset. For example, an 80
        // px inset with a 56 px action bar gives 24 px. The other sides take the raw insets.
        bottomNavView.setPadding(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop() - getActionBarHeight(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom()
        );
        return insets;
    }

    /**
     * Selects the compass page if the user isn't already using the compass.
     */
    void resetPageIfNeeded() {
        if (currentPage == 0) { return; }
        // Posted rather than called directly, so the page switch runs after the current message
        // finishes.
        new Handler().post(this::selectCompassPage);
    }

    @Override
    public void onLocationUpdate(LocationUpdate location) {
        // Location services are requested only once per LocationHelper. The result goes to
        // compassFragment through onLocationServicesResult.
        if(!locationHelper.hasRequested()) locationHelper.requestLocationServices(this::onLocationServicesResult);
    }

    @Override
	public void onBackPressed() {
    	// On the compass page, back exits only if ReviewHelper.canExit allows it. On the level
    	// page (1), back moves to page 0 instead of leaving.
    	if(viewPager.getCurrentItem() == 0) {
    		if(ReviewHelper.canExit(this)) super.onBackPressed();
		} else {
			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both fragments re-measure after a rotation or other configuration change that this
		// activity handles itself.
		compassFragment.refreshRotation();
		levelFragment.refreshLayout();
	}

	/**
	 * Called when the CompassActivity is opened. Sets up the color theme, the task
	 * description, the app shortcuts and the swipe views (compass, level) with their tabs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied after super.onCreate but before setContentView, so the inflated
		// layout uses it.
		setTheme(ColorResolver.getMainTheme(this));

		TypedValue typedValue = new TypedValue();
		getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
		int colorPrimary = typedValue.data;
		getTheme().resolveAttribute(R.attr.iconLauncher, typedValue, true);
		int icon = typedValue.resourceId;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			setTaskDescription(TaskDescriptions.create(getString(R.string.app_name), icon, colorPrimary));
		}
		else {
			String title = getString(R.string.app_name);
			Bitmap iconBmp = drawableToBitmap(Objects.requireNonNull(ContextCompat.getDrawable(this, icon)));
			ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(title, iconBmp, colorPrimary);
			setTaskDescription(taskDescription);
		}
		setContentView(R.layout.activity_calibration);

		// On recreation, the saved tags find the fragments the FragmentManager restored, so the
		// adapter hands the pager the instances it already holds rather than duplicates.
		if(savedInstanceState == null) {
			compassFragment = new CompassFragment();
			levelFragment = new CompassController();
		} else {
			askForLocationServices = savedInstanceState.getBoolean("ask_for_location_services");
			FragmentManager fragmentManager = getSupportFragmentManager();
			compassFragment = (CompassFragment) fragmentManager.findFragmentByTag(savedInstanceState.getString("compass_fragment"));
			levelFragment   = (CompassController) fragmentManager.findFragmentByTag(savedInstanceState.getString("level_fragment"));
		}

		String[] desiredServices = LocationHelper.getPermissions();
		locationHelper = new LocationHelper(this, desiredServices);

		// Register the dynamic shortcuts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Both icons default to the resource resolved from iconLauncher. They are replaced,
			// and a target StartActivity class is picked, only for the three theme names listed.
			// Any other theme leaves classToClickOn null.
			int icon_navigate_res = typedValue.resourceId;
			int icon_level_res = typedValue.resourceId;
			Class<?> classToClickOn = null;
			switch (ColorResolver.getThemeName(this)) {
				case "Theme.Grey":
					icon_navigate_res = R.mipmap.launcher_compass_grey;
					icon_level_res = R.mipmap.launcher_level_grey;
					classToClickOn = StartActivity.Grey.class;
					break;
				case "Theme.Charcoal":
					icon_navigate_res = R.mipmap.launcher_compass_charcoal;
					icon_level_res = R.mipmap.launcher_level_charcoal;
					classToClickOn = StartActivity.Charcoal.class;
					break;
				case "Theme.Black":
					icon_navigate_res = R.mipmap.launcher_compass_black;
					icon_level_res = R.mipmap.launcher_level_black;
					classToClickOn = StartActivity.Black.class;
					break;
			}
			ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
			// The shortcut actions are the same strings that handleShortcut switches on. The
			// "navigation" and "level" ids make setDynamicShortcuts replace the previous pair
			// rather than add to it.
			ShortcutInfo navigate = new ShortcutInfo.Builder(this, "navigation")
					.setShortLabel(getString(R.string.menu_select_page))
					.setIcon(Icon.createWithResource(this, icon_navigate_res))
					.setIntent(new Intent("apps.r.compass.NAVIGATION", Uri.EMPTY, this, classToClickOn)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
							.putExtra("name", "name")
							.putExtra("shortcut", true))
					.build();
			ShortcutInfo level = new ShortcutInfo.Builder(this, "level")
					.setShortLabel(getString(R.string.page_title_level))
					.setIcon(Icon.createWithResource(this, icon_level_res))
					.setIntent(new Intent("apps.r.compass.LEVEL", Uri.EMPTY, this, classToClickOn)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
							.putExtra("shortcut", true))
					.build();
			if (shortcutManager != null) {
				shortcutManager.setDynamicShortcuts(Arrays.asList(navigate, level));
			}
		}
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

		viewPager = findViewById(R.id.ca_viewpager);
		FragmentManager fm = getSupportFragmentManager();
		// With this behavior, only the visible page's fragment reaches the resumed state; the
		// other page stays started.
		CompassPagerAdapter compassPagerAdapter = new CompassPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		viewPager.setAdapter(compassPagerAdapter);

        findViewById(R.id.bnd_navigation_host).setOnApplyWindowInsetsListener(this::applyWindowInsets);

		compassTab = findViewById(R.id.view_compass);
		levelTab = findViewById(R.id.view_level);

		// Page 0 is shown first, so the compass tab starts at full alpha and the level tab dimmed.
		viewPager.setPagingEnabled(true);
		compassTab.setAlpha(1f);
		levelTab.setAlpha(0.5f);

		compassTab.setOnClickListener(this::showCompassPage);
		levelTab.setOnClickListener(this::showLevelPage);

		// Google wearables stuff.
		dataClient = Wearable.getDataClient(this);
		// Registered for the activity's lifetime and removed in onDestroy, so theme and color
		// changes made on other screens reach this listener.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

		// Used to fire callbacks when scrolling between compass and level page.
		// (i.e. to cause the setAlpha(1f/0.5f) calls and call the ReviewHelper)
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				if (position == 1) {
					compassTab.setAlpha(0.5f);
					levelTab.setAlpha(1f);
				} else {
					compassTab.setAlpha(1f);
					levelTab.setAlpha(0.5f);
				}
				ReviewHelper.onPageChanged(CompassActivity.this);
			}
		});
	}

	/**
	 * This method inflates the different menu options as necessary.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		// Calibrate and close_app are mutually exclusive, chosen by whether compassFragment has a
		// target.
		boolean navigating = compassFragment.hasTarget();

		// With a target set, only calibrate is visible; without one, only close_app.
		menu.findItem(R.id.action_close_app).setVisible(!navigating);
		menu.findItem(R.id.action_calibrate).setVisible(navigating);

		sensorMenuItem = menu.findItem(R.id.action_sensor);
		sensorMenuItem.setVisible(!ReviewHelper.isSensorOptionHidden());

		return true;
	}

	/**
	 * Logic for what happens when the user presses a menu option.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The sensor item opens sensor info and then falls through to the superclass result.
		// Calibrate clears the target and returns false.
		if (id == R.id.action_sensor) {
			ReviewHelper.openSensorInfo(this, "main");
		} else if (id == R.id.action_settings) {
			ReviewHelper.onLeaveScreen(this);
			Intent intent = new Intent(this, PreferencesActivity.class);
			startActivity(intent);
			return true;
		}
		else if (id == R.id.action_save_location) {
			OptionsSheet saveLocationSheet = new OptionsSheet();
			saveLocationSheet.show(getSupportFragmentManager(), saveLocationSheet.getTag());
			return true;
		}
		else if (id == R.id.action_close_app) {
			PageListSheet navigationSheet = new PageListSheet();
			navigationSheet.show(getSupportFragmentManager(), navigationSheet.getTag());
			return true;
		}
		else if (id == R.id.action_calibrate) {
			ReviewHelper.onCalibrate(this);
			compassFragment.clearTarget();
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Null until onCreateOptionsMenu has run. Re-checked on resume because the sensor option
		// can become hidden while another screen is open.
		if(sensorMenuItem != null) {
			sensorMenuItem.setVisible(!ReviewHelper.isSensorOptionHidden());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("ask_for_location_services", askForLocationServices);
		// Fragment tags are saved so onCreate can look up the same fragments after recreation.
		if(compassFragment != null) outState.putString("compass_fragment", compassFragment.getTag());
		if(levelFragment != null) outState.putString("level_fragment", levelFragment.getTag());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equals(AppConstants.PREF_KEY_THEME)) {
			// A theme change recreates this activity only on API 23 and below.
			if(Build.VERSION.SDK_INT <= 23) recreate();
		}
		if(key.equals(AppConstants.PREF_KEY_COMPASS_COLOR)) {
			// The stored string, "1", "2" or "3" as written by the color picker, is parsed into
			// the theme number that restartWithTheme syncs and saves.
			restartWithTheme(Integer.parseInt(sharedPreferences.getString(AppConstants.PREF_KEY_COMPASS_COLOR, "1")));
		}
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, so a destroyed activity no longer receives
		// preference changes.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs on every return to the foreground; handleShortcut acts once per shortcut.
		handleShortcut(getIntent());
	}

    /**
     * Required for support of swipe views.
     */
    private class CompassPagerAdapter extends FragmentPagerAdapter {
    	CompassPagerAdapter(FragmentManager fm, int type) {
    		super(fm, type);
    	}

    	@Override
		public int getCount() {
			// Fixed at two pages; getItem's index mapping depends on this count.
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
    		// Position 1 is the level fragment; every other position returns the compass fragment.
    		if(position == 1) return levelFragment;
			return compassFragment;
		}
    }

    /**
     * Returns the page last reported by onPageSelected, or 0 if no page change has happened yet.
     */
    public int getCurrentPage() {
		return this.currentPage;
	}
}
