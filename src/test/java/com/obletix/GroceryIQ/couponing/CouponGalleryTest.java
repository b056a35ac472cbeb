/*
 * Runs the coupons tab's galleries against a replacement server. setUp starts the server, installs
 * the product database and loads the coupons for 02139 directly. Each test then builds a
 * CouponGalleryActivity whose parent is a MainTabActivity that was built but not created, with the
 * host's per-tab intent slots filled by reflection. Tests click pods, switch galleries and answer
 * dialogs, then check offer and list rows through content-provider counts. The layout helpers
 * measure the list to a fixed, tall size so that the rows being looked for are attached as child
 * views.
 */
package com.obletix.GroceryIQ.couponing;

import static com.obletix.GroceryIQ.couponing.CouponTestSupport.count;
import static com.obletix.GroceryIQ.couponing.CouponTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obletix.GroceryIQ.ListsTestSupport;
import com.obletix.GroceryIQ.FirstClipDialogActivity;
import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.MainTabActivity;
import com.obletix.GroceryIQ.TestServer;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardManager;
import com.obletix.mobile.couponing.CouponingService;
import com.obletix.mobile.couponing.OffersProviderOperations.OpOffersList;
import com.obletix.mobile.userdata.UserDataOperations.OpItemsList;
import com.obletix.mobile.userdata.UserDataOperations.OpListOffers;
import com.obletix.mobile.userdata.UserDataProvider;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemsTableDef;
import com.obletix.mobile.util.AppInfo;
import com.obletix.stubs.ads.AdNetwork;
import com.obletix.stubs.server.ReplacementServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The coupons tab's galleries, hosted by a MainTabActivity as the tab host does. */
@RunWith(RobolectricTestRunner.class)
public class CouponGalleryTest {
    /**
     * Cast to GroceryIQApp for getLoyaltyCardManager.
     */
    private GroceryIQApp mApp;
    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = (GroceryIQApp) RuntimeEnvironment.getApplication();
        // Stopped in tearDown after each test.
        mServer = TestServer.start(mApp);
        ListsTestSupport.installProductDb();
        // StartupService's coupon step, run directly
        assertNotNull(CouponingService.loadCouponsFromNetwork(mApp, "02139", null, "device-1", AppInfo.getInstance()));
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Drops the offers that the ad test puts in, so that later tests do not see an ad offers
        // gallery.
        AdNetwork.clear();
    }

    /**
     * The tab host's part for its coupons tab (MainTabActivity itself is not started here): an
     * attached MainTabActivity as the gallery's parent, with the per-tab intent slots its onCreate
     * makes.
     */
    static CouponGalleryActivity startGallery(Intent intent) throws Exception {
        // Passes null, so no intent is handed to the coupons tab.
        return startGallery(intent, null);
    }

    /** ... with the intent handed to the coupons tab (MainTabActivity.replaceTabActivity's slot). */
    static CouponGalleryActivity startGallery(Intent intent, Intent tabIntent) throws Exception {
        // The host is only built, so its onCreate never runs, and the slots it would make are
        // filled here instead.
        MainTabActivity host = Robolectric.buildActivity(MainTabActivity.class).get();
        // mTabIntentExtras is private and is read by reflection. Its outer array already exists
        // once the host is built, and each tab's two-entry slot is made below.
        Field slots = MainTabActivity.class.getDeclaredField("mTabIntentExtras");
        slots.setAccessible(true);
        Intent[][] extras = (Intent[][]) slots.get(host);
        for (int i = 0; i < extras.length; i++) {
            extras[i] = new Intent[2];
        }
        // Entry 0 of the coupons tab's slot holds the intent handed to that tab, and null means
        // none.
        extras[MainTabActivity.TabIdentifier.TAB_COUPONS.ordinal()][0] = tabIntent;
        ActivityController<CouponGalleryActivity> controller = Robolectric.buildActivity(CouponGalleryActivity.class, intent);
        // The parent is set before setup so that the gallery already has its host while it is
        // created.
        shadowOf(controller.get()).setParent(host);
        CouponGalleryActivity gallery = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the host forwards the network status it hears to its coupon screens
        gallery.setNetworkAvailable(((GroceryIQApp) gallery.getApplication()).isNetworkAvailable());
        return gallery;
    }

    @Test
    public void clippingAPrintableCouponAddsItToTheListAndOpensTheFirstClipDialog() throws Exception {
        CouponGalleryActivity gallery = startGallery(new Intent());
        ListView list = gallery.getListView();
        // A height of 4000 is tall enough to attach the rows searched below, the first pod and the
        // bakery header.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        OfferPodView pod = null;
        String bakery = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Keeps only the first pod. A row is treated as a header when it has a category_name
            // view, and only the bakery header's summary is kept.
            if (row instanceof OfferPodView && pod == null) {
                pod = (OfferPodView) row;
            } else if (row.findViewById(com.obletix.GroceryIQ.R.id.category_name) != null
                    && "BAKERY".equals(text(row, com.obletix.GroceryIQ.R.id.category_name))) {
                bakery = text(row, com.obletix.GroceryIQ.R.id.category_summary);
            }
        }
        // amounts as shown: whole dollars in the footer, cents in a category's header
        assertEquals("6 coupons, save $6.15", text(gallery.getWindow().getDecorView(), com.obletix.GroceryIQ.R.id.coupons_footer_text));
        assertEquals("1 coupon, save 50¢", bakery);
        assertNotNull("a printable pod is shown", pod);
        // The offer id is read before the click so that the counts below can target that offer.
        long offerId = pod.getOfferId();

        pod.findViewById(com.obletix.GroceryIQ.R.id.offer_primary_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // cpn_state = 1 is the value that the clipped helper counts for a clipped offer.
        assertEquals(1, count(mApp.getContentResolver(), OpOffersList.CONTENT_URI, "_id",
                "offers.offerid = ? AND offers.cpn_state = 1", String.valueOf(offerId)));
        // the coupon's shopping-list item carries the offer
        assertEquals(1, count(mApp.getContentResolver(), OpListOffers.CONTENT_URI, "listoffers.id",
                "listoffers.offerid = ?", String.valueOf(offerId)));
        // The first clip starts FirstClipDialogActivity, which the application shadow records.
        Intent dialog = shadowOf(mApp).getNextStartedActivity();
        assertEquals(FirstClipDialogActivity.class.getName(), dialog.getComponent().getClassName());
    }

    /**
     * Save to card: signed out the sign-in dialog; signed in with a card at store 1001 only, an
     * offer of store 1002 asks for that card, and an offer of stores 1001/1002 goes onto the card
     * (the server's answer) and into the list.
     */
    @Test
    public void addingAnOfferToASavingsCardChecksTheUserAndTheCardsStore() throws Exception {
        // Cards are cleared here and again in finally, so that cards from elsewhere cannot affect
        // the store check.
        LoyaltyCardManager cards = mApp.getLoyaltyCardManager();
        cards.clearLoyaltyCards();
        CouponGalleryActivity gallery = startGallery(new Intent());
        // Passes position 0 with the SAVINGSCARD ordinal as id to switch to the savings-card
        // gallery.
        gallery.onViewSwitcherItemSelected(0, CouponGalleryActivity.GalleryType.SAVINGSCARD.ordinal());
        shadowOf(Looper.getMainLooper()).idle();

        // While signed out, a tap on offer 1005 shows the sign-in error. dialogMessage also
        // dismisses that dialog.
        tap(gallery, 1005);
        assertEquals(mApp.getString(com.obletix.GroceryIQ.R.string.savings_card_err_login), dialogMessage());

        // Setting a user id signs in to the key store, and logout in finally undoes it.
        GroceryIQApp.getKeyStore().setUserId("user-17".getBytes());
        try {
            assertTrue(cards.loadLoyaltyCardStores(null));
            // Adds a card for store 1001 only, with a handler on the main looper passed to the
            // card manager.
            assertTrue(cards.addLoyaltyCard("1001", "4411", new Handler(Looper.getMainLooper()), "user-17".getBytes()));
            // Offer 1009 is for store 1002 only, so the signed-in user has no matching card.
            tap(gallery, 1009);
            // names the store whose card the offer needs
            assertTrue(dialogMessage().contains("FreshWay Foods"));

            // Offer 1005 covers stores 1001 and 1002, so the card for store 1001 qualifies.
            tap(gallery, 1005);
            // the card's answer marks the offer, then the coupon goes into the list
            waitFor("the offer on the card and in the list", new Callable<Boolean>() {
                public Boolean call() {
                    // sc_state = 3 marks the offer as on the card. The wait also requires
                    // item-cache updates to be enabled again before the test moves on.
                    return count(mApp.getContentResolver(), OpOffersList.CONTENT_URI, "_id",
                            "offers.offerid = 1005 AND offers.sc_state = 3") == 1
                            && count(mApp.getContentResolver(), OpListOffers.CONTENT_URI, "listoffers.id",
                                    "listoffers.offerid = 1005") == 1
                            && UserDataProvider.updateItemCacheEnabled();
                }
            });
            // The refused offer 1009 must not have reached the card.
            assertEquals(0, count(mApp.getContentResolver(), OpOffersList.CONTENT_URI, "_id",
                    "offers.offerid = 1009 AND offers.sc_state = 3"));
        } finally {
            // Runs even when an assertion fails, so that the card and the signed-in user do not
            // carry into other tests.
            cards.clearLoyaltyCards();
            GroceryIQApp.getKeyStore().logout();
        }
    }

    /**
     * Clip, unclip and clip again from the printable gallery (the list item goes and comes back,
     * titled summary and brand), then delete a coupon in the clipped gallery through its long-press
     * menu.
     */
    @Test
    public void clippedCouponsAreUnclippedAndDeletedFromTheClippedGallery() throws Exception {
        CouponGalleryActivity gallery = startGallery(new Intent());
        ListView list = gallery.getListView();
        // Clips 1001 and 1004, and each clip adds a list item titled with the coupon's summary and
        // brand.
        pod(list, 1001).findViewById(com.obletix.GroceryIQ.R.id.offer_primary_action).performClick();
        pod(list, 1004).findViewById(com.obletix.GroceryIQ.R.id.offer_primary_action).performClick();
        assertEquals(1, listItems("$2.00 off Summit Roasters", 0));
        // A second click on 1004 unclips it. The offer is no longer counted as clipped, and its
        // list item stays with deleted = 1 rather than being removed.
        pod(list, 1004).findViewById(com.obletix.GroceryIQ.R.id.offer_primary_action).performClick();
        assertEquals(0, clipped(1004));
        assertEquals(1, listItems("$2.00 off Summit Roasters", 1));
        // A third click clips 1004 again, and one item with that title is counted with deleted = 0
        // again.
        pod(list, 1004).findViewById(com.obletix.GroceryIQ.R.id.offer_primary_action).performClick();
        assertEquals(1, listItems("$2.00 off Summit Roasters", 0));
        // the clip that revived the list item lets the item cache follow the lists again
        assertTrue(UserDataProvider.updateItemCacheEnabled());

        gallery.onViewSwitcherItemSelected(0, CouponGalleryActivity.GalleryType.CLIPPED.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        // The clipped gallery shows both offers that are still clipped.
        assertEquals(2, rows(list).size());
        // The order of the two rows is not assumed, so the row for offer 1001 is picked by its id.
        View row = rows(list).get(0).getOfferId() == 1001 ? rows(list).get(0) : rows(list).get(1);
        // Opens the long-press menu, and entry 0 of that menu deletes the coupon.
        assertTrue(list.showContextMenuForChild(row));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        // Deleting 1001 unclips it, keeps 1004 clipped, marks 1001's list item deleted and removes
        // its row from the gallery.
        assertEquals(0, clipped(1001));
        assertEquals(1, clipped(1004));
        assertEquals(1, listItems("$0.75 off Meadowvale", 1));
        assertEquals(1, rows(list).size());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Counts rows for the offer with cpn_state = 1, which is 0 or 1 in these tests.
     */
    private int clipped(long offerId) {
        return count(mApp.getContentResolver(), OpOffersList.CONTENT_URI, "_id",
                "offers.offerid = ? AND offers.cpn_state = 1", String.valueOf(offerId));
    }

    /** Rows of the list items titled so with that deleted flag (the shopping list shows deleted = 0). */
    private int listItems(String title, int deleted) {
        // Matches on display title and deleted flag, both passed as bound selection arguments.
        return count(mApp.getContentResolver(), OpItemsList.CONTENT_URI, ListItemsTableDef.QUALIFIED_ROWID,
                ListItemsTableDef.QUALIFIED_DISPLAYTITLE + " = ? AND " + ListItemsTableDef.QUALIFIED_DELETED + " = ?",
                title, String.valueOf(deleted));
    }

    /** The clipped gallery's coupon rows, laid out as the screen shows them. */
    private static java.util.List<ClippedOfferView> rows(ListView list) {
        // Lays the list out first, because a ListView creates child rows only during layout.
        layout(list);
        java.util.List<ClippedOfferView> rows = new java.util.ArrayList<ClippedOfferView>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof ClippedOfferView) {
                rows.add((ClippedOfferView) list.getChildAt(i));
            }
        }
        return rows;
    }

    private static void layout(ListView list) {
        // A measure of exactly 480 by 8000 pixels lets even the longer galleries attach their rows
        // as children for getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
    }

    /** The gallery's pod of an offer, laid out as the screen shows it. */
    static OfferPodView pod(ListView list, long offerId) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof OfferPodView && ((OfferPodView) child).getOfferId() == offerId) {
                return (OfferPodView) child;
            }
        }
        // Fails when no attached child shows the offer.
        throw new AssertionError("no pod for offer " + offerId);
    }

    /** A tap on the offer's pod in the gallery's list. */
    static void tap(CouponGalleryActivity gallery, long offerId) {
        ListView list = gallery.getListView();
        OfferPodView pod = pod(list, offerId);
        // Maps the pod to its adapter position, which performItemClick needs together with that
        // position's item id.
        int position = list.getPositionForView(pod);
        list.performItemClick(pod, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog must still be showing. Because the dialog is dismissed below, a later call
        // fails if no new dialog has appeared. String.valueOf turns a null message into "null".
        assertTrue(dialog.isShowing());
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.dismiss();
        return message;
    }

    @Test
    public void theAdOffersViewBecomesAGalleryWhenTheAdNetworkHasOne() throws Exception {
        // A 4 by 4 bitmap is enough to give the ad network an offer, which makes the OFFERS
        // gallery supported.
        AdNetwork.putOffers(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        CouponGalleryActivity gallery = startGallery(new Intent());
        CouponGalleryViewSwitcherAdapter galleries = (CouponGalleryViewSwitcherAdapter) gallery.getActionBarInfo().navigationListAdapter;
        assertTrue(galleries.isGalleryTypeSupported(CouponGalleryActivity.GalleryType.OFFERS));

        // Selecting OFFERS shows the hidden offer container and hides the coupon list.
        gallery.onViewSwitcherItemSelected(0, CouponGalleryActivity.GalleryType.OFFERS.ordinal());
        assertEquals(View.VISIBLE, gallery.findViewById(com.obletix.GroceryIQ.R.id.hidden_offer_container).getVisibility());
        assertEquals(View.GONE, gallery.getListView().getVisibility());
    }
}
