package location;

/**
 * What LocationHelper tells its listener each time the activity starts.
 */
public final class LocationUpdate {
}
