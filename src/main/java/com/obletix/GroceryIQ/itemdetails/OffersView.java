/*
 * Shows an item's coupon records in a carousel. After inflation, onFinishInflate adds an
 * OfferCarouselView that fills the width. bindView then passes the handler's coupon records to
 * that carousel, so setItemHandler must be given an OffersHandler before bindView runs.
 */
package com.obletix.GroceryIQ.itemdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.obletix.GroceryIQ.widget.OfferCarouselView;

public class OffersView extends DetailView
{
    private OffersHandler mItemHandler;
    private OfferCarouselView mCarousel;
    
    /**
     * Kept because onFinishInflate builds the carousel from this context.
     */
    private Context mContext;

    public OffersView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Bind the item values from the handle to the activity's controls
     */
    @Override
    public void bindView()
    {
        // Needs both onFinishInflate and setItemHandler to have run first; otherwise the carousel
        // or the handler is null here.
        mCarousel.setOfferData(mItemHandler.getCouponRecords());
    }

    @Override
    public DetailHandler getItemHandler()
    {
        return mItemHandler;
    }
    
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        mCarousel = new OfferCarouselView(mContext);
        addView(mCarousel);
        mCarousel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
    }


    @Override
    public void setItemHandler(DetailHandler itemHandler)
    {
        mItemHandler = (OffersHandler)itemHandler;
    }

    @Override
    public void showDetails()
    {
        // Intentionally empty
    }
}
