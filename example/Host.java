/*
 * Static helpers play a plug-in host and the Android system around the app inside Robolectric, so
 * a run can go from an empty device to a fired setting. The setup comes first: a Drive server and
 * the storage provider. Then MainActivity is walked through its permission, storage and sign-in
 * requests. After that a setting screen is filled and its reply read, and the resulting bundle is
 * fired. Every step works on Robolectric's single Application and its main looper, and idle drains
 * that looper so posted work finishes before the next step looks at the outcome.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.zenrotro.drivetask.R;
import com.zenrotro.drivetask.serivces.HelperService;
import com.zenrotro.drivetask.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import replacement.DriveServer;
import replacement.StorageProvider;

/**
 * The host's part under Robolectric (the Android host): what Tasker, or any Locale host, does with
 * the plug-in, and what Android does for it. HostExample and the tests run the app through it.
 */
public class Host {

    /**
     * Action and extra names passed between host and app: editSetting and fire write them, and
     * HostExample reads the screen's reply through them, so each value must stay exactly as the
     * app expects it.
     */
    public static final String EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
    public static final String FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    public static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    public static final String RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";
    public static final String REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";
    public static final String TIMEOUT = "net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT";
    public static final String VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";
    /**
     * Action of the completion intent that fire hands to the app; fire's own receiver listens for
     * it and ends the wait when it arrives.
     */
    static final String COMPLETE = "example.host.COMPLETE";

    /** A fired setting's result code (-1 ok, 2 failed, 0 none) and %variables */
    public static class Result {
        /**
         * Set first by the ordered broadcast's final receiver, then overwritten by the completion
         * intent when one arrives; 0 when neither sets it.
         */
        public int code;
        /**
         * Null when neither the broadcast result nor the completion intent carried a VARIABLES
         * bundle.
         */
        public Bundle variables;
        /**
         * True only when fire saw result code 3 and a recorded service start, and so ran
         * HelperService itself.
         */
        public boolean started;
    }

    /** Starts the Drive replacement on folder and points the app's Drive client at it. */
    public static DriveServer startDrive(Path folder) throws IOException {
        DriveServer server = new DriveServer(folder, 0);
        server.start();
        // The app's Drive client finds the server through this property, so this has to run before
        // anything that reaches Drive is fired.
        System.setProperty("drivetask.drive.rootUrl", server.getRootUrl());
        return server;
    }

    /** Registers the device-storage stand-in on folder. */
    public static void registerStorage(File folder) {
        // The result of mkdirs is ignored: a folder left by an earlier run is just as good.
        folder.mkdirs();
        StorageProvider.setFolder(folder);
        ProviderInfo info = new ProviderInfo();
        // The same authority that RootStorage and prepareDevice build tree uris for, so those uris
        // reach this provider.
        info.authority = "com.android.externalstorage.documents";
        info.grantUriPermissions = true;
        info.exported = true;
        info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        // Registers the provider under info's authority with Robolectric's content resolver.
        Robolectric.buildContentProvider(StorageProvider.class).create(info);
    }

    /**
     * Prepares the device as a user who went through MainActivity would have it: a Google account,
     * the runtime permissions allowed, the primary volume granted (no SD card), the battery
     * optimisation exemption allowed and Drive authorised through the "auth" setting.
     */
    public static MainActivity prepareDevice(String account) {
        Application app = RuntimeEnvironment.getApplication();
        // The account is added before MainActivity is built, so the activity already sees one
        // Google account.
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        // setup() takes the activity through create, start and resume, which is when it makes its
        // requests.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity screen = shadowOf(main);
        // Null when MainActivity asked for no runtime permission.
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        if (request != null) {
            // The grant goes into the shadow application before the activity hears of it, so
            // permission checks made inside the callback pass. The all-zero int array reports
            // every permission as PERMISSION_GRANTED, which is 0.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        ShadowActivity.IntentForResult asked;
        // Drains every activity started for a result, including any the activity starts in
        // reaction to an earlier answer.
        while ((asked = screen.getNextStartedActivityForResult()) != null) {
            // Request code 3 is answered with the primary volume's tree uri. The read, write and
            // persistable flags are set so that RootStorage.saveRoot can take a persisted grant on
            // it.
            if (asked.requestCode == 3) {
                Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:");
                screen.receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(tree)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
            } else if (asked.requestCode == 4) {
                // Request code 4 gets a cancel with no data; any other code is left unanswered.
                screen.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
            }
        }
        // The exemption is set directly on the shadow PowerManager, and no system dialog is shown.
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Looks up the "auth" preference in the activity's settings fragment.
        Preference auth = ((PreferenceFragment) main.getFragmentManager()
                .findFragmentById(R.id.settingsFragment)).findPreference("auth");
        // a click signs out an account authorised before (the stand-in keeps it), the next one authorises
        auth.getOnPreferenceClickListener().onPreferenceClick(auth);
        // The second click happens only when the first left no signed-in Google account.
        if (GoogleSignIn.getLastSignedInAccount(app) == null)
            auth.getOnPreferenceClickListener().onPreferenceClick(auth);
        // Lets work posted by the sign-in finish before the activity is handed back.
        idle();
        return main;
    }

    /**
     * Opens a setting screen with EDIT_SETTING (the stored setting may be null), offering the
     * host's variables, types the fields by view id as a user would, and leaves the screen.
     * @return what the screen returned, or null when it returned nothing
     */
    public static Intent editSetting(Class<? extends Activity> screen, Bundle stored,
                                     Map<String, String> variables, Map<String, String> fields) {
        Application app = RuntimeEnvironment.getApplication();
        Intent edit = new Intent(EDIT_SETTING).setClass(app, screen);
        if (stored != null)
            edit.putExtra(EXTRA_BUNDLE, stored);
        // Each host variable is offered as its name and a label, each followed by a newline;
        // "%dir" becomes "%dir\nHost variable\n".
        edit.putExtra(RELEVANT_VARIABLES, variables.keySet().stream()
                .map(name -> name + "\nHost variable\n").toArray(String[]::new));
        // setup() runs the screen through resume with the edit intent, so it loads any stored
        // bundle before the fields are typed.
        Activity activity = Robolectric.buildActivity(screen, edit).setup().get();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Field keys are resource id names from the app's package, looked up as type "id".
            View view = activity.findViewById(app.getResources()
                    .getIdentifier(field.getKey(), "id", app.getPackageName()));
            // Two-state buttons take "true" or "false" (parseBoolean makes anything else false),
            // spinners take a position index, and every other view is handled as a TextView.
            if (view instanceof CompoundButton)
                ((CompoundButton) view).setChecked(Boolean.parseBoolean(field.getValue()));
            else if (view instanceof Spinner)
                ((Spinner) view).setSelection(Integer.parseInt(field.getValue()));
            else
                ((TextView) view).setText(field.getValue());
            // Idling after each field lets the screen's listeners react before the next field is
            // set, as they would between a user's touches.
            idle();
        }
        // Finishing stands for the user leaving; the result the screen set is read from its shadow
        // afterwards.
        activity.finish();
        ShadowActivity shadow = shadowOf(activity);
        // Any code but RESULT_OK, including no result at all, gives null; HostExample reports that
        // as a refusal.
        return shadow.getResultCode() == Activity.RESULT_OK ? shadow.getResultIntent() : null;
    }

