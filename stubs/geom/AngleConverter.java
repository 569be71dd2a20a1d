// Stand-in for the coordinate library the app was written against (not available here):
// turns plain decimal degrees into Angle values.
package geom;

/** Creates {@link Angle} values. */
public final class AngleConverter {

    /** Returns an angle of the given decimal degrees. */
    public static Angle toAngle(double degrees) {
        return new Angle(degrees);
    }
}
