// Stand-in for Google Play services' availability check: the services are not rebuilt here.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Play services are always available.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * @return {@link ConnectionResult#SUCCESS}
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * @return false: no error can occur
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /**
     * Shows nothing.
     *
     * @return false
     */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        return false;
    }
}