    /**
     * Fires a setting as the host does: the host's variables replaced in the replace keys, an
     * ordered FIRE_SETTING broadcast with a completion intent, then, for a pending result, the
     * started service run until it completes or timeoutMs passes.
     */
    public static Result fire(Bundle setting, Map<String, String> variables, long timeoutMs)
            throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The copy keeps the replacements out of the caller's setting bundle.
        Bundle bundle = new Bundle(setting);
        String keys = bundle.getString(REPLACE_KEYS);
        // REPLACE_KEYS is a space-separated list of keys; with none, no value is touched.
        for (String key : keys == null ? new String[0] : keys.split(" ")) {
            String value = bundle.getString(key);
            // Every variable name is replaced literally wherever it occurs, in the map's order:
            // with %dir=/sdcard, "%dir/a.txt" becomes "/sdcard/a.txt". A key with no string value
            // stays null.
            for (Map.Entry<String, String> variable : variables.entrySet())
                value = value == null ? null : value.replace(variable.getKey(), variable.getValue());
            bundle.putString(key, value);
        }
        final Result result = new Result();
        // A one-element array, so the anonymous receiver can change a flag that the waiting loop
        // below reads.
        final boolean[] done = new boolean[1];
        BroadcastReceiver completion = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A completion intent without a result code counts as 0.
                result.code = intent.getIntExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", 0);
                result.variables = intent.getBundleExtra(VARIABLES);
                done[0] = true;
            }
        };
        // Registered before the broadcast goes out, so a completion sent during the first idle is
        // not missed. The explicit exported flag is required by newer Android for receivers
        // registered at run time.
        app.registerReceiver(completion, new IntentFilter(COMPLETE), Context.RECEIVER_EXPORTED);
        // setPackage keeps the broadcast to the app's own receivers. The completion intent travels
        // as a string made by toUri with the intent scheme.
        Intent fire = new Intent(FIRE_SETTING).setPackage(app.getPackageName())
                .putExtra(EXTRA_BUNDLE, bundle)
                .putExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT",
                        new Intent(COMPLETE).toUri(Intent.URI_INTENT_SCHEME));
        // This final receiver runs after every receiver in the app and reads the result code and
        // extras they left; the initial code is 0.
        app.sendOrderedBroadcast(fire, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result.code = getResultCode();
                Bundle extras = getResultExtras(false);
                result.variables = extras == null ? null : extras.getBundle(VARIABLES);
            }
        }, null, 0, null, null);
        // Delivers the ordered broadcast and runs all of its receivers.
        idle();
        // The service intent recorded by Robolectric when a receiver started one, or null when
        // none did.
        Intent service = shadowOf(app).getNextStartedService();
        if (result.code == 3 && service != null) {
            result.started = true;
            // Robolectric does not run started services by itself, so the service is created and
            // given one start command here, with flags 0 and startId 1.
            Robolectric.buildService(HelperService.class, service).create().startCommand(0, 1);
            long end = System.currentTimeMillis() + timeoutMs;
            // Polls every 20 ms and idles the main looper, so the service's posted work and the
            // completion broadcast get delivered. With timeoutMs 0, end is already reached and the
            // loop does not run.
            while (!done[0] && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                idle();
            }
        }
        // Unregistering stops receivers from piling up across repeated fires in one run.
        app.unregisterReceiver(completion);
        return result;
    }

    /**
     * Runs everything queued on the main looper, including delayed messages whose time has come.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
