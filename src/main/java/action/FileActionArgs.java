/*
 * Builds the shared part of the file-actions bundle: the operation, account, remote path and type,
 * and the sub-action code.
 */
package action;

import android.os.Bundle;

import locale.Operation;

/**
 * The setting bundle of the file actions. The screen adds the extra of the sub-action that needs
 * one (FOLDER_NAME, NEW_FILE_NAME or SHARE_TYPE).
 */
public class FileActionArgs {

    public static final Operation OPERATION = Operation.FILE_ACTIONS;

    /**
     * @param remoteType 0 when remotePath is a path, 1 when it is a Drive id
     * @param subAction the sub-action code that HelperService.runFileActions switches on
     */
    public static Bundle createBundle(String account, String remotePath, int remoteType,
                                      int subAction) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.drivetask.extra.OPERATION", OPERATION.ordinal());
        bundle.putString("com.zenrotro.drivetask.extra.ACCOUNT", account);
        bundle.putString("com.zenrotro.drivetask.extra.REMOTE_PATH", remotePath);
        bundle.putInt("com.zenrotro.drivetask.extra.REMOTE_TYPE", remoteType);
        // BundleValidator checks only that SUB_ACTION is an Integer, not its range or the extras
        // some sub-actions add.
        bundle.putInt("com.zenrotro.drivetask.extra.SUB_ACTION", subAction);
        return bundle;
    }
}
