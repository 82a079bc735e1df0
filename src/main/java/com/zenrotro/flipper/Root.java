/*
 * A handle on one storage tree, keyed by the tree uri that RootStorage remembered. It opens the
 * tree's top folder and checks whether the app may still use the tree.
 */
package com.zenrotro.flipper;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;

import documents.DocumentFile;

/**
 * A storage tree the user granted, known by its tree uri.
 */
public class Root {
    private final Uri treeUri;

    /**
     * Package-private: roots are made by RootStorage.getRoot from a remembered uri.
     */
    Root(Uri treeUri) {
        this.treeUri = treeUri;
    }

    /** The top folder of the tree. */
    public DocumentFile getDocumentFile(Context context) {
        return new DocumentFile(context, treeUri);
    }

    /**
     * True while the app holds a persisted read and write grant on the tree and the tree still
     * exists.
     */
    public boolean isAccessGranted(Context context) {
        // The grant must be on this exact uri and allow both reading and writing. Only then is the
        // provider asked whether the tree's top document still exists.
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(treeUri) && permission.isReadPermission()
                    && permission.isWritePermission())
                return getDocumentFile(context).exists();
        }
        return false;
    }
}
