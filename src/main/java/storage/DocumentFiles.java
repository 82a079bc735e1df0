/*
 * Finds folders by name on DocumentFile trees. findFile scans the children, and getOrCreateFolder
 * reuses a matching directory before creating one.
 */
package storage;

import android.provider.DocumentsContract.Document;

import documents.DocumentFile;

/**
 * Lookups in device folders.
 */
public final class DocumentFiles {
    private DocumentFiles() {
    }

    /**
     * The folder named name in parent, made when there is none.
     * @throws FolderCreateException when parent is missing or the folder cannot be made
     */
    public static DocumentFile getOrCreateFolder(DocumentFile parent, String name)
            throws FolderCreateException {
        if (parent == null)
            throw new FolderCreateException(name);
        // Matching on the directory MIME type means a plain file with this name is skipped and a
        // folder is made beside it.
        DocumentFile folder = findFile(parent, name, Document.MIME_TYPE_DIR);
        if (folder == null)
            folder = parent.createDirectory(name);
        if (folder == null)
            throw new FolderCreateException(name);
        return folder;
    }

    /**
     * @return the child of folder with exactly this name and MIME type, or null
     */
    public static DocumentFile findFile(DocumentFile folder, String name, String mimeType) {
        // Returns the first match in listing order; a child whose name or type is null never
        // matches.
        for (DocumentFile file : folder.listFiles()) {
            if (name.equals(file.getName()) && mimeType.equals(file.getType()))
                return file;
        }
        return null;
    }
}
