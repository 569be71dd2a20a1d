package location;

/**
 * What LocationHelper tells its listener when the activity starts: whether location may be used.
 */
public final class LocationUpdate {
    public final boolean permitted;

    public LocationUpdate(boolean permitted) {
        this.permitted = permitted;
    }
}
