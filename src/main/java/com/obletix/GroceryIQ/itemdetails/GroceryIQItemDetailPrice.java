/*
 * Shows and edits one list item's price, either per unit or per weight, and the total of price
 * times the quantity control's multiplier. Prices are fixed-point numbers read from the item
 * cursor in refreshData, and writeData writes them back as integers with two decimals. Editing
 * runs through a dialog: onDetails inflates the shared dialog view held in static fields on
 * GroceryIQCartItem and shows dialog 104. onClick(DialogInterface, int) then parses, clamps and
 * stores the entry, or shows dialog 105 for bad input, whose BUTTON3 reopens the editor. Weight
 * mode comes from the cursor flag and later from the quantity listener; setQuantity must run
 * before any text update, because the total needs the multiplier.
 */
package com.obletix.GroceryIQ.itemdetails;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import com.obletix.GroceryIQ.GroceryIQFixedPointMath;
import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.R;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

public class GroceryIQItemDetailPrice extends GroceryIQItemDetailHandler
implements GroceryIQItemDetailQuantity.GroceryIQQuantityListener, DialogInterface.OnClickListener, View.OnClickListener
, TextWatcher {
	private boolean mUsingWeight;
	private GroceryIQItemDetailQuantity mQuantity = null;
	private TextView mPriceLabel = null;
	private TextView mPrice = null;
	private TextView mTotalPrice = null;
	/**
	 * The per-unit and per-weight prices are kept separately; mUsingWeight chooses which one is
	 * shown, edited and multiplied.
	 */
	private GroceryIQFixedPointMath.Number mPricePerQty = new GroceryIQFixedPointMath.Number();
	private GroceryIQFixedPointMath.Number mPricePerWeight = new GroceryIQFixedPointMath.Number();
	/**
	 * Snapshots of the stored prices that writeData compares against, to decide whether to log an
	 * edit.
	 */
	private GroceryIQFixedPointMath.Number mPreviousPricePerQty = new GroceryIQFixedPointMath.Number();
	private GroceryIQFixedPointMath.Number mPreviousPricePerWeight = new GroceryIQFixedPointMath.Number();
	/**
	 * Upper bound applied to the typed number after parsing in the dialog's OK handler.
	 */
	private static final float MAX_VALUE =9999.99f;
	/**
	 * Bound checked while typing; its string form without commas also sets the input's maximum
	 * length.
	 */
	private GroceryIQFixedPointMath.Number mMaximumPrice = new GroceryIQFixedPointMath.Number(999999,2);
		
	private String mCurrencySymbol = null;
	private String mQuantityLabel = null;
	private String mWeightLabel = null;
	private EditText mPriceEditText = null;
	
	private String mWeightUnits = null;
	
	public GroceryIQItemDetailPrice(Context context) {
		super(context);
	}

	public GroceryIQItemDetailPrice(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GroceryIQItemDetailPrice(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	/**
	 * Rebuilds the labels right away, so onFinishInflate and setQuantity must have run already.
	 */
	public void setWeightString(String nWeightUnits) {
		mWeightUnits = nWeightUnits;
		
		updateText();
	}
	
	
	public void afterTextChanged(Editable s)
	{
		boolean bContiansDecimal = false;
		if (s.toString().contains(".") == true)
		{
			bContiansDecimal = true;
		}
		
		GroceryIQFixedPointMath.Number currentPrice = new GroceryIQFixedPointMath.Number(0,0);
		currentPrice.setValue(s.toString());
		// When the typed value exceeds the bound and has no decimal point, a point is inserted
		// before the last digit, moving that digit into the fraction. If a point is already there,
		// the whole text becomes the maximum. Editing the Editable calls this watcher again, so
		// the check repeats on the new text.
		if (GroceryIQFixedPointMath.isGreater(currentPrice, mMaximumPrice))
		{
			if (bContiansDecimal == false)
			{
				s.insert(s.length() - 1, ".");
			}
			else
			{
				s.replace(0, s.length(), mMaximumPrice.getStringValue().replace(",", ""));
			}
		}		
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		return;
	}
	
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		return;
	}
	

	
	public void onDetails() {
		Activity parent = (Activity)getContext();
    	
        GroceryIQCartItem.mTextDialogView = parent.getLayoutInflater().inflate(R.layout.edit_float_content,null);
        mPriceEditText =(EditText)GroceryIQCartItem.mTextDialogView.findViewById(R.id.edit_text_view);
        // A length filter caps how many characters can be typed, which together with
        // afterTextChanged keeps entries near the bound.
        InputFilter [] filterArray = new InputFilter[1];
        String temp = mMaximumPrice.getStringValue();
        temp = temp.replace(",", "");
        filterArray[0] = new InputFilter.LengthFilter(temp.length());
        mPriceEditText.setFilters(filterArray);
        // The watcher is added before setText, so the prefilled value also passes the bound check.
        mPriceEditText.addTextChangedListener(this);

        
        String temp_value;
        if (mUsingWeight)
        {
        	temp_value = mPricePerWeight.getStringValue(2,true);
        }
        else
        {
        	temp_value = mPricePerQty.getStringValue(2,true);
        }
        
        // Commas are stripped so the prefilled text parses in the dialog handler as a plain
        // number.
        temp_value = temp_value.replace(",", "");
        mPriceEditText.setText(temp_value);
        
		long value = 0;
		UserActionTracking tracker = UserActionTracking.getInstance(getContext());
		tracker.trackEvent("ShowedView",tracker.getSessionId(), "ItemPrice", null, value, value);
        
		// The dialog builder finds its listener and view through these static fields, so they must
		// be set before showDialog.
		GroceryIQCartItem.mOnClickListener = this;
		mDialogVisible = true;
		parent.showDialog(104);
	}

	private void setTotalPrice() {
		GroceryIQFixedPointMath.Number numerical_multiplier = mQuantity.getMultiplier();
		GroceryIQFixedPointMath.Number numerical_price;
		if (mUsingWeight) {
			numerical_price = mPricePerWeight;
		} else {
			numerical_price = mPricePerQty;
		}
		GroceryIQFixedPointMath.Number product = GroceryIQFixedPointMath.multiply(numerical_multiplier,numerical_price);
		int nProductValue = product.getBaseValue();
		// A total that is zero or negative shows "-", for example when the price or the quantity
		// is zero.
		if (nProductValue > 0) {
			// But always show two decimal places.
			mTotalPrice.setText(mCurrencySymbol + product.getStringValue(2,true));
		} else {
			mTotalPrice.setText("-");
		}
	}
	
	private void updateText() {
		// Update the weight label string using the passed in weight units.
		mWeightLabel = String.format(getContext().getResources().getString(R.string.weight_price_label), mWeightUnits);
		
		if (mUsingWeight) {
			// Empty labels and non-positive prices are shown as "-" rather than blank.
			mPriceLabel.setText(mWeightLabel.length() > 0 ? mWeightLabel : "-");
			if (mPricePerWeight.getBaseValue() > 0) {
				mPrice.setText(mCurrencySymbol + mPricePerWeight.getStringValue(2,true));
			} else {
				mPrice.setText("-");
			}
		} else {
			mPriceLabel.setText(mQuantityLabel.length() > 0 ? mQuantityLabel : "-");
			if (mPricePerQty.getBaseValue() > 0) {
				mPrice.setText(mCurrencySymbol + mPricePerQty.getStringValue(2,true));
			} else {
				mPrice.setText("-");
			}
			
		}
		
		setTotalPrice();
	}

	@Override
	public void refreshData() {
		super.refreshData();

		// Get the new data, then make sure everything is updated showing the proper values.
		int nUsingWeightFlag = mCursor.getInt(mCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_USINGWEIGHT));
		mUsingWeight = (nUsingWeightFlag != 0);
		
		mPricePerQty.setValue(mCursor.getInt(mCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERQTY)),2);
		mPricePerWeight.setValue(mCursor.getInt(mCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT)),2);
		// Both the current values and the previous snapshots start from the stored values, so a
		// refresh never counts as an edit.
		mPreviousPricePerQty.setValue(mCursor.getInt(mCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERQTY)),2);
		mPreviousPricePerWeight.setValue(mCursor.getInt(mCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT)),2);
		
		updateText();
	}

	protected void onFinishInflate() {
	  super.onFinishInflate();

	  // Set up the label and value views
	  mPriceLabel = (TextView) findViewById(R.id.price_label);
	  mPrice = (TextView) findViewById(R.id.price);
	  mPrice.setOnClickListener(this);
	  mPrice.setClickable(false);
	  mTotalPrice = (TextView) findViewById(R.id.total_price);
	  
	  Resources rr = getContext().getResources();
	  mQuantityLabel = rr.getString(R.string.unit_price_label);
	  mCurrencySymbol = rr.getString(R.string.currency_symbol);
	  mPriceLabel.setOnClickListener(this);
	}
	
	@Override
	public void writeData(ContentValues data) {
		int nPriceInCents = mPricePerQty.getIntegerValue(2);
		int nWeightPriceInCents = mPricePerWeight.getIntegerValue(2);
		int nPreviousPriceInCents = mPreviousPricePerQty.getIntegerValue(2);
		int nPreviousWeight = mPreviousPricePerWeight.getIntegerValue(2);
		data.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERQTY, nPriceInCents);
		data.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT, nWeightPriceInCents);
		
		// Did we really change?
		if ((nPriceInCents != nPreviousPriceInCents) ||
			(nWeightPriceInCents != nPreviousWeight)) {
			// Log some stats about this
			UserActionTracking tracker = UserActionTracking.getInstance(getContext());
			tracker.trackEvent((nPriceInCents == 0) && (nWeightPriceInCents == 0) ? 
					"ItemDetailsPriceCleared" : 
					"ItemDetailsPriceEdited" );
			
			// Refreshing the snapshots keeps the same change from being logged again on the next
			// write.
			mPreviousPricePerQty.setValue(nPriceInCents);
			mPreviousPricePerWeight.setValue(nWeightPriceInCents);
		}
	}
	
	@Override
	public void writeDataForFavorites(ContentValues data) {
		writeData(data);
	}
	
	public void setQuantity(GroceryIQItemDetailQuantity nQuantity)
	{
		mQuantity = nQuantity;
		mQuantity.addListener(this);
	}
	
	@Override
	public void onQuantityWeightChange(boolean nUsingWeight) {
		mUsingWeight = nUsingWeight;
		updateText();
	}

	
    public void onClick(View v) {							
		switch (v.getId()) {
		case R.id.price_label:	
		case R.id.price:
			if (mCanEdit)
				onDetails();
			break;	
		default:
			super.onClick(v);
			break;
		}
    }
    
	
	public void onClick(DialogInterface dialog, int arg1)
	{
		boolean acceptable = true;
		
		// BUTTON1 is the accept button; the entry is parsed as a float, capped at MAX_VALUE and
		// formatted with Locale.US, so "12.5" becomes "12.50" with a point whatever the device
		// locale.
		if (arg1  == DialogInterface.BUTTON1)
		{
			String return_value = mPriceEditText.getText().toString();
			if (return_value.length() > 0)
			{
				float real_value = 0.0f;
				try
				{
					real_value = Float.valueOf(return_value.trim()).floatValue();
					if (real_value > MAX_VALUE)
					{
						real_value = MAX_VALUE;
					}
					
					return_value =String.format(Locale.US, "%.02f" ,real_value);
				}
				catch (Exception e)
				{
					// Any parse failure, such as "abc", leaves the stored price unchanged and
					// shows error dialog 105.
					acceptable = false;
				}
				
			}
			else
			{
				if (mUsingWeight)
				{
					mPricePerWeight.setValue(0);
				}
				else
				{
					mPricePerQty.setValue(0);
				}
			}
			
			if (acceptable == false)
			{
				Activity parent = (Activity)getContext();
				GroceryIQCartItem.mOnClickListener = this;
				parent.showDialog(105);		
			}
			else
			{
				if (mUsingWeight)
				{
					mPricePerWeight.setValue(return_value);
				}
				else
				{
					mPricePerQty.setValue(return_value);
				}
				updateText();
				// finalizeData runs only after an accepted entry, once the price and labels are
				// updated.
				finalizeData();
			}
		}
		
		// BUTTON3 comes from the error dialog: it removes that dialog and rebuilds the editor
		// through onDetails. Every other button closes the edit dialog, including after a rejected
		// entry.
		if (arg1 == DialogInterface.BUTTON3)
		{
			Activity parent = (Activity)getContext();
			parent.removeDialog(105);		
			onDetails();
		}
		else
		{
			dismissDialog();
		}
	}
	
	/**
	 * Returns whether the edit dialog was open. It hides the keyboard using the focused view
	 * inside the shared dialog view before removing dialog 104.
	 */
	public boolean dismissDialog()
	{
		boolean bReturnValue;
		if (mDialogVisible == true)
		{
			Activity parent = (Activity)getContext();
			GroceryIQUtils.hideKeyboard(GroceryIQCartItem.mTextDialogView.findFocus());
			parent.removeDialog(104);
			
			mDialogVisible = false;
			bReturnValue = true;
		}
		else
		{
			bReturnValue = false;
		}
		
		
		
		return bReturnValue;
	}
	
    protected void onDraw(Canvas canvas) {
    	// The price becomes clickable only once drawing sees the inherited edit flag, the same
    	// rule the packaging spinner follows.
    	if (mCanEdit)
    		if (mPrice != null)
    			mPrice.setClickable(true);
    	super.onDraw(canvas);
    }
}
