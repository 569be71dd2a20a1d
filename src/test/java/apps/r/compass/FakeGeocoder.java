/*
 * Stands in for android.location.Geocoder under Robolectric. Every Geocoder instance the app
 * creates answers from two static tables that tests fill: fromLocation for reverse lookups and
 * fromName for name searches. Both lookups return a fresh list, so a caller can change its result
 * without touching the tables.
 */
package apps.r.compass;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The geocoding service for tests: answers what the test set, for any Geocoder the app makes.
 * Robolectric resets only its own shadows: test classes call reset() before each test.
 */
@Implements(Geocoder.class)
public class FakeGeocoder {

    /**
     * Returned for any coordinates; neither the position nor maxResults narrows it.
     */
    static List<Address> fromLocation = new ArrayList<>();
    static final Map<String, List<Address>> fromName = new HashMap<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(fromLocation);
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        // The name must match a key exactly; an unknown name gives an empty list, not null.
        return new ArrayList<>(fromName.getOrDefault(name, new ArrayList<>()));
    }

    public static void reset() {
        fromLocation = new ArrayList<>();
        fromName.clear();
    }

    static Address address(String line, String city, String state, String country, double latitude, double longitude) {
        Address address = new Address(java.util.Locale.US);
        address.setAddressLine(0, line);
        address.setLocality(city);
        address.setAdminArea(state);
        address.setCountryName(country);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }
}
