/*
 * Runs each Drive action end to end. A setting bundle is built with the action's own builder,
 * fired through the fixture, and the returned code and %variables are checked. Helpers assert
 * success (-1) where a test builds on the result. One step's output, such as an upload's %dtid,
 * targets later steps, so the order of calls inside each test matters.
 */
package com.zenrotro.drivetask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import action.CreateFileAction;
import action.DownloadFileAction;
import action.EmptyTrashAction;
import action.FileActionArgs;
import action.FileListArgs;
import action.FreeSpaceArgs;
import example.Host;

/**
 * The actions, fired as the host fires them into FireReceiver and run by HelperService against
 * the Drive replacement.
 */
public class ActionsTest extends Fixture {

    /**
     * Fails unless the upload reports -1, and returns the %dtid of the new or overwritten file.
     */
    private String upload(String name, String content, String folder, String mime, boolean overwrite)
            throws Exception {
        Host.Result result = fire(CreateFileAction.buildBundle(account, deviceFile(name, content), folder, 0,
                mime, overwrite));
        assertEquals(-1, result.code);
        return result.variables.getString("%dtid");
    }

    private Bundle list(String folder, boolean trashed, boolean onlyFolders) throws Exception {
        // a folder not given by path is given by id
        Host.Result result = fire(FileListArgs.createBundle(account, folder,
                folder.isEmpty() || folder.startsWith("/") ? 0 : 1, trashed, onlyFolders));
        // The variables are the assertion message, so a failed listing shows the %errmsg that came
        // back.
        assertEquals(String.valueOf(result.variables), -1, result.code);
        return result.variables;
    }

    /**
     * A String extra is stored as a string and any other non-null extra is cast to Boolean, so
     * only those two types work. null adds nothing.
     */
    private Host.Result action(String path, int type, int subAction, String extraKey, Object extra)
            throws Exception {
        Bundle setting = FileActionArgs.createBundle(account, path, type, subAction);
        if (extra instanceof String)
            setting.putString("com.zenrotro.drivetask.extra." + extraKey, (String) extra);
        else if (extra != null)
            setting.putBoolean("com.zenrotro.drivetask.extra." + extraKey, (Boolean) extra);
        return fire(setting);
    }

