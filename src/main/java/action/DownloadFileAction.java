/*
 * Builds the stored bundle of the download setting: the operation's ordinal, the account, remote
 * file path and type, local name and MIME type. The remote path goes under REMOTE_FILE_PATH rather
 * than REMOTE_PATH, and BundleValidator checks it under that key.
 */
package action;

import android.os.Bundle;

import locale.Operation;

/**
 * The setting bundle of the action that downloads a Drive file to the device.
 */
public class DownloadFileAction {

    public static final Operation OPERATION = Operation.FILE_DOWNLOAD;

    /**
     * @param remoteType 0 when remotePath is a path, 1 when it is a Drive id
     */
    public static Bundle buildBundle(String account, String remotePath, int remoteType,
                                     String localName, String mimeType) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.drivetask.extra.OPERATION", OPERATION.ordinal());
        bundle.putString("com.zenrotro.drivetask.extra.ACCOUNT", account);
        bundle.putString("com.zenrotro.drivetask.extra.REMOTE_FILE_PATH", remotePath);
        bundle.putInt("com.zenrotro.drivetask.extra.REMOTE_TYPE", remoteType);
        bundle.putString("com.zenrotro.drivetask.extra.LOCAL_NAME", localName);
        bundle.putString("com.zenrotro.drivetask.extra.MIME_TYPE", mimeType);
        return bundle;
    }
}
