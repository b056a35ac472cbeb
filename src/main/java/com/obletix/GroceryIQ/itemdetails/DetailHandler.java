package com.obletix.GroceryIQ.itemdetails;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obletix.GroceryIQ.core.OfferMatcher;
import com.obletix.mobile.userdata.UserDataTableDefs;

/**
 * Base for one detail row's data. It reads from the shared item cursor, writes edits back to
 * mItemUri, and reports changes to one host listener.
 */
public abstract class DetailHandler {
    
    protected static final String ITEM_VALUE_NONE = "-";
    
    protected Context mContext;
    protected Uri mItemUri;
    protected Cursor mCursor;
    
    /**
     * Callback interface for informing the host of changes to the data model.
     * The host should register its desire for notification using 
     *    super.setDataChangeListener()
     */
    public interface DataChangeListener {
        public void dataChanged(int typeId);
    }
    
    private DataChangeListener mDataChangeListener;
    
        
    
    /**
     * A trivial DataSetObserver that refreshes the handler's data on a change.
     */
    class DataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            
            // POP THE CURSOR BACK TO THE START POINT AND REFRESH THE
            // DETAIL HANDLER'S DATA.
            final String TAG = "ItemDetails";
            // After a change the cursor must sit on the first row before subclasses read columns
            // in refreshData.
            if (mCursor.moveToFirst()) {
                if (mCursor.getCount() > 0) {
                    refreshData();
                } else {
                    Log.e(TAG, "DetailHandler.DataObserver.onChanged(): 0 items in cursor");
                }
            } else {
                Log.e(TAG, "DetailHandler.DataObserver.onChanged(): moveToFirst call failed" + 
                      " - cursor may be invalid or empty");
            }
        }
    }

    private DataObserver mObserver;
    
    public DetailHandler(Context context) {
        mContext = context;
    }

    /**
     * Reponds to the host's onDestroy call.
     */
    public void onDestroy() {
    
    }
    
    public abstract void writeData(ContentValues values);
    public abstract int getLayout();

    /**
     * Requests this Handler finalize its data and write it back to the 
     * database index. Subclasses should override writeData to accomplish this.
     */
    public void finalizeData() {
        
        // CREATE A CONTENT VALUE TO PASS IN THE VALUES TO UPDATE,
        // THEN CALL UPDATE ON THE PROVIDER.
        ContentValues values = new ContentValues();
        writeData(values);
        int updatedRowCount = mContext.getContentResolver().update(mItemUri, values, null, null);
        // A zero count is only logged. The handler's in-memory value stays changed.
        if (updatedRowCount <= 0) {
            final String TAG = "ItemDetails";
            Log.e(TAG, "DetailHandler.finalizeData(): update call reports no rows affected (updatedRowCount="
                    + updatedRowCount + ")");
        }
    }
    
    protected String getItemName() {
        // QUERY THE ITEM FOR ITS BRAND AND NAME
        final String[] PROJECTION = {
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_BRAND, UserDataTableDefs.ListItemsTableDef.QUALIFIED_NAME
        };
        
        // RETRIEVE THE ITEM AND TAKE THE BRAND, OR THE NAME IF THERE IS NO BRAND
        String itemName = null;
        // The query is expected to return a cursor with at least one row; moveToFirst's result is
        // not checked.
        Cursor itemCursor = mContext.getContentResolver().query(mItemUri, PROJECTION, null, null, null);
        itemCursor.moveToFirst();
        // Brand wins over name. An empty or null brand falls back to the name, e.g. brand "" and
        // name "Milk" gives "Milk".
        itemName = (TextUtils.isEmpty(itemCursor.getString(0))) ? itemCursor.getString(1) : itemCursor.getString(0);
        itemCursor.close();
        
        return itemName;
    }

    public void refreshData() {
        // NO-OP BY DEFAULT, SUBCLASSES OVERRIDE TO READ THEIR VALUES
    }

    /**
     * Sets the data for this handler. This MUST be called before control is
     * handed over to the subclass for rendering.
     */
    public final void setData(Uri uri, Cursor cursor) {
        // The URI and cursor are stored before refreshData because subclass overrides read
        // mCursor.
        mItemUri = uri;
        mCursor = cursor;
        // LET THE CHILD CLASS READ ITS VALUES FROM THE CURSOR
        refreshData();
    }
    
    /**
     * Conditionally observe the cursor for changes.
     */
    public final void setData(Uri uri, Cursor cursor, boolean observe) {
        setData(uri, cursor);
        // Only one observer is ever registered; later observing calls add none.
        if (observe && mObserver == null) {
            mObserver = new DataObserver();
            mCursor.registerDataSetObserver(mObserver);
        }
    }
    
    /**
     * Sets a listener for data changes. The listener may be null.
     * 
     * @param listener The new listener, or null to remove an existing listener.
     */
    public void setDataChangeListener(DataChangeListener listener) {
        mDataChangeListener = listener;
    }
    
    public void notifyHost(int typeId) {
        if (mDataChangeListener != null) {
            mDataChangeListener.dataChanged(typeId);
        }
    }
    
    public void writeDataForFavorites(ContentValues values) {
        // By default a favorite gets the same values as a normal item write.
        writeData(values);
    }

    public void writeExtraDataForFavorites(long listItemId) {
        // NO-OP BY DEFAULT
    }
    
    public void matchOffers() {
        // The item URI's last path segment must be the numeric list item id; anything else makes
        // parseLong throw NumberFormatException.
        long listItemId = Long.parseLong(mItemUri.getLastPathSegment());
        OfferMatcher.matchOffersToItem(listItemId, mContext);
    }
    
}
