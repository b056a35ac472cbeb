/*
 * Shows the user's stores, sorted case-insensitively by name, by binding a managed query on the
 * stores provider to StoreAdapter. Tapping a row opens GroceryIQUpsertStoreActivity in edit mode
 * with that row's id. The add button opens the same activity in insert mode, but only when the SD
 * card is available. A long press offers Delete, which flags the row as deleted and requeries the
 * shared mCursor. onResume also requeries mCursor and records a start time that onPause reports as
 * the length of the visit.
 */
package com.obletix.GroceryIQ;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations.OpCurrentListItemSearch;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations.OpStoresList;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.ListItemsTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.StoresTableDef;

/**
 * Activity that displays a list of stores.
 */
public class GroceryIQStoresListActivity extends ListActivity implements View.OnClickListener {
    /**
     * Passed to startActivityForResult so that edit launches (1) can be told apart from add
     * launches (2).
     */
    private static final int EDIT_STORE_REQ_CODE = 1;
    private static final int ADD_STORE_REQ_CODE = 2;
    /**
     * Item id of the single context-menu entry, matched again in onContextItemSelected.
     */
    private static final int CONTEXT_DELETE_ID = Menu.FIRST;
    /**
     * _ID is included beside the name so each row carries the store id that onListItemClick and
     * the context-menu info receive.
     */
    private static final String[] PROJECTION = new String[] { BaseColumns._ID, StoresTableDef.QUALIFIED_NAME };
    /**
     * Parallel to UI_VIEW_NAMES: column i is shown in view i, so the store name column fills
     * R.id.storeName.
     */
    public static final String[] UI_LOGICAL_NAMES = new String[] { StoresTableDef.QUALIFIED_NAME };
    public static final int[] UI_VIEW_NAMES = new int[] { R.id.storeName };

    /** Store List - Retrieved DB cursor */
    private Cursor mCursor = null;

    private ImageButton mButtonAdd = null;

    private StoreAdapter mAdapter = null;

    private GroceryIQHelpFrame mHelpFrame = null;

    /**
     * Set in onResume and read in onPause, so each reported interval covers one visible period.
     */
    private long mStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the UI
        setContentView(R.layout.store_list_content);

        // Initialize the help helper
        ListView mainListView = getListView();
        // The layout must place the ListView directly inside a GroceryIQHelpFrame, or this cast
        // throws ClassCastException.
        mHelpFrame = (GroceryIQHelpFrame)mainListView.getParent();
        mHelpFrame.setHelpId(2);

        // Wire up UI events
        mButtonAdd = (ImageButton)findViewById( R.id.list_add_button);
        mButtonAdd.setOnClickListener(this);

        // Build the store list
        mCursor = managedQuery(
                OpStoresList.CONTENT_URI, PROJECTION, null, null, "UPPER(" + StoresTableDef.QUALIFIED_NAME + ")");

        // managedQuery ties mCursor to the activity lifecycle, and the adapter reads rows from
        // that same cursor.
        mAdapter = new StoreAdapter(this, R.layout.store_list_item, mCursor, UI_LOGICAL_NAMES, UI_VIEW_NAMES);
        setListAdapter(mAdapter);

