/*
 * A TabWidget that skips the base focus handling in one case: when the widget itself gains focus
 * while it has no tabs.
 */
package com.obletix.GroceryIQ;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabWidget;

public class GroceryIQTabWidget extends TabWidget {

    public GroceryIQTabWidget(Context context) {
        super(context);
    }
    public GroceryIQTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public GroceryIQTabWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Ignore focus gained by the widget itself while it has no tabs
        if((this != v) ||
            (getChildCount() != 0) ||
            (hasFocus == false))
        {
            // The base handler runs unless all three hold: the view is this widget, it has zero
            // children, and focus was gained.
            super.onFocusChange(v, hasFocus);
            return;
        }

    }
}
