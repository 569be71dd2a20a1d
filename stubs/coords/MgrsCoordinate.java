// Stand-in for the coordinate library the app was written against (not available here):
// an MGRS coordinate, converted with the mil.nga:mgrs library between 80 S and 84 N and with
// UpsCoordinate in the polar areas (bands A, B, Y and Z).
package coords;

import geom.Angle;
import geom.AngleConverter;
import java.text.ParseException;
import java.util.Locale;
import mil.nga.grid.features.Point;
import mil.nga.mgrs.MGRS;

/** An immutable MGRS coordinate on WGS84, written at 1 m precision without spaces. */
public final class MgrsCoordinate {

    // Polar 100 km square letters: columns per band (A, B south; Y, Z north) and rows per
    // hemisphere, each starting at the given multiple of 100 km of UPS easting or northing.
    private static final String COLUMNS_WEST_SOUTH = "JKLPQRSTUXYZ"; // band A, from 800 km
    private static final String COLUMNS_EAST_SOUTH = "ABCFGHJKLPQR"; // band B, from 2000 km
    private static final String COLUMNS_WEST_NORTH = "RSTUXYZ";      // band Y, from 1300 km
    private static final String COLUMNS_EAST_NORTH = "ABCFGHJ";      // band Z, from 2000 km
    private static final String ROWS_SOUTH = "ABCDEFGHJKLMNPQRSTUVWXYZ"; // from 800 km
    private static final String ROWS_NORTH = "ABCDEFGHJKLMNP";           // from 1300 km

    private final String text;
    private final Angle latitude;
    private final Angle longitude;

    private MgrsCoordinate(String text, Angle latitude, Angle longitude) {
        this.text = text;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** Converts a position to MGRS; the text is truncated to the 1 m square holding it. */
    public static MgrsCoordinate fromLatLon(Angle latitude, Angle longitude) {
        double lat = latitude.getDegrees();
        double lon = longitude.getDegrees();
        if (!(lat >= -90 && lat <= 90) || !(lon >= -180 && lon <= 180)) {
            throw new IllegalArgumentException("Position out of range: " + lat + ", " + lon);
        }
        String text;
        if (lat < -80 || lat > 84) {
            text = polarText(UpsCoordinate.fromLatLon(latitude, longitude));
        } else {
            text = MGRS.from(Point.point(lon, lat)).coordinate();
        }
        return new MgrsCoordinate(text, latitude, longitude);
    }

    /**
     * Parses MGRS text such as "18TWL8073504695" or, in the polar areas, "ZAH0000000000". Letters
     * may be lower case and spaces are ignored. The position is the south-west corner of the
     * square the text names.
     */
    public static MgrsCoordinate fromString(String s) {
        String text = s.replaceAll("\\s", "").toUpperCase(Locale.US);
        if (text.matches("[ABYZ][A-Z]{2}(\\d\\d){0,5}")) {
            UpsCoordinate ups = parsePolar(text);
            return new MgrsCoordinate(text, ups.getLatitude(), ups.getLongitude());
        }
        MGRS mgrs;
        try {
            mgrs = MGRS.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid MGRS: " + s, e);
        }
        Point point = mgrs.toPoint();
        return new MgrsCoordinate(text, AngleConverter.toAngle(point.getLatitude()),
                AngleConverter.toAngle(point.getLongitude()));
    }

    /** Writes a UPS position as polar MGRS, e.g. "ZAH0000000000" for the north pole. */
    private static String polarText(UpsCoordinate ups) {
        boolean north = UtmCoordinate.NORTH.equals(ups.getHemisphere());
        long easting = (long) Math.floor(ups.getEasting());
        long northing = (long) Math.floor(ups.getNorthing());
        int column = (int) (easting / 100_000);
        int row = (int) (northing / 100_000);
        boolean east = column >= 20;
        char band = north ? (east ? 'Z' : 'Y') : (east ? 'B' : 'A');
        String columns = columnLetters(band);
        String rows = north ? ROWS_NORTH : ROWS_SOUTH;
        int columnIndex = column - columnStart(band);
        int rowIndex = row - (north ? 13 : 8);
        if (columnIndex < 0 || columnIndex >= columns.length() || rowIndex < 0 || rowIndex >= rows.length()) {
            throw new IllegalArgumentException("Position outside the polar MGRS grid");
        }
        return String.format(Locale.US, "%c%c%c%05d%05d", band, columns.charAt(columnIndex),
                rows.charAt(rowIndex), easting % 100_000, northing % 100_000);
    }

    /** Parses polar MGRS text, already upper case without spaces, to its UPS coordinate. */
    private static UpsCoordinate parsePolar(String text) {
        char band = text.charAt(0);
        boolean north = band == 'Y' || band == 'Z';
        int columnIndex = columnLetters(band).indexOf(text.charAt(1));
        int rowIndex = (north ? ROWS_NORTH : ROWS_SOUTH).indexOf(text.charAt(2));
        if (columnIndex < 0 || rowIndex < 0) {
            throw new IllegalArgumentException("Invalid MGRS: " + text);
        }
        String digits = text.substring(3);
        int half = digits.length() / 2;
        double scale = Math.pow(10, 5 - half);
        double easting = (columnStart(band) + columnIndex) * 100_000.0
                + (half == 0 ? 0 : Long.parseLong(digits.substring(0, half)) * scale);
        double northing = ((north ? 13 : 8) + rowIndex) * 100_000.0
                + (half == 0 ? 0 : Long.parseLong(digits.substring(half)) * scale);
        return UpsCoordinate.of(north ? UtmCoordinate.NORTH : UtmCoordinate.SOUTH, easting, northing);
    }

    private static String columnLetters(char band) {
        switch (band) {
            case 'A': return COLUMNS_WEST_SOUTH;
            case 'B': return COLUMNS_EAST_SOUTH;
            case 'Y': return COLUMNS_WEST_NORTH;
            default: return COLUMNS_EAST_NORTH;
        }
    }

    /** Returns the first column of a polar band, in units of 100 km of UPS easting. */
    private static int columnStart(char band) {
        switch (band) {
            case 'A': return 8;
            case 'Y': return 13;
            default: return 20;
        }
    }

    /** Returns the latitude. */
    public Angle getLatitude() {
        return latitude;
    }

    /** Returns the longitude. */
    public Angle getLongitude() {
        return longitude;
    }

    /** Returns the MGRS text without spaces, e.g. "31UDQ4825011951". */
    @Override
    public String toString() {
        return text;
    }
}
