/*
 * Turns a stored setting value into a DocumentFile. A uri already resolved under a granted root
 * wins over the stored string, because that root's grant outlasts the picker's.
 */
package documents;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Turns a stored uri string into a document.
 */
public final class DocumentHelper {
    /**
     * The private constructor means the class is only used through its static method.
     */
    private DocumentHelper() {
    }

    /**
     * @param uri a content uri string, as picked with ACTION_OPEN_DOCUMENT or a tree uri
     * @param resolved the same document under a granted root (RootStorage.resolvePath), or null
     * @return the document, used through the granted root when there is one, or null when uri
     *         names no content
     */
    public static DocumentFile fromUri(Context context, String uri, Uri resolved) {
        if (resolved != null)
            return new DocumentFile(context, resolved);
        // A null or empty string names no document.
        if (TextUtils.isEmpty(uri))
            return null;
        Uri parsed = Uri.parse(uri);
        // Only content uris pass; a plain path such as "/sdcard/a.txt" has no scheme and gives
        // null.
        if (!ContentResolver.SCHEME_CONTENT.equals(parsed.getScheme()))
            return null;
        return new DocumentFile(context, parsed);
    }
}
