/*
 * Runs MainActivity under Robolectric on an empty storage folder, and FireCreateFile where its
 * choices change the main screen. Every permission request and every activity started for a result
 * is answered by hand through the shadows. The tests fix the first-run order: runtime permissions,
 * then a storage grant with request code 3, then the battery-optimization settings screen. The
 * grant is skipped when permissions are denied or when it was already refused in the upload
 * screen. The settings test clicks each preference and checks the sign-in, toast or intent that
 * follows.
 */
package com.zenrotro.drivetask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.DocumentsContract;
import android.provider.Settings;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.zenrotro.drivetask.ui.FireCreateFile;
import com.zenrotro.drivetask.ui.MainActivity;
import com.zenrotro.flipper.RootStorage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import example.Host;

/**
 * The main screen on a new device: the first-run flow and the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newDevice() throws Exception {
        // Each test gets a new temporary folder, so no test sees storage left by another.
        Host.registerStorage(folders.newFolder("device"));
    }

    /** The next activity started for a result, other than a permission request */
    private static ShadowActivity.IntentForResult asked(Activity activity) {
        ShadowActivity.IntentForResult asked;
        // Each pass consumes one recorded start, skipping negative request codes and permission
        // requests, since Robolectric records requestPermissions as a start for result with
        // ACTION_REQUEST_PERMISSIONS; the result is null once none are left.
        do {
            asked = shadowOf(activity).getNextStartedActivityForResult();
        } while (asked != null && (asked.requestCode < 0
                || PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction())));
        return asked;
    }

    private static void answer(Activity activity, int requestCode, int resultCode) {
        ShadowActivity.IntentForResult asked = asked(activity);
        assertEquals(requestCode, asked.requestCode);
        // The result carries the primary storage tree with read, write and persistable grant
        // flags, the form a tree picker returns; it is sent even with RESULT_CANCELED.
        Intent tree = new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(activity).receiveResult(asked.intent, resultCode, tree);
    }

    private static void grantAsked(Activity activity, int grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A grant of 0 is PERMISSION_GRANTED, and only then are the permissions granted on the
        // shadow application, so later permission checks pass; -1 (PERMISSION_DENIED) leaves them
        // refused.
        if (grant == 0)
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The action of the last activity started */
    private static String nextStartedAction(Activity activity) {
        // Each call consumes one recorded start and gives null once none are left.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getAction();
    }

    @Test
    public void firstRunFlowAcrossARotation() {
        // setup takes the activity from create through resume, and the permission request read
        // next is made during these steps.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        grantAsked(controller.get(), 0);
        ShadowActivity.IntentForResult asked = asked(controller.get());
        assertEquals(3, asked.requestCode);

        // recreate stands in for a rotation. The new instance must not ask again, and the answer
        // reaches it through the intent the old instance started.
        controller.recreate();
        MainActivity main = controller.get();
        assertNull(asked(main));
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertTrue(new RootStorage(app).getRoot("defroot").isAccessGranted(app));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStartedAction(main));
    }

    @Test
    public void deniedPermissionsGoStraightToTheBatteryPrompt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // -1 refuses every permission, so no storage grant is asked and the battery prompt comes
        // next.
        grantAsked(main, -1);
        assertNull(asked(main));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStartedAction(main));
    }

    /** A grant refused in the upload screen is not asked again by the main screen. */
    @Test
    public void grantRefusedInTheUploadScreenIsNotAskedAgain() {
        FireCreateFile upload = Robolectric.buildActivity(FireCreateFile.class, new Intent(Host.EDIT_SETTING))
                .setup().get();
        // The file button asks for permissions. Once they are granted, the screen asks its own
        // storage grant with code 4; that grant is cancelled here, and the screen still goes on to
        // the document picker.
        upload.findViewById(R.id.buttonFile).performClick();
        grantAsked(upload, 0);
        answer(upload, 4, Activity.RESULT_CANCELED);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked(upload).intent.getAction());

        // The main screen opened afterwards skips its code-3 grant, so the refusal must outlast
        // the upload screen's activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        grantAsked(main, 0);
        assertNull(asked(main));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStartedAction(main));
    }

    @Test
    public void settings() {
        String account = "main" + System.nanoTime() + "@example.com";
        // The name is registered as a com.google account on the shadow AccountManager, and the
        // auth click below is expected to sign in with it.
        shadowOf(android.accounts.AccountManager.get(app)).addAccount(new android.accounts.Account(account, "com.google"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        grantAsked(main, 0);
        // This completes the first run. The battery prompt it starts is then cleared, so the share
        // check below reads its own chooser.
        answer(main, 3, Activity.RESULT_OK);
        shadowOf(main).clearNextStartedActivities();
        PreferenceFragment fragment = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.settingsFragment);

        // The first auth click must sign in with full Drive scope. The second signs out, leaving
        // no last signed-in account.
        click(fragment, "auth");
        Scope drive = new Scope(Scopes.DRIVE_FULL);
        assertEquals(account, GoogleSignIn.getLastSignedInAccount(main).getEmail());
        assertTrue(GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(main), drive));
        click(fragment, "auth");
        assertNull(GoogleSignIn.getLastSignedInAccount(main));

        // The primary tree is already granted, so this preference only shows a toast; the SD card
        // and tasker preferences also end in toasts here.
        click(fragment, "grant_primary");
        assertEquals(app.getString(R.string.already_granted), ShadowToast.getTextOfLatestToast());
        click(fragment, "grant_sdcard");
        assertEquals(app.getString(R.string.sdcard_not_found), ShadowToast.getTextOfLatestToast());
        click(fragment, "tasker");
        assertEquals(app.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());

        click(fragment, "share");
        assertEquals(Intent.ACTION_CHOOSER, nextStartedAction(main));
        click(fragment, "contact");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        click(fragment, "privacy");
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertFalse(Uri.EMPTY.equals(privacy.getData()));
    }

    private static void click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // The listener is called directly instead of clicking the view, so a missing key or
        // listener fails with a NullPointerException; Host.idle runs before the caller checks
        // toasts and intents.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Host.idle();
    }
}
