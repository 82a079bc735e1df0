/*
 * Keeps a map from key to tree uri string in the private "roots" preferences and builds the
 * pickers that fill it. A picker's result goes through saveRoot, which takes a persisted grant
 * before it remembers the uri. getRoot turns a remembered uri back into a Root. resolvePath finds
 * a document again under any remembered tree of the same provider, so it can still be reached
 * through that tree's grant.
 */
package com.zenrotro.flipper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import documents.DocumentFile;

/**
 * Asks for storage trees and remembers the granted ones by key ("defroot", "defsdcard") in the
 * "roots" preferences.
 */
public class RootStorage {
    private static final String EXTERNAL_STORAGE = "com.android.externalstorage.documents";

    private final SharedPreferences roots;

    public RootStorage(Context context) {
        roots = context.getSharedPreferences("roots", Context.MODE_PRIVATE);
    }

    /** The root remembered under key, or null. */
    public Root getRoot(String key) {
        String uri = roots.getString(key, null);
        // The stored string is parsed as it is, with no check that it still names a tree.
        return uri == null ? null : new Root(Uri.parse(uri));
    }

    /** A tree picker opened on the primary shared storage. */
    public Intent getPrimaryAccessIntent(Context context) {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                        DocumentsContract.buildRootUri(EXTERNAL_STORAGE, "primary"))
                .putExtra("android.content.extra.SHOW_ADVANCED", true);
    }

    /**
     * A tree picker opened on the first mounted removable volume, or null when there is none or
     * the system is older than Android 10.
     */
    public Intent getSdcardAccessIntent(Context context) {
        // StorageVolume.createOpenDocumentTreeIntent exists only from Android 10 (API 29).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return null;
        StorageManager manager = context.getSystemService(StorageManager.class);
        for (StorageVolume volume : manager.getStorageVolumes()) {
            // The first removable volume that is mounted wins; a removed or unmounted card is
            // skipped.
            if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState()))
                return volume.createOpenDocumentTreeIntent();
        }
        return null;
    }

    /**
     * Keeps the read and write grant on the tree uri a picker returned and remembers it under
     * key. Nothing is saved when the result has no uri or the grant cannot be kept.
     */
    public void saveRoot(Context context, String key, Intent result) {
        Uri tree = result.getData();
        if (tree == null)
            return;
        try {
            // The platform throws SecurityException when the picker's result carried no
            // persistable grant; then nothing is remembered.
            context.getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            return;
        }
        // A root already saved under the same key is replaced; apply() writes the change in the
        // background.
        roots.edit().putString(key, tree.toString()).apply();
    }

    /**
     * The document uri under the first remembered root whose tree holds it, so the document can
     * be reached after the picker's own grant has lapsed.
     * @return that uri, or null when no remembered root holds an existing document
     */
    public Uri resolvePath(Context context, Uri uri) {
        String id;
        try {
            // The DocumentFile constructor turns a bare tree uri into its top document, so
            // getDocumentId also works on a tree. A uri that is not a document uri throws, and the
            // method gives null.
            id = DocumentsContract.getDocumentId(new DocumentFile(context, uri).getUri());
        } catch (RuntimeException e) {
            return null;
        }
        // getAll() has no fixed order, so "first" means the first in that iteration.
        for (Object value : roots.getAll().values()) {
            Uri tree = Uri.parse(String.valueOf(value));
            if (!tree.getAuthority().equals(uri.getAuthority()))
                continue;
            // the provider refuses a document outside the tree
            Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, id);
            if (new DocumentFile(context, document).exists())
                return document;
        }
        return null;
    }
}
