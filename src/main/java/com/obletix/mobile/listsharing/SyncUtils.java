/*
 * Keeps list-sharing sync bookkeeping in an app-private preferences file: the time of the last
 * successful sync, the id of the last successfully synced package, and a host user id. Each value
 * is stored as a long and reads back as 0 until it is first set. The class also gates verbose
 * logging on the level set for its tag, and formats millisecond timestamps as text.
 */
package com.obletix.mobile.listsharing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SyncUtils {
    public static final String TAG = "GIQLISTSYNC";
    private static final String INTERNAL_PREF_FILENAME = "preferences_internal";

    private static final String KEY_LAST_SYNC_DATE = "SYNC_LAST_SUCCESSFUL_DATE";
    private static final String KEY_LAST_SYNC_PACKAGE_ID = "SYNC_LAST_SUCCESSFUL_PACKAGE_ID";

    private static final String KEY_HOST_USER_ID = "SYNC_HOST_USER_ID";

    /**
     * Returns true only when the level for TAG allows VERBOSE, so log() stays silent unless that
     * level is raised for this tag.
     */
    protected static boolean isSyncLoggable() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    public static void log(String msg) {
        if (isSyncLoggable()) {
            Log.v(TAG, msg);
        }
    }

    public static long getLastSyncDate(Context context) {
        // Mode 0 opens the file as private to the app. Every accessor here shares this file, so
        // the keys must stay distinct.
        SharedPreferences prefs = context.getSharedPreferences(INTERNAL_PREF_FILENAME, 0);
        return prefs.getLong(KEY_LAST_SYNC_DATE, 0);
    }

    public static long getHostUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(INTERNAL_PREF_FILENAME, 0);
        return prefs.getLong(KEY_HOST_USER_ID, 0);
    }

    public static void setHostUserId(long hostUserId, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(INTERNAL_PREF_FILENAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_HOST_USER_ID, hostUserId);
        // commit writes synchronously, blocking until the value is stored.
        editor.commit();
    }

    public static void setLastSyncDate(long newDate, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(INTERNAL_PREF_FILENAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_LAST_SYNC_DATE, newDate);
        editor.commit();
    }

    public static long getLastSyncPackageId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(INTERNAL_PREF_FILENAME, 0);
        return prefs.getLong(KEY_LAST_SYNC_PACKAGE_ID, 0);
    }

    public static void setLastSyncPackageId(long newPackageId, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(INTERNAL_PREF_FILENAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_LAST_SYNC_PACKAGE_ID, newPackageId);
        editor.commit();
    }

    public static String getFormattedTime(long when) {
        Date then = new Date(when);

        // Uses the default time zone and locale with no zone suffix, so 0 in a UTC zone gives
        // 1970-01-01T00:00:00. A fresh formatter per call avoids sharing a SimpleDateFormat across
        // threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return dateFormat.format(then);
    }

    public static String getShortFormattedTime(long when) {
        Date then = new Date(when);

        // Date only in the same zone, so 0 in UTC gives 1970-01-01.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(then);
    }
}
