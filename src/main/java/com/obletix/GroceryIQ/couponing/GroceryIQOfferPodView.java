package com.obletix.GroceryIQ.couponing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQFixedPointMath;
import com.obletix.GroceryIQ.R;

/**
 * View class.  Used for setting up pods in GroceryIQ.
 *
 * The GroceryIQOfferState, GroceryIQOfferType, etc... are not used here, but if they ever are, care must be taken to make
 *  sure the values used in the where clauses of the managers match.
 *
 * The values here are used as finite states.
 */
public class GroceryIQOfferPodView extends GroceryIQOfferBaseView
{
    // Pod States
    public final static int ADD_TO_CARD                 = 0;
    /**
     * These pod states are passed on to GroceryIQPodBackgroundView through setPodState.
     */
    public final static int ADDED_TO_CARD               = 1;
    public final static int ADDED                       = 2;
    public final static int CLIP                        = 3;
    public final static int CLIPPED                     = 4;
    public final static int EMAILED                     = 5;

    // View Attributes;
    private TextView                mTitle       = null;

    private TextView                mSubtitle    = null;

    private TextView                mValue       = null;

    private GroceryIQPodBackgroundView mBackground  = null;

    private ImageView               mBadge       = null;

    private int                     mOfferState;

    /**
     * Currency symbol used for values of at least one whole unit.
     */
    private static String           sCurrencySymbol     = null;

    /**
     * Currency sub-symbol used for values below one whole unit; examples include the pence symbol and c.
     */
    private static String           sCurrencySubSymbol  = null;

    public GroceryIQOfferPodView(Context context)
    {
        super(context);
    }

    public GroceryIQOfferPodView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GroceryIQOfferPodView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ImageView getBadge()
    {
        return mBadge;
    }

    public void setPodState(int podState)
    {
        mBackground.setPodState(podState);
    }

    public void initFromOfferData(final long id,
                                  final int offerState,
                                  final int podState,
                                  final GroceryIQFixedPointMath.Number value,
                                  final String l1,
                                  final String l2,
                                  final String brand,
                                  final String summary
    )
    {
        // The pod_l1 view in the layout must be a GroceryIQHeightAdaptiveMultiLineTextView, or
        // this cast fails. The old remembered text is cleared before the new text is set and
        // recorded.
        GroceryIQHeightAdaptiveMultiLineTextView l2Template = (GroceryIQHeightAdaptiveMultiLineTextView) mL2;
        // make sure that text is cleared out.
        l2Template.invalidateOriginalText();

        // Set L1 and L2
        initFromOfferData(id, l1, l2, value.getStringValue(), brand);

        // Stores the offer state and hands podState to the background view.
        setOfferState(offerState, podState);

        final int integerValue = value.getIntegerValue();
        final int baseValue = value.getBaseValue();
        final int fractionalValue = value.getFractionalValue();

        // A base value of 0 shows the free text. A zero integer part shows only the fractional
        // digits followed by the sub-symbol, so save_value's arguments come in the opposite order
        // to the whole-unit case.
        if (baseValue == 0)
        {
            mValue.setText(R.string.free_value);
        }
        else if (integerValue == 0)
        {
            mValue.setText(String.format(getContext().getString(R.string.save_value), Integer.toString(fractionalValue), sCurrencySubSymbol));
        }
        else
        {
            final String valueFormat;

            // Whole amounts drop their fractional part, so only the integer is shown.
            if (fractionalValue == 0)
            {
                valueFormat = Integer.toString(integerValue);
            }
            else
            {
                valueFormat = value.getStringValue();
            }
            mValue.setText(String.format(getContext().getString(R.string.save_value), sCurrencySymbol, valueFormat));
        }

        mTitle.setText(summary);
        mSubtitle.setText(brand);
    }

    // --------------------------------------------------------------------------
    // View Overrides
    // --------------------------------------------------------------------------

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Loaded once per process, from the context of the first pod inflated.
        if (sCurrencySymbol == null)
        {
            sCurrencySymbol = getContext().getString(R.string.currency_symbol);
        }

        if (sCurrencySubSymbol == null)
        {
            sCurrencySubSymbol = getContext().getString(R.string.currency_subsymbol);
        }

        mTitle = (TextView) findViewById(R.id.pod_title);
        mSubtitle = (TextView) findViewById(R.id.pod_subtitle);
        mValue = (TextView) findViewById(R.id.pod_value);
        mBackground = (GroceryIQPodBackgroundView) findViewById(R.id.pod_background);
        mBadge = (ImageView) findViewById(R.id.pod_badge);
    }

    // --------------------------------------------------------------------------
    // Accessors
    // --------------------------------------------------------------------------
    public int getOfferState()
    {
        return mOfferState;
    }

    /**
     * Set the offer state, and set the pod state appropriately.
     */
    public void setOfferState(int offerState, int podState)
    {
        mOfferState = offerState;

        setPodState(podState);
    }
}
