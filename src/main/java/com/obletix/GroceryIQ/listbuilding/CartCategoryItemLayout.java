/*
 * A list-row layout that adds a checkbox to ItemTextLayout and keeps the row id and checked state
 * in public fields. initialize finds the checkbox, so it must run before setItemChecked. The
 * stored change listener is attached only through setItemChecked.
 */
package com.obletix.GroceryIQ.listbuilding;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obletix.GroceryIQ.ItemTextLayout;
import com.obletix.GroceryIQ.R;

public class CartCategoryItemLayout extends ItemTextLayout {
    
    private CheckBox mItemCheckBox;
    private CompoundButton.OnCheckedChangeListener mOnCheckChangeListener;
    /**
     * -1 until a caller assigns the row id.
     */
    public long mRowId = -1;
    public boolean mChecked = false;

    public CartCategoryItemLayout(Context context) {
        super(context);
    }
    
    public CartCategoryItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CartCategoryItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    

    @Override
    protected void initialize() {
        // Call inherited initialize method
        super.initialize();


        // Get the CheckBox
        mItemCheckBox = (CheckBox) findViewById(R.id.itemCheckBox);
    }
    
    public void setOnCheckChangeListener(CompoundButton.OnCheckedChangeListener aListener)
    {
        // Takes effect on the next setItemChecked call, which attaches it.
        mOnCheckChangeListener = aListener;
    }
    

    public void setItemChecked(boolean aChecked) 
    {
        mChecked = aChecked;
        // The listener is detached while the state is set, so programmatic checking does not fire
        // the callback; it is then reattached.
        mItemCheckBox.setOnCheckedChangeListener(null);
        mItemCheckBox.setChecked(aChecked);
        mItemCheckBox.setOnCheckedChangeListener(mOnCheckChangeListener);
    }

}
