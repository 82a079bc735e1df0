/*
 * Runs a one-way setup sequence on launch and handles the settings actions that need an activity
 * result. An EasyFlow state machine moves from the runtime-permission step through the
 * primary-storage and SD-card access steps to a battery-optimization request. A denied permission
 * jumps straight to that last step. The permission and storage steps either fire their event at
 * once or wait, and onRequestPermissionsResult or onActivityResult fires the event later. Request
 * codes 3 and 4 are shared by the flow and the grant_primary and grant_sdcard preferences, so both
 * paths reach the same result branches.
 */
package com.zenrotro.drivetask.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.apipas.easyflow.android.FlowContext;
import com.apipas.easyflow.android.EasyFlow;
import com.apipas.easyflow.android.Event;
import com.apipas.easyflow.android.FlowBuilder;
import com.apipas.easyflow.android.State;
import com.zenrotro.drivetask.R;
import com.zenrotro.flipper.Root;
import com.zenrotro.flipper.RootStorage;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

import permission.PermissionHelper;
import permission.PermissionHelperHost;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity implements PermissionHelperHost, Preference.OnPreferenceClickListener {

    /**
     * Built in setupFlow and started in onCreate; the result callbacks use its context to fire
     * events.
     */
    private EasyFlow flow;

    private final State askPermissionStep = FlowBuilder.state("ASK_PERMISSION");
    private final State primaryStorageStep = FlowBuilder.state("PRIMARY_STORAGE");
    private final State sdcardStorageStep = FlowBuilder.state("SDCARD_STORAGE");
    private final State dozeStep = FlowBuilder.state("ASK_DOZE");

    private final Event permissionsGranted = FlowBuilder.event();
    private final Event permissionsDenied = FlowBuilder.event();
    private final Event primaryGranted = FlowBuilder.event();
    private final Event sdcardGranted = FlowBuilder.event();

    /**
     * Handed out through getPermissionHelper to meet the PermissionHelperHost contract.
     */
    private final PermissionHelper delegate = new PermissionHelper(this);

    /**
     * Created in onCreate before the flow starts, because the storage steps read roots through it
     * as soon as they are entered.
     */
    private RootStorage rootManager;

    /**
     * Both branches finish at dozeStep. Granted permissions pass through both storage steps first,
     * while denied permissions finish there directly.
     */
    private void setupFlow() {
        flow = FlowBuilder.from(askPermissionStep, "main")
                .transit(permissionsGranted
                        .to(primaryStorageStep)
                        .transit(primaryGranted.to(sdcardStorageStep)
                                .transit(sdcardGranted.finish(dozeStep))),
                        permissionsDenied.finish(dozeStep))
                .build();

        // Each handler runs when its state is entered and either fires the next event right away
        // or leaves the flow waiting for a callback.
        askPermissionStep.whenEnter(this::askPermissions);
        primaryStorageStep.whenEnter(this::checkPrimaryStorage);
        sdcardStorageStep.whenEnter(this::checkSdcardStorage);
        dozeStep.whenEnter(this::requestDozeExemption);
    }

    private void askPermissions(State step, FlowContext context) {
        Map<String, Integer> perms = new HashMap<>();
        // Each value is the reason string id passed with its permission, and entries with 0 carry
        // no reason id. From Android 13 on, the notification and media-read permissions replace
        // the external-storage pair.
        perms.put(Manifest.permission.GET_ACCOUNTS, R.string.reason_get_account);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.put(Manifest.permission.POST_NOTIFICATIONS, 0);
            perms.put(Manifest.permission.READ_MEDIA_VIDEO, 0);
            perms.put(Manifest.permission.READ_MEDIA_AUDIO, 0);
            perms.put(Manifest.permission.READ_MEDIA_IMAGES, R.string.reason_write_storage);
        } else {
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.reason_write_storage);
        }
        // When this returns true the flow advances now. Otherwise it waits for
        // onRequestPermissionsResult, which ignores request code 2 and looks only at the grant
        // results.
        if (delegate.requestIfNeeded(perms, 2)) {
            permissionsGranted.trigger(context);
        }
    }

    private void checkPrimaryStorage(State step, FlowContext context) {
        // A flag saved after the user cancelled the access screen lets this step pass without
        // asking again.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("primary_no_grant", false)) {
            primaryGranted.trigger(context);
        } else {
            // False means the access screen was started, and onActivityResult with code 3 will
            // fire primaryGranted later.
            if (ensurePrimaryGrant()) {
                primaryGranted.trigger(context);
            }
        }
    }

    private void checkSdcardStorage(State step, FlowContext context) {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sdcard_no_grant", false)) {
            sdcardGranted.trigger(context);
        } else {
            if (ensureSdcardGrant()) {
                sdcardGranted.trigger(context);
            }
        }
    }

    /**
     * Last step of the flow, entered from either branch; no event fires after it.
     */
    private void requestDozeExemption(State step, FlowContext context) {
        requestIgnoreBatteryOptimization();
    }

    @SuppressLint("BatteryLife")
    private void requestIgnoreBatteryOptimization() {
        // Runs only on Android 6 and later, and only when the package is not already exempt. A
        // failure to open the settings screen is swallowed so setup does not crash.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                try {
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Returns true when the flow may move on now, because access is already granted for defroot or
     * the access screen could not be started. Returns false only after starting the screen with
     * request code 3.
     */
    private boolean ensurePrimaryGrant() {
        Root root = rootManager.getRoot("defroot");
        if (root != null && root.isAccessGranted(this)) {
            return true;
        }
        try {
            startActivityForResult(rootManager.getPrimaryAccessIntent(this), 3);
            return false;
        } catch (Exception ex) {
            return true;
        }
    }

    private boolean ensureSdcardGrant() {
        // Below Android 10 this step always passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        Root root = rootManager.getRoot("defsdcard");
        if (root != null && root.isAccessGranted(this)) {
            return true;
        }
        Intent intent = rootManager.getSdcardAccessIntent(this);
        // A null intent leaves nothing to ask for, so the step passes.
        if (intent == null) {
            return true;
        }
        try {
            startActivityForResult(intent, 4);
            return false;
        } catch (Exception ignored) {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 follows the Drive scope request made by the auth preference. This branch signs
        // the account out using options built with the same Drive scope.
        if (requestCode == 1) {
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder()
                    .requestScopes(new Scope(Scopes.DRIVE_FULL))
                    .build();
            GoogleSignIn.getClient(this, signInOptions).signOut();
        } else if (requestCode == 3) {
            // OK with data stores the grant under defroot, and cancel sets primary_no_grant so the
            // flow skips this step next time. Any result fires primaryGranted, including one
            // started from the grant_primary preference.
            if (resultCode == RESULT_OK && data != null) {
                rootManager.saveRoot(this, "defroot", data);
            }
            if (resultCode == RESULT_CANCELED) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("primary_no_grant", true).apply();
            }
            primaryGranted.trigger(flow.getContext());
        } else if (requestCode == 4) {
            // Handled the same way as code 3, but for the defsdcard entry and the sdcard_no_grant
            // flag.
            if (resultCode == RESULT_OK && data != null) {
                rootManager.saveRoot(this, "defsdcard", data);
            }
            if (resultCode == RESULT_CANCELED) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sdcard_no_grant", true).apply();
            }
            sdcardGranted.trigger(flow.getContext());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        rootManager = new RootStorage(this);
        // With readAgain false, defaults from the settings XML are written only the first time.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        setupFlow();
        // Any saved flow state is handed to the flow before start is called.
        if (savedInstanceState != null) {
            flow.onRestoreInstanceState(savedInstanceState);
        }
        flow.start();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Handles the three preferences that SettingsFragment routes here, and returns false so
        // default click handling still applies. auth works as a toggle: it requests the Drive
        // scope with code 1 when the scope is missing and signs out when it is present.
        switch (preference.getKey()) {
            case "auth":
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
                Scope requiredScope = new Scope(Scopes.DRIVE_FULL);
                if (!GoogleSignIn.hasPermissions(account, requiredScope)) {
                    GoogleSignIn.requestPermissions(this, 1, account, requiredScope);
                } else {
                    GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder()
                            .requestScopes(new Scope(Scopes.DRIVE_FULL))
                            .build();
                    GoogleSignIn.getClient(this, signInOptions).signOut();
                }
                break;
            case "grant_primary":
                Root root = rootManager.getRoot("defroot");
                // An existing grant shows a toast instead of opening the access screen again.
                if (root != null && root.isAccessGranted(this)) {
                    Toast.makeText(this, R.string.already_granted, Toast.LENGTH_SHORT).show();
                } else {
                    startActivityForResult(rootManager.getPrimaryAccessIntent(this), 3);
                }
                break;
            case "grant_sdcard":
                Root sdcardRoot = rootManager.getRoot("defsdcard");
                if (sdcardRoot != null && sdcardRoot.isAccessGranted(this)) {
                    Toast.makeText(this, R.string.already_granted, Toast.LENGTH_SHORT).show();
                } else {
                    Intent sdcardIntent = rootManager.getSdcardAccessIntent(this);
                    // A null intent shows sdcard_not_found instead of starting anything.
                    if (sdcardIntent == null) {
                        Toast.makeText(this, R.string.sdcard_not_found, Toast.LENGTH_SHORT).show();
                    } else {
                        startActivityForResult(sdcardIntent, 4);
                    }

                }
                break;
        }
        return false;
    }

    @Override
    public PermissionHelper getPermissionHelper() {
        return delegate;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single denial fires permissionsDenied and skips both storage steps. An empty results
        // array fires permissionsGranted, because the loop never runs.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsDenied.trigger(flow.getContext());
                return;
            }
        }
        permissionsGranted.trigger(flow.getContext());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the flow's state so that onCreate can hand it back after recreation.
        flow.onSaveInstanceState(outState);
    }
}
