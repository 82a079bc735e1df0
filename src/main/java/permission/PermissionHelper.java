/*
 * Handles runtime permissions in two ways. An instance wraps an activity and asks the system for
 * whichever entries of a permission-to-reason map are still denied. The static check runs without
 * an activity and, at the first denied permission, posts a notification whose tap opens
 * MainActivity. storagePermissions supplies an API-dependent permission array that callers can
 * pass to the check.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenrotro.drivetask.R;
import com.zenrotro.drivetask.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import drive.NotificationChannels;

/**
 * Runtime permissions: requesting them from an activity, and checking them where no activity is
 * at hand, telling the user which permission an action needs.
 */
public class PermissionHelper {

    private final Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Requests the permissions that are not granted yet, showing the reason of each one whose
     * reason is not 0. The answer reaches the activity's onRequestPermissionsResult.
     * @return true when all are granted already
     */
    public boolean requestIfNeeded(Map<String, Integer> permissionToReason, int requestCode) {
        List<String> missing = new ArrayList<>();
        StringBuilder reasons = new StringBuilder();
        for (Map.Entry<String, Integer> entry : permissionToReason.entrySet()) {
            if (activity.checkSelfPermission(entry.getKey()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(entry.getKey());
                // A reason of 0 adds no text, but that permission is still requested. Reasons are
                // joined by newlines, so two missing permissions with reasons give one toast of
                // two lines.
                if (entry.getValue() != 0)
                    reasons.append(reasons.length() > 0 ? "\n" : "").append(activity.getString(entry.getValue()));
            }
        }
        // When nothing is missing there is no toast and no request, so the caller can go on at
        // once.
        if (missing.isEmpty())
            return true;
        if (reasons.length() > 0)
            Toast.makeText(activity, reasons, Toast.LENGTH_LONG).show();
        // Only the missing permissions are requested. The answer arrives later, so false means
        // "wait for the callback", not "denied".
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * When a permission is missing, posts a notification with the reason text that opens the
     * main screen, where the permissions are granted.
     * @return whether all the permissions are granted
     */
    public static boolean checkPermissions(Context context, String[] permissions, int reason) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // The channel is created before posting, because on newer API levels a
                // notification on a channel that does not exist is not shown.
                NotificationChannels.ChannelType channelType = NotificationChannels.ChannelType.PERM_CHANNEL;
                NotificationChannels.createChannel(context, channelType);
                // The reason string id is both the PendingIntent request code and the notification
                // id. A repeat of the same reason therefore replaces its notification, and
                // different reasons do not overwrite each other.
                PendingIntent contentIntent = PendingIntent.getActivity(context, reason,
                        new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, channelType.getId())
                        .setSmallIcon(R.drawable.ic_report_problem)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(context.getString(reason))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(reason)))
                        .setColor(Color.RED)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);
                NotificationManager manager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // When the app's notifications are off, nothing is posted, but the check still
                // returns false.
                if (manager != null && NotificationManagerCompat.from(context).areNotificationsEnabled())
                    manager.notify(reason, builder.build());
                // The loop stops at the first denied permission, so a call posts at most one
                // notification.
                return false;
            }
        }
        return true;
    }

    /**
     * The storage permissions for the running API level: per-media reads from API 33, the broad
     * read and write permissions before it.
     */
    public static String[] storagePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
