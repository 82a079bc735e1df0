/*
 * Opens each of the six setting screens the way the host does, with an EDIT_SETTING intent, and
 * types field values through Host.editSetting. The saved result is then checked: a valid bundle,
 * the blurb, the timeout, the keys to replace and the variables offered back. Each saved bundle is
 * reopened unchanged to show that the screen restores every value. Further tests cover refused
 * input (no result plus a toast), the variable button, the upload screen's picker and MIME dialog
 * across a rotation, and denied permissions.
 */
package com.zenrotro.drivetask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import com.zenrotro.drivetask.receivers.BundleValidator;
import com.zenrotro.drivetask.ui.FireCreateFile;
import com.zenrotro.drivetask.ui.FireDownloadFile;
import com.zenrotro.drivetask.ui.FireEmptyTrash;
import com.zenrotro.drivetask.ui.FireFileActions;
import com.zenrotro.drivetask.ui.FireFileList;
import com.zenrotro.drivetask.ui.FireFreeSpace;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import example.Host;

/**
 * The six setting screens as the host opens them with EDIT_SETTING, and their input rules.
 */
public class SettingScreensTest extends Fixture {

    /**
     * This is the prefix of the bundle keys. In the expected replace keys "$" stands for it, so
     * "$ACCOUNT" becomes com.zenrotro.drivetask.extra.ACCOUNT.
     */
    private static final String KEY = "com.zenrotro.drivetask.extra.";

