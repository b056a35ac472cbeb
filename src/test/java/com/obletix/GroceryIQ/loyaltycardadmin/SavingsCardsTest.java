/*
 * Tests savings cards against a replacement server started for each test. Screens are built with
 * Robolectric from the intents they start one another with, while direct LoyaltyCardManager calls
 * seed, add, remove and reload cards. setUp signs in a fixed user through the app key store and
 * empties the manager's local cards. Card stores are loaded on demand by each test. Network work
 * posts back to the main looper, so screen tests use waitFor until a screen finishes or an alert
 * shows. What the server holds is proved by clearing the local cards and reloading them.
 */
package com.obletix.GroceryIQ.loyaltycardadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.MainLooperWait;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.StartupService;
import com.obletix.GroceryIQ.TestServer;
import com.obletix.stubs.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Savings cards against the replacement server, signed in as USER. */
@RunWith(RobolectricTestRunner.class)
public class SavingsCardsTest {
    /**
     * Sent to the server as bytes in the reload checks and set as the key store's user id in
     * setUp.
     */
    private static final String USER = "user-17";

    private GroceryIQApp mApp;
    private ReplacementServer mServer;
    private LoyaltyCardManager mManager;
    /**
     * Passed to every manager add and remove call made by this test.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Before
    public void setUp() throws Exception {
        mApp = (GroceryIQApp) RuntimeEnvironment.getApplication();
        mServer = TestServer.start(mApp);
        // The user id is set before the manager is fetched and logged out in tearDown, so it does
        // not carry into the next test.
        GroceryIQApp.getKeyStore().setUserId(USER.getBytes());
        mManager = mApp.getLoyaltyCardManager();
        mManager.clearLoyaltyCards();
        shadowOf(Looper.getMainLooper()).idle();   // the app's own start (service binding) runs
    }

    @After
    public void tearDown() {
        mServer.stop();
        GroceryIQApp.getKeyStore().logout();
    }

    @Test
    public void addsACardFromTheCardListThroughTheStoreChoice() throws Exception {
        // Loads the stores from the server first; the store choice below expects four of them.
        assertTrue(mManager.loadLoyaltyCardStores(null));
        ActivityController<LoyaltyCardAdminActivity> admin = Robolectric.buildActivity(LoyaltyCardAdminActivity.class).setup();
        admin.get().findViewById(R.id.list_add_button).performClick();

        LoyaltyCardSelectStoreActivity select = Robolectric.buildActivity(LoyaltyCardSelectStoreActivity.class,
                shadowOf(admin.get()).getNextStartedActivity()).setup().get();
        ListAdapter stores = select.getListAdapter();
        assertEquals(4, stores.getCount());
        int corner = 0;
        // Steps to Corner Market's position rather than assuming where it sits in the list.
        while (!stores.getItem(corner).toString().equals("Corner Market")) {
            corner++;
        }
        shadowOf(select.getListView()).performItemClick(corner);

        Intent insertIntent = shadowOf(select).getNextStartedActivity();
        // Choosing Corner Market starts the insert screen with that store's id, 1001.
        assertEquals("1001", insertIntent.getStringExtra(LoyaltyCardInsertActivity.LOYALTYCARD_STOREID));
        final LoyaltyCardInsertActivity insert = Robolectric.buildActivity(LoyaltyCardInsertActivity.class, insertIntent).setup().get();
        ((EditText) insert.findViewById(R.id.loyaltycard_number_field)).setText("4400123");
        insert.findViewById(R.id.add_button).performClick();
        // The add goes to the server and its reply is posted to the main looper; the screen
        // finishes only after that, so the test waits.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return insert.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(insert).getResultCode());

        // Pause and resume reload the admin list, which then holds the one card.
        admin.pause().resume();
        assertEquals(1, admin.get().getListAdapter().getCount());
        assertEquals("Corner Market", admin.get().getListAdapter().getItem(0).toString());
        // The server keeps it.
        mManager.clearLoyaltyCards();
        assertTrue(mManager.loadLoyaltyCards(null, USER.getBytes()));
        assertEquals("4400123", mManager.getLoyaltyCardForStoreId("1001").getLCNumber());
    }

    @Test
    public void showsAndDeletesACard() throws Exception {
        addCard("1002", "5512");
        final LoyaltyCardDetailActivity detail = Robolectric.buildActivity(LoyaltyCardDetailActivity.class,
                new Intent(mApp, LoyaltyCardDetailActivity.class).putExtra(LoyaltyCardDetailActivity.STORE_ID, "1002")).setup().get();
        assertEquals("FreshWay Foods", ((TextView) detail.findViewById(R.id.loyaltycard_storename_field)).getText().toString());
        assertEquals("5512", ((TextView) detail.findViewById(R.id.loyaltycard_number_field)).getText().toString());

        // Deleting also goes to the server. After it finishes, both the local list and a fresh
        // reload from the server are empty.
        detail.findViewById(R.id.delete_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return detail.isFinishing();
            }
        });
        assertTrue(mManager.getLoyaltyCardList().isEmpty());
        assertTrue(mManager.loadLoyaltyCards(null, USER.getBytes()));
        assertTrue(mManager.getLoyaltyCardList().isEmpty());
    }

    @Test
    public void startupStepsLoadTheStoresAndTheUsersCards() throws Exception {
        addCard("1003", "77");
        mManager.clearLoyaltyCards();
        // With no active network reported, the two startup threads are run directly on the test
        // thread, and both lists still fill.
        shadowOf((ConnectivityManager) mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        StartupService service = Robolectric.buildService(StartupService.class).create().get();
        Intent bind = new Intent(mApp, StartupService.class);
        service.onBind(bind);

        service.new SavingsCardsStoresThread().run();
        service.new SavingsCardsThread().run();

        assertEquals(4, mManager.getLoyaltyCardStoreList().size());
        assertEquals("77", mManager.getLoyaltyCardForStoreId("1003").getLCNumber());
        // registerReceiver with a null receiver returns the last matching sticky broadcast. A
        // non-null result proves that each load was announced as a sticky broadcast.
        assertNotNull(mApp.registerReceiver(null, new IntentFilter(LoyaltyCardSelectStoreActivity.ACTION_STORE_LIST_LOADED)));
        assertNotNull(mApp.registerReceiver(null, new IntentFilter(LoyaltyCardAdminActivity.ACTION_LOYALTY_CARDS_LOADED)));
        service.onUnbind(bind);
    }

    @Test
    public void aBadCardNumberIsRefused() throws Exception {
        final LoyaltyCardInsertActivity insert = openInsert("1001");
        ((EditText) insert.findViewById(R.id.loyaltycard_number_field)).setText("44-ABC");
        insert.findViewById(R.id.add_button).performClick();
        // The refusal of the non-digit number comes back as an alert with the error message; the
        // screen stays open and no card is stored.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && mApp.getString(R.string.loyaltycard_error_msg).equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
        assertFalse(insert.isFinishing());
        assertNull(mManager.getLoyaltyCardForStoreId("1001"));

        // a number already on another card is refused before it is sent, from the keyboard's Done too
        assertTrue(addCard("1002", "900"));
        EditText number = (EditText) insert.findViewById(R.id.loyaltycard_number_field);
        number.setText("900");
        // Calls onEditorAction with IME_ACTION_DONE to take the keyboard's Done path. The
        // used-number alert is there at once, with no wait.
        insert.onEditorAction(number, EditorInfo.IME_ACTION_DONE, null);
        assertEquals(mApp.getString(R.string.card_used_msg),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void anEmptyCardNumberCannotBeAdded() throws Exception {
        LoyaltyCardInsertActivity insert = openInsert("1001");
        Button add = (Button) insert.findViewById(R.id.add_button);
        EditText number = (EditText) insert.findViewById(R.id.loyaltycard_number_field);
        // Add is disabled while the number field is empty and follows each change of its text.
        assertFalse(add.isEnabled());
        number.setText("12");
        assertTrue(add.isEnabled());
        number.setText("");
        assertFalse(add.isEnabled());
    }

    @Test
    public void theServerChecksCardNumbers() throws Exception {
        // addCard returns false when the server refused. The local card is then missing or keeps
        // its earlier number, as with 901 at store 1001, where 900 stays. Store 133533 accepts the
        // number only with a PIN after a bar. After the user switch, 900 at 1001 is refused as
        // another account's card, yet 900 at 1002 is accepted.
        assertTrue(mManager.loadLoyaltyCardStores(null));
        assertTrue(addCard("1001", "900"));
        assertFalse(addCard("1002", "900"));       // on another card already
        assertFalse(addCard("1002", "90x"));       // not digits
        assertFalse(addCard("133533", "1234"));    // this store asks for a PIN
        assertTrue(addCard("133533", "1234|55"));
        assertFalse(addCard("1001", "901"));       // one card per store
        GroceryIQApp.getKeyStore().setUserId("someone-else".getBytes());
        mManager.clearLoyaltyCards();
        assertFalse(addCard("1001", "900"));       // another account's card at that store
        assertTrue(addCard("1002", "900"));
    }

    @Test
    public void theStoreListsLeaveOutStoresWithACardAndMatchVenueNames() throws Exception {
        // One card at 1001 removes that store from the available list, leaving three of the four.
        // "Corner Market #12" matches the 1001 card despite the suffix. FreshWay Foods is
        // supported but has no card, and Prairie Grocer matches no store.
        addCard("1001", "31");
        assertEquals(4, mManager.getLoyaltyCardStoreList().size());
        assertEquals(3, mManager.getAvailableLoyaltyCardStoreList().size());
        for (LoyaltyCardStore store : mManager.getAvailableLoyaltyCardStoreList()) {
            assertFalse(store.getStoreId().equals("1001"));
        }
        assertEquals("1001", mManager.hasUserAddedCardForStore("Corner Market #12").getStoreId());
        assertNull(mManager.hasUserAddedCardForStore("FreshWay Foods"));
        assertEquals("1002", mManager.isStoreSupported("FreshWay Foods").getStoreId());
        assertNull(mManager.isStoreSupported("Prairie Grocer"));
    }

    @Test
    public void addAndRemoveReportAFailedNetwork() throws Exception {
        addCard("1001", "31");
        // With the server stopped, both calls return false. A refusal differs: addCard shows that
        // addLoyaltyCard still returns true when the server refuses.
        mServer.stop();
        assertFalse(mManager.addLoyaltyCard("1002", "32", mMainHandler, USER.getBytes()));
        assertFalse(mManager.removeLoyaltyCard("1001", mMainHandler, USER.getBytes()));
    }

    /** Adds a card through the manager, as the insert screen does; true when the server kept it. */
    private boolean addCard(String storeId, String number) {
        mManager.loadLoyaltyCardStores(null);
        assertTrue(mManager.addLoyaltyCard(storeId, number, mMainHandler, GroceryIQApp.getKeyStore().getUserId()));
        LoyaltyCard card = mManager.getLoyaltyCardForStoreId(storeId);
        return card != null && card.getLCNumber().equals(number);
    }

    private LoyaltyCardInsertActivity openInsert(String storeId) {
        // Stores are loaded first so the manager already knows the store the insert screen is
        // opened for.
        assertTrue(mManager.loadLoyaltyCardStores(null));
        return Robolectric.buildActivity(LoyaltyCardInsertActivity.class,
                new Intent(mApp, LoyaltyCardInsertActivity.class).putExtra(LoyaltyCardInsertActivity.LOYALTYCARD_STOREID, storeId)).setup().get();
    }

    /** Runs the main looper until the condition holds (the app's network threads post to it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        MainLooperWait.until("the network threads", 10000, condition);
    }
}
