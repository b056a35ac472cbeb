/*
 * Runs a UPC product search through the Query base class. The search string is added as the last
 * path segment of the UPC search content Uri. The query asks for the eleven UPC_VIEW_PROJECTION
 * columns with no selection and an empty sort order. Each result row becomes a UPCItemRecord built
 * with the stored context, and a completion listener can be kept in mListener.
 */
package com.obletix.GroceryIQ.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obletix.mobile.productsearch.ItemProviderOperations;

public class UPCQuery extends Query
{
    private OnItemQueryCompleteListener mListener;
    
    public UPCQuery(String searchTerm, Context context)
    {
        super(searchTerm, context);
    }
    
    /**
     * Must include description and the six packaging columns that UPCItemRecord's cursor
     * constructor reads.
     */
    public static final String[] UPC_VIEW_PROJECTION = new String[] {
            "_id",
            "brand", 
            "line", 
            "name",  
            "description",  
            "units",  
            "uom",  
            "container", 
            "c_units",  
            "c_uom",  
            "c_container",
        };

    public interface OnItemQueryCompleteListener 
    {
        public abstract void onQueryComplete(UPCQuery query);
    }
    
    public void setOnItemQueryCompleteListener(OnItemQueryCompleteListener listener)
    {
        mListener = listener;
    }

    @Override
    public Uri getUri()
    {        
        return Uri.withAppendedPath(ItemProviderOperations.OpUPCSearch.CONTENT_URI, this.getSearchString());
    }

    @Override
    public String[] getProjection()
    {
        return UPC_VIEW_PROJECTION;
    }

    @Override
    public String getSelection()
    {
        return null;
    }

    @Override
    public String[] getSelectionArgs()
    {
        return null;
    }

    @Override
    public String getSortOrder()
    {
        return ""; // No sort
    }

    @Override
    public ItemRecord createDataObjectFromCursorRow(Cursor cursor)
    {
        // Each row is wrapped with mContext, the context passed to the constructor.
        return new UPCItemRecord(cursor, mContext);
    }
}
