/*
 * Wraps the Google Drive client for one signed-in account, covering folder creation, path-to-ID
 * resolution, paged listing and queries, upload with optional overwrite, download or export into a
 * local folder, sharing, starring, trashing, renaming and deletion. The client sits in a static
 * field, so constructing any helper replaces the client that all existing instances use. Many
 * operations catch a recoverable authorisation error, post a notification that opens
 * AuthorizationActivity with the resolution intent, and rethrow the error. Paths are resolved by
 * walking folder names from the top, and file names are escaped before they are placed in Drive
 * query strings.
 */
package drive;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.zenrotro.drivetask.R;
import com.zenrotro.drivetask.ui.AuthorizationActivity;
import com.zenrotro.drivetask.ui.MainActivity;
import com.zenrotro.flipper.FileDescription;
import com.zenrotro.flipper.Root;
import com.zenrotro.flipper.RootStorage;
import documents.DocumentFile;
import permission.PermissionHelper;
import storage.DocumentFiles;
import storage.FolderCreateException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Interface to Google Drive
 */
public class DriveHelper {
    private final String appName;
    /**
     * Static, so it is shared by every DriveHelper; each constructor call overwrites it with a
     * client for the newest account, and it is null until the first helper is built.
     */
    private static Drive drive;
    private static final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
    /**
     * Used by the instance methods for the content resolver, string resources and notifications.
     */
    private Context context;

    public DriveHelper(Context context, String accountName) {
        this.context = context;
        appName = context.getString(R.string.app_name);
        // Requests the full Drive scope for the named account; the exponential back-off lets the
        // credential retry token requests with growing delays after I/O failures.
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        context, Collections.singleton(DriveScopes.DRIVE))
                        .setBackOff(new ExponentialBackOff())
                        .setSelectedAccountName(accountName);

        NetHttpTransport transport = new NetHttpTransport();

