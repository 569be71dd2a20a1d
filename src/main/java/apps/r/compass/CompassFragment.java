/*
 * Combines heading from CompassSensors, locations from the fused location client and altitude from
 * NMEA sentences into one screen of heading, coordinates, address, elevation and distance to a
 * target. onCreateView builds the views and reads preferences, onStart starts the sensors,
 * onResume checks location settings and on success requests updates, and onStop stops them all.
 * Each new location redraws the coordinate rows, starts a reverse geocode on a one-off executor
 * that posts its result back to the main thread, and turns the target needle. Dialogs turn typed
 * coordinates or place names into a target or a saved page.
 */
package apps.r.compass;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.icu.util.LocaleData;
import android.icu.util.ULocale;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import apps.r.compass.view.SizeAwareTextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.coords.MGRSCoord;
import gov.nasa.worldwind.geom.coords.UPSCoord;
import gov.nasa.worldwind.geom.coords.UTMCoord;
import location.LatLonFormatter;
import utils.PermissionChecker;
import helper.ReviewHelper;
import utils.UnitFormatter;
import utils.UnitFormatter.UnitType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives every callback itself: sensor orientation and accuracy, location changes, dial-size
 * changes and preference changes. The three Google API client connection callbacks have empty
 * bodies.
 */
public class CompassFragment extends Fragment implements CompassSensors.OrientationListener, CompassSensors.AccuracyListener, GpsSensor.LocationListener, CompassView.DegreeListener, ActivityCompat.OnRequestPermissionsResultCallback, SharedPreferences.OnSharedPreferenceChangeListener, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Static, so the value is shared by all instances of this class and outlives any one of them.
     * While true, onStart opens the calibration view and onAccuracyChanged keeps showing it even
     * at accuracy steps of 2 or more. onCalibrateClicked and onCalibrationUpdate set it back to
     * false.
     */
    static boolean calibrationRequested;
    /**
     * Created in onCreateView. startLocationUpdates and stopLocationUpdates pass the same callback
     * object, which is what lets removeLocationUpdates find the registration to drop.
     */
    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * True between showCalibration and hideCalibration. onStart and onAccuracyChanged branch on it
     * to decide whether to open or close the calibration view.
     */
    private boolean calibrationVisible;
    private boolean useTrueNorth;
    /**
     * Set by setTarget and cleared by clearTarget. onLocationChanged only recomputes distance and
     * bearing while it is true, and updateDistanceText writes no text without it.
     */
    private boolean hasTarget;
    /**
     * Starts at 3, above the threshold of 2, so onCalibrationUpdate does not treat the compass as
     * uncalibrated before the first accuracy report arrives.
     */
    private int lastCalibrationStep = 3;
    private Location currentLocation;
    private CompassView compassView;
    private CompassCalibrationView calibrationView;
    private CompassSensors compassSensors;
    private TextView statusText;
    private TextView distanceText;
    private MaterialButton retryButton;
    /**
     * Target position in degrees, written by setTarget and read by updateDistanceAndBearing.
     */
    private double targetLongitude;
    private double targetLatitude;
    /**
     * Metres from Location.distanceTo; it is converted to the display unit only when the text is
     * built.
     */
    private float distanceToTarget;
    private String distanceUnit;
    private String elevationUnit;
    private Vibrator vibrator;
    private GpsSensor gpsSensor;
    private PageDatabase pageDatabase;
    private CompassActivity compassActivity;
    /**
     * Overwritten in onCreateView from the show_elevation preference, whose default is false, so
     * this initial true only holds until the views are built.
     */
    private boolean showElevation = true;
    private AppCompatTextView addressView;
    private SizeAwareTextView latitudeView;
    private SizeAwareTextView longitudeView;
    private SizeAwareTextView elevationView;
    private String northLabel;
    private String southLabel;
    private String eastLabel;
    private String westLabel;
    /**
     * Address display mode from the address_form preference: "2" shows coordinates plus the
     * nearest named place, "3" a city line, "4" hides the address, and any other value shows the
     * full first address line.
     */
    private String addressForm;
    /**
     * Coordinate display mode: "1" degrees, minutes and seconds, "2" degrees and decimal minutes,
     * "3" decimal degrees, "4" UTM or UPS, "5" MGRS. Modes 4 and 5 produce one string, so the
     * longitude row is hidden for them.
     */
    private String coordinateForm;
    private boolean useMils;
    private boolean autoUnits;
    /**
     * Latest heading and direction label from onOrientationChanged. The share action and a tap on
     * the dial read them.
     */
    private int headingDegrees = 0;
    private String headingLabel = "";
    /**
     * Texts as last shown. The share action and the address long press reuse them without reading
     * the views.
     */
    private String addressText = "";
    private String latitudeText = "";
    private String longitudeText = "";
    /**
     * First address line of the last successful reverse geocode. showCoordinateDialog offers it,
     * truncated, as the default page name.
     */
    private String addressFull = "";
    private OnNmeaMessageListener nmeaListener;
    private LocationManager locationManager;
    /**
     * From the finish_navigation preference. When true, coming within 3 m of the target clears it.
     */
    private boolean finishOnArrival;
    private boolean decimalDistance = false;
    /**
     * Calibration status text state: 1 is the initial prompt, 2 is spin again, 3 is finished.
     * hideCalibration resets it to 1.
     */
    private int viewState = 1;
    /**
     * Set when the user closes a calibration view they did not request, so low accuracy does not
     * reopen it at once. onStart clears it again.
     */
    private boolean suppressCalibrationPrompt = false;
    /**
     * Set by a long press on the dial so that onCompassClick drops the click that follows on
     * release.
     */
    private boolean ignoreNextClick = false;
    /**
     * Whether distances use the small unit; toggleDistanceUnit flips it. unitsLocked, set when the
     * user taps the distance, stops updateDistanceText from choosing the unit automatically until
     * the distance unit preference changes.
     */
    private boolean useSmallUnits = true;
    private boolean unitsLocked = false;
    /**
     * Only read in address mode "2". When true, applyAddressResult leaves the plain coordinate
     * text in place of the nearest named place.
     */
    private boolean addressToggled = false;

    /**
     * Fed by onTouch from the two coordinate rows. A double tap cycles the coordinate format, a
     * long press copies the current location, and a confirmed single tap opens it in a map app.
     */
    private final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String preferenceValue = preferences.getString("coordinate_form", "1");
            // The stored value is incremented and wrapped after 5, so "5" becomes 6 and then 1.
            // Writing the preference triggers onSharedPreferenceChanged, which redraws the rows in
            // the new format.
            int newCoordinateForm = (Integer.parseInt(Objects.requireNonNull(preferenceValue)) + 1);
            if (newCoordinateForm == 6) {
                newCoordinateForm = 1;
            }
            preferences.edit().putString("coordinate_form", String.valueOf(newCoordinateForm)).apply();

            return super.onDoubleTap(event);
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (currentLocation != null) {
                // Locale.US keeps a dot as the decimal separator whatever the device locale.
                // Nothing is copied before the first location arrives.
                copyToClipboard(getString(R.string.clipboard_coords_label), String.format(Locale.US, "%.5f, %.5f", currentLocation.getLatitude(), currentLocation.getLongitude()), getString(R.string.message_coords));
            }
            super.onLongPress(event);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (currentLocation == null) {
                return super.onSingleTapConfirmed(event);
            }
            // Builds a geo:lat,lon URI. The intent is only started when some installed app can
            // resolve it, so a device without a map app does nothing.
            Uri location = Uri.parse("geo:" + currentLocation.getLatitude() + "," + currentLocation.getLongitude());
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
            if (mapIntent.resolveActivity(compassActivity.getPackageManager()) != null)
                startActivity(mapIntent);

            return super.onSingleTapConfirmed(event);
        }

    });

    /**
     * Shared cancel handler for the dialogs built in this class.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * A name must contain at least one digit or cased letter, since hasNoLetterOrDigit is true
     * only when it has none. If an error is showing, the press just clears it. The untrimmed text
     * is what gets geocoded.
     */
    private void validateAndSaveName(EditText name, AlertDialog dialog, boolean isTarget, View v) {
        final String trimmed = name.getText().toString().trim();
        if (!trimmed.isEmpty() && !hasNoLetterOrDigit(trimmed)) {
            if (name.getError() != null) {
                name.setError(null);
            } else {
                dialog.dismiss();
                // forwardGeocode then runs on a background thread. With isTarget true its result
                // becomes the target; otherwise it is saved as a page under the typed name.
                startGeocode(this, name.getText().toString(), isTarget);
            }
        } else {
            name.setError(getString(R.string.message_name_not_valid));
        }
    }

    /**
     * Copy button handler in the page info dialog. The text has the same five-decimal form as the
     * long-press copy on the coordinate rows.
     */
    private void copyCoordinates(PageItem page, AlertDialog dialog, View v) {
        copyToClipboard(getString(R.string.clipboard_coords_label), String.format(Locale.US, "%.5f, %.5f", page.getLatitude(), page.getLongitude()), getString(R.string.message_coords));
        dialog.dismiss();
    }

    /**
     * Map button handler in the page info dialog: it opens the map intent, then closes the dialog.
     */
    private void launchAndDismiss(Intent mapIntent, AlertDialog dialog, View v) {
        startActivity(mapIntent);
        dialog.dismiss();
    }

    /**
     * Retry button handler while the calibration view is open. If calibration opened on its own
     * because of low accuracy, suppressCalibrationPrompt stops onAccuracyChanged from reopening it
     * until the next onStart. A requested calibration is simply marked done.
     */
    private void onCalibrateClicked(View view) {
        if (!calibrationRequested)
            suppressCalibrationPrompt = true;
        calibrationRequested = false;
        hideCalibration();
        // Short duration, no action, and the GPS-disabled icon in the action slot.
        showSnackbar(getString(R.string.calibration_restart), Snackbar.LENGTH_SHORT, -1, 1);
    }

    /**
     * Needs currentLocation. With no location yet, bearingTo throws a NullPointerException, which
     * setTarget catches. onLocationChanged calls this on each new location while a target is set.
     */
    private void updateDistanceAndBearing() {
        Location targetLocation = new Location("");
        targetLocation.setLatitude(targetLatitude);
        targetLocation.setLongitude(targetLongitude);
        // bearingTo gives a bearing from true north. In magnetic mode the declination is
        // subtracted so the needle matches a magnetic dial; for example, a true bearing of 90°
        // with a declination of 10° sets the needle to 80°.
        float bearingToTarget = useTrueNorth ? currentLocation.bearingTo(targetLocation) : currentLocation.bearingTo(targetLocation) - getDeclination();
        compassView.animateNeedle(bearingToTarget);

        // Arrival is tested on the rounded distance: 3.4 m rounds to 3 and ends navigation, while
        // 3.6 m rounds to 4 and does not. With finishOnArrival false the distance is simply shown.
        if (finishOnArrival && Math.round(currentLocation.distanceTo(targetLocation)) <= 3) {
            clearTarget();
            requireActivity().invalidateOptionsMenu();
            // Vibrates for 150 ms, then shows the arrival message with the GPS-signal icon.
            vibrator.vibrate(150);
            showSnackbar(getString(R.string.message_arrived), Snackbar.LENGTH_LONG, -1, 0);
        } else {
            // Stored in metres; updateDistanceText converts and formats it.
            distanceToTarget = currentLocation.distanceTo(targetLocation);
            updateDistanceText();
        }
    }

    /**
     * Called when the location callback reports location as available. It re-runs the settings
     * check, which on success starts location updates, then shows the location message and resets
     * the navigation slice data.
     */
    private void requestLocationSettings() {
        checkLocationSettings();
        showSnackbar(getString(R.string.message_location_required), -1, -1, -1);
        NavigationSliceProvider.resetData(requireActivity());
    }

    /**
     * Tap on the address row. In mode "2" it flips between the nearest named place and plain
     * coordinates and re-runs the lookup; in other modes it goes through checkInternet.
     */
    private void onAddressAction() {
        if ("2".equals(addressForm)) {
            // Before the first fix there is no text to switch.
            if (currentLocation == null) return;
            addressToggled = !addressToggled;
            reloadAddress(this, currentLocation);
        } else {
            checkInternet(true);
        }
    }

    private void resetLocation() {
        // Lets the next failing settings check show the system resolution dialog again.
        compassActivity.askForLocationServices = true;
        // Declination, target and location are all dropped, so nothing keeps pointing at a stale
        // position while no location is available.
        if (compassSensors != null)
            compassSensors.setDeclination(0.0f);
        clearTarget();
        currentLocation = null;
        // The placeholders go to both the cached texts and the views. Sharing before the next
        // location therefore sends the placeholder, not old coordinates.
        latitudeText = "−−−−";
        latitudeView.setText("−−−−");
        longitudeText = "−−−−";
        longitudeView.setText("−−−−");
        elevationView.setText("");
        // Mode "4" keeps the address row blank and other modes show a dash placeholder, the same
        // values used by onStart and applyAddressResult.
        if ("4".equals(addressForm)) {
            addressText = "";
        } else {
            addressText = "―";
        }
        addressView.setText(addressText);
        // No action, with the GPS-disabled icon.
        showSnackbar(getString(R.string.message_locating), -1, 1, -1);
        NavigationSliceProvider.resetData(requireActivity());
    }

    /**
     * Only creates the listener; startLocationUpdates registers it. A listener created after
     * updates have started is therefore first registered on the next startLocationUpdates call.
     */
    private void setupNmeaListener() {
        nmeaListener = (message, timestamp) -> onNmeaMessage(message, timestamp);
    }

    /**
     * Called after the user accepts the location settings dialog and from onStart. Mode "2" skips
     * the check. Otherwise a missing location permission brings a snackbar whose action, on API 29
     * and above, goes through onConnectClicked.
     */
    private void checkLocationPermission() {
        if ("2".equals(addressForm)) {
            return;
        }
        if (!PermissionChecker.hasLocationPermission(compassActivity)) {
            showSnackbar(getString(R.string.message_address_location_required), Snackbar.LENGTH_LONG, 2, -1);
        }
    }

    /**
     * True for an empty string, since the loop never runs. Letters without case, such as CJK
     * ideographs, are not counted, so a name made only of them is treated as having no letter or
     * digit. "---" gives true and "A1" gives false.
     */
    private boolean hasNoLetterOrDigit(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isDigit(c) || Character.isUpperCase(c) || Character.isLowerCase(c))
                return false;
        }
        return true;
    }

    /**
     * Only called on API 28 and above. Any measurement system other than SI or UK counts as
     * imperial and selects "2"; the others select "1". Keys already present are left alone, so a
     * choice the user has made is kept.
     */
    private void initDefaultUnits(SharedPreferences preferences) {
        LocaleData.MeasurementSystem metric = LocaleData.getMeasurementSystem(ULocale.getDefault());
        boolean isImperial = metric != LocaleData.MeasurementSystem.SI && metric != LocaleData.MeasurementSystem.UK;
        SharedPreferences.Editor edit = preferences.edit();
        if (!preferences.contains("unit_of_distance")) {
            edit.putString("unit_of_distance", isImperial ? "2" : "1");
        }
        if (!preferences.contains("unit_of_elevation")) {
            edit.putString("unit_of_elevation", isImperial ? "2" : "1");
        }
        edit.apply();
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline and truncates. For example, 12 dp at 480 dpi
     * gives 36 px, and at 420 dpi gives 31.5, which truncates to 31.
     */
    private static int dpToPx(float dp, Context context) {
        float px = dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return (int) px;
    }

    /**
     * Puts plain text on the clipboard under the given label, then confirms with a short toast.
     */
    private void copyToClipboard(String label, String text, String message) {
        ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Pushes the current declination to the sensors. Before the first location, getDeclination
     * returns 0.
     */
    private void updateDeclination() {
        if (compassSensors != null)
            compassSensors.setDeclination(getDeclination());
    }

    /**
     * length is a Snackbar duration constant or a time in milliseconds; LENGTH_SHORT is -1, so
     * callers passing -1 get a short bar. actionType 0 opens app settings, 1 re-checks location
     * settings, and 2 opens the connectivity path on API 29 and above only; any other value adds
     * no action. iconType -1 shows no icon, and 0, 1 and 2 pick the GPS, GPS-disabled and
     * no-internet icons.
     */
    private void showSnackbar(String message, @Snackbar.Duration int length, int actionType, int iconType) {
        Snackbar snackbar = Snackbar.make(requireActivity().findViewById(R.id.coordinator_layout), message, length);
        View bar = snackbar.getView();
        bar.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.snackbar));
        snackbar.setBackgroundTint(ColorResolver.getSnackbarColor(getActivity()));
        snackbar.setTextColor(Color.WHITE);
        snackbar.setActionTextColor(ContextCompat.getColor(requireActivity(), R.color.accent));
        if (actionType == 0) {
            snackbar.setAction(getString(R.string.info_hint_action), this::openAppSettings);
        } else if (actionType == 1) {
            snackbar.setAction(getString(R.string.info_hint_action), this::onEnableLocationClicked);
        } else if (actionType == 2 && Build.VERSION.SDK_INT >= 29) {
            snackbar.setAction(getString(R.string.info_hint_action), this::onConnectClicked);
        }

        // An icon replaces any action set above, because setAction is called again and the same
        // action view is reused to carry the icon.
        if (iconType != -1) {
            // The single space matters: Snackbar hides its action view when the action text is
            // empty, so an empty string would leave no view to carry the icon. The text is cleared
            // right after.
            snackbar.setAction(" ", CompassFragment::onNoOp);
            TextView snackbarTextView = bar.findViewById(R.id.snackbar_action);
            snackbarTextView.setText("");
            snackbarTextView.setClickable(false);
            int iconRef = 0;
            switch (iconType) {
                case 0:
                    iconRef = R.drawable.ic_gps_signal;
                    break;
                case 1:
                    iconRef = R.drawable.ic_gps_disabled;
                    break;
                case 2:
                    iconRef = R.drawable.ic_no_internet;
                    break;
            }
            // Draws the icon at the start of the now empty, non-clickable action view.
            snackbarTextView.setCompoundDrawablesWithIntrinsicBounds(iconRef, 0, 0, 0);
        }
        snackbar.show();
    }

    /**
     * Keeps at most 50 characters. Longer text is cut to 49, trailing spaces and commas are
     * stripped, and an ellipsis is added. For example, a 60-character address whose 48th and 49th
     * characters are ", " comes back as its first 47 characters plus "…", 48 in all. The 50
     * matches the length filter on the page name field in showCoordinateDialog.
     */
    private String truncateName(String address) {
        // 50 is the maximum length
        String s = address;
        if (s.length() <= 50) {
            return s;
        }
        s = s.substring(0, 49);
        int i = s.length() - 1;
        while (s.charAt(i) == ' ' || s.charAt(i) == ',') {
            s = s.substring(0, i);
            i--;
        }
        return s + "…";
    }

    /**
     * Mode "2" does nothing, and neither does a call with location permission granted. Without the
     * permission, API 29 and above opens the system internet connectivity panel; below 29, only a
     * call with internet true shows the location-required snackbar.
     */
    private void checkInternet(boolean internet) {
        if ("2".equals(addressForm)) {
            return;
        }
        if (!PermissionChecker.hasLocationPermission(compassActivity)) {
            if (Build.VERSION.SDK_INT >= 29) {
                startActivity(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY));
            } else if (internet) {
                showSnackbar(getString(R.string.message_address_location_required), Snackbar.LENGTH_LONG, 2, -1);
            }
        }
    }

    /**
     * Tries the patterns in order and returns the first capture that matches, or null if none do.
     * Both patterns read GGA sentences, the only ones onNmeaMessage hands on; the first takes the
     * altitude field from any talker ID. The result is a raw number string that onNmeaMessage
     * parses.
     */
    private String extractAltitude(String message) {
        String regEx1 = "\\$..GGA,[^,]*,[^,]*,[^,]*,[^,]*,[^,]*,[^,]*,[^,]*,[^,]*,([+-]?\\d+(.\\d+)?),[^,]*,[^,]*,[^,]*,[^,]*,[^,]*$";
        String regEx2 = "\\$GPGGA,[^,]*,[^,]*,[^,]*,[^,]*,[^,]*,[^,]*,[^,]*,([\\d.]+),M,";

        Pattern pattern1 = Pattern.compile(regEx1);
        Pattern pattern2 = Pattern.compile(regEx2);

        Matcher matcher1 = pattern1.matcher(message);
        Matcher matcher2 = pattern2.matcher(message);

        // matcher1 is tried first, so a sentence both patterns accept takes its value from the
        // first. Neither pattern accepts an empty altitude field, so a GGA sentence without
        // altitude returns null and onNmeaMessage shows the "none" text.
        if (matcher1.find()) {
            return matcher1.group(1);
        } else if (matcher2.find()) {
            return matcher2.group(1);
        }
        return null;
    }

    /**
     * addHaptic true is the user's tap on the distance. It only acts with automatic units and a
     * target, and then locks the choice. The false path comes from updateDistanceText and always
     * flips. The flip calls updateDistanceText again, where the unit now matches the distance, so
     * the recursion stops after one level.
     */
    private void toggleDistanceUnit(boolean addHaptic) {
        if (addHaptic) {
            if (!autoUnits) {
                return;
            }
            if (hasTarget) {
                unitsLocked = true;
            } else {
                return;
            }
        }
        useSmallUnits = !useSmallUnits;
        // The unit label follows the flipped flag before the text is rebuilt.
        distanceUnit = UnitFormatter.getDistanceUnit(useSmallUnits);
        updateDistanceText();
    }

    /**
     * Hides the compass and info rows and shows the calibration view, status text and retry
     * button. gpsSensor is started here, restarted by onStart while the view is open, and stopped
     * by hideCalibration and onStop.
     */
    private void showCalibration() {
        calibrationVisible = true;
        gpsSensor.start(this);

        compassView.setVisibility(View.GONE);
        calibrationView.setVisibility(View.VISIBLE);
        distanceText.setVisibility(View.GONE);
        addressView.setVisibility(View.GONE);
        latitudeView.setVisibility(View.GONE);
        // In modes "4" and "5" the longitude row is already hidden, and hideCalibration skips it
        // in the same way so it stays hidden.
        if (!coordinateForm.equals("4") && !coordinateForm.equals("5")) {
            longitudeView.setVisibility(View.GONE);
        }
        elevationView.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(this::onCalibrateClicked);
    }

    /**
     * Returns the latitude and longitude texts for coordinateForm, with hemisphere labels in place
     * of signs. Modes "4" and "5" put the whole position in the first string and leave the second
     * null; showPageInfoDialog and the share text check for that null. Unknown values fall through
     * to mode "1".
     */
    @SuppressLint("DefaultLocale")
    private String[] formatCoordinates(double lat, double lon) {
        String coordinateString1 = null;
        String coordinateString2 = null;
        String latSign = lat >= 0 ? northLabel : southLabel;
        String lonSign = lon >= 0 ? eastLabel : westLabel;

        switch (coordinateForm) {
            default:
            case "1": {
                // Rounding to whole arc seconds before splitting keeps seconds below 60. For
                // 12.3456, 44444.16 rounds to 44444, which gives 12 degrees with 1244 seconds
                // left, then 20 minutes and 44 seconds. Integer division truncates toward zero, so
                // -33.5 gives degree -33 and a remainder of -1800; abs makes that 30'0", and the
                // sign becomes the south label.
                int latSec = (int) Math.round(lat * 3600);
                int latDeg = latSec / 3600;
                latSec = Math.abs(latSec % 3600);
                int latMin = latSec / 60;
                latSec %= 60;
                int lonSec = (int) Math.round(lon * 3600);
                int lonDeg = lonSec / 3600;
                lonSec = Math.abs(lonSec % 3600);
                int lonMin = lonSec / 60;
                lonSec %= 60;
                coordinateString1 = Math.abs(latDeg) + "°" + latMin + "'" + latSec + "\"\u2009" + latSign;
                coordinateString2 = Math.abs(lonDeg) + "°" + lonMin + "'" + lonSec + "\"\u2009" + lonSign;
                break;
            }
            case "2": {
                // Also rounded to the arc second first, so the minutes carry at most whole-second
                // precision even though three decimals are shown. For 12.3456, the 1244 leftover
                // seconds divided by 60 give 20.7333, shown as 12°20.733'.
                int latSec = (int) Math.round(lat * 3600);
                int latDeg = latSec / 3600;
                double latMin = (double) (Math.abs(latSec % 3600)) / 60;
                latMin = Math.round(latMin * 1000) / 1000.0;
                int lonSec = (int) Math.round(lon * 3600);
                int lonDeg = lonSec / 3600;
                double lonMin = (double) (Math.abs(lonSec % 3600)) / 60;
                lonMin = Math.round(lonMin * 1000) / 1000.0;
                coordinateString1 = String.format(Locale.US, "%d°%.3f'\u2009%s", Math.abs(latDeg), latMin, latSign);
                coordinateString2 = String.format(Locale.US, "%d°%.3f'\u2009%s", Math.abs(lonDeg), lonMin, lonSign);
                break;
            }
            case "3":
                // Rounded to five decimals, about a metre of latitude, then printed without sign
                // next to the hemisphere label.
                lat = Math.round(lat * 100000) / 100000.0;
                lon = Math.round(lon * 100000) / 100000.0;
                coordinateString1 = String.format(Locale.US, "%.5f°\u2009%s", Math.abs(lat), latSign);
                coordinateString2 = String.format(Locale.US, "%.5f°\u2009%s", Math.abs(lon), lonSign);
                break;
            case "4": {
                // UTM covers latitudes from 80°S to 84°N; outside that range the polar UPS grid is
                // used, which has no zone number. Easting and northing are rounded to whole metres
                // and zero-padded to seven digits, so an easting of 583960 prints as 0583960.
                if (lat < -80d || lat > 84d) {
                    UPSCoord upsCoordinate = UPSCoord.fromLatLon(Angle.fromDegrees(lat), Angle.fromDegrees(lon));
                    String upsHemisphere = AVKey.NORTH.equals(upsCoordinate.getHemisphere()) ? northLabel : southLabel;
                    int easting = (int) Math.round(upsCoordinate.getEasting());
                    int northing = (int) Math.round(upsCoordinate.getNorthing());
                    coordinateString1 = String.format("%s %07d %07d", upsHemisphere, easting, northing);
                } else {
                    UTMCoord utmCoordinate = UTMCoord.fromLatLon(Angle.fromDegrees(lat), Angle.fromDegrees(lon));
                    String utmHemisphere = AVKey.NORTH.equals(utmCoordinate.getHemisphere()) ? northLabel : southLabel;
                    int zone = utmCoordinate.getZone();
                    int easting = (int) Math.round(utmCoordinate.getEasting());
                    int northing = (int) Math.round(utmCoordinate.getNorthing());
                    // The UTM text is the zone number, a thin space, the hemisphere label, then
                    // easting and northing.
                    coordinateString1 = String.format("%s\u2009%s %07d %07d", zone, utmHemisphere, easting, northing);
                }
                break;
            }
            case "5": {
                // MGRSCoord's own string form is used as it is.
                MGRSCoord mgrsCoordinate = MGRSCoord.fromLatLon(Angle.fromDegrees(lat), Angle.fromDegrees(lon));
                coordinateString1 = mgrsCoordinate.toString();
                break;
            }
        }
        return new String[]{coordinateString1, coordinateString2};
    }

    /**
     * Only runs with fine location permission. Locations are delivered on the main looper, so the
     * callback can touch views directly. The NMEA listener is added only on API 24 and above with
     * elevation shown, the same condition under which onCreateView creates it.
     */
    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            // Kept in a field so stopLocationUpdates and the elevation preference handler can
            // remove the NMEA listener later.
            locationManager = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 24 && showElevation)
                locationManager.addNmeaListener(nmeaListener);
        }
    }

    /**
     * Theme action bar height in pixels, or 0 if the theme does not define it.
     */
    private int getActionBarHeightPx() {
        TypedValue tv = new TypedValue();
        Resources.Theme theme = requireActivity().getTheme();
        if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        } else {
            return 0;
        }
    }

    /**
     * Reverses showCalibration, clears the calibration drawing, and restores the first status text
     * so the next session starts over.
     */
    private void hideCalibration() {
        calibrationVisible = false;
        gpsSensor.stop();

        compassView.setVisibility(View.VISIBLE);
        calibrationView.setVisibility(View.GONE);
        calibrationView.clear();
        distanceText.setVisibility(View.VISIBLE);
        addressView.setVisibility(View.VISIBLE);
        latitudeView.setVisibility(View.VISIBLE);
        if (!coordinateForm.equals("4") && !coordinateForm.equals("5")) {
            longitudeView.setVisibility(View.VISIBLE);
        }
        elevationView.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        statusText.setText(getResources().getString(R.string.calibration_needed));
        viewState = 1;
    }

    /**
     * Each call makes a new single-thread executor, shut down once its lookup has run. The result
     * is posted back to the main thread through the handler.
     */
    private static void reloadAddress(CompassFragment fragment, Location location) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

        // Start the address lookup operation on the background thread
        executor.execute(() -> reverseGeocode(fragment, location, handler));
        // shutdown lets the queued lookup run to the end and then lets the thread exit; no later
        // task can be queued on this executor.
        executor.shutdown();
    }

    /**
     * locationManager stays null until startLocationUpdates has run with permission, so the null
     * check covers a stop without a start.
     */
    private void stopLocationUpdates() {
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationClient.removeLocationUpdates(locationCallback);
            if (Build.VERSION.SDK_INT >= 24 && locationManager != null)
                locationManager.removeNmeaListener(nmeaListener);
        }
    }

    /**
     * Declination at the current location and the present time, in degrees east of true north; it
     * is 0 before the first location. Latitude, longitude and altitude are narrowed to float
     * because GeomagneticField takes floats.
     */
    private float getDeclination() {
        if (currentLocation != null) {
            GeomagneticField geomagneticField = new GeomagneticField(Double.valueOf(currentLocation
                    .getLatitude()).floatValue(), Double.valueOf(currentLocation.getLongitude())
                    .floatValue(), Double.valueOf(currentLocation.getAltitude()).floatValue(),
                    System.currentTimeMillis());
            return geomagneticField.getDeclination();
        }
        return 0.0f;
    }

    /**
     * Splits the vertical space between the address, latitude, longitude and elevation rows by
     * weight. In portrait with elevation the ratio is 140:40:40:40, so the address gets 140/260,
     * about 54%. Without elevation the elevation weight is 0 and the portrait ratio is 160:60:60.
     */
    private void applyCompassLayout(ConstraintLayout compassLayout, boolean hasElevation) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(compassLayout);
        if (hasElevation) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                constraintSet.setVerticalWeight(R.id.address, 140f);
                constraintSet.setVerticalWeight(R.id.latitude, 40f);
                constraintSet.setVerticalWeight(R.id.longitude, 40f);
                constraintSet.setVerticalWeight(R.id.elevation_bar, 40f);
            } else {
                constraintSet.setVerticalWeight(R.id.address, 229f);
                constraintSet.setVerticalWeight(R.id.latitude, 60f);
                constraintSet.setVerticalWeight(R.id.longitude, 60f);
                constraintSet.setVerticalWeight(R.id.elevation_bar, 60f);
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            constraintSet.setVerticalWeight(R.id.address, 160f);
            constraintSet.setVerticalWeight(R.id.latitude, 60f);
            constraintSet.setVerticalWeight(R.id.longitude, 60f);
            constraintSet.setVerticalWeight(R.id.elevation_bar, 0f);
        } else {
            constraintSet.setVerticalWeight(R.id.address, 262f);
            constraintSet.setVerticalWeight(R.id.latitude, 87f);
            constraintSet.setVerticalWeight(R.id.longitude, 87f);
            constraintSet.setVerticalWeight(R.id.elevation_bar, 0f);
        }
        constraintSet.applyTo(compassLayout);
        if (((elevationView.getVisibility() == View.VISIBLE)) != hasElevation) {
            elevationView.setVisibility(hasElevation ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Without location permission nothing is checked and no updates start. Success starts updates,
     * and failure may show the system dialog. The listeners are tied to the activity, so the Tasks
     * API drops them when the activity stops.
     */
    private void checkLocationSettings() {
        if (PermissionChecker.hasLocationPermission(requireActivity())) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);

            SettingsClient client = LocationServices.getSettingsClient(requireActivity());
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

            task.addOnSuccessListener(requireActivity(), this::onLocationSettingsSuccess);

            task.addOnFailureListener(requireActivity(), this::onLocationSettingsFailure);
        }
    }

    /**
     * Writes the cached texts and the rows together. In modes "4" and "5" the longitude text is
     * null.
     */
    private void showCoordinates(double lat, double lon) {
        String[] coordinateStrings = formatCoordinates(lat, lon);
        latitudeText = coordinateStrings[0];
        longitudeText = coordinateStrings[1];
        latitudeView.setText(latitudeText);
        longitudeView.setText(longitudeText);
    }

    /**
     * Same pattern as reloadAddress: a new single-thread executor for each call, shut down after
     * its one task, with the result posted to the main thread.
     */
    private void startGeocode(CompassFragment fragment, String name, boolean isTarget) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

        // Start the geocoding operation on the background thread
        executor.execute(() -> forwardGeocode(fragment, name, handler, isTarget));
        executor.shutdown();
    }

    /**
     * With auto units and no user lock, the unit flag is flipped until useSmallUnits equals
     * whether the distance is under 1000 small units. decimalDistance then follows as its inverse.
     * Values under 10 keep one decimal when decimalDistance is set: 3.46 shows as "3.5" and 12.6
     * as "13". Nothing is written without a target.
     */
    private void updateDistanceText() {
        if (autoUnits) {
            if (!unitsLocked) {
                boolean belowThreshold = UnitFormatter.toSmallUnit(distanceToTarget) < 1000;
                if (useSmallUnits != belowThreshold)
                    toggleDistanceUnit(false);
            }
            decimalDistance = !useSmallUnits;
        }
        // Conversion from metres and the automatic unit choice above run even without a target;
        // only the text write depends on hasTarget.
        double distance = UnitFormatter.convert(UnitType.DISTANCE, distanceToTarget);
        if (hasTarget) {
            // Math.round on a double returns a long, so the whole-number branch prints no decimal
            // point. The other branch divides by 10f and prints one decimal.
            String formattedDistance = decimalDistance && distance < 10d ?
                    String.valueOf(Math.round(distance * 10) / 10f) :
                    String.valueOf(Math.round(distance));
            distanceText.setText(formattedDistance + "\u2009" + distanceUnit);
        }
    }

    /**
     * Opens this app's own settings page, where permissions can be granted.
     */
    private void openAppSettings(View view) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Snackbar action after location was lost or the settings dialog was cancelled. It re-arms the
     * resolution dialog and runs the check again.
     */
    private void onEnableLocationClicked(View view) {
        compassActivity.askForLocationServices = true;
        checkLocationSettings();
    }

    /**
     * Snackbar action, only added on API 29 and above. With internet false, checkInternet opens
     * the connectivity panel there and shows no further snackbar.
     */
    private void onConnectClicked(View view) {
        checkInternet(false);
    }

    /**
     * Click target for the icon-only snackbar action, which is made non-clickable anyway.
     */
    private static void onNoOp(View view) {
    }

    /**
     * Tries UTM/UPS first, then MGRS, then latitude/longitude, using the same patterns the
     * dialog's text watcher uses for its title. Any failure shows the invalid-coordinates snackbar
     * and returns. Success sets the target or opens the save dialog.
     */
    private void parseAndSaveCoordinates(EditText c, Pattern latLonPattern, Pattern mgrsPattern, Pattern utmPattern, boolean isTarget, String name, DialogInterface dialog, int which) {
        double latitude, longitude;
        String coordinates = c.getText().toString();

        Matcher latLonMatcher = latLonPattern.matcher(coordinates);
        Matcher mgrsMatcher = mgrsPattern.matcher(coordinates);
        Matcher utmMatcher = utmPattern.matcher(coordinates);
        if (utmMatcher.matches()) {
            // UTM/UPS
            String easting = utmMatcher.group(3);
            String northing = utmMatcher.group(4);
            // Easting and northing may differ in digit count (UTM eastings have 6, northings 7).
            // A lone digit run is accepted and split below.
            // Odd lengths give the extra digit to the northing. For example, "1234567" splits into
            // "123" and "4567".
            if (utmMatcher.group(4).length() == 0) {
                // no easting(x)/northing(y) separator, so split it in half
                easting = utmMatcher.group(3).substring(0, utmMatcher.group(3).length() / 2);
                northing = utmMatcher.group(3).substring(utmMatcher.group(3).length() / 2);
            }
            String latitudeDegrees, longitudeDegrees;
            // Only "S", in either case, means south; "N" gives north.
            String hemisphere = utmMatcher.group(2).equalsIgnoreCase("S") ? AVKey.SOUTH : AVKey.NORTH;
            try {
                if (utmMatcher.group(1) != null) {
                    // toDecimalDegreesString adds a degree sign, and the comma replacement covers
                    // a decimal comma in that text. What is left is a plain number that
                    // Location.convert reads as degrees.
                    latitudeDegrees = UTMCoord
                            .fromUTM(Integer.parseInt(utmMatcher.group(1)), hemisphere, Double.parseDouble(easting), Double.parseDouble(northing))
                            .getLatitude().toDecimalDegreesString(5)
                            .replaceAll("°", "")
                            .replaceAll(",", ".");
                    longitudeDegrees = UTMCoord
                            .fromUTM(Integer.parseInt(utmMatcher.group(1)), hemisphere, Double.parseDouble(easting), Double.parseDouble(northing))
                            .getLongitude().toDecimalDegreesString(5)
                            .replaceAll("°", "")
                            .replaceAll(",", ".");
                } else {
                    latitudeDegrees = UPSCoord
                            .fromUTM(hemisphere, Double.parseDouble(easting), Double.parseDouble(northing))
                            .getLatitude().toDecimalDegreesString(5)
                            .replaceAll("°", "")
                            .replaceAll(",", ".");
                    longitudeDegrees = UPSCoord
                            .fromUTM(hemisphere, Double.parseDouble(easting), Double.parseDouble(northing))
                            .getLongitude().toDecimalDegreesString(5)
                            .replaceAll("°", "")
                            .replaceAll(",", ".");
                }
                latitude = Location.convert(latitudeDegrees);
                longitude = Location.convert(longitudeDegrees);
            } catch (Exception e) {
                showSnackbar(getString(R.string.message_coords_not_valid), Snackbar.LENGTH_LONG, -1, 2);
                return;
            }
        } else if (mgrsMatcher.matches()) {
            // MGRS
            if (mgrsMatcher.group(3).length() != mgrsMatcher.group(4).length() && mgrsMatcher.group(4).length() > 0) {
                showSnackbar(getString(R.string.message_coords_not_valid), Snackbar.LENGTH_LONG, -1, 2);
                return;
            }
            String latitudeDegrees, longitudeDegrees;
            try {
                latitudeDegrees = MGRSCoord
                        .fromString(mgrsMatcher.group(mgrsMatcher.group(1) != null ? 1 : 2) + mgrsMatcher.group(3) + mgrsMatcher.group(4), null)
                        .getLatitude().toDecimalDegreesString(5)
                        .replaceAll("°", "")
                        .replaceAll(",", ".");
                longitudeDegrees = MGRSCoord
                        .fromString(mgrsMatcher.group(mgrsMatcher.group(1) != null ? 1 : 2) + mgrsMatcher.group(3) + mgrsMatcher.group(4), null)
                        .getLongitude().toDecimalDegreesString(5)
                        .replaceAll("°", "")
                        .replaceAll(",", ".");
                latitude = Location.convert(latitudeDegrees);
                longitude = Location.convert(longitudeDegrees);
            } catch (Exception e) {
                showSnackbar(getString(R.string.message_coords_not_valid), Snackbar.LENGTH_LONG, -1, 2);
                return;
            }
        } else if (latLonMatcher.matches()) {
            // Lat/lon
            latitude = Double.parseDouble(latLonMatcher.group(2).replaceAll(",", "."));
            if (latLonMatcher.group(3) != null) {
                latitude += Double.parseDouble(latLonMatcher.group(3).replaceAll(",", ".")) / 60;
                if (latLonMatcher.group(4) != null) {
                    latitude += Double.parseDouble(latLonMatcher.group(4).replaceAll(",", ".")) / 3600;
                }
            }
            // The hemisphere letter may come before the number (group 1) or after it (group 5),
            // and "S" negates the latitude. Longitude uses groups 6 and 10 with "W" in the same
            // way.
            if (latLonMatcher.group(1) != null && latLonMatcher.group(1).equalsIgnoreCase("S")) {
                latitude = -latitude;
            } else if (latLonMatcher.group(5) != null && latLonMatcher.group(5).equalsIgnoreCase("S")) {
                latitude = -latitude;
            }

            longitude = Double.parseDouble(latLonMatcher.group(7).replaceAll(",", "."));
            if (latLonMatcher.group(8) != null) {
                longitude += Double.parseDouble(latLonMatcher.group(8).replaceAll(",", ".")) / 60;
                if (latLonMatcher.group(9) != null) {
                    longitude += Double.parseDouble(latLonMatcher.group(9).replaceAll(",", ".")) / 3600;
                }
            }
            if (latLonMatcher.group(6) != null && latLonMatcher.group(6).equalsIgnoreCase("W")) {
                longitude = -longitude;
            } else if (latLonMatcher.group(10) != null && latLonMatcher.group(10).equalsIgnoreCase("W")) {
                longitude = -longitude;
            }
            // The limits are inclusive: 90 and 180 pass, while 90.0001 does not. Because the test
            // is a negated comparison, a NaN would also be rejected.
            if (!(Math.abs(latitude) <= 90) || !(Math.abs(longitude) <= 180)) {
                showSnackbar(getString(R.string.message_coords_not_valid), Snackbar.LENGTH_LONG, -1, 2);
                return;
            }
        } else {
            showSnackbar(getString(R.string.message_coords_not_valid), Snackbar.LENGTH_LONG, -1, 2);
            return;
        }
        // A target is set straight away. Otherwise the save dialog opens with isPage true, so it
        // keeps these coordinates instead of the current location and offers name as the page
        // name.
        if (isTarget) {
            setTarget(0, latitude, longitude);
            requireActivity().invalidateOptionsMenu();
        } else {
            showCoordinateDialog(true, latitude, longitude, name);
        }
    }

    // Update the UI on the main UI thread with the address information
    private static void applyAddressResult(CompassFragment fragment, Location location, List<Address> addresses) {
        // Runs on the main thread from reverseGeocode's post. A fragment no longer added has
        // nothing to draw into, so it returns.
        if (!fragment.isAdded()) return;

        // Mode "2" starts from the plain coordinates of the location. The block below replaces
        // them only when a nearest named place was found.
        if (fragment.addressForm.equals("2")) {
            fragment.addressText = new LatLonFormatter(
                    location.getLatitude(),
                    location.getLongitude()
            ).toString();
        }

        if (addresses != null && addresses.size() > 0) {
            // Any exception inside leaves addressText as it was, possibly already set by mode "2"
            // above, and the row is still updated at the end.
            try {
                // The first address line, with any literal "null" text replaced by a dash, is kept
                // in every mode as the default page name.
                fragment.addressFull = addresses
                        .get(0)
                        .getAddressLine(0)
                        .replace("null", "−");

                switch (fragment.addressForm) {
                    case "2":
                        // Element 1 exists only when reverseGeocode's forward lookup of the place
                        // name found something. The text becomes that place's own coordinates
                        // followed by its place line.
                        if (!fragment.addressToggled && addresses.size() > 1) {
                            LatLonFormatter formatter = new LatLonFormatter(
                                    location.getLatitude(),
                                    location.getLongitude());
                            String city = addresses.get(1).getLocality();
                            String state = addresses.get(1).getAdminArea();
                            String country = addresses.get(1).getCountryName();
                            // Joins the parts in the same way as mode "3" below, but from element
                            // 1.
                            if (city == null) {
                                city = "";
                            }
                            if (state != null) {
                                if (!city.equals("")) {
                                    city = city + ", ";
                                }
                                city = city + state;
                            }
                            if (country != null) {
                                if (!city.equals("")) {
                                    city = city + ", ";
                                }
                                city = city + country;
                            }
                            fragment.addressText = formatter.format(
                                    addresses.get(1).getLatitude(),
                                    addresses.get(1).getLongitude())
                                    + " " + city;
                        }
                        break;
                    case "4":
                        // hide
                        fragment.addressText = "";
                        break;
                    case "3":
                        // city
                        String city = addresses.get(0).getLocality();
                        String state = addresses.get(0).getAdminArea();
                        String country = addresses.get(0).getCountryName();
                        // Missing parts are skipped and the rest are joined with ", ". Locality,
                        // region and country give "City, Region, Country"; without a locality the
                        // result is "Region, Country", and with none of them it is empty.
                        if (city == null) {
                            city = "";
                        }
                        if (state != null) {
                            if (!city.equals("")) {
                                city = city + ", ";
                            }
                            city = city + state;
                        }
                        if (country != null) {
                            if (!city.equals("")) {
                                city = city + ", ";
                            }
                            city = city + country;
                        }
                        fragment.addressText = city;
                        break;
                    default:
                        fragment.addressText = fragment.addressFull;
                        break;
                }
            } catch (Exception ignored) {
            }
        } else {
            // With no result, mode "4" stays blank, mode "2" keeps the coordinate text set above,
            // and other modes show the dash placeholder.
            if ("4".equals(fragment.addressForm)) {
                fragment.addressText = "";
            } else if ("2".equals(fragment.addressForm)) {
                // do nothing
            } else {
                fragment.addressText = "―";
            }
        }
        // The row receives the final text on every path past the isAdded check, including after a
        // swallowed exception.
        fragment.addressView.setText(fragment.addressText);
    }

    /**
     * Runs on the background executor. Without location permission no lookup is made and a null
     * list is posted, which applyAddressResult treats as no result. getFromLocation is asked for
     * one address.
     */
    private static void reverseGeocode(CompassFragment fragment, Location location, Handler handler) {
        if (!fragment.isAdded()) return;

        Geocoder geocoder;
        List<Address> addresses = null;
        boolean hasLocationPermission = PermissionChecker.hasLocationPermission(fragment.compassActivity);

        if (hasLocationPermission) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            geocoder = new Geocoder(fragment.compassActivity);
            try {
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                // Mode "2" only: the place line built from the first result is geocoded forward,
                // and its first hit is appended as element 1, which applyAddressResult reads as
                // the nearest named place.
                if (fragment.addressForm.equals("2")) {
                    if (addresses != null && addresses.size() > 0) {
                        String city = addresses.get(0).getLocality();
                        String state = addresses.get(0).getAdminArea();
                        String country = addresses.get(0).getCountryName();
                        if (city == null) {
                            city = "";
                        }
                        if (state != null) {
                            if (!city.equals("")) {
                                city = city + ", ";
                            }
                            city = city + state;
                        }
                        if (country != null) {
                            if (!city.equals("")) {
                                city = city + ", ";
                            }
                            city = city + country;
                        }
                        List<Address> addressesCity = geocoder.getFromLocationName(city, 1);
                        if (addressesCity.size() > 0) {
                            addresses.add(addressesCity.get(0));
                        }
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                // A failure in the first lookup leaves addresses null. A failure in the second
                // keeps the first result without an element 1.
                e.printStackTrace();
            }
        }

        // Copied into an effectively final variable so the posted lambda can capture it.
        final List<Address> finalAddresses = addresses;

        // Update the UI or perform other actions on the main UI thread
        handler.post(() -> applyAddressResult(fragment, location, finalAddresses));
    }

    /**
     * The settings allow the requested accuracy, so updates can start.
     */
    private void onLocationSettingsSuccess(LocationSettingsResponse locationSettingsResponse) {
        // Location settings are satisfied
        startLocationUpdates();
    }

    /**
     * Only a resolvable failure can show the system dialog, and only while askForLocationServices
     * is true. The flag is then cleared, so the dialog appears once until an action re-arms it.
     * Request code 1 is the one onActivityResult checks. Other failures are ignored.
     */
    private void onLocationSettingsFailure(Exception e) {
        if (e instanceof ResolvableApiException) {
            // Location settings are not satisfied, but this can be fixed by showing the user a dialog.
            try {
                ResolvableApiException resolvable = (ResolvableApiException) e;
                if (compassActivity.askForLocationServices) {
                    resolvable.startResolutionForResult(requireActivity(), 1);
                    compassActivity.askForLocationServices = false;
                }
            } catch (IntentSender.SendIntentException sendEx) {
                // Ignore the error.
            }
        }
    }

    /**
     * Runs on the main thread. A non-empty result uses its first address, which becomes the target
     * or is saved as a page under the typed name. A null list means either that the lookup failed
     * with permission granted, shown as a network problem, or that there was no permission, shown
     * with the connect action. An empty list shows nothing.
     */
    private void onGeocodeResult(CompassFragment fragment, List<Address> addresses, boolean isTarget, String name, boolean hasLocationPermission) {
        if (!fragment.isAdded()) return;

        if (addresses != null && addresses.size() > 0) {
            double lat = addresses.get(0).getLatitude();
            double lon = addresses.get(0).getLongitude();
            if (isTarget) {
                fragment.setTarget(0, lat, lon);
                fragment.requireActivity().invalidateOptionsMenu();
            } else
                saveLocation(name, lat, lon);
        } else if ((addresses == null) && hasLocationPermission) {
            fragment.showSnackbar(fragment.getString(R.string.message_net_problem), Snackbar.LENGTH_LONG, -1, -1);
        } else if (addresses == null) {
            fragment.showSnackbar(fragment.getString(R.string.message_address_location_required), Snackbar.LENGTH_LONG, 2, -1);
        }
    }

    /**
     * Background half of startGeocode. It asks the geocoder for at most one match and posts the
     * outcome, together with whether permission was held, to onGeocodeResult.
     */
    private void forwardGeocode(CompassFragment fragment, String name, Handler handler, boolean isTarget) {
        if (!fragment.isAdded()) return;

        List<Address> addresses = null;
        Geocoder geocoder;
        boolean hasLocationPermission = PermissionChecker.hasLocationPermission(fragment.compassActivity);
        if (hasLocationPermission) {
            geocoder = new Geocoder(fragment.compassActivity);
            try {
                addresses = geocoder.getFromLocationName(name, 1);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        final List<Address> finalAddresses = addresses;

        // Update the UI or perform other actions on the main UI thread
        handler.post(() -> onGeocodeResult(fragment, finalAddresses, isTarget, name, hasLocationPermission));
    }

    /**
     * The user's tap only switches units with automatic units and an active target, and then keeps
     * the choice locked.
     */
    private void onDistanceTapped(View view) {
        toggleDistanceUnit(true);
    }

    private void onAddressClicked(View view) {
        onAddressAction();
    }

    /**
     * For the empty or dash placeholder it returns false and leaves the long press unconsumed.
     * Otherwise the text as shown is copied.
     */
    private boolean onAddressLongPress(View view) {
        if (addressText.equals("") || addressText.equals("―")) {
            return false;
        }
        copyToClipboard("Address", addressText, getString(R.string.message_address));
        return true;
    }

    /**
     * Called when one coordinate row's auto-size result changes. Each other row is pinned to that
     * size with a single preset, so both rows end up the same size. The row that changed and rows
     * already at that size are skipped.
     */
    private static void syncTextSizes(List<SizeAwareTextView> textViews, SizeAwareTextView changedTextView, float newSizePx) {
        for (TextView textView : textViews) {
            if (!textView.equals(changedTextView) && textView.getTextSize() != changedTextView.getTextSize()) {
                TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(textView, new int[]{(int) newSizePx}, TypedValue.COMPLEX_UNIT_PX);
            }
        }
    }

    /**
     * Returning false lets the click still fire on release; the flag makes onCompassClick drop it.
     */
    private boolean onCompassLongPress(View view) {
        ignoreNextClick = true;
        return false;
    }

    /**
     * A plain tap passes the latest heading to the compass view.
     */
    private void onCompassClick(View view) {
        if (!ignoreNextClick) {
            compassView.setHeading(headingDegrees);
        } else {
            ignoreNextClick = false;
        }
    }

    /**
     * The bottom margin of the coordinator layout that holds the snackbars follows the bottom
     * system inset: 12 dp when there is none, the inset itself below API 29, and 0 on API 29 and
     * above.
     */
    private WindowInsets applyWindowInsets(View v, WindowInsets insets) {
        // Pad the view by the system window insets, leaving out the action bar height at the top
        v.setPadding(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop() - getActionBarHeightPx(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom()
        );

        CoordinatorLayout hint = requireActivity().findViewById(R.id.coordinator_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) hint.getLayoutParams();

        if (insets.getSystemWindowInsetBottom() == 0) {
            params.setMargins(params.leftMargin, 0, params.rightMargin, dpToPx(12f, requireActivity()));
        } else if (Build.VERSION.SDK_INT < 29) {
            params.setMargins(params.leftMargin, 0, params.rightMargin, insets.getSystemWindowInsetBottom());
        } else {
            params.setMargins(params.leftMargin, 0, params.rightMargin, 0);
        }

        hint.setLayoutParams(params);

        return insets;
    }

    /**
     * Only a GGA sentence (any talker) sets the row, to the "none" text when its altitude field is
     * empty; other sentences leave it as it is. Altitude is converted to the elevation unit first
     * and then rounded to the nearest 5. For example, 123.4 / 5 = 24.68, which rounds to 25, shown
     * as 125; 122.4 gives 24.48, which rounds to 24, shown as 120.
     */
    private void onNmeaMessage(String message, long timestamp) {
        // Character 3 is where the sentence type starts after "$" and a two-letter talker, so
        // "$GPGGA" and "$GNGGA" both pass. Messages that arrive after the fragment has left its
        // activity are ignored.
        if (getActivity() != null && message.startsWith("GGA", 3)) {
            String altitudeText = extractAltitude(message);
            if (altitudeText == null) {
                elevationView.setText(R.string.value_elevation_none);
                return;
            }
            float altitude = Float.parseFloat(altitudeText);
            float elevation = (float) UnitFormatter.convert(UnitType.ELEVATION, altitude);
            int roundedAltitude = Math.round(elevation / 5) * 5;
            elevationView.setText(String.format(getString(R.string.value_elevation), roundedAltitude, elevationUnit));
        }
    }

    /**
     * The name is not validated here; saveLocation replaces an invalid one.
     */
    private void saveCoordinateFromDialog(EditText c, double latitude, double longitude, DialogInterface dialog, int which) {
        String name = c.getText().toString();
        saveLocation(name, latitude, longitude);
    }

    /**
     * An empty or letter-less name is replaced by the invalid-name message text, which then
     * becomes the stored page name. The page store is opened and closed around the single insert.
     */
    private void saveLocation(String name, double lat, double lon) {
        name = name.trim();
        if (name.isEmpty() || hasNoLetterOrDigit(name)) {
            name = getString(R.string.message_name_not_valid);
        }

        pageDatabase.open();
        pageDatabase.getPageStore().addPage(name, lat, lon);
        pageDatabase.close();
        NavigationSliceProvider.resetData(requireActivity());
        showSnackbar(getString(R.string.message_page_saved), -1, -1, 0);

        ReviewHelper.requestReview((AppCompatActivity) requireActivity());
    }

    /**
     * The rows and the address lookup use the new location directly. currentLocation is assigned
     * before the declination and target updates because both of them read it.
     */
    public void onLocationChanged(Location location) {
        showCoordinates(location.getLatitude(), location.getLongitude());
        reloadAddress(this, location);
        currentLocation = location;
        if (useTrueNorth)
            updateDeclination();
        if (hasTarget)
            updateDistanceAndBearing();
    }

    /**
     * Only a lost signal is reported, for 5000 ms, with the action that opens app settings.
     */
    public void onGpsStateChanged(boolean enabled) {
        if (!enabled)
            showSnackbar(getString(R.string.message_gps_signal_lost), 5000, 0, -1);
    }

    /**
     * Always returns true so the rows consume the whole touch sequence; GestureDetector needs the
     * down, up and second-tap events to recognise its gestures.
     */
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * isPage false means save the current location: latitude and longitude are replaced by it and,
     * with no name given, the truncated full address is offered. With no location, the
     * NullPointerException is caught and a snackbar is shown instead.
     */
    void showCoordinateDialog(boolean isPage, double latitude, double longitude, String address) {
        Context context = requireActivity();
        if (!isPage) {
            try {
                latitude = currentLocation.getLatitude();
                longitude = currentLocation.getLongitude();
                if (address == null) {
                    address = truncateName(addressFull);
                }
            } catch (NullPointerException n) {
                showSnackbar(getString(R.string.message_page_unable_to_save), -1, -1, 2);
                return;
            }
        }

        // Effectively final copies for the Save lambda, since latitude and longitude may have been
        // reassigned above.
        double lat = latitude;
        double lon = longitude;


        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(getString(R.string.action_add_page));

        final EditText c = new EditText(context);
        c.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        c.setHint(getString(R.string.hint_page_name));
        if (address != null) {
            c.setText(address);
            c.setSelection(address.length());
        }
        // 50 characters, the same limit truncateName keeps to.
        c.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        c.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        c.setSingleLine();
        // The watcher only shows or clears the error. Save still closes the dialog, and
        // saveLocation deals with an invalid name.
        c.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String trimmed = c.getText().toString().trim();
                if (!trimmed.isEmpty() && !hasNoLetterOrDigit(trimmed)) {
                    if (c.getError() != null)
                        c.setError(null);
                } else {
                    c.setError(getString(R.string.message_name_not_valid));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        dialog.setView(c);

        dialog.setPositiveButton(getString(R.string.button_save),
                (dialogInterface, which) -> saveCoordinateFromDialog(c, lat, lon, dialogInterface, which));
        dialog.setNegativeButton(android.R.string.cancel,
                CompassFragment::dismissDialog);

        dialog.show();
    }

    /**
     * isPage decides, through startGeocode, whether the geocoded name becomes the target or a
     * saved page.
     */
    void showNameDialog(boolean isPage, String address) {
        Context context = requireActivity();
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(getString(R.string.name_rename_page));

        final EditText c = new EditText(context);
        c.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        c.setHint(getString(R.string.name_page));
        if (address != null) {
            c.setText(address);
            c.setSelection(address.length());
        }
        c.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        c.setSingleLine();
        dialog.setView(c);

        // A null listener here and a new one after show: AlertDialog closes itself after its own
        // button listener runs, so only a listener set on the button directly can keep the dialog
        // open when the name is rejected.
        dialog.setPositiveButton(getString(R.string.button_save), null);
        dialog.setNegativeButton(android.R.string.cancel,
                CompassFragment::dismissDialog);

        // show must come first, because getButton returns the button only once the dialog has been
        // created.
        final AlertDialog alertDialog = dialog.show();
        Button addButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        addButton.setOnClickListener(v -> validateAndSaveName(c, alertDialog, isPage, v));
    }

    /**
     * The field starts with the current location rounded to five decimals, fully selected on
     * focus, and the title shows "(Lat/Lon)" for it. Without a location only a hint is shown.
     */
    void showEnterCoordinatesDialog(boolean isTarget, String name) {
        Context context = requireActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.title_enter_coordinates));
        final AlertDialog alertDialog = builder.create();

        final EditText c = new EditText(context);
        c.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        String hint;
        if (currentLocation != null) {
            hint = String.format(Locale.US, "%.5f, %.5f",
                    Math.round(currentLocation.getLatitude() * 100000) / 100000.0,
                    Math.round(currentLocation.getLongitude() * 100000) / 100000.0);
            c.setText(hint);
            c.setSelectAllOnFocus(true);
            SpannableString title = new SpannableString(getString(R.string.title_enter_coordinates) + " (Lat/Lon)");
            // The span covers the last 9 characters, "(Lat/Lon)", and leaves the leading space
            // plain.
            title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireActivity(), R.color.accent)),
                    title.length() - 9, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.setSpan(new RelativeSizeSpan(0.75f), title.length() - 9, title.length(), 0);
            alertDialog.setTitle(title);
        } else {
            hint = "40.689225, -74.044532";
        }
        c.setHint(hint);
        c.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // latitude and longitude in decimal degrees or degrees, minutes and seconds
        Pattern latLonPattern = Pattern.compile("^\\s*([SNsn])?\\s*((?:[\\+-]?(?:|[0-9]|[1-8][0-9])[\\.,][0-9]+)|(?:[\\+-]?(?:[0-9]|[1-8][0-9]|90)))(?:(?:[^'\u2032\"\u2033,\\.\\d\\w]?)|(?:[^'\u2032\"\u2033,\\.\\d\\w]+((?:[0-9]*[\\.,][0-9]+)|(?:[0-9]+))(?:(?:[^\u00b0\"\u2033,\\.\\d\\w]?)|(?:[^\u00b0\"\u2033,\\.\\d\\w]+((?:[0-9]*[\\.,][0-9]+)|(?:[0-9]+))[^\u00b0'\u2032\\.\\d\\w]*))))([SNsn]?)[^\u00b0'\u2032\"\u2033\\.\\d\\w\\+-]+([EWew])?\\s*((?:[\\+-]?(?:|[0-9]|[1-9][0-9]|1[0-7][0-9])[\\.,][0-9]+)|(?:[\\+-]?(?:|[0-9]|[1-9][0-9]|1[0-7][0-9]|180)))(?:(?:[^'\u2032\"\u2033,\\.\\d\\w]?)|(?:[^'\u2032\"\u2033,\\.\\d\\w]+((?:[\\+-]?[0-9]*[\\.,][0-9]+)|(?:[\\+-]?[0-9]+))(?:(?:[^\u00b0\"\u2033,\\.\\d\\w]?)|(?:[^\u00b0\"\u2033,\\.\\d\\w]+((?:[0-9]*[\\.,][0-9]+)|(?:[0-9]+))[^\u00b0'\u2032,\\.\\d\\w]*))))([EWew]?)\\s*$");
        // MGRS: optional zone and band, 100 km square, easting and northing
        Pattern mgrsPattern = Pattern.compile("^\\s*(?:(\\d{1,2}(?![ABIOYZabioyz])[A-Za-z][A-Za-z]{2})|([A-Za-z]{3}))(?:[^'\u2032\"\u2033,\\.\\d\\w]|\\s*)(?=(?:[0-9](?:[^'\u2032\"\u2033,\\.\\d\\w]|\\s*)[0-9](?:[^'\u2032\"\u2033,\\.\\d\\w]|\\s*))*\\s*$)([0-9]+)(?:[^'\u2032\"\u2033,\\.\\d\\w]|\\s*)([0-9]*)\\s*$");
        // UTM with a zone number, UPS without one
        Pattern utmPattern = Pattern.compile("^\\s*(?:(\\d{1,2})|)(?:[^'\u2032\"\u2033,\\.\\d\\w]|\\s*)([SNsn])(?:[^'\u2032\"\u2033,\\.\\d\\w]|\\s*)(?=(?:[0-9](?:[^'\u2032\"\u2033,\\.\\d\\w]|\\s*))*\\s*$)([0-9]+)(?:[^'\u2032\"\u2033,\\.\\d\\w]|\\s*)([0-9]*)\\s*$");
        c.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks in the same order as parseAndSaveCoordinates, so the title names the
                // format that OK will use. suffixLength is the length of the bracketed label:
                // "(UTM)" and "(UPS)" are 5, "(MGRS)" is 6, "(Lat/Lon)" is 9. With no match it is
                // 0 and the spans cover an empty range.
                Matcher latLonMatcher = latLonPattern.matcher(s);
                Matcher mgrsMatcher = mgrsPattern.matcher(s);
                Matcher utmMatcher = utmPattern.matcher(s);
                SpannableString title;
                int suffixLength;
                if (utmMatcher.matches()) {
                    title = new SpannableString(getString(R.string.title_enter_coordinates)
                            + (utmMatcher.group(1) != null ? " (UTM)" : " (UPS)"));
                    suffixLength = 5;
                } else if (mgrsMatcher.matches()) {
                    title = new SpannableString(getString(R.string.title_enter_coordinates) + " (MGRS)");
                    suffixLength = 6;
                } else if (latLonMatcher.matches()) {
                    title = new SpannableString(getString(R.string.title_enter_coordinates) + " (Lat/Lon)");
                    suffixLength = 9;
                } else {
                    title = new SpannableString(getString(R.string.title_enter_coordinates));
                    suffixLength = 0;
                }
                title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireActivity(), R.color.accent)),
                        title.length() - suffixLength, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setSpan(new RelativeSizeSpan(0.75f), title.length() - suffixLength, title.length(), 0);
                alertDialog.setTitle(title);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        alertDialog.setView(c);
        // OK closes the dialog whatever the parse result; errors come back only as a snackbar.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                (dialog, which) -> parseAndSaveCoordinates(c, latLonPattern, mgrsPattern, utmPattern, isTarget, name, dialog, which));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                CompassFragment::dismissDialog);
        alertDialog.show();
    }

    /**
     * pageId is 1-based, so page 1 is element 0 of the stored list. With a location, the title
     * adds the distance to the page in the current distance unit, coloured after the name.
     */
    void showPageInfoDialog(int pageId) {
        pageDatabase.open();
        PageItem page = pageDatabase.getPageStore().getPages().get(pageId - 1);
        Location pageLocation = new Location("");
        pageLocation.setLatitude(page.getLatitude());
        pageLocation.setLongitude(page.getLongitude());
        SpannableString title;
        if (currentLocation != null) {
            // Metres, converted below in the same way as the target distance.
            float distanceToPage = currentLocation.distanceTo(pageLocation);
            // Same unit selection as updateDistanceText. It changes the shared useSmallUnits and
            // decimalDistance, so the distance row can switch unit after this dialog opens.
            if (autoUnits) {
                if (!unitsLocked) {
                    boolean belowThreshold = UnitFormatter.toSmallUnit(distanceToPage) < 1000;
                    // Flipped here, not through toggleDistanceUnit, whose updateDistanceText
                    // would choose again by the target's distance.
                    if (useSmallUnits != belowThreshold) {
                        useSmallUnits = !useSmallUnits;
                        distanceUnit = UnitFormatter.getDistanceUnit(useSmallUnits);
                    }
                }
                decimalDistance = !useSmallUnits;
            }
            double distance = UnitFormatter.convert(UnitType.DISTANCE, distanceToPage);
            String formattedDistance = decimalDistance && distance < 10d ?
                    String.valueOf(Math.round(distance * 10) / 10f) :
                    String.valueOf(Math.round(distance));
            // The accent span starts right after the name, so it colours the bracketed distance
            // and unit.
            title = new SpannableString(page.getName() + " (" + formattedDistance + "\u2009" + distanceUnit + ")");
            title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireActivity(), R.color.accent)),
                    page.getName().length(), title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            title = new SpannableString(page.getName());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        String[] coordinateStrings = formatCoordinates(page.getLatitude(), page.getLongitude());
        // Two spaces join latitude and longitude; UTM and MGRS give a single string.
        String coordinates = coordinateStrings[1] != null ? coordinateStrings[0] + "  " + coordinateStrings[1] : coordinateStrings[0];
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_page_info, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        TextView coordinatesView = dialogView.findViewById(R.id.page_coordinates);
        coordinatesView.setText(coordinates);
        // setTextSize with a plain float is in scaled pixels, so 25 follows the user's font scale.
        coordinatesView.setTextSize(25f);
        ImageButton copyButton = dialogView.findViewById(R.id.copy_coordinates);
        copyButton.setOnClickListener(v -> copyCoordinates(page, dialog, v));
        ImageButton mapButton = dialogView.findViewById(R.id.open_map);
        // geo:0,0?q=lat,lon(name) asks a map app for a pin at the page, labelled with its name.
        Uri geoUri = Uri.parse("geo:0,0?q=" + page.getLatitude() + "," + page.getLongitude() + "(" + page.getName() + ")");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, geoUri);
        // With no app to handle the intent, the button is disabled and dimmed.
        if (mapIntent.resolveActivity(compassActivity.getPackageManager()) == null) {
            mapButton.setEnabled(false);
            mapButton.setAlpha(0.3f);
        }
        mapButton.setOnClickListener(v -> launchAndDismiss(mapIntent, dialog, v));
        dialog.show();
    }

    @Override
    public void onDegreeChanged(float scale) {
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60 * scale);
        distanceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * scale);
        float coordinateTextSize = Math.round(64 * scale);
        float addressTextSize = Math.round(74 * scale);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(addressView, TextViewCompat.getAutoSizeMinTextSize(addressView), (int) Math.max(addressTextSize, TextViewCompat.getAutoSizeMinTextSize(addressView) + 1), TextViewCompat.getAutoSizeStepGranularity(addressView), 0);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(latitudeView, TextViewCompat.getAutoSizeMinTextSize(latitudeView), (int) Math.max(coordinateTextSize, TextViewCompat.getAutoSizeMinTextSize(latitudeView) + 1), TextViewCompat.getAutoSizeStepGranularity(latitudeView), 0);
        // The longitude row takes its minimum and step from the latitude row, so both rows share
        // them.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(longitudeView, TextViewCompat.getAutoSizeMinTextSize(latitudeView), (int) Math.max(coordinateTextSize, TextViewCompat.getAutoSizeMinTextSize(latitudeView) + 1), TextViewCompat.getAutoSizeStepGranularity(latitudeView), 0);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(elevationView, TextViewCompat.getAutoSizeMinTextSize(elevationView), (int) Math.max(coordinateTextSize, TextViewCompat.getAutoSizeMinTextSize(elevationView) + 1), TextViewCompat.getAutoSizeStepGranularity(elevationView), 0);
    }

    /**
     * Does nothing before onCreateView has created the sensors.
     */
    void refreshRotation() {
        if (compassSensors != null)
            compassSensors.updateRotation();
    }

    /**
     * targetId 0 means use the given coordinates; any other value is a 1-based index into the
     * stored pages. hasTarget is set first, so if there is no location yet and the update throws,
     * the target stays and the next location computes distance and bearing.
     */
    void setTarget(int targetId, double latitude, double longitude) {
        hasTarget = true;
        if (targetId == 0) {
            targetLatitude = latitude;
            targetLongitude = longitude;
        } else {
            pageDatabase.open();
            PageItem page = pageDatabase.getPageStore().getPages().get(targetId - 1);
            targetLatitude = page.getLatitude();
            targetLongitude = page.getLongitude();
        }
        try {
            updateDistanceAndBearing();
        } catch (NullPointerException n) {
            showSnackbar(getString(R.string.message_page_unable_to_save), -1, -1, 2);
        }
    }

    /**
     * Points the needle back to 0, blanks the distance text and refreshes the options menu.
     */
    void clearTarget() {
        hasTarget = false;
        requireActivity().invalidateOptionsMenu();
        compassView.animateNeedle(0);
        ((TextView) requireActivity().findViewById(R.id.text_destination)).setText("");
    }

    boolean hasTarget() {
        return hasTarget;
    }

    /**
     * True while the current configuration is in night mode; CompassView turns its needle orange
     * then.
     */
    boolean isNightMode() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    @Override
    public void onOrientationChanged(float orientation, int heading, String direction, boolean reversed) {
        this.headingDegrees = heading;
        this.headingLabel = direction;
        compassView.setDialInfo(orientation, heading, direction, reversed);
    }

    @Override
    public void onAccuracyChanged(int calibrationStep) {
        // steps below 2 mean the compass still needs calibrating
        if (calibrationVisible && calibrationStep >= 2 && !calibrationRequested) {
            hideCalibration();
            showSnackbar(getString(R.string.message_compass_active), -1, -1, 0);
        } else if (!calibrationVisible && (calibrationStep < 2 || calibrationRequested) && !suppressCalibrationPrompt) {
            showCalibration();
        }
        lastCalibrationStep = calibrationStep;
    }

    /**
     * Progress runs through three text states. Once the half-tick set reaches 90 it asks to spin
     * again, and once the full-tick set reaches 180 it shows finished. viewState stops the same
     * text being set on every update. Before that, a requested calibration ends in one of two ways:
     * the last accuracy step is below 2, or the full-tick set reaches 180.
     */
    @Override
    public void onCalibrationUpdate(float tilt, float azimuth) {
        if (viewState != 3 && calibrationView.getHalfTickCount() >= 90) {
            if (calibrationView.getFullTickCount() >= 180) {
                statusText.setText(getResources().getString(R.string.calibration_finished));
                viewState = 3;
            } else if (viewState != 2) {
                statusText.setText(getResources().getString(R.string.spin_again));
                viewState = 2;
            }
        } else {
            int step = lastCalibrationStep;
            // Clearing the flag first lets onAccuracyChanged decide again as for an unrequested
            // calibration. With a step below 2 the view stays open until a step of 2 or more
            // arrives; in the branch below, a good step closes it with the compass-active message.
            if (step < 2 && calibrationRequested) {
                calibrationRequested = false;
                onAccuracyChanged(step);
            } else if (calibrationView.getFullTickCount() >= 180 && calibrationRequested) {
                calibrationRequested = false;
                onAccuracyChanged(lastCalibrationStep);
            }
        }
        // The drawing is updated on every call, after the text state.
        calibrationView.updateHeading(tilt, azimuth);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        compassActivity = (CompassActivity) getActivity();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Handle the user agreeing to enable location settings
                    checkLocationPermission();
                    break;
                case Activity.RESULT_CANCELED:
                    // Handle the user not agreeing to enable location settings
                    showSnackbar(getString(R.string.message_location_error), -1, 1, -1);
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConnected(Bundle connectionHint) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = requireActivity().getTheme();
        // The root background takes the theme's colorSurface.
        theme.resolveAttribute(R.attr.colorSurface, typedValue, true);
        @ColorInt
        int color = typedValue.data;
        setHasOptionsMenu(true);
        Typeface light = ResourcesCompat.getFont(requireActivity(), R.font.light_sans);
        Typeface mono = ResourcesCompat.getFont(requireActivity(), R.font.mono_bold);

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_main, container, false);
        rootView.setBackgroundColor(color);

        statusText = rootView.findViewById(R.id.status_text);
        statusText.setTypeface(light);
        statusText.setText(getResources().getString(R.string.calibration_needed));

        retryButton = rootView.findViewById(R.id.start_compass);

        distanceText = rootView.findViewById(R.id.text_destination);
        distanceText.setTypeface(mono);
        distanceText.setOnClickListener(this::onDistanceTapped);

        addressView = rootView.findViewById(R.id.address);
        addressView.setTypeface(light);
        addressView.setOnClickListener(this::onAddressClicked);
        addressView.setOnLongClickListener(this::onAddressLongPress);

        latitudeView = rootView.findViewById(R.id.latitude);
        latitudeView.setTypeface(mono);
        latitudeView.setOnTouchListener(this::onTouch);

        longitudeView = rootView.findViewById(R.id.longitude);
        longitudeView.setTypeface(mono);
        longitudeView.setOnTouchListener(this::onTouch);

        elevationView = rootView.findViewById(R.id.elevation_bar);
        elevationView.setTypeface(mono);

        List<SizeAwareTextView> textViews = new ArrayList<>();
        textViews.add(latitudeView);
        textViews.add(longitudeView);

        // Both coordinate rows report auto-size changes to syncTextSizes so they stay the same
        // size.
        SizeAwareTextView.OnTextSizeChangedListener listener = (view, textSize) -> syncTextSizes(textViews, view, textSize);
        for (SizeAwareTextView textView : textViews) {
            textView.setOnTextSizeChangedListener(listener);
        }

        pageDatabase = new PageDatabase(getActivity());
        compassSensors = new CompassSensors(requireActivity());
        gpsSensor = new GpsSensor(requireActivity());

        this.compassView = rootView.findViewById(R.id.view_compass);
        this.compassView.setOnLongClickListener(this::onCompassLongPress);
        this.compassView.setOnClickListener(this::onCompassClick);

        calibrationView = rootView.findViewById(R.id.compass_calibration);
        northLabel = getResources().getString(R.string.direction_north_short);
        southLabel = getResources().getString(R.string.direction_south_short);
        eastLabel = getResources().getString(R.string.direction_east_short);
        westLabel = getResources().getString(R.string.direction_west_short);

        vibrator = (Vibrator) requireActivity().getSystemService(
                Context.VIBRATOR_SERVICE);

        locationClient = LocationServices.getFusedLocationProviderClient(requireActivity());
        // Priority 100 is high accuracy in the Google Play services location API, with a 500 ms
        // interval.
        locationRequest = new LocationRequest.Builder(100, 500).build();
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
                // Availability drives the screen: available re-runs the settings check, while
                // unavailable clears the position and shows the locating message.
                if (locationAvailability.isLocationAvailable()) {
                    requestLocationSettings();
                } else {
                    resetLocation();
                }
            }

            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                super.onLocationResult(locationResult);
                Location location = locationResult.getLastLocation();
                // Only the last location of a batch is used.
                if (location != null) {
                    onLocationChanged(location);
                }
            }
        };

        View mainLayout = rootView.findViewById(R.id.main_layout);
        mainLayout.setOnApplyWindowInsetsListener(this::applyWindowInsets);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        useTrueNorth = preferences.getBoolean("use_true_north", false);
        compassSensors.setDeclinationEnabled(useTrueNorth);
        if (useTrueNorth)
            updateDeclination();
        compassSensors.setDirectionStep(preferences.getString("compass_directions", "45.0"));
        // Runs once, marked by the address_v2 flag written first. Stored address_form values 1, 2
        // and 3 are remapped to 3, 1 and 4, and any other value is left alone.
        if (!preferences.getBoolean("address_v2", false)) {
            preferences.edit().putBoolean("address_v2", true).apply();
            switch (Objects.requireNonNull(preferences.getString("address_form", "null"))) {
                case "1":
                    preferences.edit().putString("address_form", "3").apply();
                    break;
                case "2":
                    preferences.edit().putString("address_form", "1").apply();
                    break;
                case "3":
                    preferences.edit().putString("address_form", "4").apply();
                    break;
            }
        }
        addressForm = preferences.getString("address_form", "1");
        coordinateForm = preferences.getString("coordinate_form", "1");
        // Modes "4" and "5" hide the longitude row and centre the single latitude row.
        if (coordinateForm.equals("4") || coordinateForm.equals("5")) {
            longitudeView.setVisibility(View.GONE);
            latitudeView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        showElevation = preferences.getBoolean("show_elevation", false);
        // Elevation needs NMEA messages, so it is only laid out and listened for on API 24 and
        // above.
        applyCompassLayout((ConstraintLayout) mainLayout, (Build.VERSION.SDK_INT >= 24 && showElevation));
        if (Build.VERSION.SDK_INT >= 24 && showElevation)
            setupNmeaListener();
        // Default units are seeded only when no distance unit is stored yet.
        if (Build.VERSION.SDK_INT >= 28 && !preferences.contains("unit_of_distance")) {
            initDefaultUnits(preferences);
        }

        String distanceUnitPref = preferences.getString("unit_of_distance", "1");
        // A new page starts from its own unit choice, not from the one an earlier page left.
        UnitFormatter.getDistanceUnit(useSmallUnits);
        distanceUnit = UnitFormatter.getUnitLabel(UnitType.DISTANCE, distanceUnitPref);
        // Distance preferences "1" and "2" choose the unit size automatically. Decimals are shown
        // in automatic mode with large units, or always with preference "4".
        autoUnits = distanceUnitPref.equals("1") || distanceUnitPref.equals("2");
        decimalDistance = (autoUnits && !useSmallUnits) || distanceUnitPref.equals("4");
        elevationUnit = UnitFormatter.getUnitLabel(UnitType.ELEVATION, preferences.getString("unit_of_elevation", "1"));
        useMils = preferences.getString("unit_of_azimuth", "1").equals("2");
        // Mils switch both the sensors' precision and the dial's unit.
        compassSensors.setHighPrecision(useMils);
        this.compassView.setUnit(useMils);

        // The keep-screen-on window flag follows the preference both ways.
        if (preferences.getBoolean("keep_screen_on", false)) {
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        finishOnArrival = preferences.getBoolean("finish_navigation", true);
        // Unregistered again in onDetach.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);

        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {
        super.onDetach();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            if (compassActivity.getCurrentPage() != 1) {
                ReviewHelper.recordShare();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String degreesLabel = useMils ? "\u2009mil " : "° ";
                String sharedText = headingDegrees + degreesLabel + headingLabel + "\n" +
                        addressText.replace("\n−", "").replace("\n", ", ") + "\n" +
                        latitudeText + (longitudeText != null ? " " + longitudeText : "");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                this.startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_share_heading)));
                return true;
            } else {
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        checkLocationSettings();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences,
                                          String key) {
        if (key.equals("use_true_north")) {
            useTrueNorth = preferences.getBoolean("use_true_north", false);
            compassSensors.setDeclinationEnabled(useTrueNorth);
            if (useTrueNorth)
                updateDeclination();
        }
        if (key.equals("compass_directions"))
            compassSensors.setDirectionStep(preferences.getString("compass_directions", "45.0"));
        if (key.equals("address_form")) {
            addressForm = preferences.getString("address_form", "1");
        }
        if (key.equals("coordinate_form")) {
            // The rows show the placeholder until a location exists to redraw them in the new
            // format.
            latitudeView.setText("−−−−");
            longitudeView.setText("−−−−");
            coordinateForm = preferences.getString("coordinate_form", "1");
            longitudeView.setVisibility((coordinateForm.equals("4") || coordinateForm.equals("5")) ? View.GONE : View.VISIBLE);
            latitudeView.setTextAlignment((coordinateForm.equals("4") || coordinateForm.equals("5")) ?
                    View.TEXT_ALIGNMENT_CENTER : View.TEXT_ALIGNMENT_TEXT_END);
            if (currentLocation != null) {
                showCoordinates(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
        }
        // Turning elevation on redoes the layout and creates a listener, which the next
        // startLocationUpdates registers. Turning it off removes the registered listener.
        if (key.equals("show_elevation")) {
            showElevation = preferences.getBoolean("show_elevation", false);
            Activity activity = getActivity();
            if (activity != null) {
                applyCompassLayout((ConstraintLayout) activity.findViewById(R.id.main_layout), (Build.VERSION.SDK_INT >= 24 && showElevation));
            }
            if (Build.VERSION.SDK_INT >= 24 && showElevation) {
                setupNmeaListener();
            } else if (Build.VERSION.SDK_INT >= 24 && locationManager != null) {
                locationManager.removeNmeaListener(nmeaListener);
            }
        }
        if (key.equals("unit_of_distance")) {
            String distanceUnitPref = preferences.getString("unit_of_distance", "1");
            distanceUnit = UnitFormatter.getUnitLabel(UnitType.DISTANCE, distanceUnitPref);
            autoUnits = distanceUnitPref.equals("1") || distanceUnitPref.equals("2");
            decimalDistance = (autoUnits && !useSmallUnits) || distanceUnitPref.equals("4");
            // A new distance unit drops any unit locked by a tap.
            unitsLocked = false;
        }
        if (key.equals("unit_of_elevation"))
            elevationUnit = UnitFormatter.getUnitLabel(UnitType.ELEVATION, preferences.getString("unit_of_elevation", "1"));
        if (key.equals("unit_of_azimuth")) {
            useMils = preferences.getString("unit_of_azimuth", "1").equals("2");
            compassSensors.setHighPrecision(useMils);
            this.compassView.setUnit(useMils);
        }
        if (key.equals("keep_screen_on")) {
            boolean keepScreenOn = preferences.getBoolean("keep_screen_on", false);
            // The window is only reached while the fragment is added.
            if (isAdded()) {
                if (keepScreenOn) {
                    requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
        if (key.equals("finish_navigation")) {
            finishOnArrival = preferences.getBoolean("finish_navigation", true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        suppressCalibrationPrompt = false;
        if (!calibrationVisible) {
            compassSensors.start(this, this);
            this.compassView.setDegreeListener(this);
            if (calibrationRequested) {
                compassActivity.resetPageIfNeeded();
                showCalibration();
            }
        } else {
            compassSensors.start(this, this);
            this.compassView.setDegreeListener(this);
            gpsSensor.start(this);
        }

        // Placeholder until the next lookup. Mode "4" stays blank, and other modes also check the
        // location permission.
        if ("4".equals(addressForm)) {
            addressView.setText("");
        } else {
            addressView.setText("―");
            checkLocationPermission();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
        compassSensors.stop();
        gpsSensor.stop();
        this.compassView.removeDegreeListener();
        stopLocationUpdates();
    }

}
