// Stand-in for Google Play services' LocationRequest (not available on these machines):
// the wished interval between fixes (the GPS provider serves every priority here).
package com.google.android.gms.location;

public final class LocationRequest {

    private final long intervalMillis;

    private LocationRequest(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    long getIntervalMillis() {
        return intervalMillis;
    }

    public static final class Builder {

        private final long intervalMillis;

        public Builder(int priority, long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public LocationRequest build() {
            return new LocationRequest(intervalMillis);
        }
    }
}
