// Stand-in for Google Play services' scope names: the services are not rebuilt here.
package com.google.android.gms.common;

public final class Scopes {

    /** Full access to Drive. */
    public static final String DRIVE_FULL = "https://www.googleapis.com/auth/drive";

    private Scopes() {
    }
}
