// Stand-in for androidx.slice's Slice (not served here): the built, read-only content of a
// list slice (uri, accent colour, header, rows, actions) with plain getters for a host.
package androidx.slice;

import android.app.PendingIntent;
import android.net.Uri;

import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Slice {

    private final Uri uri;
    private final Integer accentColor;
    private final CharSequence headerTitle;
    private final CharSequence headerSummary;
    private final List<Row> rows;
    private final List<Action> actions;

    public Slice(Uri uri, Integer accentColor, CharSequence headerTitle, CharSequence headerSummary,
                 List<Row> rows, List<Action> actions) {
        this.uri = uri;
        this.accentColor = accentColor;
        this.headerTitle = headerTitle;
        this.headerSummary = headerSummary;
        this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
        this.actions = Collections.unmodifiableList(new ArrayList<>(actions));
    }

    public Uri getUri() {
        return uri;
    }

    /** The accent colour, or null when none was set. */
    public Integer getAccentColor() {
        return accentColor;
    }

    /** The header title, or null without a header. */
    public CharSequence getHeaderTitle() {
        return headerTitle;
    }

    /** The header summary, or null when not set. */
    public CharSequence getHeaderSummary() {
        return headerSummary;
    }

    /** The rows in the order they were added. */
    public List<Row> getRows() {
        return rows;
    }

    /** The slice-level actions in the order they were added. */
    public List<Action> getActions() {
        return actions;
    }

    /** One row: a title, whether it is shown as loading, and what tapping it sends. */
    public static final class Row {

        private final CharSequence title;
        private final boolean loading;
        private final PendingIntent action;

        public Row(CharSequence title, boolean loading, PendingIntent action) {
            this.title = title;
            this.loading = loading;
            this.action = action;
        }

        public CharSequence getTitle() {
            return title;
        }

        public boolean isLoading() {
            return loading;
        }

        /** The row's primary action, or null when none was set. */
        public PendingIntent getAction() {
            return action;
        }
    }

    /** One action: the intent it sends, its icon and its title. */
    public static final class Action {

        private final PendingIntent intent;
        private final IconCompat icon;
        private final CharSequence title;

        public Action(PendingIntent intent, IconCompat icon, CharSequence title) {
            this.intent = intent;
            this.icon = icon;
            this.title = title;
        }

        public PendingIntent getIntent() {
            return intent;
        }

        public IconCompat getIcon() {
            return icon;
        }

        public CharSequence getTitle() {
            return title;
        }
    }
}
