/*
 * Builds a bundle holding only the operation's ordinal and the account, which BundleValidator's
 * default branch accepts with nothing more.
 */
package action;

import android.os.Bundle;

import locale.Operation;

/**
 * The setting bundle of the action that empties the Drive trash.
 */
public class EmptyTrashAction {

    public static final Operation OPERATION = Operation.EMPTY_TRASH;

    public static Bundle buildBundle(String account) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.drivetask.extra.OPERATION", OPERATION.ordinal());
        bundle.putString("com.zenrotro.drivetask.extra.ACCOUNT", account);
        return bundle;
    }
}
