/*
 * Wraps one row from the full-text item search as an ItemRecord and can copy that row into another
 * list. The cursor constructor reads the search columns and classifies the row as history,
 * favorite or current-list item from its cleared and favorite flags. It then runs a second query
 * for the item's UPC. Parcel reading and writing add the type, list item id and display title
 * after the base fields, in the same order. addToItemList re-queries the full source row through a
 * favorites or history URI chosen by that type, then inserts a copy under the caller's store id.
 */
package com.obletix.GroceryIQ.core;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataOperations.OpCurrentListItemSearch;
import com.obletix.mobile.userdata.UserDataOperations.OpFavoritesListItemSearch;
import com.obletix.mobile.userdata.UserDataOperations.OpHistoryListItemSearch;
import com.obletix.mobile.userdata.UserDataOperations.OpListItemPackagesByItem;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemPackageTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemsTableDef;

/**
 * Represents a Full Text Search Result record.
 */
public class FTSItemRecord extends ItemRecord{
    
    /**
     * Result type codes kept in mType. initializeType picks among the history, favorite and list
     * item codes, and addToItemList accepts only favorite and history.
     */
    public static final int RESULT_TYPE_OFFER = 1;
    public static final int RESULT_TYPE_LIST_ITEM = 2;
    public static final int RESULT_TYPE_FAVORITE = 3;
    public static final int RESULT_TYPE_HISTORY = 4;


    /**
     * Row id of the source list item. It is also used as mItemId and as the id appended to the
     * package and favorites/history lookup URIs.
     */
    protected Long mListItemId;
  
    protected int mType;

    /**
     * Display title from the search row; getName returns this instead of the base name.
     */
    private String mDisplayTitle;

    /**
     * @return the resulttype
     */
    public int getFTSType() {
        return mType;
    }
    
    
    /**
     * Columns that addToItemList copies into the new row. The row id is not among them, so the
     * insert does not carry the source row's id. The store id is queried but then overwritten with
     * the caller's store.
     */
    protected static final String[] LIST_ITEM_PROJECTION = { ListItemsTableDef.QUALIFIED_ATTRCHOICES,
                                                             ListItemsTableDef.QUALIFIED_ATTRVALUES,
                                                             ListItemsTableDef.QUALIFIED_BRAND,
                                                             ListItemsTableDef.QUALIFIED_CATEGORYID,
                                                             ListItemsTableDef.QUALIFIED_CHECKED,
                                                             ListItemsTableDef.QUALIFIED_CLEARED,
                                                             ListItemsTableDef.QUALIFIED_DELETED,
                                                             ListItemsTableDef.QUALIFIED_DESCRIPTION,
                                                             ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE,
                                                             ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
                                                             ListItemsTableDef.QUALIFIED_FAVORITE,
                                                             ListItemsTableDef.QUALIFIED_LINE,
                                                             ListItemsTableDef.QUALIFIED_NAME,
                                                             ListItemsTableDef.QUALIFIED_NOTE,
                                                             ListItemsTableDef.QUALIFIED_PRICEPERQTY,
                                                             ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT,
                                                             ListItemsTableDef.QUALIFIED_QUANTITY,
                                                             ListItemsTableDef.QUALIFIED_STOREID,
                                                             ListItemsTableDef.QUALIFIED_USERCOUPON,
                                                             ListItemsTableDef.QUALIFIED_USINGWEIGHT,
                                                             ListItemsTableDef.QUALIFIED_WEIGHT
                                                           };
    
    
    /**
     * Rebuilds records through the Parcel constructor.
     */
    public static final Parcelable.Creator<FTSItemRecord> CREATOR = new Parcelable.Creator<FTSItemRecord>() {
        public FTSItemRecord createFromParcel(Parcel in) {
            return new FTSItemRecord(in);
        }

        @Override
        public FTSItemRecord[] newArray(int size) {
            return new FTSItemRecord[size];
        }
    };

    /**
     * Required no-arg constructor.
     */
    public FTSItemRecord() {
        super("");
    }
    
