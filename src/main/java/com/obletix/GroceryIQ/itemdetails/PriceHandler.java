package com.obletix.GroceryIQ.itemdetails;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;

import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.core.FixedPointMath;
import com.obletix.GroceryIQ.core.FixedPointMath.Number;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemsTableDef;

import java.util.ArrayList;

/**
 * Listens to the quantity handler so the price switches between per-unit and per-weight along with
 * the quantity.
 */
public class PriceHandler extends DetailHandler implements QuantityHandler.ChangeListener
{
    public interface ChangeListener
    {
        /**
         * Notify the listener that the price unit has changed
         * @param usingWeight true if the price unit is now weight, false if it is now quantity.
         */
        public void onPriceUnitChanged(boolean usingWeight);
    }

    private QuantityHandler mQuantityHandler;
    private boolean mUsingWeight;
    private Number mPricePerQty = new Number();
    private Number mPricePerWeight = new Number();
    private Number mPreviousPricePerQty = new Number();
    private Number mPreviousPricePerWeight = new Number();
    /**
     * Built with scale 2, the same scale the stored prices use.
     */
    private Number mMaximumPrice = new Number(999999, 2);
    private String mCurrencySymbol;
    private String mQuantityLabel;
    /**
     * Stays null until setWeightUnits is called, so that call must come before getPriceLabel is
     * used in weight mode.
     */
    private String mWeightLabel;
    private ArrayList<ChangeListener> mChangeListeners = new ArrayList<ChangeListener>();
    private Resources mResources;

    /**
     * Constructor
     * @param context Context to create handler in
     */
    public PriceHandler(Context context)
    {
        super(context);
        
        mResources = mContext.getResources();
        mCurrencySymbol = mResources.getString(R.string.currency_symbol);
        mQuantityLabel = mResources.getString(R.string.unit_price_label);
    }

    /**
     * Add a change listener to be notified when the units of the price change
     * @param changeListener ChangeListener to receive notifications of the units of the price changing
     */
    public void addChangeListener(ChangeListener changeListener)
    {
        // Duplicate listeners are ignored, so each one gets exactly one call per unit change.
        if (!mChangeListeners.contains(changeListener))
            mChangeListeners.add(changeListener);
    }
    
    /**
     * Return the layout id for this handler
     */
    @Override
    public int getLayout()
    {
        return R.layout.item_detail_price_view;
    }    
    
    /**
     * The maximum allowed price
     * @return a Number containing the maximum price
     */
    public Number getMaximumPrice()
    {
        return mMaximumPrice;
    }
    
    /**
     * Return a price for "unit" or for "lb/kg/etc" as appropriate.
     * Localized currency symbol prepended.
     * @return String containing the price for a "Unit"
     */
    public String getPrice()
    {
        if (mUsingWeight)
        {
            // A zero or negative price is shown as "-", not as an amount.
            return (mPricePerWeight.getBaseValue() > 0) ? mCurrencySymbol + mPricePerWeight.getStringValue(2, true) : "-";
        }
        else
        {
            return (mPricePerQty.getBaseValue() > 0) ? mCurrencySymbol + mPricePerQty.getStringValue(2, true) : "-";
        }
    }
    
    /**
     * Return the label for a price per qty in qty terms
     * @return Qty or weight label
     */
    public String getPriceLabel()
    {
       if(mUsingWeight)
       { 
           return (mWeightLabel.length() > 0) ? mWeightLabel : "-";
       }
       else
       {
           return (mQuantityLabel.length() > 0) ? mQuantityLabel : "-";
       }
    }

    /**
     * Return the current value for price per quantity
     * @return a Number containing the price per quantity
     */
    public Number getPricePerQty()
    {
        return mPricePerQty;
    }

    /**
     * Return the current value for price per weight
     * @return a Number containing the value for price per weight
     */
    public Number getPricePerWeight()
    {
        return mPricePerWeight;
    }

    /**
     * Return the total price for the item
     * @return String containing the total price for this item
     */
    public String getTotalPrice()
    {
        // Requires setQuantityHandler to have been called first. The total is the multiplier times
        // whichever per-unit price the current mode uses.
        Number multiplier = mQuantityHandler.getMultiplier();
        Number numericalPrice = (mUsingWeight) ? mPricePerWeight : mPricePerQty;
        Number totalPrice = FixedPointMath.multiply(multiplier, numericalPrice);
        return totalPrice.getBaseValue() > 0 ? mCurrencySymbol + totalPrice.getStringValue(2, true) : "-";
    }
    
