package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.mobile.productsearch.ProductDatabaseInstaller;
import com.obletix.mobile.userdata.ItemCache;
import com.obletix.mobile.userdata.UserDataOperations.OpCurrentListItemSearch;
import com.obletix.mobile.userdata.UserDataOperations.OpFavoritesListItemSearch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Behind the licence gate: the parts StartupActivity's worker calls, in its order (install the
 * product database on internal storage, load the item cache, create the starter list).
 */
@RunWith(RobolectricTestRunner.class)
public class StartupWorkerTest {

    private GroceryIQApp mApp;
    private String mFilesDir;
    private ProductDatabaseInstaller mInstaller;

    @Before
    public void setUp() {
        mApp = (GroceryIQApp) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        mFilesDir = mApp.getFilesDir().getAbsolutePath();
        // The device has 400 MB free in the app's files directory.
        ShadowStatFs.registerStats(mFilesDir, 100000, 100000, 100000);
        mInstaller = new ProductDatabaseInstaller(mApp, R.raw.dbfile_src);
    }

    /** What the worker does on a fresh install, up to the starter list. */
    private int install() {
        assertFalse(mInstaller.isInstalled());
        assertTrue(mInstaller.isStorageAvailable(mFilesDir));
        new GroceryIQPreferences(mApp).setPreference(ePreferenceId.DATABASE_LOCAL, true);
        mInstaller.setInstallLocation(mFilesDir);
        mInstaller.setCopyrightResource(R.raw.copyright);
        return mInstaller.install();
    }

    @Test
    public void freshInstallCreatesTheStarterList() {
        assertEquals(ProductDatabaseInstaller.INSTALL_STATUS_SUCCESS, install());
        ItemCache itemCache = ItemCache.getInstance(mApp);
        itemCache.initializeList(OpCurrentListItemSearch.CONTENT_URI);
        itemCache.initializeList(OpFavoritesListItemSearch.CONTENT_URI);
        new StarterList(mApp).create();

        Cursor c = mApp.getContentResolver().query(OpCurrentListItemSearch.CONTENT_URI,
                new String[] { "COUNT()" }, null, null, null);
        c.moveToFirst();
        assertEquals(mApp.getResources().getIntArray(R.array.starter_list_items).length, c.getInt(0));
        c.close();
        assertEquals(Boolean.TRUE, GroceryIQApp.getPreferences().getPreference(ePreferenceId.STARTER_LIST_CREATED));
    }

    @Test
    public void upgradeOnlyWhenTheShippedVersionIsNewer() {
        install();
        int shipped = mApp.getResources().getInteger(R.integer.product_db_version);

        // The installed database is the shipped one: no upgrade, still installed.
        assertFalse(mInstaller.isUpgradeRequired(shipped));
        assertTrue(mInstaller.isInstalled());
        assertEquals(ProductDatabaseInstaller.INSTALL_STATUS_ALREADY_INSTALLED, mInstaller.install());

        // A newer shipped version: the install is undone and extracted again.
        assertTrue(mInstaller.isUpgradeRequired(shipped + 1));
        assertFalse(mInstaller.isInstalled());
        assertEquals(ProductDatabaseInstaller.INSTALL_STATUS_PRODUCT_DB_UPGRADED, mInstaller.upgrade());
        assertFalse(mInstaller.isUpgradeRequired(shipped));
    }
}
