package apps.r.compass;

public final class Placeholders {
    /**
     * Calling this has no effect and touches no state.
     */
    public static void init() {
        // intentionally does nothing
    }
}
