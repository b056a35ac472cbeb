/*
 * Adds a block of recommended coupons above the regular coupon gallery. It queries the user-data
 * provider for the offer ids of list-item offers whose coupon state is Normal, caches them as a
 * comma-separated string, and fetches those offers from the offers provider. That cursor feeds a
 * recommended adapter created by the subclass. When that cursor has rows and the block is enabled,
 * setGalleryListAdapter stacks the recommended adapter and the main adapter in a
 * CompositeBaseAdapter. The position helpers here then add or subtract the recommended adapter's
 * count to move between list positions and each adapter's own positions. The recommended cursor,
 * its observer and its adapter are torn down in releaseCursors and releaseAdapters.
 */
package com.obletix.GroceryIQ.couponing;

import android.database.Cursor;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.obletix.GroceryIQ.core.CompositeBaseAdapter;
import com.obletix.mobile.couponing.Offer;
import com.obletix.mobile.couponing.OffersProviderOperations;
import com.obletix.mobile.couponing.OffersProviderTableDefs;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataTableDefs;

public abstract class RecommendedCouponsHandler extends CouponGalleryHandler {

    /**
     * This is the DISTINCT offer-id column, the first entry of RECOMMENDED_OFFERS_PROJECTION.
     */
    private static final int RECOMMENDED_OFFERS_OFFERID_COLUMN_INDEX = 0;

    private static final String COUPON_SORT_ORDER = OffersProviderTableDefs.OffersTableDef.QUALIFIED_CATEGORYID + ", " +
            OffersProviderTableDefs.OffersTableDef.QUALIFIED_BRAND;

    /**
     * The DISTINCT prefix collapses repeated offer id and state pairs, so an offer linked to
     * several list items is listed once.
     */
    private static final String[] RECOMMENDED_OFFERS_PROJECTION =
        new String[] { "DISTINCT " + UserDataTableDefs.OffersForListItemsTableDef.QUALIFIED_OFFERID,
            UserDataTableDefs.OffersForListItemsTableDef.QUALIFIED_CPN_STATE };

    private CompositeBaseAdapter mCompositeAdapter = null;
    protected RecommendedCouponsAdapter mRecommendedCouponsAdapter = null;
    protected Cursor mRecommendedCouponsCursor = null;
    /**
     * This is a cached comma-separated id list; null means it is rebuilt on the next cursor
     * creation.
     */
    private String mRecommendedOfferIds = null;
    private CouponGalleryHandler.CouponDataSetObserver mRecommendedCouponsDataSetObserver = null;
    private boolean mShowRecommendedOffers = true;


    public RecommendedCouponsHandler(CouponGalleryServices couponGallery) {
        super(couponGallery);

    }

    /**
     * Bridge the provider Offers Category with the List Position. Since we are using a
     * Composite Adapter we need to check if the Adapter is the recommended Coupons
     * Adapter and call getAdapterPositionForHeader.
     *
     * @param title The category title to look up.
     *
     * @return The associated List Position for the category title.
     */
    public int getListPositionForCategory(String title) {
        // Returns -1 when neither adapter knows the title, and also when the list is composite but
        // there is no recommended adapter.
        int listPosition = -1;

        final ListAdapter listAdapter = mCouponGalleryServices.getListAdapter();
        if (listAdapter instanceof CompositeBaseAdapter) {
            if (mRecommendedCouponsAdapter != null) {
                int relativePosition = -1;
                int absolutePosition = mRecommendedCouponsAdapter.getAdapterPositionForHeader(title);
                // A recommended-adapter match is already a list position, because that adapter
                // comes first in the composite.
                if (relativePosition != absolutePosition) {
                    listPosition = absolutePosition;
                } else {
                    absolutePosition = (mCouponsAdapter == null) ? relativePosition :
                        mCouponsAdapter.getAdapterPositionForHeader(title);
                    if (relativePosition != absolutePosition) {
                        // A main-adapter position is shifted past the recommended block. For
                        // example, main position 4 after a recommended count of 6 gives list
                        // position 10.
                        listPosition = absolutePosition + mRecommendedCouponsAdapter.getCount();
                    }
                }
            }
        } else {
            listPosition = super.getListPositionForCategory(title);
        }

        return listPosition;
    }

