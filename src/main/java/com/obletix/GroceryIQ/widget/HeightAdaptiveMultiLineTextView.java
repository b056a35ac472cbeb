package com.obletix.GroceryIQ.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.obletix.GroceryIQ.R;

/**
 * A version of TextView that seeks to progressively lower the text size until the text fits above a height threshold.
 *
 * pod_description_text_cutoff determines the threshold where the text is "too big".  If the text is too big it first tries to shrink it over a certain
 * number of stages; if it still does not fit, it is truncated above the threshold and ellipsized.
 */
public class HeightAdaptiveMultiLineTextView extends TextView
{
    /**
     *  The number of stages over which we will try to shrink the text.
     */
    private final static int    STAGES                      = 2;

    /**
     *  The standard text size, in pixels.
     */
    private final float         mOriginalTextSize           = getContext().getResources().getDimension(R.dimen.pod_internal_text_size_small);

    /**
     *  The text cut-off.  Text lines ending at this and below are over the limit.
     */
    private final int           mThreshold                  = getContext().getResources().getDimensionPixelSize(R.dimen.pod_description_text_cutoff);

    /**
     *  The decrement per stage: half a dip, in pixels at the current density.
     */
    private final float         mIncrement                  = (getDisplayDensity((Activity) getContext())) / 2;

    /**
     *  If true, onTextChanged does not adapt the text.
     *
     *  This exists as the adapting itself sets the text, which triggers onTextChanged again.
     */
    private boolean             mDisableSpecialProcessingOnSetText = false;

    /**
     *  Scratch rect used when querying line bounds.
     */
    private final Rect          mScratchRect                = new Rect();

    /**
     *  The original text requested to be displayed by the instantiation of this control.
     *
     *  If the text is adapted then this will remain, while getText() may return the adapted string.
     */
    private CharSequence        mOriginalText;

    public
    HeightAdaptiveMultiLineTextView(Context context)
    {
        super(context);
    }

    public
    HeightAdaptiveMultiLineTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public
    HeightAdaptiveMultiLineTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Returns the current density of the display
     */
    private static float
    getDisplayDensity(Activity activityContext)
    {
        final DisplayMetrics metrics = new DisplayMetrics();

        activityContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.density;
    }

    /**
     * Returns the bottom of the given line, offset by this view's top.
     *
     * @return bottom line
     */
    private int
    getLineBottom(final int lineNumber)
    {
        // Line bounds are relative to this view. Adding getTop puts them in the parent's
        // coordinates, the same frame as mThreshold. Example: a line bottom of 40 in a view whose
        // top is 30 gives 70.
        getLineBounds(lineNumber, mScratchRect);

        return mScratchRect.bottom + getTop();
    }

    public void
    invalidateOriginalText()
    {
        // Makes the view forget its text. Until new text is set, size changes do not adapt
        // anything.
        mOriginalText = null;
    }

    /**
     * Shrinks the text size of the label text until it fits the threshold.
     */
    private void
    AdaptTextToViewSize()
    {
        final int width = getWidth();

        // Width is 0 before layout. onSizeChanged calls this again once a width exists.
        if (0 == width)
        {
            return;
        }

        if (mOriginalText == null)
        {
            return;
        }

        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        // The height is unspecified so the layout holds every line of the text rather than
        // clipping it.
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(/* Ignored */0, View.MeasureSpec.UNSPECIFIED);

        // As we run into a problem try smaller values.
        float currentSize = mOriginalTextSize;

        // Set the text back to its original text.
        {
            mDisableSpecialProcessingOnSetText = true;
            // The guard stops onTextChanged from replacing mOriginalText with this text. Restoring
            // the full text also undoes any earlier "..." cut.
            setText(mOriginalText);
            mDisableSpecialProcessingOnSetText = false;
        }

        // Always start from scratch; a fresh layout is required for setLines() below to work
        setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);

        measure(widthMeasureSpec, heightMeasureSpec);

        int lineCount = getLineCount();
        int lastLineBottom = getLineBottom(lineCount - 1);

        // Shrinks at most STAGES times and stops as soon as the last line ends above the
        // threshold. With STAGES 2 and density 2.0, size S can drop to S-2px.
        for (int i = 0; (i < STAGES) && (lastLineBottom >= mThreshold); ++i)
        {
            currentSize -= mIncrement;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);

            measure(widthMeasureSpec, heightMeasureSpec);
            lineCount = getLineCount();

            lastLineBottom = getLineBottom(lineCount - 1);
        }

        // The text is still too tall at the smallest size. Keep only the lines above the first
        // line that reaches the threshold.
        if (lastLineBottom >= mThreshold)
        {
            for (int i = 1; i < lineCount; ++i)
            {
                if (getLineBottom(i) >= mThreshold)
                {
                    setLines(i);
                    measure(widthMeasureSpec, heightMeasureSpec);

                    Layout textLayout = getLayout();
                    int lineEndIndex = textLayout.getLineEnd(i - 1);
                    CharSequence subSequence = mOriginalText.subSequence(0, lineEndIndex);
                    // Trailing whitespace and three more characters are dropped to make room for
                    // "...". Example: a cut of trimmed length 20 keeps 17 characters plus "...".
                    CharSequence subSequenceAdjusted = subSequence.subSequence(0, Math.max(0, TextUtils.getTrimmedLength(subSequence) - 3));
                    String newText = subSequenceAdjusted.toString() + "...";

                    mDisableSpecialProcessingOnSetText = true;
                    // Guarded so that this cut text is not recorded as the original text.
                    super.setText(newText);
                    mDisableSpecialProcessingOnSetText = false;

                    break;
                }
            }
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        if (!mDisableSpecialProcessingOnSetText)
        {
            // Only text set from outside, not by the adaptation, becomes the original text.
            mOriginalText = text;
            AdaptTextToViewSize();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        AdaptTextToViewSize();
    }

}
