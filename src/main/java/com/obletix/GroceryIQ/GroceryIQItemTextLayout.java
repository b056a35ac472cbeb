/*
 * Displays one item row: a name, an optional description, an optional image and a footer. Child
 * views and padding sizes are looked up once, when inflation finishes. After that, the setters
 * toggle each view's visibility from its input. The description setter also moves the name's top
 * padding, so the name sits differently when a description is present.
 */
package com.obletix.GroceryIQ;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class GroceryIQItemTextLayout extends RelativeLayout {
	protected TextView mItemName;
	protected TextView mDescription;
	protected ImageView mItemImage;
	protected View mFooterDivider;
	protected View mFooterTextLayout;
	
	//paddings applied to the item name depending on whether
	//a description is shown
	protected int mPaddingLeft;
	protected int mPaddingTop;
	protected int mTopPaddingWithDescription;
	
	public GroceryIQItemTextLayout(Context context) {
		super(context);
	}
	
	public GroceryIQItemTextLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GroceryIQItemTextLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The child lookups only work once the children exist, which is why this runs from
	 * onFinishInflate. Any setter called before then would hit null fields.
	 */
	protected void initialize() {
		mItemName = (TextView)findViewById(R.id.itemName);
		mDescription = (TextView)findViewById(R.id.itemDescription);
		mItemImage = (ImageView)findViewById(R.id.itemImage);
		mFooterDivider = findViewById(R.id.footer_divider);
		mFooterTextLayout = findViewById(R.id.search_result_text_layout);
		
		mPaddingLeft = getContext().getResources().getDimensionPixelOffset(R.dimen.left_padding_main_text);
		mPaddingTop = getContext().getResources().getDimensionPixelOffset(R.dimen.top_padding_main_text);
		mTopPaddingWithDescription = getContext().getResources().getDimensionPixelOffset(R.dimen.top_padding_main_text_with_description);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initialize();
	}
	
	public void setItemName(String itemName) {
		mItemName.setText(itemName);
	}
	
	public CharSequence getItemName() {
		return mItemName.getText();
	}
	
	/**
	 * The divider is shown in both branches. The flag only decides whether the footer text layout
	 * is hidden (GONE) or shown.
	 */
	public void showFooterAsDivider(boolean isEmpty) {
		if (isEmpty) {
			mFooterDivider.setVisibility(View.VISIBLE);
			mFooterTextLayout.setVisibility(View.GONE);
		} else {
			mFooterDivider.setVisibility(View.VISIBLE);
			mFooterTextLayout.setVisibility(View.VISIBLE);
		}
	}

	public void setItemTextColor(int color) {
		// When the name is empty, the colour is not applied and the previous colour stays.
		if (mItemName.getText().length() > 0) {
			mItemName.setTextColor(color);
		}
	}
	
	public void setDescriptionText(String description) {
		// A null or empty description hides the description and uses the normal top padding. Any
		// other text uses the larger padding. Both cases set the right and bottom padding to 0,
		// which overwrites any layout values.
		if(TextUtils.isEmpty(description)) {
			mItemName.setPadding(mPaddingLeft, mPaddingTop, 0, 0);
			mDescription.setVisibility(View.GONE);
		} else {
			mItemName.setPadding(mPaddingLeft, mTopPaddingWithDescription, 0, 0);
			mDescription.setVisibility(View.VISIBLE);
			mDescription.setText(description);
		}
	}

	/**
	 * A null bitmap hides the image with GONE, which frees its space. The old bitmap stays set on
	 * the view.
	 */
	public void setItemImage(Bitmap imageBitmap) {
		if(imageBitmap != null) {
			mItemImage.setImageBitmap(imageBitmap);
			mItemImage.setVisibility(View.VISIBLE);
		} else {
			mItemImage.setVisibility(View.GONE);
		}
	}
	
	public void centerItemName() {
		// The cast assumes the name view's parent is a LinearLayout. Any other parent throws
		// ClassCastException. OR-ing the gravity keeps any existing vertical bits. Calling
		// setLayoutParams again makes the change take effect.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mItemName.getLayoutParams();
		params.gravity |= Gravity.CENTER_HORIZONTAL;
		mItemName.setLayoutParams(params);
	}
	
	public void centerDescription() {
		// This follows the same rule as centerItemName: the description's parent must also be a
		// LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mDescription.getLayoutParams();
		params.gravity |= Gravity.CENTER_HORIZONTAL;
		mDescription.setLayoutParams(params);
	}
}
