package com.weltaria.common.utils;

import android.util.Log;

/**
 * The log: d for debug, e for errors.
 */
public class LogUtil {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
