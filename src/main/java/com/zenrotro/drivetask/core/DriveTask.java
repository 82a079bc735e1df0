package com.zenrotro.drivetask.core;

import android.app.Application;

/**
 * Application subclass whose onCreate adds nothing beyond the platform default.
 */
public class DriveTask extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

    }
}
