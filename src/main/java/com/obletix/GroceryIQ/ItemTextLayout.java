/*
 * Builds a list-row view showing an item name, an optional description, an image and a footer, all
 * taken from child views declared in its layout XML. Child lookups and padding sizes are resolved
 * once, in onFinishInflate, so every setter here only works after inflation has finished. Each
 * setter then changes the text, visibility or padding of one child.
 */
package com.obletix.GroceryIQ;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Used in custom views (e.g. grocerylist listviews) to provide common search result details retrieved from product search
 */
public class ItemTextLayout extends RelativeLayout {

    /**
     * These view references stay null until initialize runs after inflation, so a setter called
     * before that throws a NullPointerException.
     */
    protected TextView mItemName;
    protected TextView mDescription;
    protected ImageView mItemImage;
    protected  View mFooterDivider;
    protected  View mFooterTextLayout;
    /**
     * Top padding for the name when no description is shown; a smaller value than
     * mTopPaddingWithDescription is used in that case.
     */
    protected int mPaddingTop;
    protected int mTopPaddingWithDescription;
    protected int mPaddingLeft;

    /**
     * The constructors only pass through to RelativeLayout; the children are looked up later, once
     * the XML children have been inflated.
     */
    public ItemTextLayout ( Context context ) {
    	super (context);
    }

    public ItemTextLayout ( Context context, AttributeSet attrs ) {
    	super (context, attrs);
    }

    public ItemTextLayout ( Context context, AttributeSet attrs, int defStyle ) {
    	super (context, attrs, defStyle);
    }

    /**
     * Looks up the children by id and reads the two padding dimensions in pixels; the left padding
     * is fixed at 0 for both padding states.
     */
    protected void initialize () {
    	mItemName 	= (TextView) findViewById(R.id.itemName);
        mDescription = (TextView)findViewById(R.id.itemDescription); //search result view includes description, grocery list view
        mItemImage = (ImageView) findViewById(R.id.itemImage);
        mFooterDivider = findViewById(R.id.footer_divider);
        mFooterTextLayout = findViewById(R.id.search_result_text_layout);
        mPaddingLeft = 0;
        mPaddingTop = getContext().getResources().getDimensionPixelOffset(R.dimen.top_padding_main_text);
        mTopPaddingWithDescription = getContext().getResources().getDimensionPixelOffset(R.dimen.top_padding_main_text_with_description);
    }

    @Override
    protected void onFinishInflate () {
    	super.onFinishInflate();
    	// Runs after super so that the inflated children already exist when findViewById is
    	// called.
    	initialize();
    }

    public void setItemName ( String name ) {
        mItemName.setText(name);
    }

    public CharSequence getItemName () {
    	return mItemName.getText();
    }

    public ImageView getItemImageView () {
    	return mItemImage;
    }

    /**
     * The divider stays visible either way; only the footer text layout is switched, to GONE when
     * show is true and VISIBLE otherwise.
     */
    public void showFooterAsDivider (boolean show) {
        if (show) {
            mFooterDivider.setVisibility(View.VISIBLE);
            mFooterTextLayout.setVisibility(View.GONE);
        } else {
            mFooterDivider.setVisibility(View.VISIBLE);
            mFooterTextLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setItemTextColor ( int color ) {
        // Colour is applied only when the name has text, so a blank name keeps its current colour.
        if (mItemName.getText().length() > 0) {
            mItemName.setTextColor(color);
        }
    }

    public void setDescriptionText ( String descriptionText) {
        // Null and empty text both hide the description and use the normal top padding; otherwise
        // the larger padding makes room for the description.
        if (TextUtils.isEmpty(descriptionText)) {
            // reduce padding since no description
            mItemName.setPadding(mPaddingLeft, mPaddingTop, 0, 0);
            mDescription.setVisibility(View.GONE);
        } else {
            mItemName.setPadding(mPaddingLeft, mTopPaddingWithDescription, 0, 0);
            mDescription.setVisibility(View.VISIBLE);
            mDescription.setText(descriptionText);
        }
    }

    /**
     * A null bitmap hides the image view instead of clearing it, so the row collapses.
     */
    public void setItemImage (Bitmap bm) {
        if (bm != null) {
            mItemImage.setImageBitmap(bm);
            mItemImage.setVisibility(View.VISIBLE);
        } else {
            mItemImage.setVisibility(View.GONE);
        }
    }

    public void setItemImage (Uri uri) {
        if (uri != null) {
            mItemImage.setImageURI(uri);
            mItemImage.setVisibility(View.VISIBLE);
        } else {
            mItemImage.setVisibility(View.GONE);
        }
    }

    public void centerItemName() {
        // Casts to LinearLayout.LayoutParams, so the name's parent must be a LinearLayout or a
        // ClassCastException is thrown; OR-ing keeps any existing vertical gravity bits.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mItemName.getLayoutParams();
        params.gravity |= Gravity.CENTER_HORIZONTAL;
        mItemName.setLayoutParams(params);
    }

    public void centerDescription() {
        // Same rule as centerItemName: the description's parent must be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mDescription.getLayoutParams();
        params.gravity |= Gravity.CENTER_HORIZONTAL;
        mDescription.setLayoutParams(params);
    }

}
