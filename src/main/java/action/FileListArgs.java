/*
 * Builds the folder-listing bundle: the operation, account, folder under REMOTE_FOLDER with its
 * remote type, and the trashed and folders-only flags. BundleValidator requires all of them with
 * these types.
 */
package action;

import android.os.Bundle;

import locale.Operation;

/**
 * The setting bundle of the folder listing.
 */
public class FileListArgs {

    public static final Operation OPERATION = Operation.FILE_LIST;

    /**
     * @param remoteType 0 when folder is a path, 1 when it is a Drive id
     */
    public static Bundle createBundle(String account, String folder, int remoteType,
                                      boolean trashed, boolean onlyFolders) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.drivetask.extra.OPERATION", OPERATION.ordinal());
        bundle.putString("com.zenrotro.drivetask.extra.ACCOUNT", account);
        bundle.putString("com.zenrotro.drivetask.extra.REMOTE_FOLDER", folder);
        bundle.putInt("com.zenrotro.drivetask.extra.REMOTE_TYPE", remoteType);
        bundle.putBoolean("com.zenrotro.drivetask.extra.TRASHED", trashed);
        bundle.putBoolean("com.zenrotro.drivetask.extra.ONLY_FOLDERS", onlyFolders);
        return bundle;
    }
}
