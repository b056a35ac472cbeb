/*
 * Specialises the recommended-coupons handler for print-at-home coupons. It supplies the two
 * adapters, the search type, and the cursors for regular and clipped items, and it records clip
 * and unclip tracking events. The main list is limited to offers whose type is Standard or
 * StandardAndLoyaltyCard. createAdapterInstance builds the recommended adapter and its cursor
 * first, and only then returns the main adapter. The main adapter gets the header flag false and
 * the recommended one gets it true, so only the recommended block shows a header row.
 */
package com.obletix.GroceryIQ.couponing;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.obletix.GroceryIQ.core.SearchOfferQuery;
import com.obletix.mobile.couponing.OffersProviderOperations;
import com.obletix.mobile.couponing.OffersProviderTableDefs;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.couponing.Offer;

public class PrintableCouponsHandler extends RecommendedCouponsHandler {

    /**
     * The two type tests are joined by OR with no surrounding parentheses, so the string must be
     * wrapped before it is ANDed with any other condition.
     */
    public static final String PRINT_OFFERS_SELECTION = OffersProviderTableDefs.OffersTableDef.QUALIFIED_TYPE + " = " + Offer.OfferType.Standard.type()
              + " OR " + OffersProviderTableDefs.OffersTableDef.QUALIFIED_TYPE + " = " + Offer.OfferType.StandardAndLoyaltyCard.type();

    public PrintableCouponsHandler(CouponGalleryServices couponGallery) {
        super(couponGallery);
    }

    @Override
    protected CouponGalleryAdapter createAdapterInstance() {
        // Must run before the main adapter is built, so that the recommended cursor and adapter
        // exist when the gallery later decides whether to use the composite adapter.
        initializeRecommendedCouponsAdapter();
        return new  PrintableCouponsAdapter(mContext, mCouponsCursor, this, false);
    }

    @Override
    protected RecommendedCouponsAdapter createRecommendedAdapterInstance() {
        return new PrintableCouponsAdapter(mContext, mRecommendedCouponsCursor, this, true);
    }

    @Override
    protected int getCouponSearchType() {
        return SearchOfferQuery.COUPONS_PRINT_AT_HOME;
    }

    @Override
    protected Cursor createRegularItemsCursor() {
        return mCouponGalleryServices.managedQuery(OffersProviderOperations.OpOffersList.CONTENT_URI, AGGREGATE_PROJECTION, getWhereClause(), null, null);
    }

    @Override
    protected Cursor createSelectedItemsCursor() {
        // The clipped-coupons clause is the base selection; in search mode it is narrowed to the
        // offer ids found by the search.
        String whereClause = CLIPPED_COUPONS_WHERE_CLAUSE;

        if (true == isSearchMode()) {
            whereClause = makeSearchWhereClause(whereClause, mSearchOfferIds);
        }

        return mCouponGalleryServices.managedQuery(OffersProviderOperations.OpOffersList.CONTENT_URI, AGGREGATE_PROJECTION, whereClause, null, null);
    }


    @Override
    protected String getNormalWhereClause() {
        return PRINT_OFFERS_SELECTION;
    }

    /**
     * The event name is chosen in priority order. A recommended coupon always wins. Next, any
     * non-empty search term marks it as searched. Only otherwise does couponState decide between
     * clipped and unclipped.
     */
    public void trackCouponToggle(int position, long offerId, int couponState) {
        final int cursorPosition = getCouponIndex(position);
        Log.d(getTag(), "couponIndex for position(" + position + ") is: " + cursorPosition);

        UserActionTracking tracking = UserActionTracking.getInstance(mContext);

        final String id = String.valueOf(offerId);

        final String appId = String.valueOf(1);
        // The extra details are the cursor index and the fixed app id joined by a comma. For
        // example, cursor index 5 gives "5,1".
        String extraDetails = cursorPosition + "," + appId;

        String eventName = null;
        if (true == isRecommendedCoupon(position)) {
            eventName = "CouponGalleryClippedRecommendedCoupon";
        } else if (false == TextUtils.isEmpty(mCouponGalleryServices.getSearchTerm())) {
            eventName = "CouponGalleryClippedSearchedCoupon";
        } else {
            eventName = (couponState == com.obletix.mobile.couponing.Offer.OfferState.Clipped.state()) ? "CouponGalleryClippedCoupon" :
                                                                                   "CouponGalleryUnclippedCoupon";
        }

        tracking.trackEvent(eventName, id, extraDetails);
    }
}
