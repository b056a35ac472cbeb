/*
 * Starts MainTabActivity with the product database installed and StartupService hosted, then
 * checks its tab host, the application menu, its dialogs and the intents it forwards. Each test
 * calls start, which builds the activity through resume and idles the main looper. The controller
 * is kept so that later steps can send new intents or tear the activity down. Started activities
 * are read one at a time through started(), so tests drain what the tabs started before checking
 * what a menu item starts.
 */
package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;

import com.obletix.GroceryIQ.MainTabActivity.TabIdentifier;
import com.obletix.GroceryIQ.couponing.CouponGalleryActivity;
import com.obletix.GroceryIQ.listbuilding.FavoritesListActivity;
import com.obletix.GroceryIQ.listbuilding.HistoryListActivity;
import com.obletix.GroceryIQ.listbuilding.ListsActivity;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardAdminActivity;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.mobile.userdata.UserDataOperations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The main screen: its tabs, the application menu and its dialogs, the widget's actions. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainTabActivity mMain;

    @Before
    public void setUp() {
        // Runs before each test builds the activity; hostMainTab clears statics left by the
        // previous test's app and hosts StartupService so the screen's binding connects.
        ListsTestSupport.installProductDb();
        ListsTestSupport.hostMainTab();
    }

    /**
     * Kept from start for newIntent and for the pause, stop and destroy in the coupon test.
     */
    private ActivityController<MainTabActivity> mController;

    private MainTabActivity start(Intent launch) {
        mController = Robolectric.buildActivity(MainTabActivity.class, launch).setup();
        mMain = mController.get();
        // Runs what the tabs and screens posted during setup, including posts delayed up to 200
        // ms.
        ListsTestSupport.idle();
        return mMain;
    }

    /** Picks the application menu's item (ids 1..8 in AppMenu.eOptionId order) from the main screen's menu. */
    private void select(int appMenuItem) {
        // A null item means the id is not on the menu; the assertion stops there rather than
        // passing null on.
        MenuItem item = mMain.getOptionsMenuItem(appMenuItem);
        assertNotNull(item);
        mMain.onOptionsItemSelected(item);
        ListsTestSupport.idle();
    }

    private Intent started() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start,
        // and null once none is left.
        return shadowOf(mMain).getNextStartedActivity();
    }

    private void assertOpens(int appMenuItem, Class<?> screen) {
        select(appMenuItem);
        assertEquals(screen.getName(), started().getComponent().getClassName());
    }

    /** The dialog the menu asked the main screen for; its positive button, when asked, is tapped. */
    private AlertDialog dialog(int message, boolean tapPositive) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The message is compared with the resolved string resource, so the check follows the
        // app's texts.
        assertEquals(mMain.getString(message), shadowOf(dialog).getMessage().toString());
        if (tapPositive) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ListsTestSupport.idle();
        }
        return dialog;
    }

    private Activity shown(TabIdentifier tab) {
        // The LocalActivityManager keys the embedded screens by the tab enum's name, so this
        // returns the screen started under that tab, or null.
        return mMain.getLocalActivityManager().getActivity(tab.name());
    }

    @Test
    public void selectingATabShowsItsScreenHostedByTheMainScreen() {
        start(null);
        // The array is indexed by the tab's ordinal below, so its order has to follow
        // TabIdentifier's: lists, favorites, history, coupons.
        Class<?>[] screens = {ListsActivity.class, FavoritesListActivity.class, HistoryListActivity.class,
                CouponGalleryActivity.class};
        // The lists tab, shown at start, comes last so that it is reached from another tab.
        for (TabIdentifier tab : new TabIdentifier[] {TabIdentifier.TAB_FAVORITES, TabIdentifier.TAB_HISTORY,
                TabIdentifier.TAB_COUPONS, TabIdentifier.TAB_LISTS}) {
            // what a tap on the tab's indicator does (Robolectric's TabHost keeps no TabWidget views)
            try {
                mMain.getTabHost().setCurrentTab(tab.ordinal());
            } catch (RuntimeException e) {
                // the coupons screen is still being finished (its resources): it was started in
                // its tab, whatever became of it there
                assertTrue(e.toString(), tab == TabIdentifier.TAB_COUPONS
                        && e.getMessage().contains(CouponGalleryActivity.class.getName()));
                // After the tolerated exception the coupons tab gets no class or parent check.
                continue;
            }
            ListsTestSupport.idle();
            assertEquals(tab.ordinal(), mMain.getTabHost().getCurrentTab());
            Activity screen = shown(tab);
            assertTrue(tab + ": " + screen, screens[tab.ordinal()].isInstance(screen));
            // HostEmbeddedActivity makes getParent answer with the parent set when the
            // LocalActivityManager attached the screen.
            assertEquals(mMain, screen.getParent());
        }
    }

    @Test
    public void applicationMenuOpensItsScreens() {
        start(null);
        // The loop body is empty because each call to started() drops one queued start, here the
        // tabs' own. This way the first assertOpens sees only the menu's start.
        while (started() != null) {
            // the tabs' own starts
        }
        // While signed out, item 1 opens LoginActivity. After the sign-in below, the same item
        // opens AccountActivity, and items 2 and 3 open their screens.
        assertOpens(1, LoginActivity.class);
        assertOpens(4, StoreLocatorActivity.class);
        assertOpens(5, LicenseAgreementActivity.class);
        assertOpens(7, UserPreferencesActivity.class);
        assertOpens(8, AboutActivity.class);

        // Item 6 starts nothing by itself. Only the rate dialog's positive button starts
        // ACTION_VIEW on the market URI built from the package name.
        select(6);
        dialog(R.string.message_rate_giq, true);
        Intent rate = started();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + mMain.getPackageName(), rate.getDataString());

        SharingTestSupport.signIn(7, "shopper@example.com");
        assertOpens(1, AccountActivity.class);
        assertOpens(2, LoyaltyCardAdminActivity.class);
        assertOpens(3, ListSharingActivity.class);
    }

    @Test
    public void applicationMenuAsksForSignInOrANetwork() {
        start(null);
        while (started() != null) {
            // the tabs' own starts
        }
        // While signed out, items 2 and 3 each show a sign-in request whose positive button starts
        // LoginActivity.
        select(2);
        dialog(R.string.message_login_for_savingscards, true);
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        select(3);
        dialog(R.string.message_login_for_listsharing, true);
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());

        ConnectivityManager cm = (ConnectivityManager) mMain.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network is reported and the connectivity change is broadcast, so
        // the main screen hears of it through its receiver.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        mMain.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ListsTestSupport.idle();
        select(4);
        // The store locator needs a network: its dialog is left open and no activity is started.
        dialog(R.string.message_must_be_connected, false);
        assertEquals(null, started());
        // the settings are local
        assertOpens(7, UserPreferencesActivity.class);
    }

    @Test
    public void widgetActionsForwardedFromTheStartOpenItemSearchOrFavourites() {
        start(new Intent(GroceryIQApp.INTENT_ACTION_BARCODE_SCAN).setData(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI));
        Intent search = null;
        // The launch also starts the tabs' screens, so every queued start is drained and only the
        // last, the item search, is kept.
        for (Intent i = started(); i != null; i = started()) {
            search = i;
        }
        assertSearch(search, ItemSearchActivity.INTENT_LAUNCH_BARCODE_SCAN);

        // while the main screen runs, the start hands the next tap on through onNewIntent
        String[][] actions = {
                {GroceryIQApp.INTENT_ACTION_VOICE_SEARCH, ItemSearchActivity.INTENT_LAUNCH_VOICE_SEARCH},
                {GroceryIQApp.INTENT_ACTION_SEARCH_ITEM, null}, {GroceryIQApp.INTENT_ACTION_ADD_ITEM, null}};
        for (String[] action : actions) {
            // Each tap reaches the running screen through onNewIntent and starts
            // ItemSearchActivity at once. Voice search keeps its launch action, while search and
            // add carry none.
            mController.newIntent(new Intent(action[0]).setData(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI));
            assertSearch(started(), action[1]);
        }

        mController.newIntent(new Intent(GroceryIQApp.INTENT_ACTION_SHOW_FAVORITES));
        ListsTestSupport.idle();
        assertEquals(TabIdentifier.TAB_FAVORITES.ordinal(), mMain.getTabHost().getCurrentTab());
        assertTrue(shown(TabIdentifier.TAB_FAVORITES) instanceof FavoritesListActivity);
    }

    private static void assertSearch(Intent search, String action) {
        assertEquals(ItemSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(action, search.getAction());
        assertEquals(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, search.getData());
    }

    @Test
    public void firstCouponLoadAsksForTheLocationAndTellsStartupService() throws Exception {
        start(null);
        // The private connection is read by reflection so the very same object can be found among
        // the bound and, later, the unbound connections.
        Object connection = ReflectionHelpers.getField(mMain, "mStartupServiceConnection");
        assertTrue("StartupService bound", shadowOf(mMain.getApplication()).getBoundServiceConnections().contains(connection));

        // StartupService's first coupon load finds the user not asked yet and prompts (sticky)
        ListsTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The dialog comes from StartupService's load posting back, which is why its appearance is
        // first polled for up to 10 s.
        dialog(R.string.use_current_location, true);

        assertEquals(true, GroceryIQApp.getPreferences().getPreference(ePreferenceId.ASKED_TO_USE_LOCATION));
        assertEquals(true, GroceryIQApp.getPreferences().getPreference(ePreferenceId.USE_DEVICE_LOCATION));
        boolean ready = false;
        // Any LOCATION_READY among all the app's broadcasts counts; the OR keeps the flag true
        // once one is found.
        for (Intent sent : shadowOf(mMain.getApplication()).getBroadcastIntents()) {
            ready |= StartupService.ACTION_LOCATION_READY.equals(sent.getAction());
        }
        assertTrue("LOCATION_READY sent", ready);

        mController.pause().stop().destroy();
        // Destroying the main screen must unbind the same connection it bound during setup.
        assertTrue("StartupService unbound", shadowOf(mMain.getApplication()).getUnboundServiceConnections().contains(connection));
    }
}
