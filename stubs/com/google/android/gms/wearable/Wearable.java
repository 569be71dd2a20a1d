// Stand-in for Google Play services' Wearable (not available on these machines):
// hands out the Data Layer client.
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {

    private Wearable() {
    }

    public static DataClient getDataClient(Context context) {
        return new DataClient();
    }
}
