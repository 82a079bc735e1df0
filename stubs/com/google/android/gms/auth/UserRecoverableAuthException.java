// Stand-in for Google Play services' auth error: the sign-in services are not rebuilt here.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * An authentication failure the user can resolve by starting the intent it carries.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /**
     * @return the intent that lets the user resolve the failure
     */
    public Intent getIntent() {
        return intent;
    }
}
