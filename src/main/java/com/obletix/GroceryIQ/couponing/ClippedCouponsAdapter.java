/*
 * Binds clipped-coupon rows to offer_base pod views. Each row's row id, offer id, two text lines,
 * brand and summary go to the view's initFromOfferData, and the view's clipped_offer_layout gets
 * the clipped-offer background. isEnabled returns false for every position, so no row can be
 * selected.
 */
package com.obletix.GroceryIQ.couponing;

import android.content.Context;
import android.database.Cursor;

import com.obletix.GroceryIQ.R;

class ClippedCouponsAdapter extends CouponGalleryAdapter
{
    public ClippedCouponsAdapter(Context context, Cursor c, CouponGalleryHandlerServices clippedCouponsHandler)
    {
        super(context, c, clippedCouponsHandler);
    }
    
    @Override
    protected int getListItemResource()
    {
        return R.layout.offer_base;
    }
    
    @Override
    protected int getListItemImageId()
    {
        return R.id.pod_image;
    }

    @Override
    protected int getListItemImageDefaultResource()
    {
        return 0;
    }    
    
    @Override
    protected void onBindView(OfferBaseView podView, Context context, Cursor cursor)
    {
        // The column index fields are inherited from CouponGalleryAdapter and are read here for
        // every bound row.
        long id = cursor.getLong(mColumnIndexRowId);
        long offerId = cursor.getLong(mColumnIndexOfferId);
        final String l1 = cursor.getString(mColumnIndexL1Text);
        final String l2 = cursor.getString(mColumnIndexL2Text);
        final String brand = cursor.getString(mColumnIndexBrand);
        final String summary = cursor.getString(mColumnIndexSummary);    
        
        // The background is set on each bind because pod views can be reused for other rows.
        podView.findViewById(R.id.clipped_offer_layout).setBackgroundResource(R.drawable.pod_clipped_offer);
        podView.initFromOfferData(id, offerId, l1, l2, summary, brand);
    }

    @Override
    public boolean isEnabled(int position)
    {
        return false;
    }
}
