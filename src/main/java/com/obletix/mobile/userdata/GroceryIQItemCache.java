package com.obletix.mobile.userdata;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashSet;

/**
 * The item cache allows for fast checks for performing operations like "is this item in the list."
 * Items can be either an item in a shopping list or a favorite.
 */
public class GroceryIQItemCache {
    // This class is a singleton.
    private static GroceryIQItemCache sItemCache = null;

    // Since the content that is used to create a list item is complicated and may vary between
    // lists, we'll just build a String to head the item and hope for the best ;)
    private static final String[] ITEM_LIST_PROJECTION = {
        GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
        GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE,
        GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID
    };

    /**
     * Uses the same columns as ITEM_LIST_PROJECTION, so identifiers for both lists are built the
     * same way.
     */
    private static final String[] FAVORITES_PROJECTION = {
        GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
        GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE,
        GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID
    };

    // Identifiers of the items in the favorites list.
    private HashSet<String> mFavoritesList;

    // Identifiers of the items in the shopping list.
    private HashSet<String> mShoppingList;

    // Used to query the content resolver when loading a list.
    private Context mContext;

    /**
     * This is a singleton class, so make the constructor private.
     **/
    private GroceryIQItemCache(Context context) {
        // Both sets start empty until initializeList loads them.
        mFavoritesList = new HashSet<String>();
        mShoppingList = new HashSet<String>();
        mContext = context;
    }

    /**
     * Get the cache or start a new one if it doesn't exist.
     * @param context The application context. Pass in the application context if possible
     *  to avoid leaking an instance of an Activity.
     * @return An instance of the cache object.
     **/
    public static GroceryIQItemCache getInstance(Context context) {
        // Lazily created singleton. The first caller's context is kept for the life of the
        // process, and contexts passed later are ignored.
        if(sItemCache == null) {
            sItemCache = new GroceryIQItemCache(context);
        }
        
        return sItemCache;
    }

    /**
     * Gets the correct projection to use to build item ID's.
     * @param contentUri The content URI. Selects which list to return.
     * @return An array of Strings that is the column propjection to use.
     **/
    public String[] getItemListProjectionFromUri(Uri contentUri) {
        // Codes 100 to 102 and 400 to 402 are sUriMatcher match codes. Any other URI yields null.
        String[] projection = null;

        // Grab the list and find the uri to target.
        switch(GroceryIQUserDataProvider.sUriMatcher.match(contentUri)) {
            // Shopping List
            case 100:
            case 101:
            case 102:
                projection = ITEM_LIST_PROJECTION;
                break;

            // Favorites
            case 400:
            case 401:
            case 402:
                projection = FAVORITES_PROJECTION;
                break;
        }

        return projection;
    }

    /**
     * Builds an array of column indices for the content projection.
     * @param c The cursor to retrieve values from.
     * @param projection The content projection.
     * @return An array of ints that is the same length as the projection.
     **/
    private int[] getColumnIndicesFromCursor(Cursor c, String[] projection) {
        int[] columnIndices = new int[projection.length];

        for(int index = 0; index < columnIndices.length; index++) {
            // Throws if the cursor lacks a projected column.
            columnIndices[index] = c.getColumnIndexOrThrow(projection[index]);
        }

        return columnIndices;
    }

    /**
     * Clears the StringBuffer and appends the content at the given column indices to it.
     * @param b The StringBuffer to append content to.
     * @param c The data cursor.
     * @param columns The column indices.
     **/
    private void buildItemIdentifier(StringBuffer b, Cursor c, int[] columns) {
        // The buffer is reused, so it is cleared first. Each value is followed by "$@$": title
        // "Milk", subtitle "2%" and category 5 give "Milk$@$2%$@$5$@$". A null column appends the
        // text "null".
        b.delete(0, b.length());
        for(int columnIndex : columns) {
            b.append(c.getString(columnIndex));
            b.append("$@$");
        }
    }

