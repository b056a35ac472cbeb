package com.obletix.GroceryIQ.couponing;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.ListsTestSupport;
import com.obletix.GroceryIQ.MainLooperWait;
import com.obletix.GroceryIQ.TestServer;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.mobile.listsharing.ListSyncService;
import com.obletix.stubs.server.ReplacementServer;

import java.io.IOException;
import java.util.concurrent.Callable;

/** Waits for the app's own background threads, and counts rows through the providers. */
final class CouponTestSupport {
    private CouponTestSupport() {
    }

    /**
     * Where StartupService's coupon steps start from: the replacement server, the list-sync context
     * that StartupActivity sets, the product database, and a zip code chosen at the location prompt.
     */
    static ReplacementServer startForZip(GroceryIQApp app, String zip) throws IOException {
        ReplacementServer server = TestServer.start(app);
        ListSyncService.setContext(app);
        ListsTestSupport.installProductDb();
        GroceryIQPreferences prefs = GroceryIQApp.getPreferences();
        prefs.setPreference(ePreferenceId.ASKED_TO_USE_LOCATION, true);
        prefs.setPreference(ePreferenceId.USE_DEVICE_LOCATION, false);
        prefs.setPreference(ePreferenceId.ZIP_LOCATION, zip);
        return server;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        MainLooperWait.until(what, 60000, condition);
    }

    static int count(ContentResolver resolver, Uri uri, String column, String selection, String... args) {
        Cursor c = resolver.query(uri, new String[] {column}, selection, args.length == 0 ? null : args, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
