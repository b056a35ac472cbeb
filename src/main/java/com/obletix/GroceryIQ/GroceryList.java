/*
 * Wraps one stored list, a row in the user-data stores table addressed by id, and reads or updates
 * it through the Android content resolver: name, sequence, item counts, renaming, soft delete and
 * reordering. Id 0 is treated as a pseudo list meaning all items, and normal lists also pull in
 * the items stored under id 0 unless their items-only flag is set. Per-instance fields memoize the
 * name, sequence and unchecked count. The two static nested caches share the items-only flag and
 * per-type item counts across all instances, keyed by list id. Apart from delete(), nothing here
 * removes cache entries, so values stay stale after items change until remove or clear is called.
 */
package com.obletix.GroceryIQ;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.obletix.GroceryIQ.couponing.Coupon;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.mobile.couponing.OffersProviderOperations;
import com.obletix.mobile.couponing.OffersProviderTableDefs;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataTableDefs;

public class GroceryList {

    /**
     * The pseudo list id for all items; getListName maps it to a string resource, and the count
     * queries drop the store filter for it.
     */
    public static final int LIST_ID_ALL_ITEMS = 0;

    // Types of lists
    public final static int SHOPPING_LIST   = 1;
    /**
     * The three list types key the switches in getListItemCount, getPreferenceId and
     * ItemCountCache; any other int makes those throw IllegalArgumentException.
     */
    public final static int FAVORITES       = 2;
    public final static int HISTORY         = 4;

    private static final String TAG = "GroceryList";

    private long mListId;
    private String mListName;
    /**
     * -1 until loadUncheckedListCount has run; a cursor row count is never negative, so -1 cannot
     * clash with a loaded value.
     */
    private int mUncheckedListItemCount;
    private boolean mDeleted;
    private Context mContext;
    /**
     * -1 until getSequence finds the stores row; if the row is missing it stays -1, so each later
     * call queries again.
     */
    private int mSequence;

    /**
     * Runs no queries; every value is loaded lazily on first use through mContext, so the context
     * has to stay usable for the object's lifetime.
     */
    public GroceryList(long listId,  Context context) {
        mListId = listId;
        mUncheckedListItemCount = -1;
        mSequence = -1;
        mDeleted = false;
        mContext = context;
    }

    public long getListId() {
        return mListId;
    }

    /**
     * Resolves the name in three steps: id 0 uses the localized string, a non-empty memoized name
     * is returned as is, and otherwise the stores row is queried. A missing row yields an empty
     * string that is not memoized, so the next call queries again.
     */
    public String getListName() {
        String listName;
        if (mListId == Long.valueOf(LIST_ID_ALL_ITEMS)) {
            listName = mContext.getResources().getString(R.string.all_list_items);
        } else if (!TextUtils.isEmpty(mListName)) {
            listName = mListName;
        } else {
            Uri listUrl = ContentUris.withAppendedId(UserDataOperations.OpStoresList.CONTENT_URI, mListId);
            Cursor c = mContext.getContentResolver().query(listUrl, new String[]{ UserDataTableDefs.StoresTableDef.QUALIFIED_NAME }, null, null, null);
            if (!c.moveToFirst()){
                listName = "";
                c.close();
            } else {
                mListName = c.getString(0);
                listName = mListName;
                c.close();
            }
        }
        return listName;
    }

    /**
     * Reads the stores row's items-only column as an int, where 1 means true and anything else
     * false, and shares it through ListItemsOnlyCache. When the resolver returns a null cursor,
     * the result is false and nothing is cached.
     */
    public boolean getIsListItemsOnly(){
        boolean listItemsOnly = false;
        int cachedListItemsOnlyValue = ListItemsOnlyCache.get(mListId);
        // -1 is the cache's miss marker, so only a miss reaches the query.
        if (cachedListItemsOnlyValue != -1){
            listItemsOnly = (cachedListItemsOnlyValue == 1);
        } else {
            Uri storesListUri = ContentUris.withAppendedId(UserDataOperations.OpStoresList.CONTENT_URI, mListId);
            String [] projection = { UserDataTableDefs.StoresTableDef.QUALIFIED_STOREITEMSONLY };
            Cursor itemsOnlyCursor = mContext.getContentResolver().query(storesListUri, projection, null, null, null);

            if (itemsOnlyCursor != null){
                try{
                    itemsOnlyCursor.moveToFirst();
                    int listItemsOnlyIndex = itemsOnlyCursor.getColumnIndex(UserDataTableDefs.StoresTableDef.QUALIFIED_STOREITEMSONLY);
                    cachedListItemsOnlyValue = itemsOnlyCursor.getInt(listItemsOnlyIndex);
                } finally {
                    itemsOnlyCursor.close();
                }
                // Store it in the cache
                ListItemsOnlyCache.put(mListId, cachedListItemsOnlyValue);

                // Set the output boolean
                if (cachedListItemsOnlyValue == 1){
                    listItemsOnly = true;
                }
            }

        }
        return listItemsOnly;
    }