        // The service's root URL is a setting, so runs and tests can point the client elsewhere.
        drive = new Drive.Builder(
                transport, jsonFactory, credential)
                .setRootUrl(System.getProperty("drivetask.drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                .setApplicationName(appName)
                .build();
    }

    /**
     * Checks whether the given Google account is still present on the device.
     * Throws SecurityException if the accounts permission is not granted.
     */
    public static boolean isAccountPresent(Context context, String accountName) {
        // A null name answers false before the permission check, so that case never throws.
        if (accountName == null)
            return false;
        // A denied accounts permission surfaces as SecurityException rather than a false result,
        // so callers can tell a missing permission from a removed account.
        if (!PermissionHelper.checkPermissions(context, new String[]{Manifest.permission.GET_ACCOUNTS},
                R.string.account_perm))
            throw new SecurityException();

        Account account = new Account(accountName, "com.google");
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType("com.google");
        // Matches only by exact name among accounts of the Google type, returning on the first
        // hit.
        for (Account item : accounts) {
            if (item.name.equals(accountName))
                return true;
        }
        return false;
    }

    /**
     * Downloads an item's raw content into the app's folder under the default storage root,
     * replacing any local file of the same name and type; fetchFile routes Google editor formats
     * to exportFile instead.
     */
    private void downloadFile(String itemId, String fileName) throws IOException {
        try {
            // An empty name costs one extra metadata request that fetches only the name field.
            if (TextUtils.isEmpty(fileName)) {
                com.google.api.services.drive.model.File file =
                        drive.files().get(itemId).setFields("name").execute();
                fileName = file.getName();
            }

            RootStorage storage = new RootStorage(context);
            Root root = storage.getRoot("defroot");

            // A missing root, or one whose access grant was revoked, fails before anything is
            // created locally.
            if (root == null || !root.isAccessGranted(context))
                throw new IOException("Impossible to access files");

            // The local MIME type is whatever FileDescription derives from the name alone, not the
            // type stored on Drive.
            FileDescription fd = new FileDescription(new File(fileName));

            DocumentFile documentFile;
            try {
                documentFile = DocumentFiles.getOrCreateFolder(root.getDocumentFile(context), context.getString(R.string.app_name));
            } catch (FolderCreateException fce) {
                throw new IOException("Impossible to crate a destination folder on the device");
            }

            // Deleting an existing match first lets the new file take the same name.
            DocumentFile df = DocumentFiles.findFile(documentFile, fd.getName(), fd.getMimeType());
            if (df != null)
                df.delete();
            df = documentFile.createFile(fd.getMimeType(), fd.getName());

            if (df == null)
                throw new IOException("Impossible to access files");
            ContentResolver resolver = context.getContentResolver();
            // The output stream is closed even if the transfer fails; the file created above stays
            // on the device, possibly empty or partial.
            try (OutputStream outputStream = resolver.openOutputStream(df.getUri())) {
                drive.files().get(itemId)
                        .executeMediaAndDownloadTo(outputStream);
            }
        } catch (IOException e) {
            // Recoverable auth failures also post the sign-in notification; every IOException is
            // rethrown unchanged.
            if (e instanceof UserRecoverableAuthIOException) {
                Intent res = ((UserRecoverableAuthIOException) e).getIntent();
                showAuthNotification(context, res);
            }
            throw e;
        }
    }


    /**
     * Same local placement and replacement rules as downloadFile, but Drive converts the item to
     * fileDescription's MIME type, and the local name and type come from fileDescription rather
     * than from Drive.
     */
    private void exportFile(String itemId, FileDescription fileDescription) throws IOException {
        try {
            RootStorage storage = new RootStorage(context);
            Root root = storage.getRoot("defroot");
            if (root == null || !root.isAccessGranted(context))
                throw new IOException("Impossible to access files");

            DocumentFile documentFile;
            try {
                documentFile = DocumentFiles.getOrCreateFolder(root.getDocumentFile(context), context.getString(R.string.app_name));
            } catch (FolderCreateException fce) {
                throw new IOException("Impossible to crate a destination folder on the device");
            }

            DocumentFile df = DocumentFiles.findFile(documentFile, fileDescription.getName(),
                    fileDescription.getMimeType());
            if (df != null)
                df.delete();
            df = documentFile.createFile(fileDescription.getMimeType(), fileDescription.getName());
            if (df == null)
                throw new IOException("Impossible to access files");
            ContentResolver resolver = context.getContentResolver();
            try (OutputStream outputStream = resolver.openOutputStream(df.getUri())) {
                drive.files().export(itemId, fileDescription.getMimeType())
                        .executeMediaAndDownloadTo(outputStream);
            }
        } catch (IOException e) {
            if (e instanceof UserRecoverableAuthIOException) {
                Intent res = ((UserRecoverableAuthIOException) e).getIntent();
                showAuthNotification(context, res);
            }
            throw e;
        }
    }

    /**
     * Escapes text for single-quoted literals in Drive queries; backslashes go first so the
     * backslashes added for quotes are not doubled, e.g. it's\a becomes it\'s\\a.
     */
    private String escapeQuery(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Posts a notification that, when tapped, opens AuthorizationActivity carrying the resolution
     * intent from the failed call.
     */
    private void showAuthNotification(Context context, Intent res) {
        // A recoverable error without a resolution intent gives the user nothing to act on, so no
        // notification is shown.
        if (res == null)
            return;



        NotificationChannels.ChannelType channelType = NotificationChannels.ChannelType.PERM_CHANNEL;
        // Ensures the channel exists first; on Android 8.0 and later a notification posted to a
        // missing channel is not shown.
        NotificationChannels.createChannel(context, channelType);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelType.getId())
                .setSmallIcon(R.drawable.ic_report_problem)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.auth_error))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                        context.getString(R.string.auth_error_long)
                ))
                .setAutoCancel(true)
                .setColor(Color.RED)
                .setTicker(context.getString(R.string.auth_error));
        Intent notificationIntent =
                new Intent(context, AuthorizationActivity.class);
        // The resolution intent travels to AuthorizationActivity under this extra key.
        notificationIntent.putExtra("com.zenrotro.drivetask.extra.INTENT_RES", res);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code, so the newest resolution intent is the one delivered; the immutability
        // flag is required on newer Android versions.
        PendingIntent contentIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With the fixed id 1, a later auth failure replaces the earlier notification instead of
        // stacking; nothing is posted when the user has turned the app's notifications off.
        if (notificationManager != null && NotificationManagerCompat.from(context).areNotificationsEnabled())
            notificationManager.notify(1, builder.build());
    }

    /**
     * Updates an item's metadata, and its content too when fileDescription is given; a null
     * fileDescription sends a metadata-only update, which renameFile, setStarred, trashFile and
     * untrashFile rely on. Only fields set on metadata are changed.
     */
    private void updateFile(FileDescription fileDescription, String itemId, com.google.api.services.drive.model.File metadata) throws IOException {
        try {
            if (fileDescription != null) {
                Uri uri = fileDescription.getUri();
                // A description without a URI, or a URI the resolver cannot open, fails with a
                // bare IOException carrying no message.
                if (uri == null)
                    throw new IOException();

                ContentResolver resolver = context.getContentResolver();

                InputStream inputStream = resolver.openInputStream(uri);
                if (inputStream == null)
                    throw new IOException();
                InputStreamContent inputStreamContent = new InputStreamContent(fileDescription.getMimeType(),
                        inputStream);
                // The new content streams from the URI, labelled with fileDescription's MIME type.
                drive.files().update(itemId, metadata, inputStreamContent).execute();
            } else
                drive.files().update(itemId, metadata).execute();
        } catch (IOException e) {
            if (e instanceof UserRecoverableAuthIOException) {
                Intent res = ((UserRecoverableAuthIOException) e).getIntent();
                showAuthNotification(context, res);
            }
            throw e;
        }
    }

    /**
     * Returns only the upload limit and storage quota fields; other fields of the About object
     * stay null.
     */
    public About getAbout() throws IOException {
        return drive.about().get().setFields("maxUploadSize,storageQuota(limit,usage,usageInDrive,usageInDriveTrash)").execute();
    }

    /**
     * Creates a folder in the given parent folder.
     * @return the ID of the newly created folder
     */
    public String createFolder(String name, String parent) throws IOException {
        com.google.api.services.drive.model.File metadata =
                new com.google.api.services.drive.model.File();
        metadata.setName(name);
        // The folder MIME type is what makes Drive create a folder rather than an empty file.
        metadata.setMimeType("application/vnd.google-apps.folder");
        // Without a parent no parents field is sent, leaving placement to Drive's default.
        if (!TextUtils.isEmpty(parent))
            metadata.setParents(Collections.singletonList(parent));

        // Only the id field is requested, since the ID is the one piece of the response used.
        com.google.api.services.drive.model.File newFile = drive.files()
                .create(metadata)
                .setFields("id")
                .execute();
        return newFile.getId();
    }

    /**
     * Removes the item permanently without passing through the trash, as opposed to trashFile.
     */
    public void deleteFile(String itemId) throws IOException {
        try {
            drive.files().delete(itemId).execute();
        } catch (IOException e) {
            if (e instanceof UserRecoverableAuthIOException) {
                Intent res = ((UserRecoverableAuthIOException) e).getIntent();
                showAuthNotification(context, res);
            }
            throw e;
        }
    }

    /**
     * Fetches the item's default metadata to learn its MIME type, then exports or downloads it
     * into local storage. A null or empty fileName falls back to the name on Drive.
     */
    public void fetchFile(String itemId, String fileName, String contentType) throws IOException {
        com.google.api.services.drive.model.File file = drive.files().get(itemId).execute();
        String mimeType = file.getMimeType();
        if (TextUtils.isEmpty(fileName))
            fileName = file.getName();

        // Google editor formats have no binary content to download and must be exported; e.g. a
        // spreadsheet with no contentType is saved as PDF, while an ordinary PDF or image goes
        // through downloadFile.
        switch (mimeType) {
            case "application/vnd.google-apps.presentation":
            case "application/vnd.google-apps.document":
            case "application/vnd.google-apps.drawing":
            case "application/vnd.google-apps.spreadsheet":
                // Only these four editor types honour contentType; callers may pick another export
                // type here.
                if (TextUtils.isEmpty(contentType))
                    contentType = "application/pdf";
                exportFile(itemId, new FileDescription(fileName, contentType));
                break;
            // Apps Script projects are always exported in the script JSON form, ignoring
            // contentType.
            case "application/vnd.google-apps.script":
                exportFile(itemId, new FileDescription(
                        fileName,
                        "application/vnd.google-apps.script+json"
                ));
                break;
            default:
                downloadFile(itemId, fileName);
        }
    }

    /**
     * Permanently removes everything in the account's trash.
     */
    public void emptyTrash() throws IOException {
        try {
            drive.files().emptyTrash().execute();
        } catch (IOException e) {
            if (e instanceof UserRecoverableAuthIOException) {
                Intent res = ((UserRecoverableAuthIOException) e).getIntent();
                showAuthNotification(context, res);
            }
            throw e;
        }
    }

    /**
     * Returns the Drive ID of the single file at an absolute path, or null when nothing in that
     * folder has that name.
     */
    public String findFileId(String path, String separator) throws IOException {
        if (path == null || !path.startsWith("/"))
            throw new IOException("Path name must start with /");

        // Splits at the last slash: "/Docs/a.txt" gives parent "/Docs" and name "a.txt"; "/a.txt"
        // gives an empty parent, which resolvePathToId maps to "root".
        String parentFolder = path.substring(0, path.lastIndexOf("/"));
        String fileName = path.substring(path.lastIndexOf("/") + 1);

        String parentFolderId = resolvePathToId(parentFolder);
        // Looks for an exact, escaped name match directly inside the resolved parent folder.
        List<com.google.api.services.drive.model.File> itemList = listFilesInSpace("'" + parentFolderId +
                "' in parents and name = '"+ escapeQuery(fileName) +"'", "appDataFolder".equals(parentFolderId) ?
                "appDataFolder" : "drive");
        // Zero hits mean the file does not exist; more than one is treated as ambiguous and
        // rejected rather than picking one.
        if (itemList.size() == 0)
            return null;

        if (itemList.size() > 1)
            throw new IOException("Multiple files with the same name");

        return itemList.get(0).getId();
    }

    /**
     * Turns an absolute folder path into a folder ID by matching one name per level; "root", "/",
     * empty and null all answer "root", and "appDataFolder" is passed through as is.
     */
    public String resolvePathToId(String path) throws IOException {
        // The equals calls are made on the literals, so a null path reaches its own test without
        // an exception.
        if ("root".equals(path) || "/".equals(path) || path == null || path.isEmpty())
            return "root";

        if ("appDataFolder".equals(path))
            return "appDataFolder";

        if (!path.startsWith("/"))
            throw new IOException("Path name must start with /");

        // "/Work/Reports" splits into "", "Work", "Reports"; the empty piece from the leading
        // slash is skipped, as are pieces from doubled slashes.
        String[] components = path.split("/");

        String lastParentId = null;
        for (String component : components) {
            if (component.isEmpty())
                continue;

            boolean found = false;
            // The first level carries no parent condition, so it matches a folder of that name
            // anywhere in the drive; later levels only search inside the folder found one level
            // up.
            List<com.google.api.services.drive.model.File> itemList = lastParentId == null ?
                    listFilesInSpace("mimeType='application/vnd.google-apps.folder'",
                            "drive") :
                    listFilesInSpace("mimeType='application/vnd.google-apps.folder' and '" +
                            lastParentId + "' in parents", "drive");
            for (com.google.api.services.drive.model.File item : itemList) {
                // When several folders share a name at one level, the first one in the listing is
                // taken.
                if (component.equals(item.getName())) {
                    lastParentId = item.getId();
                    found = true;
                    break;
                }
            }
            // A missing level raises FileNotFoundException, a subclass of IOException, without
            // saying which level failed.
            if (!found)
                throw new FileNotFoundException("Invalid path");
        }
        // Null when the path has no non-empty pieces, such as "//".
        return lastParentId;
    }

    /**
     * Searches only the user's regular drive space.
     */
    public List<com.google.api.services.drive.model.File> queryFiles(String query) throws IOException {
        return listFilesInSpace(query, "drive");
    }

    /**
     * Collects every page of results into one list held in memory; an empty or null query applies
     * no filter and lists everything in the space.
     */
    public List<com.google.api.services.drive.model.File> listFilesInSpace(String query, String space) throws IOException {
        try {
            List<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>();
            String pageToken = null;
            do {
                // Each returned item carries only the listed fields; anything else, such as
                // parents or size, is null on the returned objects.
                Drive.Files.List request = drive.files().list()
                        .setSpaces(space)
                        .setFields("nextPageToken, files(id, name, starred, trashed, mimeType, " +
                                "modifiedTime, webViewLink, webContentLink, shared, properties)")
                        .setPageToken(pageToken);
                if (!TextUtils.isEmpty(query))
                    request.setQ(query);
                FileList files = request.execute();

                result.addAll(files.getFiles());

                // A null token marks the last page and ends the loop.
                pageToken = files.getNextPageToken();
            } while (pageToken != null);

            return result;
        } catch (IOException e) {
            if (e instanceof UserRecoverableAuthIOException) {
                Intent res = ((UserRecoverableAuthIOException) e).getIntent();
                showAuthNotification(context, res);
            }
            throw e;
        }
    }

    /**
     * Metadata-only update that changes just the name.
     */
    public void renameFile(String name, String fileId) throws IOException {
        com.google.api.services.drive.model.File metadata =
                new com.google.api.services.drive.model.File();
        metadata.setName(name);

        updateFile(null, fileId, metadata);
    }

    /**
     * Makes the item reachable by anyone with its link and returns it with only the two link
     * fields filled; true grants read access, false write access.
     */
    public com.google.api.services.drive.model.File shareFile(String fileId,
                                                              boolean readerOrWriter) throws IOException {
        // Removing earlier "anyone" permissions first leaves one link permission, so switching
        // between reader and writer does not keep the old role alongside the new one.
        clearAnyonePermissions(fileId);

        Permission permission = new Permission()
                .setType("anyone");
        if (readerOrWriter)
            permission.setRole("reader");
        else
            permission.setRole("writer");

        // Link-only sharing: the item does not turn up in search for people who lack the link.
        permission.setAllowFileDiscovery(false);

        drive.permissions().create(fileId, permission)
                .execute();

        return drive.files().get(fileId)
                .setFields("webViewLink, webContentLink")
                .execute();
    }

    /**
     * Metadata-only update that sets or clears the starred flag.
     */
    public void setStarred(String file, boolean starred) throws IOException {
        com.google.api.services.drive.model.File metadata =
                new com.google.api.services.drive.model.File();
        metadata.setStarred(starred);

        updateFile(null, file, metadata);
    }

    /**
     * Moves the item to the trash, from which untrashFile can restore it.
     */
    public void trashFile(String file) throws IOException {
        com.google.api.services.drive.model.File metadata =
                new com.google.api.services.drive.model.File();
        metadata.setTrashed(true);

        updateFile(null, file, metadata);
    }

    /**
     * Lists all permissions on the item page by page, then deletes each one whose type is
     * "anyone"; user, group and domain permissions are left untouched.
     */
    public void clearAnyonePermissions(String fileId) throws IOException {
        try {
            List<Permission> permissionList = new ArrayList<>();
            String pageToken = null;
            do {
                PermissionList result =
                        drive.permissions().list(fileId)
                                .setFields("nextPageToken, permissions(id, type)")
                                .setPageToken(pageToken)
                                .execute();
                permissionList.addAll(result.getPermissions());
                pageToken = result.getNextPageToken();
            } while (pageToken != null);

            // Deletion starts only after every page is read, so the list being paged is not
            // changed mid-walk.
            for (Permission permission : permissionList) {
                if ("anyone".equals(permission.getType()))
                    drive.permissions().delete(fileId, permission.getId()).execute();
            }
        } catch (IOException e) {
            if (e instanceof UserRecoverableAuthIOException) {
                Intent res = ((UserRecoverableAuthIOException) e).getIntent();
                showAuthNotification(context, res);
            }
            throw e;
        }
    }

    /**
     * Restores a trashed item through a metadata-only update.
     */
    public void untrashFile(String file) throws IOException {
        com.google.api.services.drive.model.File metadata =
                new com.google.api.services.drive.model.File();
        metadata.setTrashed(false);

        updateFile(null, file, metadata);
    }

    /**
     * Uploads the content behind fileDescription's URI into parent (empty means "root"), attaching
     * app properties when given, and returns the item's ID. With overwrite, a single same-named
     * item in parent within the given space is updated in place, two or more abort with an error,
     * and none leads to a new item.
     */
    public String uploadFileWithProperties(FileDescription fileDescription, String parent,
                                        boolean overwrite, String space,
                                        Map<String, String> properties) throws IOException {
        InputStream inputStream = null;
        try {
            com.google.api.services.drive.model.File metadata =
                    new com.google.api.services.drive.model.File();
            metadata.setName(fileDescription.getName());
            if (TextUtils.isEmpty(parent))
                parent = "root";

            // App properties are private to this app, unlike the public properties field that
            // listings request.
            if (properties != null)
                metadata.setAppProperties(properties);

            Uri uri = fileDescription.getUri();

            if (uri == null)
                throw new IOException();

            ContentResolver resolver = context.getContentResolver();

            inputStream = resolver.openInputStream(uri);
            if (inputStream == null)
                throw new IOException();
            InputStreamContent mediaContent =
                    new InputStreamContent(fileDescription.getMimeType(), inputStream);

            if (overwrite) {
                List<com.google.api.services.drive.model.File> fileList = listFilesInSpace("'" + parent +
                                        "' in parents and name = '" +
                                        escapeQuery(fileDescription.getName()) +
                                        "'",
                        space);

                // The update path keeps the item's existing parents; parents are attached only on
                // the create path below.
                if (fileList.size() == 1) {
                    drive.files().update(fileList.get(0).getId(), metadata, mediaContent).execute();
                    return fileList.get(0).getId();
                } else if (fileList.size() > 1) {
                    throw new IOException("Multiple files with the same name");
                }
            }

            if (!TextUtils.isEmpty(parent))
                metadata.setParents(Collections.singletonList(parent));
            else
                metadata.setParents(Collections.singletonList("root"));


            // Only the new item's ID is requested back.
            com.google.api.services.drive.model.File newFile =
                    drive.files().create(metadata, mediaContent)
                            .setFields("id")
                            .execute();

            return newFile.getId();
        } catch (IOException e) {
            // The client closes the stream once it has sent it; a failure before that leaves it open.
            if (inputStream != null)
                inputStream.close();
            if (e instanceof UserRecoverableAuthIOException) {
                Intent res = ((UserRecoverableAuthIOException) e).getIntent();
                showAuthNotification(context, res);
            }
            throw e;
        }
    }

    /**
     * Like uploadFileWithProperties but with no properties, always searching the regular drive
     * space when overwriting, and sending the MIME type in the metadata as well as with the
     * content.
     */
    public String uploadFileWithMime(FileDescription fileDescription, String parent,
                                     boolean overwrite) throws IOException {
        InputStream inputStream = null;
        try {
            com.google.api.services.drive.model.File metadata =
                    new com.google.api.services.drive.model.File();
            metadata.setName(fileDescription.getName());
            metadata.setMimeType(fileDescription.getMimeType());
            if (TextUtils.isEmpty(parent))
                parent = "root";

            Uri uri = fileDescription.getUri();

            if (uri == null)
                throw new IOException();

            ContentResolver resolver = context.getContentResolver();

            inputStream = resolver.openInputStream(uri);
            if (inputStream == null)
                throw new IOException();
            InputStreamContent mediaContent =
                    new InputStreamContent(fileDescription.getMimeType(), inputStream);

            if (overwrite) {
                List<com.google.api.services.drive.model.File> fileList = queryFiles(
                        "'" + parent +
                                "' in parents and name = '" +
                                escapeQuery(fileDescription.getName()) +
                                "'"
                );

                if (fileList.size() == 1) {
                    drive.files().update(fileList.get(0).getId(), metadata, mediaContent).execute();
                    return fileList.get(0).getId();
                } else if (fileList.size() > 1) {
                    throw new IOException("Multiple files with the same name");
                }
            }

            if (!TextUtils.isEmpty(parent))
                metadata.setParents(Collections.singletonList(parent));
            else
                metadata.setParents(Collections.singletonList("root"));


            com.google.api.services.drive.model.File newFile =
                    drive.files().create(metadata, mediaContent)
                            .setFields("id")
                            .execute();

            return newFile.getId();
        } catch (IOException e) {
            // The client closes the stream once it has sent it; a failure before that leaves it open.
            if (inputStream != null)
                inputStream.close();
            if (e instanceof UserRecoverableAuthIOException) {
                Intent res = ((UserRecoverableAuthIOException) e).getIntent();
                showAuthNotification(context, res);
            }
            throw e;
        }
    }

    /**
     * Upload without app properties; the overwrite and parent rules are those of
     * uploadFileWithProperties.
     */
    public String uploadFile(FileDescription fileDescription, String parent,
                           boolean overwrite, String space) throws IOException {
        return uploadFileWithProperties(fileDescription, parent, overwrite, space, null);
    }
}
