// Stand-in for Google Play services' auth error: the sign-in services are not rebuilt here.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Play services are missing or out of date. Never thrown here, as they are always available.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
