package com.obletix.mobile.userdata;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.obletix.mobile.userdata.UserDataTableDefs.ListItemsTableDef;

import java.util.HashSet;

/**
 * This is a singleton class which 
 * is used to cache the contents of the user data 
 * provider lists.
 */
public class ItemCache {

    private static final String TAG = "ItemCache";
    private static final String[] ITEM_LIST_PROJECTION = {
            ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
            ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE,
            ListItemsTableDef.QUALIFIED_CATEGORYID
    };
    private static final String[] FAVORITES_PROJECTION = {
            ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
            ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE,
            ListItemsTableDef.QUALIFIED_CATEGORYID
    };
    
    /**
     * Identifier strings for each list. The sets are plain HashSets with no locking in this class.
     */
    private HashSet<String> mFavoritesList = new HashSet<String>();
    private HashSet<String> mShoppingList = new HashSet<String>();
    private Context mContext;
    private static ItemCache sItemCache;

    private ItemCache(Context context) {
        mContext = context;
    }

    /**
     * Get the singleton instance for the ItemCache
     * @param context the application context used to create the instance
     * @return The ItemCache singleton instance
     */
    public static ItemCache getInstance(Context context){
        // No synchronization here. The first context passed is kept for the life of the singleton.
        if(sItemCache == null){
            sItemCache = new ItemCache(context);
        }

        return sItemCache;
    }

    /**
     * Get the projection of the columns which identify items stored in the cache.
     * The only thing required for an object to be included in this
     * list is that it is an (Offer, Item) object must have all
     * of these pieces of information in the same order for the
     * hash to work correctly.
     * @param uri which is used to determine which projection we
     * are getting.
     * @return The projection representing the items that should be
     * cached.
     */
    public String[] getItemListProjectionFromUri(Uri uri) {
        String[] projection = null;
        // Match codes 100-102 are shopping list URIs and 400-402 are favorites. Any other URI
        // yields a null projection. Both projections list the same columns in the same order.
        switch (UserDataProvider.sUriMatcher.match(uri)) {
            // shopping list URIs
            case 100:
            case 101:
            case 102:
                projection = ITEM_LIST_PROJECTION;
                break;
            // favorites list URIs
            case 400:
            case 401:
            case 402:
                projection = FAVORITES_PROJECTION;
                break;
        }
        return projection;
    }

    /**
     * Throws IllegalArgumentException if the cursor lacks any projection column.
     */
    private int[] getColumnIndicesFromCursor(Cursor c, String[] projection){
        int[] columns = new int [projection.length];
        
        for(int i = 0; i < columns.length; i++){
            int index = c.getColumnIndexOrThrow(projection[i]);
            columns[i] = index;
        }

        return columns;
    }

    /**
     * The buffer is cleared so it can be reused across rows. Every value, including the last, is
     * followed by "$@$". For example, title Milk, subtitle 2%, category 5 give "Milk$@$2%$@$5$@$".
     * Identifiers passed to the string-based methods must use exactly this format.
     */
    private void buildItemIdentifier(StringBuffer sb, Cursor c, int[] columns){
        sb.delete(0, sb.length());
        for(int i : columns){
            sb.append(c.getString(i));
            sb.append("$@$");
        }
    }
    
    /**
     * Returns null for unmatched URIs, so add, remove and clear do nothing and isItemInList
     * returns false.
     */
    private HashSet<String> getHashSetFromUri(Uri uri) {
        HashSet<String> itemList = null;
        switch (UserDataProvider.sUriMatcher.match(uri)) {
            // shopping list URIs
            case 100:
            case 101:
            case 102:
                itemList = mShoppingList;
                break;
            // favorites list URIs
            case 400:
            case 401:
            case 402:
                itemList = mFavoritesList;
                break;
        }
        return itemList;
    }    
        
