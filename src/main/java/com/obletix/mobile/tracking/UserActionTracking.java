package com.obletix.mobile.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.obletix.mobile.util.AppInfo;

/**
 * Provides access to track user events within the
 * mobile application.
 */
public class UserActionTracking {

    private static final String TAG = "UAT";

    /**
     * Lazily created singleton. It keeps the context from the first getInstance call for its whole
     * lifetime.
     */
    private static UserActionTracking mInstance = null;

    private Context mContext;
    private int mSessionId;

    /**
     * Get the UserActionTracking instance
     * @return UserActionTracking instance
     */
    public static synchronized UserActionTracking getInstance(Context context) {
        // Only the first caller's context is stored; contexts passed on later calls are ignored.
        if (mInstance == null) {
            mInstance = new UserActionTracking(context);
        }
        return mInstance;
    }

    /**
     * UserActionTracking constructor. No session is active until one is started.
     * @param context application context
     */
    private UserActionTracking(Context context) {
        mContext = context;
        // -1 means no session yet. getSessionId starts one on first use.
        mSessionId = -1;
    }

    /**
     * Back up the user tracking database.
     */
    public void backupData() {
        TrackingDatabase.backupDatabase(mContext);
    }

    /**
     * Start a new user session
     * @return Returns the current Session ID; unchanged if the database update failed.
     */
    public int startNewSession() {
        SQLiteDatabase db = null;

        try {
            db = TrackingDatabase.getDatabase(mContext);

            int session = 0;
            // useraction is read as holding the last session number. Only its first row is used.
            Cursor cursor = db.query("useraction",
                    new String[]{"appsessionid"},
                            null, null, null, null, null);
            try {
                cursor.moveToFirst();
                session = cursor.getInt(0);
            } finally {
                cursor.close();
            }

            // The new session is the stored number plus one, e.g. stored 41 gives session 42.
            session = session + 1;

            ContentValues content = new ContentValues();
            content.put("appsessionid", session);
            content.put("appversion", getAppVersion());

            // A null where clause updates every row of useraction, storing the new session number
            // and the current app version together.
            db.update("useraction", content, null, null);

            // Assigned only when no SQLiteException was thrown. On failure the previous value,
            // possibly -1, is kept and returned.
            mSessionId = session;
        } catch (SQLiteException e) {
            Log.e(TAG, "startNewSession/database error: " , e);
        } finally {
            // Every public call opens and closes its own database handle, so no handle is held
            // between calls.
            if (db != null) {
                try {
                    db.close();
                } catch (SQLiteException e) {
                    Log.e(TAG, "startNewSession/database error: " , e);
                }
            }
        }

        return mSessionId;
    }

    /**
     * Log a tracking event.
     * @param eventName Name of the event being tracked
     */
    public void trackEvent(String eventName) {
        // getSessionId may start a session first, so the first event tracked also increments the
        // stored session counter.
        trackEvent(eventName, getSessionId(), null, null, System.currentTimeMillis(), null);
    }

    /**
     * Log a tracking event.
     * @param eventName Name of the event being tracked
     * @param info1 Additional information about the event
     */
    public void trackEvent(String eventName, String info1) {
        trackEvent(eventName, getSessionId(), info1, null, System.currentTimeMillis(), null);
    }

    /**
     * Log a tracking event.
     * @param eventName Name of the event being tracked
     * @param info1 Additional information about the event
     * @param info2 Additional information about the event
     */
    public void trackEvent(String eventName, String info1, String info2) {
        trackEvent(eventName, getSessionId(), info1, info2, System.currentTimeMillis(), null);
    }

    /**
     * Log a tracking event.
     * @param eventName Name of the event being tracked
     * @param sessionId Active session ID
     * @param info1 Additional information about the event
     * @param info2 Additional information about the event
     * @param startTime Time the event started in milliseconds
     * @param endTime Time the event ended in milliseconds
     */
    public void trackEvent(String eventName, int sessionId, String info1, String info2, long startTime, Long endTime) {
        SQLiteDatabase db = null;

        try {
            db = TrackingDatabase.getDatabase(mContext);

            ContentValues content = new ContentValues();

            content.put("sessionid", sessionId);
            content.put("action", eventName);
            content.put("info1", info1);
            content.put("info2", info2);
            content.put("starttime", startTime);

            // A null end time leaves the endtime column out of the insert entirely.
            if (null != endTime) {
                content.put("endtime", endTime);
            }
            logd(TAG, "Session ID = "+sessionId+" EventName = "+eventName+" Info1 = "+info1+" Info2 = "+info2+" Start Time = "+startTime+" End Time = "+endTime);
            db.insert("appsession", null, content);
        } catch (SQLiteException e) {
            Log.e(TAG, "trackEvent/database error: " , e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (SQLiteException e) {
                    Log.e(TAG, "trackEvent/database error: " , e);
                }
            }
        }
    }

    /**
     * Tracks a boolean setting that most likely belongs to the Android preferences,
     * but are persisted in the user tracking database.
     * @param preferenceName the preference name.
     * @param value the saved value of the preference.
     */
    public void trackPreference(String preferenceName, boolean value) {
        final ContentValues content = new ContentValues();
        content.put("name", preferenceName);
        // Booleans are stored as the strings "1" and "0" in the same value column used by string
        // preferences.
        content.put("value", value ? "1" : "0");
        trackPreference(preferenceName, content);
    }

    /**
     * Tracks a string setting that most likely belongs to the Android preferences,
     * but are persisted in the user tracking database.
     * @param preferenceName the preference name.
     * @param value the saved value of the preference.
     */
    public void trackPreference(String preferenceName, String value) {
        final ContentValues content = new ContentValues();
        content.put("name", preferenceName);
        content.put("value", value);
        trackPreference(preferenceName, content);
    }

    /**
     * Update-or-insert keyed on name. content must carry the name column, so an inserted row
     * matches the same selection on later calls.
     */
    private void trackPreference(String preferenceName, ContentValues content) {
        final String[] projection = {"name"};
        final String selection = "name = ?";
        final String[] arguments = new String[]{preferenceName};
        SQLiteDatabase database = null;

        try {
            database = TrackingDatabase.getDatabase(mContext);
            final Cursor cursor = database.query("prefs", projection, selection, arguments, null, null, null);
            try {
                // If a row with this name exists, every row with that name is updated. Otherwise
                // exactly one row is inserted.
                if (cursor.getCount() > 0) {
                    database.update("prefs", content, selection, arguments);
                } else {
                    database.insert("prefs", null, content);
                }
            } finally {
                cursor.close();
            }
        } catch (final SQLiteException e) {
            Log.e(TAG, "trackPreference/database error: " , e);
        } finally {
            if (null != database) {
                try {
                    database.close();
                } catch (final SQLiteException e) {
                    Log.e(TAG, "trackPreference/database error: " , e);
                }
            }
        }
    }

    private static void logd(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Get the current session id
     * @return the current session id
     */
    public int getSessionId() {
        // If startNewSession fails, the id stays -1. Each later call retries, and -1 is returned
        // and recorded as the event's session.
        if (mSessionId == -1) {
            startNewSession();
        }
        return mSessionId;
    }

    /**
     * Get the application version.
     * @return application version
     */
    private String getAppVersion() {
        return AppInfo.getInstance().getAppVersion();
    }
}
