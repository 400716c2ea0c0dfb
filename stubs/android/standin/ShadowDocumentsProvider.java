/*
 * Stand-in support for the system's documents provider: Robolectric's content resolver calls the
 * pre-O five-argument query, which DocumentsProvider makes final and refuses; this shadow turns it
 * into the Bundle form that a real resolver uses.
 */
package standin;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
    @RealObject private DocumentsProvider realProvider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection and sort order never reach the provider.
        return realProvider.query(uri, projection, (Bundle) null, null);
    }
}