    /**
     * Return a boolean value for if the item is currently using weight
     * @return boolean value for whether or not the unit is currently using weight
     */
    public boolean getUsingWeight()
    {
        return mUsingWeight;
    }    
    
    /**
     * Handler callback for when the quantity unit changes
     */
    @Override
    public void onQuantityUnitChanged(boolean usingWeight)
    {
        // Listeners are only told about a real change; repeating the same unit does nothing.
        if (usingWeight != mUsingWeight)
        {
            mUsingWeight = usingWeight;
            for(ChangeListener curListener : mChangeListeners)
                curListener.onPriceUnitChanged(mUsingWeight);
        }
    }
    
    /**
     * Populate the local price data from the database
     */
    @Override
    public void refreshData()
    {
        super.refreshData();
        // The "previous" values are read from the same columns, so writeData can tell whether the
        // user edited a price since loading.
        mUsingWeight = (mCursor.getInt(mCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_USINGWEIGHT)) != 0);
        mPricePerQty.setValue(mCursor.getInt(mCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_PRICEPERQTY)), 2);
        mPricePerWeight.setValue(mCursor.getInt(mCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT)), 2);
        mPreviousPricePerQty.setValue(mCursor.getInt(mCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_PRICEPERQTY)), 2);
        mPreviousPricePerWeight.setValue(mCursor.getInt(mCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT)), 2);
    }

    /**
     * Update the value for price per qty
     * @param newPricePerQty New value to update to.
     */
    public void setPricePerQty(int newPricePerQty)
    {
        mPricePerQty.setValue(newPricePerQty);
    }

    /**
     * Update the value for price per qty
     * @param pricePerQty New value to update to.
     */
    public void setPricePerQty(String pricePerQty)
    {
        mPricePerQty.setValue(pricePerQty);
    }

    /**
     * Update the value for price per weight
     * @param newPricePerWeight New value to store
     */
    public void setPricePerWeight(int newPricePerWeight)
    {
        mPricePerWeight.setValue(newPricePerWeight);
    }

    /**
     * Update the value for price per weight
     * @param newPricePerWeight New value to store
     */
    public void setPricePerWeight(String newPricePerWeight)
    {
        mPricePerWeight.setValue(newPricePerWeight);
    }

    /**
     * Assign the quantity handler for this view
     * @param newQuantityHandler New quantity handler to use
     */
    public void setQuantityHandler(QuantityHandler newQuantityHandler)
    {
        mQuantityHandler = newQuantityHandler;
        mQuantityHandler.addChangeListener(this);
    }
    
    /**
     * Update the weight price label for the given weight units
     * @param weightUnits New weight units to use
     */
    public void setWeightUnits(String weightUnits)
    {
        // The resource is a format string that takes the weight unit text.
        mWeightLabel = String.format(mResources.getString(R.string.weight_price_label), weightUnits);
    }    

    /**
     * Write local data to a content value map
     */
    @Override
    public void writeData(ContentValues values)
    {
        // Prices are stored as integers at scale 2.
        int pricePerQty = mPricePerQty.getIntegerValue(2);
        int pricePerWeight = mPricePerWeight.getIntegerValue(2);
        int prevPricePerQty = mPreviousPricePerQty.getIntegerValue(2);
        int prevPricePerWeight = mPreviousPricePerWeight.getIntegerValue(2);
        
        values.put(ListItemsTableDef.QUALIFIED_PRICEPERQTY, pricePerQty);
        values.put(ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT, pricePerWeight);

        // A tracking event fires only when a price differs from the baseline. If both prices are
        // zero, the edit is tracked as a clear.
        if(prevPricePerQty != pricePerQty || prevPricePerWeight != pricePerWeight)
        {
            UserActionTracking tracking = UserActionTracking.getInstance(mContext);
            String eventName = (pricePerQty == 0 && pricePerWeight == 0) ? "ItemDetailsPriceCleared" : "ItemDetailsPriceEdited";
            tracking.trackEvent(eventName);
            // The baseline moves to the written values, so a later writeData with no further edits
            // tracks nothing.
            mPreviousPricePerQty.setValue(pricePerQty, 2);
            mPreviousPricePerWeight.setValue(pricePerWeight, 2);
        }
    }
}
