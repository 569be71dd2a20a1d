package helper;

import android.Manifest;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.Map;
import java.util.function.Consumer;

import location.LocationUpdate;
import location.LocationUpdateListener;
import utils.PermissionChecker;

/**
 * Asks for the location permissions. Each time the activity starts it tells the activity, when that
 * is a LocationUpdateListener; requestLocationServices then asks for the permissions where needed
 * and reports whether location can be used.
 */
public class LocationHelper implements LifecycleEventObserver {

    private final AppCompatActivity activity;
    private final String[] permissions;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private Consumer<Boolean> callback;
    private boolean requested;

    public LocationHelper(AppCompatActivity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
        // Registered before the activity starts, as the result API requires.
        permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionsResult);
        activity.getLifecycle().addObserver(this);
    }

    public static String[] getPermissions() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    @Override
    public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START && activity instanceof LocationUpdateListener) {
            ((LocationUpdateListener) activity).onLocationUpdate(new LocationUpdate());
        }
    }

    public boolean hasRequested() {
        return requested;
    }

    /**
     * Granted permissions report true at once; otherwise the system asks the user first.
     */
    public void requestLocationServices(Consumer<Boolean> callback) {
        requested = true;
        if (PermissionChecker.hasLocationPermission(activity)) {
            callback.accept(true);
        } else {
            this.callback = callback;
            permissionLauncher.launch(permissions);
        }
    }

    private void onPermissionsResult(Map<String, Boolean> results) {
        callback.accept(Boolean.TRUE.equals(results.get(Manifest.permission.ACCESS_FINE_LOCATION)));
    }
}
