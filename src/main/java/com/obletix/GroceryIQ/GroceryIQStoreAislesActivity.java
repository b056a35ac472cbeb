/*
 * Shows one store's aisles in a drag-and-drop list where the user can reorder them, add a new
 * aisle or open an existing one for editing. onCreate queries the aisles of the store whose id
 * arrives in the intent and hands that cursor to the inner adapter. The adapter copies the aisles
 * with a sequence of 0 or more into an in-memory list, adds a trailing dummy row, and keeps every
 * aisle name in lowercase, hidden ones included. A drop calls moveItem, which reorders that list
 * and writes the new sequences and the store's modification time through the content resolver.
 * Adding or editing starts the same detail activity, and when it returns the adapter requeries and
 * rebuilds its list.
 */
package com.obletix.GroceryIQ;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

import java.util.ArrayList;

public class GroceryIQStoreAislesActivity extends ListActivity implements View.OnClickListener, 
GroceryIQStoreEditAislesList.DragListener, GroceryIQStoreEditAislesList.DropListener {

	/*
	 * Constants, Statics, and Variables
	 */
    private static final int ADD_AISLE_REQUEST = 100;
    /**
     * Both request codes get the same handling in onActivityResult, so they only need to differ
     * from each other.
     */
    private static final int EDIT_AISLE_REQUEST = 101;

    /**
     * Intent extra key for the lowercase aisle names handed to the detail activity.
     */
    public static final String INTENT_EXTRA_AISLELIST = "AISLE_LIST";
    
    /**
     * The adapter looks these columns up by name with getColumnIndexOrThrow, so a missing column
     * fails there, not here.
     */
    private static final String[] AISLE_PROJECTION = new String[] {
        "_id",
        GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME,
        GroceryIQUserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE
    };
    
    /**
     * Stays -1 when the intent has no "StoreId" extra, and is then used as is in every URI.
     */
    private long mStoreId;
    private GroceryIQHelpFrame mHelpFrame = null;
    
	/* 
	 * Application (subclass) data members
	 */
	protected GroceryIQAislesAdapter mAislesAdapter = null;

	/*
	 * Override Android lifecycle methods
	 */
    @Override
    protected void onCreate(Bundle icicle) {
      super.onCreate(icicle);

     setContentView(R.layout.edit_aisles_content);
     // The layout must place the list view directly inside a GroceryIQHelpFrame, or this cast
     // throws ClassCastException.
     mHelpFrame = (GroceryIQHelpFrame) getListView().getParent();
     mHelpFrame.setHelpId(4);

      // The list view must be a GroceryIQStoreEditAislesList so this activity can receive its drag
      // and drop callbacks.
      GroceryIQStoreEditAislesList storeAisleList = (GroceryIQStoreEditAislesList) getListView();
      storeAisleList.setDropListener(this);
      storeAisleList.setDragListener(this);

      ImageButton newAisleButton = (ImageButton) findViewById(R.id.add_aisle_button);
      newAisleButton.setOnClickListener(this);
      
      mStoreId = getIntent().getLongExtra("StoreId", -1);
      Uri storeURI = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpAislesListByStore.CONTENT_URI, mStoreId);
      // managedQuery ties the cursor to the activity lifecycle, and initList keeps it as the
      // adapter's cursor.
      Cursor notesCursor = managedQuery(storeURI,  // Aisles of this store.
    		  AISLE_PROJECTION,                      // Return the aisle ID, name and sequence.
              null,                                  // No where clause, return all aisles.
              null,                                  // No where clause, no where clause args
              null                                   // Use the default sort order.
              );
      
      mAislesAdapter = new GroceryIQAislesAdapter(this, notesCursor);
      setListAdapter(mAislesAdapter);
    }
    
    /*
     * Respond to button clicks
     */
    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.add_aisle_button: {
    			Intent newEditAisleIntent = (new Intent(Intent.ACTION_INSERT)).setClass(GroceryIQStoreAislesActivity.this, GroceryIQUpsertStoreAislesDetailActivity.class).putExtra(GroceryIQUserDataTableDefs.AisleDetailTableDef.QUALIFIED_STOREID,mStoreId);
    			// Hands over the adapter's own list object, which holds every aisle name in
    			// lowercase, hidden ones included.
    			ArrayList<String> completeList = mAislesAdapter.mCompleteAisleList;
    			newEditAisleIntent.putStringArrayListExtra(INTENT_EXTRA_AISLELIST,completeList);
    			startActivityForResult(newEditAisleIntent,ADD_AISLE_REQUEST);
    			break;
    		}
        // Taps on an aisle name arrive here because bindNewItem sets this activity as the
        // TextView's listener and tags it with its ItemRecord.
        case R.id.aisleName: {
        		// edit the tagged item
            GroceryIQAislesAdapter.ItemRecord itemRecord = (GroceryIQAislesAdapter.ItemRecord)v.getTag();
            
            // get the list of aisle names, not including the current name
            ArrayList<String> completeList = null;
            // If the adapter has no name list, the extra is sent as null. The match is on
            // lowercase, so editing "Dairy" drops every "dairy" entry, including duplicates.
            if (mAislesAdapter.mCompleteAisleList != null) {
              String aisleName = itemRecord.mName.toLowerCase();
              completeList = new ArrayList<String>();
              for (String s: mAislesAdapter.mCompleteAisleList) {
                if (!s.equals(aisleName)) {
                    completeList.add(s);
                }
            }
          }
          Intent newEditAisleIntent = (new Intent(Intent.ACTION_EDIT)).setClass(GroceryIQStoreAislesActivity.this, GroceryIQUpsertStoreAislesDetailActivity.class).putExtra(GroceryIQUserDataTableDefs.AisleDetailTableDef.QUALIFIED_STOREID,mStoreId).putExtra(GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_ROWID,itemRecord.mId).putStringArrayListExtra(INTENT_EXTRA_AISLELIST, completeList);
    			startActivityForResult(newEditAisleIntent,EDIT_AISLE_REQUEST);
        }
    	}
    }
    
    /*
     * Handle return from started activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// resultCode is ignored, so the list refreshes even when the detail activity was
    	// cancelled.
    	switch (requestCode) {
		case EDIT_AISLE_REQUEST:
		case ADD_AISLE_REQUEST: {
			// Requery and rebuild the item list first, then redraw the rows that are already on
			// screen.
			mAislesAdapter.refreshList();
			getListView().invalidateViews();
			break;
		}
    	}
    }
	/*
	 * Implement drag-and-drop listener interface
	 */
	public void drag(int from, int to) {
    }
    
    public void drop(int from, int to) {
      // moveItem changes both the list order and the stored sequences, and invalidateViews then
      // redraws the rows.
      mAislesAdapter.moveItem(from, to);
      getListView().invalidateViews();
    }
    
    /*
     * Application specific adapter
     */
	public class GroceryIQAislesAdapter extends BaseAdapter {
    	protected Context mContext;
    	protected Cursor mCursor;
    	protected LayoutInflater mLayoutInflater;
    	/**
    	 * Every aisle name in lowercase, hidden ones included, in cursor order.
    	 */
    	protected ArrayList<String> mCompleteAisleList;
    	/**
    	 * Only the aisles with sequence >= 0, plus one dummy record at the end.
    	 */
    	protected ArrayList<ItemRecord> mItemList;
    	
    	// Adapter
    	public GroceryIQAislesAdapter(Context context, Cursor cursor) {
    		mContext = context;
    		mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		initList(cursor);
    	}
    	
    	/**
    	 * Does nothing before a cursor has been set. requery refreshes the same cursor in place,
    	 * so initList keeps it open.
    	 */
    	public void refreshList() {
       		if (mCursor != null){
       			mCursor.requery();
       			initList(mCursor);
    		}
    	}

        public void initList(Cursor cursor) {
        	// The old cursor is closed only when it is being replaced by a different one.
        	if (mCursor != null && mCursor != cursor) {
        		mCursor.close();
        	}
        	mCursor = cursor;
        	// Both lists are emptied first. With a null cursor they are left empty, or null if
        	// they were never built.
        	if (mItemList != null)
        		mItemList.clear();
        	if (mCompleteAisleList != null)
        	  mCompleteAisleList.clear();
        	
        	if (cursor != null) {
    	    	int idColumn = cursor.getColumnIndexOrThrow("_id");
    	    	int nameColumn = cursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME);
    	    	int hiddenColumn = cursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE);
    	    	mItemList = new ArrayList<ItemRecord>();
    	    	mCompleteAisleList = new ArrayList<String>();
    	    	// moveToFirst returns false on an empty cursor, which still leaves just the dummy
    	    	// record.
    	    	for (boolean hasRows = cursor.moveToFirst(); hasRows; hasRows = cursor.moveToNext()) {
    	    		String name = cursor.getString(nameColumn);
    	    		mCompleteAisleList.add(name.toLowerCase());
    	    		int sequence = cursor.getInt(hiddenColumn);
    	    		// A negative sequence marks a hidden aisle. For example, an aisle with
    	    		// sequence -1 stays in mCompleteAisleList but gets no row here.
    	    		if (sequence >= 0){
     					long id = cursor.getLong(idColumn);
     					mItemList.add(new ItemRecord(id,name,false)); //Nb, we don't care about the stock column
     				}
    	    	}
    	    	// Append a dummy record at the end of the list
       			mItemList.add(new ItemRecord(-1, null, true));
    	    }
    		
        }

    	/**
    	 * One row of the list. Only the id, the name and the dummy flag are set from the
    	 * constructor arguments.
    	 */
    	protected class ItemRecord {
    	  public long mId;
          public String mName;
          public boolean mStock;
          public boolean mHidden;
          public boolean mDummy;
        	  
          ItemRecord(long id, String name, boolean dummy) {
            mId = id;
            mName = name;
            mStock = true;
            mHidden = false;
            mDummy = dummy;
          }    	  
    	}
    	
    	public int getCount() {
    		return mItemList.size();
    	}
    	
    	public Object getItem(int position) {
    		return mItemList.get(position);
    	}
    	
    	/**
    	 * Returns -1 for the dummy row.
    	 */
    	public long getItemId(int position) {
    		ItemRecord rec = mItemList.get(position);
    		return rec.mId;
    	}
    	
    	protected void bindNewItem(ItemRecord rec, View v) {
    	  TextView tv = (TextView) v.findViewById(R.id.aisleName);
    	  tv.setText(rec.mName);
        tv.setOnClickListener(GroceryIQStoreAislesActivity.this);
        // The tag lets onClick recover the record from the TextView alone.
        tv.setTag(rec);
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
      // Because there are two view types, a recycled convertView always matches the kind of row it
      // is given for.
      View returnValue = convertView;

      final ItemRecord rec = mItemList.get(position);
    	if (rec.mDummy) {
    	  if (convertView == null)
    	    returnValue = mLayoutInflater.inflate(R.layout.aisle_dummy, null);
    	} else {
    	  if (convertView == null) {
      		returnValue = mLayoutInflater.inflate(R.layout.aisle_item, null);
      		
      		ImageView imageView = (ImageView)returnValue.findViewById(R.id.dragIcon);
      		// The drag icon is made non-clickable so touches on it are not consumed as clicks.
      		imageView.setEnabled(false);
      		imageView.setClickable(false);
      	}

      	// Binding also runs on recycled views, so the text, listener and tag are replaced every
      	// time.
      	bindNewItem(rec,returnValue);
      }
    	
      return returnValue;
    	}

		@Override
		public boolean isEnabled(int position) {
			// No row is enabled as a list item, so taps reach the aisle-name TextView's own
			// listener instead.
			return false;
		}

		@Override
    	public int getItemViewType(int position) {
    		// 1 marks the dummy layout and 0 a normal aisle, matching the two types declared
    		// below.
    		return mItemList.get(position).mDummy ? 1 : 0;
    	}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
        /**
         * Example: moving from 1 to 3 turns [A,B,C,D,E] into [A,C,D,B,E], and the loop then writes
         * sequences 1, 2 and 3 for C, D and B. Rows outside the moved range keep their index, so
         * they are not written.
         */
        public void moveItem(int from, int to) {
        	if (from != to) {
        		ItemRecord itemRecord = mItemList.get(from);
        		mItemList.remove(from);
        		mItemList.add(to,itemRecord);
        		
        		ContentValues newSortValue = new ContentValues();
        		ContentResolver cr = getContentResolver();
        		
        		for (int i = Math.min(from, to), endValue = Math.max(from, to); i <= endValue; i++) {
        			itemRecord = mItemList.get(i);
        			
        			newSortValue.put(GroceryIQUserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE, i);
        			Uri rowUri = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpAislesListByStore.CONTENT_URI,mStoreId);
        			// The row URI is the store-aisles URI plus the store id plus the aisle id.
        			rowUri = ContentUris.withAppendedId(rowUri, itemRecord.mId);
        			cr.update(rowUri, newSortValue, null, null);
        		}
        		
        		// Stamps the store's modification time once per move, after all the sequence
        		// writes.
        		ContentValues newModValue = new ContentValues();
        		Uri storeUri = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpStoresList.CONTENT_URI, mStoreId);
               	newModValue.put(GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_MODTIME, System.currentTimeMillis());
               	cr.update(storeUri,newModValue,null,null);

               	// Report the re-ordering
               	UserActionTracking.getInstance(getApplicationContext()).trackEvent("AisleReordered");
        	}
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

	/**
	 * Set in onResume and read in onPause, so each ShowedView event covers one visible period.
	 */
	protected long mStartTime;
	
	@Override
	protected void onPause() {
		super.onPause();
	
		UserActionTracking action = UserActionTracking.getInstance(this);
		action.trackEvent("ShowedView",action.getSessionId(),"Aisles",null,mStartTime,System.currentTimeMillis());	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mStartTime = System.currentTimeMillis();
	}
}
