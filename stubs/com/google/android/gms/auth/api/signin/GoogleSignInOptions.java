// Stand-in for Google Play services' sign-in options: the sign-in services are not rebuilt here.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

/**
 * The account name and the scopes a {@link GoogleSignInClient} signs in with.
 */
public class GoogleSignInOptions {

    final String accountName;
    final Scope[] scopes;

    private GoogleSignInOptions(String accountName, Scope[] scopes) {
        this.accountName = accountName;
        this.scopes = scopes;
    }

    public static final class Builder {

        private String accountName;
        private Scope[] scopes = new Scope[0];

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public Builder requestScopes(Scope... scopes) {
            // Replaces the scopes of an earlier call, where the Play services builder adds to
            // them.
            this.scopes = scopes;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(accountName, scopes);
        }
    }
}
