/*
 * Robolectric tests that drive CompassActivity through the Launch helpers, which feed sensor
 * readings, accuracy changes and location fixes. They then check what the dial draws, the visible
 * texts and the intents started. drawn records draw calls on a capturing Canvas, so tests can read
 * the dial's labels in drawing order. FakeGeocoder answers address lookups from queued entries and
 * is reset before every test.
 */
package apps.r.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGeocoder.class)
public class CompassPageTest {

    @Before
    public void forgetAddresses() {
        // Clears queued addresses, so an address queued by one test cannot answer a lookup in
        // another.
        FakeGeocoder.reset();
    }

    /**
     * The material library's snackbar text id; text() can find it because it searches the whole
     * window.
     */
    private static final int SNACKBAR = com.google.android.material.R.id.snackbar_text;

    /** What the view draws, in order: texts, "(arc)", "(path)" and the colour of each rectangle. */
    static List<String> drawn(View view) {
        List<String> out = new ArrayList<>();
        // The bitmap is sized from the view, so the view must already be laid out: a zero width or
        // height makes createBitmap throw. The overridden calls only record and do not paint,
        // while other calls such as lines and circles still paint and are not recorded.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.add(text);
            }

            @Override
            public void drawArc(float l, float t, float r, float b, float start, float sweep, boolean center, Paint paint) {
                out.add("(arc)");
            }

            @Override
            public void drawPath(Path path, Paint paint) {
                out.add("(path)");
            }

