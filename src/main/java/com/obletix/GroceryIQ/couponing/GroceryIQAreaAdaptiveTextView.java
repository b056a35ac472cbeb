package com.obletix.GroceryIQ.couponing;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.obletix.GroceryIQ.R;

/**
 * Subclass of {@link android.widget.TextView} that automatically resizes text
 * to fit within its bounds.
 * 
 */
public class GroceryIQAreaAdaptiveTextView extends TextView {

    /**
     * If onTextChanged fires while the TextView constructor is still running, these fields are
     * still 0. getWidth() is also 0 then, so the width check in adaptTextSizeToViewWidth returns
     * early.
     */
    private final float mInitialTextSize = getContext().getResources().getDimension(R.dimen.pod_value_initial_text_size);     
    
    private final float mWidthMargin = getContext().getResources().getDimension(R.dimen.value_text_width_margin);
    
    private final float mHeightMargin = getContext().getResources().getDimension(R.dimen.value_text_height_margin);

    private static final float DELTA = 0.5f;

    private static final float DIFFERENCE_MARGIN = 1f;

    /**
     * Constructor.
     * 
     * @param context
     */
    public GroceryIQAreaAdaptiveTextView(Context context) {
        super(context);
    }

    /**
     * Constructor.
     * 
     * @param context
     * @param attrs
     */
    public GroceryIQAreaAdaptiveTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public GroceryIQAreaAdaptiveTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Counts a single line of text plus vertical padding, so wrapped text is not measured as
     * several lines.
     */
    private float getTextHeight() {
    	float basicHeight = getLineHeight();
    	return basicHeight + getPaddingBottom() + getPaddingTop();
    }
    
    /**
     * Measures the whole string as one unwrapped line plus horizontal padding.
     */
    private float getTextWidth(String text) {
    	float basicWidth = getPaint().measureText(text);
    	return basicWidth + getPaddingLeft() + getPaddingRight();
    }
    
    /**
     * Resize the text so it fits the view width, then shrink it further
     * if it does not fit the view height.
     */
    protected void adaptTextSizeToViewWidth() {
        String text = (String) getText();

        final float width = getWidth() - mWidthMargin;

        // Returns before the first layout (width 0), when the margin leaves no room, and on empty
        // text.
        if (TextUtils.isEmpty(text) || width <= 0)
        	return;

        // Each pass starts from the same initial size, so the result does not depend on the size
        // left by the previous call.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mInitialTextSize);

        float targetTextSize = mInitialTextSize;  
        float initialTextWidth = getTextWidth(text);
        
        // Double the size until the text no longer fits
        float bigSize = targetTextSize;
        float expectedTextWidth = initialTextWidth;
        // Finds an upper bound at which the text is at least as wide as the space. Example:
        // initial 20px measuring 60px in a 200px space tries 40, then 80, and so on until the
        // width reaches 200. Only one of this loop and the next can run. If the width is exactly
        // equal, neither runs.
        while (expectedTextWidth < width) {
            bigSize = bigSize * 2;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, bigSize);
            expectedTextWidth = getTextWidth(text);
        }

        // Halve the size until the text fits
        float smallSize = targetTextSize;
        expectedTextWidth = initialTextWidth;
        while (expectedTextWidth > width) {
            smallSize = smallSize / 2;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
            expectedTextWidth = getTextWidth(text);
        }
        
        boolean finalize = false;
        // Bisects between the bounds. It stops only when the text fits with at most
        // DIFFERENCE_MARGIN px to spare, or when the bounds are closer than DELTA. An overflowing
        // size always becomes the new upper bound, so the loop never stops on a size that is too
        // wide.
        while (!finalize) {
        	targetTextSize = (smallSize + bigSize) / 2;
        	setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);	// set text view to the expected text size
            expectedTextWidth = getTextWidth(text);
        	float widthDiff = width - expectedTextWidth;
        	if (widthDiff < 0) {		
        		bigSize = targetTextSize;			// set bigger bound to the current size
        	} else if (widthDiff > DIFFERENCE_MARGIN && bigSize - smallSize >= DELTA) {		// difference between bounds not lower than 0.5f
        		smallSize = targetTextSize;			// set smaller bound to the current size
        	} else  {		// widthDiff <= 1f or difference between bounds lower than 0.5f
        		finalize = true;					// we've found what we want - text width is pretty close to the text view width
        	}
        }
        
        // The width-fitted size becomes the upper bound for the height pass.
        bigSize = getTextSize();				// get the resulting text size
        float expectedTextHeight = getTextHeight();			// measure the expected text height
        
        final float newHeight = getHeight() - mHeightMargin;
        
        // The height pass only ever shrinks the text, so the width fit found above still holds.
        // Skipped when the vertical padding leaves no room, since no text size could fit then.
        if (expectedTextHeight > newHeight && newHeight > getPaddingTop() + getPaddingBottom()) {
        	smallSize = bigSize;
            while (expectedTextHeight > newHeight) {
                smallSize = smallSize / 2;
                setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
                expectedTextHeight = getTextHeight();
            }
        	
        	finalize = false;
            while (!finalize) {
            	targetTextSize = (smallSize + bigSize) / 2;
            	setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);	// set text view to the expected text size
            	expectedTextHeight = getTextHeight();
            	float heightDiff = newHeight - expectedTextHeight;
            	if (heightDiff < 0) {		
            		bigSize = targetTextSize;			// set bigger bound to the current size
            	} else if (heightDiff > DIFFERENCE_MARGIN && bigSize - smallSize >= DELTA) {		// difference between bounds not lower than 0.5f
            		smallSize = targetTextSize;			// set smaller bound to the current size
            	} else  {		// heightDiff <= 1f or difference between bounds lower than 0.5f
            		finalize = true;					// we've found what we want - text height is pretty close to the text view height
            	}
            }
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
            final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        adaptTextSizeToViewWidth();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        adaptTextSizeToViewWidth();
    }

}
