package com.obletix.GroceryIQ.core;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.mobile.userdata.UserDataOperations;

/**
 * UPC code item record for generic items (no match found)
 */
public class UPCNoMatchItemRecord  extends UPCItemRecord
{
    // UPC no match generic items do not have a database row ID.
    private static final int DEFAULT_ROW_ID = -1;
    
    /**
     * UPC No Match constructor.
     */ 
    public UPCNoMatchItemRecord(String name, String description, long categoryId, String size)
    {
        // Uses row id -1 because there is no database row. Subtitle and description are both
        // replaced by size, so the description argument only reaches the super constructor.
        super(DEFAULT_ROW_ID, name, description, size);
        mCategoryId       = categoryId;
        mDisplaySubtitle  = size;
        mDescription      = size;
    }

    /**
     * Constructor with parcel.
     */ 
    public UPCNoMatchItemRecord(Parcel in)
    {
        // Reads the same layout that UPCItemRecord writes and adds no fields.
        super(in);
    }
    
    /**
     * Default add item to list functionality.
     */ 
    @Override
    public Uri addToItemList(Uri uri, long storeId, Context context, GroceryIQApp app)
    {
        // Never inserts. It returns the same -1 URI that UPCItemRecord returns when item details
        // cannot be loaded.
        return ContentUris.withAppendedId(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, -1);
    }

    /**
     * CREATOR class for parcel functionality.
     */ 
    public static final Parcelable.Creator<UPCNoMatchItemRecord> CREATOR = new Parcelable.Creator<UPCNoMatchItemRecord>()
    {
        public UPCNoMatchItemRecord createFromParcel(Parcel in)
        {
            return new UPCNoMatchItemRecord(in);
        }

        @Override
        public UPCNoMatchItemRecord[] newArray(int size)
        {
            return new UPCNoMatchItemRecord[size];
        }
    };    
}
