package com.obletix.mobile.userdata;

import android.database.Cursor;

/**
 * The cursor the user data providers hand out. A table-qualified name such as "aislenames.name"
 * resolves to the alias "aislenames$name" that Operation's projection map gives columns whose
 * bare names collide; any other name is looked up as the wrapped cursor does.
 */
public class CursorWrapper extends android.database.CursorWrapper {

    public CursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public int getColumnIndex(String columnName) {
        if (columnName.indexOf('.') != -1) {
            int aliasIndex = super.getColumnIndex(columnName.replace('.', '$'));
            if (aliasIndex != -1) {
                return aliasIndex;
            }
        }
        return super.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        int index = getColumnIndex(columnName);
        if (index == -1) {
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        }
        return index;
    }
}
