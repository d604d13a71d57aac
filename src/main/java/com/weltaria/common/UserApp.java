package com.weltaria.common;

import android.app.Application;

import com.weltaria.common.utils.ActivityTracker;

/**
 * The app's base Application: it makes the running app known to UserAppHelper and tracks the
 * activities from the first one on.
 */
public class UserApp extends Application {
    private static AppType appType;

    public static void setAppType(AppType type) {
        appType = type;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UserAppHelper.app = this;
        registerActivityLifecycleCallbacks(ActivityTracker.getInstance(this));
    }
}
