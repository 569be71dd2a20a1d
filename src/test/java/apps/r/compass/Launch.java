package apps.r.compass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import androidx.appcompat.app.AppCompatDelegate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the app as Android does for tests: an intent through the splash (StartActivity) and on to
 * the activity the splash opens; and plays the phone's part: sensors, GPS fixes, permissions.
 */
final class Launch {

    private Launch() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /**
     * The launcher entry on a phone with an accelerometer, a magnetometer and GPS on, location
     * permitted.
     */
    static CompassActivity start() throws ReflectiveOperationException {
        phone(true);
        return throughSplash(launcherIntent());
    }

    static void phone(boolean permitted) {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        if (permitted) {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    static CompassActivity throughSplash(Intent intent) throws ReflectiveOperationException {
        return kept(intent).get();
    }

    /**
     * Runs the splash for the intent's component and starts what it opened, which must be
     * CompassActivity, keeping the activity's lifecycle at hand.
     */
    static ActivityController<CompassActivity> kept(Intent intent) throws ReflectiveOperationException {
        // A cold start: the app's static state as a new process has it.
        App.pendingAction = null;
        App.pendingExtra = null;
        CompassFragment.calibrationRequested = false;
        // nor activities of an earlier run for AppCompat to recreate on a night-mode change.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        @SuppressWarnings("unchecked")
        Class<? extends StartActivity> entry = (Class<? extends StartActivity>) Class.forName(intent.getComponent().getClassName());
        StartActivity splash = Robolectric.buildActivity(entry, intent).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CompassActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class, next).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The options menu as the activity builds it now.
     */
    static Menu menu(CompassActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A GPS fix, a second after the last one so the 500 ms update interval lets it through.
     */
    static void fix(double latitude, double longitude) {
        SystemClock.sleep(1000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()));
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    /**
     * Delivers a reading of the given sensor type to the listeners of that sensor only.
     */
    static void sense(int type, float... values) {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
        idle();
    }

    /**
     * The magnetometer's accuracy changes, as the sensor service reports it.
     */
    static void magnetometerAccuracy(int accuracy) {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        for (SensorEventListener listener : new ArrayList<>(shadowOf(sensors).getListeners())) {
            if (shadowOf(sensors).hasListener(listener, sensor)) listener.onAccuracyChanged(sensor, accuracy);
        }
        idle();
    }

    /**
     * The phone lying flat, face up, its top towards the given azimuth (degrees from magnetic
     * north), in a field of 40 µT pointing north and down.
     */
    static void face(double azimuthDegrees) {
        double a = Math.toRadians(azimuthDegrees);
        // North in the phone's frame: x to the right, y to the top.
        float north = 20f;
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        sense(Sensor.TYPE_MAGNETIC_FIELD, (float) (-north * Math.sin(a)), (float) (north * Math.cos(a)), -35f);
    }

    static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
