package com.obletix.GroceryIQ.core;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * A list adapter over one column of a cursor. The column is copied into memory by the
 * constructor, so the cursor may be closed as soon as the adapter exists. getItem returns the
 * column text of the row.
 */
public class SimpleListCursorAdapter extends ArrayAdapter<String> {

    public SimpleListCursorAdapter(Context context, Cursor cursor, int columnIndex, int layoutResId, int textViewResId) {
        super(context, layoutResId, textViewResId, readColumn(cursor, columnIndex));
    }

    private static ArrayList<String> readColumn(Cursor cursor, int columnIndex) {
        ArrayList<String> values = new ArrayList<String>();
        if (cursor != null) {
            for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
                values.add(cursor.getString(columnIndex));
            }
        }
        return values;
    }
}
