/*
 * A CursorLoader that queries the stores-list content URI for each row's id, name and sequence
 * columns, with no selection, selection arguments or sort order. It can hold a ListsAdapter given
 * through setAdapter, and it hands every loaded cursor unchanged to the base loader for delivery.
 */
package com.obletix.GroceryIQ.listbuilding;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataTableDefs;

public class ListOfListsLoader extends CursorLoader {

    /**
     * The column order here fixes the cursor's column indices: 0 is the id, 1 the name and 2 the
     * sequence.
     */
    public final static String[] PROJECTION = {  BaseColumns._ID,
                                                UserDataTableDefs.StoresTableDef.QUALIFIED_NAME,
                                                UserDataTableDefs.StoresTableDef.QUALIFIED_SEQUENCE
                                              };

    private ListsAdapter mListsAdapter;

    public
    ListOfListsLoader(Context context) {
        // The three nulls mean no selection, no arguments and no sort order, so every row comes
        // back in the provider's default order.
        super(context, UserDataOperations.OpStoresList.CONTENT_URI, PROJECTION, null, null, null);
    }


    public void setAdapter(ListsAdapter adapter) {
        mListsAdapter = adapter;
    }

    @Override
    public void deliverResult(Cursor c) {
        if(mListsAdapter != null) {
        }


        super.deliverResult(c);
    }
}
