// Stand-in for androidx.slice's Slice (not served here): the built, read-only content of a
// list slice (header, rows) with plain getters for a host.
package androidx.slice;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Slice {

    private final CharSequence headerTitle;
    private final CharSequence headerSummary;
    private final List<Row> rows;

    public Slice(CharSequence headerTitle, CharSequence headerSummary, List<Row> rows) {
        this.headerTitle = headerTitle;
        this.headerSummary = headerSummary;
        this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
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
}
