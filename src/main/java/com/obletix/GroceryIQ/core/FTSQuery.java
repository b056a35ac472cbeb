/*
 * Supplies the Query hooks for a full-text item search: the enhanced search content URI, a fixed
 * column list, a MATCH selection bound to the search text, and the provider's default ordering.
 * Each returned row becomes an FTSItemRecord built with this query's context.
 */
package com.obletix.GroceryIQ.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obletix.mobile.userdata.UserDataOperations.OpEnhancedSearch;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemsTableDef;

/**
 * Specific query type for full text search query results.
 */
public class FTSQuery extends Query{

    private static final String TAG = "FTSQuery";


    
    /**
     * FTSItemRecord's cursor constructor reads every column here by name, including cleared and
     * favorite for the result type, so dropping one breaks record creation.
     */
    protected static final String [] PROJECTION = { ListItemsTableDef.QUALIFIED_ROWID,
                                                    ListItemsTableDef.QUALIFIED_CATEGORYID,
                                                    ListItemsTableDef.QUALIFIED_BRAND,
                                                    ListItemsTableDef.QUALIFIED_LINE,
                                                    ListItemsTableDef.QUALIFIED_NAME,
                                                    ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
                                                    ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE,
                                                    ListItemsTableDef.QUALIFIED_CLEARED,
                                                    ListItemsTableDef.QUALIFIED_FAVORITE
                                                  };
    
    
    /**
     * Required constructor.
     * @param text  Input search text.
     * @param context  Caller context.
     */
    public FTSQuery(String text, Context context) {
        super(text, context);
    }

    
    /*
     * (non-Javadoc)
     * @see Query#getUri()
     */
    @Override
    public Uri getUri() {
        return OpEnhancedSearch.CONTENT_URI;
    }

    
    /*
     * (non-Javadoc)
     * @see Query#getProjection()
     */
    @Override
    public String[] getProjection() {
        return PROJECTION;
    }

    
    /*
     * (non-Javadoc)
     * @see Query#getSelection()
     */
    @Override
    public String getSelection() {
        // The search spec is bound as a selection argument rather than concatenated, so its whole
        // text reaches the full-text MATCH as one value.
        return "enhancedsearch MATCH ?";
    }

    
    /*
     * (non-Javadoc)
     * @see Query#getSelectionArgs()
     */
    @Override
    public String[] getSelectionArgs() {
        // One argument for the single placeholder in the selection.
        return new String[] { getSearchSpec() };
    }

    
    /*
     * (non-Javadoc)
     * @see Query#getSortOrder()
     */
    @Override
    public String getSortOrder() {
        // Null leaves the row order to the provider.
        return null;
    }
    
    
    /*
     * (non-Javadoc)
     * @see Query#createDataObjectFromCursorRow(android.database.Cursor)
     */
    @Override
    public ItemRecord createDataObjectFromCursorRow(Cursor cursor) {
        // Built with this query's context because the record runs its own UPC lookup.
        return new FTSItemRecord(cursor, mContext);
    }

}
