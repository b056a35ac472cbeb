package com.obletix.GroceryIQ.couponing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.mobile.productsearch.ProductDatabaseInstaller;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Waits for the app's own background threads, and counts rows through the providers. */
final class CouponTestSupport {
    private CouponTestSupport() {
    }

    /** Installs the product database the way StartupActivity's StartupThread does (local install). */
    static void installProductDb() {
        Context context = RuntimeEnvironment.getApplication();
        ProductDatabaseInstaller installer = new ProductDatabaseInstaller(context, R.raw.dbfile_src);
        if (!installer.isInstalled()) {
            installer.setInstallLocation(context.getFilesDir().getAbsolutePath());
            installer.setCopyrightResource(R.raw.copyright);
            installer.install();
        }
        new GroceryIQPreferences(context).setPreference(ePreferenceId.DATABASE_LOCAL, true);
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