    /**
     * Initialize from a cursor from the DB.
     */
    public FTSItemRecord(Cursor cursor, Context ctx) {
        super("");
        // The id has to be set before initializeUpc below, which appends it to the package lookup
        // URI.
        mListItemId = cursor.getLong(cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_ROWID));
        mItemId = mListItemId;
        mCategoryId  = cursor.getLong(cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_CATEGORYID));
        mBrand = cursor.getString(cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_BRAND));
        mLine = cursor.getString(cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_LINE));
        mName = cursor.getString(cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_NAME));
        mDisplayTitle = cursor.getString(cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_DISPLAYTITLE));
        mDisplaySubtitle = cursor.getString(cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE));
        // The description mirrors the subtitle, and that value is passed to the favorites dedup
        // step when an item is added.
        mDescription = mDisplaySubtitle;
        
        // Needs the cleared and favorite columns in the cursor; FTSQuery's projection includes
        // both.
        mType = initializeType(cursor);
        // Runs one extra content resolver query for every record built this way.
        mUpc = initializeUpc(ctx);
    }

    /**
     * Initialize from a Parcel.
     * @param in  Parcel.
     */
    public FTSItemRecord(Parcel in) {
        // Reads must follow writeToParcel's order exactly: base fields, then type, list item id
        // and display title.
        super(in);
        mType = in.readInt();
        mListItemId = in.readLong();
        mDisplayTitle = in.readString();
    }

    /**
     * Write the object to a Parcel.
     * @param dest  Parcel.
     * @param flags  Parcelable flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mType);
        dest.writeLong(mListItemId);
        dest.writeString(mDisplayTitle);
    }
    
    
    /*
     * (non-Javadoc)
     * @see ItemRecord#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        boolean bEqual = true;
        // Any ItemRecord counts as equal when the display name and subtitle match through
        // TextUtils.equals, which also treats two nulls as equal. Other objects fall back to the
        // base comparison.
        if (o instanceof ItemRecord) {
            ItemRecord rhs = (ItemRecord) o;
            bEqual = TextUtils.equals(getName(), rhs.getName()) &&
                     TextUtils.equals(getSubtitle(), rhs.getSubtitle());
        }
        else {
            bEqual = super.equals(o);
        }
        return bEqual;
    }

    
    /*
     * (non-Javadoc)
     * @see com.obletix.GroceryIQ.core.ItemRecord#addToItemList(android.net.Uri, long, android.content.Context, com.obletix.GroceryIQ.GroceryIQApp)
     */
    @Override
    public Uri addToItemList(Uri insertUri, long storeId, Context ctx, GroceryIQApp app) {
        
        Uri insertedItem;
        
        // Construct the proper URI and perform the query for the object for add.
        Cursor favCursor;
        Uri queryUri;
        // Only favorite and history results can be re-queried. A list item type reaches the
        // default branch and throws UnsupportedOperationException before any query runs.
        switch(mType){
            case RESULT_TYPE_FAVORITE:
                queryUri = ContentUris.withAppendedId(OpFavoritesListItemSearch.CONTENT_URI, mListItemId);
                break;
            case RESULT_TYPE_HISTORY:
                queryUri = ContentUris.withAppendedId(OpHistoryListItemSearch.CONTENT_URI, mListItemId);
                break;
            default:
                throw new UnsupportedOperationException("Result Type " + mType + " is not supported!");
        }
            
        favCursor = ctx.getContentResolver().query(queryUri, LIST_ITEM_PROJECTION, null, null, null);

        if (favCursor != null && favCursor.moveToFirst()) {

            // Build the result from the columns of the list item as they were queried.
            ContentValues item = new ContentValues();
            // Each projected column is copied as a string under the name the cursor reports for
            // it.
            for (int nCol = 0; nCol < favCursor.getColumnCount(); nCol++) {
                item.put(favCursor.getColumnName(nCol), favCursor.getString(nCol));
            }
            
            // Set Store ID to that of the current selected store in the list.
            StringBuilder storeField = new StringBuilder(ListItemsTableDef.QUALIFIED_STOREID);
            // Removes a leading table name of the length of "listitems", plus one separator
            // character, from the qualified column name. The key then matches the plain column
            // name used by the insert.
            storeField.delete(0, "listitems".length() + 1);
            item.put(storeField.toString(), Long.valueOf(storeId));
            
            // Add that item to the list that is being created.
            insertedItem = ctx.getContentResolver().insert(insertUri, item);
            
            // Special Dedup Logic for Items coming from Favorites.
            
            if(insertUri.equals(OpFavoritesListItemSearch.CONTENT_URI)){
                // When the target is the favorites URI, the dedup helper may replace the inserted
                // URI, so the status display and row id below use its result.
                insertedItem = insertToFavoritesDedup(insertUri, insertedItem, mDescription, item, ctx);
            }

            GroceryIQUtils.displayItemInsertStatus(ctx, insertedItem);

            // The last URI segment is the new row id; a segment of "-1" marks an item not added
            // because of a duplicate, which is counted below.
            final String newRowId = insertedItem.getLastPathSegment();
            final long nRowID = Long.parseLong(newRowId);
            // The app keeps the new row id, or -1, as its current row.
            app.setCurrentRowValue(nRowID);
            
            UserActionTracking tracking = UserActionTracking.getInstance(ctx);
            if (newRowId.equals("-1")) {
                tracking.trackEvent("ItemsNotAddedBecauseOfDuplicate");
            }
        }
        // Worst case, we couldn't find the item, set the result to a -1 URI and return it.
        else{
            // A null cursor or an empty result gives id -1 on the current list search URI, without
            // updating the app's current row or tracking.
            insertedItem = ContentUris.withAppendedId(OpCurrentListItemSearch.CONTENT_URI, -1);
        }
        // Closed on both the found and not-found paths.
        if (favCursor != null) {
            favCursor.close();
        }
        return insertedItem;
   }
    
    
    /*
     * (non-Javadoc)
     * @see ItemRecord#getName()
     */
    @Override
    public String getName() {
        return mDisplayTitle;
    }
    
    
    
    /**
     * Look up the UPC of the item's selected package, or an empty string if none.
     */
    protected String initializeUpc(Context ctx) {
        
        Uri packageUri = ContentUris.withAppendedId( OpListItemPackagesByItem.CONTENT_URI,
                                                     mListItemId);
        
        String projection [] = { ListItemPackageTableDef.QUALIFIED_UPC };

        // Selected packages sort first, so the first row is the selected package's UPC when one is
        // marked. Otherwise it is whichever row the provider returns first.
        String sortOrder = ListItemPackageTableDef.QUALIFIED_SELECTED + " DESC";
        
        String upc = "";
        
        Cursor c = ctx.getContentResolver().query( packageUri, projection, null, null, sortOrder);
        
        // Returns an empty string, not null, when the query yields no cursor or the item has no
        // package rows.
        if (c == null ) {
            return upc;
        }
        
        if ( ! c.moveToFirst() ) {
            c.close();
            return upc;
        }
        
        upc = c.getString(0);
        
        c.close();
        
        return upc;
    }
    
    
    /**
     * Determine what kind of list item the result was returned from, such as Favorites,
     * History or the current list.
     * @param cursor  Cursor associated with database query.
     */
    protected int initializeType(Cursor cursor) {
        
        int nFavorite = cursor.getInt(cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_FAVORITE));
        int nCleared = cursor.getInt(cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_CLEARED));

        int resultType;

        // Cleared is tested first, so a row that is both cleared and a favorite counts as history.
        // For example, cleared 1 and favorite 1 gives RESULT_TYPE_HISTORY, and cleared 0 with
        // favorite 1 gives RESULT_TYPE_FAVORITE. Any other values give RESULT_TYPE_LIST_ITEM.
        if (nCleared == 1) {
            resultType = RESULT_TYPE_HISTORY;
        }
        else if (nFavorite == 1) {
            resultType = RESULT_TYPE_FAVORITE;
        }
        else {
            resultType = RESULT_TYPE_LIST_ITEM;
        }
        
        return resultType;
    }
}
