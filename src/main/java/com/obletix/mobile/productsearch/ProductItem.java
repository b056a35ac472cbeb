package com.obletix.mobile.productsearch;

import android.content.Context;
import android.database.Cursor;

/**
 * An item in the product database. The product item holds the details for the
 * item resulting from a search with a given product query.
 * 
 */
public class ProductItem {

    private long mId;

    private boolean mGeneric;
    private String mBrand;
    private String mLine;
    private String mDescription;
    private String mUPC;
    private String mName;
    
    /**
     * Construct a new ProductItem
     * 
     * @param c Cursor with query result at current location
     * @param context Context used to look up the item's UPC
     */
    public ProductItem(Cursor c, Context context) {
    	// Only description is required: getColumnIndexOrThrow throws IllegalArgumentException if
    	// it is missing. Other missing columns default to "" for text, true for generic and -1 for
    	// id.
    	int brandColIdx = c.getColumnIndex("brand");
		int lineColIdx = c.getColumnIndex("line");
		int nameColIdx = c.getColumnIndex("name");
    	int idColIdx = c.getColumnIndex("_id");
		int genericColIdx = c.getColumnIndex("generic");
		int descriptionColIdx = c.getColumnIndexOrThrow("description");

		String brand;
		if (brandColIdx == -1) {
		    brand = "";
		} else {
		    brand = c.getString(brandColIdx);
		}

		String line;
		if (lineColIdx == -1) {
		    line = "";
		} else {
		    line = c.getString(lineColIdx);
		}

		String name;
		if (nameColIdx == -1) {
		    name = "";
		} else {
		    name = c.getString(nameColIdx);
		}
		
		String description;
		if (descriptionColIdx == -1) {
		    description = "";
		} else {
		    description = c.getString(descriptionColIdx);
		}
		
		int generic;
		if (genericColIdx == -1) {
		    generic = 1;
		} else {
		    generic = c.getInt(genericColIdx);
		}
		long id = -1;
		if(idColIdx != -1) {
			id = c.getLong(idColIdx);
		}
		//Save data;
		mId = id;
		mBrand = brand;
		mLine = line;
		mName = name;
		mDescription = description;
		// An item is generic only when the column value is exactly 1.
		mGeneric = (generic == 1);
		
		// This does one UPC lookup per item. A result of -1 means none was found and leaves the
		// UPC as "".
		long upc = ItemProvider.getUPCForItem(id, context);
		
		if(upc != -1) {
		    mUPC = Long.toString(upc);
		} else {
		    // TODO: better handle case when no upc found?
		    mUPC = "";
		}
        
    }
    
    public long getId() {
        return mId;
    }

    public boolean getIsGeneric() {
        return mGeneric;
    }
    
    public String getBrand() {
        return mBrand;
    }
    
    public String getName() {
        return mName;
    }

    public String getLine() {
        return mLine;
    }
    
    public String getDescription() {
        return mDescription;
    }
    
    public String getUPC() {
        return mUPC;
    }
    
}