    /**
     * Finds the correct list for the operation.
     * @param contentUri The content URI. Selects which list to return.
     * @return The appropriate list.
     **/
    private HashSet<String> getHashSetFromUri(Uri contentUri) {
        // Returns null for an unmatched URI. Every caller treats that as a no-op or as "not in
        // list".
        HashSet<String> list = null;

        // Grab the list and find the uri to target.
        switch(GroceryIQUserDataProvider.sUriMatcher.match(contentUri)) {
            // Shopping List
            case 100:
            case 101:
            case 102:
                list = mShoppingList;
                break;

            // Favorites
            case 400:
            case 401:
            case 402:
                list = mFavoritesList;
                break;
        }

        return list;
    }

    /**
     * Adds an item to a given list. The itemIdentifier will be built using the item cache
     * array index ITEM_LIST_PROJECTION or FAVORITES_PROJECTION. This String would have been built
     * by "buildItemIdentifier" so be sure to build the ID the same way.
     * @param contentUri The content URI. Selects which list to return.
     * @param itemIdentifier The identity string for an item.
     **/
    public void addItemToList(Uri contentUri, String itemIdentifier) {
        HashSet<String> list = getHashSetFromUri(contentUri);
        if(list != null) {
            list.add(itemIdentifier);
        }
    }

    /**
     * Removes an item with the given identifier from the correct list.
     * @param contentUri The content URI. Selects which list to return.
     * @param itemIdentifier The identity string for an item.
     **/
    public void removeItemFromList(Uri contentUri, String itemIdentifier) {
        HashSet<String> list = getHashSetFromUri(contentUri);
        if(list != null) {
            list.remove(itemIdentifier);
        }
    }

    /**
     * Checks to see if an item with the given identifier is in the correct list.
     * @param contentUri The content URI. Selects which list to return.
     * @param itemIdentifier The identity string for an item.
     * @return True if the item is in the list, else false.
     **/
    public boolean isItemInList(Uri contentUri, String itemIdentifier) {
        HashSet<String> list = getHashSetFromUri(contentUri);
        return(list != null) ? list.contains(itemIdentifier) : false;
    }

    /**
     * Checks to see if an item from the provided cursor resolves to an item in the given list.
     * @param contentUri The content URI. Selects which list to check against.
     * @param c The cursor that holds the data.
     * @return True if the item is in the list, false otherwise.
     **/
    public boolean isItemInList(Uri contentUri, Cursor c) {
        boolean inList = false;
        HashSet<String> list = getHashSetFromUri(contentUri);
        if(list != null) {
            // Both helpers switch on the same codes, so projection is non-null whenever list is.
            String[] projection = getItemListProjectionFromUri(contentUri);
            int[] columns = getColumnIndicesFromCursor(c, projection);
            StringBuffer identityTokens = new StringBuffer(128);
            buildItemIdentifier(identityTokens, c, columns);
            inList = list.contains(identityTokens.toString());
        }

        return inList;
    }

    /**
     * Clears the given item list.
     * @param contentUri The content URI. Selects which list to clear.
     **/
    public void clearItemList(Uri contentUri) {
        HashSet<String> list = getHashSetFromUri(contentUri);
        if(list != null) {
            list.clear();
        }
    }

    /**
     * Loads the given item list given specific content.
     * @param contentUri The URI to the list that needs to be refreshed.
     **/
    public void initializeList(Uri contentUri) {
        // Clearing first drops identifiers of rows removed since the last load.
        HashSet<String> list = getHashSetFromUri(contentUri);
        if(list != null) {
            list.clear();
        }

        // contentUri must match one of the list codes. Otherwise projection is null and
        // projection.length below throws.
        String[] projection = getItemListProjectionFromUri(contentUri);
        Cursor c = mContext.getContentResolver().query(
            contentUri,
            projection,
            null,
            null,
            null);

        int[] columns = new int[projection.length];
        for(int index = 0; index < columns.length; index++) {
            // getColumnIndex returns -1 for a missing column instead of throwing as
            // getColumnIndicesFromCursor does.
            columns[index] = c.getColumnIndex(projection[index]);
        }

        StringBuffer identityTokens = new StringBuffer(128);
        boolean hasMoreItems = c.moveToFirst();
        while(hasMoreItems) {
            buildItemIdentifier(identityTokens, c, columns);
            // Goes through addItemToList, so the identifier lands in the set chosen by the same
            // URI.
            addItemToList(contentUri, identityTokens.toString());
            hasMoreItems = c.moveToNext();
        }

        c.close();
    }
}
