/*
 * Checks the offers provider and the offer enums on three offers stored directly with
 * OffersProvider.bulkOfferUpdate: 11 and 13 in Dairy (category 3) expiring tomorrow, and 12 in
 * Beverages (category 6) that expired yesterday. The tests read offer ids back through the
 * provider's full-list and per-category URIs to check removal by CouponingService.removeCoupons
 * and the order of rows, and compare OfferState codes with their ordinals and lookups.
 */
package com.obletix.GroceryIQ.couponing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Looper;

import com.obletix.mobile.couponing.CouponingService;
import com.obletix.mobile.couponing.Offer;
import com.obletix.mobile.couponing.OffersProvider;
import com.obletix.mobile.couponing.OffersProviderOperations.OpOffersList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The rules the coupon jobs rest on: stored offer states, expiry removal, the offers' orders. */
@RunWith(RobolectricTestRunner.class)
public class OfferRulesTest {
    /**
     * One day in milliseconds, 86,400,000, used to put expiry dates on either side of now.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Application mApp;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        mResolver = mApp.getContentResolver();
        mResolver.query(OpOffersList.CONTENT_URI, new String[] {"_id"}, null, null, null).close(); // opens the provider
        long now = System.currentTimeMillis();
        // Slots 2, 1 and 3: the expired Beverages offer has the lowest slot, so it comes first in
        // the full list.
        OffersProvider.bulkOfferUpdate(Arrays.asList(
                offer(11, 3, "Dairy", 2, now + DAY),
                offer(12, 6, "Beverages", 1, now - DAY),
                offer(13, 3, "Dairy", 3, now + DAY)), null, null);
    }

    /**
     * Builds a Standard offer that becomes active 30 days before it expires; offer 11 therefore
     * became active 29 days ago, and offer 12 became active 31 days ago.
     */
    private static Offer offer(int offerId, int categoryId, String category, int slot, long expires) {
        Offer offer = new Offer();
        offer.offerId = offerId;
        offer.type = Offer.OfferType.Standard;
        offer.categoryId = categoryId;
        offer.categoryDescription = category;
        offer.slot = slot;
        offer.expirationDate = new Date(expires);
        offer.activeDate = new Date(expires - 30 * DAY);
        return offer;
    }

    private List<Integer> offerIds(android.net.Uri uri) {
        // Only column 0, the offer id, is read; ids come back in the provider's row order.
        Cursor c = mResolver.query(uri, new String[] {"offers.offerid", "offers.slot"}, null, null, null);
        List<Integer> ids = new ArrayList<Integer>();
        while (c.moveToNext()) {
            ids.add(c.getInt(0));
        }
        c.close();
        return ids;
    }

    @Test
    public void offerStatesAreStoredByTheirCodes() {
        // the clipped state is written as its ordinal (OfferItemRecord), so code and ordinal agree
        assertEquals(Offer.OfferState.Clipped.state(), Offer.OfferState.Clipped.ordinal());
        // Code 5 gives Emailed and the unknown code 9 gives null, while type code 5 gives Unknown
        // instead of null.
        assertEquals(Offer.OfferState.Emailed, Offer.OfferState.lookup(5));
        assertNull(Offer.OfferState.lookup(9));
        assertEquals(Offer.OfferType.Unknown, Offer.OfferType.lookup(5));
    }

    @Test
    public void expiredOnlyRemovalKeepsTheRunningOffersAndFullRemovalTakesAll() {
        // With expiredOnly true, only 12, which expired yesterday, is removed and returned, and 11
        // and 13 stay.
        assertEquals(Arrays.asList(12), idsOf(CouponingService.removeCoupons(mApp, true)));
        assertEquals(Arrays.asList(11, 13), offerIds(OpOffersList.CONTENT_URI));

        // With false, the two remaining offers are removed as well.
        assertEquals(2, CouponingService.removeCoupons(mApp, false).size());
        assertEquals(0, offerIds(OpOffersList.CONTENT_URI).size());
    }

    @Test
    public void offersAreOrderedBySlotAndACategoryComesFirst() {
        // The full list is ordered by slot: 12 (slot 1), 11 (slot 2), 13 (slot 3).
        assertEquals(Arrays.asList(12, 11, 13), offerIds(OpOffersList.CONTENT_URI));
        // Category 3's URI puts its own offers first, 11 then 13 by slot, but still lists 12 from
        // the other category after them.
        assertEquals(Arrays.asList(11, 13, 12), offerIds(ContentUris.withAppendedId(OpOffersList.CATEGORY_CONTENT_URI, 3)));

        // a null projection asks for all the columns
        Cursor c = mResolver.query(ContentUris.withAppendedId(OpOffersList.CATEGORY_CONTENT_URI, 3), null, null, null, null);
        assertTrue(c.moveToFirst());
        // The first row of the category query is offer 11, found by column name because the column
        // order of a null projection is not fixed here.
        assertEquals(11, c.getInt(c.getColumnIndexOrThrow("offerid")));
        c.close();
    }

    /**
     * Collects the offer ids of a removal's result in list order.
     */
    private static List<Integer> idsOf(List<Offer> offers) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Offer offer : offers) {
            ids.add(offer.offerId);
        }
        return ids;
    }
}
