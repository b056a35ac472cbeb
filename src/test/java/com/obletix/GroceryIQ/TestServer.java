package com.obletix.GroceryIQ;

import android.content.Context;

import com.obletix.GroceryIQ.preferences.GroceryIQDevServerPreference;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.stubs.server.ReplacementServer;

import java.io.IOException;

/**
 * Starts the replacement server on loopback and points the app at it through its own settings:
 * the dev-server preferences, each applied by the settings screen's GroceryIQDevServerPreference.
 * The venue search of the store locator, which has no setting, gets its address field set.
 */
public final class TestServer {
    private TestServer() {
    }

    public static ReplacementServer start(Context context) throws IOException {
        ReplacementServer server = ReplacementServer.start();
        GroceryIQPreferences prefs = new GroceryIQPreferences(context);
        prefs.setPreference(ePreferenceId.USE_DEV_SERVERS, true);
        set(context, prefs, ePreferenceId.CLIP_URL, server.baseUrl());
        set(context, prefs, ePreferenceId.CLIP_CONTEXT, "clip/");
        set(context, prefs, ePreferenceId.COUPONWEB_URL, server.baseUrl());
        set(context, prefs, ePreferenceId.COUPONWEB_CONTEXT, "couponweb/");
        // the venue search has no setting of its own: its address field is pointed here
        FoursquareStores.FOURSQ_VENUES_URL = server.baseUrl() + "v2/venues/search";
        return server;
    }

    /** Stores a dev-server setting and applies it as the settings screen does when it is edited. */
    public static void set(Context context, GroceryIQPreferences prefs, ePreferenceId id, String value) {
        GroceryIQDevServerPreference preference = new GroceryIQDevServerPreference(context, null);
        preference.setKey(id.name());
        if (preference.onPreferenceChange(preference, value)) {
            prefs.setPreference(id, value);
        }
    }
}
