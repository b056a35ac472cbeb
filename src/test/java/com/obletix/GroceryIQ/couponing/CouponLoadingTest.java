/*
 * Drives StartupService's coupon loading end to end under Robolectric. Each test starts a
 * replacement server with zip 02139 stored as the chosen location, binds the service through
 * HostGroceryIQApp.host, then polls the offers, offer-to-item, search and featured-program tables
 * through the content providers until the expected row counts appear. The server's TargetedOffers
 * operation can be swapped for a wrapper that fails once or counts calls, so tests can check the
 * retry and that only one load happens. The service kept in mService is unbound in tearDown, and
 * only after that is the server stopped.
 */
package com.obletix.GroceryIQ.couponing;

import static com.obletix.GroceryIQ.couponing.CouponTestSupport.count;
import static com.obletix.GroceryIQ.couponing.CouponTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.HostGroceryIQApp;
import com.obletix.GroceryIQ.StartupService;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.mobile.couponing.OffersProviderOperations.OpFeaturedPrograms;
import com.obletix.mobile.couponing.OffersProviderOperations.OpOffersList;
import com.obletix.mobile.userdata.UserDataOperations.OpItemsList;
import com.obletix.mobile.userdata.UserDataOperations.OpOffersForListItems;
import com.obletix.mobile.userdata.UserDataTableDefs.OffersForListItemsTableDef;
import com.obletix.stubs.server.Coupons;
import com.obletix.stubs.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** StartupService's coupon steps against the replacement server, as the bound service runs them. */
@RunWith(RobolectricTestRunner.class)
public class CouponLoadingTest {
    private GroceryIQApp mApp;
    private ReplacementServer mServer;
    private ContentResolver mResolver;
    /**
     * The run that tearDown unbinds; a run bound but not stored here, like the earlier run in the
     * third test, must be unbound by the test itself.
     */
    private StartupService mService;

    @Before
    public void setUp() throws Exception {
        mApp = (GroceryIQApp) RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        // Stores 02139 as the zip with device location off and the location prompt marked as
        // answered, before any test binds the service.
        mServer = CouponTestSupport.startForZip(mApp, "02139");
    }

    @After
    public void tearDown() {
        // the host's unbind (MainTabActivity unbinds when it finishes): the machine stops its retries
        if (mService != null) {
            mService.onUnbind(new Intent(mApp, StartupService.class));
        }
        // The server is stopped last, after the service has been told to stop.
        mServer.stop();
    }

    @Test
    public void loadsTheZipCodesCouponsMatchesThemToListItemsAndStoresFeaturedPrograms() throws Exception {
        ContentValues item = new ContentValues();
        item.put("brand", "Meadowvale");
        item.put("name", "Milk");
        item.put("displaytitle", "Milk");
        item.put("categoryid", 3);
        // The insert returns the new row's URI; its last path segment is the item id used below to
        // filter the matches.
        final long itemId = Long.parseLong(mResolver.insert(OpItemsList.CONTENT_URI, item).getLastPathSegment());

        // Binds the service as the host app would, which starts its startup steps; the returned
        // instance is kept so tearDown can unbind it.
        mService = HostGroceryIQApp.host(mApp, StartupService.class);

        // zip 0xxxx: the offers valid everywhere and in region 0 (8 of the server's 10)
        waitFor("offers", rows(OpOffersList.CONTENT_URI, "_id", null, 8));
        // The same 8 offers must each also carry a search id, so this wait passes only once none
        // of them has a null searchid.
        waitFor("search rows", rows(OpOffersList.CONTENT_URI, "_id", "offers.searchid IS NOT NULL", 8));
        // Of the 8 offers, 2 are expected to be matched to the Meadowvale item, counted by joined
        // row id and filtered on that item's id.
        waitFor("offers matched to the Meadowvale item",
                rows(OpOffersForListItems.CONTENT_URI, OffersForListItemsTableDef.QUALIFIED_ROWID,
                        OffersForListItemsTableDef.QUALIFIED_LISTITEMID + " = " + itemId, 2));
        waitFor("featured programs", rows(OpFeaturedPrograms.CONTENT_URI, "_id", null, 2));
    }

