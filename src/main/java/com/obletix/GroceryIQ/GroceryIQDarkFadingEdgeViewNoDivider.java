/*
 * List view whose item dividers are 2-pixel strips painted in the drawing cache background color
 * instead of the divider color from the resources that the base class uses.
 */
package com.obletix.GroceryIQ;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import com.obletix.GroceryIQ.widget.DarkFadingEdgeListView;

public class GroceryIQDarkFadingEdgeViewNoDivider extends DarkFadingEdgeListView
{
    /**
     * Called from the base-class constructors, so it runs before this class's constructor bodies
     * and must not rely on fields of this class.
     */
    @Override
    protected void initialize()
    {
        int nBackgroundColor = getDrawingCacheBackgroundColor();

        // Setup the list.  The divider between items uses the drawing
        // cache background color, so it blends with the background.
        ColorDrawable dividerDrawable = new ColorDrawable(nBackgroundColor);
        setDivider(dividerDrawable);
        setDividerHeight(2);
    }

    public GroceryIQDarkFadingEdgeViewNoDivider(Context context) {
        super(context);
    }
    
    public GroceryIQDarkFadingEdgeViewNoDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public GroceryIQDarkFadingEdgeViewNoDivider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
