package com.obletix.GroceryIQ.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * LengthAdaptiveTextView extends TextView to adapt the font size based on the
 * length of the text to fit within the view.
 */
public class LengthAdaptiveTextView extends TextView
{
    /*
     * Number of smaller font sizes to attempt to render the text with if it
     * initially is too wide to fit within the view. Each stage reduces the
     * text size by one density-independent pixel.
     */
    private final static int FALLBACK_STAGES = 6;

    /**
     * The maximum size of the font for rendering.
     */
    private float mMaxTextSize;

    /**
     * True if adaptive width is enabled and false if it is disabled.
     */
    private boolean mAdaptiveWidthEnabled = true;

    /**
     * The display density
     */
    private final float mDensity;

    public LengthAdaptiveTextView(Context context)
    {
        super(context);

        // The context must be an Activity; with any other context this cast throws
        // ClassCastException and the view cannot be created.
        mDensity = getDisplayDensity((Activity)getContext());
    }

    public LengthAdaptiveTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mDensity = getDisplayDensity((Activity)getContext());
    }

    public LengthAdaptiveTextView(Context context, AttributeSet attrs,
            int defStyle)
    {
        super(context, attrs, defStyle);

        mDensity = getDisplayDensity((Activity)getContext());
    }

    /**
     * Return the display density of the given Activity.
     *
     * @param activity
     * @return The display density of the given Activity
     */
    private static float getDisplayDensity(Activity activity)
    {
        // density is pixels per dp, so each fallback stage below removes mDensity pixels, e.g. 2
        // px at a density of 2.0.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.density;
    }

    @Override
    protected void onFinishInflate()
    {
        // For inflated views mMaxTextSize is set here, after super has applied the XML attributes,
        // so the inflated size becomes the ceiling for every later pass.
        super.onFinishInflate();

        /*
         * Tag as scalable by recording the original size
         */
        mMaxTextSize = getTextSize();

        /*
         * Ellipsizing is only applied when the text cannot be made to fit, so
         * "undo" any XML setting by nulling it out.
         */
        setEllipsize(null);
    }

    /**
     * Returns the measured text width.
     *
     * @param text
     * @return The measured text width
     */
    private float getTextWidth(String text)
    {
        float basicWidth =
                this.getPaint().measureText(text);

        /*
         * We must add padding that is required by the view as well.
         */
        return getPaddingLeft() + basicWidth + getPaddingRight();
    }

    /**
     * Adapts the text size of the rendered text to match within the view
     * bounds.
     */
    private void adaptTextSizeToViewWidth()
    {
        if (mAdaptiveWidthEnabled)
        {
            String text = getText().toString();
            Float viewWidth = (float) getWidth();

            // Before layout getWidth() is 0, so text set during construction or inflation leaves
            // size and padding untouched until onSizeChanged runs.
            if (!TextUtils.isEmpty(text) && viewWidth > 0)
            {
                /*
                 * Determine how big the text would be if it was rendered on one
                 * line with the maximum font size.
                 */
                if (mMaxTextSize == 0)
                {
                    mMaxTextSize = getTextSize();
                }
                float currentTextSize = mMaxTextSize;
                // Each pass restarts from the maximum size and zero padding, so text that gets
                // shorter can grow back instead of staying at an earlier reduced size. This also
                // drops any padding set in XML.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
                setPadding(0, 0, 0, 0);

                /*
                 * Reduce the font size until the text fits within the view.
                 */
                float textWidth = getTextWidth(text);

                /*
                 * Determine how big the text would be on the first line.
                 */
                int originalTextHeight = getLineHeight();

                int count = 0;
                // count runs from 0 to FALLBACK_STAGES inclusive, so there are up to seven
                // reductions: 32 px at density 2.0 can fall to 18 px.
                while (textWidth > viewWidth && count <= FALLBACK_STAGES)
                {
                    currentTextSize -= mDensity;
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);

                    textWidth = getTextWidth(text);
                    int newTextHeight = getLineHeight();
                    // Top padding of half the lost line height keeps the smaller text centred on
                    // the full-size line, e.g. 30 px to 26 px gives 2 px; odd differences round
                    // down.
                    setPadding(0, (originalTextHeight - newTextHeight) / 2, 0,
                            0);
                    count++;
                }

                /*
                 * If the text, even with the smallest size we allow, will
                 * still be too wide to be rendered, then use ellipsizing.
                 */
                if (textWidth > viewWidth)
                {
                    setEllipsize(TruncateAt.END);
                }
            }
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
            final int before, final int after)
    {
        super.onTextChanged(text, start, before, after);

        adaptTextSizeToViewWidth();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        adaptTextSizeToViewWidth();
    }

    /**
     * Returns the state of adaptive width.
     *
     * @return the state of adaptive width
     */
    public boolean getAdaptiveWidthEnabled()
    {
        return mAdaptiveWidthEnabled;
    }

    /**
     * Enables or disables the adaptive width setting.
     *
     * @param enabled
     *            Set to true to enable adaptive width and false to disable
     *            adaptive width.
     */
    public void setAdaptiveWidthEnabled(boolean enabled)
    {
        if (enabled != mAdaptiveWidthEnabled)
        {
            mAdaptiveWidthEnabled = enabled;
            if (mAdaptiveWidthEnabled)
            {
                adaptTextSizeToViewWidth();
            }
            else
            {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, mMaxTextSize);
            }
        }
    }
}
