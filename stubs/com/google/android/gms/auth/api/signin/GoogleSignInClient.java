// Stand-in for Google Play services' sign-in client: the sign-in services are not rebuilt here.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Signs in with the options it was made with, see {@link GoogleSignIn#getClient}.
 */
public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /**
     * @return a completed task: the options' account when it holds the options' scopes, otherwise
     *         a failure
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        GoogleSignInAccount account = new GoogleSignInAccount(options.accountName);
        if (options.accountName != null && GoogleSignIn.hasPermissions(account, options.scopes)) {
            source.setResult(account);
        } else {
            // Fails with a plain Exception, whereas Play services fails with an ApiException
            // carrying SIGN_IN_REQUIRED as its status code.
            source.setException(new Exception("Sign-in required for " + options.accountName));
        }
        return source.getTask();
    }

    /**
     * Forgets the last signed-in account. The granted scopes stay.
     */
    public Task<Void> signOut() {
        GoogleSignIn.signOut();
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
