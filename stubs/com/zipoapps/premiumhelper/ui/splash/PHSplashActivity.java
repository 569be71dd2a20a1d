// Stand-in for PremiumHelper's PHSplashActivity (a service not rebuilt here): no ads or
// billing; it opens the app's main activity, named by the application meta-data
// "com.zipoapps.premiumhelper.main_activity", and finishes.
package com.zipoapps.premiumhelper.ui.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PHSplashActivity extends Activity {

    private static final String MAIN_ACTIVITY_KEY = "com.zipoapps.premiumhelper.main_activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent().setClassName(this, mainActivityName()));
        finish();
    }

    private String mainActivityName() {
        ApplicationInfo info;
        try {
            info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("own package not found: " + getPackageName(), e);
        }
        String name = info.metaData == null ? null : info.metaData.getString(MAIN_ACTIVITY_KEY);
        if (name == null) {
            throw new IllegalStateException("missing application meta-data " + MAIN_ACTIVITY_KEY);
        }
        // A leading dot is relative to the package, as in the manifest.
        return name.startsWith(".") ? getPackageName() + name : name;
    }
}
