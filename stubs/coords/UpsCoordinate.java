// Stand-in for the coordinate library the app was written against (not available here):
// a UPS (universal polar stereographic) coordinate, with its own WGS84 formulas.
package coords;

import geom.Angle;
import geom.AngleConverter;

/**
 * An immutable UPS coordinate on WGS84: hemisphere, easting and northing in metres. Scale factor
 * 0.994 at the pole, false easting and northing 2,000,000 m.
 */
public final class UpsCoordinate {

    private static final double A = 6378137.0;
    private static final double F = 1 / 298.257223563;
    private static final double E = Math.sqrt(F * (2 - F));
    private static final double K0 = 0.994;
    private static final double FALSE_ORIGIN = 2_000_000.0;
    /** Distance from the pole per unit of t, see {@link #tOf(double)}. */
    private static final double RHO_PER_T =
            2 * A * K0 / Math.sqrt(Math.pow(1 + E, 1 + E) * Math.pow(1 - E, 1 - E));

    private final String hemisphere;
    private final double easting;
    private final double northing;
    private final Angle latitude;
    private final Angle longitude;

    private UpsCoordinate(String hemisphere, double easting, double northing, double latitude, double longitude) {
        this.hemisphere = hemisphere;
        this.easting = easting;
        this.northing = northing;
        this.latitude = AngleConverter.toAngle(latitude);
        this.longitude = AngleConverter.toAngle(longitude);
    }

    /**
     * Converts a position to UPS. The latitude must lie within the UPS area with the usual
     * half-degree overlap: 83.5 to 90 degrees north, or -79.5 to -90 degrees south.
     */
    public static UpsCoordinate fromLatLon(Angle latitude, Angle longitude) {
        double lat = latitude.getDegrees();
        double lon = longitude.getDegrees();
        if (!((lat >= 83.5 && lat <= 90) || (lat <= -79.5 && lat >= -90)) || !(lon >= -180 && lon <= 180)) {
            throw new IllegalArgumentException("Position outside the UPS area: " + lat + ", " + lon);
        }
        boolean north = lat > 0;
        double rho = RHO_PER_T * tOf(Math.toRadians(Math.abs(lat)));
        double lambda = Math.toRadians(lon);
        double easting = FALSE_ORIGIN + rho * Math.sin(lambda);
        double northing = north ? FALSE_ORIGIN - rho * Math.cos(lambda) : FALSE_ORIGIN + rho * Math.cos(lambda);
        return new UpsCoordinate(north ? UtmCoordinate.NORTH : UtmCoordinate.SOUTH, easting, northing, lat, lon);
    }

    /**
     * Creates a coordinate from its parts. The hemisphere must be {@link UtmCoordinate#NORTH} or
     * {@link UtmCoordinate#SOUTH}, easting and northing 0 to 4,000,000 m.
     */
    public static UpsCoordinate of(String hemisphere, double easting, double northing) {
        if (!UtmCoordinate.NORTH.equals(hemisphere) && !UtmCoordinate.SOUTH.equals(hemisphere)) {
            throw new IllegalArgumentException("Unknown hemisphere: " + hemisphere);
        }
        if (!(easting >= 0 && easting <= 4_000_000) || !(northing >= 0 && northing <= 4_000_000)) {
            throw new IllegalArgumentException("UPS easting or northing out of range: " + easting + ", " + northing);
        }
        boolean north = UtmCoordinate.NORTH.equals(hemisphere);
        double dx = easting - FALSE_ORIGIN;
        double dy = north ? FALSE_ORIGIN - northing : northing - FALSE_ORIGIN;
        double rho = Math.hypot(dx, dy);
        // At the pole itself every longitude is right; report 0.
        double lon = rho == 0 ? 0 : Math.toDegrees(Math.atan2(dx, dy));
        double t = rho / RHO_PER_T;
        // Start from the sphere and iterate the conformal latitude to the ellipsoid.
        double phi = Math.PI / 2 - 2 * Math.atan(t);
        for (int i = 0; i < 20; i++) {
            double es = E * Math.sin(phi);
            double next = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - es) / (1 + es), E / 2));
            boolean done = Math.abs(next - phi) < 1e-12;
            phi = next;
            if (done) {
                break;
            }
        }
        double lat = Math.toDegrees(phi);
        return new UpsCoordinate(hemisphere, easting, northing, north ? lat : -lat, lon);
    }

    /** Returns t = tan(pi/4 - phi/2) / ((1 - e sin phi) / (1 + e sin phi))^(e/2) for phi >= 0. */
    private static double tOf(double phi) {
        double es = E * Math.sin(phi);
        return Math.tan(Math.PI / 4 - phi / 2) / Math.pow((1 - es) / (1 + es), E / 2);
    }

    /** Returns {@link UtmCoordinate#NORTH} or {@link UtmCoordinate#SOUTH}. */
    public String getHemisphere() {
        return hemisphere;
    }

    /** Returns the easting in metres. */
    public double getEasting() {
        return easting;
    }

    /** Returns the northing in metres. */
    public double getNorthing() {
        return northing;
    }

    /** Returns the latitude. */
    public Angle getLatitude() {
        return latitude;
    }

    /** Returns the longitude, -180 to 180 degrees. */
    public Angle getLongitude() {
        return longitude;
    }
}