    @Test
    public void retriesTheCouponLoadAfterAServerError() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        final Coupons coupons = Coupons.of(mServer);
        mServer.operation("TargetedOffers", new ReplacementServer.Operation() {
            public ReplacementServer.Reply handle(Map<String, String> form) {
                // incrementAndGet returns 1 only on the first call, so exactly one failure is
                // injected and later calls get the normal coupon reply for the form's zip, lat and
                // lon.
                if (calls.incrementAndGet() == 1) {
                    throw new IllegalStateException("down");
                }
                return coupons.targetedOffers(form.get("zipcode"), form.get("lat"), form.get("lon"));
            }
        });

        mService = HostGroceryIQApp.host(mApp, StartupService.class);

        waitFor("offers after the retry", rows(OpOffersList.CONTENT_URI, "_id", null, 8));
        // 2 calls means the failed one plus one retry that stored all 8 offers; another request
        // after the success would make it 3.
        assertEquals(2, calls.get());
    }

    /**
     * A run that was unbound (its screen finished) while it waited for the location answer keeps
     * its receiver; the answer given to the next run must load the coupons once, not once per run.
     */
    @Test
    public void anUnboundRunsLateEventDoesNotMoveTheNextRun() throws Exception {
        final AtomicInteger calls = countTargetedOffers();
        // With the prompt not yet answered, the run stops at the location prompt.
        GroceryIQApp.getPreferences().setPreference(ePreferenceId.ASKED_TO_USE_LOCATION, false);
        Intent bind = new Intent(mApp, StartupService.class);
        // The earlier run is held only in this local, so tearDown never unbinds it; it is unbound
        // here while it still waits for the answer.
        StartupService earlier = HostGroceryIQApp.host(mApp, StartupService.class);
        waitFor("the earlier run's location prompt", prompted());
        earlier.onUnbind(bind);
        // The prompt is a sticky broadcast; removing it means the next prompted() check can only
        // see a prompt posted by the new run.
        mApp.removeStickyBroadcast(new Intent(StartupService.ACTION_PROMPT_LOCATION));

        mService = HostGroceryIQApp.host(mApp, StartupService.class);
        waitFor("the location prompt", prompted());
        // the answer, passed on as MainTabActivity does
        GroceryIQApp.getPreferences().setPreference(ePreferenceId.ASKED_TO_USE_LOCATION, true);
        mApp.removeStickyBroadcast(new Intent(StartupService.ACTION_PROMPT_LOCATION));
        // Both runs' receivers can get this one broadcast, since the unbound earlier run kept its
        // receiver.
        mApp.sendBroadcast(new Intent(StartupService.ACTION_LOCATION_READY));

        waitFor("featured programs", rows(OpFeaturedPrograms.CONTENT_URI, "_id", null, 2));
        // 8 offers, not doubled, and a single TargetedOffers call show that the earlier run did
        // not load the coupons as well.
        assertEquals(8, count(mResolver, OpOffersList.CONTENT_URI, "_id", null));
        assertEquals(1, calls.get());
    }

    private Callable<Boolean> prompted() {
        return new Callable<Boolean>() {
            public Boolean call() {
                // registerReceiver with a null receiver returns the current sticky intent for the
                // filter, or null if there is none, so this tells whether a prompt is posted
                // without registering anything.
                return mApp.registerReceiver(null, new IntentFilter(StartupService.ACTION_PROMPT_LOCATION)) != null;
            }
        };
    }

    /**
     * Replaces TargetedOffers with an operation that counts each request and otherwise answers
     * like the default coupon reply; the caller reads the counter after the run.
     */
    private AtomicInteger countTargetedOffers() {
        final AtomicInteger calls = new AtomicInteger();
        final Coupons coupons = Coupons.of(mServer);
        mServer.operation("TargetedOffers", new ReplacementServer.Operation() {
            public ReplacementServer.Reply handle(Map<String, String> form) {
                calls.incrementAndGet();
                return coupons.targetedOffers(form.get("zipcode"), form.get("lat"), form.get("lon"));
            }
        });
        return calls;
    }

    /**
     * Builds a waitFor condition that turns true once the query returns exactly the expected
     * count; a count above it never satisfies the wait.
     */
    private Callable<Boolean> rows(final Uri uri, final String column, final String selection, final int expected) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return count(mResolver, uri, column, selection) == expected;
            }
        };
    }
}
