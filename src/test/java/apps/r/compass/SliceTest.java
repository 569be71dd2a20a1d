/*
 * Drives NavigationSliceProvider under Robolectric: each test clears the provider's data, stores
 * places through PageDatabase, feeds a GPS fix to the shadow LocationManager, and then binds the
 * navigation slice. The first bind gives one loading row. After the background load posts back, a
 * second bind gives the built rows and header.
 */
package apps.r.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import androidx.slice.Slice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SliceTest {

    private static final Uri NAVIGATION = Uri.parse("content://apps.r.compass/navigation");
    private NavigationSliceProvider provider;

    @Before
    public void host() {
        Launch.phone(true);
        // Clearing the provider's data here is what lets bindAfterLoad expect the loading row on
        // its first bind in every test.
        NavigationSliceProvider.resetData(Launch.app());
        provider = Robolectric.setupContentProvider(NavigationSliceProvider.class, "apps.r.compass");
    }

    private static void save(String name, double latitude, double longitude) {
        PageDatabase database = new PageDatabase(Launch.app());
        database.load().addPage(name, latitude, longitude);
        database.save();
    }

    private static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(Launch.locationManager()).simulateLocation(location);
    }

    /** Binds, lets the background load post back, and binds again as the host does on the change. */
    private Slice bindAfterLoad() throws InterruptedException {
        Slice loading = provider.onBindSlice(NAVIGATION);
        assertEquals(1, loading.getRows().size());
        assertTrue(loading.getRows().get(0).isLoading());
        // The sleep gives the background load time to finish before Launch.idle lets its posted
        // result run. Without it, the second bind could still see the loading row.
        Thread.sleep(200);
        Launch.idle();
        return provider.onBindSlice(NAVIGATION);
    }

    private static List<String> titles(Slice slice) {
        List<String> titles = new ArrayList<>();
        for (Slice.Row row : slice.getRows()) {
            titles.add(String.valueOf(row.getTitle()));
            // getSavedIntent is the Intent wrapped by the row's PendingIntent, so every row must
            // open CompassActivity when tapped.
            Intent opened = shadowOf(row.getAction()).getSavedIntent();
            assertEquals(CompassActivity.class.getName(), opened.getComponent().getClassName());
        }
        return titles;
    }

    @Test
    public void savedPlacesShowWithTheirDistanceFromTheLastFix() throws Exception {
        // At the equator, 0.01 degrees of longitude and 0.02 degrees of latitude are about 1.11 km
        // and 2.22 km from the fix at (0, 0). These give the "1.1 km" and "2.2 km" titles.
        save("Home", 0, 0.01);
        save("Work", 0.02, 0);
        fix(0, 0);

        assertEquals(NavigationSliceProvider.class.getName(), Launch.app().getPackageManager().resolveContentProvider("apps.r.compass", 0).name);
        Slice slice = bindAfterLoad();

        // The finished load notifies the authority uri, which is the change a host answers by
        // binding again.
        assertTrue(shadowOf(Launch.app().getContentResolver()).getNotifiedUris().stream()
                .anyMatch(n -> n.uri.equals(Uri.parse("content://apps.r.compass"))));
        assertEquals(List.of("Home: 1.1 km", "Work: 2.2 km"), titles(slice));
        assertEquals("Saved places", String.valueOf(slice.getHeaderTitle()));
        assertEquals("Home: 1.1 km | Work: 2.2 km", String.valueOf(slice.getHeaderSummary()));
    }

    @Test
    public void withoutPlacesOrFixTheSliceKeepsToWhatItKnows() throws Exception {
        Slice empty = bindAfterLoad();
        assertEquals(List.of("Saved places"), titles(empty));
        assertTrue(empty.getRows().get(0).isLoading());
        assertNull(empty.getHeaderTitle());

        save("Home", 0, 0.01);
        // A saved place alone does not change the slice that was already loaded. Only resetData
        // followed by a fresh load picks it up.
        assertEquals(1, provider.onBindSlice(NAVIGATION).getRows().size());
        NavigationSliceProvider.resetData(Launch.app());
        Slice names = bindAfterLoad();
        // Without a fix, rows show the bare name with no distance.
        assertEquals(List.of("Home"), titles(names));
        assertEquals("Home", String.valueOf(names.getHeaderSummary()));
    }
}
