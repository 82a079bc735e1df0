/*
 * Runs the plugin's Google Drive operations on a background worker thread. FireReceiver builds an
 * intent with one of the static factory methods, and onHandleIntent reads back the settings bundle
 * and the host intent and dispatches on the action to one private handler. Each handler checks the
 * account (some also a path or file), opens a DriveHelper for it, performs the request and reports
 * through PluginResults.Result.send with code -1 on success or 2 on failure. Result variables such
 * as %dtid or %errmsg travel in the bundle. A partial wake lock created in onCreate is held while
 * each intent is handled.
 */
package com.zenrotro.drivetask.serivces;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenrotro.drivetask.R;
import com.zenrotro.flipper.FileDescription;
import com.zenrotro.flipper.RootStorage;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;

import drive.DriveHelper;

import results.PluginResults;

import permission.PermissionHelper;

import locale.LocaleIntents;

import tasks.TaskResult;
import tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import documents.DocumentHelper;

import documents.DocumentFile;

public class HelperService extends IntentService {

    /**
     * Each action string pairs one factory method with its branch in onHandleIntent; both must use
     * the same constant, or the intent reaches no branch and is ignored.
     */
    private static final String ACTION_FILE_CREATE = "com.zenrotro.drivetask.serivces.action.FILE_CREATE";
    private static final String ACTION_LIST_FILES = "com.zenrotro.drivetask.serivces.action.LIST_FILES";
    private static final String ACTION_FREE_SPACE = "com.zenrotro.drivetask.serivces.action.FREE_SPACE";
    private static final String ACTION_EMPTY_TRASH = "com.zenrotro.drivetask.serivces.action.EMPTY_TRASH";
    private static final String ACTION_FILE_ACTIONS = "com.zenrotro.drivetask.serivces.action.FILE_ACTIONS";
    private static final String ACTION_DOWNLOAD_FILE = "com.zenrotro.drivetask.serivces.action.DOWNLOAD_FILE";

    /**
     * Keys under which the factories store the settings bundle and the host intent; onHandleIntent
     * reads both back, and every result is sent against that host intent.
     */
    private static final String EXTRA_PARAMS = "com.zenrotro.drivetask.serivces.extra.PARAMS";
    private static final String EXTRA_HOST = "com.zenrotro.drivetask.serivces.extra.HOST";

    /**
     * Created once in onCreate, then acquired and released around each handled intent.
     */
    private PowerManager.WakeLock wakeLock;

    public HelperService() {
        super("HelperService");
    }

    /**
     * Downloads one Drive file to the device name from LOCAL_NAME, passing MIME_TYPE through to
     * fetchFile. A missing path or account, an account not on the device, or a SecurityException
     * while checking it all fail with code 2 and no message.
     */
    private void downloadFile(Bundle params, Intent host) {

        String account = params.getString("com.zenrotro.drivetask.extra.ACCOUNT");
        String fname = params.getString("com.zenrotro.drivetask.extra.REMOTE_FILE_PATH");
        String localFile = params.getString("com.zenrotro.drivetask.extra.LOCAL_NAME");
        int ftype = params.getInt("com.zenrotro.drivetask.extra.REMOTE_TYPE");
        String localMime = params.getString("com.zenrotro.drivetask.extra.MIME_TYPE");

        Bundle b = new Bundle();

        try {
            if (fname == null || account == null || account.isEmpty() || !DriveHelper.isAccountPresent(this, account)) {
                PluginResults.Result.send(this, host, 2, null);
                return;
            }
        } catch (SecurityException e) {
            PluginResults.Result.send(this, host, 2, null);
            return;
        }

        // Created only after the account checks pass.
        DriveHelper drive = new DriveHelper(this, account);

        try {

            // remote type 1: the value is already a Drive id, otherwise it is a path
            if (ftype == 1) {
                drive.fetchFile(fname, localFile, localMime);
            } else {
                // A path that matches no file gives a null id and a file_not_found message, and no
                // download is attempted.
                String id= drive.findFileId(fname, "drive");
                if (id == null) {
                    b.putString("%errmsg", getString(R.string.file_not_found));
                    PluginResults.Result.send(this, host, 2, b);
                    return;
                }

                drive.fetchFile(id, localFile, localMime);
            }

        } catch (IOException e) {
            // The text of an IOException from the lookup or the download becomes %errmsg.
            b.putString("%errmsg", e.getMessage());
            PluginResults.Result.send(this, host, 2, b);
            return;
        }

        // Success sends the bundle b, which is still empty here.
        PluginResults.Result.send(this, host, -1, b);
    }