    /**
     * Counts the rows matching the list and type by running the query and taking the cursor's row
     * count, then stores that count in ItemCountCache so later calls for the same id and type skip
     * the query. An unknown listType throws IllegalArgumentException from ItemCountCache.get
     * before any selection is built.
     */
    public int getListItemCount(int listType) throws IllegalArgumentException{

        int itemCount = ItemCountCache.get(mListId, listType);
        if ( itemCount == -1) {

            Uri itemListUri = null;
            String[] projection = new String[]{
                    UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID
            };

            String selection = null;
            String[] selectionArgs = null;

            // For id 0, the shopping type counts only unchecked items across every list, while
            // favorites and history run with no selection and count every row of their URI.
            if (mListId == 0) {

                // This is the "All Items" list; only the shopping list is restricted to unchecked items
                if (listType == SHOPPING_LIST) {
                    selection = UserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED + " =? ";
                    selectionArgs = new String[]{String.valueOf(0)};
                }

            } else {

                // This is a normal list, we need to see if it is list items only.
                boolean listItemsOnly = getIsListItemsOnly();

                // Example for list 5, not items-only, shopping type: the selection becomes
                // "(storeid =? OR storeid =?) AND checked =? " with args {"5", "0", "0"}; for
                // favorites it stays "storeid =? OR storeid =?" with args {"5", "0"}.
                selection = UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID + " =?";
                if (!listItemsOnly)
                    selection += " OR " + UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID + " =?";	// Also include items of the special 0 list

                if (listType == SHOPPING_LIST) {
                    // The parentheses keep the OR from escaping the AND; without them, rows of
                    // list 0 would be counted even when checked.
                    selection = "(" + selection + ") AND ";

                    selection += UserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED + " =? ";
                }

                // The argument count has to match the placeholders built above: one or two store
                // ids, plus a trailing 0 for the checked filter on shopping lists.
                if (listItemsOnly) {
                    if (listType == SHOPPING_LIST) {
                        selectionArgs = new String[]{String.valueOf(mListId), String.valueOf(0)};
                    } else {
                        selectionArgs = new String[]{String.valueOf(mListId)};
                    }
                } else {
                    if (listType == SHOPPING_LIST) {
                        selectionArgs = new String[]{String.valueOf(mListId), "0", String.valueOf(0)};
                    } else {
                        selectionArgs = new String[]{String.valueOf(mListId), "0"};
                    }
                }
            }

            // Pick the content URI for the list type
            switch (listType) {
                case SHOPPING_LIST:
                    itemListUri = UserDataOperations.OpCurrentListItemSearch.CONTENT_URI;
                    break;
                case FAVORITES:
                    itemListUri = UserDataOperations.OpFavoritesListItemSearch.CONTENT_URI;
                    break;
                case HISTORY:
                    itemListUri = UserDataOperations.OpHistoryListItemSearch.CONTENT_URI;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid list type");
            }

            //Grab list of items that fit selection
            Cursor itemList = mContext.getContentResolver().query(itemListUri, projection, selection, selectionArgs, null);

            try{
                itemCount = itemList.getCount();
            } finally {
                itemList.close();
            }
            ItemCountCache.put(mListId, listType, itemCount);
        }

        return itemCount;
    }

    public Uri getUri() {
        return ContentUris.withAppendedId(UserDataOperations.OpStoresList.CONTENT_URI, mListId);
    }

    /**
     * Memoized per instance, unlike getListItemCount, which uses the shared static cache; nothing
     * in this class resets mUncheckedListItemCount to -1, so the first loaded value is returned
     * for the object's lifetime.
     */
    public int getUnCheckedListItemCount() {
        int itemCount;
        if ( mUncheckedListItemCount != -1 ) {
            itemCount = mUncheckedListItemCount;
        } else {
            loadUncheckedListCount();
            itemCount = mUncheckedListItemCount;
        }
        return itemCount;
    }

