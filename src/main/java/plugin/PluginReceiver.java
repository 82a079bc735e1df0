/*
 * Subclasses report a fire outcome through these helpers, which only set the ordered broadcast's
 * result code and extras; the host reads them after onReceive returns. When the work goes to a
 * service, the service reports the final result separately.
 */
package plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the receiver that takes the host's fire-setting broadcast. Results go back through the
 * ordered broadcast: a result code (-1 ok, 1 ok with minor failures, 2 failed, 3 pending) and,
 * in the result extras, the %variables bundle under the key the host reads.
 */
public abstract class PluginReceiver extends BroadcastReceiver {

    public static final String EXTRA_VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";

    /**
     * Whether this receiver hands %variables back to the host with its results.
     */
    private final boolean returnsVariables;

    protected PluginReceiver(boolean returnsVariables) {
        this.returnsVariables = returnsVariables;
    }

    /**
     * Reports a failure for the fire intent, or a success with minor failures, with the given
     * %variables (for example %errmsg).
     */
    protected void setErrorResult(Intent fireIntent, Bundle variables, boolean minorFailures) {
        // Minor failures map to 1 and anything else to 2. Variables are attached only when the
        // receiver was built to return them and a bundle is given.
        setResultCode(minorFailures ? 1 : 2);
        if (returnsVariables && variables != null)
            getResultExtras(true).putBundle(EXTRA_VARIABLES, variables);
    }

    protected void setPluginResult(boolean success) {
        setResultCode(success ? -1 : 2);
    }

    /**
     * Starts the service that does the work; it sends the final result itself.
     */
    protected void startService(Context context, Intent serviceIntent) {
        context.startService(serviceIntent);
    }
}
