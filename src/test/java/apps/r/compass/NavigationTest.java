/*
 * Robolectric tests for the compass activity's navigation sheet. Each test seeds saved places or
 * preferences, opens the sheet from the options menu, then taps or swipes its rows. It then feeds
 * location fixes through Launch and reads the needle angle and the destination text. Row clicking,
 * dialog typing, fragment lookup and snackbar reading come from SavePlaceTest's static helpers.
 * The local helpers write preferences, fire swipes through the ItemTouchHelper callback, and read
 * the needle angle by reflection.
 */
package apps.r.compass;

import static apps.r.compass.SavePlaceTest.click;
import static apps.r.compass.SavePlaceTest.fragment;
import static apps.r.compass.SavePlaceTest.ok;
import static apps.r.compass.SavePlaceTest.titles;
import static apps.r.compass.SavePlaceTest.rows;
import static apps.r.compass.SavePlaceTest.snackbar;
import static apps.r.compass.SavePlaceTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGeocoder.class)
public class NavigationTest {

    /**
     * Runs before every test, so each test sets up its own name and location lookups on
     * FakeGeocoder.
     */
    @Before
    public void forgetAddresses() {
        FakeGeocoder.reset();
    }

    @Test
    public void navigateToSavedPlaceTurnsNeedleShowsDistanceAndStops() throws Exception {
        // The place is 0.01 degrees of longitude east of the fix at (0, 0), so its bearing is due
        // east, 90 degrees.
        places("Harbour", 0.0, 0.01);
        CompassActivity activity = Launch.start();
        Launch.fix(0, 0);
        // Rows 0 and 1 are the fixed entries; saved places follow from index 2, so the first place
        // is clicked at row 2.
        RecyclerView rows = navigationRows(activity);
        assertEquals(List.of("Enter coordinates", "Search an address", "Harbour"), titles(rows));
        click(rows, 2);

        // Without true north the needle is relative to magnetic north, so the expected 90 is
        // reduced by the declination at (0, 0) now, within half a degree.
        assertEquals(90 - new GeomagneticField(0, 0, 0, System.currentTimeMillis()).getDeclination(), needle(activity), 0.5);
        // 0.01 degrees of longitude at the equator is about 1113 m, or 0.69 miles, shown rounded
        // to one decimal with a thin space (U+2009) before the unit.
        assertEquals("0.7\u2009mi", distance(activity));
        View text = activity.findViewById(R.id.text_destination);
        // Re-measuring with unspecified specs gives the text's natural width; equality means the
        // laid-out view already fits its current text.
        int width = text.getWidth();
        text.measure(0, 0);
        assertEquals(text.getMeasuredWidth(), width);
        // The action_close_app item that opens this sheet is hidden while a target is being
        // followed.
        assertFalse(Launch.menu(activity).findItem(R.id.action_close_app).isVisible());

        // Calibrate ends navigation: the distance text empties, the needle returns to 0 and the
        // close_app item shows again.
        activity.onOptionsItemSelected(Launch.menu(activity).findItem(R.id.action_calibrate));
        Launch.idle();
        assertEquals("", distance(activity));
        assertEquals(0, needle(activity), 0.01);
        assertTrue(Launch.menu(activity).findItem(R.id.action_close_app).isVisible());

        // A new compass page picks its unit afresh, not in the miles the last one left.
        places("Kiosk", 0.0, 0.001);
        // Harbour is still saved, so Kiosk is looked up by title rather than by a fixed row index.
        activity = Launch.start();
        Launch.fix(0, 0);
        RecyclerView again = navigationRows(activity);
        click(again, titles(again).indexOf("Kiosk"));
        // 0.001 degrees is about 111 m, or 365 ft; a short distance in miles units is given in
        // feet.
        assertEquals("365\u2009ft", distance(activity));
    }

