/*
 * Tests the debug activities and About's U-key dump under Robolectric. setUp clears the
 * UserActionTracking singleton by reflection, then creates userdata.db, ua.db and offers.db
 * through the app's own code: a new list, a tracked event and an offers query. The dump tests
 * compare each database byte for byte with its copy in the target folder, named with a leading
 * dot. The purge test checks that one file in the product image cache is deleted.
 */
package com.obletix.GroceryIQ.debug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;

import com.obletix.GroceryIQ.AboutActivity;
import com.obletix.GroceryIQ.ListsTestSupport;
import com.obletix.GroceryIQ.ProductImageCache;
import com.obletix.mobile.couponing.OffersProviderOperations;
import com.obletix.mobile.tracking.UserActionTracking;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * The debug screens started through adb, and About's database dump (U key): the dumps copy userdata.db, ua.db and
 * offers.db to external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {
    /**
     * The database files each dump must copy; assertDumped looks for each copy under this name
     * with a leading dot.
     */
    private static final String[] DATABASES = { "userdata.db", "ua.db", "offers.db" };
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // each test is a fresh app process: the tracking singleton starts anew with this app
        Field instance = UserActionTracking.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the app's three databases, written through the app's own code
        ListsTestSupport.installProductDb();
        ListsTestSupport.addList("Weekly");
        UserActionTracking.getInstance(mApp).trackEvent("AppStarted");
        // Querying the offer categories opens the offers provider, so offers.db is written before
        // any dump runs.
        mApp.getContentResolver().query(OffersProviderOperations.OpOfferCategories.CONTENT_URI, null, null, null, null).close();
    }

    @Test
    public void debugScreenDumpsTheDatabasesAndFinishes() throws Exception {
        // The activity dumps while it is set up and then finishes itself; the copies go to a
        // folder named after the package on external storage.
        assertTrue(Robolectric.buildActivity(DumpDatabasesActivity.class).setup().get().isFinishing());
        assertDumped(new File(Environment.getExternalStorageDirectory(), mApp.getPackageName()));
    }

    @Test
    public void aboutDumpsTheDatabasesOnUWhenItsLogTagIsVerbose() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The dump runs on U only when this tag is loggable at VERBOSE, which is set after the
        // screen is up and before the key is sent.
        ShadowLog.setLoggable("GIQDUMPDBS", Log.VERBOSE);

        about.onKeyDown(KeyEvent.KEYCODE_U, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_U));
        // into the app's own external folder, not the shared one other apps read
        assertDumped(mApp.getExternalFilesDir(null));
        assertFalse(new File(Environment.getExternalStorageDirectory(), mApp.getPackageName()).exists());
    }

    @Test
    public void purgeScreenEmptiesTheProductImageCacheAndFinishes() throws Exception {
        // A file named like a cached product image, created in the cache's private directory so
        // the purge has something to delete.
        File image = new File(mApp.getDir(ProductImageCache.CACHE_DIRECTORY, Context.MODE_PRIVATE), "90_470000000018.jpg");
        assertTrue(image.createNewFile());

        assertTrue(Robolectric.buildActivity(PurgeProductImageCacheActivity.class).setup().get().isFinishing());
        assertFalse(image.exists());
    }

    private void assertDumped(File folder) throws Exception {
        for (String name : DATABASES) {
            File db = mApp.getDatabasePath(name);
            File dump = new File(folder, "." + name);
            // The source must be non-empty, so that two empty files cannot pass, and its copy must
            // match it byte for byte.
            assertTrue(name, db.length() > 0 && dump.exists());
            assertArrayEquals(name, Files.readAllBytes(db.toPath()), Files.readAllBytes(dump.toPath()));
        }
    }
}
