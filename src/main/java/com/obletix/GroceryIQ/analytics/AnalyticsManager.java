package com.obletix.GroceryIQ.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Reports the app start, sessions and named events. The analytics service it reported to is not
 * part of this build, so the reports go to the log (tag "GIQAnalytics").
 */
public class AnalyticsManager {

    private static final String TAG = "GIQAnalytics";

    private static AnalyticsManager sInstance;

    private final Context mContext;
    // Activities start their session before the previous one stops, so a session of the app
    // lasts while at least one is open.
    private int mOpenSessions;

    private AnalyticsManager(Context context) {
        mContext = context;
    }

    public static void setup(Context context) {
        sInstance = new AnalyticsManager(context);
    }

    public static AnalyticsManager getInstance() {
        return sInstance;
    }

    public void applicationStart() {
        Log.i(TAG, "application start: " + mContext.getPackageName());
    }

    public synchronized void sessionStart() {
        if (mOpenSessions++ == 0) {
            Log.i(TAG, "session start");
        }
    }

    public synchronized void sessionStop() {
        if (mOpenSessions > 0 && --mOpenSessions == 0) {
            Log.i(TAG, "session stop");
        }
    }

    public void recordEvent(String eventName) {
        Log.i(TAG, "event: " + eventName);
    }
}
