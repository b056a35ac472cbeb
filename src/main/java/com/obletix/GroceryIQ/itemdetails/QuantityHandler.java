package com.obletix.GroceryIQ.itemdetails;

import android.content.ContentValues;
import android.content.Context;

import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.core.FixedPointMath;
import com.obletix.mobile.userdata.UserDataTableDefs;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds the quantity or weight of an item and tells listeners when the unit switches between count
 * and weight.
 */
public class QuantityHandler extends DetailHandler
{
    //maximum quantity and weight to allow user to enter
    private static final FixedPointMath.Number mMaximumQuantity = new FixedPointMath.Number(100, 0);
    /**
     * These limits are shared by every handler and returned as they are, so callers must not call
     * setValue on them.
     */
    private static final FixedPointMath.Number mMaximumWeight = new FixedPointMath.Number(10000, 2);

    //delegates
    public static interface ChangeListener
    {
        public void onQuantityUnitChanged(boolean usingWeight);
    }//END ChangeListener

    //store the state of the item
    private int mQuantity;
    private boolean mUsingWeight = false;
    private FixedPointMath.Number mWeight = new FixedPointMath.Number();
    private String mWeightUnits;

    //other data
    private ArrayList<ChangeListener> mChangeListeners = new ArrayList<ChangeListener>();

    public QuantityHandler(Context context)
    {
        super(context);
    }

    public void addChangeListener(ChangeListener listener)
    {
        // A listener that is already registered is not added twice, so it is notified once per
        // change.
        if(false == mChangeListeners.contains(listener))
        {
            mChangeListeners.add(listener);
        }
    }//END addChangeListener

    /* (non-Javadoc)
     * @see com.obletix.GroceryIQ.itemdetails.DetailHandler#getLayout()
     */
    public int getLayout()
    {
        return R.layout.item_detail_quantity_view;
    }

    /**
     * @return the mMaximumQuantity
     */
    public FixedPointMath.Number getMaximumQuantity()
    {
        return mMaximumQuantity;
    }

    /**
     * @return the mMaximumWeight
     */
    public FixedPointMath.Number getMaximumWeight()
    {
        return mMaximumWeight;
    }

    /**
     * @return the mQuantity
     */
    public int getQuantity()
    {
        return mQuantity;
    }

    /**
     * @return the mUsingWeight
     */
    public boolean getUsingWeight()
    {
        return mUsingWeight;
    }

    /**
     * @return the mWeight
     */
    public FixedPointMath.Number getWeight()
    {
        return mWeight;
    }

    /**
     * @return the mWeightUnits
     */
    public String getWeightUnits()
    {
        return mWeightUnits;
    }

    public FixedPointMath.Number getMultiplier()
    {
        // The weight is returned as the live field, while a count is wrapped in a new number, e.g.
        // quantity 3 gives Number(3, 0).
        return mUsingWeight ? mWeight : new FixedPointMath.Number(mQuantity, 0);
    }//END getMultiplier

    /* (non-Javadoc)
     * @see com.obletix.GroceryIQ.itemdetails.DetailHandler#refreshData()
     */
    @Override
    public void refreshData()
    {
        //defer
        super.refreshData();

        //extract the data
        mUsingWeight = mCursor.getInt(mCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_USINGWEIGHT)) != 0;
        // Weight is stored as text and parsed by setValue. Any nonzero using-weight value means
        // weight mode.
        mWeight.setValue(mCursor.getString(mCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_WEIGHT)));
        mQuantity = mCursor.getInt(mCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_QUANTITY));
    }//END refreshData

    /**
     * @param quantity the mQuantity to set
     */
    public void setQuantity(int quantity)
    {
        mQuantity = quantity;
    }

    /**
     * @param usingWeight the mUsingWeight to set
     */
    public void setUsingWeight(boolean usingWeight)
    {
        //check if the quantity unit is actually changing
        if (usingWeight != mUsingWeight)
        {
            //store the flag
            mUsingWeight = usingWeight;

            //alert the change listeners
            Iterator<ChangeListener> iterator = mChangeListeners.iterator();
            // Listeners run only on a real change. A listener that registers another listener
            // during this loop makes the iterator throw.
            while(iterator.hasNext())
            {
                iterator.next().onQuantityUnitChanged(mUsingWeight);
            }
        }
    }

    /**
     * @param weight the mWeight to set
     */
    public void setWeight(String weight)
    {
        mWeight.setValue(weight);
    }

    /**
     * @param weightUnits the mWeightUnits to set
     */
    public void setWeightUnits(String weightUnits)
    {
        mWeightUnits = weightUnits;
    }

    @Override
    public void writeData(ContentValues cv) {
        cv.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_QUANTITY, mQuantity);
        // Stored as 1 or 0, which refreshData reads back as nonzero or zero.
        cv.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_USINGWEIGHT, mUsingWeight ? 1 : 0);
        cv.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_WEIGHT, mWeight.getStringValue());
    }

}
