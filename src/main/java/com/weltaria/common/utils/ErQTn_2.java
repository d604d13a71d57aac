package com.weltaria.common.utils;

import android.util.Log;

/**
 * The log: Vs for debug, skps for errors.
 */
public class ErQTn_2 {
    public static void Vs(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void skps(String tag, String msg) {
        Log.e(tag, msg);
    }
}