    private Intent edit(Class<? extends Activity> screen, Bundle stored, String... fields) {
        // fields alternates a view id and the text typed into it, so an odd count fails with an
        // index error; LinkedHashMap keeps the typing order. A refused save makes this return
        // null, as assertRefused expects.
        Map<String, String> typed = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2)
            typed.put(fields[i], fields[i + 1]);
        return Host.editSetting(screen, stored, Collections.singletonMap("%file", "x"), typed);
    }

    /** Checks what the host gets back, and that the screen shows the stored setting again. */
    private Bundle check(Class<? extends Activity> screen, Intent result, String blurb, int timeout,
                         String replaceKeys, String... variables) {
        Bundle bundle = result.getBundleExtra(Host.EXTRA_BUNDLE);
        assertTrue(BundleValidator.isValid(bundle));
        assertEquals(blurb, result.getStringExtra(Host.EXTRA_BLURB));
        assertEquals(timeout, result.getIntExtra(Host.TIMEOUT, 0));
        // The replace keys are one space-separated string compared whole, so their order counts.
        assertEquals(replaceKeys.replace("$", KEY), bundle.getString(Host.REPLACE_KEYS));
        String[] relevant = result.getStringArrayExtra(Host.RELEVANT_VARIABLES);
        // Each variable entry reads as name, newline, label. Only the names are compared, in
        // order, and a missing array means no variables are expected.
        assertEquals(Arrays.asList(variables), relevant == null ? Collections.emptyList()
                : Arrays.stream(relevant).map(v -> v.split("\n")[0]).collect(java.util.stream.Collectors.toList()));
        // Reopening the screen with the saved bundle and saving with nothing typed must give the
        // same keys and values.
        assertEquals(values(bundle), values(edit(screen, bundle).getBundleExtra(Host.EXTRA_BUNDLE)));
        return bundle;
    }

    private static Map<String, Object> values(Bundle bundle) {
        // TreeMap sorts the keys, so the comparison ignores bundle order.
        Map<String, Object> values = new TreeMap<>();
        for (String key : bundle.keySet())
            values.put(key, bundle.get(key));
        return values;
    }

    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void uploadScreen() {
        // spinnerDriveId is typed as position 1 and saved as REMOTE_TYPE 1. The blurb keeps %file
        // as typed.
        Intent result = edit(FireCreateFile.class, null, "editTextAccount", account,
                "editTextFile", "%file", "editTextFolder", "/Docs", "spinnerDriveId", "1",
                "editTextMime", "text/plain", "overwrite", "true");
        Bundle bundle = check(FireCreateFile.class, result, string(R.string.blurb_file_create, "%file", "/Docs"),
                180000, "$ACCOUNT $LOCAL_FILE $REMOTE_PATH", "%dtid");
        assertEquals(1, bundle.getInt(KEY + "REMOTE_TYPE"));
        assertTrue(bundle.getBoolean(KEY + "OVERWRITE"));
    }

    @Test
    public void downloadScreen() {
        Intent result = edit(FireDownloadFile.class, null, "editTextAccount", account,
                "editTextFolder", "/a.txt", "editTextLocalFile", "b.txt");
        // The download blurb names the remote path and the account, not the local name b.txt.
        check(FireDownloadFile.class, result, string(R.string.blurb_download_file, "/a.txt", account),
                180000, "$ACCOUNT $REMOTE_FILE_PATH $LOCAL_NAME");
    }

    @Test
    public void emptyTrashScreen() {
        Intent result = edit(FireEmptyTrash.class, null, "editTextAccount", account);
        check(FireEmptyTrash.class, result, string(R.string.blurb_empty_trash, account), 30000, "$ACCOUNT");
    }

    @Test
    public void fileActionsScreen() {
        // position 1 is rename (value 3), which asks for the new name
        Intent result = edit(FireFileActions.class, null, "editTextAccount", account,
                "editTextFile", "/a.txt", "spinnerSubAction", "1", "editTextAdditional", "b.txt");
        Bundle bundle = check(FireFileActions.class, result,
                string(R.string.blurb_file_actions, string(R.string.action_rename), "/a.txt"),
                30000, "$ACCOUNT $REMOTE_PATH $NEW_FILE_NAME");
        assertEquals(3, bundle.getInt(KEY + "SUB_ACTION"));
        // position 8 is the share link, which takes the switch and gives the two links
        result = edit(FireFileActions.class, null, "editTextAccount", account,
                "editTextFile", "%file", "spinnerSubAction", "8", "shareReadOnly", "true");
        bundle = check(FireFileActions.class, result,
                string(R.string.blurb_file_actions, string(R.string.share_link), "%file"),
                30000, "$ACCOUNT $REMOTE_PATH", "%dtviewlink", "%dtdownloadlink");
        assertTrue(bundle.getBoolean(KEY + "SHARE_TYPE"));
    }

    @Test
    public void fileListScreen() {
        // With switchTrashed on and no folder typed, the blurb names the root folder and
        // REMOTE_FOLDER is left out of the replace keys. The list includes %dttrashed() and
        // %dtisfolder().
        Intent result = edit(FireFileList.class, null, "editTextAccount", account, "switchTrashed", "true");
        check(FireFileList.class, result, string(R.string.blurb_file_list, string(R.string.root_folder), account),
                60000, "$ACCOUNT", "%dtstarred()", "%dttrashed()", "%dtid()", "%dtname()", "%dtisfolder()",
                "%dttime()", "%dtviewlinks()", "%dtdownloadlinks()", "%dtshared()");
        // With a folder typed and switchFolders on, REMOTE_FOLDER joins the replace keys, while
        // %dttrashed() and %dtisfolder() drop out of the list.
        result = edit(FireFileList.class, null, "editTextAccount", account, "editTextFolder", "/Docs",
                "switchFolders", "true");
        check(FireFileList.class, result, string(R.string.blurb_file_list, "/Docs", account),
                60000, "$ACCOUNT $REMOTE_FOLDER", "%dtstarred()", "%dtid()", "%dtname()",
                "%dttime()", "%dtviewlinks()", "%dtdownloadlinks()", "%dtshared()");
    }

    @Test
    public void freeSpaceScreen() {
        Intent result = edit(FireFreeSpace.class, null, "editTextAccount", account);
        check(FireFreeSpace.class, result, string(R.string.blurb_free_space, account), 180000, "$ACCOUNT",
                "%dtmaxupload", "%dtusage", "%dtusageindrive", "%dtlimit", "%dtusageindrivetrash");
    }

    /** Paths are absolute or one whole variable reference; required fields are not empty. */
    @Test
    public void inputRules() {
        String absolute = string(R.string.absolute_path_error), invalid = string(R.string.invalid_input);
        // A relative folder such as docs/x is refused with the absolute-path message.
        assertRefused(absolute, edit(FireCreateFile.class, null, "editTextAccount", account,
                "editTextFile", "%file", "editTextFolder", "docs/x"));
        // %arr(%idx) is one whole variable reference with a variable index, so it is accepted.
        assertNotNull(edit(FireCreateFile.class, null, "editTextAccount", account,
                "editTextFile", "%file", "editTextFolder", "%arr(%idx)"));
        // An unclosed %arr(2 is not a whole reference and gets the path message.
        assertRefused(absolute, edit(FireCreateFile.class, null, "editTextAccount", account,
                "editTextFile", "%file", "editTextFolder", "%arr(2"));
        // A missing account gives the invalid-input message instead.
        assertRefused(invalid, edit(FireCreateFile.class, null, "editTextFile", "%file"));
        // A download with only the account typed is refused as well.
        assertRefused(invalid, edit(FireDownloadFile.class, null, "editTextAccount", account));
        // At position 2, %f in the file field is refused with the path message.
        assertRefused(absolute, edit(FireFileActions.class, null, "editTextAccount", account,
                "editTextFile", "%f", "spinnerSubAction", "2"));
        // %dir_, with its trailing underscore, is refused with the path message too.
        assertRefused(absolute, edit(FireFileList.class, null, "editTextAccount", account,
                "editTextFolder", "%dir_"));
        // create folder (position 0) needs the folder name
        assertRefused(invalid, edit(FireFileActions.class, null, "editTextAccount", account,
                "editTextFile", "/"));
        // Empty trash needs only the account, and is refused without it.
        assertRefused(invalid, edit(FireEmptyTrash.class, null));
    }

    private static void assertRefused(String toast, Intent result) {
        // A refused save returns no intent to the host and leaves its reason in the latest toast.
        assertNull(result);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void variableButtonPutsTheHostVariableIntoItsField() {
        // The host offers one variable, with entry name %user and label User; choosing it must
        // write only the name into the account field.
        FireFreeSpace screen = Robolectric.buildActivity(FireFreeSpace.class, new Intent(Host.EDIT_SETTING)
                .putExtra(Host.RELEVANT_VARIABLES, new String[]{"%user\nUser\n"})).setup().get();
        screen.findViewById(R.id.buttonVariableAccount).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("%user", ((EditText) screen.findViewById(R.id.editTextAccount)).getText().toString());
    }

    /** The local-file flow: permission, storage grants, then the picker, across a rotation. */
    @Test
    public void uploadScreenPicksTheLocalFileAndTheMime() {
        ActivityController<FireCreateFile> controller = Robolectric.buildActivity(FireCreateFile.class,
                new Intent(Host.EDIT_SETTING)).setup();
        // The Fixture has already prepared the device, so the first start for a result must be the
        // picker itself, with request code 2 and no permission request before it.
        controller.get().findViewById(R.id.buttonFile).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(2, picker.requestCode);

        // After the rotation, the picked uri must reach the new instance and land in the file
        // field as its string.
        controller.recreate();
        FireCreateFile screen = controller.get();
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aa.txt");
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked.toString(), ((EditText) screen.findViewById(R.id.editTextFile)).getText().toString());

        // The MIME button opens a list dialog once queued work has run; choosing item 1 must write
        // entry 1 of the mime_google array.
        screen.findViewById(R.id.buttonMime).performClick();
        Host.idle();
        AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(apps).clickOnItem(1);
        assertEquals(screen.getResources().getStringArray(R.array.mime_google)[1],
                ((EditText) screen.findViewById(R.id.editTextMime)).getText().toString());
    }

    @Test
    public void uploadScreenStopsWhenPermissionsAreDenied() {
        // GET_ACCOUNTS is denied on the application before the screen opens, so the tap must ask
        // for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.GET_ACCOUNTS);
        FireCreateFile screen = Robolectric.buildActivity(FireCreateFile.class, new Intent(Host.EDIT_SETTING))
                .setup().get();
        screen.findViewById(R.id.buttonFile).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{-1});
        // only the permission request was started, no storage grant nor picker
        assertEquals(3, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // asked again on the next tap
        screen.findViewById(R.id.buttonFile).performClick();
        // A new request object shows that the permission was asked again.
        assertFalse(request == shadowOf(screen).getLastRequestedPermission());
    }
}
