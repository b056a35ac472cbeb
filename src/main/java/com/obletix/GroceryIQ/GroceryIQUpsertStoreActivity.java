/*
 * Adds a new store or edits an existing store's name and store-items-only flag, reading and
 * writing rows through the user data content provider. onCreate chooses INSERT or UPDATE from the
 * intent action, restores retained state after a configuration change, and in UPDATE loads the row
 * for mCurrentId. Saving goes through addUpdateStore, which rejects an empty name or a name
 * another non-deleted store already has, then runs upsertStore on a worker thread while a progress
 * dialog shows. The worker posts to mHandler, which puts the screen in edit mode and enables the
 * aisle controls. The checkbox writes its flag straight to the row at mCurrentId.
 */
package com.obletix.GroceryIQ;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

public class GroceryIQUpsertStoreActivity extends Activity
                implements TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener {
	
    private static String TAG = "GroceryIQUpsertStoreActivity";
    /**
     * Debug logging in this class runs only while this is true.
     */
    private static boolean DBG  = false;

    private GroceryIQAutodisplayIMEEditText mEditStoreName;
    private TextView mTitle;
    private CheckBox mCombineItems;
    private Button mAislesAddButton;
    private Button mAislesHideButton;
    private Button mAddUpdateStoreButton;
    /**
     * Row id of the store. In INSERT mode it keeps the field default 0 until upsertStore sets it
     * from the inserted row's URI. The uniqueness check, the aisle screens and the checkbox
     * handler all use it.
     */
    private long mCurrentId;
    /**
     * The name as loaded or as last inserted, sent as the old name in the rename tracking event.
     */
    private String mOriginalStoreName;
    /**
     * Managed cursor on the single store row; it is replaced after an insert and requeried after
     * an update.
     */
    private Cursor mCursor;
    /**
     * Switches from INSERT to UPDATE on the worker thread once the insert has run.
     */
    private eActivityMode mMode;
    /**
     * Set in onResume and sent with the onPause tracking event, which spans the time the screen
     * was shown.
     */
    private long mStartTime;
    
    /**
     * The name and flag columns are looked up by name with getColumnIndexOrThrow, not by position
     * in this array.
     */
    private static final String[] PROJECTION = new String[] { 
        "_id",
        GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_NAME,
        GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_STOREITEMSONLY
    };
    
    /**
     * Dialog ids passed to showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_HIDE_PROGRESS = 100;
    private static final int DIALOG_EMPTY_MESSAGE = 101;
    private static final int DIALOG_STORE_EXISTS = 102;
    
    /**
     * The only message the worker thread sends; it shares the value 100 with DIALOG_HIDE_PROGRESS,
     * but message and dialog ids are separate spaces.
     */
    private static final int MSG_DISMISS_DIALOG = 100;
    
    /**
     * Snapshot returned from onRetainNonConfigurationInstance so the next instance's onCreate gets
     * back the typed name, the id and the mode after a rotation.
     */
    private class StoreInfo
    {
        public StoreInfo(String name, long id, eActivityMode actMode)
        {
            storeName = name;
            storeId = id;
            mode = actMode;
        }
        String storeName;
        long storeId;
        eActivityMode mode;
    }
    
    public enum eActivityMode
    {
        INSERT,
        UPDATE
    }
    
    /**
     * Built with the no-argument Handler constructor while the activity is constructed, so it is
     * bound to the UI thread's looper and handleMessage can safely change views for the worker
     * thread.
     */
    private final Handler mHandler = new Handler()
    {
		
		@Override
		public void handleMessage(Message msg)
		{
		    switch (msg.what)
		    {
		    case MSG_DISMISS_DIALOG:
		        // Closes the progress dialog opened by addUpdateStore before the views change.
		        dismissDialog(DIALOG_HIDE_PROGRESS);
		        mEditStoreName.suppressIME();
		        mEditStoreName.handleActionButtonInternally();
		        GroceryIQUtils.hideKeyboard(GroceryIQUpsertStoreActivity.this);
		        // After any save the mode is UPDATE, so the screen takes the edit layout; this is
		        // how a newly inserted store gets its checkbox and aisle buttons enabled.
		        mAddUpdateStoreButton.setText(R.string.updateStoreName);
                mTitle.setText(R.string.edit_stores_title);
                mCombineItems.setEnabled(true);
                mAislesAddButton.setEnabled(true);
                mAislesHideButton.setEnabled(true);
		        break;
		    default:
		        break;
		    }
		}
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
                
        //get the original store name/id if any
        if (getIntent() == null || getIntent().getAction() == null) {
            // An intent with no action is treated as an edit; the id is -1 if the "_id" extra is
            // absent.
            mMode = eActivityMode.UPDATE;
            mCurrentId = getIntent().getLongExtra("_id", -1);
        }
        // check the mode
        else if (getIntent().getAction().equals(Intent.ACTION_INSERT)) {
            mMode = eActivityMode.INSERT;
        }
        else {
            mMode = eActivityMode.UPDATE;
            mCurrentId = getIntent().getLongExtra("_id", -1);
        }

        setContentView(R.layout.store_detail);

        //name
        mEditStoreName = (GroceryIQAutodisplayIMEEditText) findViewById(R.id.store_name_detail);
        // A tap on the field re-enables its keyboard (see onClick) after suppressIME has hidden
        // it.
        mEditStoreName.setOnClickListener(this);
        // Needed to process Keyboard 'Go' or enter key
        mEditStoreName.setOnEditorActionListener(this);
        mEditStoreName.addTextChangedListener(this);
        // Capitalize the first letter of each sentence.
        mEditStoreName.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        
        mTitle = (TextView) findViewById(R.id.store_title);

        //see if the activity is restarting after a configuration change
        String storeName = null;
        // Non-null only when the activity is recreated after a configuration change. Its mode and
        // id override those taken from the intent, so a store inserted before a rotation is then
        // edited and not inserted again.
        final StoreInfo si = (StoreInfo)getLastNonConfigurationInstance();
        if (null != si) {
            storeName = si.storeName;
            if (storeName != null) {
                mOriginalStoreName = storeName;
                mEditStoreName.setText(storeName);
            }

            mCurrentId = si.storeId;
            mMode = si.mode;
            
            if (DBG) Log.d(TAG, "getLastNonConfigurationInstance - StoreName = " + storeName + " CurrentId = " + mCurrentId + " mMode = " + mMode);
        }
        
        // When editing, the keyboard stays hidden until the field is tapped; when adding, the
        // field takes focus with the keyboard ready.
        if (mMode == eActivityMode.UPDATE) {
            mEditStoreName.suppressIME();
            mEditStoreName.handleActionButtonInternally();
            mTitle.setText(R.string.edit_stores_title);
        }
        else {
            mEditStoreName.resetIME();
            mEditStoreName.setFocusableInTouchMode(true);
            mEditStoreName.requestFocus();
            mTitle.setText(R.string.add_stores_title);
        }
        
        //combine items
        mCombineItems = (CheckBox)findViewById(R.id.combineItems);
        
        // In UPDATE mode the name read from the database replaces any text restored from
        // StoreInfo.
        if (mMode == eActivityMode.UPDATE) {
            // Load the store being edited
            final Uri storeUri = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpStoresList.CONTENT_URI, mCurrentId);
            mCursor = managedQuery(storeUri, PROJECTION, null, null, null);
            // The URI names a single id, so the first row is the store being edited.
            mCursor.moveToFirst();
            
            //name
            mOriginalStoreName = mCursor.getString(mCursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_NAME));           
            mEditStoreName.setText(mOriginalStoreName);
            
            //combine items
            final int storeItemsOnly = mCursor.getInt(mCursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_STOREITEMSONLY));
            // The flag is stored as an integer; any non-zero value checks the box.
            mCombineItems.setChecked((storeItemsOnly == 0) ? false : true);
        }

        // The listener is attached only after setChecked, so loading the stored value does not
        // fire onCheckedChanged and write it back.
        mCombineItems.setOnCheckedChangeListener(this);

        //aisles manipulation
        mAislesAddButton = (Button)findViewById(R.id.aislesAddButton);
        mAislesAddButton.setOnClickListener(this);
        mAislesHideButton = (Button)findViewById(R.id.aislesHideButton);
        mAislesHideButton.setOnClickListener(this);
        
        //add/update store
        mAddUpdateStoreButton = (Button)findViewById(R.id.storeAddUpdateButton);
        mAddUpdateStoreButton.setOnClickListener(this);

        // The checkbox and aisle buttons need a store row and its id, so in INSERT mode they stay
        // disabled until mHandler enables them after the insert. Save starts disabled unless a
        // retained name exists; onTextChanged enables it once the user types.
        if (mMode == eActivityMode.INSERT) {
            // disable aisle management till the store name has been set and the store has been
            // created
            mCombineItems.setEnabled(false);
            mAislesAddButton.setEnabled(false);
            mAislesHideButton.setEnabled(false);
            if (storeName == null) {
                mAddUpdateStoreButton.setEnabled(false);
            }
            else {
                mAddUpdateStoreButton.setEnabled(true);
            }
        }
        else {
            mAddUpdateStoreButton.setEnabled(true);
            mAddUpdateStoreButton.setText(R.string.updateStoreName);
        }
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        if (DBG) Log.d(TAG, "onRetainNonConfigurationInstance - StoreName = " + mEditStoreName.getText().toString() + " CurrentId = " + mCurrentId + " mMode = " + mMode);            

        String storeName = mEditStoreName.getText().toString();
        // Empty text is kept as null, so onCreate treats it as no name and leaves the save button
        // disabled in INSERT mode.
        return new StoreInfo(storeName.length() == 0 ? null : storeName, mCurrentId, mMode);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        GroceryIQUtils.hideKeyboard(this);
        
        // Track event
        UserActionTracking tracking = UserActionTracking.getInstance(this);
        final String sessionId = tracking.getSessionId();
        // Reports a "ShowedView" event for "Store" covering the time from onResume to now.
        tracking.trackEvent("ShowedView", sessionId, "Store",
                null, mStartTime, System.currentTimeMillis());	        
    }

    @Override
    public void onResume() {
        super.onResume();
        mStartTime = System.currentTimeMillis();
    }
    
