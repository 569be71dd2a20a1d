// Stand-in for Google Play services' LocationSettingsRequest (not available on these machines):
// the settings check it asks for looks at the GPS provider whatever the requests are.
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
