package com.obletix.GroceryIQ.itemdetails;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQSimpleCursorAdapter;
import com.obletix.GroceryIQ.R;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

/**
 * Store picker row for a list item. A store change is written immediately, and the linked aisle
 * handler is refreshed for the new store.
 */
public class GroceryIQItemDetailStore extends GroceryIQItemDetailHandler implements AdapterView.OnItemSelectedListener, View.OnClickListener
{		   
	// the projection for the store lookup cursor
	private static final String[] STORES_PROJECTION = new String[]{ "_id", GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_NAME}; 	
			
	// Column names from which to map values.  Logical to the cursor
	private static final String[] STORES_LOGICAL_NAMES  = new String[]{ GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_NAME};

	// Column names from views to indicate where the values map to in the UI
	private static final int[] STORES_VIEW_NAMES = new int[]{ android.R.id.text1 };	

	// -- Custom Spinner
	private Spinner mStoreSpinner = null;											// spinner

	// - Adapter for the Stores spinner
	private GroceryIQSimpleCursorAdapter mSpinnerAdapter = null;					// adapter for the spinner - initially set with null so we can refresh it when needed
	private Cursor mStoresCursor = null;											// stores cursor behind the current adapter
	
	private long				mStoreId = 0;									// ID of the store
	
	private String				mStoreNameSelected;   // store selected. we write this out when user trigger an on nItemSelect.
	/**
	 * Compared with mStoreId in writeData so one tracking event fires per real change. refreshData
	 * resets it so loading is never tracked.
	 */
	private long		        mPreviousStoreId = 0;   // the store that was last loaded or written out
	
	private GroceryIQItemDetailAisle    mAisleDependency;
	
	/**
	 * Constructor for this class
	 * 
	 * @param context
	 */
	public GroceryIQItemDetailStore(Context context) {
		super(context);
		
	}
	
