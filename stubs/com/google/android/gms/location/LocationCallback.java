// Stand-in for Google Play services' LocationCallback (not available on these machines):
// receives fixes and availability changes from FusedLocationProviderClient.
package com.google.android.gms.location;

public abstract class LocationCallback {

    /** A new fix arrived. */
    public void onLocationResult(LocationResult result) {
    }

    /** Location became available or unavailable. */
    public void onLocationAvailability(LocationAvailability availability) {
    }
}
