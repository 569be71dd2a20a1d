// Stand-in for androidx.slice's list builders (not served here), under the obfuscated names
// the app calls: Z.a_2 = ListBuilder, Z.a_2.b_2 = RowBuilder, Z.a_2.a_3 = HeaderBuilder,
// Z.b_2 = SliceAction. Building gives a read-only androidx.slice.Slice of the header and rows;
// the accent colour, slice-level actions and icons are for a host's drawing, not kept here.
package apps.r.compass;

import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

import androidx.core.graphics.drawable.IconCompat;
import androidx.slice.Slice;

import java.util.ArrayList;
import java.util.List;

public class Z {

    /** ListBuilder: a header and rows for one slice uri. */
    public static class a_2 {

        private a_3 header;
        private final List<Slice.Row> rows = new ArrayList<>();

        /** ttl is how long the content stays valid (-1 = forever); this stand-in does not expire it. */
        public a_2(Context context, Uri uri, long ttl) {
        }

        /** Sets the accent colour, which only a host's drawing would use. */
        public a_2 j(int color) {
            return this;
        }

        /** Adds a row. */
        public a_2 h(b_2 row) {
            rows.add(row.toRow());
            return this;
        }

        /** Adds a slice-level action, which only a host's drawing would show. */
        public a_2 g(Z.b_2 action) {
            return this;
        }

        /** Sets the header, replacing an earlier one. */
        public a_2 k(a_3 header) {
            this.header = header;
            return this;
        }

        /** Builds the slice. */
        public Slice i() {
            return new Slice(header == null ? null : header.title,
                    header == null ? null : header.summary, rows);
        }

        /** RowBuilder: one row's title and primary action. */
        public static class b_2 {

            private CharSequence title;
            private boolean loading;
            private Z.b_2 primaryAction;

            /** Sets the primary action. */
            public b_2 r(Z.b_2 action) {
                primaryAction = action;
                return this;
            }

            /** Sets the title. */
            public b_2 s(CharSequence title) {
                this.title = title;
                loading = false;
                return this;
            }

            /** Sets the title, shown as loading. */
            public b_2 u(CharSequence title) {
                this.title = title;
                loading = true;
                return this;
            }

            Slice.Row toRow() {
                return new Slice.Row(title, loading,
                        primaryAction == null ? null : primaryAction.intent);
            }
        }

        /** HeaderBuilder: the header's title and summary. */
        public static class a_3 {

            private CharSequence title;
            private CharSequence summary;

            /** Sets the title. */
            public a_3 m(CharSequence title) {
                this.title = title;
                return this;
            }

            /** Sets the summary. */
            public a_3 k(CharSequence summary) {
                this.summary = summary;
                return this;
            }
        }
    }

    /** SliceAction: an intent sent on tap. */
    public static class b_2 {

        private final PendingIntent intent;

        private b_2(PendingIntent intent) {
            this.intent = intent;
        }

        /** Creates an action; the icon, its imageMode and the title are for a host's drawing. */
        public static b_2 b(PendingIntent intent, IconCompat icon, int imageMode, CharSequence title) {
            return new b_2(intent);
        }
    }
}
