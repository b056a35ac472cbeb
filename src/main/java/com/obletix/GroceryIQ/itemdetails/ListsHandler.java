/*
 * Lets the user move an item to another grocery list. It fills a spinner adapter with list names
 * from UserDataManager, registers itself for list changes and records which position holds the
 * item's current list. When a new position is chosen, it first checks that an identical item is
 * not already in that list, then writes the new list id to the row. The adapter and mLists are
 * built together, so adapter position i and mLists.get(i) name the same list; writeData and
 * setCurrentPosition depend on this. onDestroy must be called to unregister from UserDataManager.
 */
package com.obletix.GroceryIQ.itemdetails;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.obletix.GroceryIQ.GroceryList;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.UserDataManager;
import com.obletix.mobile.productsearch.ItemProvider;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataTableDefs;

import java.util.ArrayList;

final class ListsHandler extends DetailHandler implements UserDataManager.UserDataListener {

    // THE PROJECTION AND SELECTION NEEDED TO DETERMINE IF AN ITEM MATCHES
    // THIS CRITERIA
    private static final String[] MATCH_ITEM_PROJECTION = {
         "_id"
    };
    /**
     * hasMatchingItem binds these placeholders by position, in this order: list id, category id,
     * cleared flag, favorite flag, display title, display subtitle.
     */
    private static final String MATCH_ITEM_SELECTION = 
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID + " = ? AND " +
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID + " = ? AND " + 
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_CLEARED + " = ? AND " +
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_FAVORITE + " = ? AND " +
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE + " = ? AND " + 
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE + " = ?";
                    
    /**
     * Parallel to mAdapter: index i here is the list shown at spinner position i.
     */
    private ArrayList<GroceryList> mLists;
    private final ArrayAdapter<String> mAdapter;
    /**
     * Index into mLists and mAdapter of the list that holds the item; it is 0 when no list
     * matches.
     */
    private int mCurrentPosition;
    
    /**
     * Column indexes into the shared cursor, cached by refreshData and read by writeData and
     * hasMatchingItem.
     */
    private int mCategoryIdColumn;
    private int mClearedColumn;
    private int mDisplayTitleColumn;
    private int mDisplaySubtitleColumn;
    private int mFavoriteColumn;

    public ListsHandler(Context context) {
        super(context);
        
        // CREATE THE SPINNER ADAPTER - WILL BE POPULATED DYNAMICALLY
        mAdapter = new ArrayAdapter<String>(context,
                R.layout.item_detail_activity_spinner);
        mAdapter
                .setDropDownViewResource(R.layout.item_detail_activity_spinner_item);
        // With auto-notify off, initializeAdapter can clear and refill without a change event per
        // add; onDataChanged calls notifyDataSetChanged once afterwards.
        mAdapter.setNotifyOnChange(false);
        initializeAdapter(context);
    }
    
    private void initializeAdapter(Context context) {
        // Clearing first keeps the adapter the same length as mLists after a refill.
        mAdapter.clear();
        
        // GET THE CURRENT LISTS AND ADD THEIR NAMES TO THE ADAPTER
        mLists = UserDataManager.getListOfLists(context, this);
        for (GroceryList list : mLists) {
            mAdapter.add(list.getListName());
        }
    }
    
    public void onDestroy() {
        // Unregisters so the manager stops calling back into this handler once its host is gone.
        UserDataManager.removeListener(this);
        super.onDestroy();
    }
    
	@Override
	public int getLayout() {
		return R.layout.item_detail_lists_view;
	}

	@Override
	public void refreshData() {
	    super.refreshData();
	    // Reset so that an item whose list is not found falls back to the first spinner entry.
	    mCurrentPosition = 0;
		long storeId = mCursor.getInt(mCursor
				.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID));

        // The position search runs over this freshly fetched list, so its order must match the
        // adapter's names for the spinner to show the right entry.
        mLists = UserDataManager.getListOfLists(mContext);

        // Linear search by id: for lists with ids 4, 9 and 12 and an item stored in list 9, the
        // position becomes 1.
        for (int i = 0; i < mLists.size(); i++) {
	        if (mLists.get(i).getListId() == storeId) {
				mCurrentPosition = i;
				break;
			}
		}
		
