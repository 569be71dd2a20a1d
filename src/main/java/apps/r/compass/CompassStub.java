/*
 * Declares an empty final class with no members and no behavior.
 */
package apps.r.compass;

public final class CompassStub {
}
