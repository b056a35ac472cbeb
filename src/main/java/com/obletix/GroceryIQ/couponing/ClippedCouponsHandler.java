/*
 * Drives the clipped-coupons gallery. The constructor queries clipped offers from the offers
 * provider into the selected-items cursor, the regular-items cursor is null, and the adapter is a
 * ClippedCouponsAdapter over mCouponsCursor. clearClippedCoupons resets every clipped offer to the
 * normal state in one provider update. deleteClippedCoupon unclips one coupon, tracks it, then
 * requeries mCouponsCursor, rebuilds the section headers and requeries the selected cursor. Coupon
 * search types throw as unsupported.
 */
package com.obletix.GroceryIQ.couponing;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.Menu;

import com.obletix.mobile.couponing.OffersProviderOperations;
import com.obletix.mobile.couponing.OffersProviderTableDefs;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.couponing.Offer;

public class ClippedCouponsHandler extends CouponGalleryHandler
{
    public static final int CONTEXT_DELETE_ID = Menu.FIRST;

    public static final int EMAIL_REQUEST_CODE = 100;
    public static final int DIALOG_EMAIL_PROBLEM = 400;

    // Initialization methods
    //-----------------------
    
    public ClippedCouponsHandler(CouponGalleryServices couponGalleryServices)
    {
        super(couponGalleryServices);
        // Assigned in the constructor, so the clipped cursor exists as soon as the handler is
        // built; it is a managed query made through the gallery services.
        mSelectedItemsCursor = createSelectedItemsCursor();
    }
    
    @Override
    protected Cursor createRegularItemsCursor()
    {
        return null; // Don't expect to see any items through this cursor
    }
    
    @Override
    protected Cursor createSelectedItemsCursor()
    {
        return mCouponGalleryServices.managedQuery(
                OffersProviderOperations.OpOffersList.CONTENT_URI,
                AGGREGATE_PROJECTION,
                CLIPPED_COUPONS_WHERE_CLAUSE,
                null,
                null);                                  
    }

    @Override
    protected CouponGalleryAdapter createAdapterInstance()
    {
        return new ClippedCouponsAdapter(mContext, mCouponsCursor, this);
    }

    @Override
    protected int getCouponSearchType()
    {
        throw new UnsupportedOperationException("getCouponSearchType() not supported");    
    }
    
    @Override
    protected String getNormalWhereClause()
    {
        // The normal where clause is the same clipped filter that the selected-items query uses.
        return CLIPPED_COUPONS_WHERE_CLAUSE;
    }

    

    // Interface implementation
    //-------------------------
    
    public void clearClippedCoupons() 
    {
        // Mark all coupons in the 'Clipped' state as 'Normal'
        ContentValues values = new ContentValues();
        values.put(OffersProviderTableDefs.OffersTableDef.QUALIFIED_CPN_STATE, 
                Offer.OfferState.Normal.state());
        
        // The where clause is built from the clipped state value, so only rows now in the clipped
        // state are set to normal, all in one update.
        mContext.getContentResolver().update(OffersProviderOperations.OpOffersList.CONTENT_URI, values, OffersProviderTableDefs.OffersTableDef.QUALIFIED_CPN_STATE + " = " 
                + Offer.OfferState.Clipped.state(), null);
    }    
    public void deleteClippedCoupon(long rowId, long offerId)
    {
        // Unclip the coupon
        Coupon applicationCoupon = new Coupon(rowId, offerId, mContext);
        // Unclipping happens before the requeries so that the refreshed cursors no longer include
        // this coupon.
        applicationCoupon.unclip();

        // Tracking
        UserActionTracking uat = UserActionTracking.getInstance(mContext);
        uat.trackEvent("CouponCartUnclippedWithLongPress", String.valueOf(rowId));

        // Refresh both cursors and the section headers
        mCouponsCursor.requery();
        // Section headers are rebuilt from the requeried cursor using the adapter's category
        // description and value column indexes, so the requery must come first; mCouponsCursor and
        // mCouponsAdapter must already be set.
        mCouponsAdapter.updateSectionHeaders(
                mCouponsCursor, mCouponsAdapter.mColumnIndexCategoryDesc, mCouponsAdapter.mColumnIndexValue);
        mSelectedItemsCursor.requery();
    }
}
