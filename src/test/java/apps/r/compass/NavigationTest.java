package apps.r.compass;

import static apps.r.compass.SavePlaceTest.click;
import static apps.r.compass.SavePlaceTest.fragment;
import static apps.r.compass.SavePlaceTest.rowText;
import static apps.r.compass.SavePlaceTest.rows;
import static apps.r.compass.SavePlaceTest.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGeocoder.class)
public class NavigationTest {

    @After
    public void forgetShortcut() {
        App.pendingAction = null;
        App.pendingExtra = null;
    }

    @Test
    public void navigateToSavedPlaceTurnsNeedleShowsDistanceAndStops() throws Exception {
        places("Harbour", 0.0, 0.01);
        CompassActivity activity = Launch.start();
        Launch.fix(0, 0);
        assertTrue(Launch.menu(activity).findItem(R.id.action_close_app).isVisible());
        assertFalse(Launch.menu(activity).findItem(R.id.action_calibrate).isVisible());

        RecyclerView rows = openNavigation(activity);
        assertEquals("Enter coordinates", rowText(rows, 0));
        assertEquals("Search an address", rowText(rows, 1));
        assertEquals("Harbour", rowText(rows, 2));
        click(rows, 2);

        assertEquals(90 - declination(0, 0), needle(activity), 0.5);
        assertEquals("0.7\u2009mi", distance(activity));
        assertTrue(Launch.menu(activity).findItem(R.id.action_calibrate).isVisible());

        activity.onOptionsItemSelected(Launch.menu(activity).findItem(R.id.action_calibrate));
        Launch.idle();
        assertEquals("", distance(activity));
        assertEquals(0, needle(activity), 0.01);
        assertTrue(Launch.menu(activity).findItem(R.id.action_close_app).isVisible());
    }

    @Test
    public void distanceShowsInTheChosenUnitAndATapKeepsTheOther() throws Exception {
        units("1");
        places("Tower", 0.0, 0.0);
        CompassActivity activity = Launch.start();
        click(openNavigation(activity), 2);
        assertEquals(Math.round(metres(0.0045)) + "\u2009m", distanceAt(activity, 0.0045));
        assertEquals("1.5\u2009km", distanceAt(activity, 0.0135));
        assertEquals("11\u2009km", distanceAt(activity, 0.1));

        activity.findViewById(R.id.text_destination).performClick();
        assertEquals(Math.round(metres(0.1)) + "\u2009m", distance(activity));
        assertEquals(Math.round(metres(0.2)) + "\u2009m", distanceAt(activity, 0.2));

        units("2");
        assertEquals("0.9\u2009mi", distanceAt(activity, 0.0135));
        assertEquals(Math.round(metres(0.0009) * 3.28084) + "\u2009ft", distanceAt(activity, 0.0009));
        units("3");
        assertEquals(Math.round(metres(0.0135) / 0.9144) + "\u2009yd", distanceAt(activity, 0.0135));
        units("4");
        assertEquals("0.8\u2009NM", distanceAt(activity, 0.0135));
    }

