/*
 * Row view for a clipped offer. It joins the description and second line into one value string,
 * hands that to the base view with the last two fields set to null, and writes the brand into the
 * pod_title view. mTitle is found only in onFinishInflate, so initFromOfferData needs an inflated
 * view; otherwise mTitle is still null.
 */
package com.obletix.GroceryIQ.couponing;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obletix.GroceryIQ.R;

public class GroceryIQClippedOfferView extends GroceryIQOfferBaseView {

    private TextView mTitle = null;

    public GroceryIQClippedOfferView(Context context) {
        super(context);
    }

    public GroceryIQClippedOfferView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroceryIQClippedOfferView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void initFromOfferData(long offerId, String l1Text, String l2Text, 
            String descText, String brandText){
        // For example, "Cereal" with l2Text "2 boxes" becomes "Cereal - 2 boxes"; a null or empty
        // l2Text leaves just "Cereal".
        String value = TextUtils.isEmpty(l2Text) ? descText : descText + " - " + l2Text;
        super.initFromOfferData(offerId, l1Text, value, null, null);
        mTitle.setText(brandText);
    }
    
    protected void onFinishInflate(){
        super.onFinishInflate();
        mTitle = (TextView) findViewById(R.id.pod_title);
    }

}
