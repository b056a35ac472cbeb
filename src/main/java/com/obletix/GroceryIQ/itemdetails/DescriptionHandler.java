/*
 * Keeps an item's description in step with its list-items row. refreshData reads it from the
 * shared cursor, setDescription saves a changed value at once and tells the listener, and
 * writeData puts the trimmed text into the update values. The last written value is remembered, so
 * usage tracking fires only when the stored text really changes.
 */
package com.obletix.GroceryIQ.itemdetails;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.obletix.GroceryIQ.R;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataTableDefs;

public class DescriptionHandler extends DetailHandler {
    
    private String mDescription;
    /**
     * The value last read from the cursor or last written; writeData compares against it to decide
     * whether to log an edit.
     */
    private String mPreviousDescription;
    
    public DescriptionHandler(Context activity) {
        super(activity);
    }
    
    @Override
    public int getLayout() {
        return R.layout.item_detail_description_view;
    }
    
    public String getDescription() {
        return mDescription;
    }
    
    @Override
    public void refreshData() {
        super.refreshData();
        mDescription = mCursor.getString(mCursor
                .getColumnIndexOrThrow(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DESCRIPTION));
        // Reading resets the baseline, so a value that came from the database is not reported as
        // an edit.
        mPreviousDescription = mDescription;
    }

    public void setDescription(String description) {
        // TextUtils.equals treats two nulls as equal, so setting the same text, or null twice,
        // causes no write and no notification.
        if (!TextUtils.equals(description, mDescription)) {
            mDescription = description;
            // finalizeData calls writeData on this handler, so the row is updated before the
            // listener receives type id 2.
            finalizeData();
            notifyHost(2);
        }
    }

    @Override
    public void writeData(ContentValues values) {
        String modifiedDescription = (mDescription != null) ? mDescription.trim() : null;
        values.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DESCRIPTION, modifiedDescription);
        
        if (!TextUtils.equals(modifiedDescription, mPreviousDescription)) {
            UserActionTracking tracker = UserActionTracking.getInstance(mContext);
            // Empty or null text is tracked as cleared; anything else is tracked as edited.
            if (TextUtils.isEmpty(mDescription)) {
                tracker.trackEvent("ItemDetailsDescCleared");
            } else {
                tracker.trackEvent("ItemDetailsDescEdited");
            }
            mPreviousDescription = modifiedDescription;
        }
    }

}
