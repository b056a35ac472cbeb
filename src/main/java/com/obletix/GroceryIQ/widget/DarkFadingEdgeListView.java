package com.obletix.GroceryIQ.widget;

import com.obletix.GroceryIQ.R;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

public class DarkFadingEdgeListView extends ListView
{
    /**
     * Called from every constructor, including when a subclass is built. An override therefore
     * runs before the subclass's own fields are initialized.
     */
    protected void initialize()
    {
        // Setup the list.  Here we add a divider that will go between
        // each item in the list.  For the list, it is a color specified
        // in colors.xml.
        ColorDrawable dividerDrawable = new ColorDrawable(getContext().getResources().getColor(R.color.solid_divider_color));
        setDivider(dividerDrawable);
        // The height is in pixels.
        setDividerHeight(2);
    }

    public DarkFadingEdgeListView(Context context) {
        super(context);
        initialize();
    }
    
    public DarkFadingEdgeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }
    
    public DarkFadingEdgeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * A non-zero solid color makes the fading edges draw as a gradient into this color rather than
     * as a transparent fade.
     */
    @Override
    public int getSolidColor()
    {
        return this.getResources().getColor(R.color.fading_edge_shadow_color);
    }
}