    public int getListPositionForOffer(String offerId) {
        int listPosition = super.getListPositionForOffer(offerId);
        final ListAdapter listAdapter = mCouponGalleryServices.getListAdapter();
        if (listAdapter instanceof CompositeBaseAdapter) {
            // In composite mode the main adapter follows the recommended one, so its count is
            // added; this requires the recommended adapter to be non-null.
            listPosition += mRecommendedCouponsAdapter.getCount();
        }

        return listPosition;
    }


    /**
     * This activity is going dormant.
     */
    protected void dormant() {
        super.dormant();

        // So it will be re-calculated on next use.
        mRecommendedOfferIds = null;
    }

    public void onImageLoaded()
    {
        // The recommended cursor is requeried before the superclass refreshes its own views.
        if (null != mRecommendedCouponsCursor) {
            mRecommendedCouponsCursor.requery();
        }
        super.onImageLoaded();
    }

    /**
     * Refresh the gallery.
     */
    protected void refreshGallery() {
        // The adapter is created lazily. The new recommended cursor is then handed to it before
        // super.refreshGallery runs.
        if(null == mRecommendedCouponsAdapter)
            initializeRecommendedCouponsAdapter();

        refreshRecommendedCouponsCursor();
        mRecommendedCouponsAdapter.changeCursor(mRecommendedCouponsCursor);

        super.refreshGallery();
    }

    /**
     * Release Adapters for the Coupon Gallery.
     */
    public void releaseAdapters() {
        // The observer is unregistered only when both it and the cursor still exist; otherwise the
        // field is left as it is.
        mRecommendedCouponsAdapter = null;

        if ((null != mRecommendedCouponsDataSetObserver) &&
                (null != mRecommendedCouponsCursor))
        {
            mRecommendedCouponsCursor.unregisterDataSetObserver(mRecommendedCouponsDataSetObserver);
            mRecommendedCouponsDataSetObserver = null;
        }

        super.releaseAdapters();
    }

    /**
     * Release Cursors for the Coupon Gallery.
     */
    public void releaseCursors() {
        super.releaseCursors();

        if(null != mRecommendedCouponsCursor) {
            // The cursor is taken out of the activity's management before it is closed here.
            mCouponGalleryServices.stopManagingCursor(mRecommendedCouponsCursor);
            mRecommendedCouponsCursor.close();
        }
        mRecommendedCouponsCursor = null;
    }

    protected void searchForCoupons(String searchWords) {
        // Dropping the observer makes the next refreshRecommendedCouponsCursor create a new
        // observer instead of unregistering this one.
        mRecommendedCouponsDataSetObserver = null;

        if (null != mCompositeAdapter) {
            // The recommended adapter is removed from the composite before the search runs.
            mCompositeAdapter.removeAdapter(mRecommendedCouponsAdapter);
        }

        super.searchForCoupons(searchWords);
    }

    protected void setGalleryListAdapter(BaseAdapter adapter) {
        if (null == adapter) {
           mCouponGalleryServices.setListAdapter(null);
        } else {
            if (null != mCompositeAdapter) {
                // The composite is emptied each time so that the adapters below are never added
                // twice.
                mCompositeAdapter.clear();
            }

            // The composite is used only when the recommended cursor has at least one row and the
            // block is enabled. In that branch the adapter argument is not used and
            // mCouponsAdapter is added instead.
            if ((null != mRecommendedCouponsCursor) &&
                (0 < mRecommendedCouponsCursor.getCount()) && mShowRecommendedOffers) {
                if (null == mCompositeAdapter) {
                    mCompositeAdapter = new CompositeBaseAdapter();
                }

                mCompositeAdapter.addAdapter(mRecommendedCouponsAdapter);
                mCompositeAdapter.addAdapter(mCouponsAdapter);

                super.setGalleryListAdapter(mCompositeAdapter);
            } else {
                super.setGalleryListAdapter(adapter);
            }
        }
    }

    public void setShowRecommendedOffers(boolean showRecommendedOffers) {
        if (showRecommendedOffers != mShowRecommendedOffers) {
            mShowRecommendedOffers = showRecommendedOffers;
            refreshGallery();
        }
    }

