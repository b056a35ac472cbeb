package com.obletix.GroceryIQ.itemdetails;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.core.GroceryIQSimpleCursorAdapter;
import com.obletix.mobile.productsearch.ItemProvider;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataTableDefs;

/**
 * Class to handle the names and values for spinner choices related to aisles in the ItemDetails screen.
 */
public class AisleHandler extends DetailHandler {
    /**
     * Binds the aisle name column to text1 of each spinner row.
     */
    private static final String[] AISLE_LOGICAL_NAMES = new String[] { UserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME };

    private static final int[] AISLE_VIEW_NAMES = new int[] { android.R.id.text1 };

    /**
     * "_id" must be in the projection because cursor adapters need an _id column. The categoryid
     * column is what refreshData matches the item against.
     */
    private static final String[] AISLE_PROJECTION = new String[] { "_id",
            UserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME, UserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID,
            UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE };

    /**
     * Adapter for choosing from a set of aisles for a given store.
     */
    private GroceryIQSimpleCursorAdapter mAisleAdapter = null;

    /**
     * refreshData first loads the item's category id here, then replaces it with the _id of the
     * matched aisle row. writeData maps it back to a category id.
     */
    private long mAisleId = 0;

    /**
     * Index in the aisle cursor of the current selection.
     */
    private int mAisleIndex = 0;

    /**
     * Constructor.
     */
    public AisleHandler(Context context) {
        super(context);
    }

    /**
     * Getter for the aisle adapter.
     *
     * @return The SpinnerAdapter with one entry for each aisle in the store associated with the current item.
     */
    public GroceryIQSimpleCursorAdapter getAisleAdapter() {
        return mAisleAdapter;
    }

    /**
     * Getter for the aisle id.
     *
     * @return long The aisle id for the Aisle associated with the current item.
     */
    public long getAisleId() {
        return mAisleId;
    }

    /**
     * Gets the index in the aisle names cursor of the current aisle selection.
     */
    public int getAisleIndex() {
        return mAisleIndex;
    }

    @Override
    public void refreshData() {
        super.refreshData();
        // Runs after super.refreshData, so the store id is read from the cursor as the base class
        // leaves it.
        long storeId = mCursor.getLong(mCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID));
        refreshData(storeId);
    }

    /**
     * Refreshes the data from the database in targeted fashion.
     */
    public void refreshData(long storeId) {
        // Temporarily holds the item's category id. It is used only to find the matching aisle row
        // below.
        mAisleId = mCursor.getLong(mCursor
                .getColumnIndexOrThrow(UserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID));

        Activity parent = (Activity) mContext;
        Uri aislesURI = ContentUris.withAppendedId(UserDataOperations.OpAislesListByStore.CONTENT_URI, storeId);
        // Keeps aisles with a non-negative sequence, plus the item's current category even if its
        // sequence is negative. That way the current aisle can still be found and selected.
        Cursor aisleCursor = parent.managedQuery(aislesURI, AISLE_PROJECTION, UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE + " >= 0 OR "
                        + UserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID + " = ?",
                        new String[] { Long.toString(mAisleId) }, null);

        mAisleAdapter = new GroceryIQSimpleCursorAdapter(parent, R.layout.item_detail_activity_spinner, aisleCursor,
                AISLE_LOGICAL_NAMES, AISLE_VIEW_NAMES);
        mAisleAdapter.setDropDownViewResource(R.layout.item_detail_activity_spinner_item);

        // Determine the index in this cursor of the currently-selected aisle. We
        // need to do that in order to give the spinner a selection to be
        // synchronized with.
        aisleCursor.moveToFirst();
        int categoryIDColumnIndex = aisleCursor.getColumnIndex(UserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID);
        int aisleCount = aisleCursor.getCount();
        int aisleIdx = -1;
        // Linear scan from the first row. aisleIdx stays -1 unless some row's category id matches.
        for (int i = 0; i < aisleCount; ++i)
        {
            if (aisleCursor.getLong(categoryIDColumnIndex) == mAisleId)
            {
                aisleIdx = i;
                break;
            }
            aisleCursor.moveToNext();
        }
        if (aisleIdx == -1)
        {
            // No matching aisle was found, so use the last item in the list
            // of aisles as the default.
            aisleIdx = aisleCount - 1;
            aisleCursor.moveToLast();
        }
        // From here mAisleId is an aisle row _id, not a category id. mAisleIndex is its position,
        // e.g. a match on the third row gives 2.
        mAisleId = aisleCursor.getLong(aisleCursor.getColumnIndex("_id"));
        mAisleIndex = aisleIdx;
    }

    /**
     * Setter for the aisle id.
     *
     * @param aisleId
     *            The aisle_id for the aisle associated with the current item.
     */
    public void setAisleId(long aisleId) {
        mAisleId = aisleId;
    }

    @Override
    public void writeData(ContentValues itemValues) {
        // mAisleId holds an aisle _id here. It is written unchanged if the lookup finds no row or
        // no categoryid column.
        long categoryId = mAisleId;
        // If the aisle chosen maps to a category, use that category's id, falling back to the
        // default category if that id is not valid. We need to do this because the category id
        // in the database doesn't directly correspond to the _id in the UI.

        final String[] CAT_PROJECTION = { "_id",
                UserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID };
        final String[] selectionArgs = { String.valueOf(mAisleId) };

        // A plain query, not managedQuery, so this method must close the cursor itself, which it
        // does in the finally block.
        Cursor aisleCursor = mContext.getContentResolver().query(UserDataOperations.OpAisleNames.CONTENT_URI, CAT_PROJECTION,
                "_id = ?", selectionArgs, null);
        if (null != aisleCursor) {
            try {
                if (aisleCursor.moveToFirst()) {
                    final int column = aisleCursor.getColumnIndex(UserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID);
                    assert (-1 != column) : "failed to find categoryid column in result set";
                    if (-1 != column) {
                        final long catId = aisleCursor.getLong(column);
                        // Should never have 0 or -1 ever for the category id, but check here
                        // doesn't hurt.
                        assert (0L < catId) : "categoryId was " + catId + ", and should not be <= 0";
                        // Non-positive category ids fall back to the default category instead of
                        // being stored.
                        if (0L < catId) {
                            categoryId = aisleCursor.getLong(column);
                        } else {
                            categoryId = ItemProvider.getDefaultCategoryId();
                        }
                    }
                }
            } finally {
                aisleCursor.close();
            }
        }
        // The category column is always written, whether or not the lookup succeeded.
        itemValues.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID, categoryId);
    }

    @Override
    public int getLayout() {
        return R.layout.item_detail_aisle_view;
    }
}
