package com.obletix.GroceryIQ;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.mobile.productsearch.ItemProviderOperations;
import com.obletix.mobile.productsearch.ProductQuery;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataProvider;
import com.obletix.mobile.userdata.UserDataTableDefs;

import java.util.UUID;

/**
 * Class responsible for creating the starter list items stored in
 * the application resources
 */
public class StarterList {
    private static final String TAG = "StarterList";
    private Context mContext;
    private GroceryIQApp mApp;

    /**
     * Constructor
     */
    public StarterList(GroceryIQApp app) {
        mApp = app;
        mContext = (Context) app;
    }

    /**
     * Create the starter list
     */
    public void create() {
        // The preference is set only after every item has been inserted, so a failed run is tried
        // again on the next call.
        if (alreadyCreated()) {
            return;
        }

        // Create the new Starter list in the database
        String name = mContext.getResources().getString(R.string.starter_list_name);
        int[] itemIds = mContext.getResources().getIntArray(R.array.starter_list_items);
        // itemIds and itemUUIDs are parallel arrays: entry i of one belongs to entry i of the
        // other.
        String[] itemUUIDs = mContext.getResources().getStringArray(R.array.starter_list_uuids);
        SQLiteDatabase db = UserDataProvider.getDBInstance();
        // The list row is inserted inside this transaction, so a rollback removes it as well.
        db.beginTransaction();
        try {
            long listId = createStarterList(name);
            if (listId == -1) {
                Log.w(TAG, "Failed to insert the starter list");
                return;
            }

            // Create the list of items for the starter list
            createStarterListContent(itemIds, itemUUIDs, listId);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Exception occurred while trying to create starter list content", e);
            // Returning here skips setting the preference, so the next create() starts over.
            return;
        } finally {
            db.endTransaction();
        }

        // Now that we created the starter list, save that in preferences so we don't try
        // and create it again
        GroceryIQPreferences prefs = new GroceryIQPreferences(mContext);
        prefs.setPreference(GroceryIQPreferences.ePreferenceId.STARTER_LIST_CREATED, true);
    }

    /**
     * Create each item in the starter list
     */
    protected void createStarterListContent(int itemIds[], String itemUUIDs[], long listId) {
        // Every item must have a respective UUID
        if (itemIds.length != itemUUIDs.length) {
            // Thrown before any item is written; create() catches it, so the created flag stays
            // unset.
            throw new IllegalStateException("Starter list item ids size should equal item uuids size!");
        }

        // Insert each item
        int index = 0;
        for (int itemId : itemIds) {
            Uri uri = ContentUris.withAppendedId(ItemProviderOperations.OpItemByProductId.CONTENT_URI, itemId);
            Cursor cursor = mContext.getContentResolver().query(uri, ProductQuery.PROJECTION, null, null, null);
            ItemRecord record = null;
            if (cursor != null) {
                try {
                    // Only the first row of the product query is used to build the record.
                    if (cursor.moveToFirst()) {
                        record = new ItemRecord(cursor, mContext);
                    }
                } finally {
                    cursor.close();
                }
            }
            if (record == null) {
                Log.w(TAG, "No product found for a starter list item");
                index++;
                continue;
            }
            // Store the UUID
            record.setUUID(itemUUIDs[index]);

            // Insert the record
            Uri itemUri = record.addToItemList(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, listId, mContext, mApp);
            // The new row id is the last path segment of the returned URI, so a URI ending in /17
            // gives 17.
            long itemId2 = Long.parseLong(itemUri.getLastPathSegment());
            // A failed item is only logged. The loop goes on, and index stays aligned with
            // itemUUIDs.
            if (itemId2 == -1) {
                Log.w(TAG, "Failed to insert a starter list item");
            }

            index++;
        }
    }

    /**
     * Create the Starter List
     * @return listId
     */
    protected long createStarterList(String name) {
        // Create the list based on the name
        ContentValues values = new ContentValues();
        values.put(UserDataTableDefs.StoresTableDef.QUALIFIED_MODTIME, System.currentTimeMillis());
        values.put(UserDataTableDefs.StoresTableDef.QUALIFIED_DELETED, 0);
        values.put(UserDataTableDefs.StoresTableDef.QUALIFIED_NAME, name);
        values.put(UserDataTableDefs.StoresTableDef.QUALIFIED_STOREITEMSONLY, 1);
        // Removing the dashes turns the 36-character UUID string into 32 hex digits.
        values.put(UserDataTableDefs.StoresTableDef.QUALIFIED_UUID, UUID.randomUUID().toString().replace("-", ""));

        Uri uri = mContext.getContentResolver().insert(UserDataOperations.OpStoresList.CONTENT_URI, values);
        String listId = uri.getLastPathSegment();
        return Long.parseLong(listId);
    }

    /**
     * Check if the starter list has been created yet or not
     * @return true if created, false otherwise
     */
    protected boolean alreadyCreated() {
        GroceryIQPreferences prefs = new GroceryIQPreferences(mContext);
        // The value is compared with Boolean.TRUE, so any stored value other than true counts as
        // not created.
        return prefs.getPreference(GroceryIQPreferences.ePreferenceId.STARTER_LIST_CREATED).equals(Boolean.TRUE);
    }
}
