package apps.r.compass;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.slice.Slice;
import androidx.slice.SliceProvider;
import androidx.slice.builders.ListBuilder;
import androidx.slice.builders.SliceAction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Slice that lists saved pages with their distance from the last GPS fix. The distances and the
 * loaded flag are static, so every instance shares them; pageNames is per instance.
 */
public class NavigationSliceProvider extends SliceProvider {

    /**
     * Distance strings in page order, parallel to pageNames; onDataLoaded replaces the whole list
     * instead of appending to it.
     */
    private static ArrayList<String> distances = new ArrayList<>();

    /**
     * Filled only on the instance passed to startLoading, and empty until that load posts its
     * results.
     */
    private ArrayList<String> pageNames = new ArrayList<String>();
    /**
     * False until a load has posted its results, and false again after resetData; while it is
     * false, every bind starts another load.
     */
    private static boolean dataLoaded;

    /**
     * Returns null when there is no context or the URI has no path.
     */
    private Slice buildSlice(Uri uri) {
        if ((getContext() == null) || (uri.getPath() == null)) {
            return null;
        }
        // A TTL of -1 (ListBuilder.INFINITY) marks the content as not expiring.
        ListBuilder listBuilder =
                new ListBuilder(getContext(), uri, -1L)
                        .setAccentColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

        SliceAction action = buildAction(true);

        // Three states: not loaded (start a load and show the loading row), loaded with no pages,
        // and loaded with pages.
        if (!dataLoaded) {
            startLoading(this);
            listBuilder
                    .addRow(new ListBuilder.RowBuilder()
                    .setPrimaryAction(action)
                    .setTitle(getContext().getString(R.string.sliceLoading), true))
                    .addAction(action);
        } else if (pageNames.size() == 0) {
            // No new load starts on this path because dataLoaded is already true, so an empty
            // database keeps showing this row until resetData.
            listBuilder
                    .addRow(new ListBuilder.RowBuilder()
                            .setPrimaryAction(action)
                            .setTitle(getContext().getString(R.string.sliceLoading), true))
                    .addAction(action);
        } else {
            listBuilder = new ListBuilder(getContext(), uri, -1L)
                    .setHeader(new ListBuilder.HeaderBuilder()
                            .setTitle(getContext().getString(R.string.sliceLoading)))
                    .setAccentColor(ContextCompat.getColor(getContext(), R.color.colorPrimary))
                    .addAction(buildAction(false));

            // Collects every entry for the header summary; for example, names A and B with
            // distances 1.2 and 3.4 give "A: 1.2 km | B: 3.4 km".
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (String pageName : pageNames) {
                sb.append(pageName);
                // computeDistances writes "N/A" for every entry when there is no fix, so checking
                // index 0 decides for the whole list, and an empty list means the permission or
                // GPS check failed.
                if (!distances.isEmpty() && !distances.get(0).equals("N/A")) {
                    sb.append(": ").append(distances.get(i)).append(" km");
                    // pageName is the loop's own copy, so this changes only the row title and
                    // leaves pageNames as it is.
                    pageName += ": " + distances.get(i) + " km";
                }
                // The separator goes between entries, never after the last one.
                if (i < pageNames.size() - 1) {
                    sb.append(" | ");
                }
                listBuilder.addRow(new ListBuilder.RowBuilder()
                        .setPrimaryAction(buildAction(true))
                        .setTitle(pageName));
                i++;
            }

            // Replaces the header set when the builder was created with one that also carries the
            // summary.
            listBuilder.setHeader(new ListBuilder.HeaderBuilder()
                    .setTitle(getContext().getString(R.string.sliceLoading))
                    .setSummary(sb.toString()));
        }
        return listBuilder.build();
    }

    /**
     * All calls use the same intent and request code 0, so they get matching PendingIntents;
     * highlighted only chooses the icon. Returns null without a context.
     */
    public SliceAction buildAction(boolean highlighted) {
        if (getContext() == null) {
            return null;
        } else {
            Intent intent = new Intent("apps.r.compass.NAVIGATION", Uri.EMPTY, getContext(), CompassActivity.class);
            int flags = 0;
            // FLAG_IMMUTABLE exists from API 23; on older versions the flags stay 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, flags);

            // Image mode 0 is ListBuilder.ICON_IMAGE.
            return SliceAction.create(pendingIntent, IconCompat.createWithResource(getContext(), highlighted ? R.drawable.search : R.drawable.compass_normal), 0, getContext().getString(R.string.navigation));
        }
    }

