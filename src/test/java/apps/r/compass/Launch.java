package apps.r.compass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app as Android does for tests: an intent through the splash (StartActivity) and on to
 * the activity the splash opens.
 */
final class Launch {

    private Launch() {
    }

    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Runs the splash for the intent's component and starts what it opened, which must be
     * CompassActivity.
     */
    static CompassActivity throughSplash(Intent intent) throws ReflectiveOperationException {
        @SuppressWarnings("unchecked")
        Class<? extends StartActivity> entry = (Class<? extends StartActivity>) Class.forName(intent.getComponent().getClassName());
        StartActivity splash = Robolectric.buildActivity(entry, intent).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CompassActivity.class.getName(), next.getComponent().getClassName());
        CompassActivity activity = Robolectric.buildActivity(CompassActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The options menu as the activity builds it now.
     */
    static Menu menu(CompassActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }
}