    /**
     * A soft delete: it first flags each of the list's own items deleted, unclipping their
     * coupons, then sets the deleted flag on the stores row. Counts for this id are dropped and
     * stores observers are notified only when exactly one row was updated; otherwise a warning is
     * logged and the caches are left as they are.
     */
    public void delete(boolean deleteItems) {
        if (!mDeleted) {
            deleteAllListItems();

            // Just mark the store as deleted
            ContentValues updateValues = new ContentValues();
            updateValues.put(UserDataTableDefs.StoresTableDef.QUALIFIED_DELETED, 1);
            int count = mContext.getContentResolver().update(getUri(), updateValues, null, null);
            if (count != 1) {
                Log.w(TAG, "Failed to delete a store, id = " + mListId);
            } else {
                ItemCountCache.remove(mListId);
                mContext.getContentResolver().notifyChange(UserDataOperations.OpStoresList.CONTENT_URI, null);
            }
        }
    }

    /**
     * Lazily reads the list's sort position from the stores row and memoizes it; reorderLists
     * writes new sequences without touching mSequence on existing instances.
     */
    public int getSequence() {
        int seq;
        if (mSequence != -1) {
            seq = mSequence;
        } else {
            String[] projection = new String[]{UserDataTableDefs.StoresTableDef.QUALIFIED_SEQUENCE};
            Uri store = ContentUris.withAppendedId(UserDataOperations.OpStoresList.CONTENT_URI, mListId);
            Cursor cursor = mContext.getContentResolver().query(store, projection, null, null, null);
            if (cursor.moveToFirst()) {
                mSequence = cursor.getInt(0);
            }
            cursor.close();
            seq = mSequence;
        }
        return seq;
    }

    //mark all items in a list as deleted without affecting the list
    public void deleteAllListItems() {
        Cursor listResults = mContext.getContentResolver().query(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI,
                new String[]{UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID},
                UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID + " =? ", new String[]{String.valueOf(mListId)}, null);

        while (listResults.moveToNext()) {
            long currentItemId = listResults.getLong(0);

            Cursor offersResults = mContext.getContentResolver().query(UserDataOperations.OpListOffers.CONTENT_URI,
                    new String[]{UserDataTableDefs.ListOffersTableDef.QUALIFIED_OFFERID},
                    UserDataTableDefs.ListOffersTableDef.QUALIFIED_ROWID + " = ? ", new String[]{String.valueOf(currentItemId)}, null);

            while (offersResults.moveToNext()) {
                long currentOfferId = offersResults.getLong(0);

                Cursor offersCursor = mContext.getContentResolver().query(OffersProviderOperations.OpOffersList.CONTENT_URI,
                        new String[]{OffersProviderTableDefs.OffersTableDef.QUALIFIED_ROWID},
                        OffersProviderTableDefs.OffersTableDef.QUALIFIED_OFFERID + " = ? ", new String[]{String.valueOf(currentOfferId)}, null);

                while (offersCursor.moveToNext()) {
                    long currentRowId = offersCursor.getLong(0);
                    // Built from the offers-provider row id and the offer id, so every matching
                    // offer row is unclipped separately.
                    Coupon coup = new Coupon(currentRowId, currentOfferId, mContext);
                    coup.unclip();
                }
                offersCursor.close();
            }
            offersResults.close();

            // Appending the item id makes the update hit only this one item row.
            Uri itemUri = ContentUris.withAppendedId(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, currentItemId);
            ContentValues updateValues = new ContentValues();
            updateValues.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DELETED, 1);
            mContext.getContentResolver().update(itemUri, updateValues, null, null);
        }

