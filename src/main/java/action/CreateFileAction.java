/*
 * Builds the stored bundle of the upload setting, with the operation's ordinal and the account,
 * local file, remote path, remote type, MIME type and overwrite flag, each under the shared extra
 * prefix. BundleValidator checks exactly these keys and types for FILE_CREATE.
 */
package action;

import android.os.Bundle;

import locale.Operation;

/**
 * The setting bundle of the action that uploads a local file to Drive.
 */
public class CreateFileAction {

    public static final Operation OPERATION = Operation.FILE_CREATE;

    /**
     * @param remoteType 0 when remotePath is a path, 1 when it is a Drive id
     */
    public static Bundle buildBundle(String account, String localFile, String remotePath,
                                     int remoteType, String remoteMime, boolean overwrite) {
        Bundle bundle = new Bundle();
        // The ordinal is stored, so reordering Operation changes what every stored bundle means.
        bundle.putInt("com.zenrotro.drivetask.extra.OPERATION", OPERATION.ordinal());
        bundle.putString("com.zenrotro.drivetask.extra.ACCOUNT", account);
        bundle.putString("com.zenrotro.drivetask.extra.LOCAL_FILE", localFile);
        bundle.putString("com.zenrotro.drivetask.extra.REMOTE_PATH", remotePath);
        bundle.putInt("com.zenrotro.drivetask.extra.REMOTE_TYPE", remoteType);
        bundle.putString("com.zenrotro.drivetask.extra.REMOTE_MIME", remoteMime);
        bundle.putBoolean("com.zenrotro.drivetask.extra.OVERWRITE", overwrite);
        return bundle;
    }
}
