// Stand-in for Google Play services' LocationServices (not available on these machines):
// hands out the fused location client and the settings client.
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
