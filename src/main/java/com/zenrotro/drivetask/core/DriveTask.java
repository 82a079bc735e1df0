package com.zenrotro.drivetask.core;

import android.app.Application;

import drive.NotificationChannels;

/**
 * Application subclass that creates and refreshes the notification channels when the app starts.
 */
public class DriveTask extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationChannels.createAllChannels(this);
    }
}
