/*
 * Stand-in for the system's documents provider (the folder that a user grants, and the documents that
 * the system picker returns): a DocumentsProvider serving one folder on disk. A document id is the
 * path relative to that folder; the folder itself is the root document ".".
 */
package standin;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Arrays;

import org.robolectric.android.controller.ContentProviderController;

public class FolderDocumentsProvider extends DocumentsProvider {
    public static final String ROOT = ".";
    private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS};
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS};

    private final File folder;

    public FolderDocumentsProvider(File folder) {
        this.folder = folder;
    }

    /** Registers a provider over folder under authority, with the permissions that DocumentsProvider demands. */
    public static void register(String authority, File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        ContentProviderController.of(new FolderDocumentsProvider(folder)).create(info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(String documentId) throws FileNotFoundException {
        File f = ROOT.equals(documentId) ? folder : new File(folder, documentId);
        if (!f.exists()) throw new FileNotFoundException("No document " + documentId);
        return f;
    }

    private String id(File f) {
        return f.equals(folder) ? ROOT : folder.toPath().relativize(f.toPath()).toString();
    }

    private void addRow(MatrixCursor cursor, File f) {
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
        String mime = URLConnection.guessContentTypeFromName(f.getName());
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, id(f))
                .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR
                        : mime != null ? mime : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, flags);
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
        cursor.newRow()
                .add(Root.COLUMN_ROOT_ID, ROOT)
                .add(Root.COLUMN_DOCUMENT_ID, ROOT)
                .add(Root.COLUMN_TITLE, folder.getName())
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE);
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, file(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] children = file(parentDocumentId).listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) addRow(cursor, child);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File f = new File(file(parentDocumentId), displayName);
        try {
            // A name already taken in the folder makes creation fail here with
            // FileNotFoundException, while the platform's file-backed providers pick a unique name
            // instead.
            boolean made = Document.MIME_TYPE_DIR.equals(mimeType) ? f.mkdir() : f.createNewFile();
            if (!made) throw new FileNotFoundException("Could not create " + displayName);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return id(f);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File f = file(documentId);
        File renamed = new File(f.getParentFile(), displayName);
        if (!f.renameTo(renamed)) throw new FileNotFoundException("Could not rename " + documentId);
        return id(renamed);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        delete(file(documentId));
    }

    private static void delete(File f) throws FileNotFoundException {
        File[] children = f.listFiles();
        if (children != null) for (File child : children) delete(child);
        if (!f.delete()) throw new FileNotFoundException("Could not delete " + f.getName());
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return ROOT.equals(parentDocumentId) ? !ROOT.equals(documentId)
                : documentId.startsWith(parentDocumentId + "/");
    }
}
