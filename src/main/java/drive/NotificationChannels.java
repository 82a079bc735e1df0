/*
 * Creates the app's notification channels on Android 8.0 and later, where each notification must
 * name a channel; on earlier versions both creation methods return at once. Channels are described
 * by the ChannelType enum, whose id is also what callers hand to NotificationCompat.Builder.
 * createChannel creates one channel only if it is missing, while createAllChannels also refreshes
 * the name and description of existing ones.
 */
package drive;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.zenrotro.drivetask.R;

public class NotificationChannels {
    public static void createChannel(Context context,
                                     ChannelType channelType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;

        // Existing channels are left alone, since once created their importance, sound and similar
        // settings belong to the user and cannot be changed by the app.
        NotificationChannel channel =
                notificationManager.getNotificationChannel(channelType.getId());
        if (channel == null) {
            channel = new NotificationChannel(channelType.getId(),
                    channelType.getName(context),
                    channelType.getImportance());
            channel.setDescription(channelType.getDescription(context));
            channel.setShowBadge(channelType.shouldShowBadge());
            // A null pattern leaves the system's default vibration behaviour.
            if (channelType.getVibrationPattern() != null) {
                channel.setVibrationPattern(channelType.getVibrationPattern());
                channel.enableVibration(true);
            }
            // A colour of 0 means no light; PERM_CHANNEL keeps 0 and a null pattern, so neither
            // branch runs for it.
            if (channelType.getLightColor() != 0) {
                channel.enableLights(true);
                channel.setLightColor(channelType.getLightColor());
            }
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void createAllChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;

        // New channels here get only name, description and importance, not the badge, vibration or
        // light settings that createChannel applies.
        for (ChannelType type : ChannelType.values()) {
            NotificationChannel channel = notificationManager.getNotificationChannel(type.getId());
            if (channel == null) {
                channel = new NotificationChannel(type.getId(),
                        type.getName(context),
                        type.getImportance());
                channel.setDescription(type.getDescription(context));
                notificationManager.createNotificationChannel(channel);
            }
            else {
                // Re-submitting an existing channel updates only its name and description, for
                // example after a language change; the user's other choices are kept.
                channel.setName(type.getName(context));
                channel.setDescription(type.getDescription(context));
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Each constant ties a channel id to string resources for its name and description, an
     * importance level and a badge flag.
     */
    public enum ChannelType {
        PERM_CHANNEL ("permission_channel", R.string.perm_channel,
                R.string.perm_channel_desc, NotificationManager.IMPORTANCE_HIGH, true);

        private String id;
        private int nameRes;
        private int descRes;
        private int importance;
        private boolean showBadge;
        private int lightColor;
        private long[] vibrationPattern;

        ChannelType(String id, int nameRes, int descRes, int importance,
                    boolean showBadge) {
            this.id = id;
            this.nameRes = nameRes;
            this.descRes = descRes;
            this.importance = importance;
            this.showBadge = showBadge;
            // The constructor fixes no light and no vibration for every constant.
            this.lightColor = 0;
            this.vibrationPattern = null;
        }

        public int getLightColor() {
            return lightColor;
        }

        public String getDescription(Context context) {
            return context.getString(descRes);
        }

        public String getId() {
            return id;
        }

        public String getName(Context context) {
            return context.getString(nameRes);
        }

        public int getImportance() {
            return importance;
        }

        public boolean shouldShowBadge() {
            return showBadge;
        }

        public long[] getVibrationPattern() {
            return vibrationPattern;
        }
    }
}