        listResults.close();
    }

    /**
     * Maps a list type constant to the preference key that remembers the last selected list of
     * that type; any other value throws IllegalArgumentException.
     */
    private static GroceryIQPreferences.ePreferenceId getPreferenceId(int thisListId) {
        GroceryIQPreferences.ePreferenceId preferenceId;

        switch(thisListId) {
            case SHOPPING_LIST:
                preferenceId = GroceryIQPreferences.ePreferenceId.LAST_SELECTED_LIST;
                break;
            case FAVORITES:
                preferenceId = GroceryIQPreferences.ePreferenceId.LAST_SELECTED_FAVORTIES_LIST;
                break;
            case HISTORY:
                preferenceId = GroceryIQPreferences.ePreferenceId.LAST_SELECTED_HISTORY_LIST;
                break;
            default:
                throw new IllegalArgumentException("Invalid list type");
        }

        return preferenceId;
    }

    /**
     * listId is passed to getPreferenceId, so it takes a list type constant; the stored value is
     * cast to Long and unboxed into the returned long.
     */
    public static long getLastSelectedList(Context context, int listId) {
        GroceryIQPreferences preferences = new GroceryIQPreferences(context);
        Long lastList = (Long) preferences.getPreference(getPreferenceId(listId));

        return lastList;
    }

    /**
     * Stores listId under the key for listType, which getLastSelectedList reads back when given
     * the same type.
     */
    public static void setLastSelectedList(int listType, long listId, Context context) {
        GroceryIQPreferences preferences = new GroceryIQPreferences(context);
        preferences.setPreference(getPreferenceId(listType), listId);
    }

    /**
     * Moves the list at position fromIndex to toIndex and shifts every list in between by one.
     * Sequences are positions + 1. Example, forwards from 1 to 3: the row at 1 gets 4, and rows
     * 2 and 3 become 2 and 3. Backwards from 3 to 1: the row at 3 gets 2, and rows 1 and 2
     * become 3 and 4.
     */
    public static void reorderLists(int fromIndex, int toIndex, Context context) {
        // With equal indexes, the loop would still rewrite that row's sequence as toIndex + 1 and
        // notify observers, so the method returns early.
        if (fromIndex == toIndex) {
            return;
        }

        boolean forwards;
        int rangeStart;
        int rangeEnd;

        // rangeStart..rangeEnd is the inclusive span of positions whose sequence changes,
        // whichever direction the row moves.
        if (fromIndex < toIndex) {
            forwards = true;
            rangeStart = fromIndex;
            rangeEnd = toIndex;
        } else {
            forwards = false;
            rangeStart = toIndex;
            rangeEnd = fromIndex;

        }

        String[] projection = new String[] { "_id", UserDataTableDefs.StoresTableDef.QUALIFIED_SEQUENCE };

        // No sort order is passed, so cursor positions follow the provider's default order, and
        // fromIndex and toIndex are taken as positions in that order.
        Cursor storesCursor = context.getContentResolver().query(UserDataOperations.OpStoresList.CONTENT_URI, projection, null, null, null);

        long rowId;
        int currentSequence;
        int newSequence;
        ContentValues updateValues = new ContentValues();

        // Rows are updated one at a time, and observers are notified once, after the loop, when
        // the cursor is closed.
        for(int i = rangeStart; i <= rangeEnd; i++) {
            storesCursor.moveToPosition(i);
            currentSequence = storesCursor.getInt(storesCursor.getColumnIndex(UserDataTableDefs.StoresTableDef.QUALIFIED_SEQUENCE));
            rowId = storesCursor.getLong(storesCursor.getColumnIndex("_id"));

            if (i == fromIndex) {
                newSequence = toIndex + 1;	// sequences start at 1 (store 0 holds 0)
            } else if (forwards) {
                // Rows passed over in a forward move take the slot before them; in a backward move
                // they take the slot after them, which frees the target slot for the moved row.
                newSequence = currentSequence - 1;
            } else {
                newSequence = currentSequence + 1;
            }

            Uri rowUri = ContentUris.withAppendedId(UserDataOperations.OpStoresList.CONTENT_URI, rowId);

            // One ContentValues object is reused for every row, so it is cleared and refilled on
            // each pass.
            updateValues.clear();
            updateValues.put(UserDataTableDefs.StoresTableDef.QUALIFIED_SEQUENCE, newSequence);
            context.getContentResolver().update(rowUri, updateValues, null, null);
        }
        storesCursor.close();

        context.getContentResolver().notifyChange(UserDataOperations.OpStoresList.CONTENT_URI, null);
    }

    /**
     * Writes the new name to the stores row and notifies stores observers only when exactly one
     * row changed; mListName on this instance is not updated.
     */
    public void rename(String name) {
        Uri storeUri = ContentUris.withAppendedId(UserDataOperations.OpStoresList.CONTENT_URI, mListId);
        ContentValues updateValues = new ContentValues();
        updateValues.put(UserDataTableDefs.StoresTableDef.QUALIFIED_NAME, name);
        int count = mContext.getContentResolver().update(storeUri, updateValues, null, null);

        if (count != 1) {
            Log.w(TAG, "Failed to rename a store, id = " + mListId);

        } else {
            mContext.getContentResolver().notifyChange(UserDataOperations.OpStoresList.CONTENT_URI, null);
        }
    }

    /**
     * Counts unchecked items through the shopping-list search URI: across every list for id 0,
     * otherwise only rows stored under this id, without the extra list-0 rows or the items-only
     * check used by getListItemCount. The result goes into mUncheckedListItemCount, not
     * ItemCountCache.
     */
    protected void loadUncheckedListCount() {

        String[] projection = new String[]{
                UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID
        };

        String selection;
        String[] selectionArgs;

        // Count unchecked items, either across all lists or within this list

        if (mListId == Long.parseLong("0")) {

            selection = UserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED + " =? ";
            selectionArgs = new String[]{String.valueOf(0)};

        } else {

            selection = UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID + " =? AND " +
                    UserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED + " =? ";
            selectionArgs = new String[]{String.valueOf(mListId), String.valueOf(0)};

        }

        Uri itemListUri = UserDataOperations.OpCurrentListItemSearch.CONTENT_URI;

        //Grab list of items that fit selection
        Cursor itemList = mContext.getContentResolver().query(itemListUri, projection, selection, selectionArgs, null);
        int itemCount = itemList.getCount();

        itemList.close();

        mUncheckedListItemCount = itemCount;
    }

    /**
     * A process-wide map from list id to the stores row's items-only int, shared by every
     * GroceryList; all access is synchronized on this class.
     */
    public static class ListItemsOnlyCache {
        /**
         * A raw LongSparseArray, so get returns Object and the caller casts it; values go in as
         * boxed Integers.
         */
        private static LongSparseArray mCache = new LongSparseArray<Integer>();

        public static synchronized void remove(long listId) {
            mCache.delete(listId);
        }

        public static synchronized void clear() {
            mCache.clear();
        }

        public static synchronized void put(long listId, int itemCount) {
            mCache.put(listId, itemCount);
        }

        //Will return a -1 if the listid does not exist in the cache
        public static synchronized int get(long listId) {
            // -1 is passed as the default and comes back boxed before the cast to int.
            return (int)mCache.get(listId, -1);
        }
    }

    /**
     * Three process-wide maps, one per list type, from list id to the count produced by
     * getListItemCount. The methods are static synchronized, so they share one lock on the class,
     * and the per-type methods throw IllegalArgumentException for any type other than the three
     * constants.
     */
    public static class ItemCountCache {
        private static LongSparseArray mFavoritesCache = new LongSparseArray<Integer>();
        private static LongSparseArray mHistoryCache = new LongSparseArray<Integer>();
        private static LongSparseArray mShoppingListCache = new LongSparseArray<Integer>();

        public static synchronized void remove(long listId, int listType) {
            switch (listType) {
                case SHOPPING_LIST:
                    mShoppingListCache.delete(listId);
                    break;
                case FAVORITES:
                    mFavoritesCache.delete(listId);
                    break;
                case HISTORY:
                    mHistoryCache.delete(listId);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid list type");
            }
        }

        /**
         * Drops the id from all three maps; delete uses this so a removed list does not return old
         * counts.
         */
        public static synchronized void remove(long listId) {
            mShoppingListCache.delete(listId);
            mFavoritesCache.delete(listId);
            mHistoryCache.delete(listId);
        }

        public static synchronized void clear() {
            mShoppingListCache.clear();
            mFavoritesCache.clear();
            mHistoryCache.clear();
        }

        public static synchronized void put(long listId, int listType, int itemCount) {
            switch (listType) {
                case SHOPPING_LIST:
                    mShoppingListCache.put(listId, itemCount);
                    break;
                case FAVORITES:
                    mFavoritesCache.put(listId, itemCount);
                    break;
                case HISTORY:
                    mHistoryCache.put(listId, itemCount);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid list type");
            }
        }

        //Will return a -1 if the listid does not exist in the cache
        public static synchronized int get(long listId, int listType) {
            int itemCount;

            switch (listType) {
                case SHOPPING_LIST:
                    // Counts from getCount are never negative, so the -1 default cannot be
                    // confused with a stored count.
                    itemCount = (int)mShoppingListCache.get(listId, -1);
                    break;
                case FAVORITES:
                    itemCount = (int)mFavoritesCache.get(listId, -1);
                    break;
                case HISTORY:
                    itemCount = (int)mHistoryCache.get(listId, -1);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid list type");
            }

            return itemCount;
        }
    }
}
