/*
 * Builds an ActivityManager.TaskDescription from a label, an icon resource id and a primary color,
 * passed straight to its constructor.
 */
package apps.r.compass;

import android.app.ActivityManager;

/**
 * Factory for {@link ActivityManager.TaskDescription}.
 */
public final class TaskDescriptions {
    public static ActivityManager.TaskDescription create(final String label, final int icon, final int colorPrimary) {
        return new ActivityManager.TaskDescription(label, icon, colorPrimary);
    }
}
