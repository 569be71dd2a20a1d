package location;

import android.location.Location;

import java.util.Locale;

/**
 * Text for a point and for other places seen from it.
 */
public class LatLonFormatter {

    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private final double latitude;
    private final double longitude;

    public LatLonFormatter(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Where the place lies from this point: distance in kilometres with one decimal and the
     * eight-point direction, e.g. "3.2 km NE".
     */
    public String format(double placeLatitude, double placeLongitude) {
        float[] results = new float[2];
        Location.distanceBetween(latitude, longitude, placeLatitude, placeLongitude, results);
        int sector = Math.round(((results[1] + 360) % 360) / 45) % 8;
        return String.format(Locale.US, "%.1f km %s", results[0] / 1000, DIRECTIONS[sector]);
    }

    /**
     * The point itself, in decimal degrees to four places.
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "%.4f, %.4f", latitude, longitude);
    }
}
