// Stand-in for androidx.slice's ListBuilder (not served here), with its RowBuilder and
// HeaderBuilder. Building gives a read-only androidx.slice.Slice of the header and rows; the
// accent colour, slice-level actions and icons are for a host's drawing, not kept here.
package androidx.slice.builders;

import android.content.Context;
import android.net.Uri;

import androidx.slice.Slice;

import java.util.ArrayList;
import java.util.List;

/** A header and rows for one slice uri. */
public class ListBuilder {

    private HeaderBuilder header;
    private final List<Slice.Row> rows = new ArrayList<>();

    /** ttl is how long the content stays valid (-1 = forever); this stand-in does not expire it. */
    public ListBuilder(Context context, Uri uri, long ttl) {
    }

    /** Sets the accent colour, which only a host's drawing would use. */
    public ListBuilder setAccentColor(int color) {
        return this;
    }

    /** Adds a row. */
    public ListBuilder addRow(RowBuilder row) {
        rows.add(row.toRow());
        return this;
    }

    /** Adds a slice-level action, which only a host's drawing would show. */
    public ListBuilder addAction(SliceAction action) {
        return this;
    }

    /** Sets the header, replacing an earlier one. */
    public ListBuilder setHeader(HeaderBuilder header) {
        this.header = header;
        return this;
    }

    /** Builds the slice. */
    public Slice build() {
        return new Slice(header == null ? null : header.title,
                header == null ? null : header.summary, rows);
    }

    /** One row's title and primary action. */
    public static class RowBuilder {

        private CharSequence title;
        private boolean loading;
        private SliceAction primaryAction;

        /** Sets the primary action. */
        public RowBuilder setPrimaryAction(SliceAction action) {
            primaryAction = action;
            return this;
        }

        /** Sets the title. */
        public RowBuilder setTitle(CharSequence title) {
            return setTitle(title, false);
        }

        /** Sets the title, shown as loading while isLoading is true. */
        public RowBuilder setTitle(CharSequence title, boolean isLoading) {
            this.title = title;
            loading = isLoading;
            return this;
        }

        Slice.Row toRow() {
            return new Slice.Row(title, loading,
                    primaryAction == null ? null : primaryAction.intent);
        }
    }

    /** The header's title and summary. */
    public static class HeaderBuilder {

        private CharSequence title;
        private CharSequence summary;

        /** Sets the title. */
        public HeaderBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /** Sets the summary. */
        public HeaderBuilder setSummary(CharSequence summary) {
            this.summary = summary;
            return this;
        }
    }
}