    @Test
    public void coordinatesAndAddressRowsSetTheTargetByTrueNorthWhenChosen() throws Exception {
        // With true north on, no declination is subtracted, so the needle equals the plain
        // bearing.
        pref("use_true_north", true);
        // The name Harbour geocodes to a point 0.01 degrees west of the fix, which should turn the
        // needle to -90.
        FakeGeocoder.fromName.put("Harbour", List.of(FakeGeocoder.address("Quay 1", "Port", null, null, 0.0, -0.01)));
        CompassActivity activity = Launch.start();
        Launch.fix(0, 0);
        // Row 0 opens the coordinates dialog; the typed "0, 0.01" sets a target due east.
        click(navigationRows(activity), 0);
        ok(type("0, 0.01"));
        assertEquals(90, needle(activity), 0.5);

        click(navigationRows(activity), 1);
        ok(type("Harbour"));
        // The pause and the idle let the name lookup finish and its result reach the main thread
        // before the needle is read.
        Thread.sleep(200);
        Launch.idle();
        assertEquals(-90, needle(activity), 0.5);
    }

    @Test
    public void distanceShowsInTheChosenUnitAndATapKeepsTheOther() throws Exception {
        // Unit "1" gives metres and kilometres, as the assertions below show.
        pref("unit_of_distance", "1");
        places("Tower", 0.0, 0.0);
        CompassActivity activity = Launch.start();
        click(navigationRows(activity), 2);
        // Moving north by latitude: 0.0045 degrees is about 498 m, shown in whole metres. 0.0135
        // degrees is about 1493 m, shown as 1.5 km. 0.1 degrees is about 11057 m, shown as 11 km.
        assertEquals("498\u2009m", distanceAt(activity, 0.0045));
        assertEquals("1.5\u2009km", distanceAt(activity, 0.0135));
        assertEquals("11\u2009km", distanceAt(activity, 0.1));
        // Tapping the distance switches to the other form, whole metres, and that choice holds for
        // the next fix (0.2 degrees gives 22115 m).
        activity.findViewById(R.id.text_destination).performClick();
        assertEquals("11057\u2009m", distance(activity));
        assertEquals("22115\u2009m", distanceAt(activity, 0.2));

        // Unit changes take effect on the next fix without a restart. For 0.0135 degrees (about
        // 1493 m): unit 2 gives 0.9 mi, unit 3 gives 1632 yd and unit 4 gives 0.8 NM. For 0.0009
        // degrees (about 99.5 m): unit 2 gives 326 ft.
        pref("unit_of_distance", "2");
        assertEquals("0.9\u2009mi", distanceAt(activity, 0.0135));
        assertEquals("326\u2009ft", distanceAt(activity, 0.0009));
        pref("unit_of_distance", "3");
        assertEquals("1632\u2009yd", distanceAt(activity, 0.0135));
        pref("unit_of_distance", "4");
        assertEquals("0.8\u2009NM", distanceAt(activity, 0.0135));
    }