//----------------------------------------------------------------------
// This section is for processing the keyboard 'Go' button
// 
//        This method is for processing the keyboard 'Go' or enter key
//----------------------------------------------------------------------
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // IME action buttons pass a null event; for a hardware enter key only ACTION_DOWN saves,
        // so one key press does not save twice. Returning true consumes the action.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            final String storeName = mEditStoreName.getText().toString();
            addUpdateStore(storeName);
	    handled = true;
        }
        return handled;
    }

    private void addUpdateStore(final String storeName)
    {
        if (DBG) Log.d(TAG, "StoreName = " + storeName);
        // afterTextChanged strips leading spaces, so a name typed as only spaces arrives here
        // empty and is rejected.
        if (TextUtils.isEmpty(storeName)) {
            // Need to be sure the keyboard is visible here, to allow the user to re-enter a Store name
            mEditStoreName.showKeyboard();
            showDialog(DIALOG_EMPTY_MESSAGE);
            return;
        }

	// Next let's check to make sure the store being entered is unique.
	String STORE_SELECTION = GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_DELETED + " = 0 AND " +
	                         GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_ROWID + " != " + mCurrentId;
	String STOREID_PROJECTION[] = new String[] {
	        GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_NAME
	};

	final Cursor storeCursor =
	        getContentResolver().query(GroceryIQUserDataOperations.OpStoresList.CONTENT_URI, // use the user data provider
	                STOREID_PROJECTION, // Get the names of all other non-deleted stores
	                STORE_SELECTION, // selection
	                null, // don't pass the selection args
	                null); // don't bother with the sort

	// Now let's actually test to see if a store has already been added with that name.
	final int count = storeCursor.getCount();
	// Names are compared in Java ignoring case: with another store called "Deli", typing "deli"
	// shows the exists dialog. The cursor is closed on both the duplicate and the normal path.
	if (count > 0) {
	    storeCursor.moveToFirst();
	    final int idcolumn = storeCursor.getColumnIndex(GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_NAME);
	    do {
	        final String storeNameTest = storeCursor.getString(idcolumn);
	        if (storeNameTest.equalsIgnoreCase(storeName))
	        {
	            showDialog(DIALOG_STORE_EXISTS);
	            storeCursor.close();
	            return;
	        }
	    } while (storeCursor.moveToNext());
	}
	storeCursor.close();
        
        // The progress dialog is shown before the thread starts and is closed only when
        // MSG_DISMISS_DIALOG is handled.
        showDialog(DIALOG_HIDE_PROGRESS);
        
        // The provider write runs off the UI thread; the view changes that follow it go back
        // through mHandler, since views may only be touched on the UI thread.
        new Thread() {
            @Override
            public void run() {
                GroceryIQShutdown.notifyActive(GroceryIQShutdown.eRequestSource.UPSERT_STORES);
                upsertStore(storeName);
                GroceryIQShutdown.notifyInactive(GroceryIQShutdown.eRequestSource.UPSERT_STORES);
                // Sent after the write and the notifyInactive call have finished.
                mHandler.sendEmptyMessage(MSG_DISMISS_DIALOG);
            }
        }.start();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity calls this once for each id and then reuses the dialog; an unknown id gives
        // null.
        Dialog dialog = null;
        
        switch(id) {
        case DIALOG_HIDE_PROGRESS:
            // Indeterminate, since the time the provider write takes is not known.
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.update_store_progress));
            dialog = progress;
            break;
        case DIALOG_EMPTY_MESSAGE:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.store_dialog_title)
                .setMessage(R.string.store_dialog_empty_msg)
                .setCancelable(false)
                .setNegativeButton("Close", null)
                .create();
            break;
        case DIALOG_STORE_EXISTS:
            dialog = new AlertDialog.Builder(this)
            .setTitle("Store already exists")
            .setMessage("A store with that name already exists. Pick another store name.")
            .setCancelable(false)
            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
	            {
                        // Need to be sure the keyboard is visible here, to allow the user to re-enter a Store name
                        mEditStoreName.showKeyboard();
	            }
            })
            .create();
            break;
        }
        
        return dialog;
    }
    
    /**
     * Runs on the worker thread started by addUpdateStore. It changes mMode, mCurrentId, mCursor
     * and mOriginalStoreName, which the UI handlers read after mHandler has run.
     */
    private void upsertStore(final String storeName)
    {
        final Context context = getApplicationContext();
        final UserActionTracking tracking = UserActionTracking.getInstance(context);
        
        final ContentValues storeValues = new ContentValues();
        storeValues.put(GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_NAME, storeName);
        
        switch(mMode) {
        // Inserting a new store
        case INSERT:
            // A new store starts with the store-items-only flag off, matching the unchecked box.
            storeValues.put(GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_STOREITEMSONLY, 0);
            // The new id is then parsed from the second path segment of the returned URI; for a
            // two-segment path ending in "42", mCurrentId becomes 42.
            final Uri addedStore = getContentResolver().insert(GroceryIQUserDataOperations.OpStoresList.CONTENT_URI, storeValues);
            
            // Record that the store has been added
            tracking.trackEvent("StoreAdded", storeName);
            
            // update the editor mode
            mMode = eActivityMode.UPDATE;

            // refresh the info for the added store
            mCurrentId = Long.parseLong(addedStore.getPathSegments().get(1));
            // Any earlier cursor is released from management and closed before the managed query
            // on the new row replaces it.
            if (mCursor != null) {
                stopManagingCursor(mCursor);
                mCursor.close();
            }
            mCursor = managedQuery(addedStore, PROJECTION, null, null, null);
            mCursor.moveToFirst();
            // Recording the inserted name makes it the old name in a later rename event.
            mOriginalStoreName = storeName;
            break;
            
        // Updating existing store
        case UPDATE:
            final Uri storeUri = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpStoresList.CONTENT_URI, mCurrentId);
            getContentResolver().update(storeUri, storeValues, null, null);
                        
            // Record that the store has been updated
            tracking.trackEvent("StoreNameEdited", mOriginalStoreName, storeName);
            
            // Requerying the managed cursor loads the row with its new name.
            mCursor.requery();
            mCursor.moveToFirst();
            break;
        }
    }

