package com.obletix.mobile.networking;

import android.util.Log;

/** Verbose network logging, on when the tag is loggable at VERBOSE (adb shell setprop log.tag.GIQNETWORK VERBOSE). */
public class NetworkLogging {
    private static final String TAG = "GIQNETWORK";

    public static boolean isLoggable() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    public static void logv(String msg) {
        Log.v(TAG, msg);
    }
}
