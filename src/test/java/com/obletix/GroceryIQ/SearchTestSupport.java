package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.mobile.productsearch.ItemProvider;
import com.obletix.mobile.productsearch.ProductDatabaseInstaller;

import java.util.concurrent.Callable;

/** Installs the product database as StartupActivity's worker does, and waits for background work. */
final class SearchTestSupport {
    private SearchTestSupport() {
    }

    static void installProductDb(Context context) {
        // Lets the app's bound services connect, as they do once the main thread runs.
        shadowOf(Looper.getMainLooper()).idle();
        ProductDatabaseInstaller installer = new ProductDatabaseInstaller(context, R.raw.dbfile_src);
        new GroceryIQPreferences(context).setPreference(ePreferenceId.DATABASE_LOCAL, true);
        installer.setInstallLocation(context.getFilesDir().getAbsolutePath());
        installer.setCopyrightResource(R.raw.copyright);
        assertEquals(ProductDatabaseInstaller.INSTALL_STATUS_SUCCESS, installer.install());
        // The provider keeps its open database across Robolectric's app starts; each start has new files.
        ItemProvider.invalidateDatabase(context);
    }

    /** Idles the main looper until the condition holds (the app's own threads post to it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        MainLooperWait.until("the search threads", 20000, condition);
    }
}
