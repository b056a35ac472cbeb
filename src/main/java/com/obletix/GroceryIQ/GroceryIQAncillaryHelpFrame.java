package com.obletix.GroceryIQ;

import android.content.Context;
import android.util.AttributeSet;

public class GroceryIQAncillaryHelpFrame extends GroceryIQHelpFrame {
    
    public GroceryIQAncillaryHelpFrame(Context context) {
        super(context);
    }
    
    public GroceryIQAncillaryHelpFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public GroceryIQAncillaryHelpFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected int getHelpContentStubId() {
        GroceryIQAncillaryListActivity ancillaryList = (GroceryIQAncillaryListActivity)getContext();
        return ancillaryList.getHelpStubId();
    }
}
