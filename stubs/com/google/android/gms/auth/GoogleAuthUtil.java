// Stand-in for Google Play services' token source: the sign-in services are not rebuilt here.
package com.google.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.IOException;

/**
 * Hands out tokens for the scopes granted through {@link GoogleSignIn#requestPermissions}.
 */
public final class GoogleAuthUtil {

    /** Action of the intent carried by the failure when the account lacks the scopes. */
    public static final String ACTION_RECOVER = "com.google.android.gms.auth.RECOVER_ACCESS";

    private GoogleAuthUtil() {
    }

    /**
     * @param scope "oauth2:" followed by the space-separated scopes
     * @return "token-" and the account name when the account holds every scope
     * @throws UserRecoverableAuthException otherwise, carrying an intent with the
     *         {@link #ACTION_RECOVER} action and the account name in
     *         {@link AccountManager#KEY_ACCOUNT_NAME}
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        String[] uris = scope.replaceFirst("^oauth2:", "").trim().split(" +");
        Scope[] scopes = new Scope[uris.length];
        for (int i = 0; i < uris.length; i++) {
            scopes[i] = new Scope(uris[i]);
        }
        // No main-thread check is made here, whereas Play services' getToken throws
        // IllegalStateException on the main thread; the token is a fixed-form string, not an OAuth
        // access token.
        if (accountName != null && GoogleSignIn.hasPermissions(new GoogleSignInAccount(accountName), scopes)) {
            return "token-" + accountName;
        }
        Intent recover = new Intent(ACTION_RECOVER).putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        throw new UserRecoverableAuthException("Access not granted to " + accountName, recover);
    }

    /**
     * Does nothing: tokens are not cached.
     */
    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }
}