    /**
     * Empties the account's Drive trash; the account checks match downloadFile, and success
     * carries no bundle.
     */
    private void emptyTrash(Bundle params, Intent host) {
        String account = params.getString("com.zenrotro.drivetask.extra.ACCOUNT");

        Bundle b = new Bundle();

        try {
            if (account == null || account.isEmpty() || !DriveHelper.isAccountPresent(this, account)) {
                PluginResults.Result.send(this, host, 2, null);
                return;
            }

        } catch (SecurityException e) {
            PluginResults.Result.send(this, host, 2, null);
            return;
        }

        DriveHelper helper = new DriveHelper(this, account);

        try {
            helper.emptyTrash();
        } catch (IOException e) {
            b.putString("%errmsg", e.getMessage());
            PluginResults.Result.send(this, host, 2, b);
            return;
        }

        PluginResults.Result.send(this, host, -1, null);
    }

    /**
     * Runs the single file operation chosen by SUB_ACTION on REMOTE_PATH, one case per code from 0
     * to 9. Only create folder (adds %dtid) and share (adds the view and download links) return
     * variables. A code outside 0 to 9 matches no case and is still reported as success with an
     * empty bundle.
     */
    private void runFileActions(Bundle b, Intent host) {
        String account = b.getString("com.zenrotro.drivetask.extra.ACCOUNT");
        int type = b.getInt("com.zenrotro.drivetask.extra.REMOTE_TYPE");
        int action = b.getInt("com.zenrotro.drivetask.extra.SUB_ACTION");
        String fname = b.getString("com.zenrotro.drivetask.extra.REMOTE_PATH");

        Bundle res = new Bundle();

        try {
            if (TextUtils.isEmpty(fname) || TextUtils.isEmpty(account) || !DriveHelper.isAccountPresent(this, account)) {
                PluginResults.Result.send(this, host, 2, null);
                return;
            }
        } catch (SecurityException e) {
            PluginResults.Result.send(this, host, 2, null);
            return;
        }

        DriveHelper drive = new DriveHelper(this, account);

        try {
            String id;
            // With type 1 REMOTE_PATH is used directly as a Drive id; otherwise the file cases
            // look it up with findFileId, while the two folder cases resolve it with
            // resolvePathToId.
            switch (action) {
                case 0: // delete file
                    if (type == 1) {
                        drive.deleteFile(fname);
                    } else {
                        drive.deleteFile(drive.findFileId(fname, "drive"));
                    }
                    break;

                case 2: // create folder
                    String folder = b.getString("com.zenrotro.drivetask.extra.FOLDER_NAME");

                    if (type == 1) {
                        // The resolved path id goes into createFolder's second argument, the same
                        // place the raw id takes for type 1, and FOLDER_NAME is always the first.
                        id = drive.createFolder(folder, fname);
                    } else {
                        id = drive.resolvePathToId(fname);
                        id = drive.createFolder(folder, id);
                    }

                    res.putString("%dtid", id);

                    break;

                case 5: // unstar
                    if (type == 1) {
                        drive.setStarred(fname, false);
                    } else {
                        drive.setStarred(drive.findFileId(fname, "drive"), false);
                    }
                    break;

                case 4: // star
                    if (type == 1) {
                        drive.setStarred(fname, true);
                    } else {
                        drive.setStarred(drive.findFileId(fname, "drive"), true);
                    }
                    break;

                case 3: // rename
                    // renameFile takes NEW_FILE_NAME first and the target id second.
                    String newName = b.getString("com.zenrotro.drivetask.extra.NEW_FILE_NAME");
                    if (type == 1) {
                        drive.renameFile(newName, fname);
                    } else {
                        id = drive.findFileId(fname, "drive");
                        drive.renameFile(newName, id);
                    }
                    break;

                case 9: // revoke "anyone" permissions
                    if (type == 1) {
                        drive.clearAnyonePermissions(fname);
                    } else {
                        id = drive.findFileId(fname, "drive");
                        drive.clearAnyonePermissions(id);
                    }
                    break;

                case 1: // delete folder
                    if (type == 1) {
                        drive.deleteFile(fname);
                    } else {
                        id = drive.resolvePathToId(fname);
                        drive.deleteFile(id);
                    }
                    break;

                case 8: // share
                    // SHARE_TYPE defaults to true when the key is absent, and the flag is passed
                    // unchanged as shareFile's second argument.
                    boolean anyone = b.getBoolean("com.zenrotro.drivetask.extra.SHARE_TYPE", true);
                    File f;

                    if (type == 1) {
                        f = drive.shareFile(fname, anyone);
                    } else {
                        id = drive.findFileId(fname, "drive");
                        f = drive.shareFile(id, anyone);
                    }

                    // Both links come from the File returned by shareFile; a link it does not have
                    // is stored as null.
                    res.putString("%dtviewlink", f.getWebViewLink());
                    res.putString("%dtdownloadlink", f.getWebContentLink());
                    break;

                case 7: // restore from trash
                    if (type == 1) {
                        drive.untrashFile(fname);
                    } else {
                        id = drive.findFileId(fname, "drive");
                        drive.untrashFile(id);
                    }

                    break;

                case 6: // move to trash
                    if (type == 1) {
                        drive.trashFile(fname);
                    } else {
                        id = drive.findFileId(fname, "drive");
                        drive.trashFile(id);
                    }

                    break;
            }
        } catch (IOException e) {
            // Any IOException from a lookup or a Drive call aborts the action and sends code 2
            // with the exception's message.
            res.putString("%errmsg", e.getMessage());
            PluginResults.Result.send(this, host, 2, res);
            return;
        }

        PluginResults.Result.send(this, host, -1, res);
    }

