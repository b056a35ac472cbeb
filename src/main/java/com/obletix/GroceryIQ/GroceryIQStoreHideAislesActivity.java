/*
 * Lists every aisle of a store, sorted by name, with a checkbox per row that is checked when the
 * aisle's sequence is 0 or more, meaning visible. Toggling a checkbox shows an indeterminate
 * progress dialog and starts a background thread. The thread rewrites that aisle's sequence,
 * renumbers the other visible aisles and stamps the store's modification time. It then messages a
 * handler that requeries the cursor and dismisses the dialog. The adapter maps each row view to a
 * record of that row's id, name and sequence, so the checkbox listener can find which aisle was
 * toggled through the checkbox's parent view.
 */
package com.obletix.GroceryIQ;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

import java.util.HashMap;

public class GroceryIQStoreHideAislesActivity extends ListActivity implements CompoundButton.OnCheckedChangeListener {
	
	/*
	 * Constants, Statics, and Variables
	 */
	private static final int DIALOG_HIDE_PROGRESS = 100;
	
    /**
     * The sequence column is fetched so the adapter can derive each checkbox state from it.
     */
    private static final String[] AISLE_PROJECTION = new String[] {
        "_id",
        GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME,
        GroceryIQUserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE
    };
    
    /**
     * Paired by index with AISLE_VIEW_RES, so the name column goes to R.id.aisleName.
     */
    private static final String[] AISLE_VIEW = new String[] {
        GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME
    };
    
    private static final int[] AISLE_VIEW_RES = new int [] {
    	R.id.aisleName
    };
    
    private long mStoreId;
    private GroceryIQHelpFrame mHelpFrame = null;
    
	/* 
	 * Application (subclass) data members
	 */
	protected Adapter mAislesAdapter = null;
	/**
	 * Kept so the handler can requery it once a background update finishes.
	 */
	protected Cursor mCursor;

	/*
	 * Override Android lifecycle methods
	 */
    @Override
    protected void onCreate(Bundle icicle) {
      super.onCreate(icicle);

      setContentView(R.layout.hide_aisles_content);
      mHelpFrame = (GroceryIQHelpFrame) getListView().getParent();
      mHelpFrame.setHelpId(5);

      mStoreId = getIntent().getLongExtra("StoreId", -1);
      Uri storeURI = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpAislesListByStore.CONTENT_URI, mStoreId);
      // Sorted by name, so the rows show in alphabetical order whatever their sequence.
      mCursor = managedQuery(storeURI,  // Aisles of this store.
    		  AISLE_PROJECTION,                      // Return the aisle ID, name and sequence.
              null,                                  // No where clause, return all aisles.
              null,                                  // No where clause, no where clause args
              GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME   // Sort by aisle name.
              );
      
