/*
 * Sets device state through Robolectric shadows, then checks both what comes back from the fire
 * (code and %errmsg) and what the user sees (notifications read back by id, and toasts). In
 * receiverRefusesBeforeAnyWork each condition is cleared in turn to reach the next refusal, so
 * that test's order is part of what it checks.
 */
package com.zenrotro.drivetask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.PowerManager;

import com.zenrotro.drivetask.ui.AuthorizationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import action.CreateFileAction;
import action.FileListArgs;
import example.Host;

/**
 * The device around the actions: FireReceiver's refusals, missing permissions, the authorization
 * recovery and the notification channels.
 */
public class DeviceTest extends Fixture {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private Bundle listing() {
        return FileListArgs.createBundle(account, "", 0, false, false);
    }

    private String errmsg(Bundle setting, int code) throws Exception {
        Host.Result result = fire(setting);
        assertEquals(code, result.code);
        // Returns null when the result has no variables, as in the missing-permission cases, which
        // fail with 2 but carry no %errmsg.
        return result.variables == null ? null : result.variables.getString("%errmsg");
    }

    private String notified(int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Background data, then battery optimisation, then connectivity; nothing runs. */
    @Test
    public void receiverRefusesBeforeAnyWork() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        // Background data and battery optimisation are both set here, and the first message shows
        // that the background check wins.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        assertEquals(app.getString(R.string.background_data_error), errmsg(listing(), 2));
        // The background-data refusal also posts notification 50 with tap_to_fix, which the later
        // refusal does not.
        assertEquals(app.getString(R.string.tap_to_fix), notified(50));

        shadowOf(connectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        // With no networks, the whitelist message still comes first, so battery optimisation is
        // checked before connectivity.
        shadowOf(connectivity).clearAllNetworks();
        assertEquals(app.getString(R.string.whitelist), errmsg(listing(), 2));
        assertNull(notified(50));

        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(app.getString(R.string.offline_error), errmsg(listing(), 2));
        // a network gone between listing the networks and asking for its info
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(7), null);
        assertEquals(app.getString(R.string.offline_error), errmsg(listing(), 2));
        // None of the refusals starts the service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void badBundleIsIgnored() throws Exception {
        Bundle setting = listing();
        setting.remove("com.zenrotro.drivetask.extra.TRASHED");
        Host.Result result = fire(setting);
        // A bundle missing a key, or with operation ordinal 6 (past FILE_ACTIONS, ordinal 5), gets
        // code 0 and starts nothing.
        assertEquals(0, result.code);
        assertFalse(result.started);
        setting = listing();
        setting.putInt("com.zenrotro.drivetask.extra.OPERATION", 6);
        assertEquals(0, fire(setting).code);
    }

    @Test
    public void missingPermissionFailsTheActionAndTellsTheUser() throws Exception {
        // Denying one media read permission is enough to fail an upload. The notification id is
        // the reason string id, as checkPermissions posts it.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertNull(errmsg(CreateFileAction.buildBundle(account, deviceFile("a.txt", "a"), "/", 0, "", false), 2));
        assertEquals(app.getString(R.string.storage_perm), notified(R.string.storage_perm));

        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        assertNull(errmsg(listing(), 2));
        assertEquals(app.getString(R.string.account_perm), notified(R.string.account_perm));
        // the notification opens the main screen, where the permissions are granted
        Intent opened = shadowOf(shadowOf(notifications).getNotification(R.string.account_perm).contentIntent)
                .getSavedIntent();
        assertEquals("com.zenrotro.drivetask.ui.MainActivity", opened.getComponent().getClassName());
    }

    /** A Drive call without authorization posts a notification that runs the recovery. */
    @Test
    public void authorizationRecovery() throws Exception {
        // nanoTime makes the account name unique, so the account is new to the account manager.
        String other = "other" + System.nanoTime() + "@example.com";
        shadowOf(AccountManager.get(app)).addAccount(new Account(other, "com.google"));
        Host.Result result = fire(FileListArgs.createBundle(other, "", 0, false, false));
        assertEquals(2, result.code);
        assertEquals(app.getString(R.string.auth_error), notified(1));

        // The content intent holds an activity stack. The last intent, the one that is tapped,
        // opens AuthorizationActivity and carries the recovery intent under INTENT_RES.
        Intent[] stack = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntents();
        Intent tapped = stack[stack.length - 1];
        assertEquals(AuthorizationActivity.class.getName(), tapped.getComponent().getClassName());
        Intent recovery = tapped.getParcelableExtra("com.zenrotro.drivetask.extra.INTENT_RES");
        assertNotNull(recovery);

        AuthorizationActivity activity = Robolectric.buildActivity(AuthorizationActivity.class, tapped).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The activity starts the recovery for result with request code 1001. A cancelled result
        // shows auth_failed and finishes it.
        assertEquals(1001, started.requestCode);
        assertEquals(recovery.getAction(), started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelsExistWhenTheAppStarts() {
        // The permission channel exists with its localised name without any action having run.
        assertEquals(app.getString(R.string.perm_channel),
                notifications.getNotificationChannel("permission_channel").getName().toString());
    }
}