    /**
     * Uploads a device file, named by LOCAL_FILE as a URI string, to Drive under REMOTE_PATH and
     * reports the new id as %dtid. Storage permission is checked before the account, so a missing
     * permission fails with code 2 even for a valid account.
     */
    private void createFile(Bundle b, Intent host) {
        String account = b.getString("com.zenrotro.drivetask.extra.ACCOUNT");
        String inFile = b.getString("com.zenrotro.drivetask.extra.LOCAL_FILE");
        String outName = b.getString("com.zenrotro.drivetask.extra.REMOTE_PATH");
        int outType = b.getInt("com.zenrotro.drivetask.extra.REMOTE_TYPE");
        String outMime = b.getString("com.zenrotro.drivetask.extra.REMOTE_MIME");
        boolean overwrite = b.getBoolean("com.zenrotro.drivetask.extra.OVERWRITE", false);
        Bundle res = new Bundle();

        if (!PermissionHelper.checkPermissions(this, PermissionHelper.storagePermissions(), R.string.storage_perm)) {
            PluginResults.Result.send(this, host, 2, null);
            return;
        }

        try {
            if (inFile == null || account == null || account.isEmpty() || !DriveHelper.isAccountPresent(this, account)) {
                PluginResults.Result.send(this, host, 2, null);
                return;
            }

        } catch (SecurityException e) {
            PluginResults.Result.send(this, host, 2, null);
            return;
        }

        DriveHelper drive = new DriveHelper(this, account);
        FileDescription description;
        RootStorage root;

        root = new RootStorage(this);
        // RootStorage turns the URI into a path, and DocumentHelper builds the document from the
        // original string plus that path; a null result and a document that does not exist both
        // report file_not_found.
        DocumentFile docFile = DocumentHelper.fromUri(
                this,
                inFile,
                root.resolvePath(this, Uri.parse(inFile)));
        if (docFile == null || !docFile.exists()) {
            res.putString("%errmsg", getString(R.string.file_not_found));
            PluginResults.Result.send(this, host, 2, res);
            return;
        }

        // Existence is checked first, so an absent file never reports file_not_accessible.
        if (!docFile.canRead()) {
            res.putString("%errmsg", getString(R.string.file_not_accessible));
            PluginResults.Result.send(this, host, 2, res);
            return;
        }

        try {
            // A chosen REMOTE_MIME replaces the device document's own type.
            description = TextUtils.isEmpty(outMime) ? new FileDescription(docFile)
                    : new FileDescription(docFile.getName(), outMime, docFile.getUri());

            String id;

            // Without REMOTE_MIME the plain upload is used with the extra argument drive,
            // otherwise uploadFileWithMime; in both, type 1 takes REMOTE_PATH as the target id and
            // any other type resolves it as a path first. OVERWRITE defaults to false and is
            // passed as given.
            if (TextUtils.isEmpty(outMime)) {
                if (outType == 1) {
                    id = drive.uploadFile(description, outName, overwrite, "drive");
                } else {
                    String tid = drive.resolvePathToId(outName);
                    id = drive.uploadFile(description, tid, overwrite, "drive");
                }
            } else {
                if (outType == 1) {
                    id = drive.uploadFileWithMime(description, outName, overwrite);
                } else {
                    String tid = drive.resolvePathToId(outName);
                    id = drive.uploadFileWithMime(description, tid, overwrite);
                }
            }

            res.putString("%dtid", id);

        } catch (IOException e) {
            res.putString("%errmsg", e.getMessage());
            PluginResults.Result.send(this, host, 2, res);
            return;
        }

        PluginResults.Result.send(this, host, -1, res);
    }