    private Bundle quota() throws Exception {
        Host.Result result = fire(FreeSpaceArgs.createBundle(account));
        assertEquals(-1, result.code);
        return result.variables;
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Whether this process still has a descriptor open on file. */
    private static boolean held(File file) throws Exception {
        // Each entry in /proc/self/fd links to an open file, so this needs procfs; canonical paths
        // are compared so that symlinks and relative forms match.
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            if (descriptor.getCanonicalFile().equals(file.getCanonicalFile()))
                return true;
        }
        return false;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void uploadTwiceWithOverwriteKeepsOneFile() throws Exception {
        // Overwriting keeps the id: the second upload returns the same %dtid, and the root holds a
        // single notes.txt.
        String id = upload("notes.txt", "one", "/", "", true);
        assertEquals(id, upload("notes.txt", "two", "/", "", true));
        assertEquals(Collections.singletonList("notes.txt"), list("", false, false).getStringArrayList("%dtname"));
        // without overwrite a second file of the same name is made
        assertNotEquals(id, upload("notes.txt", "three", "/", "", false));
    }

    @Test
    public void downloadLandsInTheAppFolderAndGoogleFilesAreExported() throws Exception {
        upload("notes.txt", "hello", "/", "", false);
        // The download lands in a folder named like the app under device, as the next lines check.
        assertEquals(-1, fire(DownloadFileAction.buildBundle(account, "/notes.txt", 0, "", "")).code);
        File folder = new File(device, string(R.string.app_name));
        assertEquals("hello", text(new File(folder, "notes.txt")));
        // held makes sure the download closed its output file.
        assertFalse(held(new File(folder, "notes.txt")));
        // a second download replaces the file
        upload("notes.txt", "again", "/", "", true);
        assertEquals(-1, fire(DownloadFileAction.buildBundle(account, "/notes.txt", 0, "", "")).code);
        // After the second download the folder still lists exactly one file, so a repeat replaces
        // the file instead of adding another.
        assertEquals(Collections.singletonList("notes.txt"), Arrays.asList(folder.list()));

        // an upload with a Google MIME type is held as that type, and exported under its Drive name
        String doc = upload("report", "text", "/", "application/vnd.google-apps.document", false);
        // The replacement stores metadata as drive/<id>.json under the temporary root, and the
        // stored MIME type is read there.
        assertTrue(text(new File(folders.getRoot(), "drive/" + doc + ".json")).contains("vnd.google-apps.document"));
        // This download is by id (type 1). The file is written under the Drive name "report", with
        // nothing appended.
        assertEquals(-1, fire(DownloadFileAction.buildBundle(account, doc, 1, "", "")).code);
        assertEquals("text", text(new File(folder, "report")));
        assertFalse(held(new File(folder, "report")));
    }

    @Test
    public void listingKeepsItsListsParallel() throws Exception {
        // The folder made here is later listed by path and by its %dtid.
        Host.Result made = action("/", 0, 2, "FOLDER_NAME", "Docs");
        String docs = made.variables.getString("%dtid");
        upload("a.txt", "a", "/Docs", "", false);
        String b = upload("b.txt", "b", "/Docs", "", false);
        // After this call by id, b.txt leaves the plain listing and appears only in the one that
        // includes trashed files.
        assertEquals(-1, action(b, 1, 6, null, null).code);

        Bundle shown = list("/Docs", false, false);
        assertEquals(Collections.singletonList("a.txt"), shown.getStringArrayList("%dtname"));
        // %dttrashed is absent from listings that leave trashed files out.
        assertNull(shown.getStringArrayList("%dttrashed"));

        Bundle all = list(docs, true, false);
        List<String> names = all.getStringArrayList("%dtname");
        assertEquals(2, names.size());
        // The lists are parallel by index: the trashed flag at index 1 must match whether the name
        // at index 1 is b.txt, whichever file comes second.
        assertEquals(String.valueOf(names.get(1).equals("b.txt")), all.getStringArrayList("%dttrashed").get(1));
        assertEquals(Arrays.asList("false", "false"), all.getStringArrayList("%dtisfolder"));
        // Every per-file list has one entry per file, here 2.
        for (String key : new String[]{"%dtstarred", "%dtid", "%dttime", "%dtviewlinks", "%dtdownloadlinks", "%dtshared"})
            assertEquals(key, 2, all.getStringArrayList(key).size());

        Bundle folders = list("/", false, true);
        assertEquals(Collections.singletonList("Docs"), folders.getStringArrayList("%dtname"));
        // Folder-only listings leave out %dtisfolder.
        assertNull(folders.getStringArrayList("%dtisfolder"));
    }

    @Test
    public void quotaFollowsUploadsAndEmptyingTheTrash() throws Exception {
        Bundle before = quota();
        for (String key : new String[]{"%dtmaxupload", "%dtusage", "%dtusageindrive", "%dtlimit", "%dtusageindrivetrash"})
            assertNotNull(key, before.getString(key));
        String id = upload("five.txt", "12345", "/", "", false);
        // A 5-byte upload raises %dtusage by exactly 5, for example from 100 to 105.
        assertEquals(Long.parseLong(before.getString("%dtusage")) + 5, Long.parseLong(quota().getString("%dtusage")));

        assertEquals(-1, action(id, 1, 6, null, null).code);
        // The trashed file's 5 bytes show in %dtusageindrivetrash. Emptying the trash brings that
        // back to "0", and the trashed listing of the root comes back empty.
        assertEquals("5", quota().getString("%dtusageindrivetrash"));
        assertEquals(-1, fire(EmptyTrashAction.buildBundle(account)).code);
        assertEquals("0", quota().getString("%dtusageindrivetrash"));
        assertTrue(list("", true, false).getStringArrayList("%dtid").isEmpty());
    }

    @Test
    public void fileActions() throws Exception {
        // The steps share the Work folder and a.txt's id, which keeps pointing at the file after
        // its rename to b.txt.
        String folder = action("/", 0, 2, "FOLDER_NAME", "Work").variables.getString("%dtid");
        String id = upload("a.txt", "a", "/Work", "", false);
        assertEquals(-1, action("/Work/a.txt", 0, 3, "NEW_FILE_NAME", "b.txt").code);
        assertEquals(-1, action("/Work/b.txt", 0, 4, null, null).code);
        // After the call on b.txt the listing shows it starred. The following call by id leaves it
        // unstarred, as seen in the trashed listing.
        assertEquals(Collections.singletonList("true"), list(folder, false, false).getStringArrayList("%dtstarred"));
        assertEquals(-1, action(id, 1, 5, null, null).code);
        assertEquals(-1, action("/Work/b.txt", 0, 6, null, null).code);
        assertEquals(Collections.singletonList("false"), list(folder, true, false).getStringArrayList("%dtstarred"));
        // Once trashed, the file is gone from the plain listing, and the next call on its path
        // still succeeds.
        assertTrue(list(folder, false, false).getStringArrayList("%dtid").isEmpty());
        assertEquals(-1, action("/Work/b.txt", 0, 7, null, null).code);

        // SHARE_TYPE is a Boolean. The result carries both link variables, and the listing shows
        // the file shared until the later call by id.
        Host.Result shared = action("/Work/b.txt", 0, 8, "SHARE_TYPE", true);
        assertNotNull(shared.variables.getString("%dtviewlink"));
        assertNotNull(shared.variables.getString("%dtdownloadlink"));
        assertEquals(Collections.singletonList("true"), list(folder, false, false).getStringArrayList("%dtshared"));
        assertEquals(-1, action(id, 1, 9, null, null).code);
        assertEquals(Collections.singletonList("false"), list(folder, false, false).getStringArrayList("%dtshared"));

        // The last two calls remove b.txt and then Work, so neither appears even in listings that
        // include trashed files.
        assertEquals(-1, action("/Work/b.txt", 0, 0, null, null).code);
        assertTrue(list(folder, true, false).getStringArrayList("%dtid").isEmpty());
        assertEquals(-1, action("/Work", 0, 1, null, null).code);
        assertTrue(list("/", true, false).getStringArrayList("%dtid").isEmpty());
    }

    /** What HelperService and DriveHelper refuse, and the message the host gets. */
    @Test
    public void failures() throws Exception {
        // An unknown account fails with code 2 and no variables at all, so no %errmsg comes back.
        Host.Result result = fire(FileListArgs.createBundle("nobody@example.com", "", 0, false, false));
        assertEquals(2, result.code);
        assertNull(result.variables);

        // A missing Drive path and a missing device document both give the localised
        // file_not_found message.
        result = fire(DownloadFileAction.buildBundle(account, "/none.txt", 0, "", ""));
        assertEquals(string(R.string.file_not_found), result.variables.getString("%errmsg"));
        result = fire(CreateFileAction.buildBundle(account,
                "content://com.android.externalstorage.documents/document/primary%3Anone.txt", "/", 0, "", false));
        assertEquals(string(R.string.file_not_found), result.variables.getString("%errmsg"));

        result = fire(FileListArgs.createBundle(account, "/Nowhere", 0, false, false));
        // Some refusals come back as fixed English text rather than string resources.
        assertEquals("Invalid path", result.variables.getString("%errmsg"));
        result = action("a.txt", 0, 4, null, null);
        assertEquals("Path name must start with /", result.variables.getString("%errmsg"));
        // no such file: the Drive client refuses the missing id, and the host is still answered
        assertEquals(2, action("/none.txt", 0, 0, null, null).code);

        // Two uploads without overwrite make twins, so both a download and an overwriting upload
        // by that name are refused.
        upload("twin.txt", "1", "/", "", false);
        upload("twin.txt", "2", "/", "", false);
        result = fire(DownloadFileAction.buildBundle(account, "/twin.txt", 0, "", ""));
        assertEquals("Multiple files with the same name", result.variables.getString("%errmsg"));
        result = fire(CreateFileAction.buildBundle(account, deviceFile("twin.txt", "3"), "/", 0, "", true));
        assertEquals("Multiple files with the same name", result.variables.getString("%errmsg"));

        // a Drive error's own message
        result = fire(DownloadFileAction.buildBundle(account, "no-such-id", 1, "", ""));
        assertEquals(2, result.code);
        assertTrue(result.variables.getString("%errmsg").contains("no-such-id"));
        // A failed download leaves not even the app folder behind.
        assertFalse(new File(device, string(R.string.app_name)).exists());
    }
}