    @Test
    public void arrivingWithinThreeMetresEndsNavigation() throws Exception {
        places("Gate", 0.0, 0.0);
        CompassActivity activity = Launch.start();
        Launch.fix(0.001, 0);
        click(openNavigation(activity), 2);
        Launch.fix(0.00002, 0);

        assertFalse(activity.compassFragment.hasTarget());
        assertEquals("", distance(activity));
        assertEquals(150, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("You have arrived", snackbar(activity));
        assertTrue(Launch.menu(activity).findItem(R.id.action_close_app).isVisible());
    }

    @Test
    public void withoutFinishNavigationTheTargetStaysOnArrival() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Launch.app()).edit().putBoolean("finish_navigation", false).commit();
        units("1");
        places("Gate", 0.0, 0.0);
        CompassActivity activity = Launch.start();
        click(openNavigation(activity), 2);
        assertEquals("2\u2009m", distanceAt(activity, 0.00002));
        assertTrue(activity.compassFragment.hasTarget());
    }

    @Test
    public void swipeLeftRemovesThePlaceAfterThreeSeconds() throws Exception {
        places("A", 1.0, 1.0, "B", 2.0, 2.0, "C", 3.0, 3.0);
        CompassActivity activity = Launch.start();
        RecyclerView rows = openNavigation(activity);
        int notified = shadowOf(activity.getContentResolver()).getNotifiedUris().size();
        swipe(rows, 2, ItemTouchHelper.LEFT);
        assertEquals(View.VISIBLE, rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.undo_button).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("B", "C"), names(new PageDatabase(activity).load()));
        assertEquals("B", rowText(rows(fragment(activity, PageListSheet.class), R.id.recyclerView), 2));
        assertEquals("content://apps.r.compass", shadowOf(activity.getContentResolver()).getNotifiedUris().get(notified).uri.toString());
    }

    @Test
    public void undoKeepsThePlaceAndClosingTheSheetRemovesAtOnce() throws Exception {
        places("A", 1.0, 1.0, "B", 2.0, 2.0, "C", 3.0, 3.0);
        CompassActivity activity = Launch.start();
        PageListSheet sheet = openSheet(activity);
        RecyclerView rows = rows(sheet, R.id.recyclerView);
        swipe(rows, 2, ItemTouchHelper.LEFT);
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.undo_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("A", rowText(rows(sheet, R.id.recyclerView), 2));

        swipe(rows, 3, ItemTouchHelper.LEFT);
        sheet.dismiss();
        Launch.idle();
        assertEquals(List.of("A", "C"), names(new PageDatabase(activity).load()));
    }

    @Test
    public void swipeRightShowsThePlaceWithCopyAndMap() throws Exception {
        units("1");
        PreferenceManager.getDefaultSharedPreferences(Launch.app()).edit().putString("coordinate_form", "3").commit();
        places("Lighthouse", 0.0, 0.01);
        CompassActivity activity = Launch.start();
        Launch.fix(0, 0);
        swipe(openNavigation(activity), 2, ItemTouchHelper.RIGHT);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lighthouse (1.1\u2009km)", shadowOf(dialog).getTitle().toString());
        assertEquals("0.00000\u00b0\u2009N  0.01000\u00b0\u2009E", ((TextView) dialog.findViewById(R.id.page_coordinates)).getText().toString());
        ImageButton map = dialog.findViewById(R.id.open_map);
        assertFalse(map.isEnabled());
        assertEquals(0.3f, map.getAlpha(), 0.001);
        dialog.findViewById(R.id.copy_coordinates).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0.00000, 0.01000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(dialog.isShowing());
    }

    static void swipe(RecyclerView rows, int position, int direction) throws ReflectiveOperationException {
        for (int i = 0; i < rows.getItemDecorationCount(); i++) {
            if (rows.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                ((ItemTouchHelper.Callback) callback.get(rows.getItemDecorationAt(i))).onSwiped(rows.findViewHolderForAdapterPosition(position), direction);
            }
        }
        Launch.idle();
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, rows.getMeasuredHeight());
    }

    static List<String> names(PageStore store) {
        List<String> names = new ArrayList<>();
        for (PageItem page : store.getPages()) names.add(page.getName());
        return names;
    }

    @Test
    public void coordinatesAndAddressRowsSetTheTargetByTrueNorthWhenChosen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Launch.app()).edit().putBoolean("use_true_north", true).commit();
        FakeGeocoder.fromName.put("Harbour", List.of(FakeGeocoder.address("Quay 1", "Port", null, null, 0.0, -0.01)));
        CompassActivity activity = Launch.start();
        Launch.fix(0, 0);
        click(openNavigation(activity), 0);
        AlertDialog coordinates = ShadowAlertDialog.getLatestAlertDialog();
        SavePlaceTest.field(coordinates).setText("0, 0.01");
        coordinates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(90, needle(activity), 0.5);
        assertTrue(Launch.menu(activity).findItem(R.id.action_calibrate).isVisible());

        click(openNavigation(activity), 1);
        AlertDialog address = ShadowAlertDialog.getLatestAlertDialog();
        SavePlaceTest.field(address).setText("Harbour");
        address.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Thread.sleep(200);
        Launch.idle();
        assertEquals(-90, needle(activity), 0.5);
    }

    @Test
    public void navigationShortcutOpensTheSheetOnTheCompassPage() throws Exception {
        Launch.phone(true);
        Intent shortcut = new Intent("apps.r.compass.NAVIGATION").setClassName(Launch.app(), StartActivity.Grey.class.getName()).putExtra("name", "name").putExtra("shortcut", true);
        CompassActivity activity = Launch.throughSplash(shortcut);
        assertTrue(fragment(activity, PageListSheet.class).requireDialog().isShowing());
        assertEquals(0, ((CustomViewPager) activity.findViewById(R.id.ca_viewpager)).getCurrentItem());
    }

    static void units(String setting) {
        PreferenceManager.getDefaultSharedPreferences(Launch.app()).edit().putString("unit_of_distance", setting).commit();
    }

    static float metres(double latitude) {
        float[] result = new float[1];
        Location.distanceBetween(latitude, 0, 0, 0, result);
        return result[0];
    }

    static String distanceAt(CompassActivity activity, double latitude) {
        Launch.fix(latitude, 0);
        return distance(activity);
    }

    static void places(Object... nameLatLon) {
        PageDatabase database = new PageDatabase(Launch.app());
        database.open();
        for (int i = 0; i < nameLatLon.length; i += 3) {
            database.getPageStore().addPage((String) nameLatLon[i], (double) nameLatLon[i + 1], (double) nameLatLon[i + 2]);
        }
        database.close();
    }

    static PageListSheet openSheet(CompassActivity activity) {
        openNavigation(activity);
        return fragment(activity, PageListSheet.class);
    }

    static RecyclerView openNavigation(CompassActivity activity) {
        activity.onOptionsItemSelected(Launch.menu(activity).findItem(R.id.action_close_app));
        Launch.idle();
        return rows(fragment(activity, PageListSheet.class), R.id.recyclerView);
    }

    static float declination(double latitude, double longitude) {
        return new GeomagneticField((float) latitude, (float) longitude, 0, System.currentTimeMillis()).getDeclination();
    }

    static float needle(CompassActivity activity) throws ReflectiveOperationException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Field angle = CompassView.class.getDeclaredField("needleAngle");
        angle.setAccessible(true);
        return angle.getFloat(activity.findViewById(R.id.view_compass));
    }

    static String distance(CompassActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_destination)).getText().toString();
    }
}
