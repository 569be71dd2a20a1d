// Stand-in for the coordinate library the app was written against (not available here):
// a UTM coordinate, converted with the mil.nga:mgrs library.
package coords;

import geom.Angle;
import geom.AngleConverter;
import mil.nga.grid.Hemisphere;
import mil.nga.grid.features.Point;
import mil.nga.mgrs.utm.UTM;

/** An immutable UTM coordinate on WGS84 (zone, hemisphere, easting and northing in metres). */
public final class UtmCoordinate {

    /** Hemisphere string for the northern hemisphere. */
    public static final String NORTH = "gov.nasa.worldwind.avkey.North";
    /** Hemisphere string for the southern hemisphere. */
    public static final String SOUTH = "gov.nasa.worldwind.avkey.South";

    private final int zone;
    private final String hemisphere;
    private final double easting;
    private final double northing;
    private final Angle latitude;
    private final Angle longitude;

    private UtmCoordinate(int zone, String hemisphere, double easting, double northing,
            double latitude, double longitude) {
        this.zone = zone;
        this.hemisphere = hemisphere;
        this.easting = easting;
        this.northing = northing;
        this.latitude = AngleConverter.toAngle(latitude);
        this.longitude = AngleConverter.toAngle(longitude);
    }

    /**
     * Converts a position to UTM. The latitude must lie within the UTM area, -80 to 84 degrees;
     * the zone follows the standard, including the Norway and Svalbard exceptions.
     */
    public static UtmCoordinate fromLatLon(Angle latitude, Angle longitude) {
        double lat = latitude.getDegrees();
        double lon = longitude.getDegrees();
        if (!(lat >= -80 && lat <= 84) || !(lon >= -180 && lon <= 180)) {
            throw new IllegalArgumentException("Position outside the UTM area: " + lat + ", " + lon);
        }
        UTM utm = UTM.from(Point.point(lon, lat));
        String hemisphere = utm.getHemisphere() == Hemisphere.NORTH ? NORTH : SOUTH;
        return new UtmCoordinate(utm.getZone(), hemisphere, utm.getEasting(), utm.getNorthing(), lat, lon);
    }

    /**
     * Creates a coordinate from its parts. The zone must be 1 to 60, the hemisphere {@link #NORTH}
     * or {@link #SOUTH}, the easting 0 to 1,000,000 m and the northing 0 to 10,000,000 m.
     */
    public static UtmCoordinate of(int zone, String hemisphere, double easting, double northing) {
        if (zone < 1 || zone > 60) {
            throw new IllegalArgumentException("UTM zone must be 1 to 60: " + zone);
        }
        if (!NORTH.equals(hemisphere) && !SOUTH.equals(hemisphere)) {
            throw new IllegalArgumentException("Unknown hemisphere: " + hemisphere);
        }
        if (!(easting >= 0 && easting <= 1_000_000) || !(northing >= 0 && northing <= 10_000_000)) {
            throw new IllegalArgumentException("UTM easting or northing out of range: " + easting + ", " + northing);
        }
        Hemisphere h = NORTH.equals(hemisphere) ? Hemisphere.NORTH : Hemisphere.SOUTH;
        Point point = UTM.point(zone, h, easting, northing);
        double lat = point.getLatitude();
        // Far from the central meridian the longitude can pass +-180; bring it back into range.
        double lon = point.getLongitude();
        lon = ((lon + 180) % 360 + 360) % 360 - 180;
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            throw new IllegalArgumentException("UTM coordinate cannot be converted");
        }
        return new UtmCoordinate(zone, hemisphere, easting, northing, lat, lon);
    }

    /** Returns the zone, 1 to 60. */
    public int getZone() {
        return zone;
    }

    /** Returns {@link #NORTH} or {@link #SOUTH}. */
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
