// Stand-in for Google Play services' sign-in: the sign-in services are not rebuilt here.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Scope;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps, for the life of the process, the scopes granted to each account and the last signed-in
 * account. A request is granted at once, with no screen shown.
 */
public final class GoogleSignIn {

    private static final Map<String, Set<String>> grants = new HashMap<>();
    /**
     * Kept in memory only, so it is lost when the process ends, whereas Play services keeps the
     * last signed-in account across restarts.
     */
    private static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    /**
     * @return whether the account holds every scope; false for a null account
     */
    public static synchronized boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        Set<String> held = account == null ? null : grants.get(account.getEmail());
        if (held == null) {
            return false;
        }
        for (Scope scope : scopes) {
            if (!held.contains(scope.getScopeUri())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Grants the scopes to the account, or with a null account to the device's first Google
     * account, and makes it the last signed-in account. No result is delivered to the activity.
     */
    public static synchronized void requestPermissions(Activity activity, int requestCode,
            GoogleSignInAccount account, Scope... scopes) {
        if (account == null) {
            Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
            if (accounts.length == 0) {
                return;
            }
            account = new GoogleSignInAccount(accounts[0].name);
        }
        Set<String> held = grants.computeIfAbsent(account.getEmail(), k -> new HashSet<>());
        for (Scope scope : scopes) {
            held.add(scope.getScopeUri());
        }
        lastAccount = account;
    }

    static synchronized void signOut() {
        lastAccount = null;
    }
}
