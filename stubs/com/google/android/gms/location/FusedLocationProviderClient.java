// Stand-in for Google Play services' FusedLocationProviderClient (not available on these
// machines): passes requests on to LocationManager's GPS provider, one listener per callback.
// Fixes arrive as LocationResults; availability is reported only when the GPS provider is
// switched on or off after the request, never at registration.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final Context context;
    private final Map<LocationCallback, Registration> registrations = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** Starts (or replaces) updates for callback, delivered on looper. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationManager locationManager = locationManager();
        Registration registration;
        synchronized (registrations) {
            Registration old = registrations.remove(callback);
            if (old != null) {
                locationManager.removeUpdates(old);
            }
            registration = new Registration(
                    callback, locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            registrations.put(callback, registration);
        }
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, request.getIntervalMillis(), 0f, registration, looper);
        return Task.forResult(null);
    }

    /** Stops updates for callback; nothing happens if it was not registered. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Registration old;
        synchronized (registrations) {
            old = registrations.remove(callback);
        }
        if (old != null) {
            locationManager().removeUpdates(old);
        }
        return Task.forResult(null);
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The LocationManager listener for one callback. */
    private final class Registration implements LocationListener {

        private final LocationCallback callback;
        // Last availability state; only a change is reported.
        private boolean available;

        Registration(LocationCallback callback, boolean available) {
            this.callback = callback;
            this.available = available;
        }

        // Calls already queued for a removed or replaced registration are dropped.
        private boolean isCurrent() {
            synchronized (registrations) {
                return registrations.get(callback) == this;
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            if (isCurrent()) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            availabilityChanged(true);
        }

        @Override
        public void onProviderDisabled(String provider) {
            availabilityChanged(false);
        }

        private void availabilityChanged(boolean nowAvailable) {
            if (!isCurrent() || nowAvailable == available) {
                return;
            }
            available = nowAvailable;
            callback.onLocationAvailability(new LocationAvailability(nowAvailable));
        }
    }
}
