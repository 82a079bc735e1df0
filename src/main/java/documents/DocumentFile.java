/*
 * Wraps a context and a document uri and answers every question through the content resolver: a
 * one-column query, a file descriptor open, or a DocumentsContract call. The constructor turns a
 * bare tree uri into the tree's top document, so later calls always work on a document uri.
 * listFiles builds child uris under the same tree, so children stay reachable through the tree's
 * grant. Any exception becomes null, false or an empty result, so callers cannot tell a missing
 * document from a refused one.
 */
package documents;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * A document or folder on device storage, reached through the storage access framework. Every
 * call asks the provider again, so nothing is cached. Failures give null, false or an empty list.
 */
public class DocumentFile {
    private final Context context;
    private final Uri uri;

    /**
     * A bare tree uri (.../tree/id) stands for the tree's top document; any other uri is kept.
     */
    public DocumentFile(Context context, Uri uri) {
        this.context = context;
        // A bare tree uri .../tree/primary%3A has the segments ["tree", "primary:"], so it becomes
        // .../tree/primary%3A/document/primary%3A; a tree document uri has four segments and is
        // kept as it is.
        List<String> path = uri.getPathSegments();
        this.uri = DocumentsContract.isTreeUri(uri) && path.size() == 2
                ? DocumentsContract.buildDocumentUriUsingTree(uri, path.get(1)) : uri;
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return query(Document.COLUMN_DISPLAY_NAME);
    }

    /** The MIME type, Document.MIME_TYPE_DIR for a folder. */
    public String getType() {
        return query(Document.COLUMN_MIME_TYPE);
    }

    public boolean isDirectory() {
        // A null type, for example from a document that cannot be read, counts as not a folder.
        return Document.MIME_TYPE_DIR.equals(getType());
    }

    public boolean exists() {
        // A document exists when the provider returns its id; a failed or empty query counts as
        // missing.
        return query(Document.COLUMN_DOCUMENT_ID) != null;
    }

    /** A folder is readable when it exists, a file when it can be opened for reading. */
    public boolean canRead() {
        // A folder is not opened, and because a folder is known by the type its provider returns,
        // one that exists counts as readable.
        if (isDirectory())
            return true;
        // The descriptor is opened read-only and closed at once by the try-with-resources; only
        // whether it opened matters.
        try (ParcelFileDescriptor fd = resolver().openFileDescriptor(uri, "r")) {
            return fd != null;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean delete() {
        try {
            // Any failure, including a document that is already gone, gives false.
            return DocumentsContract.deleteDocument(resolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates a document in this folder. The provider may change the name when it is taken.
     * @return the new document, or null
     */
    public DocumentFile createFile(String mimeType, String displayName) {
        try {
            // This document is used as the parent folder; a file document as parent fails, and
            // that gives null.
            Uri created = DocumentsContract.createDocument(resolver(), uri, mimeType, displayName);
            return created == null ? null : new DocumentFile(context, created);
        } catch (Exception e) {
            return null;
        }
    }

    public DocumentFile createDirectory(String displayName) {
        return createFile(Document.MIME_TYPE_DIR, displayName);
    }

    /** The children of a folder reached through a tree uri. */
    public DocumentFile[] listFiles() {
        List<DocumentFile> files = new ArrayList<>();
        // The children uri comes from this document's id under the same tree; a uri that is not
        // under a tree throws, and that gives an empty array.
        try (Cursor c = query(DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                DocumentsContract.getDocumentId(uri)), Document.COLUMN_DOCUMENT_ID)) {
            // Only the id column is read; each child becomes a document uri under this tree.
            while (c != null && c.moveToNext())
                files.add(new DocumentFile(context,
                        DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0))));
        } catch (Exception ignored) {
            // an unreachable folder lists nothing
        }
        return files.toArray(new DocumentFile[0]);
    }

    private ContentResolver resolver() {
        return context.getContentResolver();
    }

    /**
     * The query form of Android 8 and later where there is one: a DocumentsProvider refuses the
     * older form when it is handed over unchanged, as Robolectric does.
     */
    private Cursor query(Uri target, String column) {
        String[] projection = {column};
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? resolver().query(target, projection, null, null)
                : resolver().query(target, projection, null, null, null);
    }

    /** One column of this document's row, or null when it cannot be read. */
    private String query(String column) {
        try (Cursor c = query(uri, column)) {
            // Only the first row's single column is read; a null cursor or no rows give null.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