            @Override
            public void drawRect(float l, float t, float r, float b, Paint paint) {
                out.add(String.format("#%08x", paint.getColor()));
            }
        });
        return out;
    }

    static void press(View view, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        // Down and up share the same down time, so the view takes them as one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The time held decides the gesture: a hold shorter than the long-press timeout gives a
        // tap, and a longer one lets the long-press callback run.
        ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
        // Idling after the release lets callbacks posted by the touch handling run before the test
        // reads the dial.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Settings from the menu, the compass activity stopped behind them. */
    static PreferencesActivity.PreferencesFragment openSettings(ActivityController<CompassActivity> controller) {
        shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
        // Pausing and stopping the compass activity stands for it going behind settings, so it can
        // later be restarted as the user returning.
        controller.pause().stop();
        PreferencesActivity settings = Launch.started(controller.get(), PreferencesActivity.class);
        // The first fragment is taken to be the preferences fragment.
        return (PreferencesActivity.PreferencesFragment) settings.getSupportFragmentManager().getFragments().get(0);
    }

    private static View view(CompassActivity activity, int id) {
        // Looks only inside the compass fragment's view, so it finds only ids on the compass page.
        return activity.compassFragment.requireView().findViewById(id);
    }

    private static List<String> dial(CompassActivity activity) {
        return drawn(view(activity, R.id.view_compass));
    }

    private static String text(CompassActivity activity, int id) {
        return ((TextView) activity.getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    private static void face(double azimuth) {
        // Sixty readings of the same azimuth in a row, so the dial has had many matching readings
        // before it is read.
        for (int i = 0; i < 60; i++) Launch.face(azimuth);
    }

    private static void setting(String key, String value) {
        // commit writes synchronously, so the setting is stored before the next step reads it.
        PreferenceManager.getDefaultSharedPreferences(Launch.app()).edit().putString(key, value).commit();
    }

    @Test
    public void facingEastShowsNinetyDegreesAndEast() throws Exception {
        CompassActivity activity = Launch.start();
        face(90);
        // The first two texts are the direction label and the heading.
        assertEquals(Arrays.asList("E", "90°"), dial(activity).subList(0, 2));
        int[] at = new int[2];
        view(activity, R.id.view_compass).getLocationInWindow(at);
        // The dial starts at or below the action bar's height, so the bar does not cover it.
        assertTrue(at[1] >= activity.getSupportActionBar().getHeight());

        // Face down, top to the north, the dial is mirrored: E and the mark 90 both stand left of
        // the centre.
        for (int i = 0; i < 60; i++) {
            // Gravity on the negative z axis means the screen faces down, and the magnetic field's
            // y component points the top of the phone north.
            Launch.sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, -9.81f);
            Launch.sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, 35f);
        }
        View dial = view(activity, R.id.view_compass);
        Map<String, Float> x = new HashMap<>();
        dial.draw(new Canvas(Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float textX, float textY, Paint paint) {
                x.put(text, textX);
            }
        });
        // The map keeps the last x drawn for each text. In a mirrored dial east lies left of the
        // centre.
        assertTrue(x.get("E") < dial.getWidth() / 2f);
        assertTrue(x.get("90") < dial.getWidth() / 2f);
    }

    @Test
    public void directionStepPicksTheLabelTable() throws Exception {
        CompassActivity activity = Launch.start();
        face(60);
        // 60 degrees reads NE under the default table.
        assertEquals("NE", dial(activity).get(0));
        setting("compass_directions", "22.5");
        face(61);
        // A 22.5 step gives sixteen labels; ENE covers 56.25 to 78.75, which holds 61.
        assertEquals("ENE", dial(activity).get(0));
        setting("compass_directions", "90");
        face(62);
        // A 90 step gives four labels; E covers 45 to 135, which holds 62.
        assertEquals("E", dial(activity).get(0));
    }

    @Test
    public void milsShowSixteenHundredForEastWithMilMarks() throws Exception {
        setting("unit_of_azimuth", "2");
        CompassActivity activity = Launch.start();
        face(90);
        List<String> drawn = dial(activity);
        // 90 degrees is a quarter of a circle of 6400 mils, so the heading reads 1600.
        assertEquals(Arrays.asList("E", "1600"), drawn.subList(0, 2));
        assertTrue(drawn.containsAll(Arrays.asList("4", "32", "60")));
        // The degree mark 330 must be absent once mils are chosen.
        assertFalse(drawn.contains("330"));
    }

    @Test
    public void trueNorthAddsTheDeclinationAtTheFix() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Launch.app()).edit().putBoolean("use_true_north", true).commit();
        CompassActivity activity = Launch.start();
        Launch.fix(61.2, -149.9);
        face(90);
        // The expected heading adds the declination at the fix (sea level, current time) and
        // floors it. A declination of 14.6 would give 104.6, shown as "104°".
        float declination = new GeomagneticField(61.2f, -149.9f, 0f, System.currentTimeMillis()).getDeclination();
        assertEquals((int) Math.floor(90 + declination) + "°", dial(activity).get(1));
    }

    @Test
    public void tapMarksTheHeadingASecondClearsItAndALongPressDoesNothing() throws Exception {
        CompassActivity activity = Launch.start();
        face(90);
        press(view(activity, R.id.view_compass), 50);
        // After a tap the mark for the heading, 90, and an arc follow the label and heading.
        assertEquals(Arrays.asList("90", "(arc)"), dial(activity).subList(2, 4));
        press(view(activity, R.id.view_compass), 50);
        assertFalse(dial(activity).contains("(arc)"));
        // The hold is past the long-press timeout, so this checks that a long press does not set
        // the mark again.
        press(view(activity, R.id.view_compass), ViewConfiguration.getLongPressTimeout() + 100);
        assertFalse(dial(activity).contains("(arc)"));
    }

    @Test
    public void lowAccuracyShowsCalibrationThatFillsAsThePhoneTurns() throws Exception {
        CompassActivity activity = Launch.start();
        Launch.magnetometerAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertEquals(View.VISIBLE, view(activity, R.id.compass_calibration).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.view_compass).getVisibility());
        assertEquals(activity.getString(R.string.calibration_needed), text(activity, R.id.status_text));
        assertTrue(view(activity, R.id.status_text).getTop() >= view(activity, R.id.compass_calibration).getBottom());
        // One reading per 2 degrees, not the repeated face(). Half a turn asks to spin again, and
        // completing the turn finishes calibration.
        for (int a = 0; a <= 180; a += 2) Launch.face(a);
        assertEquals(activity.getString(R.string.spin_again), text(activity, R.id.status_text));
        for (int a = 182; a <= 360; a += 2) Launch.face(a);
        assertEquals(activity.getString(R.string.calibration_finished), text(activity, R.id.status_text));
        // Dismissing calibration brings back the dial and shows a snackbar saying calibration can
        // be restarted.
        view(activity, R.id.start_compass).performClick();
        Launch.idle();
        assertEquals(View.VISIBLE, view(activity, R.id.view_compass).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.compass_calibration).getVisibility());
        assertEquals(activity.getString(R.string.calibration_restart), text(activity, SNACKBAR));
    }

    @Test
    public void calibrationHidesWhenAccuracyRecoversAndStaysAwayOnceDismissed() throws Exception {
        CompassActivity activity = Launch.start();
        Launch.magnetometerAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        // Accuracy recovering on its own hides calibration and shows the compass-active message.
        Launch.magnetometerAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertEquals(View.GONE, view(activity, R.id.compass_calibration).getVisibility());
        assertEquals(activity.getString(R.string.message_compass_active), text(activity, SNACKBAR));
        Launch.magnetometerAccuracy(SensorManager.SENSOR_STATUS_UNRELIABLE);
        assertEquals(View.VISIBLE, view(activity, R.id.compass_calibration).getVisibility());
        view(activity, R.id.start_compass).performClick();
        // After the user dismisses calibration, later low accuracy no longer brings it back.
        Launch.magnetometerAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertEquals(View.GONE, view(activity, R.id.compass_calibration).getVisibility());
    }

    @Test
    public void settingsCalibrateReturnsToTheCompassPageWithCalibration() throws Exception {
        Launch.phone(true);
        ActivityController<CompassActivity> controller = Launch.kept(Launch.launcherIntent());
        CompassActivity activity = controller.get();
        // Switching to the level page first checks that calibration from settings returns to the
        // compass page, index 0.
        activity.findViewById(R.id.bnd_navigation_host).findViewById(R.id.view_level).performClick();
        PreferencesActivity.PreferencesFragment settings = openSettings(controller);
        settings.findPreference("calibration").performClick();
        // Choosing calibration closes settings, and restarting the compass activity then shows
        // calibration with its starting message.
        assertTrue(settings.requireActivity().isFinishing());
        controller.restart().start().resume();
        Launch.idle();
        assertEquals(0, ((CustomViewPager) activity.findViewById(R.id.ca_viewpager)).getCurrentItem());
        assertEquals(View.VISIBLE, view(activity, R.id.compass_calibration).getVisibility());
        assertEquals(activity.getString(R.string.calibration_needed), text(activity, R.id.status_text));
    }

    @Test
    public void shareSendsHeadingAddressAndCoordinatesButNotFromTheLevelPage() throws Exception {
        FakeGeocoder.fromLocation.add(FakeGeocoder.address("1 Main St, Springfield", "Springfield", "IL", "USA", 48.8584, 2.2945));
        CompassActivity activity = Launch.start();
        Launch.fix(48.8584, 2.2945);
        // The pause before idling gives work started by the fix, such as the address lookup, time
        // to finish before sharing.
        Thread.sleep(200);
        Launch.idle();
        face(90);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The shared text is the heading, the address line and the fix in degrees, minutes and
        // seconds. 48.8584 gives 0.8584 × 60 = 51.504', and 0.504 × 60 = 30.24", so 48°51'30". A
        // thin space stands before each hemisphere letter.
        assertEquals("90° E\n1 Main St, Springfield\n48°51'30\"\u2009N 2°17'40\"\u2009E", send.getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.bnd_navigation_host).findViewById(R.id.view_level).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Sharing from the level page starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