	/**
	 * Constructor for this class
	 * 
	 * @param context
	 * @param attrs
	 */
	public GroceryIQItemDetailStore(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	/**
	 * Constructor for this class
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public GroceryIQItemDetailStore(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	//--------------------------------------------------------------------------------------------------------------------
	// Called when the cursor has changed.
	//--------------------------------------------------------------------------------------------------------------------
	@Override
	public void refreshData()
	{
		super.refreshData();
						
		mStoreId = mCursor.getInt( mCursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID) );
		
		// Now that we are refreshing data, whatever is set in mStoreId is what is stored for the item.
		mPreviousStoreId = mStoreId;
		
		
		Activity myActivity = (Activity)getContext();
																
		// -- Query the visible stores, 'Any Store' first, then by name
		Cursor cursor = myActivity.managedQuery( GroceryIQUserDataOperations.OpVisibleStoresList.CONTENT_URI, STORES_PROJECTION, null, null, "CASE "+ GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_NAME+" WHEN 'Any Store' THEN 1 ELSE 100 END, UPPER("+GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_NAME+")");
		
		// A new adapter over a fresh managed query is built on every refresh. The activity manages
		// the cursor's lifetime.
		mSpinnerAdapter = new GroceryIQSimpleCursorAdapter(myActivity, R.layout.spinner_item_dark, cursor, STORES_LOGICAL_NAMES, STORES_VIEW_NAMES);
		mSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mStoreSpinner.setAdapter(mSpinnerAdapter);
		if( mStoresCursor != null ) {
			myActivity.stopManagingCursor( mStoresCursor );
			mStoresCursor.close();
		}
		mStoresCursor = cursor;
		// The listener is attached before setSelection. The selection event that follows finds
		// mStoreId already equal to the selected id, so it writes nothing.
		mStoreSpinner.setOnItemSelectedListener(this);	
					
		// Now select the store initially
		int nColumnIndex = cursor.getColumnIndex("_id");
		
		// Linear scan for the row whose _id matches the stored store id. If none matches,
		// nPosition ends equal to nCount.
		int nPosition = 0;
		cursor.moveToFirst();
		int nCount = cursor.getCount();		
		while( nPosition < nCount ) {
			long nCurrentItemId;
			
			nCurrentItemId = cursor.getLong( nColumnIndex );
			
			if( nCurrentItemId != mStoreId ) {
				nPosition++;
				cursor.moveToNext();
			} else {
				break;
			}
		}			

		
	    // With no match, no selection is made here.
	    if( nPosition < cursor.getCount() ) {
			mStoreSpinner.setSelection( nPosition );
	    }

	}	
	
	//--------------------------------------------------------------------------------------------------------------------
	//- onFinishInflate
	//--------------------------------------------------------------------------------------------------------------------		
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();		
		mStoreSpinner = (Spinner) findViewById( R.id.storeSpinner );
		// Not clickable until onDraw sees mCanEdit. The label click still reaches onClick, which
		// checks mCanEdit itself.
		if( mStoreSpinner != null )
		    mStoreSpinner.setClickable( false );
		((TextView)findViewById(R.id.store_label)).setOnClickListener(this);
	}
	
	//--------------------------------------------------------------------------------------------------------------------
	//- onItemSelected
	//--------------------------------------------------------------------------------------------------------------------
	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position, long nId ) {
	    // Selection events also come from setSelection in refreshData. Comparing with mStoreId
	    // stops those from writing or refreshing the aisle.
	    long newStoreId = mStoreSpinner.getSelectedItemId();
	    
		// - write out the data if the store really changed
        if( mStoreId != newStoreId ) {
            // - store id value is different so store it and save off our updates to the database.
            mStoreId = newStoreId;
            // The selected row view is cast to TextView, so the spinner item layout's root must be
            // one. The name is captured before finalizeData so writeData can report it.
            mStoreNameSelected = ((TextView) view).getText().toString();
		    finalizeData();
		    // mAisleDependency must be set through setAisleDependency before the first real
		    // change. The aisle refreshes only after the new store is written.
		    mAisleDependency.refreshData( mStoreId );
        }									
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		//Do nothing
	}
	
	//--------------------------------------------------------------------------------------------------------------------
	//- onDetails
	//--------------------------------------------------------------------------------------------------------------------	
	@Override
	public void onDetails(){
				
		// Tracking the event showed view
		long    lNone = 0;
		UserActionTracking tracker_instance = UserActionTracking.getInstance( getContext() );
		tracker_instance.trackEvent("ShowedView", tracker_instance.getSessionId(), "ItemAttribute", "Store", lNone, lNone);
		
		// -- Need to call performClick on the spinner so that it properly displays the dialog
		mStoreSpinner.performClick();		
	}
	
	//--------------------------------------------------------------------------------------------------------------------
	//- writeData
	//--------------------------------------------------------------------------------------------------------------------	
	@Override
	public void writeData(ContentValues values) {
	    // - checks to see if we just cleared the store.
	    //   "Any Store" is represented as storeId = 0        
		values.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID, mStoreId);
	   
		if( mPreviousStoreId != mStoreId ) {
			mPreviousStoreId = mStoreId;
			UserActionTracking  tracker_instance = UserActionTracking.getInstance( getContext() );
			// Clearing back to id 0 sends no item or store name.
			if( mStoreId == Long.parseLong("0") ) {
			    tracker_instance.trackEvent( "ItemDetailsStoreCleared" );
			} else {
		        tracker_instance.trackEvent( "ItemDetailsStorePicked", getItemName(), mStoreNameSelected );
			}
		}		
	}	
	
	//--------------------------------------------------------------------------------------------------------------------
	//- writeDataForFavorites
	//--------------------------------------------------------------------------------------------------------------------	
	@Override
	public void writeDataForFavorites(ContentValues values) {
		writeData(values);
	}	
	
	/**
	 * Sets the aisle handler that is refreshed when the selected store changes.
	 * 
	 * @param handler Aisle handler to refresh.
	 */
	public void setAisleDependency( GroceryIQItemDetailAisle handler ) {
	    mAisleDependency = handler;
	}
    
    //------------------------------------------------------------------------
    // onClick(View view)
    //
    //  Clicking the store label opens the store selection when editable
    //------------------------------------------------------------------------
    @Override
    public void onClick(View view) {
        // Any other view goes to the base class handler.
        if( view.getId() == R.id.store_label && mCanEdit ) {
            onDetails();
        } else {
	        super.onClick( view );
        }
    }	
    //--------------------------------------------------------------------------------------------------------------------
    // onDraw()
    //
    //  Overriden so that we turn on clickable views when we are able to edit.
    //-------------------------------------------------------------------------------------------------------------------- 
    @Override
    protected void onDraw( Canvas canvas ) {
        // This only enables clicks. Nothing here turns them off again.
        if( mCanEdit && mStoreSpinner != null ) {
            mStoreSpinner.setClickable( true );
        }
    	super.onDraw( canvas );        
    }
}
