// Stand-in for Google Play services' DataMap (not available on these machines):
// a map of int values by key.
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {

    private final Map<String, Integer> ints = new HashMap<>();

    public DataMap() {
    }

    /** A copy of other, so later changes to either do not show in the other. */
    DataMap(DataMap other) {
        ints.putAll(other.ints);
    }

    public void putInt(String key, int value) {
        ints.put(key, value);
    }

    /** The value for key, or 0 when there is none. */
    public int getInt(String key) {
        Integer value = ints.get(key);
        return value == null ? 0 : value;
    }
}