//----------------------------------------------------------------------
//This section is for processing clicks and the Text input
//----------------------------------------------------------------------
    public void onClick(View v) {
        
    	switch (v.getId()) {
    	case R.id.store_name_detail:
            // To enable touch revealing of the Edit box
            mEditStoreName.resetIME();
            mEditStoreName.setFocusableInTouchMode(true);
            mEditStoreName.requestFocus();
    		break;
        case R.id.aislesAddButton:
            final Intent editAislesIntent = new Intent(Intent.ACTION_MAIN).setClass(
                    this, GroceryIQStoreAislesActivity.class);
            // The Editable is passed as a CharSequence extra; the id tells the aisle screen which
            // store's aisles to work on.
            editAislesIntent.putExtra("StoreName", mEditStoreName.getText());
            editAislesIntent.putExtra("StoreId", mCurrentId);
            startActivity(editAislesIntent);
            break;
        case R.id.aislesHideButton:
            final Intent hideAislesIntent = new Intent(Intent.ACTION_MAIN).setClass(
                    this, GroceryIQStoreHideAislesActivity.class);
            hideAislesIntent.putExtra("StoreName", mEditStoreName.getText());
            hideAislesIntent.putExtra("StoreId", mCurrentId);
            startActivity(hideAislesIntent);
            break;
        case R.id.storeAddUpdateButton:
            // Same save path as the keyboard 'Go' action.
            final String storeName = mEditStoreName.getText().toString();
            addUpdateStore(storeName);
            break;
        }
    }
    
	@Override
	public void afterTextChanged(Editable s) {
        // Only index 0 is used, to read the first character.
        char[] szText = new char[2];
        //until we run out of spaces at the beginning
        boolean bStartsWithSpace = true;
        // if there are any leading spaces, strip them out
        while ((s.length() > 0) && (bStartsWithSpace)) {
            bStartsWithSpace = false;
            s.getChars(0, 1, szText, 0);
            if (szText[0] == ' ') {
                s.delete(0, 1);
                bStartsWithSpace = true;
            }
        }
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Nothing to do
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
        // onCreate calls setText before the button is looked up, so the null check covers that
        // call. Any later edit enables saving, even one that leaves the field empty;
        // addUpdateStore then shows the empty-name dialog.
        if (mAddUpdateStoreButton != null) {
            mAddUpdateStoreButton.setEnabled(true);
        }
	}

//----------------------------------------------------------------------
//    This section is for processing the storeItemsOnly checkbox
//----------------------------------------------------------------------
	public void onCheckedChanged(android.widget.CompoundButton checkBox, boolean isChecked) {
        // Saves the flag as 1 or 0 to the row at mCurrentId at once, without the save button. The
        // box is enabled only in UPDATE mode or after an insert, when a row exists.
        final ContentValues storeValues = new ContentValues();

        storeValues.put(GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_STOREITEMSONLY,
                isChecked ? 1 : 0);
        
        final Uri storeUri = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpStoresList.CONTENT_URI, mCurrentId);
        getContentResolver().update(storeUri, storeValues, null, null);
        
        // Record that the store has been updated
        final UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
        final String newState = isChecked ? "ON" : "OFF";
        // The tracking event uses the text now in the field, which may differ from the saved name.
        final String storeName = mEditStoreName.getText().toString();
        tracking.trackEvent("StoreItemsOnlyChanged", newState, storeName);        
	}
}
