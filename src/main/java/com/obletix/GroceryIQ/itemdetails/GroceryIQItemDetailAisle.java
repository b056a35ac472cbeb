/*
 * Shows and edits the aisle (category) of a list item within its store through a spinner.
 * refreshData reads the item's store and category from the inherited cursor and queries the aisles
 * for that store. If the item's category is not among them, resetAisle writes the default category
 * back through the content resolver. The spinner is then bound to the aisle cursor and set to the
 * item's aisle; picking another aisle calls finalizeData, and writeData maps the selected aisle
 * row _id back to its category id. The spinner starts unclickable and becomes clickable in onDraw
 * once editing is allowed.
 */
package com.obletix.GroceryIQ.itemdetails;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQSimpleCursorAdapter;
import com.obletix.GroceryIQ.R;
import com.obletix.mobile.productsearch.GroceryIQItemProvider;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

public class GroceryIQItemDetailAisle extends GroceryIQItemDetailHandler implements AdapterView.OnItemSelectedListener, View.OnClickListener
{
	/**
	 * Binds the aisle name column to text1 of the spinner item layout, in the same order as
	 * AISLE_VIEW_NAMES.
	 */
	private static final String[] AISLE_LOGICAL_NAMES =
		{
				GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME
		};
	private static final int[] AISLE_VIEW_NAMES =
		{
				android.R.id.text1
		};

	/**
	 * _id is the aisle row id that the spinner reports as its selected item id; writeData later
	 * looks it up to recover the category id.
	 */
	private static final String[] AISLE_PROJECTION = {
		"_id",
		GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME,
		GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID,
		GroceryIQUserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE
	};

	private Spinner                     mAisleSpinner = null;
    private GroceryIQSimpleCursorAdapter mAisleAdapter = null;
    
    private long     mStoreId = 0;
    /**
     * Holds the item's category id while refreshData runs, then the selected aisle row _id once
     * refreshData ends or a selection is made; writeData converts it back to a category id.
     */
    private long     mAisleId = 0;
    /**
     * Position of the category id column in the aisle cursor, found in refreshData and used by its
     * selection loop.
     */
    private int      mCategoryIDColumnIndex = 0;


	public GroceryIQItemDetailAisle( Context context ) {
	    super( context );
	}

    public GroceryIQItemDetailAisle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroceryIQItemDetailAisle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void refreshData()
    {
        super.refreshData();

        // Reads the store id from the current item row and passes it to refreshData(long).
        int columnIndex = mCursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID);
        long previousStore = mCursor.getLong(columnIndex);
        
        refreshData(previousStore);
    }

    
    public void refreshData(long previousStore) {
        // Requires mCursor positioned on the item row and mAisleSpinner found in onFinishInflate.
        mStoreId = previousStore;
        int columnIndex = mCursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID);
        mAisleId = mCursor.getLong(columnIndex);
                 
        Activity parent = (Activity) getContext();
        Uri aislesURI = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpAislesListByStore.CONTENT_URI, mStoreId);
        // Keeps aisles with a nonnegative sequence plus the item's own category even if its
        // sequence is negative. managedQuery ties the cursor's lifetime to the activity.
        final Cursor aisleNamesCursor = parent.managedQuery(aislesURI, AISLE_PROJECTION,
        		GroceryIQUserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE + " >= 0 OR "
        		+ GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID + " = ?",
        		new String[] { Long.toString(mAisleId) }, null);
                
