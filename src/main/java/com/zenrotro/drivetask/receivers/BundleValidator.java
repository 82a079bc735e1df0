/*
 * A static check decides whether a stored setting bundle can be run before anything acts on it.
 * OPERATION must be an Integer that indexes Operation.values(), and ACCOUNT must be a String. The
 * switch then asks has() for the keys the action builders write for that operation, each with its
 * type. Operations without a case pass on those two keys alone.
 */
package com.zenrotro.drivetask.receivers;

import android.os.Bundle;

import locale.Operation;

/**
 * Tells whether a setting bundle can be run: its operation is in range and it holds the keys of
 * that operation with the types that the action builders write.
 */
public class BundleValidator {

    private static final String PREFIX = "com.zenrotro.drivetask.extra.";

    public static boolean isValid(Bundle bundle) {
        // instanceof rather than getInt: getInt gives 0 for a missing key, and 0 would pass as a
        // valid ordinal.
        if (bundle == null || !(bundle.get(PREFIX + "OPERATION") instanceof Integer))
            return false;
        int op = bundle.getInt(PREFIX + "OPERATION");
        // With n operations, only 0 to n-1 pass; -1 or n returns false before values()[op] could
        // throw.
        if (op < 0 || op >= Operation.values().length || !has(bundle, String.class, "ACCOUNT"))
            return false;

        switch (Operation.values()[op]) {
            case FILE_CREATE:
                return has(bundle, String.class, "LOCAL_FILE", "REMOTE_PATH", "REMOTE_MIME")
                        && has(bundle, Integer.class, "REMOTE_TYPE")
                        && has(bundle, Boolean.class, "OVERWRITE");
            case FILE_DOWNLOAD:
                return has(bundle, String.class, "REMOTE_FILE_PATH", "LOCAL_NAME", "MIME_TYPE")
                        && has(bundle, Integer.class, "REMOTE_TYPE");
            case FILE_LIST:
                return has(bundle, String.class, "REMOTE_FOLDER")
                        && has(bundle, Integer.class, "REMOTE_TYPE")
                        && has(bundle, Boolean.class, "TRASHED", "ONLY_FOLDERS");
            case FILE_ACTIONS:
                return has(bundle, String.class, "REMOTE_PATH")
                        && has(bundle, Integer.class, "REMOTE_TYPE", "SUB_ACTION");
            default:
                // Operations with no case here need no keys beyond OPERATION and ACCOUNT.
                return true;
        }
    }

    /**
     * isInstance is false for null, so a missing key fails the same way as a key of the wrong
     * type. Every key listed must match, and an empty list passes.
     */
    private static boolean has(Bundle bundle, Class<?> type, String... keys) {
        for (String key : keys) {
            if (!type.isInstance(bundle.get(PREFIX + key)))
                return false;
        }
        return true;
    }
}
