/*
 * An immutable holder for a file's name, MIME type and optional content uri. The type is never
 * null, because an unknown type becomes application/octet-stream. The constructors all end in the
 * three-argument one, which is where that fallback happens.
 */
package com.zenrotro.flipper;

import android.net.Uri;

import java.io.File;
import java.net.URLConnection;

import documents.DocumentFile;

/**
 * The name, MIME type and, for a device document, content uri of a file to send or receive.
 */
public class FileDescription {
    private static final String DEFAULT_TYPE = "application/octet-stream";

    private final String name;
    private final String mimeType;
    private final Uri uri;

    /** A device document, read from its provider. */
    public FileDescription(DocumentFile file) {
        // Name and type come from two separate provider queries, and either may be null when the
        // provider cannot be read.
        this(file.getName(), file.getType(), file.getUri());
    }

    /** A file name only: the MIME type comes from its extension. */
    public FileDescription(File file) {
        // The type is guessed from the extension alone; a name with no known extension gives null,
        // and so the default type.
        this(file.getName(), URLConnection.guessContentTypeFromName(file.getName()), null);
    }

    public FileDescription(String name, String mimeType) {
        this(name, mimeType, null);
    }

    public FileDescription(String name, String mimeType, Uri uri) {
        this.name = name;
        this.mimeType = mimeType == null ? DEFAULT_TYPE : mimeType;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    /** The content uri, or null when the file is not on the device. */
    public Uri getUri() {
        return uri;
    }
}