// see if current aisle id is in the returned list for this store.  If not, change it to the default.
        int startPosition = aisleNamesCursor.getPosition();
        int aisleIdIndex = aisleNamesCursor.getColumnIndexOrThrow(
                GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID);
        boolean found = false;
        boolean check = aisleNamesCursor.moveToFirst();
        while (check)
        {
            if (mAisleId == aisleNamesCursor.getLong(aisleIdIndex))
            {
                found = true;
                break;
            }
            check = aisleNamesCursor.moveToNext();
        }
        
        // Restores the cursor's pre-scan position so the adapter receives the cursor where it
        // started.
        aisleNamesCursor.moveToPosition(startPosition);
        
        if (!found)
        {
            // resetAisle changes mAisleId to the default category, so the selection loop below
            // searches for that id instead.
            resetAisle();
        }

        mAisleAdapter = new GroceryIQSimpleCursorAdapter(parent, R.layout.spinner_item_dark, aisleNamesCursor, AISLE_LOGICAL_NAMES, AISLE_VIEW_NAMES);
        mAisleAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mAisleSpinner.setAdapter(mAisleAdapter);
        mAisleSpinner.setOnItemSelectedListener(this);
        
        mCategoryIDColumnIndex = aisleNamesCursor.getColumnIndex( GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID );
        aisleNamesCursor.moveToFirst();
        int which = 0;
        int count = aisleNamesCursor.getCount();
        // Linear search for the row whose category matches mAisleId. A match on the third row
        // leaves which at 2.
        for( ; which < count; ++which ) {
            if (aisleNamesCursor.getLong( mCategoryIDColumnIndex ) == mAisleId) {
                break;   
            }
            aisleNamesCursor.moveToNext();
        }
        mAisleSpinner.setSelection( which );    
        // From here on, mAisleId is the selected row's _id rather than a category id.
        mAisleId = mAisleSpinner.getSelectedItemId();
    }
    
    protected void resetAisle()
    {
// set to default aisle location
        Activity parent = (Activity) getContext();
        // Dialog 100 is shown by the activity while the item row is rewritten with the default
        // category and the item cursor is requeried.
        parent.showDialog(100);  // shown while the current aisle id information is adjusted

        mAisleId = GroceryIQItemProvider.getDefaultCategoryId();
        ContentValues values = new ContentValues();
        values.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID, mAisleId);
        parent.getContentResolver().update(mItemUri, values, null, null);
        mCursor.requery();
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // The spinner stays unclickable until onDraw sees mCanEdit; tapping the label opens it
        // through onClick instead.
        mAisleSpinner = (Spinner) findViewById(R.id.ailseSpinner);
        if (mAisleSpinner != null)
        {
            mAisleSpinner.setClickable(false);
        }
        
        TextView label = (TextView) this.findViewById(R.id.aisle_label);
        label.setOnClickListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Despite the local's name, this holds the selected aisle row id. Comparing it with
        // mAisleId skips the callback when the selection already matches, such as the one set at
        // the end of refreshData.
        long storeId = mAisleSpinner.getSelectedItemId();
        if (mAisleId != storeId) {
            mAisleId = storeId;
            finalizeData(); // changing the selected aisle verifies the change by definition
            mCursor.requery();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //no-op
    }

    @Override
    public void onDetails() {
      UserActionTracking analytics = UserActionTracking.getInstance(getContext());
      analytics.trackEvent("ShowedView", analytics.getSessionId(), "ItemAttribute", "Aisle", 0L, 0L);
    
        // Opens the spinner's dropdown from code after logging the view event.
        mAisleSpinner.performClick();
    }

    @Override
    public void writeData( ContentValues values )
    {
        // If no aisle row has _id equal to mAisleId, the raw value is written unchanged. For
        // example, mAisleId 12 with a row whose _id is 12 and category is 34 writes 34.
        long catergoryId = mAisleId;  // start with temporary id, scan to get proper aisle id
        
        String CAT_PROJECTION[] = { "_id", GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID };
        String CAT_SELECTION = "_id = ?";
        String[] selectionArgs = {String.valueOf(mAisleId)};
        Cursor aisleNamesCursor = getContext().getContentResolver().query(GroceryIQUserDataOperations.OpAisleNames.CONTENT_URI,
                CAT_PROJECTION, CAT_SELECTION, selectionArgs, null);
        boolean check = aisleNamesCursor.moveToFirst();
        if (check)
        {
            int catIdIndex = aisleNamesCursor.getColumnIndex(GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID);
            catergoryId = aisleNamesCursor.getLong(catIdIndex);          
        }
        aisleNamesCursor.close();        
       
        values.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID, catergoryId);
    }

    
    @Override
    public void onClick(View v) {
        // A label tap opens the picker only when editable; otherwise, and for any other view, the
        // base class handles the click.
        switch (v.getId()) {
            case R.id.aisle_label:
                if (mCanEdit) {
                  onDetails();
                } else {
                  super.onClick(v);
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clickability is switched on at draw time once the inherited mCanEdit is true; nothing
        // here switches it back off.
        if (mCanEdit && (mAisleSpinner != null)) {
            mAisleSpinner.setClickable(true);
        }
        super.onDraw(canvas);
    }
}
