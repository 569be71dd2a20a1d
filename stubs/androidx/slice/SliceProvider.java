// Stand-in for androidx.slice's SliceProvider (not served here): a ContentProvider whose
// subclass builds slices in onBindSlice. It serves no table: query/insert/update/delete/getType
// answer null or 0.
package androidx.slice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

public abstract class SliceProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return onCreateSliceProvider();
    }

    /** Set-up of the subclass; true when it loaded. */
    public abstract boolean onCreateSliceProvider();

    /** The slice for sliceUri, or null. */
    public abstract Slice onBindSlice(Uri sliceUri);

    /** A host pinned sliceUri. */
    public void onSlicePinned(Uri sliceUri) {
    }

    /** A host unpinned sliceUri. */
    public void onSliceUnpinned(Uri sliceUri) {
    }

    /** The slice uri for intent; subclasses that take intents override this. */
    public Uri onMapIntentToUri(Intent intent) {
        throw new UnsupportedOperationException("This provider has not implemented intent to uri mapping");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
