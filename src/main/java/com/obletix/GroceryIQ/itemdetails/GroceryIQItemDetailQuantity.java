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

import com.obletix.GroceryIQ.GroceryIQFixedPointMath;
import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.R;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

import java.util.ArrayList;

/**
 * Detail row showing either a unit count or a weight for a list item. Both values are always
 * loaded and written. mUsingWeight only picks which one is shown, edited and returned by
 * getMultiplier.
 */
public class GroceryIQItemDetailQuantity extends GroceryIQItemDetailHandler implements DialogInterface.OnClickListener, View.OnClickListener, TextWatcher
{
	  /**
	   * Listener for changes to the quantity or weight
	   */
	  public interface GroceryIQQuantityListener
	  {
	    /**
	     *  called whenever the labels are updated or we change dimensions on the item (quantity or weight)
	     */
	    public void onQuantityWeightChange( boolean usingWeight );
	  }
	  
	/**
	 * Upper bounds for entered values. onDetails also uses the length of their string forms as the
	 * field's maximum length, so changing a bound changes how many characters can be typed.
	 */
	private static final GroceryIQFixedPointMath.Number mMaximumQuantity = new GroceryIQFixedPointMath.Number(100, 0);
	private static final GroceryIQFixedPointMath.Number mMaximumWeight = new GroceryIQFixedPointMath.Number(10000, 2);

	// -- Dialog ids shown through the activity
	private static final int DLG_EDIT_ITEM_QUANTITY = 106;
	/**
	 * Both dialogs are shown and removed through the hosting Activity, so getContext() must be an
	 * Activity.
	 */
	private static final int DLG_BAD_QTY_DATA = 107;
	
    private ArrayList<GroceryIQQuantityListener> mListeners = new ArrayList<GroceryIQQuantityListener>();  	  
	
	//- EditText Components for editting the quantity information
	private EditText mQuantityEditItem;
		
    // -- User interface widgets in the details view
    private TextView mSwitchButton = null;    
    private TextView mLabel = null;
    private TextView mValue = null;              
    
	// -- Standard strings and prompts we show in the views.
	//    Buttons and text labels within the views just indicate state and provide a way to perform
	//    actions such as switching dimensions or editting details.
	private String mUseQuantityPrompt = null;   // show at the switch when we are using weight
	private String mUseWeightPrompt = null;     // show at the switch when we are using quantity
	private String mQuantityLabel = null;  		// label for number of units
	private String mWeightLabel = null;         // string that shows in the weight label

	private int mQuantity;
	private boolean mUsingWeight = false;		      // true if this item is using a weight dimension rather than a quantity dimension
	private boolean mQuantityChanged = false;       // just a flag for tracking that will only track a change when a change was actually made
	private boolean mQuantityWeightSwitchToggled = false;  // flag that indicates if we switched dimensions
						   
	// -- Weight information
	private GroceryIQFixedPointMath.Number mWeight = new GroceryIQFixedPointMath.Number();
	private String	mWeightUnits = null;	  	    // weight units shown after the weight value
	
	/**
	 * Constructor for this class
	 * 
	 * @param context
	 */
	public GroceryIQItemDetailQuantity(Context context) {
		super(context);
	}
	
	/**
	 * Constructor for this class
	 * 
	 * @param context
	 * @param attrs
	 */
	public GroceryIQItemDetailQuantity(Context context, AttributeSet attrs)  {
		super(context, attrs);
	}

	/**
	 * Constructor for this class
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public GroceryIQItemDetailQuantity(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	  * Returns true if the list item should be using weight as the primary dimension.
	  * 
	  * @return Returns true if the list item should be using weight as the primary dimension
	  */
	public boolean usingWeight() {
	    return( mUsingWeight );
	}
		
	//--------------------------------------------------------------------------------------------------------------------
	// sets the string for the weight units and refreshes the displayed text
	//-------------------------------------------------------------------------------------------------------------------- 
	public void setWeightString( String units )	
	{
		mWeightUnits = units;
		updateText();
	}
				
