/*
 * Handles the plugin host's fire-setting broadcast. It checks the incoming intent and its settings
 * bundle, then refuses to run when the device is background-restricted, needs a battery exemption
 * or has no connected network. Otherwise it hands the chosen Drive operation to HelperService
 * together with the original intent. Refusals are answered at once with a message under %errmsg,
 * while accepted work is answered later by the service.
 */
package com.zenrotro.drivetask.receivers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zenrotro.drivetask.R;
import com.zenrotro.drivetask.serivces.HelperService;

import locale.LocaleIntents;
import locale.Operation;

import plugin.PluginReceiver;

import drive.NetworkStatus;

public class FireReceiver extends PluginReceiver {


    public FireReceiver() {
        super(true);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any other broadcast action is ignored without setting a result.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
            return;

        LocaleIntents.verifyIntent(intent);
        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        LocaleIntents.verifyBundle(bundle);

        if (!BundleValidator.isValid(bundle))
            return;

        // The bundle stores the operation as an enum ordinal, so a stored 2 selects the third
        // constant of Operation; the stored value must be a valid ordinal.
        Operation op = Operation.values()[bundle.getInt("com.zenrotro.drivetask.extra.OPERATION")];
        NetworkStatus status = new NetworkStatus(context);

        // A result can only be returned on an ordered broadcast, so an unordered one stops here
        // and nothing is run.
        if (!isOrderedBroadcast())
            return;

        // The three checks run in this order and the first one that fails decides the message;
        // each passes false as the last argument to setErrorResult.
        if (status.isBackgroundRestricted()) {
            Bundle res = new Bundle();
            res.putString("%errmsg", context.getString(R.string.background_data_error));
            setErrorResult(intent, res, false);
            return;
        }

        if (status.needsBatteryExemption()) {
            Bundle res = new Bundle();
            res.putString("%errmsg", context.getString(R.string.whitelist));
            setErrorResult(intent, res, false);
            return;
        }

        if (!status.hasConnectedNetwork()) {
            Bundle res = new Bundle();
            res.putString("%errmsg", context.getString(R.string.offline_error));
            setErrorResult(intent, res, false);
            return;
        }

        // the final result is delivered later by HelperService
        setResultCode(3);

        try {
            switch (op) {
                case FILE_CREATE:
                    startService(context, HelperService.createFileIntent(context, bundle, intent));
                    break;

                case FILE_DOWNLOAD:
                    startService(context, HelperService.downloadFileIntent(context, bundle, intent));
                    break;

                case FILE_LIST:
                    startService(context, HelperService.listFilesIntent(context, bundle, intent));
                    break;

                case EMPTY_TRASH:
                    startService(context, HelperService.emptyTrashIntent(context, bundle, intent));
                    break;

                case GET_FREE_SPACE:
                    startService(context, HelperService.freeSpaceIntent(context, bundle, intent));
                    break;

                case FILE_ACTIONS:
                    startService(context, HelperService.fileActionsIntent(context, bundle, intent));
                    break;
            }
        } catch (Exception e) {
            // Any exception while building the service intent or starting the service reports
            // failure, with no message.
            setPluginResult(false);
        }
    }
}
