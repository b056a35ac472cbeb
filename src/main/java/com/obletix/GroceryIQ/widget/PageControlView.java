package com.obletix.GroceryIQ.widget;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obletix.GroceryIQ.R;

/**
 * Class used to represent the page control view.
 * 
 */
public class PageControlView extends LinearLayout {
    /**
     * -1 means no dot is active until setActivePage is called; any index outside 0..count-1 also
     * shows none active.
     */
    private int mActivePage = -1;
    private int mPageCount;

    public PageControlView(Context context) {
        super(context);
    }

    /**
     * Set the number of pages represented by the view.
     * 
     * @param pageCount
     */
    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
        refresh();
    }

    /**
     * Set the page which is to be the active page.
     * @param activePage
     */
    public void setActivePage(int activePage) {
        mActivePage = activePage;
        refresh();
    }

    /**
     * Reconstructs the page control view so that it properly represents the
     * pages and active page.
     */
    protected void refresh() {
        // Every call discards and recreates all dots, so both setters cost one ImageView per page;
        // a count of 0 or less leaves the view empty.
        removeAllViews();

        for (int i = 0; i < mPageCount; i++) {
            ImageView imageView = new ImageView(getContext());
            int drawableResource;

            if (i == mActivePage) {
                drawableResource = R.drawable.page_control_active_circle;
            } else {
                drawableResource = R.drawable.page_control_inactive_circle;
            }

            imageView.setImageDrawable(getContext().getResources().getDrawable(drawableResource));
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Every dot, including the first, gets the left margin.
            params.leftMargin = getContext().getResources().getDimensionPixelOffset(
                    R.dimen.page_control_circle_left_margin);
            imageView.setLayoutParams(params);

            addView(imageView);
        }
    }
}