	/**
	 * Returns the scale factor for this quantity item, which depends on whether you are using weight or units 
	 * as the dimension to compute the item price.
	 * 
	 * @return quantity Returns the correct quantity according to whether you are using weight or units 
	 * as the dimension to compute the item price.
	 */
	public GroceryIQFixedPointMath.Number getMultiplier() {
	    // In weight mode this returns the mWeight field itself, so changing the result changes
	    // this item's weight. In quantity mode a new Number is built on each call.
	    return( mUsingWeight ? mWeight : new GroceryIQFixedPointMath.Number( mQuantity, 0 ));
	}
	
	//--------------------------------------------------------------------------------------------------------------------
	//- onFinishInflate
	//--------------------------------------------------------------------------------------------------------------------	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		Resources res;
				
		mSwitchButton = (TextView) findViewById( R.id.quantity_weight_button );
		mSwitchButton.setOnClickListener(this);
		// The button stays hidden and the value stays unclickable until onDraw sees mCanEdit.
		// Nothing here disables them again.
		mSwitchButton.setVisibility(View.GONE);

		mLabel = (TextView) findViewById( R.id.quantity_weight_label );
		mValue = (TextView) findViewById( R.id.quantity_weight );
		mValue.setOnClickListener(this);
		mValue.setClickable(false);
								
		res = getContext().getResources();
				
		mQuantityLabel = res.getString( R.string.quantity_label );	
		mWeightLabel = res.getString( R.string.weight_label );

		mUseQuantityPrompt = res.getString( R.string.use_quantity_prompt );
		mUseWeightPrompt = res.getString( R.string.use_weight_prompt );	
								
