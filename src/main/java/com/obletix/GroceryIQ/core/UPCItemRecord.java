/*
 * Builds a list-item record for a product found by UPC, from explicit values, from a row of the
 * UPC view, or from a Parcel. It keeps the item's packaging text in mSize alongside the inherited
 * fields. The cursor constructor joins the row's description with a packaging string built from
 * six unit, unit-of-measure and container columns. addToItemList inserts the item through the
 * content resolver and sends favorites inserts through a de-duplicating step. It then marks the
 * stored package whose text matches mSize as selected, reports the insert, records the new row id
 * on the app and tracks duplicates.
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
import com.obletix.GroceryIQ.ItemPackaging;
import com.obletix.GroceryIQ.itemdetails.PackagingHandler;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataTableDefs;

public class UPCItemRecord extends ItemRecord
{
    /**
     * Packaging text in the form made by ItemPackaging.createPackagingString, compared
     * case-insensitively with each stored package in addToItemList; that method calls length() on
     * it with no null check, so it must be non-null there.
     */
    protected String mSize;

    /**
     * With explicit values the subtitle is the plain description, and sizekey is stored unchanged
     * as mSize.
     */
    public UPCItemRecord(long id, String name, String description, String sizekey)
    {
        super(id, name, description);
        mDisplaySubtitle = description;
        mSize            = sizekey;
    }
    
    /**
     * The row must carry the description column and all six packaging columns; the subtitle gets
     * the combined text from getDescription, while mSize keeps the packaging part alone.
     */
    public UPCItemRecord(Cursor cursor, Context context)
    {
        super(cursor, context);
        mDisplaySubtitle  = getDescription(cursor);
        mSize             = getPackageString(cursor);
    }
    
    /**
     * Returns the description followed by ", " and the packaging string, or either part alone when
     * the other is empty; for example "Whole milk" with packaging "1 gal" gives "Whole milk, 1
     * gal", and an empty description gives just "1 gal".
     */
    @Override
    protected String getDescription(Cursor cursor)
    {
        // getColumnIndexOrThrow makes a missing description column fail at once, unlike the
        // packaging columns, which getPackageString reads with getColumnIndex.
        int descriptionColumnIndex = cursor.getColumnIndexOrThrow("description");
        String packageString = getPackageString(cursor);        
        String description = cursor.getString(descriptionColumnIndex);

        if(TextUtils.isEmpty(description))
            description = packageString;
        else if(!TextUtils.isEmpty(packageString)){
            description += ", " + packageString;
        }
        
        return description;
    }
    
    /**
     * Reads the primary units, uom and container columns and the c_-prefixed second set, with both
     * uom values as integers, and formats all six through ItemPackaging.
     */
    private String getPackageString(Cursor cursor)
    {
        String unitString = cursor.getString(cursor.getColumnIndex("units"));
        int uomIndex = cursor.getInt(cursor.getColumnIndex("uom"));
        String containerString = cursor.getString(cursor.getColumnIndex("container"));
        String c_unitString = cursor.getString(cursor.getColumnIndex("c_units"));
        int c_uomIndex = cursor.getInt(cursor.getColumnIndex("c_uom"));
        String c_containerString = cursor.getString(cursor.getColumnIndex("c_container"));
        
        return ItemPackaging.createPackagingString(unitString, uomIndex, containerString, c_unitString, c_uomIndex, c_containerString);
    }


    /**
     * Reads in the order writeToParcel writes: superclass fields first, then mSize.
     */
    public UPCItemRecord(Parcel in)
    {
        super(in);
        mSize = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(mSize);
    }

    /**
     * Returns the Uri of the inserted list row, or a current-list search Uri ending in -1 when
     * getItemDetails(context) returns false; in that case nothing is inserted and no status is
     * shown.
     */
    @Override
    public Uri addToItemList(Uri uri, long storeId, Context context, GroceryIQApp app)
    {
        Uri mAdapterUri;
        Uri mTargetUri;
        if (!getItemDetails(context))
        {
            mAdapterUri = ContentUris.withAppendedId(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, -1);
        } else
        {
            ContentValues mContentValues = createContentValues(storeId);
            // The insert target is uri/0/itemId, with a fixed 0 segment ahead of the item id.
            mTargetUri = ContentUris.withAppendedId(uri, 0);
            mTargetUri = ContentUris.withAppendedId(mTargetUri, mItemId);
            mAdapterUri = context.getContentResolver().insert(mTargetUri, mContentValues);
            
            String id = null;


            // Favorites inserts pass through a de-duplicating step keyed on the description alone
            // when mSize is empty, or on "description, size" otherwise, which is the same shape
            // getDescription builds.
            if (uri.equals(UserDataOperations.OpFavoritesListItemSearch.CONTENT_URI))
            {                
                if (mSize.length() == 0)
                {
                    mAdapterUri = insertToFavoritesDedup(uri, mAdapterUri, mDescription, mContentValues, context);
                } else
                {
                    mAdapterUri = insertToFavoritesDedup(uri, mAdapterUri, mDescription + ", " + mSize, mContentValues, context);
                }
            }            
            
            //Make sure we have a default package set if we have a packaging value
            if (mSize.length() > 0 && mAdapterUri != null)
            {
                // The new row id is parsed from the last path segment; a negative id skips package
                // selection.
                id = mAdapterUri.getLastPathSegment();
                long nRowID = Long.parseLong(id);

                if (nRowID >= 0)
                {                    
                    int uomColumnIndex;
                    int unitsColumnIndex;
                    int containerColumnIndex;
                    int c_uomColumnIndex;
                    int c_unitsColumnIndex;
                    int c_containerColumnIndex;
                    Cursor nNewCursor;
                    int nSelectedIndex = 0;
                    
                    mTargetUri = ContentUris.withAppendedId(UserDataOperations.OpListItemPackagesByItem.CONTENT_URI, nRowID);
                    // Fetches every package stored for the new list row, in
                    // PackagingHandler.PROJECTION's columns.
                    nNewCursor = context.getContentResolver().query(mTargetUri, PackagingHandler.PROJECTION, null, null, null);
                    if (nNewCursor != null)
                    {
                        nNewCursor.moveToFirst();
                        uomColumnIndex = nNewCursor.getColumnIndex(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UOM);
                        unitsColumnIndex = nNewCursor.getColumnIndex(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UNITS);
                        containerColumnIndex = nNewCursor.getColumnIndex(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_CONTAINER);
                        c_uomColumnIndex = nNewCursor.getColumnIndex(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UOM);
                        c_unitsColumnIndex = nNewCursor.getColumnIndex(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UNITS);
                        c_containerColumnIndex = nNewCursor.getColumnIndex(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_CONTAINER);
                        
                        // Rebuilds each package's text as getPackageString does and keeps the last
                        // position that matches mSize ignoring case, so with no match position 0
                        // stays chosen; for example packages "12 oz" and "1 lb" with mSize "1 LB"
                        // give index 1.
                        for (int x = 0; x < nNewCursor.getCount(); x++)
                        {                            
                            String unitString = nNewCursor.getString(unitsColumnIndex);
                            int uomIndex = nNewCursor.getInt(uomColumnIndex);
                            String containerString = nNewCursor.getString(containerColumnIndex);
                            String c_unitString = nNewCursor.getString(c_unitsColumnIndex);
                            int c_uomIndex = nNewCursor.getInt(c_uomColumnIndex);
                            String c_containerString = nNewCursor.getString(c_containerColumnIndex);
                            String packageString = ItemPackaging.createPackagingString(unitString, uomIndex, containerString, c_unitString, c_uomIndex, c_containerString);
                                
                            if (packageString.equalsIgnoreCase(mSize))
                            {
                                nSelectedIndex = x;
                            }
                            // The loop counter does not move the cursor, so each pass advances it
                            // explicitly.
                            nNewCursor.moveToNext();
                        }
                        nNewCursor.moveToPosition(nSelectedIndex);
                        
                        int rowIdColumnIndex = nNewCursor.getColumnIndex(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ROWID);
                        long newSelectedId = nNewCursor.getLong(rowIdColumnIndex);
                        ContentValues newValues = new ContentValues();
                        // Only the chosen package row, addressed as
                        // packagesByItem/rowId/packageRowId, gets selected = 1; this code does not
                        // change the selected flag on other rows.
                        newValues.put(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_SELECTED, 1);                            
                        mTargetUri = ContentUris.withAppendedId(UserDataOperations.OpListItemPackagesByItem.CONTENT_URI, nRowID);
                        mTargetUri = ContentUris.withAppendedId(mTargetUri, newSelectedId);
                        context.getContentResolver().update(mTargetUri, newValues, null, null);
                        
                        nNewCursor.close();
                    }
                }
            }
            if (mAdapterUri != null)
            {
            // Runs after favorites de-duplication and package selection, so the status and stored
            // row id come from the final Uri.
            GroceryIQUtils.displayItemInsertStatus(context, mAdapterUri);
            id = mAdapterUri.getLastPathSegment();
            long nRowID = Long.parseLong(id);
            // Set Row ID of last item inserted into list
            app.setCurrentRowValue(nRowID);
            
            UserActionTracking tracking = UserActionTracking.getInstance(context);
            
            // A last segment of "-1" is counted as a duplicate that was not added; that value has
            // already been stored as the current row by this point.
            if (id.equals("-1"))
            {
                // Track items not added due to duplicate
                tracking.trackEvent("ItemsNotAddedBecauseOfDuplicate");
            }
            }
        }

        return mAdapterUri;
    }
    
    /**
     * Rebuilds records from a Parcel through the Parcel constructor, which reads mSize after the
     * base fields.
     */
    public static final Parcelable.Creator<UPCItemRecord> CREATOR = new Parcelable.Creator<UPCItemRecord>()
    {
        public UPCItemRecord createFromParcel(Parcel in)
        {
            return new UPCItemRecord(in);
        }

        @Override
        public UPCItemRecord[] newArray(int size)
        {
            return new UPCItemRecord[size];
        }
    };    
}
