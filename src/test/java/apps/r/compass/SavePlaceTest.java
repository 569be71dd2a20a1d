package apps.r.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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
public class SavePlaceTest {

    @After
    public void forgetShortcut() {
        App.pendingAction = null;
        App.pendingExtra = null;
    }

    @Test
    public void saveMenuSavesByCoordinatesByNameAndAtTheFix() throws Exception {
        CompassActivity activity = Launch.start();
        OptionsSheet sheet = openSaveSheet(activity);
        RecyclerView rows = rows(sheet, R.id.options);
        assertEquals("Coordinates", rowText(rows, 0));
        assertEquals("Name or address", rowText(rows, 1));
        assertEquals("Current location", rowText(rows, 2));

        click(rows, 2);
        assertEquals("Unable to save: no location yet", snackbar(activity));

        enterCoordinates(activity, "40.689225, -74.044532");
        type("Liberty").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();
        assertEquals("Place saved", snackbar(activity));

        FakeGeocoder.fromName.put("Eiffel Tower", List.of(FakeGeocoder.address("Champ de Mars", "Paris", null, "France", 48.8584, 2.2945)));
        click(rows(openSaveSheet(activity), R.id.options), 1);
        type("Eiffel Tower").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Thread.sleep(200);
        Launch.idle();

        FakeGeocoder.fromLocation = List.of(FakeGeocoder.address("1 Main St, Springfield", "Springfield", null, "USA", 0, 0));
        Launch.fix(39.7817, -89.6501);
        Thread.sleep(200);
        Launch.idle();
        click(rows(openSaveSheet(activity), R.id.options), 2);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1 Main St, Springfield", field(name).getText().toString());
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();
        assertEquals("Place saved", snackbar(activity));

        List<PageItem> pages = new PageDatabase(activity).load().getPages();
        assertEquals(3, pages.size());
        assertPlace(pages.get(0), "Liberty", 40.689225, -74.044532);
        assertPlace(pages.get(1), "Eiffel Tower", 48.8584, 2.2945);
        assertPlace(pages.get(2), "1 Main St, Springfield", 39.7817, -89.6501);
    }

    @Test
    public void coordinatesDialogReadsEachFormAndRejectsWhatItCannot() throws Exception {
        CompassActivity activity = Launch.start();
        Object[][] forms = {
                {"40.689225, -74.044532", "Lat/Lon", 40.689225, -74.044532},
                {"40\u00b041'21\"N 74\u00b02'40\"W", "Lat/Lon", 40.689167, -74.044444},
                {"18 N 0580735 4504695", "UTM", 40.68920, -74.04451},
                {"56 S 0334786 6252080", "UTM", -33.85866, 151.21402},
                {"N 2000000 2000000", "UPS", 90.0, 0.0},
                {"18TWL8073504695", "MGRS", 40.6892, -74.0445},
        };
        for (Object[] form : forms) {
            click(rows(openSaveSheet(activity), R.id.options), 0);
            AlertDialog dialog = type((String) form[0]);
            assertEquals("Enter coordinates (" + form[1] + ")", shadowOf(dialog).getTitle().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Launch.idle();
            type("Place").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Launch.idle();
            PageItem saved = new PageDatabase(activity).load().getPages().get(0);
            assertEquals((String) form[0], (double) form[2], saved.getLatitude(), 1e-4);
            if ((double) form[2] != 90.0) assertEquals((String) form[0], (double) form[3], saved.getLongitude(), 1e-4);
        }
        for (String wrong : new String[]{"somewhere", "91, 10"}) {
            enterCoordinates(activity, wrong);
            assertEquals(wrong, "Coordinates not valid", snackbar(activity));
        }
    }

    @Test
    public void namesAreCheckedFiveAreKeptAndTheyOutliveTheApp() throws Exception {
        CompassActivity activity = Launch.start();
        click(rows(openSaveSheet(activity), R.id.options), 1);
        AlertDialog byName = type("  ");
        byName.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Name not valid", field(byName).getError().toString());
        assertTrue(byName.isShowing());
        byName.dismiss();

        AlertDialog named = enterCoordinates(activity, "1, 1");
        type("?!");
        assertEquals("Name not valid", field(named).getError().toString());
        named.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (String name : new String[]{"A", "B", "C", "D", "E"}) {
            enterCoordinates(activity, "2, 2");
            type(name).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        enterCoordinates(activity, "3, 3");
        type("B").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();

        CompassActivity again = Launch.throughSplash(Launch.launcherIntent());
        again.onOptionsItemSelected(Launch.menu(again).findItem(R.id.action_close_app));
        Launch.idle();
        RecyclerView rows = rows(fragment(again, PageListSheet.class), R.id.recyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 2; i < rows.getAdapter().getItemCount(); i++) names.add(rowText(rows, i));
        assertEquals(List.of("A", "C", "D", "E", "B"), names);
        assertEquals(3.0, new PageDatabase(again).load().getPages().get(4).getLatitude(), 0);
    }

    @Test
    public void saveLocationIntentOpensTheDialogItNames() throws Exception {
        Launch.phone(true);
        saveLocation("coordinates");
        assertEquals("Enter coordinates", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        CompassActivity activity = saveLocation("current_location");
        assertEquals("Unable to save: no location yet", snackbar(activity));

        String longName = "A very long name of a place that goes on and on past fifty characters";
        activity = saveLocation(longName);
        assertEquals("Save " + longName.substring(0, 50) + " by", ((TextView) fragment(activity, OptionsSheet.class).requireDialog().findViewById(R.id.message)).getText().toString());
    }

    private static CompassActivity saveLocation(String name) throws Exception {
        ShadowAlertDialog.reset();
        Intent intent = new Intent("apps.r.compass.SAVE_LOCATION").setClassName(Launch.app(), StartActivity.class.getName()).putExtra("name", name);
        CompassActivity activity = Launch.throughSplash(intent);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        return activity;
    }

    private static void assertPlace(PageItem page, String name, double latitude, double longitude) {
        assertEquals(name, page.getName());
        assertEquals(latitude, page.getLatitude(), 1e-4);
        assertEquals(longitude, page.getLongitude(), 1e-4);
    }

    private static OptionsSheet openSaveSheet(CompassActivity activity) {
        activity.onOptionsItemSelected(Launch.menu(activity).findItem(R.id.action_save_location));
        Launch.idle();
        return fragment(activity, OptionsSheet.class);
    }

    /** Menu, Coordinates row, the text, OK: leaves the dialog that comes next. */
    private static AlertDialog enterCoordinates(CompassActivity activity, String text) {
        click(rows(openSaveSheet(activity), R.id.options), 0);
        type(text).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog type(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = field(dialog);
        field.setText(text);
        return dialog;
    }

    static EditText field(AlertDialog dialog) {
        return find(dialog.getWindow().getDecorView(), EditText.class).get(0);
    }

    static <T extends Fragment> T fragment(CompassActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static RecyclerView rows(DialogFragment sheet, int id) {
        RecyclerView list = sheet.requireDialog().findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    static String rowText(RecyclerView rows, int position) {
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    static void click(RecyclerView rows, int position) {
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        Launch.idle();
    }

    static String snackbar(CompassActivity activity) {
        List<TextView> texts = new ArrayList<>();
        for (TextView t : find(activity.getWindow().getDecorView(), TextView.class)) {
            if (t.getId() == com.google.android.material.R.id.snackbar_text) texts.add(t);
        }
        assertTrue("no snackbar", !texts.isEmpty());
        return texts.get(texts.size() - 1).getText().toString();
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
