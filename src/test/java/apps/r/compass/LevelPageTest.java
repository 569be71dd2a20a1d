/*
 * Drives the level page through its real inputs: dot taps, swipes and back presses to reach it,
 * accelerometer readings sent through Launch.sense, and short or long presses on the level view.
 * Assertions read what the view draws, through CompassPageTest.drawn, and the canvas rotations it
 * makes, so they check rendered text and colour rather than fields. Each test starts from
 * Launch.start() or Launch.kept and taps the level dot before it sends readings.
 */
package apps.r.compass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LevelPageTest {

    private static List<String> drawn(CompassActivity activity) {
        return CompassPageTest.drawn(activity.findViewById(R.id.level_view));
    }

    /** The number the level shows: it is drawn last. */
    private static String shown(CompassActivity activity) {
        List<String> drawn = drawn(activity);
        return drawn.get(drawn.size() - 1);
    }

    /** The angles the level turns its canvas by while it draws. */
    private static List<Float> turns(CompassActivity activity) {
        View level = activity.findViewById(R.id.level_view);
        List<Float> out = new ArrayList<>();
        // Draws the view into an off-screen bitmap of its own size and records each rotate(float)
        // call instead of turning the canvas.
        level.draw(new Canvas(Bitmap.createBitmap(level.getWidth(), level.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void rotate(float degrees) {
                out.add(degrees);
            }
        });
        return out;
    }

    private static View dot(CompassActivity activity, int id) {
        return activity.findViewById(R.id.bnd_navigation_host).findViewById(id);
    }

    private static void assertOnPage(CompassActivity activity, int page) {
        assertEquals(page, ((CustomViewPager) activity.findViewById(R.id.ca_viewpager)).getCurrentItem());
        // The dot of the current page has full alpha and the other dot half alpha.
        assertEquals(page == 0 ? 1f : 0.5f, dot(activity, R.id.view_compass).getAlpha(), 0);
        assertEquals(page == 1 ? 1f : 0.5f, dot(activity, R.id.view_level).getAlpha(), 0);
    }

    /** One reading three times at the UI rate, to the accelerometer's listeners only. */
    private static void accelerometer(double x, double y, double z) {
        // Each send is followed by 60 ms of looper time, and the final second lets posted redraws
        // run before the test reads the view.
        for (int i = 0; i < 3; i++) {
            Launch.sense(Sensor.TYPE_ACCELEROMETER, (float) x, (float) y, (float) z);
            ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Standing upright, turned clockwise by the given degrees. */
    private static void upright(double clockwise) {
        double a = Math.toRadians(clockwise);
        // Gravity lies in the screen plane: at 10° this gives x = −1.70, y = 9.66, z = 0 m/s².
        accelerometer(-9.81 * Math.sin(a), 9.81 * Math.cos(a), 0);
    }

    /** Lying flat face up, the top raised by the given degrees. */
    private static void flat(double raised) {
        double a = Math.toRadians(raised);
        // At 3° raised this gives x = 0, y = 0.51, z = 9.80 m/s², so the phone reads as lying
        // flat.
        accelerometer(0, 9.81 * Math.sin(a), 9.81 * Math.cos(a));
    }

    private static String color(CompassActivity activity) {
        // Formatted as #aarrggbb hex to match the fill entries of drawn(); the level draws this
        // colour when it is neither level nor locked.
        return String.format("#%08x", ColorResolver.resolve(activity));
    }

    private static void swipeLeft(View view) {
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // Starts 20 px from the right edge, moves 25 px left every 10 ms for ten steps and lifts
        // 250 px from the start, which the pager takes as a turn to the next page.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.getWidth() - 20, y, 0));
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, view.getWidth() - 20 - i * 25, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view.getWidth() - 270, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void levelDotSwipeAndBackMoveBetweenPages() throws Exception {
        CompassActivity activity = Launch.start();
        dot(activity, R.id.view_level).performClick();
        Launch.idle();
        assertOnPage(activity, 1);
        // On the level page, back returns to the compass page instead of closing the activity.
        activity.onBackPressed();
        Launch.idle();
        assertOnPage(activity, 0);
        swipeLeft(activity.findViewById(R.id.ca_viewpager));
        assertOnPage(activity, 1);
    }

    @Test
    public void levelShortcutOpensTheLevelPage() throws Exception {
        Launch.phone(true);
        // The LEVEL action with the shortcut extra, sent through the splash, opens the activity on
        // page 1.
        assertOnPage(Launch.throughSplash(new Intent("apps.r.compass.LEVEL", Uri.EMPTY, Launch.app(), StartActivity.Grey.class).putExtra("shortcut", true)), 1);
    }

    @Test
    public void readingsDriveTheLevel() throws Exception {
        CompassActivity activity = Launch.start();
        dot(activity, R.id.view_level).performClick();
        upright(10);
        assertEquals(List.of(color(activity), "10°", "10°"), drawn(activity));
        flat(3);
        // Flat draws three paths and three readings; a top raised by 3° reads as −3°, with U+2212
        // as the minus sign.
        assertEquals(List.of("(path)", "(path)", "(path)", "−3°", "−3°", "−3°"), drawn(activity));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        upright(0);
        assertEquals(List.of("#ff84d660", "0°", "0°"), drawn(activity));
        // Reaching level switches to the other fill colour and vibrates for 30 ms.
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
        // Raised 2° short of flat and turned 170°: the roll eases towards -180°, the nearest right
        // angle, by a third.
        double h = 9.81 * Math.sin(Math.toRadians(2)), r = Math.toRadians(170);
        accelerometer(-h * Math.sin(r), h * Math.cos(r), 9.81 * Math.cos(Math.toRadians(2)));
        // Worked: a roll of −170° plus a third of the −10° gap to −180° gives −173.3°.
        assertEquals(-173.3f, turns(activity).get(0), 0.1f);
    }

    @Test
    public void levelWithinHalfADegreeAndFlatAgainAfterStandingUp() throws Exception {
        CompassActivity activity = Launch.start();
        dot(activity, R.id.view_level).performClick();
        upright(0);
        upright(0.6);
        // 0.6° off is still out of level; −0.4° is within half a degree and takes the level
        // colour.
        assertEquals(color(activity), drawn(activity).get(0));
        upright(-0.4);
        assertEquals("#ff84d660", drawn(activity).get(0));
        flat(0);
        upright(20);
        flat(0);
        // After standing at 20° and lying flat again, the flat display returns and reads 0°.
        assertEquals(List.of("(path)", "(path)", "(path)", "0°", "0°", "0°"), drawn(activity));
    }

    @Test
    public void aTurnedScreenIsReadAgainOnConfigurationChange() throws Exception {
        CompassActivity activity = Launch.start();
        dot(activity, R.id.view_level).performClick();
        // With the display turned 90°, gravity lies along x; x = 9.66, y = 1.70 reads as a 10°
        // tilt only once the activity has read the new rotation on the configuration change.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        accelerometer(9.81 * Math.cos(Math.toRadians(10)), 9.81 * Math.sin(Math.toRadians(10)), 0);
        assertEquals("10°", shown(activity));
    }

    @Test
    public void tapLocksHorizontallyAndLongPressSetsTheReference() throws Exception {
        CompassActivity activity = Launch.start();
        dot(activity, R.id.view_level).performClick();
        upright(10);
        CompassPageTest.press(activity.findViewById(R.id.level_view), 50);
        // A short press locks the level and changes its fill colour; a second short press unlocks
        // it.
        assertEquals("#fff44336", drawn(activity).get(0));
        CompassPageTest.press(activity.findViewById(R.id.level_view), 50);
        assertEquals(color(activity), drawn(activity).get(0));
        CompassPageTest.press(activity.findViewById(R.id.level_view), ViewConfiguration.getLongPressTimeout() + 100);
        // A long press makes the current 10° the zero, so 15° then reads 5°; a second long press
        // drops the reference, and 15° shows again.
        assertEquals("0°", shown(activity));
        upright(15);
        assertEquals("5°", shown(activity));
        CompassPageTest.press(activity.findViewById(R.id.level_view), ViewConfiguration.getLongPressTimeout() + 100);
        assertEquals("15°", shown(activity));
    }

    @Test
    public void accuracySwitchShowsTenthsOfADegree() throws Exception {
        // With the accuracy switch on, a 10.3° tilt shows tenths. Clicking the preference turns
        // the switch off, and after the restart the same tilt shows whole degrees.
        PreferenceManager.getDefaultSharedPreferences(Launch.app()).edit().putBoolean("accuracy", true).commit();
        Launch.phone(true);
        ActivityController<CompassActivity> controller = Launch.kept(Launch.launcherIntent());
        CompassActivity activity = controller.get();
        dot(activity, R.id.view_level).performClick();
        upright(10.3);
        assertEquals("10.3°", shown(activity));
        CompassPageTest.openSettings(controller).findPreference("accuracy").performClick();
        controller.restart().start().resume();
        upright(10.3);
        assertEquals("10°", shown(activity));
    }
}
