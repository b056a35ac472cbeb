package com.obletix.GroceryIQ.couponing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A version of TextView that seeks to progressively lower the text size until the text will fit the allotted space.
 */
public class GroceryIQLengthAdaptiveTextView extends TextView
{

    /**
     * The loop allows stage 0 through FALLBACK_STAGES, so up to 7 shrinks of one dip each.
     * Example: density 1.5 and an 18px maximum can go down to 7.5px.
     */
    private final static int FALLBACK_STAGES = 6;

    /**
     * Each constructor casts its context to an Activity, so this view can only be created with
     * one.
     */
    private final float      mDensity;

    /**
     *  Our maximum text size.  Smaller sizes will be used to fit the text.
     *  This is set from the size attribute.
     */
    private float            mMaxTextSize;

    /**
     * Returns the current density of the display
     */
    private static float getDisplayDensity(Activity activityContext)
    {
        final DisplayMetrics metrics = new DisplayMetrics();

        activityContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.density;
    }

    public GroceryIQLengthAdaptiveTextView(Context context)
    {
        super(context);
        mDensity = getDisplayDensity((Activity) context);
    }

    public GroceryIQLengthAdaptiveTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mDensity = getDisplayDensity((Activity) context);
    }

    public GroceryIQLengthAdaptiveTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mDensity = getDisplayDensity((Activity) context);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        //  Get our text size from the inflated attributes.
        mMaxTextSize = getTextSize();
        setEllipsize(null);
    }

    private float getTextWidth(String text)
    {
        /*
         * Text width plus the horizontal padding.
         */
        return getPaddingLeft() + getPaint().measureText(text) + getPaddingRight();
    }

    /**
     * Shrinks the text size of the label text until it fits the bounding view.
     */
    private void adaptTextSizeToViewWidth()
    {
        // The text must be a plain String for this cast to work.
        final String text = (String) getText();

        final float availableWidth = (float) getWidth();

        // Empty text and views not yet laid out are skipped. A later size change retries.
        if (!TextUtils.isEmpty(text) && (availableWidth > 0))
        {
            float currentSize = mMaxTextSize;

            // Always start from scratch.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
            // Padding from the previous pass is cleared so the width is measured fresh.
            setPadding(0, 0, 0, 0);

            float minTextWidth = getTextWidth(text);
            final int originalTextHeight = getLineHeight();

            // Try shrinking the font a limited number of stages to fit the view,
            // padding the top to keep the text vertically centered.
            int stage = 0;
            while (minTextWidth > availableWidth && stage <= FALLBACK_STAGES)
            {
                currentSize -= mDensity;
                setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);

                final int newTextHeight = getLineHeight();
                // Top padding of half the lost line height keeps the text centred. Example: a line
                // going from 24 to 20 gives 2px of padding.
                setPadding(0, (originalTextHeight - newTextHeight) / 2, 0, 0);

                minTextWidth = getTextWidth(text);

                ++stage;
            }

            if (minTextWidth > availableWidth)
            {
                setEllipsize(TextUtils.TruncateAt.END);
            }

        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        adaptTextSizeToViewWidth();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        adaptTextSizeToViewWidth();
    }
}
