/*
 * Robolectric tests for saving places through the save menu's options sheet: by typed coordinates,
 * by a name geocoded with FakeGeocoder, and at the current fix. Saved results are checked by
 * loading PageDatabase afresh and formatting the page at an index. The class also holds the static
 * helpers that NavigationTest imports. These type into and confirm the latest AlertDialog, find
 * attached fragments, and lay out a sheet's RecyclerView at a fixed size so its rows exist. Others
 * read row titles, click rows and return the newest snackbar text.
 */
package apps.r.compass;

import static org.junit.Assert.assertEquals;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGeocoder.class)
public class SavePlaceTest {

    @Before
    public void forgetAddresses() {
        FakeGeocoder.reset();
    }

    @Test
    public void saveMenuSavesByCoordinatesByNameAndAtTheFix() throws Exception {
        CompassActivity activity = Launch.start();
        RecyclerView rows = saveRows(activity);
        assertEquals(List.of("Coordinates", "Name or address", "Current location"), titles(rows));
        // Row 2 saves at the current fix; before any fix there is nothing to save and only a
        // snackbar appears.
        click(rows, 2);
        assertEquals("Unable to save: no location yet", snackbar(activity));

        // Saving by coordinates takes two dialogs: coordinates first, then the name.
        save(activity, "40.689225, -74.044532", "Liberty");
        assertEquals("Place saved", snackbar(activity));

        // A canned forward lookup, so saving the name "Eiffel Tower" stores these coordinates.
        FakeGeocoder.fromName.put("Eiffel Tower", List.of(FakeGeocoder.address("Champ de Mars", "Paris", null, "France", 48.8584, 2.2945)));
        click(saveRows(activity), 1);
        ok(type("Eiffel Tower"));
        Thread.sleep(200);
        Launch.idle();

        String address = "Liberty Island, New York Harbor, New York County";
        // The reverse lookup's address sits at (0, 0), but the saved place below uses the fix's
        // coordinates, not the address's.
        FakeGeocoder.fromLocation = List.of(FakeGeocoder.address(address + ", NY 10004, USA", null, null, null, 0, 0));
        Launch.fix(39.7817, -89.6501);
        Thread.sleep(200);
        Launch.idle();
        click(saveRows(activity), 2);
        // The name field is prefilled with the address, shortened and ended with an ellipsis.
        assertEquals(address + "\u2026", field(ShadowAlertDialog.getLatestAlertDialog()).getText().toString());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Place saved", snackbar(activity));

        // Pages are listed in the order they were saved.
        assertEquals("Liberty 40.6892 -74.0445", place(0));
        assertEquals("Eiffel Tower 48.8584 2.2945", place(1));
        assertEquals(address + "\u2026 39.7817 -89.6501", place(2));
    }

    @Test
    public void coordinatesDialogReadsEachFormAndRejectsWhatItCannot() throws Exception {
        CompassActivity activity = Launch.start();
        // Each row holds the input text, the form named in the dialog title, and the latitude and
        // longitude expected to be stored at four decimals.
        String[][] forms = {
                {"40.689225, -74.044532", "Lat/Lon", "40.6892 -74.0445"},
                {"40\u00b041'21\"N 74\u00b02'40\"W", "Lat/Lon", "40.6892 -74.0444"},
                {"S33.8568 E151.2153", "Lat/Lon", "-33.8568 151.2153"},
                {"18 N 580735 4504695", "UTM", "40.6892 -74.0445"},
                {"56 S 334786 6252080", "UTM", "-33.8587 151.2140"},
                {"N 2000000 2000000", "UPS", "90.0000 0.0000"},
                {"18TWL8073504695", "MGRS", "40.6892 -74.0445"},
        };
        for (String[] form : forms) {
            click(saveRows(activity), 0);
            AlertDialog dialog = type(form[0]);
            // The detected form appears in the title as soon as the text is typed, before OK.
            assertEquals("Enter coordinates (" + form[1] + ")", shadowOf(dialog).getTitle().toString());
            ok(dialog);
            ok(type("Place"));
            // Each pass saves under the same name "Place", which replaces the earlier one, so
            // index 0 holds the newest result.
            assertEquals(form[0], "Place " + form[2], place(0));
        }
        // Unreadable text and a latitude above 90 both give the same snackbar.
        for (String wrong : new String[]{"somewhere", "91, 10"}) {
            click(saveRows(activity), 0);
            ok(type(wrong));
            assertEquals(wrong, "Coordinates not valid", snackbar(activity));
        }
    }

