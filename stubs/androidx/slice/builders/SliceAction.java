// Stand-in for androidx.slice's SliceAction (not served here): an intent sent on tap.
package androidx.slice.builders;

import android.app.PendingIntent;

import androidx.core.graphics.drawable.IconCompat;

public class SliceAction {

    final PendingIntent intent;

    private SliceAction(PendingIntent intent) {
        this.intent = intent;
    }

    /** Creates an action; the icon, its imageMode and the title are for a host's drawing. */
    public static SliceAction create(PendingIntent intent, IconCompat icon, int imageMode, CharSequence title) {
        return new SliceAction(intent);
    }
}
