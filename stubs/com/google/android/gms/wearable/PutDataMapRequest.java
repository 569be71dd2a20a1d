// Stand-in for Google Play services' PutDataMapRequest (not available on these machines):
// a DataMap to be filled in for one path, then turned into a PutDataRequest.
package com.google.android.gms.wearable;

public class PutDataMapRequest {

    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    /** The live map; changes count until asPutDataRequest is called. */
    public DataMap getDataMap() {
        return dataMap;
    }

    /** A request holding a snapshot of the map as it is now. */
    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, new DataMap(dataMap));
    }
}
