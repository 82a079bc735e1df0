/*
 * Builds a bundle holding only the operation's ordinal and the account; no further keys are
 * checked for it.
 */
package action;

import android.os.Bundle;

import locale.Operation;

/**
 * The setting bundle of the storage quota query.
 */
public class FreeSpaceArgs {

    public static final Operation OPERATION = Operation.GET_FREE_SPACE;

    public static Bundle createBundle(String account) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.drivetask.extra.OPERATION", OPERATION.ordinal());
        bundle.putString("com.zenrotro.drivetask.extra.ACCOUNT", account);
        return bundle;
    }
}
