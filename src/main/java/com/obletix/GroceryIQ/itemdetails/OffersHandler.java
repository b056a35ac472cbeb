package com.obletix.GroceryIQ.itemdetails;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.GroceryIQ.core.OfferItemRecord;
import com.obletix.GroceryIQ.core.SearchOfferQuery;
import com.obletix.GroceryIQ.couponing.PrintableCouponsHandler;
import com.obletix.mobile.couponing.Offer;
import com.obletix.mobile.couponing.OffersProviderOperations;
import com.obletix.mobile.couponing.OffersProviderTableDefs;
import com.obletix.mobile.userdata.UserDataTableDefs;

import java.util.ArrayList;

/**
 * Collects up to CAROUSEL_LIMIT print-at-home offers for the item: brand matches first, then
 * category offers, skipping duplicates.
 */
public class OffersHandler extends DetailHandler {

	public OffersHandler(Context activity) {
		super(activity);
	}

    // THE CAROUSEL LIMIT IS THE DESIRED NUMBER OF OFFERS TO SHOW
    // IN THE CAROUSEL.
    private static final int CAROUSEL_LIMIT = 5;
    private ArrayList<ItemRecord> mCouponRecords;
	/**
	 * -1 until setCategoryId. It must be set before setData, because refreshData runs the queries
	 * with it.
	 */
	private long  mCategoryId = -1;

	@Override
    public int getLayout() {
		return R.layout.item_detail_offers_view;
	}

    @Override
    public void writeData(ContentValues values) {
    }

    public ArrayList<ItemRecord> getCouponRecords() {
        return mCouponRecords;
    }
    
    public boolean hasOffers() {
        return (mCouponRecords != null) && (mCouponRecords.size() > 0);
    }

    @Override
    public void refreshData() {
        super.refreshData();
        mCouponRecords = queryMatchingCoupons();
    }

    /**
     * Query the coupons model of the DB for offers that match this item's
     * brand, then fill up the remaining slots with offers from its category.
     */
    protected ArrayList<ItemRecord> queryMatchingCoupons() { 
        // EXTRACT THE BRAND VALUE FROM THE LIST ITEM
        String searchTerm = mCursor.getString(mCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_BRAND));

        ArrayList<ItemRecord> couponRecords;
        // With no brand, no offers are collected at all; the category fill is skipped too.
        if (TextUtils.isEmpty(searchTerm)) {
        	couponRecords = new ArrayList<ItemRecord>();
        } else {
        	// FIRST, RUN AN OFFERS QUERY MATCHING AGAINST THE BRAND
            SearchOfferQuery query = new SearchOfferQuery(searchTerm, mContext);
            query.setCategoryId(mCategoryId);
            query.setLimit(CAROUSEL_LIMIT);
            // Offers already clipped are left out of the brand results.
            query.setIncludeClippedOffers(false);
            query.setCouponSearchType(SearchOfferQuery.COUPONS_PRINT_AT_HOME);
            couponRecords = query.runQueryForDataObject();

            // IF THE BRAND MATCH DIDN'T FILL THE CAROUSEL, CHECK OUT THE
            // CATEGORY AS WELL.
            if (couponRecords.size() < CAROUSEL_LIMIT) {
                Cursor categoryOfferCursor = queryCategoryOffers();
                while (categoryOfferCursor.moveToNext()) {
                    final ItemRecord itemRecord = new OfferItemRecord(categoryOfferCursor, mContext);
                    // Relies on ItemRecord equality. A duplicate is skipped and does not use up a
                    // slot.
                    if (!couponRecords.contains(itemRecord)) {
                        couponRecords.add(itemRecord);
                        if (couponRecords.size() == CAROUSEL_LIMIT) {
                            break;
                        }
                    }
                }
                categoryOfferCursor.close();
            }
        }
        return couponRecords;
    }
    
    /**
     * Get a cursor of printable offers in the normal state that belong to
     * this item's category.
     */
    protected Cursor queryCategoryOffers() {
        final Uri categoryUri = OffersProviderOperations.OpOffersList.CONTENT_URI;
        
        // CREATE THE SELECTION STRING AND DO THE QUERY
        final String SELECTION = "(" + PrintableCouponsHandler.PRINT_OFFERS_SELECTION + ") AND " +
        		OffersProviderTableDefs.OffersTableDef.QUALIFIED_CATEGORYID + " =? AND " +
        		OffersProviderTableDefs.OffersTableDef.QUALIFIED_CPN_STATE + " =? ";
        
        String[] selectionArgs = {
        		String.valueOf(mCategoryId),
        		String.valueOf(Offer.OfferState.Normal.state())
        };
        return mContext.getContentResolver().query(categoryUri, OfferItemRecord.PROJECTION, SELECTION, 
                selectionArgs, OffersProviderOperations.OpOffersList.DEFAULT_ORDER);
    }

	/**
	 * Takes effect on the next refreshData; records already loaded are not requeried.
	 */
	public void setCategoryId(long mCategory_id) {
		this.mCategoryId = mCategory_id;
	}
}
