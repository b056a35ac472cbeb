/*
 * A pod view that puts the brand in its pod_title text view. It passes the base view the summary,
 * joined with l2 when l2 is present, as the second line, and gives it null for summary and brand.
 */
package com.obletix.GroceryIQ.couponing;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obletix.GroceryIQ.R;

/**
 * Encapsulates a coupon element
 */
public class ClippedOfferView extends OfferBaseView
{
    private TextView mTitle;

    public ClippedOfferView(Context context)
    {
        super(context);
    }

    public ClippedOfferView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ClippedOfferView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void initFromOfferData(long id, long offerId, String l1, String l2, String summary, String brand)
    {
        // For example summary "S" with l2 "X" gives "S - X", while a null or empty l2 gives just
        // "S".
        super.initFromOfferData(id, offerId, l1, 
                TextUtils.isEmpty(l2) ? summary : summary + " - " + l2, null, null);
        mTitle.setText(brand);
    }
    
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // mTitle is found only after inflation, so initFromOfferData must not run before
        // onFinishInflate.
        mTitle = (TextView)findViewById(R.id.pod_title);
    }
}
