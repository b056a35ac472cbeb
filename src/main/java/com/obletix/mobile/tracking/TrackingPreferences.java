package com.obletix.mobile.tracking;

/**
 * Central point for names of preferences.
 */
public class TrackingPreferences {

    /**
     * Each value is a fixed key string; keep them distinct so lookups by name stay unambiguous.
     */
    public static final String WEIGHT = "WeightUnit";

    public static final String PRICING = "Pricing";

    public static final String SHOW_HELP = "ResetHiddenHelp";

    public static final String SYNC_INTERVAL = "SyncPollingInterval";

    // Add all the constants related to preferences here

}
