/*
 * Builds item records from the key/value results of a network UPC lookup and inserts them into a
 * shopping list. createFromValueMap turns the Brand, Description and Size values into a record.
 * addToItemList writes a list-item row, adds a package row for the size when one is given, shows
 * the insert status and records the new row ID on the app. The record is Parcelable through
 * CREATOR, which rebuilds it with the superclass parcel constructor.
 */
package com.obletix.GroceryIQ.core;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.mobile.productsearch.ItemProvider;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataTableDefs;

import java.util.HashMap;

public class NetworkItemRecord extends UPCItemRecord {

    /**
     * Written to the brand, line and name columns by addToItemList and combined with getName() for
     * the display title; the constructors here do not set them.
     */
    public String mItemName;
    public String mBrand;
    public String mLine;
    
    /**
     * Network items have no list row yet, so they start with row ID -1.
     */
    private static final int DEFAULT_ROW_ID =  - 1;

    public NetworkItemRecord(String sName, String sDescription, long lCategoryId, String sSize) {
        super(DEFAULT_ROW_ID, sName, sDescription, sSize);
        mCategoryId = lCategoryId;

        // Since this item was created from a network search, use the
        // size as both the display subtitle and the description.
        mDisplaySubtitle = sSize;
        mDescription = sSize;
    }

    public NetworkItemRecord(Parcel parcel) {
        super(parcel);
    }

    public static NetworkItemRecord createFromValueMap(HashMap<String, String> map) {

        NetworkItemRecord networkItem = null;

        // Missing keys come back as empty strings from getMapValue, so the string calls below
        // never receive null.
        String sBrand = getMapValue(map, "Brand");
        String sDescription = getMapValue(map, "Description");

        // Trim the brand from the description, if the brand prefix
        // is still there.
        if (sDescription.startsWith(sBrand)) {
            // Example: Brand "Acme" and Description "Acme Peanut Butter" leave "Peanut Butter"
            // once the prefix and the following space are removed.
            sDescription = sDescription.substring(sBrand.length());
            if (sDescription.startsWith(" ")) {
                sDescription = sDescription.substring(1);
            }
        }

        String sProductName;
        // The product name puts the brand back in front, giving "Acme Peanut Butter" in the
        // example; with no brand it is just the description.
        if (TextUtils.isEmpty(sBrand)) {
            sProductName = sDescription;
        } else {
            sProductName = sBrand + " " + sDescription;
        }

        // When both brand and description are empty, no record is built and null is returned.
        if (!TextUtils.isEmpty(sProductName)) {
            // The network result carries no category, so the provider's default category is used.
            long lCategoryId = ItemProvider.getDefaultCategoryId();
            String sSize = getMapValue(map, "Size");
            networkItem = new NetworkItemRecord(sProductName, sDescription, lCategoryId, sSize);

        }

        return networkItem;
    }

    private static String getMapValue(HashMap<String, String> map, String sKey) {
        String sValue = map.get(sKey);
        if (sValue == null) {
            sValue = "";
        }
        return sValue;
    }

    @Override
    public Uri addToItemList(Uri itemListUri, long lStoreId, Context context, GroceryIQApp app) {

        // The description is cleared before the values are built, so the inserted row's
        // description column is always empty.
        mDescription = "";
        // Create the item values to insert.
        ContentValues values = new ContentValues();
        values.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID, getCategoryId());
        values.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_QUANTITY, 1);
        values.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_BRAND, mBrand);
        values.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_LINE, mLine);
        values.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_NAME, mItemName);
        values.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE, buildProductName(mBrand, mLine, getName()));
        values.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DESCRIPTION, mDescription);
        values.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID, lStoreId);
        values.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE, mDisplaySubtitle);
        
        // Try to insert the item.  If it fails, it will return -1.
        Uri itemId = context.getContentResolver().insert(itemListUri, values);

        UserActionTracking uat = UserActionTracking.getInstance(context);
        
        // The package row is written only when a size exists, the insert returned a URI and that
        // URI's row ID is not negative.
        if (mSize.length() > 0) {
            // If a size was provided, add an item package entry.
        	if(itemId != null){
        		// The new row ID is the last path segment of the URI returned by the insert.
        		long nRowID = Long.parseLong(itemId.getLastPathSegment());
        	        
        		if (nRowID >= 0) {
        			ContentValues vals = new ContentValues();
        			vals.put(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ITEMID, nRowID);
        			vals.put(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UNITS, mSize);
        			vals.put(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_SELECTED, 1);
        			context.getContentResolver().insert(UserDataOperations.OpListItemPackages.CONTENT_URI, vals);
        		}
        	}
        	
        }
        
        // Called for both a null and a non-null insert result, before the null check below.
        GroceryIQUtils.displayItemInsertStatus(context, itemId);
        
        if (itemId == null) {
            return itemId;
        }
        
        long nRowID = Long.parseLong(itemId.getLastPathSegment());
        // Records the inserted row ID on the app at index 0.
        app.setCurrentRowId(0, nRowID);
        
        // If the addition was successful, return the item ID.
        // Otherwise, this will be -1 (duplicate record).
        if (itemId.getLastPathSegment().equals("-1")) {
            uat.trackEvent("ItemsNotAddedBecauseOfDuplicate");
        }
        return itemId;
    }

    /**
     * Lets Android recreate single records and arrays of records from a Parcel.
     */
    public static final Parcelable.Creator<NetworkItemRecord> CREATOR = new Parcelable.Creator<NetworkItemRecord>() {
        @Override
		public NetworkItemRecord createFromParcel(Parcel in) {
            return new NetworkItemRecord(in);
        }

        @Override
		public NetworkItemRecord[] newArray(int size) {
            return new NetworkItemRecord[size];
        }
    };
}
