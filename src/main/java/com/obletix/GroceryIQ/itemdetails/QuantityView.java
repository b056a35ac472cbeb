/*
 * Shows an item's quantity or weight in a detail row and edits it through a dialog owned by the
 * parent activity. bindView reads the QuantityHandler's mode and value. The switch button flips
 * the mode, and tapping the value runs showDetails, which inflates the input view and stores it,
 * the title and this listener in ItemDetailActivity's static fields before calling showDialog. The
 * TextWatcher clamps typed text against the handler's maximum, and the dialog callback saves the
 * value or shows an error dialog for zero or unparseable input. setItemHandler and onFinishInflate
 * must both run before bindView, showDetails or any click.
 */
package com.obletix.GroceryIQ.itemdetails;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.core.FixedPointMath;
import com.obletix.mobile.tracking.UserActionTracking;

public class QuantityView extends DetailView implements
        DialogInterface.OnClickListener, View.OnClickListener, TextWatcher {

    /**
     * Set only through setItemHandler; every display, edit and save goes through it.
     */
    private QuantityHandler mItemHandler;
    private TextView mLabel;
    private TextView mValue;
    private TextView mSwitchButton;
    private String mUseQuantityPrompt;
    private String mUseWeightPrompt;
    private String mWeightLabel;
    private String mQuantityLabel;
    /**
     * Reassigned on each showDetails from a newly inflated layout.
     */
    private EditText mQuantityEditItem; // for Dialog
    private Context mContext;
    /**
     * Raised by a mode switch and cleared once its tracking event is sent or the dialog is
     * dismissed.
     */
    private boolean mQuantityWeightSwitchToggled;
    private boolean mQuantityChanged;

    public QuantityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    public void bindView() {
        // The switch button shows the mode the user would move to, and a weight is followed by a
        // space and its unit text.
        if (mItemHandler.getUsingWeight()) {
            mLabel.setText(mWeightLabel);
            mSwitchButton.setText(mUseQuantityPrompt);
            mValue.setText(mItemHandler.getWeight().getStringValue() + " " + mItemHandler.getWeightUnits());
        } else {
            mLabel.setText(mQuantityLabel);
            mSwitchButton.setText(mUseWeightPrompt);
            mValue.setText(Integer.toString(mItemHandler.getQuantity()));
        }
    }

    /**
     * Change editbility of the view
     * 
     * @param editable Whether to enable the editbility
     */
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        // Hiding the switch and making the value unclickable blocks both ways of changing the
        // data; onClick also checks isEditable before opening the dialog.
        mSwitchButton.setVisibility(editable ? View.VISIBLE : View.GONE);
        mValue.setClickable(editable);
    }

    /**
     * Returns the handler typed as its DetailHandler supertype.
     */
    public DetailHandler getItemHandler() {
        return mItemHandler;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSwitchButton = (TextView) findViewById(R.id.quantity_weight_button);
        mSwitchButton.setOnClickListener(this);
        mLabel = (TextView) findViewById(R.id.quantity_weight_label);
        mValue = (TextView) findViewById(R.id.quantity_weight);
        mValue.setOnClickListener(this);

        // Get texts
        Resources resources = getContext().getResources();
        mQuantityLabel = resources.getString(R.string.quantity_label);
        mWeightLabel = resources.getString(R.string.weight_label);
        mUseQuantityPrompt = resources.getString(R.string.use_quantity_prompt);
        mUseWeightPrompt = resources.getString(R.string.use_weight_prompt);
    }

    // Helper Methods used for the Dialog used for Data input
    private void setEditText()
    {
        if (mItemHandler.getUsingWeight()) {
            mQuantityEditItem.setText(mItemHandler.getWeight().getStringValue());
        } else {
            mQuantityEditItem.setText(Integer.toString(mItemHandler.getQuantity()));
        }
    }

   
    // Quantity Editing
    public void afterTextChanged(Editable s) {
        boolean bContiansDecimal = false;
        // Weight mode compares against the weight maximum and may accept a decimal point; quantity
        // mode compares against the quantity maximum.
        boolean bUseDecimal = mItemHandler.getUsingWeight();
        FixedPointMath.Number max;
        if (bUseDecimal) {
            max = mItemHandler.getMaximumWeight();
        } else {
            max = mItemHandler.getMaximumQuantity();
        }
        
        // replace the entire text if the value is too high
        if (s.toString().contains(".")) {
            bContiansDecimal = true;
        }
        FixedPointMath.Number number = new FixedPointMath.Number(0, 0);
        number.setValue(s.toString());
        
        // Example in weight mode with a maximum of 99.99: the length filter allows five
        // characters, so 1234 gets through the filter but exceeds the maximum. A point is inserted
        // before the last digit, giving 123.4. That edit runs this watcher again, and because
        // 123.4 now holds a point and is still too large, it is replaced by 99.99.
        if (FixedPointMath.isGreater(number, max)) {
            if (!bContiansDecimal && bUseDecimal) {
                // auto-insert the decimal point
                s.insert(s.length() - 1,".");
            }else {
                s.replace(0, s.length(), max.getStringValue());
            }
        }
        // Any edit counts, including a clamp and the initial setText in showDetails. The flag is
        // reported and cleared on the next mode switch, and cleared without reporting when the
        // dialog is dismissed without a successful save.
        mQuantityChanged = true;
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

  
    public void showDetails() {
    
        boolean usingWeight = mItemHandler.getUsingWeight();
                
        ItemDetailActivity.mTextDialogView = mParent.getLayoutInflater().inflate(
            usingWeight ? R.layout.edit_float_content: R.layout.edit_number_content,null);
        
        mQuantityEditItem = (EditText) ItemDetailActivity.mTextDialogView.findViewById(R.id.edit_text_view);
        // Input is capped at the character count of the maximum's string form, so a maximum of 999
        // allows three characters.
        InputFilter[] filters = new InputFilter[1];
        if (usingWeight) {
            filters[0] = new InputFilter.LengthFilter(mItemHandler.getMaximumWeight().getStringValue().length());
        }else {
            filters[0] = new InputFilter.LengthFilter(mItemHandler.getMaximumQuantity().getStringValue().length());
        }
        mQuantityEditItem.setFilters(filters);
        mQuantityEditItem.addTextChangedListener(this);
        
        setEditText();
        
        // Units containing "lb" pick the pounds title; any other unit text falls back to the
        // kilograms title.
        int nWeightTypeDlg = R.string.weight_dlg_title_kgs;
        if (mItemHandler.getWeightUnits().contains("lb"))
            nWeightTypeDlg = R.string.weight_dlg_title_lbs;
        
                
        //
        // Track this usage in analytics
        //
        UserActionTracking tracker = UserActionTracking.getInstance(getContext());
        tracker.trackEvent("ShowedView", tracker.getSessionId(),
                "ItemQty", null, 0L, Long.valueOf(0L));

        // The static fields are filled before showDialog so they hold this dialog's view, listener
        // and title when it is shown.
        mDialogVisible = true;
        ItemDetailActivity.mOnClickListener = this;

        ItemDetailActivity.mTitle = (usingWeight? 
                nWeightTypeDlg:R.string.quantity_dlg_title);
        mParent.showDialog(ItemDetailActivity.DIALOG_DETAIL_QUANTITY);
    }

    private void onQuantityWeightSwitch() {
        // change to the opposite setting
        mItemHandler.setUsingWeight(!mItemHandler.getUsingWeight());
        mQuantityWeightSwitchToggled = true;
        mItemHandler.finalizeData();
        bindView();
        // Read after the toggle, so the edit event's name and value follow the newly chosen mode;
        // for example, a quantity edit followed by a switch to weight is logged as
        // ItemDetailsWeightEdited with the weight value.
        boolean bWeight = mItemHandler.getUsingWeight();
        
        UserActionTracking tracker = UserActionTracking.getInstance(mContext);
        
        // Reports a pending edit from the last saved dialog once, then clears it.
        if(mQuantityChanged){
            String strEvent;
            if(bWeight)
                strEvent = "ItemDetailsWeightEdited";
            else
                strEvent = "ItemDetailsEditedQuantity";
 
            tracker.trackEvent(strEvent, mItemHandler.getItemName(), bWeight?mItemHandler.getWeight().getStringValue():Integer.toString(mItemHandler.getQuantity()));
            mQuantityChanged = false;
        }
        
        if(mQuantityWeightSwitchToggled) {
            
            String strEvent;
            if(bWeight)
                strEvent = "ItemDetailsSwitchedToWeight";
            else
                strEvent = "ItemDetailsSwitchedToQuantity";
 
            tracker.trackEvent(strEvent);
            mQuantityWeightSwitchToggled = false;
            
        }
    }

    /**
     * Dispatches by view id: the switch button toggles the mode, and the value opens the dialog
     * only while the view is editable.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.quantity_weight_button:
                onQuantityWeightSwitch();
                break;
            case R.id.quantity_weight:
                if (isEditable()) {
                    showDetails();
                }
                break;
        }
    }

    /**
     * Serves both the input dialog and the error dialog, since each registers this view as its
     * click listener.
     */
    public void onClick(DialogInterface dialog, int which) {
        boolean success = true;
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String returnValue = mQuantityEditItem.getText().toString();
            if (mItemHandler.getUsingWeight()) {
                mItemHandler.setWeight(returnValue);
                // A weight whose base value is 0 counts as a failed save.
                success = (mItemHandler.getWeight().getBaseValue() != 0) ? true : false;
            } else {
                int quantity;
                try {
                    // Empty, non-numeric or out-of-int-range text throws and becomes 0, which
                    // fails the save; a parsed value above the maximum is clamped to the maximum.
                    quantity = Integer.parseInt(returnValue);
                    if (quantity > mItemHandler.getMaximumQuantity().getIntegerValue()) {
                        quantity = mItemHandler.getMaximumQuantity().getIntegerValue();
                    }
                } catch (Exception ex) {
                    quantity = 0;
                }
                mItemHandler.setQuantity(quantity);
                success = (quantity != 0) ? true : false;
            }
            // If unable to properly save the quantity/weight
            // notify user and resume editing quantity/weight
            if (!success) {
                // Registers this view again so the error dialog's neutral button comes back here.
                ItemDetailActivity.mOnClickListener = this;
                mParent.showDialog(ItemDetailActivity.DIALOG_QUANTITY_ERROR);
            } else {
                mItemHandler.finalizeData();
                mItemHandler.notifyHost(5);
            }
        }
        // Neutral comes from the error dialog: it is removed and showDetails reopens input,
        // reseeding the field from the handler.
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            // If Input Dialog Error shown, need to resume edit quantity/weight
            mParent.removeDialog(ItemDetailActivity.DIALOG_QUANTITY_ERROR);
            showDetails();
        } else {
            // dismissDialog clears mQuantityChanged, so the flag is captured first and restored
            // afterwards. It stays set only when a positive click saved a nonzero value after an
            // edit, so the next mode switch reports that edit. A failed positive click also
            // reaches here, closing the input dialog while the error dialog opens.
            boolean bSaved = which == DialogInterface.BUTTON_POSITIVE && success && mQuantityChanged;
            dismissDialog();
            mQuantityChanged = bSaved;
        }
    }

    @Override
    public boolean dismissDialog() {
        // Returns true only when the input dialog was open; it then hides the keyboard from the
        // focused view in the dialog content and clears both tracking flags.
        boolean bWasVisible = false;
        if (mDialogVisible) {
            GroceryIQUtils.hideKeyboard(ItemDetailActivity.mTextDialogView.findFocus());
            mParent.removeDialog(ItemDetailActivity.DIALOG_DETAIL_QUANTITY);
            mQuantityChanged = false;
            mQuantityWeightSwitchToggled = false;
            mDialogVisible = false;
            bWasVisible = true;
        }
        return bWasVisible;
    }

    public void setItemHandler(DetailHandler aItemHandler) {
        // The cast requires a QuantityHandler; any other DetailHandler throws ClassCastException.
        mItemHandler = (QuantityHandler)aItemHandler;
    }

}