    /**
     * Reports the Drive upload limit and storage usage. It first signs in silently with the full
     * Drive scope for the named account and waits at most 30 seconds; a failed or empty sign-in
     * sends code 2 with the error's message or, when there is none, access_not_granted naming the
     * account.
     */
    private void queryStorageQuota(Bundle b, final Intent host) {

        String account = b.getString("com.zenrotro.drivetask.extra.ACCOUNT");
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder()
                .setAccountName(account)
                .requestScopes(new Scope(DriveScopes.DRIVE))
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, gso);

        TaskResult<GoogleSignInAccount> res = Tasks.await(client.silentSignIn(), 30L, TimeUnit.SECONDS);

        if (!res.isSuccess() || res.getValue() == null) {
            Bundle rb = new Bundle();

            Throwable error = res.getError();
            if (error != null) {
                rb.putString("%errmsg", error.getMessage());
            } else {
                rb.putString("%errmsg", getString(R.string.access_not_granted, account));
            }

            PluginResults.Result.send(this, host, 2, rb);

            return;
        }

        // The account is checked on the device only after sign-in, with the same rules as the
        // other handlers.
        try {
            if (TextUtils.isEmpty(account) || !DriveHelper.isAccountPresent(this, account)) {
                PluginResults.Result.send(this, host, 2, null);
                return;
            }

        } catch (SecurityException e) {
            PluginResults.Result.send(this, host, 2, null);
            return;
        }

        DriveHelper drive = new DriveHelper(this, account);

        About about;

        // This catches every Exception, not only IOException, and reports its message.
        try {
            about = drive.getAbout();
        } catch (Exception e) {
            Bundle rb = new Bundle();
            rb.putString("%errmsg", e.getMessage());
            PluginResults.Result.send(this, host, 2, rb);
            return;
        }

        // Each value is a byte count sent as a decimal string, e.g. a limit of 16106127360 becomes
        // %dtlimit "16106127360"; any null field, or a null quota, is left out of the result.
        About.StorageQuota quota = about.getStorageQuota();

        Bundle result = new Bundle();
        Long v;
        v = about.getMaxUploadSize();
        if (v != null) {
            result.putString("%dtmaxupload", v.toString());
        }

        if (quota != null) {
            v = quota.getUsage();
            if (v != null) {
                result.putString("%dtusage", v.toString());
            }

            v = quota.getUsageInDrive();
            if (v != null) {
                result.putString("%dtusageindrive", v.toString());
            }

            v = quota.getLimit();
            if (v != null) {
                result.putString("%dtlimit", v.toString());
            }

            v = quota.getUsageInDriveTrash();
            if (v != null) {
                result.putString("%dtusageindrivetrash", v.toString());
            }
        }

