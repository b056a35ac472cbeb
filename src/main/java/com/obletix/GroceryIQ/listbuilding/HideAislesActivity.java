/*
 * Lets the user hide or show each aisle of one store and keeps the remaining visible aisles
 * numbered in order. onCreate queries the store's aisles sorted by name and binds them to an
 * adapter whose rows carry a checkbox, checked when the aisle's sequence is zero or more. Toggling
 * a checkbox finds the row's record, shows a progress dialog and starts a worker thread. The
 * worker rewrites sequence values inside a transaction and stamps the store's modification time.
 * It then posts a message to a handler created on the UI thread, which requeries the cursor and
 * dismisses the dialog.
 */
package com.obletix.GroceryIQ.listbuilding;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.Shutdown;
import com.obletix.GroceryIQ.app.ActionBarBaseListActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.core.GroceryIQSimpleCursorAdapter;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataProvider;
import com.obletix.mobile.userdata.UserDataTableDefs;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class HideAislesActivity extends ActionBarBaseListActivity implements CompoundButton.OnCheckedChangeListener {

    public static final String TAG = "HideAislesActivity";
    
    /**
     * Message code posted by the worker thread; it shares the value 100 with the dialog id below,
     * but one is a Message.what and the other a showDialog id, so they never meet.
     */
    private static final int MSG_DISMISS_DIALOG = 100;
    
    private static final int DIALOG_HIDE_PROGRESS = 100;
    
    @Override
    public ActionBarInfo getActionBarInfo() {
    	ActionBarInfo actionBarInfo = new ActionBarInfo(getResources().getString(R.string.hide_aisle_caption));
    	actionBarInfo.activityHeader = R.id.header_bar;
    	return actionBarInfo;
    }
    
    /**
     * Columns read by the adapter: the row id, the aisle name, and the aisle sequence, whose sign
     * decides whether the aisle counts as visible.
     */
    private static final String[] AISLE_PROJECTION = new String[] {
        "_id",
        UserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME,
        UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE
    };

    /**
     * Only the name column is mapped automatically, to R.id.aisleName; the checkbox is set by hand
     * in bindView.
     */
    private static final String[] AISLE_VIEW = new String[] {
        UserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME
    };

    private static final int[] AISLE_VIEW_RES = new int[] {
        R.id.aisleName
    };

    /**
     * Extends the cursor adapter with a per-row Record so the checkbox listener can learn which
     * aisle a row shows.
     */
    private class Adapter extends GroceryIQSimpleCursorAdapter {
        private class Record {
            long mId;
            String mName;
            int mSequence;
        }
        private int mIdColumnIndex;
        private int mNameColumnIndex;
        private int mSequenceColumnIndex;

        /**
         * Keyed by the row view passed to bindView; onCheckedChanged looks records up by the
         * checkbox's parent, so the checkbox must sit directly inside that row view.
         */
        private HashMap<View, Record> mRecordMap;

        private Adapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);

            mIdColumnIndex = c.getColumnIndex("_id");
            mNameColumnIndex = c.getColumnIndex(UserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME);
            mSequenceColumnIndex = c.getColumnIndex(UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE);

            mRecordMap = new HashMap<View, Record>();
        }
        /**
         * Column indexes are re-read from the new cursor and the map is rebuilt, since the old
         * records describe rows of the previous cursor.
         */
        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            mIdColumnIndex = cursor.getColumnIndex("_id");
            mNameColumnIndex = cursor.getColumnIndex(UserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME);
            mSequenceColumnIndex = cursor.getColumnIndex(UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE);

            if (mRecordMap != null) {
                mRecordMap.clear();
            }
            mRecordMap = new HashMap<View, Record>();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            // Row views are recycled, so an existing Record is reused and overwritten rather than
            // a new one added on each bind.
            Record r = mRecordMap.get(view);
            if (r == null) {
                r = new Record();
                mRecordMap.put(view, r);
            }

            r.mId = cursor.getLong(mIdColumnIndex);
            r.mName = cursor.getString(mNameColumnIndex);
            r.mSequence = cursor.getInt(mSequenceColumnIndex);
            // Hidden aisles carry a negative sequence (updateAisleVisibility writes -1), so a
            // sequence of 0 or more means visible.
            boolean visible = r.mSequence >= 0;

            CheckBox hideCheckBox = (CheckBox)view.findViewById(R.id.hideAisle);
            // The listener is detached while the state is set programmatically; otherwise binding
            // a row would fire onCheckedChanged and start a database update.
            hideCheckBox.setOnCheckedChangeListener(null);
            hideCheckBox.setChecked(visible);
            hideCheckBox.setOnCheckedChangeListener(HideAislesActivity.this);

            View aisleTextView = view.findViewById(R.id.aisleName);
            // Greys out the name of a hidden aisle.
            aisleTextView.setEnabled(visible);
        }
    }

    private long mStoreId;
    
    protected Cursor mCursor;
    protected Adapter mAislesAdapter = null;
    
    private HideAislesHandler mHideAislesHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hide_aisles_activity);

        // Store whose aisles are listed; -1 when the caller passed no StoreId extra.
        mStoreId = getIntent().getLongExtra("StoreId", -1);

        Uri manageUri = ContentUris.withAppendedId(UserDataOperations.OpAislesListByStore.CONTENT_URI, mStoreId);
        // managedQuery ties the cursor's lifecycle to the activity; the handler later requeries it
        // to pick up new sequence values.
        mCursor = managedQuery(manageUri,
                               AISLE_PROJECTION,
                               null,
                               null,
                               UserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME);

        mAislesAdapter = new Adapter(
                this,
                R.layout.hide_aisles_list_item,
                mCursor,
                AISLE_VIEW,
                AISLE_VIEW_RES);
        
        setListAdapter(mAislesAdapter);
        
        // Created here on the UI thread so its messages are handled there, where the cursor and
        // dialog may be touched.
        mHideAislesHandler = new HideAislesHandler(this);

    }

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;

		switch (id) {
		case DIALOG_HIDE_PROGRESS:
			dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.update_aisle_progress));
			break;
		}

		return dialog;
	}
	
    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        ViewParent t = buttonView.getParent();
        if (t != null) {
            // The checkbox's parent is the row view under which bindView stored this record.
            Adapter.Record record = mAislesAdapter.mRecordMap.get(t);

            final long id = record.mId;
            final boolean visible = isChecked;
            // The progress dialog stays up until the handler receives MSG_DISMISS_DIALOG from the
            // worker thread.
            showDialog(DIALOG_HIDE_PROGRESS);
            new Thread() {
                @Override
                public void run() {
                    // The database work is bracketed by Shutdown active and inactive notifications
                    // for the UPSERT_STORES source. The UI is then told through the handler rather
                    // than touched from this thread.
                    Shutdown.notifyActive(Shutdown.eRequestSource.UPSERT_STORES);
                    updateAisleVisibility(id, visible);
                    Shutdown.notifyInactive(Shutdown.eRequestSource.UPSERT_STORES);
                    mHideAislesHandler.sendEmptyMessage(MSG_DISMISS_DIALOG);
                }
            }.start();
        }
    }
    
    /**
     * Must be called from a background Thread
     */
    private void updateAisleVisibility(long id, boolean isVisible) {
    	// Showing an aisle gives it sequence 0 and renumbers the other visible aisles from 1;
    	// hiding it gives it -1 and renumbers the rest from 0. The post-increment below leaves
    	// aisleSequence at the loop's first number. Example: with visible A=0, B=1 and hidden C,
    	// showing C sets C=0, then A=1, B=2; hiding A instead sets A=-1, then B=0.
    	int aisleSequence = isVisible ? 0 : -1;
    	
        ContentValues newAisleHiddenValue = new ContentValues();
        // the remaining aisles are numbered on from the value after this one
        newAisleHiddenValue.put(UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE, aisleSequence++);

        // Selects only visible aisles, so hidden ones keep their -1 and are never renumbered.
        String where = UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE + " >= 0";
        Uri manageUri = ContentUris.withAppendedId(UserDataOperations.OpAislesListByStore.CONTENT_URI, mStoreId);

        Cursor c = null;
        
        // Need to re-sequence the list when showing an aisle. We have to do this here before
        // showing it so the order is set properly.
        if (isVisible) {
	        // When showing, the visible aisles are read before this aisle is updated, so the
	        // result excludes it and the loop numbers the others after it.
	        c = getContentResolver().query(manageUri,
	                                       new String[] {
	                                           "_id"
	                                       },
	                                       where,
	                                       null,
	                                       null);
        }
        
        // The single-aisle update and the renumbering run inside one transaction on the provider's
        // database. It is marked successful only if every renumbering update matched exactly one
        // row.
        SQLiteDatabase db = UserDataProvider.getDBInstance();
        db.beginTransaction();

        // NOW we can set the new state of the aisle.
        //get the single aisle changing state and update it
        manageUri = ContentUris.withAppendedId(manageUri, id);
        int count = getContentResolver().update(manageUri,
                                                newAisleHiddenValue,
                                                null,
                                                null);
        
        boolean succeeded = true;
        // Tracking fires only when the target aisle update matched exactly one row.
        if( count == 1)
        {
            UserActionTracking uat = UserActionTracking.getInstance(getApplicationContext());
        	if(!isVisible)
        	{
                uat.trackEvent("AisleHidden");
        	}
        	else
        	{
                uat.trackEvent("AisleRestoredHiddenSingle");
        	}
        }
        
        // This is now hidden. We have to re-sequence the entire aisle list now.
        if (!isVisible) {
            // When hiding, the query runs after the update, so the now-hidden aisle (sequence -1)
            // is excluded by the where clause.
            manageUri = ContentUris.withAppendedId(UserDataOperations.OpAislesListByStore.CONTENT_URI, mStoreId);
	        c = getContentResolver().query(manageUri,
	                                       new String[] {
	                                           "_id"
	                                       },
	                                       where,
	                                       null,
	                                       null);
	    }

        // Each remaining visible aisle gets the next number in cursor order. The first update that
        // doesn't match exactly one row is logged and ends the loop, which leaves the transaction
        // unmarked.
        for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
            newAisleHiddenValue.put(UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE, aisleSequence++);
            manageUri = ContentUris.withAppendedId(UserDataOperations.OpAislesListByStore.CONTENT_URI, mStoreId);
            manageUri = ContentUris.withAppendedId(manageUri, c.getLong(0));
            count = getContentResolver().update(manageUri,
                                                newAisleHiddenValue,
                                                null,
                                                null);
            if(count != 1)
            {
                Log.w(TAG, "Failed to update aisle with new hidden value. store id: " + mStoreId
                        + ", aisle id: " + c.getLong(0));
                succeeded = false;
                break;
            }
        }

        c.close();

        if(succeeded)
        	db.setTransactionSuccessful();
        db.endTransaction();

        // The store's modification time is stamped after the transaction ends, whether or not it
        // was committed.
        newAisleHiddenValue = new ContentValues();
        Uri storeUri = ContentUris.withAppendedId(UserDataOperations.OpStoresList.CONTENT_URI, mStoreId);
        newAisleHiddenValue.put(UserDataTableDefs.StoresTableDef.QUALIFIED_MODTIME,
                                System.currentTimeMillis());
        getContentResolver().update(storeUri, newAisleHiddenValue, null, null);
    }
    
    /**
     * Static, holding only a weak reference, so a message still queued after the activity is gone
     * doesn't keep it alive; in that case the message does nothing.
     */
    private static final class HideAislesHandler extends Handler {
    	
    	private WeakReference<HideAislesActivity> mHideAislesActivityWeakRef;

		public HideAislesHandler(HideAislesActivity hideAislesActivity) {
			mHideAislesActivityWeakRef = new WeakReference<HideAislesActivity>(hideAislesActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			
			HideAislesActivity hideAislesActivity = mHideAislesActivityWeakRef.get();
			
			if (hideAislesActivity != null) {
	        	switch (msg.what) {
	        	case MSG_DISMISS_DIALOG:
	        		// Requery shows the new sequence values (checkbox states and name enabling)
	        		// before the progress dialog is removed.
	        		hideAislesActivity.mCursor.requery();
	                hideAislesActivity.dismissDialog(DIALOG_HIDE_PROGRESS);
	        		break;
	        		
	        	default:
	        		break;
	        	}
			}
		}
    }
    
}
