/*
 * Shows two texts, unselected (list) and selected (cart), with list and cart icons and a checkout
 * button. setPriceData stores the texts and line counts, and refreshPriceText applies them.
 * Without action bar support, it picks a font size from the text after the last currency symbol
 * and shows the icon and button only for non-empty cart text. flashListView and flashCartView play
 * one shared pulse on an icon; when it ends, and when the button is clicked, the bar calls its
 * Manager if one is set. getVisibilityInList reports whether the bar, as a list child, touches the
 * list's top (-1) or bottom (1) edge, or neither (0).
 */
package com.obletix.GroceryIQ.listbuilding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.app.ActionBarUtils;
import com.obletix.GroceryIQ.widget.LengthAdaptiveTextView;

public class CheckoutBar extends LinearLayout implements Animation.AnimationListener,
		View.OnClickListener {

	/**
	 * Set by CartListFrame.invalidateCheckoutBarBinding; nothing in this class reads or clears it.
	 */
	public boolean mNeedsBinding = false;

	/**
	 * This bar itself calls only clearCheckoutBarAnimations and onCheckoutButtonClicked;
	 * CartListView calls the two manage methods.
	 */
	interface Manager {
		void disableCheckout();

		void enableCheckout();

		void clearCheckoutBarAnimations();

		void manageCheckoutBar();

		void manageCheckoutBarInTransition();

		/**
		 * Handle the checkout button click
		 */
		void onCheckoutButtonClicked();
	}

	private Manager mCheckoutBarManager;

	public void setCheckoutBarManager(Manager checkoutBarManager) {
		mCheckoutBarManager = checkoutBarManager;
	}

	public void clearCheckoutBarManager() {
		mCheckoutBarManager = null;
	}

	protected boolean mInUse = false;
	protected ImageView mListImage = null;
	protected ImageView mCartImage = null;
	protected LengthAdaptiveTextView mSelectedTextView = null;
	protected LengthAdaptiveTextView mUnselectedTextView = null;

	/**
	 * Doubles the icon's scale while shifting it by minus half its own width and height over 200
	 * ms; no fill-after is set, so the icon ends at its normal size.
	 */
	private static class PulseAnimation extends AnimationSet {
		public PulseAnimation(CheckoutBar listener) {
			super(true);
			Animation animation = new ScaleAnimation(1, 2, 1, 2);
			addAnimation(animation);
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,  -0.5f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.5f);
			addAnimation(animation);
			setDuration(200);
			setAnimationListener(listener);
		}
	};

	/**
	 * One instance is shared by both icons, so each flash method clears the other icon before
	 * starting it.
	 */
	protected final PulseAnimation mPulseAnimation;
	
	protected ImageView mCartIcon = null;
	protected Button mCheckoutButton = null;
	public CheckoutBar(Context context) {
		super(context);
		mPulseAnimation = new PulseAnimation(this);
	}

	public CheckoutBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPulseAnimation = new PulseAnimation(this);
	}

	protected String mSelectedText = "";
	protected String mUnselectedText = "";
	protected int mUnselectedLines = 1;
	protected int mSelectedLines = 1;
	/**
	 * The initializer runs in the constructors right after super(context), so getContext is
	 * already set.
	 */
	protected final String mCurrencyText = getContext().getResources().getString(R.string.currency_symbol);
	protected final float mFontCartTextLarge = 16;
	protected final float mFontCartTextSmall = 11;
	/**
	 * setTextSize(float) uses scaled pixels, so both fonts are in sp; text from the symbol on
	 * shorter than 10 characters gets the large font.
	 */
	protected final int mSmallTextLength = 10;
	/**
	 * Set by setPriceData but not read in this class.
	 */
	protected boolean mbForceRedraw = false;
	

	/**
	 * refreshPriceText uses views found in onFinishInflate, so this must be called after
	 * inflation.
	 */
	public void setPriceData(String unselectedText, int unSelectedLines, String selectedText, int selectedLines) {
		mUnselectedText = unselectedText;
		mSelectedText = selectedText;
		mUnselectedLines = unSelectedLines;
		mSelectedLines = selectedLines;

		refreshPriceText();
		mbForceRedraw = true;
	}
	
	public void refreshPriceText() {
		if (!ActionBarUtils.isActionBarSupported()) {
			// Short text from the last currency symbol on gets the large font
			int position = mUnselectedText.lastIndexOf(mCurrencyText);
			// With a one-character symbol at index 9 of a 15-character text, the length is 6,
			// below 10, so the font is large; with no symbol, lastIndexOf gives -1 and the length
			// becomes text length plus 1.
			int hiddenTextLength = mUnselectedText.length() - position;
			boolean useLargeText = hiddenTextLength < mSmallTextLength;
			
			mUnselectedTextView.setTextSize(useLargeText ? mFontCartTextLarge: mFontCartTextSmall);
	 		mUnselectedTextView.setText(mUnselectedText);
	 		mUnselectedTextView.setLines(mUnselectedLines);

	 		position = mSelectedText.lastIndexOf(mCurrencyText);
			hiddenTextLength = mSelectedText.length() - position;
			useLargeText = hiddenTextLength < mSmallTextLength;
			
			mSelectedTextView.setTextSize(useLargeText ? mFontCartTextLarge: mFontCartTextSmall);
	 		mSelectedTextView.setText(mSelectedText);
	 		mSelectedTextView.setLines(mSelectedLines);
	 		
	 		// INVISIBLE rather than GONE keeps their space, so the bar layout does not shift when
	 		// the cart empties.
	 		if (mSelectedText.length() > 0 ) {
	 			mCartIcon.setVisibility(View.VISIBLE);
	 			mCheckoutButton.setVisibility(View.VISIBLE);
	 		} else {
	 			mCartIcon.setVisibility(View.INVISIBLE);
	 			mCheckoutButton.setVisibility(View.INVISIBLE);
	 		}
		} else {
		    // Action-bar mode sets only the texts and the cart icon; font size, line counts and
		    // the checkout button are left alone.
		    mUnselectedTextView.setText(mUnselectedText);
		    mSelectedTextView.setText(mSelectedText);
		    mCartIcon.setVisibility(mSelectedText.length() > 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Same view as mCheckoutButton; only this button gets the click listener.
		Button cb = (Button)findViewById(R.id.checkoutButton);
		cb.setOnClickListener(this);
		
		mListImage = (ImageView)findViewById(R.id.listIcon);
		mCartImage = (ImageView)findViewById(R.id.cartIcon);
		mUnselectedTextView = (LengthAdaptiveTextView)findViewById(R.id.listCount);
		mSelectedTextView = (LengthAdaptiveTextView)findViewById(R.id.cartCount);
		// Same id as mCartImage, so both fields refer to one view.
		mCartIcon = (ImageView)findViewById(R.id.cartIcon);
		mCheckoutButton = (Button)findViewById(R.id.checkoutButton);

		if (!ActionBarUtils.isActionBarSupported()) {
			// Adaptive width is turned off where refreshPriceText sets the font sizes itself.
			mUnselectedTextView.setAdaptiveWidthEnabled(false);
			mSelectedTextView.setAdaptiveWidthEnabled(false);
		}
	}

	public void flashListView() {
		mCartImage.clearAnimation();
		mListImage.startAnimation(mPulseAnimation);
	}

	public void flashCartView() {
		mListImage.clearAnimation();
		mCartImage.startAnimation(mPulseAnimation);
	}

	public void clearBarAnimations() {
		mListImage.clearAnimation();
		mCartImage.clearAnimation();
	}

	public void setInUse(boolean inUse) {
		mInUse = inUse;
	}

	public boolean isInUse() {
		return mInUse;
	}

	public int getVisibilityInList() {
		int visibility = 0;
		// Returns 0 when the bar is not in use or has no parent; when in use, the parent is cast
		// to AbsListView, so the bar must then be a list child.
		if (mInUse) {
			ViewParent parent = getParent();
			if (parent != null) {
				AbsListView listView = (AbsListView) parent;
				int topOfList = listView.getListPaddingTop();
				int bottomOfList = listView.getHeight()	- listView.getListPaddingBottom();

				// Touching counts: with a top padding of 8, a bar whose top is at 8 reports -1.
				if (getTop() <= topOfList) {
					visibility = -1;
				} else if (getBottom() >= bottomOfList) {
					visibility = 1;
				}
			}
		}
		return visibility;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (mCheckoutBarManager != null) {
			// Runs when either icon's pulse finishes; the manager decides which bars to clear.
			mCheckoutBarManager.clearCheckoutBarAnimations();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onClick(View view) {
		// The id check allows only the checkout button to reach the manager.
		if (view.getId() == R.id.checkoutButton && mCheckoutBarManager != null) {
			mCheckoutBarManager.onCheckoutButtonClicked();
		}
	}

}