    @Test
    public void namesAreCheckedFiveAreKeptAndTheyOutliveTheApp() throws Exception {
        CompassActivity activity = Launch.start();
        click(saveRows(activity), 1);
        // A blank name leaves the dialog open with an error on its field instead of saving.
        AlertDialog byName = type("  ");
        ok(byName);
        assertEquals("Name not valid", field(byName).getError().toString());
        assertTrue(byName.isShowing());
        byName.dismiss();

        // A name of only punctuation is saved, but under the text "Name not valid".
        save(activity, "1, 1", "?!");
        assertEquals("Name not valid 1.0000 1.0000", place(0));
        for (String name : new String[]{"A", "B", "C", "D", "E"}) save(activity, "2, 2", name);
        // Re-saving B with new coordinates replaces the earlier B.
        save(activity, "3, 3", "B");

        // The list outlives a new start through the launcher splash. Only five are kept: the
        // oldest entry is gone and the re-saved B comes last, at index 4.
        CompassActivity again = Launch.throughSplash(Launch.launcherIntent());
        again.onOptionsItemSelected(Launch.menu(again).findItem(R.id.action_close_app));
        Launch.idle();
        assertEquals(List.of("A", "C", "D", "E", "B"), titles(rows(fragment(again, PageListSheet.class), R.id.recyclerView)).subList(2, 7));
        assertEquals("B 3.0000 3.0000", place(4));
    }

    @Test
    public void saveLocationIntentOpensTheDialogItNames() throws Exception {
        Launch.phone(true);
        // The intent's name extra chooses the dialog: "coordinates" opens coordinate entry and
        // "current_location" saves at the fix. Any other text becomes a place name in the options
        // sheet message, cut to 50 characters.
        saveLocation("coordinates");
        assertEquals("Enter coordinates", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        assertEquals("Unable to save: no location yet", snackbar(saveLocation("current_location")));

        OptionsSheet sheet = fragment(saveLocation("n".repeat(60)), OptionsSheet.class);
        assertEquals("Save " + "n".repeat(50) + " by", ((TextView) sheet.requireDialog().findViewById(R.id.message)).getText().toString());
    }

    /**
     * Clears recorded dialogs so getLatestAlertDialog only sees what this launch opens, and idles
     * 300 ms for work the start posts with a delay.
     */
    private static CompassActivity saveLocation(String name) throws Exception {
        ShadowAlertDialog.reset();
        Intent intent = new Intent("apps.r.compass.SAVE_LOCATION").setClassName(Launch.app(), StartActivity.class.getName()).putExtra("name", name);
        CompassActivity activity = Launch.throughSplash(intent);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the test machine's locale.
     */
    private static String place(int index) {
        PageItem page = new PageDatabase(Launch.app()).load().getPages().get(index);
        return String.format(java.util.Locale.US, "%s %.4f %.4f", page.getName(), page.getLatitude(), page.getLongitude());
    }

    /**
     * The save menu item opens an OptionsSheet whose list has the id options.
     */
    private static RecyclerView saveRows(CompassActivity activity) {
        activity.onOptionsItemSelected(Launch.menu(activity).findItem(R.id.action_save_location));
        Launch.idle();
        return rows(fragment(activity, OptionsSheet.class), R.id.options);
    }

    private static void save(CompassActivity activity, String coordinates, String name) {
        click(saveRows(activity), 0);
        ok(type(coordinates));
        ok(type(name));
    }

    /**
     * Types into the first EditText of the most recently shown dialog and returns that dialog so
     * the caller can confirm it.
     */
    static AlertDialog type(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        field(dialog).setText(text);
        return dialog;
    }

    /**
     * Idles after the click so work posted by the button handler runs before the caller checks
     * results.
     */
    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();
    }

    /**
     * Takes the first EditText found in a depth-first walk of the dialog's window.
     */
    static EditText field(AlertDialog dialog) {
        return find(dialog.getWindow().getDecorView(), EditText.class).get(0);
    }

    /**
     * findFirst().get() throws NoSuchElementException when no fragment of that type is attached.
     */
    static <T extends Fragment> T fragment(CompassActivity activity, Class<T> type) {
        return type.cast(activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /**
     * A RecyclerView only creates row views once it is measured and laid out. It gets 1080 px
     * exactly across and up to 2000 px down, so only rows fitting in that height become children.
     */
    static RecyclerView rows(DialogFragment sheet, int id) {
        RecyclerView list = sheet.requireDialog().findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    /**
     * Reads child views in layout order, so rows not laid out are missing from the list.
     */
    static List<String> titles(RecyclerView rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    /**
     * The row must already be laid out; otherwise findViewHolderForAdapterPosition returns null
     * and this throws.
     */
    static void click(RecyclerView rows, int position) {
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        Launch.idle();
    }

    /**
     * Keeps only snackbar message views and returns the last one in tree order, the newest
     * snackbar. It throws when none is showing.
     */
    static String snackbar(CompassActivity activity) {
        List<TextView> texts = find(activity.getWindow().getDecorView(), TextView.class);
        texts.removeIf(t -> t.getId() != com.google.android.material.R.id.snackbar_text);
        return texts.get(texts.size() - 1).getText().toString();
    }

    /**
     * Pre-order walk: a matching root is listed before any of its matching descendants.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }
}
