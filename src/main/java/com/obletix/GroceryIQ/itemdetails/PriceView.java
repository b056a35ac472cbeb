package com.obletix.GroceryIQ.itemdetails;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.core.FixedPointMath;
import com.obletix.mobile.tracking.UserActionTracking;

/**
 * Price panel of the item detail screen. It opens an edit dialog (id 104) and, on unparseable
 * input, an invalid price dialog (id 105), then writes the result into the PriceHandler.
 */
public class PriceView extends DetailView implements DialogInterface.OnClickListener,
                                                     TextWatcher,
                                                     PriceHandler.ChangeListener,
                                                     TextView.OnEditorActionListener
{
    //CONSTANTS
    private static final float MAX_VALUE = 9999.99f;

    //VIEWS
    private EditText mPriceEditText;
    private TextView mPrice;
    private TextView mPriceLabel;
    private TextView mTotalPrice;

    //OTHER DATA
    private PriceHandler mItemHandler;

    public PriceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /* (non-Javadoc)
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    public void afterTextChanged(Editable text)
    {
        //check if the string contains a decimal
        boolean containsDecimal = false;
        // The decimal point decides below whether an over-limit entry gets a point inserted or is
        // replaced by the maximum.
        if (text.toString().contains("."))
        {
            //set the flag
            containsDecimal = true;
        }

        //create a number out of the text
        FixedPointMath.Number curPrice = new FixedPointMath.Number(0, 0);
        // Editing the Editable inside afterTextChanged fires this watcher again, so every branch
        // must leave text that no longer exceeds the maximum, or the calls repeat.
        curPrice.setValue(text.toString());

        //check the current value
        if (FixedPointMath.isGreater(curPrice, mItemHandler.getMaximumPrice()))
        {
            //check if the number has a decimal
            if (!containsDecimal)
            {
                //shift it
                text.insert(text.length() - 1, ".");
            }
            else
            {
                //put back the max price
                text.replace(0, text.length(), mItemHandler.getMaximumPrice().getStringValue());
            }
        }
    }//END afterTextChanged

    /* (non-Javadoc)
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }//END beforeTextChanged

    /* (non-Javadoc)
     * @see com.obletix.GroceryIQ.itemdetails.DetailView#bindView()
     */
    @Override
    public void bindView()
    {
        // Only the handler's values are shown; the edit dialog is not touched here.
        mPrice.setText(mItemHandler.getPrice());
        mPriceLabel.setText(mItemHandler.getPriceLabel());
        mTotalPrice.setText(mItemHandler.getTotalPrice());
    }//END bindView

    /**
     * Returns true only when the edit dialog was open and has now been removed. The id must match
     * the id passed to showDialog in showDetails.
     */
    @Override
    public boolean dismissDialog()
    {
        boolean dismissed = false;

        if (mDialogVisible)
        {
            //hide the keyboard
            GroceryIQUtils.hideKeyboard(ItemDetailActivity.mTextDialogView.findFocus());

            //dismiss the edit price dialog
            mParent.removeDialog(ItemDetailActivity.DIALOG_DETAIL_PRICE);

            //clear the flag
            mDialogVisible = false;
            dismissed = true;
        }

        return dismissed;
    }//END dismissDialog

    /* (non-Javadoc)
     * @see com.obletix.GroceryIQ.itemdetails.DetailView#getItemHandler()
     */
    @Override
    public DetailHandler getItemHandler()
    {
        // The same PriceHandler stored by setItemHandler.
        return mItemHandler;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    public void onClick(DialogInterface dialog, int which)
    {
        //which button pressed?
        if (which == DialogInterface.BUTTON_NEUTRAL)
        {
            //remove the invalid price dialog
            mParent.removeDialog(ItemDetailActivity.DIALOG_PRICE_ERROR);

            //show the price edit dialog again
            showDetails();
        }
        else
        {
            //check if should changed price
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                // The neutral button only exists on the invalid price dialog, so positive and
                // negative here come from the edit dialog. Negative skips this and only dismisses.
                editCompleted();
            }

            //dismiss the dialog
            dismissDialog();
        }
    }//END onClick

    /**
     * Commits the dialog text. Text that does not parse as a float leaves the handler unchanged
     * and shows dialog 105. Values above MAX_VALUE are clamped to 9999.99. Parsed values are
     * written with two decimals, e.g. "3.5" becomes "3.50".
     */
    private void editCompleted()
    {
        //pull the string out of what the user entered
        String returnValue = mPriceEditText.getText().toString();

        //assume the price entered is acceptable
        boolean validPrice = true;

        //check the size of the string
        if (returnValue.length() > 0)
        {
            //convert the string to a float
            try
            {
                //convert to float
                Float real_value = Float.valueOf(returnValue.trim());

                //check if the value is greater than the maximum allowed
                if (real_value > MAX_VALUE)
                {
                    //set it to the maximum allowed
                    real_value = MAX_VALUE;
                }

                //format the string to use two decimal places
                returnValue = String.format("%.02f", real_value);
            }
            catch (Exception ex)
            {
                //flag the price entered as not valid
                validPrice = false;
            }
        }
        else
        {
            //the user entered an empty value... set the price accordingly
            if (mItemHandler.getUsingWeight())
            {
                // Empty text means the price is cleared to zero for whichever unit is active.
                mItemHandler.setPricePerWeight(0);
            }
            else
            {
                mItemHandler.setPricePerQty(0);
            }
        }

        //check if the user entered an acceptable value
        if (!validPrice)
        {
            //notify the user that the price entered is not valid
            ItemDetailActivity.mOnClickListener = this;
            // The listener is set before the dialog is shown so its neutral button comes back to
            // onClick above and reopens the editor.
            mParent.showDialog(ItemDetailActivity.DIALOG_PRICE_ERROR);
        }
        else
        {
            //set the appropriate price
            if (mItemHandler.getUsingWeight())
            {
                mItemHandler.setPricePerWeight(returnValue);
            }
            else
            {
                mItemHandler.setPricePerQty(returnValue);
            }

            //finalize the data stored in the handler
            mItemHandler.finalizeData();

            //notify the handler that the price has changed
            mItemHandler.notifyHost(5);
        }
    }//END editCompleted

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View view)
    {
        //which view was clicked
        switch (view.getId())
        {
            // Tapping the price opens the edit dialog. This only happens while the price is
            // clickable (see setEditable).
            case R.id.price:
            //use our implementation
            showDetails();
            break;

            default:
            //nothing selected... let our host handle it
            super.onClick(view);
            break;
        }
    }//END onClick

    /* (non-Javadoc)
     * @see com.obletix.GroceryIQ.itemdetails.DetailView#showDetails()
     */
    @Override
    public void showDetails()
    {
        //inflate the dialog view
        ItemDetailActivity.mTextDialogView = mParent.getLayoutInflater().inflate(R.layout.edit_float_content, null);

        //pull out the numeric edit text
        mPriceEditText = (EditText) ItemDetailActivity.mTextDialogView.findViewById(R.id.edit_text_view);

        //create a filter to limit the string length
        InputFilter filters[] = new InputFilter[1];
        // The length limit is the maximum price string without commas. For example "9,999.99"
        // allows 7 characters.
        String maxPriceString = mItemHandler.getMaximumPrice().getStringValue().replace(",", "");
        filters[0] = new InputFilter.LengthFilter(maxPriceString.length());
        mPriceEditText.setFilters(filters);
        // The watcher is attached before setText, so the prefilled value also passes through
        // afterTextChanged.
        mPriceEditText.addTextChangedListener(this);
        mPriceEditText.setOnEditorActionListener(this);

        //populate the edit text
        String priceString = mItemHandler.getUsingWeight() ? mItemHandler.getPricePerWeight().getStringValue(2, true) :
                                                             mItemHandler.getPricePerQty().getStringValue(2, true);
        // Commas are removed so the prefilled text fits the length filter and can be parsed by
        // Float.valueOf on commit.
        priceString = priceString.replace(",", "");
        mPriceEditText.setText(priceString);

        //TRACKING
        UserActionTracking tracker = UserActionTracking.getInstance(getContext());
        tracker.trackEvent(
                "ShowedView",
                tracker.getSessionId(),
                "ItemPrice",
                null,
                0L,
                Long.valueOf(0L));

        //there's a dialog open that we need to handle
        ItemDetailActivity.mOnClickListener = this;

        //set the dialog show flag
        mDialogVisible = true;

        //show the edit price dialog
        mParent.showDialog(ItemDetailActivity.DIALOG_DETAIL_PRICE);
    }//END showDetails

    /* (non-Javadoc)
     * @see android.view.View#onFinishInflate()
     */
    @Override
    protected void onFinishInflate()
    {
        //pull out some of our child views so that they are easier to access
        super.onFinishInflate();
        // Views are looked up once here. bindView and setEditable assume inflation has finished.
        mPrice = (TextView) findViewById(R.id.price);
        mPrice.setOnClickListener(this);
        mPriceLabel = (TextView) findViewById(R.id.price_label);
        mTotalPrice = (TextView) findViewById(R.id.total_price);
    }

    /* (non-Javadoc)
     * @see com.obletix.GroceryIQ.itemdetails.DetailView#setEditable(boolean)
     */
    @Override
    public void setEditable(boolean isEditable)
    {
        //pass on the value
        super.setEditable(isEditable);

        //configure the view
        mPrice.setClickable(isEditable);
    }

    /* (non-Javadoc)
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    /* (non-Javadoc)
     * @see com.obletix.GroceryIQ.itemdetails.DetailView#setItemHandler(com.obletix.GroceryIQ.itemdetails.DetailHandler)
     */
    @Override
    public void setItemHandler(DetailHandler handler)
    {
        //cast and store the handler as a PriceHandler
        mItemHandler = (PriceHandler) handler;

        //we want to be notified if the price unit changes
        mItemHandler.addChangeListener(this);
    }//END setItemHandler

    /**
     * The flag is not used; the whole panel is rebound from the handler.
     */
    public void onPriceUnitChanged(boolean usingNewValue)
    {
        //update the view
        bindView();
    }

    /* (non-Javadoc)
     * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        //check if the user pressed done
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            // Pressing Done commits exactly like the positive button. Returning false still lets
            // the IME run its default action.
            editCompleted();
            dismissDialog();
        }

        return false;
    }
}