		((TextView)findViewById(R.id.quantity_weight_label)).setOnClickListener(this);
	}			
		
	/** 
	 * Updates the quantity or weight text in the view according to the following rules:
	 * 
	 *    <ol>
	 *    <li><strong>mUsingWeight = true:</strong>  show the weight label, the weight value followed by its units,
	 *        and the 'Use Quantity' prompt in the button.
	 *    
	 *    <li><strong>mUsingWeight = false:</strong>  show the quantity label, the quantity value,
	 *        and the 'Use Weight' prompt in the button.
	 *    </ol>   
	 * 
	 * Listeners are notified afterwards.
	 */
	private void updateText() {
		    
		if( mUsingWeight )	{
			mLabel.setText(mWeightLabel);	
			mSwitchButton.setText( mUseQuantityPrompt );
			// mWeightUnits is null until setWeightString is called. In weight mode before that,
			// the text ends in "null".
			mValue.setText( mWeight.getStringValue() + " " + mWeightUnits);	
		} else  {
			mLabel.setText(mQuantityLabel);	
			mSwitchButton.setText( mUseWeightPrompt );
			mValue.setText( Integer.toString(mQuantity) );
		}		
		
		notifyListeners();
	}
	
	//--------------------------------------------------------------------------------------------------------------------
	// Called when the cursor has changed.
	//--------------------------------------------------------------------------------------------------------------------
	@Override
	public void refreshData()
	{
		super.refreshData();
		int weightInt = 0;
				
		// - get the weight and determine which mode we are in
		weightInt = mCursor.getInt(mCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_USINGWEIGHT));
		// Any nonzero stored flag selects weight mode.
		mUsingWeight = (weightInt != 0);
	
		// - get the quantity/weight value
		mWeight.setValue(mCursor.getString( mCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_WEIGHT)));
		
		// Both values load regardless of mode. After a switch, the row shows the value last saved
		// for the other dimension, not a converted one.
		mQuantity = mCursor.getInt(mCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_QUANTITY));
		updateText();
	}		
					
	//--------------------------------------------------------------------------------------------------------------------
	// Puts the current weight or quantity into the edit field of the dialog
	//--------------------------------------------------------------------------------------------------------------------
	private void setEditText() {
	    if( mUsingWeight ) {
	    	mQuantityEditItem.setText(mWeight.getStringValue());
	    } else {
	    	mQuantityEditItem.setText(Integer.toString(mQuantity));	
	    }
	}
	
	/**
	 * Keeps the typed value within the current maximum. Changing s here calls this watcher again
	 * with the new text, so the rewriting repeats until the value is no longer greater than max.
	 * If weight text without a point exceeds the maximum, a point goes before the last digit, e.g.
	 * "12345" becomes "1234.5". Otherwise the text is replaced with the maximum itself.
	 */
	@Override
	public void afterTextChanged( Editable s )
	{		
		boolean bContiansDecimal = false;
		boolean bUseDecimal = mUsingWeight;
		GroceryIQFixedPointMath.Number max;
		if( mUsingWeight )
			max = mMaximumWeight;
		else
			max = mMaximumQuantity;
				
		if( s.toString().contains(".") )
			bContiansDecimal = true;
		
		GroceryIQFixedPointMath.Number number = new GroceryIQFixedPointMath.Number(0,0);
		
		number.setValue( s.toString() );
		
		// - over the maximum: insert a decimal point for weights without one, otherwise clamp to the maximum
		if( GroceryIQFixedPointMath.isGreater( number, max ) ) {
			
			if( !bContiansDecimal &&
				bUseDecimal )
				s.insert( s.length() - 1, "." );
			else
			    s.replace( 0, s.length(), max.getStringValue() );
		}
		
		// Set on any edit. This includes the prefill from setEditText in onDetails, which runs
		// after this watcher is attached.
		mQuantityChanged = true;
	} 
	
	//- Not used in this class
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	//- Not used in this class
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	//--------------------------------------------------------------------------------------------------------------------
	//- onDetails
	//--------------------------------------------------------------------------------------------------------------------	
	@Override
	public void onDetails(){
		//- Get the activity context
		int id;
		
		if( mUsingWeight )
			id = R.layout.edit_float_content;
		else
			id = R.layout.edit_number_content;
			
		Activity myActivity = (Activity)getContext();
		// The view is kept in static GroceryIQCartItem.mTextDialogView, shared with other
		// handlers. dismissDialog reads it to hide the keyboard, and opening another edit dialog
		// replaces it.
		GroceryIQCartItem.mTextDialogView = myActivity.getLayoutInflater().inflate(id, null);					
				
        mQuantityEditItem = (EditText) (GroceryIQCartItem.mTextDialogView.findViewById(R.id.edit_text_view));

        InputFilter[] FilterArray = new InputFilter[1];
        
        if( mUsingWeight )
        	FilterArray[0] = new InputFilter.LengthFilter(mMaximumWeight.getStringValue().length());
        else
            FilterArray[0] = new InputFilter.LengthFilter(mMaximumQuantity.getStringValue().length());	
        
        mQuantityEditItem.setFilters(FilterArray);
        // A new EditText is inflated on each call, so each field gets exactly one watcher.
        mQuantityEditItem.addTextChangedListener(this);
          
                    	            
	    // - Set Initial Values and formats to the Views.		
		setEditText();

		int nWeightTypeDlg = R.string.weight_dlg_title_kgs;
		
		// Requires setWeightString to have run, since mWeightUnits starts null. Any units text
		// containing "lb" selects the pounds title; anything else selects kilograms.
		if( mWeightUnits.contains("lb") )
			nWeightTypeDlg = R.string.weight_dlg_title_lbs;
		
		
				
		// Tracking the event showed view
		long    lNone = 0;
		UserActionTracking tracker_instance = UserActionTracking.getInstance( getContext() );
		tracker_instance.trackEvent("ShowedView", tracker_instance.getSessionId(), "ItemQty", null, lNone, lNone);
		
		//- Set the correct global variables for the dialog
		//- NOTE: It is important to set these variables before the second "showDialog" is called!
		//Dialog View
        mDialogVisible = true;
        
        //OnClick Listener
        GroceryIQCartItem.mOnClickListener = this;
        
        //Title
        GroceryIQCartItem.mTitle = R.string.quantity_dlg_title;
        
        if( mUsingWeight )
        	GroceryIQCartItem.mTitle = nWeightTypeDlg;
        
        //Activity Context so we can show the dialog
        //This is the final call!
        myActivity.showDialog( DLG_EDIT_ITEM_QUANTITY );
	}
	
	//--------------------------------------------------------------------------------------------------------------------
	//- writeData
	//-------------------------------------------------------------------------------------------------------------------- 
	@Override
	public void writeData(ContentValues values) {
		values.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_QUANTITY, mQuantity);
		values.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_USINGWEIGHT, mUsingWeight ? 1 : 0);
	 	values.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_WEIGHT, mWeight.getStringValue());

		// - tracking for when their item quantity/weight changes.  We use a boolean flag for this so that we don't
  		// send a bunch of duplicate events for when nothing changed
		UserActionTracking  tracker_instance = UserActionTracking.getInstance( getContext() );			
		if( mQuantityChanged == true ) {
      		String sEventName = mUsingWeight ? "ItemDetailsWeightEdited" : "ItemDetailsEditedQuantity";
      		String sValue = mUsingWeight ? mWeight.getStringValue() : Integer.toString( mQuantity );
      		tracker_instance.trackEvent( sEventName ,getItemName(), sValue);
      		// The flags reset after sending, so repeated writeData calls do not repeat events.
      		mQuantityChanged = false;
    	}	 
					
		//- flag if the switch between weight/units was just toggled
		if( mQuantityWeightSwitchToggled == true ) {
		    String sEventName = mUsingWeight ? "ItemDetailsSwitchedToWeight" : "ItemDetailsSwitchedToQuantity";
		    tracker_instance.trackEvent( sEventName );
		    mQuantityWeightSwitchToggled = false;
		}
	}	
	
	//--------------------------------------------------------------------------------------------------------------------
	//- writeDataForFavorites
	//-------------------------------------------------------------------------------------------------------------------- 
	@Override
	public void writeDataForFavorites(ContentValues values) {
		// Favorites get the same three columns, and the same tracking events can fire from here.
		writeData(values);
	}	

	//-------------------------------------------------------------------------------------------------------------------
	// onQuantityWeightSwitch()
	//    Toggles the labels from units to weight representations
	//--------------------------------------------------------------------------------------------------------------------
	private void onQuantityWeightSwitch() {
	    // Flips only the mode. mQuantity and mWeight keep their values and nothing is converted.
	    mUsingWeight = !mUsingWeight;
	    mQuantityWeightSwitchToggled = true;
    	updateText();
    	notifyListeners();	    
    	// Written at once so the stored flag matches what is shown.
    	finalizeData();  // write out the changed weight/units flag
	}	
	
	/**
	* Called when you click on the switch button, the label or the value
	* 
	*/
	@Override
	public void onClick(View v){
				
		switch( v.getId() ) {
		case R.id.quantity_weight_button:
		    onQuantityWeightSwitch();
		    break;
	        
	    case R.id.quantity_weight:
	    case R.id.quantity_weight_label:
	        if( mCanEdit ) {
	            onDetails();
	        }
	        break;

		default:
		    break;
		}
	}	

	//--------------------------------------------------------------------------------------------------------------------------------
	//- Click Listener for the edit and bad data dialog boxes

	/*	DialogInterface.OnClickListener */
	@Override
	public void onClick(DialogInterface dialog, int which)	{
		// - Click Listener - The user has clicked on the positive button.
		if( which == DialogInterface.BUTTON_POSITIVE )
		{
			String returnValue = mQuantityEditItem.getText().toString();
	    	boolean isAcceptable = true;

	    	if( mUsingWeight )	{
	    		String previousWeight = mWeight.getStringValue();
	    		mWeight.setValue( returnValue );	
	    		
	    		// A zero weight is rejected, the same as a zero quantity.
	    		if( mWeight.getBaseValue() == 0)
	    		{
	    			isAcceptable = false;
	    			mWeight.setValue( previousWeight );
	    		}
	    		
	    	} else {
                // Empty or non-numeric text throws, becomes 0 and is rejected below. Values above
                // the maximum are clamped to it rather than rejected.
                int newQuantity;
                try	{
                    newQuantity = Integer.parseInt( returnValue );
                    if( newQuantity > mMaximumQuantity.getIntegerValue() ) {
                    	newQuantity = mMaximumQuantity.getIntegerValue();
                    }
                } catch( Exception e ) {
                    newQuantity = 0;
                }

                if( newQuantity == 0 ) isAcceptable = false;
                else mQuantity = newQuantity;
	    	}

	    	// If we have a valid value stored to either the quantity or weight parameter, then we can write this to the database.
	    	//  Otherwise, we warn the user.
	    	if( !isAcceptable ) {
	    		// - No valid data entered.
	    		//Get the activity context
				Activity myActivity = (Activity)getContext();
				
				//- This is the final call!
				GroceryIQCartItem.mOnClickListener = this;
				// On rejection mWeight and mQuantity keep their previous values. The shown text
				// and the database stay as they were until an accepted edit or refreshData.
				myActivity.showDialog( DLG_BAD_QTY_DATA );
	    	} else {
	    		// - update the text
	    		updateText();
	    		
	    		// - write the edits immediately so that the database is correct
	    		finalizeData();
	    	}	    	
    	}	

	    // see if they pressed the neutral button
		if( which == DialogInterface.BUTTON_NEUTRAL) {
			// Neutral removes the bad-data dialog and reopens the editor with the last
			// accepted value.
			Activity myActivity = (Activity)getContext();
			myActivity.removeDialog( DLG_BAD_QTY_DATA );
		    onDetails();
	    } else  {
			// Runs after the positive branch too. dismissDialog clears mQuantityChanged, so the
			// accepted path must call finalizeData, which sends the edit event, before reaching
			// this.
			dismissDialog();			
	    }
	}
	
	/* Returns true if a dialog is displayed and we are able to dismiss it 
	 * 
	 * @return Returns true if a dialog is displayed and we are able to dismiss it
	 */
	@Override
	public boolean dismissDialog() {
				
		// dismiss the edit dialog
		boolean bShowing = mDialogVisible;	
		if( bShowing ) {
			Activity myActivity = (Activity)getContext();
			// Needs mTextDialogView from onDetails. mDialogVisible is only set true there, so this
			// is reached only after onDetails.
			GroceryIQUtils.hideKeyboard(GroceryIQCartItem.mTextDialogView.findFocus());	
			myActivity.removeDialog( DLG_EDIT_ITEM_QUANTITY );
			// Clearing the flags keeps a cancelled edit from being tracked by a later writeData.
			mQuantityChanged = false;  //just to make sure
			mQuantityWeightSwitchToggled = false;
			mDialogVisible = false;
			bShowing = true;
		}			
		
		return( bShowing );
	}
	
	/**
	  * Adds a listener to be notified of any changes to a quantity/weight
	  * 
	  * @param listener Listener for changes in this item.
	  */
	 public void addListener( GroceryIQQuantityListener listener ) {
	     mListeners.add( listener );
	 }	
	 
	 
	private void notifyListeners() {
	    int nEntries = mListeners.size();
	    for( int nIdx = 0; nIdx < nEntries; nIdx++ ) {
	        GroceryIQQuantityListener listener = mListeners.get( nIdx );
	        // Called from every updateText and again from the switch, in registration order. A
	        // listener added twice is called twice.
	        listener.onQuantityWeightChange( mUsingWeight );
	    }		    
	}	 
	 
    //--------------------------------------------------------------------------------------------------------------------
    // onDraw()
    //
    //  Overriden so that we turn on clickable views when we are able to edit.
    //-------------------------------------------------------------------------------------------------------------------- 
    @Override
    protected void onDraw( Canvas canvas ) {
        // The null check covers draws before onFinishInflate. mSwitchButton is assumed to be set
        // whenever mValue is.
        if( mCanEdit && mValue != null ) {
            mValue.setClickable( true );
        	mSwitchButton.setVisibility(View.VISIBLE);
        }
    	super.onDraw( canvas );        
    }	 
	 

}
