// Stand-in for Google Play services' DataClient (not available on these machines):
// keeps every put data item by path, process-wide, so any client sees what another stored.
// Nothing is sent to a watch.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class DataClient {

    private static final Map<String, DataMap> ITEMS = new HashMap<>();

    DataClient() {
    }

    /** Stores the request's data under its path, replacing what was there. */
    public Task<Void> putDataItem(PutDataRequest request) {
        synchronized (ITEMS) {
            ITEMS.put(request.getPath(), new DataMap(request.getDataMap()));
        }
        return Task.forResult(null);
    }

    /** A copy of the data stored under path, or null when nothing was put there. */
    public DataMap getDataMap(String path) {
        synchronized (ITEMS) {
            DataMap stored = ITEMS.get(path);
            return stored == null ? null : new DataMap(stored);
        }
    }
}
