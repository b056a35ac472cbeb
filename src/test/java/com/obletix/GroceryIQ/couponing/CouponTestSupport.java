package com.obletix.GroceryIQ.couponing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.ListsTestSupport;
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
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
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