        // Long presses on rows then reach onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Now that the activity is started, initialize to the active help flag
        mHelpFrame.initializeHelp();
    }

    /*
     * Refresh the store list
     */
    @Override
    protected void onResume() {
        super.onResume();
        mStartTime   = System.currentTimeMillis();
        // Reloads the stores so edits or additions made in the upsert activity appear on return.
        mCursor.requery();
    }

    protected void onPause() {
        UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
        // Reports the visible span, for example resumed at 1000 ms and paused at 4000 ms gives the
        // pair 1000 and 4000.
        tracking.trackEvent("ShowedView", tracking.getSessionId(), "Stores", null, mStartTime, System.currentTimeMillis());

        super.onPause();
    }

    /**
     * Simple implementation of a Cursor Adapter for use with the store list.
     */
    private class StoreAdapter extends GroceryIQSimpleCursorAdapter {
        private StoreAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            TextView tv = (TextView)view.findViewById(R.id.storeName);
            if(tv != null) {
                // Look up the current list items for this store
                long itemID = getItemId(cursor.getPosition());

                // Get the records
                final String[] ITEM_PROJECTION = {
                        ListItemsTableDef.QUALIFIED_ROWID
                    };
                final String ITEM_SELECTION =
                        ListItemsTableDef.QUALIFIED_STOREID + " = ?";
                String[] selectionArgs = { String.valueOf(itemID) };

                // Perform the query
                Cursor itemCursor = getContentResolver().query(
                        OpCurrentListItemSearch.CONTENT_URI, ITEM_PROJECTION, ITEM_SELECTION, selectionArgs, null);

                itemCursor.getCount();
                itemCursor.close();
            }
        }
    }

    /*
     * Handle the add button
     */
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.list_add_button:
                // Launch the editor passing no data
    	        if (GroceryIQApp.isSDCardAvailable()) {
                    // ACTION_INSERT with no id extra tells the upsert activity to create a new
                    // store.
                    Intent editStoreIntent = new Intent(Intent.ACTION_INSERT).setClass(
                    		GroceryIQStoresListActivity.this, GroceryIQUpsertStoreActivity.class);
                    startActivityForResult(editStoreIntent, ADD_STORE_REQ_CODE);
                } else {
    	        	// Without storage the editor is not launched; the user is notified instead.
    	        	GroceryIQApp.notifyMissingStorage();
    	        }
                break;
        }
    }

    /*
     * Launch the store editor for the selected store
     */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	 // Launch the upsert activity
    	Intent editStoreIntent = new Intent(Intent.ACTION_EDIT).
    	setClass(this, GroceryIQUpsertStoreActivity.class).putExtra(BaseColumns._ID, id);
    	// The store's row id travels under the BaseColumns._ID key with ACTION_EDIT.
    	startActivityForResult(editStoreIntent, EDIT_STORE_REQ_CODE);
	}

	/*
	 * Handle the creation of the context menu
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The header title is copied from the long-pressed row's own name view, so no extra query
        // is needed.
        TextView t = (TextView) info.targetView.findViewById(R.id.storeName);
        menu.setHeaderTitle(t.getText());
        menu.add(0, CONTEXT_DELETE_ID, 0, R.string.delete_text);
    }

	/*
	 * Handle context actions
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		case CONTEXT_DELETE_ID:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			
			// Builds the single-row URI, for example id 7 gives the stores content URI followed by
			// /7.
			Uri rowURI = ContentUris.appendId(
					OpStoresList.CONTENT_URI.buildUpon(), info.id)
					.build();

			// query the database to get the store name for tracking prior to delete
			final String[] PROJECTION = new String[] {StoresTableDef.QUALIFIED_NAME};
			// The name is read before the row is flagged, because the tracking event after the
			// update needs it.
			Cursor cursor = getContentResolver().query(rowURI, PROJECTION, null, null, null);
			cursor.moveToFirst();
			String storeName = cursor.getString(0);
			cursor.close();
			
			// Set up the content values
			ContentValues values = new ContentValues();
			// The store is marked deleted through an update instead of a provider delete, so the
			// row itself stays in the table.
			values.put(StoresTableDef.QUALIFIED_DELETED, 1);

			// Perform the delete
			getContentResolver().update(rowURI, values, null, null);			
			// Requeries the list cursor so the displayed list reflects the flagged row.
			mCursor.requery();

			// tracking
			UserActionTracking.getInstance(getApplicationContext()).trackEvent("StoreDeleted", storeName);
			
			ret = true;
			break;
		default:
			// Items this activity did not add are passed to the base class, which decides the
			// return value.
			ret = super.onContextItemSelected(item);
			break;
		}
		return ret;
	}
	
	/*
	 * The back key navigates to the cart
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back opens the cart through GroceryIQTab, using the parent activity as the context.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
	        // Send us to the cart
	        Intent navigateIntent = new Intent(
	                "com.obletix.GroceryIQ.action.NAVIGATE_CART", null, getParent(), GroceryIQTab.class);
	        startActivity(navigateIntent);

    		// Returning true consumes the key, so the default back handling does not finish this
    		// activity.
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
	}
}