      mAislesAdapter = new Adapter(this, R.layout.hide_aisle_item, mCursor, AISLE_VIEW, AISLE_VIEW_RES);
      setListAdapter(mAislesAdapter);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Only the progress dialog is known, and any other id yields null.
        switch (id) {
            case DIALOG_HIDE_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.update_aisle_progress));
                dialog = progressDialog;
                break;
            }
        }
        return dialog;
    }
	
    /*
     * Handle Check Box click to hide/unhide aisle
     */
	public void onCheckedChanged(CompoundButton chkBox, boolean isChecked) {
       
    	// The checkbox's direct parent must be the same view that bindView stored as a key in
    	// mRecordMap.
    	ViewParent view = chkBox.getParent();
    	if (view != null) {

    		final Adapter.Record item = mAislesAdapter.mRecordMap.get(view);
    		
    		final long id = item.mId;
    		final boolean visible = isChecked;
    		
    		// The dialog is shown before the thread starts and is dismissed only by the handler
    		// message.
    		showDialog(DIALOG_HIDE_PROGRESS);    		
    		new Thread() {
    			@Override
    			public void run() {
    				// These two calls mark the work as active and inactive around the update, with
    				// UPSERT_STORES as the source.
    				GroceryIQShutdown.notifyActive(GroceryIQShutdown.eRequestSource.UPSERT_STORES); // Notify the activity is in process
    				updateAisleVisibility(id,visible);
    				GroceryIQShutdown.notifyInactive(GroceryIQShutdown.eRequestSource.UPSERT_STORES); // Notify the activity is finished
    				// The thread must not touch the UI, so it posts a message to mHandler, which
    				// runs on the main thread because it was created there.
    				mHandler.sendEmptyMessage(MSG_DISMISS_DIALOG);    				
    			}
    		}.start();
    	}
    	return;
    }
    
    /**
     * Shares the value 100 with DIALOG_HIDE_PROGRESS, which is harmless because message codes and
     * dialog ids are separate.
     */
    private static final int MSG_DISMISS_DIALOG = 100;
    private final Handler mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
      	switch (msg.what) {
      		case MSG_DISMISS_DIALOG: {
      			// Requerying rebinds the rows, and bindView resets each checkbox while its
      			// listener is detached.
      			mCursor.requery();
      			dismissDialog(DIALOG_HIDE_PROGRESS);
      			break;
      		}
      	}
      }
    };
    
    /*
     * Internal support
     */
    private void updateAisleVisibility(long id, boolean visible) {
    	/*
    	 * set or reset
    	 *    base sequence
    	 *    orphaned sequence
    	 *     hidden
    	 */
       	int sequenceNumber = visible ? 0 : -1;
    	// Showing an aisle gives it 0 and renumbers the others from 1. Hiding it gives it -1 and
    	// renumbers the others from 0.
    	ContentValues newAisleHiddenValue = new ContentValues();
    	String selectionArg = GroceryIQUserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE + " >= 0";
    	
    	// Query the store for all currently visible aisles (sequence >= 0)
    	Uri storeUri = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpAislesListByStore.CONTENT_URI, mStoreId);
    	Cursor cursor = null;
    	// When showing, the aisle still has its negative sequence at this point, so this query
    	// leaves it out.
    	if (visible) // If we are about to make this aisle visible, reserialize the other aisles
    		cursor = getContentResolver().query(storeUri, new String[]{"_id"}, selectionArg, null, null);
    	
    	// The post-increment means the remaining aisles start at 1 when showing (0 is now taken)
    	// or at 0 when hiding.
    	newAisleHiddenValue.put(GroceryIQUserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE, sequenceNumber++);
    	Uri rowUri = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpAislesListByStore.CONTENT_URI,mStoreId);
    	rowUri = ContentUris.withAppendedId(rowUri, id);
    	// The tracking event is sent only when exactly one row was updated.
    	if (getContentResolver().update(rowUri, newAisleHiddenValue, null, null) == 1){
    		UserActionTracking action = UserActionTracking.getInstance(getApplicationContext());
    		if (!visible){
    			action.trackEvent("AisleHidden");
    		}else{
    			action.trackEvent("AisleRestoredHiddenSingle");
    		}
    	}

    	// If we were making this aisle invisible, we need to get a new cursor as we constricted the where clause
    	if (!visible)
    		cursor = getContentResolver().query(storeUri, new String[]{"_id"}, selectionArg, null, null);

    	// Reorder the remaining aisles
    	for (boolean hasRows = cursor.moveToFirst(); hasRows; hasRows = cursor.moveToNext()){
    		// Example: with visible aisles A, B and C, hiding B gives B -1 and, in the query's
    		// default order, 0 and 1 to A and C. Showing a hidden D instead gives D 0 and then 1,
    		// 2 and 3 to the others.
    		newAisleHiddenValue.put(GroceryIQUserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE, sequenceNumber++);
    		rowUri = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpAislesListByStore.CONTENT_URI, mStoreId);
    		rowUri = ContentUris.withAppendedId(rowUri, cursor.getLong(0));
    		getContentResolver().update(rowUri, newAisleHiddenValue, null, null);
    	}
    	cursor.close();
    	
		ContentValues newModValue = new ContentValues();
		// Stamped after the renumbering, whether or not the single-row update succeeded.
		storeUri = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpStoresList.CONTENT_URI, mStoreId);
       	newModValue.put(GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_MODTIME, System.currentTimeMillis());
       	getContentResolver().update(storeUri,newModValue,null,null);
    }

    /*
     * Application specific cursor adapter
     */
	private class Adapter extends GroceryIQSimpleCursorAdapter {
    	/**
    	 * Each row view maps to the record last bound to it, and recycled views reuse their
    	 * record.
    	 */
    	private HashMap<View,Record> mRecordMap;
    	private int mIdColumnIndex;
    	private int mNameColumnIndex;
    	private int mSequenceColumnIndex;
    	
    	private class Record {
    		long mId;
    		String mName;
    		int mSequence;
    	}
    	
    	// Adapter
    	private Adapter(Context context, int layout, Cursor c, String[] from, int[] to) {
    		super(context, layout, c, from, to);
    		// getColumnIndex returns -1 for a missing column, and that -1 would only surface later
    		// when bindView reads the column.
    		mIdColumnIndex = c.getColumnIndex("_id");
    		mNameColumnIndex = c.getColumnIndex(GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME);
    		mSequenceColumnIndex = c.getColumnIndex(GroceryIQUserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE);
    		mRecordMap = new HashMap<View, Record>();
    	}

    	/**
    	 * A new cursor may order its columns differently, so the indexes are looked up again and
    	 * the view map is replaced.
    	 */
    	public void changeCursor(Cursor cursor) {
    		super.changeCursor(cursor);
    		mIdColumnIndex = cursor.getColumnIndex("_id");
    		mNameColumnIndex = cursor.getColumnIndex(GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME);
    		mSequenceColumnIndex = cursor.getColumnIndex(GroceryIQUserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE);
    		if (mRecordMap != null) {
    			mRecordMap.clear();
    		}
	        mRecordMap = new HashMap<View, Record>();
    	}
    	
    	@Override
    	public void bindView(View view, Context context, Cursor cursor) {
    		super.bindView(view, context, cursor);
    		
    		// The record is created the first time a view is seen and then overwritten on every
    		// later bind.
    		Record rec = mRecordMap.get(view);
    		if (rec == null) {
    			rec = new Record();
    			mRecordMap.put(view,rec);
    		}
    		
    		rec.mId = cursor.getLong(mIdColumnIndex);
    	    rec.mName = cursor.getString(mNameColumnIndex);
    		rec.mSequence = cursor.getInt(mSequenceColumnIndex);
    		boolean visible = rec.mSequence >= 0;
    		
    		CheckBox chk = (CheckBox) view.findViewById(R.id.hideAisle);
    		// The listener is detached so that setChecked, a programmatic change, does not call
    		// onCheckedChanged and start an update.
    		chk.setOnCheckedChangeListener(null);
    		
    		chk.setChecked(visible);
    		chk.setOnCheckedChangeListener(GroceryIQStoreHideAislesActivity.this);
    		
    		// Hidden aisles have their name view disabled.
    		view.findViewById(R.id.aisleName).setEnabled(visible);
    	}
    }
	
  @Override
  protected void onStop() {
    super.onStop();
    
    // Pairs with initializeHelp in onStart.
    mHelpFrame.resetHelp();
  }

  @Override
  public void onStart() {
    super.onStart();

    mHelpFrame.initializeHelp();
  }
	
}
