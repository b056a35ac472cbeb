package com.obletix.GroceryIQ.core;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * The app's SimpleCursorAdapter. The "from" columns may be table-qualified names (e.g.
 * "aislenames.name"); the user-data provider's cursors resolve those names.
 */
public class GroceryIQSimpleCursorAdapter extends SimpleCursorAdapter {

    @SuppressWarnings("deprecation")
    public GroceryIQSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }
}