    /**
     * Builds the ids as "a, b, c" from a cursor positioned before its first row. For example, ids
     * 12 and 34 first build "12, 34, ", and the last two characters are then cut. An empty cursor
     * yields "".
     */
    private String buildOfferIdList(Cursor cursor) {
        String offerIdList = null;
        StringBuilder offerIds = new StringBuilder();

        if (0 < cursor.getCount()) {
            while (cursor.moveToNext()) {
                offerIds.append(String.format("%s, ", cursor.getString(RECOMMENDED_OFFERS_OFFERID_COLUMN_INDEX)));
            }
            int length = offerIds.length();
            offerIds.setLength(length - 2);
        }

        offerIdList = offerIds.toString();

        return offerIdList;
    }

    /**
     * With a composite, this returns the child adapter that owns the position; otherwise it
     * returns the list adapter itself, which may be null.
     */
    protected CouponGalleryAdapter getAdapterForListPosition(int listPosition) {
        CouponGalleryAdapter adapter = null;
        final ListAdapter listAdapter = mCouponGalleryServices.getListAdapter();
        if (listAdapter instanceof CompositeBaseAdapter) {
            adapter = (CouponGalleryAdapter)((CompositeBaseAdapter)listAdapter).
                    getAdapterFromListPosition(listPosition);
        } else {
            adapter = (CouponGalleryAdapter)listAdapter;
        }

        return adapter;
    }

    /**
     * Without a composite, list positions and adapter positions are the same.
     */
    protected int getAdapterPositionForListPosition(BaseAdapter adapter, int listPosition) {
        int adapterPosition = -1;
        final ListAdapter listAdapter = mCouponGalleryServices.getListAdapter();
        if (listAdapter instanceof CompositeBaseAdapter) {
            adapterPosition =
                (((CompositeBaseAdapter)listAdapter).getAdapterPositionFromListPosition(adapter, listPosition));
        } else {
            adapterPosition = listPosition;
        }

        return adapterPosition;
    }

    public int getCouponIndex(int position) {
        BaseAdapter adapter = null;
        int couponIndex = -1;

        if (null != mCompositeAdapter) {
            adapter = (BaseAdapter)mCompositeAdapter.getAdapterFromListPosition(position);
        }

        // With no composite, or no child owning the position, the main adapter maps the position
        // directly.
        if (null == adapter) {
            couponIndex = mCouponsAdapter.getCursorPositionFromListPosition(position);
        } else if (adapter.equals(mRecommendedCouponsAdapter)) {
            // The recommended adapter itself subtracts its header row.
            couponIndex = mRecommendedCouponsAdapter.getCursorPositionFromListPosition(position);
        } else {
            int recomCouponsOffset = 0;
            int adapterPosition = position;

            if (true == mCompositeAdapter.containsAdapter(mRecommendedCouponsAdapter)) {
                // The recommended count includes its header row. For example, with 5 recommended
                // rows the count is 6, so list position 8 becomes main position 2.
                recomCouponsOffset = mRecommendedCouponsAdapter.getCount();
                adapterPosition -= recomCouponsOffset;
            }

            couponIndex = mCouponsAdapter.getCursorPositionFromListPosition(adapterPosition);

            if (true == mCompositeAdapter.containsAdapter(mRecommendedCouponsAdapter)) {
                // The recommended cursor count excludes the header, so in the example the main
                // cursor index is shifted by 5.
                couponIndex += mRecommendedCouponsCursor.getCount();
            }
        }

        return couponIndex;
    }

    private Cursor createRecommendedCouponsCursor() {
        Cursor recommendedOffersCursor = null;
        // The id list is reused until dormant clears it. An empty list skips the query and returns
        // a null cursor.
        if(null == mRecommendedOfferIds)
            mRecommendedOfferIds = getRecommendedOfferIds();

        if (0 < (mRecommendedOfferIds.length())) {
            // The ids are placed straight into the IN clause; they come from the provider's
            // offer-id column.
            final String selection = String.format("%s in (%s)", OffersProviderTableDefs.OffersTableDef.QUALIFIED_OFFERID, mRecommendedOfferIds);
            recommendedOffersCursor =
                    mCouponGalleryServices.managedQuery(OffersProviderOperations.OpOffersList.CONTENT_URI,
                            getProjection(),
                            selection, null, COUPON_SORT_ORDER);
        }

        return recommendedOffersCursor;
    }

