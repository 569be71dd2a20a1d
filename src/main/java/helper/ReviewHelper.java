package helper;

import android.app.Activity;
import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's side of the ads, review and purchase service (PremiumHelper, a stand-in here, see
 * stubs/): moments that may show an ad, the premium item and offer, and leaving the app.
 */
public final class ReviewHelper {

    private ReviewHelper() {
    }

    public static void init(Application app) {
        // The ads and review service is not rebuilt here.
    }

    /**
     * The service shows its own screens dark when set.
     */
    public static void setDarkTheme(boolean dark) {
        // The ads and review service is not rebuilt here.
    }

    /**
     * Back on the compass page leaves the app unless an exit ad is shown instead.
     */
    public static boolean canExit(Activity activity) {
        return !y0.h_2.k(activity);
    }

    /**
     * The premium item is hidden once premium is bought.
     */
    public static boolean isSensorOptionHidden() {
        return y0.h_2.c();
    }

    public static void openSensorInfo(Activity activity, String source) {
        y0.h_2.l(activity, source);
    }

    public static void onCalibrate(Activity activity) {
        y0.h_2.k(activity);
    }

    public static void onLeaveScreen(Activity activity) {
        y0.h_2.k(activity);
    }

    public static void onPageChanged(Activity activity) {
        y0.h_2.k(activity);
    }

    /**
     * Sharing and saving places count as the valuable actions after which the service may ask for
     * a rating.
     */
    public static void recordShare() {
        // The ads and review service is not rebuilt here.
    }

    public static void requestReview(AppCompatActivity activity) {
        // The ads and review service is not rebuilt here.
    }
}