    /**
     * Add a pre-built item identifier string to the list. These strings must 
     * be built using the projection returned byt the {@link #getItemListProjectionFromUri}
     * method.
     * 
     * @param uri the item we are adding.
     * @param identifier the identifier built using the columns of the projection.
     */
    public void addItemToList(Uri uri, String identifier) {
        HashSet<String> itemList = getHashSetFromUri(uri);
        
        if (itemList != null) {
            itemList.add(identifier);
        }
    }
    
    /**
     * Removes and existing item identifier from the list. These strings must 
     * be built using the projection returned byt the {@link #getItemListProjectionFromUri}
     * method.  
     * 
     * @param uri the item we are removing.
     * @param identifier the identifier built using the columns of the projection.
     */    
    public void removeItemFromList(Uri uri, String identifier) {
        HashSet<String> itemList = getHashSetFromUri(uri);
        
        if (itemList != null) {
            itemList.remove(identifier);
        }
    }

    /**
     * Checks to see if the item identifier string is in the list. These strings must 
     * be built using the projection returned byt the {@link #getItemListProjectionFromUri}
     * method.  
     * 
     * @param uri the item you are checking for
     * @param identifier the identifier built using the columns of the projection.
     * @return true if the identifier is in the list, else false. 
     */        
    public boolean isItemInList(Uri uri, String identifier) {
        boolean result = false;
        HashSet<String> itemList = getHashSetFromUri(uri);
        
        if (itemList != null) {
            result = itemList.contains(identifier);
        }
        
        return result;
    }

    /**
     * Checks to see if the item in the cursor is in the list.  The cursor
     * must contain the columns present in the projection.
     * @param uri the item you are checking for
     * @param cursor pointing to the item you are checking for.  It must 
     * contain the columns from {@link #getItemListProjectionFromUri}.
     * @return true if the item is in the list, else false
     */
    public boolean isItemInList(Uri uri, Cursor cursor) {
        boolean result = false;
        HashSet<String> itemList = getHashSetFromUri(uri);

        if (itemList != null) {
            String[] projection = getItemListProjectionFromUri(uri);
            int[] columns = getColumnIndicesFromCursor(cursor, projection);
            // The identifier comes from the cursor's current row, so the cursor must already be
            // positioned on the item.
            StringBuffer sb = new StringBuffer(128);
            buildItemIdentifier(sb, cursor, columns);
            result = itemList.contains(sb.toString());
        }

        return result;
    }
    
    /**
     * Clear the item list.
     * @param uri The item list we want to clear.
     */
    public void clearItemList(Uri uri) {
        HashSet<String> itemList = getHashSetFromUri(uri);
        
        if (itemList != null) {
            itemList.clear();
        }
    }
    
    /**
     * Initializes the list fully.  This may be expensive if the list
     * is large. TODO: Run this in a background thread.
     * @param uri The item list we want to load.
     */
    public void initializeList(Uri uri){
        HashSet<String> itemList = getHashSetFromUri(uri);
        
        if(itemList != null){
            // Clearing first means entries for rows no longer returned by the query drop out of
            // the cache.
            itemList.clear();
        }
        
        String[] projection = getItemListProjectionFromUri(uri);
        Cursor c = mContext.getContentResolver().query(uri, projection, null, null, null);

        if (c == null) {
            Log.w(TAG, "initializeList query returned NULL cursor");

        } else {
            int[] columns = new int [projection.length];

            for(int i = 0; i < columns.length; i++){
                // getColumnIndex returns -1 for a missing column instead of throwing, unlike the
                // check in isItemInList.
                columns[i] = c.getColumnIndex(projection[i]);
            }

            StringBuffer sb = new StringBuffer(128);
            boolean hasEntry = c.moveToFirst();
            while (hasEntry) {
                buildItemIdentifier(sb, c, columns);
                // Duplicate rows collapse into one entry because the target is a set.
                addItemToList(uri, sb.toString());
                hasEntry = c.moveToNext();
            }

            c.close();
        }
    }
}