    @Test
    public void arrivingWithinThreeMetresEndsNavigationWhenFinishIsOn() throws Exception {
        // Finish is off first, so a fix about 2.2 m from the place only shows "2 m" and keeps
        // navigating.
        pref("finish_navigation", false);
        pref("unit_of_distance", "1");
        places("Gate", 0.0, 0.0);
        CompassActivity activity = Launch.start();
        Launch.fix(0.001, 0);
        click(navigationRows(activity), 2);
        assertEquals("2\u2009m", distanceAt(activity, 0.00002));

        // The preference is written while the activity runs and takes effect on the next fix.
        // Within three metres that fix clears the distance, vibrates for 150 ms, shows the arrival
        // snackbar and brings back the close_app item.
        pref("finish_navigation", true);
        Launch.fix(0.00002, 0);
        assertEquals("", distance(activity));
        assertEquals(150, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals("You have arrived", snackbar(activity));
        assertTrue(Launch.menu(activity).findItem(R.id.action_close_app).isVisible());
    }

    @Test
    public void swipeLeftRemovesAfterThreeSecondsUnlessUndoneOrAtOnceOnClose() throws Exception {
        // Places A, B and C land at sheet rows 2, 3 and 4.
        places("A", 1.0, 1.0, "B", 2.0, 2.0, "C", 3.0, 3.0);
        CompassActivity activity = Launch.start();
        RecyclerView rows = navigationRows(activity);
        PageListSheet sheet = fragment(activity, PageListSheet.class);
        // Counts earlier notifications so that the index below points at the first one sent after
        // the swipe.
        int notified = shadowOf(activity.getContentResolver()).getNotifiedUris().size();
        // A left swipe does not delete at once; it puts an undo button on the row and waits three
        // seconds.
        swipe(rows, 2, ItemTouchHelper.LEFT);
        assertEquals(View.VISIBLE, undo(rows, 2).getVisibility());
        // After the delay A is gone from the database and from the sheet, and the app's content
        // URI is notified.
        idle3s();
        assertEquals(List.of("B", "C"), names(activity));
        assertEquals(List.of("B", "C"), titles(rows(sheet, R.id.recyclerView)).subList(2, 4));
        assertEquals("content://apps.r.compass", shadowOf(activity.getContentResolver()).getNotifiedUris().get(notified).uri.toString());

        // B, now at row 2, is swiped and then undone within the delay, so it stays.
        swipe(rows, 2, ItemTouchHelper.LEFT);
        undo(rows, 2).performClick();
        idle3s();
        assertEquals(List.of("B", "C"), names(activity));

        // C is swiped and the sheet is closed; closing removes it at once, before the three
        // seconds pass.
        swipe(rows, 3, ItemTouchHelper.LEFT);
        sheet.dismiss();
        Launch.idle();
        assertEquals(List.of("B"), names(activity));
        // Runs the main looper past the delay that was pending when the sheet was closed.
        idle3s();
    }

    @Test
    public void swipeRightShowsThePlaceWithCopyAndMap() throws Exception {
        // Form "3" shows decimal degrees with hemisphere letters, as asserted on the dialog text
        // below.
        pref("unit_of_distance", "1");
        pref("coordinate_form", "3");
        places("Lighthouse", 0.0, 0.01);
        CompassActivity activity = Launch.start();
        Launch.fix(0, 0);
        // A right swipe opens a details dialog for the place instead of removing it.
        swipe(navigationRows(activity), 2, ItemTouchHelper.RIGHT);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title appends the distance from the fix in brackets: 0.01 degrees is about 1.1 km.
        assertEquals("Lighthouse (1.1\u2009km)", shadowOf(dialog).getTitle().toString());
        assertEquals("0.00000\u00b0\u2009N  0.01000\u00b0\u2009E", ((TextView) dialog.findViewById(R.id.page_coordinates)).getText().toString());
        View map = dialog.findViewById(R.id.open_map);
        // The map button is disabled and dimmed to 0.3 alpha.
        assertFalse(map.isEnabled());
        assertEquals(0.3f, map.getAlpha(), 0.001);
        // Copy puts plain comma-separated decimals on the clipboard, not the display form, and
        // closes the dialog.
        dialog.findViewById(R.id.copy_coordinates).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("0.00000, 0.01000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void navigationShortcutOpensTheSheetOnTheCompassPageOnce() throws Exception {
        Launch.phone(true);
        // The NAVIGATION shortcut action is sent to the Grey splash alias rather than straight to
        // the compass activity.
        Intent shortcut = new Intent("apps.r.compass.NAVIGATION").setClassName(Launch.app(), StartActivity.Grey.class.getName());
        // A kept controller lets the test drive the same activity through restart below.
        ActivityController<CompassActivity> controller = Launch.kept(shortcut);
        CompassActivity activity = controller.get();
        // The shortcut opens the navigation sheet on page 0 of the pager.
        assertTrue(fragment(activity, PageListSheet.class).requireDialog().isShowing());
        assertEquals(0, ((CustomViewPager) activity.findViewById(R.id.ca_viewpager)).getCurrentItem());
        fragment(activity, PageListSheet.class).dismiss();

        // Back from Settings, and a later start from the launcher in the same process.
        CompassPageTest.openSettings(controller).requireActivity().finish();
        // Returning to the activity must not reopen the sheet, because the shortcut was already
        // handled once.
        controller.restart().start().resume();
        Launch.idle();
        assertFalse(showsSheet(activity));
        // A fresh launcher start goes through the splash; the compass activity it starts must not
        // show the sheet either.
        StartActivity splash = Robolectric.buildActivity(StartActivity.Grey.class, Launch.launcherIntent()).setup().get();
        assertFalse(showsSheet(Robolectric.buildActivity(CompassActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get()));
    }

    /**
     * Idles first so pending fragment transactions are committed before the fragment list is
     * searched.
     */
    private static boolean showsSheet(CompassActivity activity) {
        Launch.idle();
        return activity.getSupportFragmentManager().getFragments().stream().anyMatch(PageListSheet.class::isInstance);
    }

    /**
     * Arguments come in triples of name, latitude and longitude. The casts need a String and two
     * Doubles, so an int literal here throws ClassCastException. The database is closed before the
     * activity starts, so the activity loads these pages.
     */
    private static void places(Object... nameLatLon) {
        PageDatabase database = new PageDatabase(Launch.app());
        database.open();
        for (int i = 0; i < nameLatLon.length; i += 3) {
            database.getPageStore().addPage((String) nameLatLon[i], (double) nameLatLon[i + 1], (double) nameLatLon[i + 2]);
        }
        database.close();
    }

    /**
     * Loads a fresh PageDatabase, so the names reflect what was stored, not what the sheet shows.
     */
    private static List<String> names(CompassActivity activity) {
        List<String> names = new ArrayList<>();
        for (PageItem page : new PageDatabase(activity).load().getPages()) names.add(page.getName());
        return names;
    }

    /**
     * The action_close_app menu item opens the navigation sheet. The sheet's list is then laid out
     * by rows() so its row views exist.
     */
    private static RecyclerView navigationRows(CompassActivity activity) {
        activity.onOptionsItemSelected(Launch.menu(activity).findItem(R.id.action_close_app));
        Launch.idle();
        return rows(fragment(activity, PageListSheet.class), R.id.recyclerView);
    }

    /**
     * Calls onSwiped directly on each attached ItemTouchHelper's private callback, bypassing touch
     * gestures. The target row must already be laid out, or the view holder is null.
     */
    private static void swipe(RecyclerView rows, int position, int direction) throws ReflectiveOperationException {
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        for (int i = 0; i < rows.getItemDecorationCount(); i++) {
            if (rows.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                ((ItemTouchHelper.Callback) callback.get(rows.getItemDecorationAt(i))).onSwiped(rows.findViewHolderForAdapterPosition(position), direction);
            }
        }
        Launch.idle();
        // Lays the list out again so the changed rows and their undo buttons get view holders.
        rows.layout(0, 0, rows.getWidth(), rows.getHeight());
    }

    private static View undo(RecyclerView rows, int position) {
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.undo_button);
    }

    /**
     * Advances the main looper clock by three seconds, running any delayed tasks due in that time,
     * such as pending removals.
     */
    private static void idle3s() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * Idles one second so posted needle updates run, then reads the private needleAngle field from
     * the compass view.
     */
    private static float needle(CompassActivity activity) throws ReflectiveOperationException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Field angle = CompassView.class.getDeclaredField("needleAngle");
        angle.setAccessible(true);
        return angle.getFloat(activity.findViewById(R.id.view_compass));
    }

    /**
     * Only Boolean and String values are handled; any other type fails the String cast. commit
     * writes synchronously, so the value is there when next read.
     */
    private static void pref(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Launch.app()).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value).commit();
        else editor.putString(key, (String) value).commit();
    }

    /**
     * Moves the fix north or south along longitude 0, then returns the destination text for the
     * new position.
     */
    private static String distanceAt(CompassActivity activity, double latitude) {
        Launch.fix(latitude, 0);
        return distance(activity);
    }

    private static String distance(CompassActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_destination)).getText().toString();
    }
}
