/*
 * Checks the device's network and power state for background work, and shows or clears a
 * notification when background data is restricted. Extending ContextWrapper lets it call system
 * services, strings and the package name directly on the wrapped context. The data-restriction
 * notification uses id 50, so showing it again replaces it and clearing cancels only that id.
 */
package drive;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenrotro.drivetask.R;

public class NetworkStatus extends ContextWrapper {
    public NetworkStatus(Context base) {
        super(base);
    }

    /**
     * Removes only the data-restriction notification, by its id 50.
     */
    private void clearDataNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(50);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void showDataRestrictionNotification() {
        // Opens the system screen where the user can exempt this app from background data
        // restrictions; the package URI selects the app.
        Intent notificationIntent =
                new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
        notificationIntent.setData(Uri.parse("package:" + getPackageName()));
        
        // NEW_TASK is required to start an activity from a non-activity context; excluding it from
        // recents keeps the settings screen from lingering there.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // ONE_SHOT lets the pending intent fire once; IMMUTABLE because nothing needs to change
        // its contents.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationChannels.ChannelType channelType = NotificationChannels.ChannelType.PERM_CHANNEL;
        NotificationChannels.createChannel(this, channelType);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelType.getId())
                .setSmallIcon(R.drawable.ic_report_problem)
                .setContentTitle(getString(R.string.background_data_error))
                .setColor(Color.RED)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setContentText(getString(R.string.tap_to_fix));
        // Same id 50 as clearDataNotification, so repeated checks update one notification; nothing
        // is posted when the app's notifications are off.
        if (notificationManager != null && NotificationManagerCompat.from(this).areNotificationsEnabled())
            notificationManager.notify(50, builder.build());

    }

    /**
     * Checks whether background data is restricted on the active metered network and shows a
     * notification if so (otherwise the notification is removed).
     * @return true if the active network is metered and background data usage is restricted
     */
    public boolean isBackgroundRestricted() {
        // The restrict-background status API exists only from Android 7.0, so older devices are
        // always reported unrestricted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return false;

            ConnectivityManager manager = (ConnectivityManager) getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (manager == null)
                return false;

            // An unmetered network, or a metered one where the app is whitelisted or the setting
            // is off, clears the notification; only the ENABLED status on a metered network shows
            // it.
            if (manager.isActiveNetworkMetered()) {
                if (manager.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                    clearDataNotification();
                    return false;
                }
                else {
                    showDataRestrictionNotification();
                    return true;
                }
            } else {
                clearDataNotification();
                return false;
            }
    }

    /**
     * True when battery optimisation still applies to this app, that is, it is not on the ignore
     * list; versions before Android 6.0 and a missing PowerManager answer false.
     */
    public boolean needsBatteryExemption() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        return powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * A mobile network counts regardless of its state, a Wi-Fi network only when it is
     * connected or connecting.
     */
    public boolean hasConnectedNetwork() {
        ConnectivityManager connManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connManager == null)
            return false;
        Network[] networks = connManager.getAllNetworks();
        if (networks == null)
            return false;
        // Returns on the first network that qualifies; e.g. a disconnected Wi-Fi network alongside
        // any mobile network gives true because of the mobile one.
        for (Network network : networks) {
            NetworkInfo networkInfo = connManager.getNetworkInfo(network);
            // A network that went away after getAllNetworks has no info any more; it does not count.
            if (networkInfo == null)
                continue;
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                return true;
            else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                    networkInfo.isConnectedOrConnecting())
                return true;
        }
        return false;
    }
}
