/*
 * Base view for an offer pod that shows one line of offer text. onFinishInflate binds mL2 to the
 * pod_l1 child, and initFromOfferData then stores the offer id and fills that text view.
 * Subclasses extend both steps.
 */
package com.obletix.GroceryIQ.couponing;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obletix.GroceryIQ.R;

/**
 * View class.  Used for setting up pods in GroceryIQ.
 *
 */
public class GroceryIQOfferBaseView extends RelativeLayout
{
    // View Attributes
    protected TextView              mL2         = null;

    /**
     * Stays -1 until initFromOfferData stores a real id.
     */
    protected long                  mId         = -1;

    /**
     * URI of the image associated with this offer.
     */
    protected String                mTargetImageUri;

    public GroceryIQOfferBaseView(Context context)
    {
        super(context);
    }

    public GroceryIQOfferBaseView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GroceryIQOfferBaseView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void initFromOfferData(
                                  final long id,
                                  final String l1,
                                  final String l2,
                                  final String value,
                                  final String brand
    )
    {
        mId = id;

        String displayText;

        // l2 wins whenever it is non-empty; for l1 "A" and l2 "" the view shows "A". When l2 is
        // empty, l1 must be non-null because replace is called on it.
        if (TextUtils.isEmpty(l2))
        {
            displayText = l1;
        }
        else
        {
            displayText = l2;
        }

        // Turns HTML line breaks into real newlines, so "Save<br>now" shows as two lines; only the
        // exact lowercase "<br>" is replaced.
        displayText = displayText.replace("<br>", "\n");
        mL2.setText(displayText);
    }

    // --------------------------------------------------------------------------
    // View Overrides
    // --------------------------------------------------------------------------

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Looked up only after inflation, so initFromOfferData must not be called before
        // onFinishInflate has run.
        mL2 = (TextView) findViewById(R.id.pod_l1);
    }

    // --------------------------------------------------------------------------
    // Accessors
    // --------------------------------------------------------------------------

    public String getTargetImageUri()
    {
        return mTargetImageUri;
    }

    public void setTargetImageUri(String targetImageUri)
    {
        this.mTargetImageUri = targetImageUri;
    }
}
