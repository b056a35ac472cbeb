/*
 * Shows a cart item row whose name can have a price, a description, both or neither beneath it.
 * setPriceText and setDescriptionText each show or hide their own view and set or clear their bit
 * in mUnderneathText, then call updatePadding. updatePadding lowers the name when either text is
 * present and shows the dash only when both are. setPriceValues formats quantity, price and weight
 * flag through GroceryIQUtils and passes the result to setPriceText. mPrice and mDash are looked
 * up in initialize, so the setters depend on it having run.
 */
package com.obletix.GroceryIQ.listbuilding;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.core.FixedPointMath;

public class CartItemTextLayout extends CartCategoryItemLayout {
    /**
     * Flags ORed into mUnderneathText; NO_STRING_PRESENT means no bit is set.
     */
    protected static final int NO_STRING_PRESENT = 0x00;
    protected static final int PRICE_STRING_PRESENT = 0x02;
    protected static final int DESCRIPTION_STRING_PRESENT = 0x04;
    /**
     * Equals 0x06, the only value for which updatePadding shows the dash.
     */
    protected static final int PRICE_AND_DESCRIPTION_PRESENT =
            PRICE_STRING_PRESENT | DESCRIPTION_STRING_PRESENT;


    protected TextView mPrice;

    /**
     * Text underneath the name can be nothing, a price, a description
     * or both. This variable holds flags that distinguish these cases.
     */
    protected int mUnderneathText = NO_STRING_PRESENT;
    protected TextView mDash;


    public CartItemTextLayout(Context context) {
        super(context);
    }

    public CartItemTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CartItemTextLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void initialize() {
        super.initialize();

        mPrice = (TextView) findViewById(R.id.itemPrice);
        mDash = (TextView) findViewById(R.id.itemDash);
    }
    
    public void updatePadding() {
        // Any set bit takes the else branch; with only a price (0x02) the name gets the
        // description top padding but the dash stays hidden.
        if (mUnderneathText == NO_STRING_PRESENT) {
            mItemName.setPadding(mPaddingLeft, mPaddingTop, 0, 0);
        } else {
            mItemName.setPadding(mPaddingLeft, mTopPaddingWithDescription, 0, 0);
        }
        mDash.setVisibility(
                mUnderneathText == PRICE_AND_DESCRIPTION_PRESENT ? View.VISIBLE : View.GONE);
    }

    public void setPriceText(String szPrice) {
        if (TextUtils.isEmpty(szPrice)) {
            mPrice.setVisibility(View.GONE);
            // Only the price bit is cleared, so a state of 0x06 becomes 0x04 and the description
            // still counts.
            mUnderneathText &= ~PRICE_STRING_PRESENT;
        } else {
            mPrice.setVisibility(View.VISIBLE);
            mPrice.setText(szPrice);
            mUnderneathText |= PRICE_STRING_PRESENT;
        }
        updatePadding();
    }

    public void setPriceValues(FixedPointMath.Number nQuantity, FixedPointMath.Number nPrice, int nUseWeight) {
        // A null or empty formatted result hides the price, just as in setPriceText.
        setPriceText(GroceryIQUtils.calculatePriceText(
                getContext(), nQuantity, nPrice, nUseWeight));
    }
    
    @Override
    public void setDescriptionText(String szDescription) {
        if (TextUtils.isEmpty(szDescription)) {
            mDescription.setVisibility(View.GONE);
            // Mirrors setPriceText for the description bit; 0x06 becomes 0x02 here.
            mUnderneathText &= ~DESCRIPTION_STRING_PRESENT;
        } else {
            mDescription.setVisibility(View.VISIBLE);
            mDescription.setText(szDescription);
            mUnderneathText |= DESCRIPTION_STRING_PRESENT;
        }
        updatePadding();
    }


}
