/*
 * Tests the coupon screens against a replacement server whose coupons setUp stores directly
 * through CouponingService.loadCouponsFromNetwork for zip 02139, without the startup service. Each
 * test builds one activity with Robolectric (offer details, e-mail, the first-clip dialog, the
 * interstitial), acts on it through clicks or menu items, runs the main looper, and then checks
 * the offers table, the server's outbox, the latest toast or the next started activity. A coupon
 * counts as clipped when its offer row has cpn_state 1. tearDown stops the server and clears the
 * ad stubs.
 */
package com.obletix.GroceryIQ.couponing;

import static com.obletix.GroceryIQ.couponing.CouponTestSupport.count;
import static com.obletix.GroceryIQ.couponing.CouponTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obletix.GroceryIQ.ListsTestSupport;
import com.obletix.GroceryIQ.FirstClipDialogActivity;
import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.InterstitialViewActivity;
import com.obletix.GroceryIQ.MainTabActivity;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.TestServer;
import com.obletix.GroceryIQ.ads.AdManager;
import com.obletix.mobile.couponing.CouponingService;
import com.obletix.mobile.couponing.OffersProviderOperations.OpOffersList;
import com.obletix.stubs.ads.AdNetwork;
import com.obletix.stubs.server.Coupons;
import com.obletix.stubs.server.ReplacementServer;
import com.obletix.mobile.util.AppInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Offer details, e-mailing clipped coupons, the first-clip dialog and the featured-category interstitial. */
@RunWith(RobolectricTestRunner.class)
public class CouponScreensTest {
    private GroceryIQApp mApp;
    private ContentResolver mResolver;
    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = (GroceryIQApp) RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        mServer = TestServer.start(mApp);
        ListsTestSupport.installProductDb();
        // The load must return a non-null result, so every test starts with the server's coupons
        // already stored.
        assertNotNull(CouponingService.loadCouponsFromNetwork(mApp, "02139", null, "device-1", AppInfo.getInstance()));
    }

    @After
    public void tearDown() {
        mServer.stop();
        AdNetwork.clear();
    }

    /**
     * Maps a server offer id to its provider row _id, which Coupon takes; moveToFirst's result is
     * ignored, so the offer must already be stored.
     */
    private long rowIdOf(int offerId) {
        Cursor c = mResolver.query(OpOffersList.CONTENT_URI, new String[] {"_id"}, "offers.offerid = ?",
                new String[] {String.valueOf(offerId)}, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    private int clipped(int offerId) {
        // Counts the offer's rows with cpn_state 1, so the result is 1 while it is clipped and 0
        // once it is not.
        return count(mResolver, OpOffersList.CONTENT_URI, "_id", "offers.offerid = ? AND offers.cpn_state = 1", String.valueOf(offerId));
    }

    @Test
    public void offerDetailsShowTheOfferAndClipIt() {
        // The offer id goes in as the string 1004 under the CouponId extra.
        Intent intent = new Intent(mApp, OfferDetailsActivity.class).putExtra("CouponId", "1004");
        OfferDetailsActivity details = Robolectric.buildActivity(OfferDetailsActivity.class, intent).setup().get();
        assertEquals("Summit Roasters", ((TextView) details.findViewById(R.id.coupon_details_title)).getText().toString());
        // the sections paint their rounded background
        assertFalse(((ViewGroup) details.findViewById(R.id.detail_layout)).getChildAt(0).willNotDraw());

        details.findViewById(R.id.button_clip).performClick();
        // Idling the main looper runs whatever the click posted before the clip count is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, clipped(1004));
    }

    @Test
    public void emailSendsTheClippedCouponsAndUnclipsThem() throws Exception {
        // Clips 1001 first, so the e-mail screen has a coupon to send.
        new Coupon(rowIdOf(1001), 1001, mApp).clip();
        EmailCouponsActivity email = Robolectric.buildActivity(EmailCouponsActivity.class).setup().get();
        ((EditText) email.findViewById(R.id.target_email_address)).setText("pat@example.com");

        shadowOf(email).clickMenuItem(R.id.button_send_mail);
        // The send finishes asynchronously, so the test polls until the activity is finishing
        // rather than idling the looper once.
        waitFor("the activity to finish", finished(email));

        // One message in the server's outbox whose field at index 1 is offer id 1001, and after
        // the send the coupon is no longer clipped.
        assertEquals(1, Coupons.of(mServer).outbox().size());
        assertEquals("1001", Coupons.of(mServer).outbox().get(0)[1]);
        assertEquals(0, clipped(1001));
    }

    @Test
    public void aFailedSendLeavesTheCouponsClipped() throws Exception {
        new Coupon(rowIdOf(1001), 1001, mApp).clip();
        // With the server stopped before the send, the request fails.
        mServer.stop();
        EmailCouponsActivity email = Robolectric.buildActivity(EmailCouponsActivity.class).setup().get();
        ((EditText) email.findViewById(R.id.target_email_address)).setText("pat@example.com");

        shadowOf(email).clickMenuItem(R.id.button_send_mail);
        // A failed send does not finish the screen, so there is nothing to poll; the test sleeps
        // 1.5 s and then idles the looper so the failure's result runs.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, clipped(1001));
        assertEquals("the user is told, and can send again", "Unable to send email. Please try again.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstClipOpensTheDialogWhoseViewMyCouponsOpensTheCouponsTab() {
        // The first clip starts FirstClipDialogActivity; its intent is captured here and used to
        // build that activity.
        new Coupon(rowIdOf(1003), 1003, mApp).clip();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialogIntent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(FirstClipDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());

        Robolectric.buildActivity(FirstClipDialogActivity.class, dialogIntent).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button is the one the test treats as View My Coupons; pressing it starts
        // MainTabActivity with change_tabs set to 4.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent tabs = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), tabs.getComponent().getClassName());
        assertEquals(4, tabs.getIntExtra("intent.extra.change_tabs", 0));
    }

    @Test
    public void interstitialShowsTheCategorysAdAndReturnsItsIntent() {
        // Registers a 4x4 bitmap with the ad stub as the interstitial for category 3.
        AdNetwork.putInterstitial(3, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        AdManager ads = mApp.getAdManager();
        // A one-element array lets the anonymous listener record the loaded category; -1 means the
        // listener never ran.
        final int[] loaded = {-1};
        ads.createInterstitialView(new RelativeLayout(mApp), 3, new AdManager.InterstitialViewListener() {
            public void onInterstitialViewLoaded(int categoryId) {
                loaded[0] = categoryId;
            }
        });
        // The listener has already fired by the time createInterstitialView returns.
        assertEquals(3, loaded[0]);

        Intent intent = new Intent(mApp, InterstitialViewActivity.class).putExtra("com.obletix.GroceryIQ.CATEGORY_ID", 3);
        InterstitialViewActivity screen = Robolectric.buildActivity(InterstitialViewActivity.class, intent).setup().get();
        ViewGroup container = screen.findViewById(R.id.container);
        // The screen puts exactly one view into its container.
        assertEquals(1, container.getChildCount());

        screen.findViewById(R.id.close_button).performClick();
        assertTrue(screen.isFinishing());
        // Close finishes the screen with RESULT_OK and returns category 3 under the same extra key
        // it was started with.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(3, shadowOf(screen).getResultIntent().getIntExtra("com.obletix.GroceryIQ.CATEGORY_ID", -1));
    }

    /**
     * A waitFor condition that turns true once the activity is finishing.
     */
    private static Callable<Boolean> finished(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }
}