    private String getRecommendedOfferIds() {
        // Only rows in the Normal coupon state are selected, with the state passed as a bound
        // argument.
        final String selection = String.format("%s =? ", UserDataTableDefs.OffersForListItemsTableDef.QUALIFIED_CPN_STATE);
        final String[] selectionArgs = new String[] { Integer.toString(Offer.OfferState.Normal.state()) };

        final Cursor recommendedOffersCursor = mContext.getContentResolver().query(UserDataOperations.OpOffersForListItems.CONTENT_URI,
                        RECOMMENDED_OFFERS_PROJECTION,
                        selection, selectionArgs,
                        UserDataTableDefs.OffersForListItemsTableDef.QUALIFIED_OFFERID);

        String offerIds = null;

        try {
            offerIds = buildOfferIdList(recommendedOffersCursor);
        } finally {
            // The cursor is closed even if building the list throws.
            recommendedOffersCursor.close();
        }

        return offerIds;
    }

    public boolean getShowRecommendedOffers() {
        return mShowRecommendedOffers;
    }

    protected abstract RecommendedCouponsAdapter createRecommendedAdapterInstance();

    protected void initializeRecommendedCouponsAdapter() {
        // The cursor must exist before the subclass builds the adapter, because
        // createRecommendedAdapterInstance passes mRecommendedCouponsCursor in.
        initializeRecommendedCouponsCursor();
        mRecommendedCouponsAdapter = createRecommendedAdapterInstance();
        mRecommendedCouponsAdapter.addImageLoadObservers();
    }

    protected void initializeRecommendedCouponsCursor() {
        // An existing cursor is left in place; only refreshGallery forces a new one.
        if (null == mRecommendedCouponsCursor) {
            refreshRecommendedCouponsCursor();
        }
    }

    public boolean isRecommendedCoupon(int position) {
        final CouponGalleryAdapter adapter = getAdapterForListPosition(position);

        // The adapter check is done first, and isCouponView then excludes the header row.
        return (adapter.equals(mRecommendedCouponsAdapter) && (true == mRecommendedCouponsAdapter.isCouponView(position)));
    }

    public void notifyDataSetChanged() {
        // When a composite exists, it is notified instead of the main adapter.
        if (null != mCompositeAdapter) {
            mCompositeAdapter.notifyDataSetChanged();
        } else {
            if (null != mCouponsAdapter) {
                mCouponsAdapter.notifyDataSetChanged();
            }
        }
    }

    private void refreshRecommendedCouponsCursor() {
        // If both the observer and the cursor exist, the observer is moved from the old cursor to
        // the new one. Otherwise a fresh observer is made.
        final boolean observerExists = ((null != mRecommendedCouponsDataSetObserver) &&
                (null != mRecommendedCouponsCursor));

        if (observerExists) {
            mRecommendedCouponsCursor.unregisterDataSetObserver(mRecommendedCouponsDataSetObserver);
        } else {
            mRecommendedCouponsDataSetObserver = new CouponDataSetObserver();
        }

        if(null != mRecommendedCouponsCursor) {
            mCouponGalleryServices.stopManagingCursor(mRecommendedCouponsCursor);
            mRecommendedCouponsCursor.close();
        }

        // This is null when there are no recommended ids. The observer is then kept unregistered
        // until a later refresh finds a cursor.
        mRecommendedCouponsCursor = createRecommendedCouponsCursor();
        if (null != mRecommendedCouponsCursor) {
            mRecommendedCouponsCursor.moveToFirst();
            mRecommendedCouponsCursor.registerDataSetObserver(mRecommendedCouponsDataSetObserver);
        }
    }

    public void requeryCursors() {
        // Only the recommended cursor is null-checked; the other three are expected to be open.
        mCouponsCursor.requery();

        if (null != mRecommendedCouponsCursor) {
            mRecommendedCouponsCursor.requery();
        }

        mRegularItemsCursor.requery();
        mSelectedItemsCursor.requery();
    }
}
