/*
 * A static check of the location permission with no state of its own.
 */
package utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class PermissionChecker {

    private PermissionChecker() {
    }

    /**
     * True when fine location has been granted.
     */
    public static boolean hasLocationPermission(Context context) {
        // Coarse location alone, without fine, returns false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
