// Stand-in for Google Play services' signed-in account: the sign-in services are not rebuilt here.
package com.google.android.gms.auth.api.signin;

/**
 * A Google account, known by its name.
 */
public class GoogleSignInAccount {

    private final String email;

    public GoogleSignInAccount(String email) {
        this.email = email;
    }

    /**
     * @return the account name
     */
    public String getEmail() {
        return email;
    }
}
