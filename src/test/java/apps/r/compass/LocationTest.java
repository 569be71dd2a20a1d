/*
 * Tests the location rows of the compass page against Robolectric's location manager, the
 * FakeGeocoder shadow and shared preferences. Fixes come from Launch.fix and NMEA sentences from
 * simulateNmeaMessage. Taps and presses are raw MotionEvents paced by the main looper clock, so
 * gesture timeouts pass without real waiting. Address lookups run on another thread, which is why
 * fixParis sleeps in real time before it idles. Several tests change preferences while the
 * activity runs and expect the rows to follow.
 */
package apps.r.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGeocoder.class)
public class LocationTest {

    /**
     * 48.85837° gives 51.5022' and then 30.1", shown as 48°51'30" with a thin space before the
     * hemisphere letter.
     */
    private static final String PARIS = "48°51'30\"\u2009N";
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(Launch.app());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String snackbar(Activity activity) {
        return ((TextView) activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private static void snackbarAction(Activity activity) {
        activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Launch.idle();
    }

    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) Launch.app().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static void later(long millis) {
        // Advances the main looper clock and runs whatever falls due in that time, with no real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action, long downTime) {
        // Both events land at (10, 10) in the view, and the shared downTime ties them into one
        // gesture.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down);
        later(50);
        touch(view, MotionEvent.ACTION_UP, down);
        later(50);
    }

    private static void doubleTap(View view) {
        tap(view);
        tap(view);
        // Waiting out the double-tap timeout after the second tap lets the gesture finish before
        // the row is read.
        later(ViewConfiguration.getDoubleTapTimeout());
    }

    private static void fixParis() throws InterruptedException {
        Launch.fix(48.85837, 2.29448);
        // The address lookup runs on another thread; the real 200 ms sleep gives it time to finish
        // before the idle runs the main looper.
        Thread.sleep(200);
        Launch.idle();
    }

    private static void nmea(String sentence) {
        shadowOf(Launch.locationManager()).simulateNmeaMessage(sentence, System.currentTimeMillis());
        Launch.idle();
    }

    @Before
    public void clearGeocoder() {
        FakeGeocoder.reset();
    }

    @Test
    public void fixShowsCoordinatesAndDoubleTapCyclesForms() throws Exception {
        CompassActivity activity = Launch.start();
        fixParis();
        assertEquals(PARIS, text(activity, R.id.latitude));
        assertEquals("2°17'40\"\u2009E", text(activity, R.id.longitude));

        View latitude = activity.findViewById(R.id.latitude);
        // Each double tap moves to the next form: seconds, then decimal minutes (51.5022' becomes
        // 51.500'), decimal degrees, the zone grid form, the lettered grid form, and back to
        // seconds.
        String[] forms = {"48°51.500'\u2009N", "48.85837°\u2009N", "31\u2009N 0448251 5411952", "31UDQ 48251 11952", PARIS};
        for (int i = 0; i < forms.length; i++) {
            doubleTap(latitude);
            assertEquals(forms[i], text(activity, R.id.latitude));
            // In the two grid forms, i = 2 and 3, the latitude row carries the whole position, so
            // the longitude row is hidden.
            assertEquals(i == 2 || i == 3 ? View.GONE : View.VISIBLE, activity.findViewById(R.id.longitude).getVisibility());
        }
    }

    @Test
    public void coordinateFormsOnEveryHemisphereAndNearThePoles() throws Exception {
        // Form "3" is decimal degrees to five places; southern and western values drop the sign
        // and take S and W.
        preferences().edit().putString("coordinate_form", "3").apply();
        CompassActivity activity = Launch.start();
        Launch.fix(-33.5, -70.25);
        assertEquals("33.50000°\u2009S", text(activity, R.id.latitude));
        assertEquals("70.25000°\u2009W", text(activity, R.id.longitude));

        preferences().edit().putString("coordinate_form", "1").apply();
        // Changing the preference while the activity runs reformats the last fix: 0.5° is 30' and
        // 0.25° is 15'.
        assertEquals("33°30'0\"\u2009S", text(activity, R.id.latitude));
        assertEquals("70°15'0\"\u2009W", text(activity, R.id.longitude));
        Launch.fix(12.99999, 0.5);
        // 12.99999° gives 59.9994', that is 59' and 59.96"; the seconds round to 60 and carry up
        // to 13°0'0".
        assertEquals("13°0'0\"\u2009N", text(activity, R.id.latitude));

        preferences().edit().putString("coordinate_form", "4").apply();
        Launch.fix(85.0, 10.0);
        // At 85° north there is no zone form: the row shows a hemisphere letter and two numbers
        // with no zone.
        assertEquals("N 2096454 1452981", text(activity, R.id.latitude));
        Launch.fix(-85.0, -60.0);
        assertEquals("S 1518960 2277729", text(activity, R.id.latitude));
        Launch.fix(84.0, 10.0);
        // 84° still gets a zone. −70.25° lies in zone 19, since (−70.25 + 180) / 6 = 18.3, rounded
        // down, plus one gives 19.
        assertTrue(text(activity, R.id.latitude).startsWith("33\u2009N "));
        Launch.fix(-33.5, -70.25);
        assertTrue(text(activity, R.id.latitude).startsWith("19\u2009S "));

        preferences().edit().putString("coordinate_form", "5").apply();
        Launch.fix(85.0, 10.0);
        // Form "5" at 85° north starts with two spaces where a zone number would stand.
        assertEquals("  ZAB 96454 52981", text(activity, R.id.latitude));
    }

    @Test
    public void longPressCopiesAndTapOpensMapWhenAnAppHandlesIt() throws Exception {
        CompassActivity activity = Launch.start();
        View latitude = activity.findViewById(R.id.latitude);
        ShadowActivity shadow = shadowOf(activity);
        fixParis();

        long down = SystemClock.uptimeMillis();
        touch(latitude, MotionEvent.ACTION_DOWN, down);
        later(ViewConfiguration.getLongPressTimeout() + 100);
        touch(latitude, MotionEvent.ACTION_UP, down);
        // A long press copies the decimal position as "lat, lon" to five places and shows a toast.
        assertEquals("48.85837, 2.29448", clipboard());
        assertEquals("Coordinates copied", ShadowToast.getTextOfLatestToast());

        tap(latitude);
        later(ViewConfiguration.getDoubleTapTimeout());
        // While no app handles a geo: intent, a tap starts nothing.
        assertNull(shadow.getNextStartedActivity());

        // Registers an activity with a VIEW filter for the geo scheme, so the same tap now
        // resolves and starts a map view of the fix.
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Map");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("geo");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, filter);
        tap(latitude);
        later(ViewConfiguration.getDoubleTapTimeout());
        Intent map = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:48.85837,2.29448", map.getDataString());
    }

    @Test
    public void addressShowsFirstLineAndLongPressCopiesIt() throws Exception {
        FakeGeocoder.fromLocation.add(FakeGeocoder.address("5 Avenue Anatole France, 75007 Paris, France", "Paris", "Île-de-France", "France", 48.8583, 2.2945));
        CompassActivity activity = Launch.start();
        fixParis();
        assertEquals("5 Avenue Anatole France, 75007 Paris, France", text(activity, R.id.address));

        assertTrue(activity.findViewById(R.id.address).performLongClick());
        assertEquals("5 Avenue Anatole France, 75007 Paris, France", clipboard());
        assertEquals("Address copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addressForms() throws Exception {
        FakeGeocoder.fromLocation.add(FakeGeocoder.address("5 Avenue Anatole France", null, "Île-de-France", "France", 48.8583, 2.2945));
        FakeGeocoder.fromName.put("Île-de-France, France", Arrays.asList(FakeGeocoder.address("Paris", "Paris", null, "France", 48.8566, 2.3522)));
        CompassActivity activity = Launch.start();
        View address = activity.findViewById(R.id.address);

        // A tap in form 2 before the first fix looks nothing up, so no lookup fails on its thread.
        preferences().edit().putString("address_form", "2").apply();
        // The lookup would run on its own thread, so the default handler is swapped to catch
        // anything thrown there, then restored before the assertion.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] failed = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failed[0] = e);
        address.performClick();
        Thread.sleep(200);
        Launch.idle();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertNull(failed[0]);

        preferences().edit().putString("address_form", "3").apply();
        fixParis();
        // Form "3" shows the admin area and country of the reverse result; the same text is the
        // name that form 2 then searches for.
        assertEquals("Île-de-France, France", text(activity, R.id.address));

        preferences().edit().putString("address_form", "2").apply();
        fixParis();
        // Form 2 gives the distance and direction to the place found by that name. Paris at
        // 2.3522° lies 0.0577° of longitude east of the fix, about 4.2 km at this latitude.
        assertEquals("4.2 km E Paris, France", text(activity, R.id.address));
        address.performClick();
        Thread.sleep(200);
        Launch.idle();
        // A tap in form 2 replaces the text with the fix to four places: 48.85837 becomes 48.8584
        // and 2.29448 becomes 2.2945.
        assertEquals("48.8584, 2.2945", text(activity, R.id.address));

        preferences().edit().putString("address_form", "4").apply();
        fixParis();
        assertEquals("", text(activity, R.id.address));
        // Form 4 leaves the row empty, and a long press on it is not handled.
        assertFalse(address.performLongClick());

        preferences().edit().putString("address_form", "1").apply();
        FakeGeocoder.fromLocation.clear();
        fixParis();
        // Form 1 with no reverse results shows the horizontal bar.
        assertEquals("―", text(activity, R.id.address));
    }

    @Test
    public void elevationFromGgaSentencesOfAnyTalkerRoundedToFive() throws Exception {
        preferences().edit().putBoolean("show_elevation", true).putString("unit_of_elevation", "1").apply();
        CompassActivity activity = Launch.start();
        // A second's burst as a phone sends it: only the GGA sentence sets the row.
        nmea("$GPGGA,123519,4851.502,N,00217.669,E,1,08,0.9,37.6,M,46.9,M,,*47");
        nmea("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39");
        nmea("$GPGSV,2,1,07,04,15,270,41,05,40,120,44,09,61,045,47,12,20,310,38*70");
        nmea("$GPGSV,2,2,07,24,12,080,35,27,33,200,40,30,05,244,00*4C");
        nmea("$GPRMC,123519,A,4851.502,N,00217.669,E,000.0,000.0,161226,,,A*6A");
        nmea("$GPVTG,,T,,M,000.0,N,000.0,K,A*3D");
        // The GGA altitude of 37.6 m, leaving out the 46.9 m geoid field, rounds to the nearest
        // five: 40 m.
        assertEquals("Elevation 40 m", text(activity, R.id.elevation_bar));

        preferences().edit().putString("unit_of_elevation", "2").apply();
        nmea("$GNGGA,123519,4851.502,N,00217.669,E,1,08,0.9,100.0,M,46.9,M,,*47");
        // Any talker counts, GN here; 100 m is 328.1 ft, which rounds to 330 ft.
        assertEquals("Elevation 330 ft", text(activity, R.id.elevation_bar));
        nmea("$GPGGA,123519,,,,,0,00,,,M,,M,,*66");
        // A GGA with no fix and no altitude clears the value.
        assertEquals("Elevation: none", text(activity, R.id.elevation_bar));
    }

    @Test
    public void firstStartAsksForLocationAndShowsFixesOnceGranted() throws Exception {
        Launch.phone(false);
        ActivityController<CompassActivity> controller = Launch.kept(Launch.launcherIntent());
        CompassActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without permission, the first start asks for fine and coarse location together, in that
        // order.
        assertEquals(Arrays.asList(LOCATION), Arrays.asList(request.requestedPermissions));

        // Pause, grant, result, resume: the same order as when the system permission dialog covers
        // the activity and then returns to it.
        controller.pause();
        shadowOf(Launch.app()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        controller.resume();
        Launch.idle();
        fixParis();
        assertEquals(PARIS, text(activity, R.id.latitude));
    }

    @Test
    public void refusedPermissionOffersAppSettings() throws Exception {
        Launch.phone(false);
        CompassActivity activity = Launch.throughSplash(Launch.launcherIntent());
        // Before any answer, the snackbar explains why the permission is wanted.
        assertEquals("The address needs the location permission", snackbar(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Launch.idle();
        assertEquals("Location permission refused", snackbar(activity));
        snackbarAction(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The snackbar action opens this app's details page in system settings.
        assertEquals("package:apps.r.compass", settings.getDataString());
    }

    @Test
    public void gpsOffAsksToTurnLocationOnAndHandlesTheAnswer() throws Exception {
        Launch.phone(true);
        shadowOf(Launch.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<CompassActivity> controller = Launch.kept(Launch.launcherIntent());
        CompassActivity activity = controller.get();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ask.intent.getAction());
        // With GPS off, the activity at once asks for the location source settings, with request
        // code 1.
        assertEquals(1, ask.requestCode);

        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        Launch.idle();
        // Cancelling leaves location off: a snackbar says so, and its action asks again with the
        // same code.
        assertEquals("Location is off", snackbar(activity));
        snackbarAction(activity);
        ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, ask.requestCode);

        // The activity is stopped while the settings screen is in front. GPS is turned on there,
        // and the OK result arrives between restart and resume.
        controller.pause().stop();
        shadowOf(Launch.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.restart();
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        controller.resume();
        Launch.idle();
        fixParis();
        assertEquals(PARIS, text(activity, R.id.latitude));
    }

    @Test
    public void locationLostResetsRowsAndSaysLocating() throws Exception {
        FakeGeocoder.fromLocation.add(FakeGeocoder.address("5 Avenue Anatole France", "Paris", null, "France", 48.8583, 2.2945));
        CompassActivity activity = Launch.start();
        fixParis();
        shadowOf(Launch.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Launch.idle();
        // Losing the provider blanks both coordinate rows and the address and shows a locating
        // snackbar; turning the provider back on reports the location found.
        assertEquals("−−−−", text(activity, R.id.latitude));
        assertEquals("−−−−", text(activity, R.id.longitude));
        assertEquals("―", text(activity, R.id.address));
        assertEquals("Locating…", snackbar(activity));

        shadowOf(Launch.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Launch.idle();
        assertEquals("Location found", snackbar(activity));
    }
}
