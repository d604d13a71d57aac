package com.weltaria.localnotify;

import com.weltaria.common.utils.LogUtil;

/**
 * Local-notify events, reported through the log.
 */
public class LocalNotifyEvent {
    private static final String TAG = "LocalNotifyEvent";

    /** A notification was scheduled. */
    public static void onScheduled(String notifyId) {
        LogUtil.d(TAG, "scheduled: " + notifyId);
    }

    /** The app was opened from a notification. */
    public static void onOpened(String notifyId) {
        LogUtil.d(TAG, "opened: " + notifyId);
    }

    /** Notifications were found off. */
    public static void onNotifyOff(String msg) {
        LogUtil.d(TAG, "notifications off: " + msg);
    }
}
