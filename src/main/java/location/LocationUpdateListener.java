/*
 * Implemented by an activity that wants LocationHelper to hand it a LocationUpdate on every start.
 */
package location;

public interface LocationUpdateListener {
    void onLocationUpdate(LocationUpdate location);
}
