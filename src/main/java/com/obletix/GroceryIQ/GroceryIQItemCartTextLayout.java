/*
 * Adds an optional price line and a dash separator to the cart item row from its superclass, and
 * tracks which under-name texts are shown in a bit mask. The price and description setters show or
 * hide their view and set or clear their bit. Each then calls updatePadding, which picks the
 * name's top padding and the dash visibility from the mask. The views are looked up in initialize,
 * which must have run before any setter.
 */
package com.obletix.GroceryIQ;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class GroceryIQItemCartTextLayout extends GroceryIQCartCategoryItemLayout {
    
    /**
     * Bit flags kept in mUnderneathText; the combined value 6 has both bits set.
     */
    protected static final int NO_STRING_PRESENT = 0;
    protected static final int PRICE_STRING_PRESENT = 2;
    protected static final int DESCRIPTION_STRING_PRESENT = 4;
    protected static final int PRICE_AND_DESCRIPTION_PRESENT = 
        PRICE_STRING_PRESENT | DESCRIPTION_STRING_PRESENT;
    
    
    
    /**************************************************/
    /*                      Views                     */
    /**************************************************/

    protected TextView mPrice;
    protected TextView mDash;
    
    /**************************************************/
    /*              Protected Fields                  */
    /**************************************************/
 
    protected int mUnderneathText = NO_STRING_PRESENT;
    
    /**************************************************/
    /*              Interface Overrides               */
    /**************************************************/

    //////////////////////////////////////////
    // Constructor : GroceryIQItemCartTextLayout
    //////////////////////////////////////////
    public GroceryIQItemCartTextLayout(Context context) {
            super(context);
    }

    //////////////////////////////////////////
    // Constructor : GroceryIQItemCartTextLayout
    //////////////////////////////////////////
    public GroceryIQItemCartTextLayout(Context context, AttributeSet attrs){
            super(context, attrs);
    }

    public GroceryIQItemCartTextLayout(Context context, AttributeSet attrs, int defStyle){
            super(context, attrs, defStyle);
    }
    
	//////////////////////////////////////////
	// Method : initialize
	//////////////////////////////////////////
	protected void initialize(){
	    super.initialize();
        mPrice = (TextView)findViewById(R.id.itemPrice);
        mDash = (TextView)findViewById(R.id.itemDash);
	}
	
    /**************************************************/
    /*              Public Functions                  */
    /**************************************************/

	//////////////////////////////////////////
	// Method : updatePadding
	//////////////////////////////////////////
	public void updatePadding() {
        // Any set bit uses the description top padding, and the dash shows only when both bits are
        // set. For example, price only (2) moves the name down but hides the dash. Adding a
        // description makes 6 and shows the dash, and clearing the price leaves 4 and hides it
        // again.
        if (mUnderneathText == NO_STRING_PRESENT) {
            mItemName.setPadding(mPaddingLeft, mPaddingTop, 0, 0);
        } else {
            mItemName.setPadding(mPaddingLeft, mTopPaddingWithDescription, 0, 0);
        }
        boolean needDash = mUnderneathText == PRICE_AND_DESCRIPTION_PRESENT;
        mDash.setVisibility(needDash ? View.VISIBLE : View.GONE);
	}
	
	//////////////////////////////////////////
	// Method : setPriceText
	//////////////////////////////////////////
	public void setPriceText(String priceText){
        // If no string, explicitly erase the text view. We have to do this in case the cursor was 
        // scrolled and we should erase what could have already been in the view  

		if (TextUtils.isEmpty(priceText)) {
		    mPrice.setVisibility(View.GONE);
		    // Clearing the bit, not just hiding the view, keeps the padding and dash in step with
		    // what is actually shown.
		    mUnderneathText &= ~PRICE_STRING_PRESENT;
		} else {
		    mPrice.setVisibility(View.VISIBLE);
		    mPrice.setText(priceText);
		    mUnderneathText |= PRICE_STRING_PRESENT;
		}
		updatePadding();
	}
	
	//////////////////////////////////////////
	// Method : setPriceValues
	//////////////////////////////////////////
	public void setPriceValues(GroceryIQFixedPointMath.Number nQuantity, GroceryIQFixedPointMath.Number nPrice, int nUseWeight){
	    
	    // A null or empty result from calculatePriceText hides the price view, the same as an
	    // empty string.
	    setPriceText(GroceryIQUtils.calculatePriceText(
	            getContext(),
                nQuantity,
                nPrice,
                nUseWeight));
	}
	
	//////////////////////////////////////////
	// Method : setDescriptionText
	//////////////////////////////////////////
	public void setDescriptionText(String descriptionText){
        // If no string, explicitly erase the text view. We have to do this in case the cursor was 
        // scrolled and we should erase what could have already been in the view  
	    
	    if (TextUtils.isEmpty(descriptionText)) {
	        mDescription.setVisibility(View.GONE);
	        mUnderneathText &= ~DESCRIPTION_STRING_PRESENT;
	    } else {
	        mDescription.setVisibility(View.VISIBLE);
            mDescription.setText(descriptionText);
            mUnderneathText |= DESCRIPTION_STRING_PRESENT;
	    }
        updatePadding();
	}
	
}