        // Indexes are looked up once per refresh and reused for every later read of the cursor.
        mCategoryIdColumn = mCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID);
        mClearedColumn = mCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_CLEARED);
        mFavoriteColumn = mCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_FAVORITE);
        mDisplayTitleColumn = mCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE);
        mDisplaySubtitleColumn = mCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE);
	}

	@Override
	public void writeData(ContentValues values) {
	    // GET THE CURRENT STORE AND PUT IT BACK INTO THE VALUES
		String currentStoreName = mAdapter.getItem(mCurrentPosition);
		
		for (GroceryList list : mLists) {
            if (TextUtils.equals(currentStoreName, list.getListName())) {
                long listId = list.getListId();
                values.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID, listId);
                
                // IF THIS ITEM IS IN A CUSTOM CATEGORY, RESET ITS CATEGORY ID TO
                // THE DEFAULT
                long categoryId = mCursor.getLong(mCategoryIdColumn);
                // Moving the item replaces any category that ItemProvider does not treat as built
                // in with the default category id; built-in categories are left as they are.
                if (!ItemProvider.isBuiltInCategoryId(categoryId)) {
                    categoryId = ItemProvider.getDefaultCategoryId();
                    values.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID, categoryId);
                }
                
                break;
            }
        }
	}
	
	public SpinnerAdapter getAdapter() {
		return mAdapter;
	}
	
	public int getCurrentPosition() {
		return mCurrentPosition;
	}
	
	/**
	 * Returns false, with the position unchanged, when the target list already holds a matching
	 * item. Returns true when the move is made or the position is already current.
	 */
	public boolean setCurrentPosition(int position) {
	    // CHANGE THE POSITION ONLY IF THE CALLER ISN'T CONFUSED
	    if (position != mCurrentPosition) {
	        // BEFORE CHANGING THE POSITION, CHECK TO SEE IF THE ITEM ALREADY EXISTS
	        // IN THAT LIST, THE END USER SHOULD NOT HAVE ANY ITEM TWICE
	        if (hasMatchingItem(position)) {
	            // SIMPLY SHOW A TOAST INDICATING AN ITEM ALREADY EXISTS
	            String destListName = mLists.get(position).getListName();
	            String message = mContext.getString(R.string.item_already_in_list_message, destListName);
	            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	            return false;
	        }
	        
	        // Both the destination and the source list ids go to the item count cache before the
	        // move is written.
	        GroceryList.ItemCountCache.remove(mLists.get(position).getListId(), 1);
	        GroceryList.ItemCountCache.remove(mLists.get(mCurrentPosition).getListId(), 1);
	        
	        mCurrentPosition = position;
	        // finalizeData writes the new store id through writeData; then the listener receives
	        // type id 7.
	        finalizeData();
	        notifyHost(7);
	    }
	    
	    return true;
	}
	
	private String nullAsEmpty(String string) {
	    // SQLite bind arguments cannot be null, so a null title or subtitle is sent as an empty
	    // string.
	    return (string == null) ? "" : string;
	}
	
	private boolean hasMatchingItem(int listPosition) {
	    // A MATCH IS FOUND IF AN ITEM EXISTS IN THE TARGET LIST THAT MATCHES
	    // ALL THESE FIELDS
	    long listId = mLists.get(listPosition).getListId();
	    // Example: an item in category 3 with cleared and favorite both 0, title "Milk" and no
	    // subtitle, checked against list 9, binds "9", "3", "0", "0", "Milk", "".
	    String[] selectionArgs = new String[] {
	        String.valueOf(listId),
	        String.valueOf(mCursor.getInt(mCategoryIdColumn)),
	        String.valueOf(mCursor.getInt(mClearedColumn)),
	        String.valueOf(mCursor.getInt(mFavoriteColumn)),
	        nullAsEmpty(mCursor.getString(mDisplayTitleColumn)),
	        nullAsEmpty(mCursor.getString(mDisplaySubtitleColumn))
	    };
	    
	    boolean itemMatchFound = false;
	    ContentResolver resolver = mContext.getContentResolver();
	    // Only the row count matters, so the projection asks for _id alone.
	    Cursor matchItems = resolver.query(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, 
	            MATCH_ITEM_PROJECTION, MATCH_ITEM_SELECTION, selectionArgs, null);
	    // A null cursor counts as no match, which lets the move go ahead.
	    if (matchItems != null) {
	        try {
	            int itemMatchCount = matchItems.getCount();
	            itemMatchFound = itemMatchCount > 0;
	        } finally {
	            matchItems.close();
	        }
	    }
	    
	    return itemMatchFound;
	}

    @Override
    public void onDataChanged(int type, long dataModelId) {
        // Only type 0 changes are handled; other types are ignored.
        if (type == 0) {
            // SIMPLY REINSTALL THE LISTS ARRAY (WILL REFETCH THE DATA)
            // AND REFRESH THE ADAPTER BOUND TO THE SPINNER.
            initializeAdapter(mContext);
            
            // refreshData recomputes mCurrentPosition against the rebuilt lists, so the spinner
            // selection follows the item's list even if positions shifted.
            refreshData();
            // Needed because auto-notify is off for this adapter.
            mAdapter.notifyDataSetChanged();
        }
    }

}