        PluginResults.Result.send(this, host, -1, result);
    }

    /**
     * Lists the children of one Drive folder and returns each property as a parallel string list,
     * so index i of every list describes the same file. TRASHED widens the query to trashed files
     * and adds %dttrashed; ONLY_FOLDERS limits it to folders and drops %dtisfolder, where every
     * entry would be true.
     */
    private void listFiles(Bundle b, Intent host) {
        String account = b.getString("com.zenrotro.drivetask.extra.ACCOUNT");
        String folder = b.getString("com.zenrotro.drivetask.extra.REMOTE_FOLDER");
        int folderType = b.getInt("com.zenrotro.drivetask.extra.REMOTE_TYPE");
        boolean trashed = b.getBoolean("com.zenrotro.drivetask.extra.TRASHED");
        boolean only_folders = b.getBoolean("com.zenrotro.drivetask.extra.ONLY_FOLDERS");

        Bundle res = new Bundle();

        // An empty or absent folder falls back to root, used directly as the id for type 1 or
        // handed to resolvePathToId otherwise.
        if (TextUtils.isEmpty(folder)) {
            folder = "root";
        }

        try {
            if (account == null || account.isEmpty() || !DriveHelper.isAccountPresent(this, account)) {
                PluginResults.Result.send(this, host, 2, null);
                return;
            }

        } catch (SecurityException e) {
            PluginResults.Result.send(this, host, 2, null);
            return;
        }

        DriveHelper drive = new DriveHelper(this, account);

        try {
            ArrayList<String> starred = new ArrayList<>();
            ArrayList<String> trashedFlags = new ArrayList<>();
            ArrayList<String> id = new ArrayList<>();
            ArrayList<String> name = new ArrayList<>();
            ArrayList<String> dir = new ArrayList<>();
            ArrayList<String> modify_time = new ArrayList<>();
            ArrayList<String> viewlinks = new ArrayList<>();
            ArrayList<String> downloadlinks = new ArrayList<>();
            ArrayList<String> shared = new ArrayList<>();
            List<File> drivef;
            String tid;

            if (folderType == 1) {
                tid = folder;
            } else {
                tid = drive.resolvePathToId(folder);
            }

            // backslashes and quotes must be escaped inside a Drive query string
            String quotedId = tid == null ? null : tid.replace("\\", "\\\\").replace("'", "\\'");

            // The escaped id is wrapped in single quotes, e.g. an id a'b gives 'a\'b' in parents;
            // the trashed clause allows both values when TRASHED is set and only false otherwise.
            if (only_folders) {
                if (trashed) {
                    drivef = drive.queryFiles("'" + quotedId +
                            "' in parents and (trashed = true or trashed = false) and mimeType='application/vnd.google-apps.folder'");
                } else {
                    drivef = drive.queryFiles("'" + quotedId +
                            "' in parents and trashed = false and mimeType='application/vnd.google-apps.folder'");
                }
            } else {
                if (trashed) {
                    drivef = drive.queryFiles("'" + quotedId + "' in parents and (trashed = false or trashed = true)");
                } else {
                    drivef = drive.queryFiles("'" + quotedId + "' in parents and trashed = false");
                }
            }

            for (File fd : drivef) {
                starred.add(String.valueOf(fd.getStarred()));

                // Trash flags are collected only when TRASHED is set, matching the one case in
                // which %dttrashed is sent.
                if (trashed) {
                    trashedFlags.add(String.valueOf(fd.getTrashed()));
                }

                id.add(fd.getId());
                name.add(fd.getName());
                if (fd.getMimeType().equals("application/vnd.google-apps.folder")) {
                    dir.add(Boolean.TRUE.toString());
                } else {
                    dir.add(Boolean.FALSE.toString());
                }

                // The modified time in milliseconds is cut to whole seconds, e.g. 5123 ms becomes
                // 5.
                modify_time.add(String.valueOf(fd.getModifiedTime().getValue() / 1000L));
                viewlinks.add(fd.getWebViewLink());

                // A missing download link is stored as an empty string so that this list keeps the
                // same length as the others.
                if (TextUtils.isEmpty(fd.getWebContentLink())) {
                    downloadlinks.add("");
                } else {
                    downloadlinks.add(fd.getWebContentLink());
                }

                shared.add(Boolean.toString(fd.getShared()));
            }

            res.putStringArrayList("%dtstarred", starred);

            if (trashed) {
                res.putStringArrayList("%dttrashed", trashedFlags);
            }
            res.putStringArrayList("%dtid", id);
            res.putStringArrayList("%dtname", name);

            if (!only_folders) {
                res.putStringArrayList("%dtisfolder", dir);
            }
            res.putStringArrayList("%dttime", modify_time);
            res.putStringArrayList("%dtviewlinks", viewlinks);
            res.putStringArrayList("%dtdownloadlinks", downloadlinks);
            res.putStringArrayList("%dtshared", shared);
        } catch (IOException e) {
            res.putString("%errmsg", e.getMessage());
            PluginResults.Result.send(this, host, 2, res);
            return;
        }

        PluginResults.Result.send(this, host, -1, res);
    }

    /**
     * Used by FireReceiver for FILE_DOWNLOAD; like the five factories below, it only packs the
     * settings bundle and host intent under this service's action and performs no checks.
     */
    public static Intent downloadFileIntent(Context context, Bundle params, Intent host) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_DOWNLOAD_FILE);
        intent.putExtra(EXTRA_PARAMS, params);
        intent.putExtra(EXTRA_HOST, host);
        return intent;
    }

    public static Intent emptyTrashIntent(Context context, Bundle params, Intent host) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_EMPTY_TRASH);
        intent.putExtra(EXTRA_PARAMS, params);
        intent.putExtra(EXTRA_HOST, host);
        return intent;
    }

    public static Intent fileActionsIntent(Context context, Bundle params, Intent host) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_FILE_ACTIONS);
        intent.putExtra(EXTRA_PARAMS, params);
        intent.putExtra(EXTRA_HOST, host);
        return intent;
    }

    public static Intent createFileIntent(Context context, Bundle params, Intent host) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_FILE_CREATE);
        intent.putExtra(EXTRA_PARAMS, params);
        intent.putExtra(EXTRA_HOST, host);
        return intent;
    }

    public static Intent freeSpaceIntent(Context context, Bundle params, Intent host) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_FREE_SPACE);
        intent.putExtra(EXTRA_PARAMS, params);
        intent.putExtra(EXTRA_HOST, host);
        return intent;
    }

    public static Intent listFilesIntent(Context context, Bundle params, Intent host) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_LIST_FILES);
        intent.putExtra(EXTRA_PARAMS, params);
        intent.putExtra(EXTRA_HOST, host);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With redelivery on, the system sends the intent again if the process dies while it is
        // being handled, so an interrupted action is run again from the start.
        setIntentRedelivery(true);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running while network calls proceed with the screen
        // off.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "drivetask:helperservice");
    }

    @SuppressLint("WakelockTimeout")
    @Override
    protected void onHandleIntent(Intent intent) {

        // Acquired without a timeout; the finally block releases it whether the handler returns or
        // throws.
        wakeLock.acquire();

        try {
            // A null intent does nothing and sends no result.
            if (intent != null) {

                try {

                    // Exceptions from verification or from any handler are logged here, and the
                    // host is told that the action failed.
                    LocaleIntents.verifyIntent(intent);

                    // An action with no matching branch is skipped, and no result is sent to the
                    // host.
                    String action = intent.getAction();
                    if (ACTION_FILE_CREATE.equals(action)) {
                        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
                        final Intent host = intent.getParcelableExtra(EXTRA_HOST);
                        createFile(params, host);
                    } else if (ACTION_EMPTY_TRASH.equals(action)) {
                        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
                        final Intent host = intent.getParcelableExtra(EXTRA_HOST);
                        emptyTrash(params, host);
                    } else if (ACTION_LIST_FILES.equals(action)) {
                        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
                        final Intent host = intent.getParcelableExtra(EXTRA_HOST);
                        listFiles(params, host);
                    } else if (ACTION_DOWNLOAD_FILE.equals(action)) {
                        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
                        final Intent host = intent.getParcelableExtra(EXTRA_HOST);
                        downloadFile(params, host);
                    } else if (ACTION_FREE_SPACE.equals(action)) {
                        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
                        final Intent host = intent.getParcelableExtra(EXTRA_HOST);
                        queryStorageQuota(params, host);
                    } else if (ACTION_FILE_ACTIONS.equals(action)) {
                        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
                        final Intent host = intent.getParcelableExtra(EXTRA_HOST);
                        runFileActions(params, host);
                    }
                } catch (Exception e) {
                    Log.d("DriveTask", "eccccccc");
                    Log.d("DriveTask", "" + e.getMessage());
                    Log.d("DriveTask", Log.getStackTraceString(e));
                    PluginResults.Result.send(this, intent.getParcelableExtra(EXTRA_HOST), 2, null);
                }
            }
        } finally {
            wakeLock.release();
        }
    }
}
