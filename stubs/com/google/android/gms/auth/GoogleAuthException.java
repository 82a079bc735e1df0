// Stand-in for Google Play services' auth error: the sign-in services are not rebuilt here.
package com.google.android.gms.auth;

/**
 * An authentication failure.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
