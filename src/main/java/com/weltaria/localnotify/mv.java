package com.weltaria.localnotify;

import com.weltaria.common.utils.ErQTn_2;

/**
 * Local-notify events, reported through the log.
 */
public class mv {
    private static final String TAG = "LocalNotifyEvent";

    /** A notification was scheduled. */
    public static void OVH(String notifyId) {
        ErQTn_2.Vs(TAG, "scheduled: " + notifyId);
    }

    /** The app was opened from a notification. */
    public static void mv(String notifyId) {
        ErQTn_2.Vs(TAG, "opened: " + notifyId);
    }

    /** Notifications were found off. */
    public static void Vs(String msg) {
        ErQTn_2.Vs(TAG, "notifications off: " + msg);
    }
}
