// Stand-in for PremiumHelper's facade y0.h_2 (a service not rebuilt here): no ads and no
// billing in this build. The user has not bought premium, no interstitial is ever shown, the
// premium offer is a plain dialog saying it can't be bought, and sharing uses a chooser.
package y0;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

public class h_2 {

    private static volatile boolean purchased;

    private h_2() {
    }

    /** Whether the user has bought premium. */
    public static boolean c() {
        return purchased;
    }

    /** For tests only: pretend premium was (or was not) bought. */
    public static void setPurchasedForTest(boolean value) {
        purchased = value;
    }

    /** Shows an interstitial if one is ready; there are no ads here, so never. */
    public static boolean k(Activity activity) {
        return false;
    }

    /** Shows the premium offer. */
    public static void f(AppCompatActivity activity) {
        showPremiumDialog(activity);
    }

    /** Shows the premium offer; source (where it was asked from) is not used. */
    public static void l(Activity activity, String source) {
        showPremiumDialog(activity);
    }

    /** Shares the app's Play Store link through a chooser. */
    public static void i(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, null));
    }

    private static void showPremiumDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Premium")
                .setMessage("Premium can't be bought in this build.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
