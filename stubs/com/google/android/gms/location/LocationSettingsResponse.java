// Stand-in for Google Play services' LocationSettingsResponse (not available on these
// machines): the answer of a settings check that passed. It carries no data.
package com.google.android.gms.location;

public final class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
