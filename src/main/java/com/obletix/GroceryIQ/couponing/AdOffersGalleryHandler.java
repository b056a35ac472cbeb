/*
 * A coupon gallery handler that returns null for both cursors, the adapter and the where clause.
 * It throws UnsupportedOperationException if asked for a coupon search type.
 */
package com.obletix.GroceryIQ.couponing;

import android.database.Cursor;

public class AdOffersGalleryHandler extends CouponGalleryHandler
{
    public AdOffersGalleryHandler(CouponGalleryServices couponGalleryServices)
    {
        super(couponGalleryServices);
    }

    @Override
    protected Cursor createRegularItemsCursor()
    {
        return null;
    }
    
    @Override
    protected Cursor createSelectedItemsCursor()
    {
        return null; // Not supported 
    }
    
    @Override
    protected CouponGalleryAdapter createAdapterInstance()
    {
        return null; // Not supported
    }

    @Override
    protected int getCouponSearchType()
    {
        throw new UnsupportedOperationException("getCouponSearchType() not supported");
    }

    @Override
    protected String getNormalWhereClause()
    {
        return null;
    }
}
