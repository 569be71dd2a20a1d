// Stand-in for the coordinate library the app was written against (not available here):
// an immutable angle in decimal degrees.
package geom;

import java.util.Locale;

/** An immutable angle, kept in decimal degrees. */
public final class Angle {

    private final double degrees;

    Angle(double degrees) {
        this.degrees = degrees;
    }

    /** Returns the angle in decimal degrees. */
    public double getDegrees() {
        return degrees;
    }

    /**
     * Formats the angle as decimal degrees with the given number of decimals and a trailing
     * degree sign, always with a dot as decimal separator, e.g. "40.68923°" or "-74.04453°".
     */
    public String formatDegrees(int decimals) {
        return String.format(Locale.US, "%." + decimals + "f\u00b0", degrees);
    }
}
