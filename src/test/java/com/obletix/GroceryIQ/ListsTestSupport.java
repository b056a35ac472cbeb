package com.obletix.GroceryIQ;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.mobile.listsharing.ListSyncService;
import com.obletix.mobile.productsearch.ProductDatabaseInstaller;
import com.obletix.mobile.userdata.UserDataOperations.OpStoresList;
import com.obletix.mobile.userdata.UserDataTableDefs.StoresTableDef;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the list tests share: the product database installed as StartupActivity's worker does,
 * StartupService hosted for MainTabActivity's binding, a list made through the provider.
 */
public final class ListsTestSupport {
    private ListsTestSupport() {
    }

    /** Installs the product database the way StartupActivity's StartupThread does (local install). */
    public static void installProductDb() {
        Context context = RuntimeEnvironment.getApplication();
        ProductDatabaseInstaller installer = new ProductDatabaseInstaller(context, R.raw.dbfile_src);
        if (!installer.isInstalled()) {
            installer.setInstallLocation(context.getFilesDir().getAbsolutePath());
            installer.setCopyrightResource(R.raw.copyright);
            installer.install();
        }
        new GroceryIQPreferences(context).setPreference(ePreferenceId.DATABASE_LOCAL, true);
    }

    /**
     * The host's part for MainTabActivity: StartupService hosted so its bindService connects, and
     * the system context that ActivityThread.startActivityNow (used by the tab host's
     * LocalActivityManager) reads, which a device creates at boot.
     */
    public static void hostMainTab() {
        Application app = RuntimeEnvironment.getApplication();
        newProcess();
        // StartupActivity's step before it starts the main screen
        ListSyncService.setContext(app);
        HostGroceryIQApp.host(app, StartupService.class);
        ((ActivityThread)RuntimeEnvironment.getActivityThread()).getSystemContext();
    }

    /**
     * Robolectric keeps static state from one test's app to the next, where Android would start a
     * new process: drops the shared list of lists (its observer watches the previous app) and the
     * lists' cached counts (list ids start again in each test's database).
     */
    private static void newProcess() {
        GroceryList.ItemCountCache.clear();
        GroceryList.ListItemsOnlyCache.clear();
        for (String field : new String[] { "sApplicationContext", "sListOfLists", "sListOfListsObserver" }) {
            ReflectionHelpers.setStaticField(UserDataManager.class, field, null);
        }
    }

    /** Adds a list through the provider, as EditListDetailActivity does. */
    public static long addList(String name) {
        ContentValues values = new ContentValues();
        values.put(StoresTableDef.QUALIFIED_NAME, name);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(OpStoresList.CONTENT_URI, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** Runs the main looper, including what the screens post with a short delay (checking an item). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    /** Idles the main looper until the condition holds (background threads post back), at most 10 s. */
    public static void waitFor(final java.util.concurrent.Callable<Boolean> condition) throws Exception {
        MainLooperWait.until("the list screens", 10000, () -> {
            idle();
            return condition.call();
        });
    }
}