    /**
     * Appends one distance string per coordinate to the distances list. If fine location is not
     * granted or GPS is off, it returns early and distances stays empty, so the slice shows names
     * only.
     */
    private void computeDistances(ArrayList<Double> latitudes, ArrayList<Double> longitudes, ArrayList<String> distances, Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mLocationManager.getBestProvider(new Criteria(), true);

        Location userLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER); //Get the most recent location from the user.

        // One Location object is reused for every destination; only its coordinates change.
        Location destination = new Location("");

        // latitudes and longitudes are parallel lists built together in loadPages. Worked example:
        // 12,345 m / 100 = 123.45, which rounds to 123, and 123 / 10 gives "12.3".
        for (int i = 0; i < latitudes.size(); i++) {
            destination.setLatitude(latitudes.get(i));
            destination.setLongitude(longitudes.get(i));

            // Distance in km with one decimal, or "N/A" without a known location
            distances.add(userLocation != null ? String.valueOf((float)Math.round(userLocation.distanceTo(destination) / 100) / 10) : "N/A");
        }
    }

    /**
     * Runs on the main thread. It publishes the names, their distances and the flag, then notifies
     * the provider URI so onBindSlice runs again with the data.
     */
    private static void onDataLoaded(NavigationSliceProvider provider, ArrayList<String> names, ArrayList<String> loadedDistances) {
        provider.pageNames = names;
        distances = loadedDistances;
        dataLoaded = true;
        final ContentResolver contentResolver = provider.getContext().getContentResolver();
        contentResolver.notifyChange(Uri.parse("content://apps.r.compass"), null);
    }

    /**
     * Runs on the executor thread. Each load fills lists of its own, so loads running at once
     * neither add to each other's results nor change what the main thread reads.
     */
    private static void loadPages(NavigationSliceProvider provider, Handler mainThreadHandler) {

        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<Double> latitudes = new ArrayList<Double>();
        final ArrayList<Double> longitudes = new ArrayList<Double>();
        final ArrayList<String> distances = new ArrayList<>();

        // The database is read on the worker thread, and the order of getPages fixes the order of
        // names and distances.
        final PageDatabase pageDatabase = new PageDatabase(provider.getContext());
        pageDatabase.load();
        final PageStore pageStore = pageDatabase.getPageStore();
        final List<PageItem> pageItems = pageStore.getPages();
        for (PageItem item : pageItems) {
            names.add(item.getName());
            latitudes.add(item.getLatitude());
            longitudes.add(item.getLongitude());
        }

        // With no pages, the distance step and its permission and GPS checks are skipped, and
        // distances stays empty.
        if (names.size() > 0) {
            provider.computeDistances(latitudes, longitudes, distances, provider.getContext());
        }

        // Results are handed to the main thread, so pageNames, distances and dataLoaded are only
        // written there.
        mainThreadHandler.post(() -> {
            onDataLoaded(provider, names, distances);
        });
    }

    private static void startLoading(NavigationSliceProvider provider) {
        // The Handler is bound to the main looper, so posted results run on the main thread
        // whatever thread called this.
        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> loadPages(provider, mainThreadHandler));
        // The worker ends once the load has run.
        executor.shutdown();
    }

    /**
     * Only clears the flag and notifies. The old pageNames and distances stay until a load
     * replaces them, and the next bind starts that load.
     */
    static void resetData(final Context context) {
        dataLoaded = false;
        context.getContentResolver().notifyChange(Uri.parse("content://apps.r.compass"), null);
    }

    @Override
    public void onSlicePinned(Uri sliceUri) {

    }

    @Override
    public void onSliceUnpinned(Uri sliceUri) {

    }

    @Override
    public Slice onBindSlice(Uri sliceUri) {
        // Without a context the provider is not attached, so there is nothing to build.
        if(getContext() == null) {
            return null;
        }
        return buildSlice(sliceUri);
    }

    @Override
    public Uri onMapIntentToUri(Intent intent) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(ContentResolver.SCHEME_CONTENT);
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null && data.getPath() != null) {
                uriBuilder = uriBuilder.path(data.getPath().replace("/", ""));
            }
            Context context = getContext();
            if (context != null) {
                uriBuilder.authority(context.getPackageName());
            }
        }
        return uriBuilder.build();
    }

    @Override
    public boolean onCreateSliceProvider() {
        // Does no setup and returns true; all work waits until a slice is bound.
        return true;
    }
}
