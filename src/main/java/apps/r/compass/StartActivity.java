/*
 * Serves as the splash entry point. When the launch action starts with the package name, it stores
 * that action and the "name" extra in App for later use. Grey, Charcoal and Black are empty
 * subclasses that behave the same way.
 */
package apps.r.compass;

import android.os.Bundle;

import com.zipoapps.premiumhelper.ui.splash.PHSplashActivity;

public class StartActivity extends PHSplashActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getAction() != null && getIntent().getAction().startsWith(getPackageName())) {
            App.pendingAction = getIntent().getAction();
            App.pendingExtra = getIntent().getStringExtra("name");
        }
    }

    public static class Grey extends StartActivity {

    }

    public static class Charcoal extends StartActivity {

    }

    public static class Black extends StartActivity {

    }
}
