/*
 * Shows a shopping-cart checkout bar with two price texts, a cart icon and a checkout button, and
 * can pulse one of two images. onFinishInflate finds the child views and sends checkout-button
 * clicks to the host activity, which must be a GroceryIQCartList; refreshPriceText needs those
 * views, so setPriceData works only after inflation. flashListView and flashCartView both use one
 * shared PulseAnimation, and when it ends the bar asks the activity to clear the bar's animations.
 * getVisibilityInList reports whether the bar, while marked in use, touches the top or bottom edge
 * of its parent list.
 */
package com.obletix.GroceryIQ;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * \class GroceryIQCheckoutBar GroceryIQCheckoutBar.java
 * \brief Class representing the checkout bar of the GroceryIQCartList activity
 */
public class GroceryIQCheckoutBar extends LinearLayout implements Animation.AnimationListener {
    public boolean mNeedsBinding = false;

    /**
     * Read only by getVisibilityInList; while false that method always returns 0.
     */
    protected boolean mInUse = false;

    // Widgets
    protected ImageView mListImage = null;
    protected ImageView mCartImage = null;
    protected TextView mSelectedTextView = null;
    protected TextView mUnselectedTextView = null;

    protected ImageView mCartIcon = null;
    protected Button mCheckoutButton = null;

    /**
     * One instance serves both images, so starting it on one image goes with clearing it from the
     * other.
     */
    protected final PulseAnimation mPulseAnimation = new PulseAnimation(this);

    // Storage for contents of text views.
    protected String mSelectedText =  "";
    protected String mUnselectedText = "";

    protected int mUnselectedLines = 1;
    protected int mSelectedLines = 1;

    /**
     * Field initializers run after the LinearLayout constructor, so getContext() is already set
     * here; the symbol is used to size the price texts.
     */
    protected final String mCurrencyText = getContext().getResources().getString(R.string.currency_symbol);
    protected final float mFontCartTextLarge = 16.0f;
    protected final float mFontCartTextSmall = 11.0f;
    /**
     * Threshold, in characters, on the span from the last currency symbol to the end of a price
     * text; shorter spans get the large font.
     */
    protected final int mSmallTextLength = 10;

	public GroceryIQCheckoutBar(Context context) {
		super(context);
	}

	public GroceryIQCheckoutBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public void setPriceData(String nUnselectedText, int nUnselectedLineNum, String nSelectedText, int nSelectedLineNum) {
        mUnselectedText = nUnselectedText;
        mSelectedText = nSelectedText;
        mUnselectedLines = nUnselectedLineNum;
        mSelectedLines = nSelectedLineNum;
        refreshPriceText();
        mbForceRedraw = true;
    }

    protected boolean mbForceRedraw = false;
    
    public void refreshPriceText() {
        // If the symbol starts at index 8 of a 14-character text, the span is 6, below 10, so 16
        // sp is used. With no symbol, lastIndexOf gives -1 and the whole length plus one is
        // compared.
        int nCurrencyPlace = mUnselectedText.lastIndexOf(mCurrencyText);
        int nCurrencyLength = mUnselectedText.length() - nCurrencyPlace;
        mUnselectedTextView.setTextSize((nCurrencyLength < mSmallTextLength) ? mFontCartTextLarge : mFontCartTextSmall);
        mUnselectedTextView.setText(mUnselectedText);
        mUnselectedTextView.setLines(mUnselectedLines);

        nCurrencyPlace = mSelectedText.lastIndexOf(mCurrencyText);
        nCurrencyLength = mSelectedText.length() - nCurrencyPlace;
        mSelectedTextView.setTextSize((nCurrencyLength < mSmallTextLength) ? mFontCartTextLarge : mFontCartTextSmall);
        mSelectedTextView.setText(mSelectedText);
        mSelectedTextView.setLines(mSelectedLines);

        // INVISIBLE rather than GONE keeps the icon's and button's space in the layout when
        // nothing is selected.
        if (mSelectedText.length() > 0) {
            mCartIcon.setVisibility(VISIBLE);
            mCheckoutButton.setVisibility(VISIBLE);
        } else {
            mCartIcon.setVisibility(INVISIBLE);
            mCheckoutButton.setVisibility(INVISIBLE);
        }
    }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

        // Clicks on the checkout button are handled by the activity.
        GroceryIQCartList activity = (GroceryIQCartList) getContext();
        Button cb = (Button)findViewById(R.id.checkoutButton);
        cb.setOnClickListener(activity);
                
        mListImage = (ImageView) findViewById(R.id.listIcon);
        mCartImage = (ImageView) findViewById(R.id.cartIcon);
        mUnselectedTextView = (TextView) findViewById(R.id.listCount);
        mSelectedTextView = (TextView) findViewById(R.id.cartCount);
        // Looked up with the same id as mCartImage, so the visibility set in refreshPriceText
        // applies to the image that flashCartView pulses.
        mCartIcon = (ImageView) findViewById(R.id.cartIcon);
        mCheckoutButton = (Button) findViewById(R.id.checkoutButton);
	}

	public void flashListView() {
	    // Clearing the other image first leaves the shared animation running on only one image at
	    // a time.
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

    /**
     * Plays the scale and translation together over 200 ms and reports its end to the owning bar.
     */
    private static class PulseAnimation extends AnimationSet {
        public PulseAnimation(GroceryIQCheckoutBar listener)
        {
            super(true);

            // With no pivot given, the scale grows from the view's top-left corner, which the
            // translation below offsets.
            Animation sa = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f);
            addAnimation(sa);

            // Scaling by 2 and translating from 0.0 to -0.5 of the view's own size
            // keeps the image centered while it grows.
            Animation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -0.5f);
            addAnimation(ta);
            
            setDuration(200);
            setAnimationListener(listener);
        }
    }

    /**
     * Returns -1 when the bar's top is at or above the list's top padding edge, 1 when its bottom
     * is at or below the bottom padding edge, and 0 otherwise, when not in use, or with no parent.
     * With a 500-pixel list and no padding, a bar at 0..40 gives -1 and one at 460..500 gives 1.
     * The parent must be an AbsListView or the cast throws.
     */
    public int getVisibilityInList() {
        int returnValue = 0;
        if (mInUse) {
            ViewParent parentView = getParent();
            if (parentView != null) {
                AbsListView listView = (AbsListView)parentView;
                int top = listView.getListPaddingTop();
                int bottom = listView.getHeight() - listView.getListPaddingBottom();
                if (getTop() <= top) {
                    returnValue = -1;
                } else if (getBottom() >= bottom) {
                    returnValue = 1;
                }
            }
        }
        return returnValue;
    }

    /**
     * Runs after either image's pulse finishes, so the activity decides which bar animations to
     * clear.
     */
    public void onAnimationEnd(Animation animation) {
        GroceryIQCartList activity = (GroceryIQCartList) getContext();
        activity.clearCheckoutBarAnimations();
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
