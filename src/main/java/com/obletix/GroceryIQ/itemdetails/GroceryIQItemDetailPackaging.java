/*
 * Shows a spinner of packaging choices for one list item and stores which one is selected. setData
 * queries the item's package rows through the content provider and fills an adapter whose first
 * entry is a "-" placeholder, so spinner position equals cursor row plus one. When the user picks
 * a different entry, onItemSelected sets the selected flag on the new row, clears it on the old
 * row, logs tracking events and notifies the host. A listener on the quantity control hides the
 * packaging when it switches to weight and re-places both controls; setQuantity must run before
 * that callback fires.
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
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.R;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations.OpItemPackageListByItem;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

// This item is used to display the various packaging modes for the given
// cart item.
public class GroceryIQItemDetailPackaging extends GroceryIQItemDetailHandler
implements AdapterView.OnItemSelectedListener, GroceryIQItemDetailQuantity.GroceryIQQuantityListener {
	/**
	 * Stays non-clickable until onDraw sees editing enabled, so taps on the spinner itself do
	 * nothing before then.
	 */
	private Spinner mPackageSpinner = null;
	private boolean mShown = false;
	/**
	 * Row id of the list item whose packages are shown; setData sets it, and the update URIs in
	 * onItemSelected are built from it.
	 */
	private long mId = -1;
	/**
	 * Cursor row index of the selected package, or -1 when none is selected (the "-" placeholder).
	 */
	private int mSelected = -1;
	private long mSelectedId = -1;
	/**
	 * Number of package rows; while it is zero, showPackaging changes nothing, so an item with no
	 * packaging never shows this view.
	 */
	private int mPackageCount = 0;
	private Uri mTargetUri = null;
	/**
	 * Cursor from setData that onItemSelected reuses to map a row position to a row id.
	 */
	private Cursor mPackageCursor = null;
	
	private boolean mShowPricingInfo;
	
	private GroceryIQItemDetailQuantity mQuantity = null;
	
    /**
     * Columns read from the package rows; the code finds each one by name with getColumnIndex, so
     * their order here does not matter.
     */
    public static final String [] PROJECTION = new String[] {
    	GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ROWID,
    	GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ITEMID,
    	GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_CONTAINER,
    	GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_CONTAINER,
    	GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UNITS,
    	GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UNITS,
    	GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UOM,
    	GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UOM,
    	GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_SELECTED
    };
	
	public GroceryIQItemDetailPackaging(Context context) {
		super(context);
	}
	
	public GroceryIQItemDetailPackaging(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GroceryIQItemDetailPackaging(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Decides which branch refreshLayouts takes; it does not re-place anything by itself.
	 */
	public void resetPricingInfoFlag(boolean nShowPricingInfo)
	{
		mShowPricingInfo = nShowPricingInfo;
	}
	
	/**
	 * Registers this view for weight-mode changes; refreshLayouts also calls into this control, so
	 * it must be set first.
	 */
	public void setQuantity(GroceryIQItemDetailQuantity nQuantity)
	{
		mQuantity = nQuantity;
		mQuantity.addListener(this);
	}
	
	@Override
	public void onDetails() {
		long value = 0;
		UserActionTracking tracker = UserActionTracking.getInstance(getContext());
		tracker.trackEvent("ShowedView",tracker.getSessionId(), "EditPkg", null, value, value);
		// The spinner is opened from code because its own click handling is turned off until it is
		// drawn with editing enabled.
		mPackageSpinner.performClick();
	}

	@Override
	public void writeData(ContentValues data) {
		// Nothing to do
	}
	
	@Override
	public void writeExtraDataForFavorites(long nFavoriteId) {
		// Only the row position carries over, so this relies on the favorite's package rows coming
		// back in the same order as this item's rows.
		if (mSelected > -1) {
			//if we have previously selected something,
			//mark the same package position as selected for the favorite
			Uri newUri = ContentUris.withAppendedId(OpItemPackageListByItem.CONTENT_URI, nFavoriteId);
			Cursor nNewCursor = getContext().getContentResolver().query(newUri, PROJECTION, null, null, null);
			nNewCursor.moveToPosition(mSelected);
			// Retrieve the selected id from the list.
			final int idColumnIndex = nNewCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ROWID);
			final long nNewSelectedId = nNewCursor.getLong(idColumnIndex);
			nNewCursor.close();
			
			ContentValues newValues = new ContentValues();
			newValues.put(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_SELECTED, 0);
			Uri targetUri = ContentUris.withAppendedId(OpItemPackageListByItem.CONTENT_URI, nFavoriteId);
			targetUri = ContentUris.withAppendedId(targetUri, nNewSelectedId);
			getContext().getContentResolver().update(targetUri, newValues, null, null);
				
			newValues = new ContentValues();
			newValues.put(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_SELECTED, 1);
			targetUri = ContentUris.withAppendedId(OpItemPackageListByItem.CONTENT_URI, nFavoriteId);
			targetUri = ContentUris.withAppendedId(targetUri, nNewSelectedId);
			getContext().getContentResolver().update(targetUri, newValues, null, null);			
		}
		
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	
		mPackageSpinner = (Spinner) findViewById(R.id.packagingSpinner);
		// Ensure that the user cannot select from the spinner by clicking
		if (mPackageSpinner != null) {
			// The label's click handler opens the spinner in its place, through onClick and
			// onDetails.
			mPackageSpinner.setClickable(false);
		}
	    TextView tv = (TextView)findViewById(R.id.packaging_label);
	    tv.setOnClickListener(this);
	}
	
	public void setData(long nItemId) {
		mId = nItemId;

		mTargetUri = ContentUris.withAppendedId(OpItemPackageListByItem.CONTENT_URI, mId);
		// managedQuery ties the cursor's lifecycle to the hosting Activity, which is why the
		// cursor is never closed here.
		mPackageCursor = ((Activity)getContext()).managedQuery(mTargetUri, PROJECTION, null, null, null);

		mPackageCursor.moveToFirst();
		
		if (mPackageCursor != null) {
			// This is a one to many relationship, so we should see many items
			// If we do, then we can display the packaging interface
			if ((mPackageCount = mPackageCursor.getCount()) > 0) {
				OpItemPackageListByItem.getIdColumnName();
				final int selectedColumnIndex = mPackageCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_SELECTED);
				final int UOMColumnIndex = mPackageCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UOM);
				final int UnitsColumnIndex = mPackageCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UNITS);
				final int containerColumnIndex = mPackageCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_CONTAINER);
				final int C_UOMColumnIndex = mPackageCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UOM);
				final int C_UnitsColumnIndex = mPackageCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UNITS);
				final int C_containerColumnIndex = mPackageCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_CONTAINER);
				
				mSelected = -1;
				
	    	    ArrayAdapter<String> packageAdapter = new ArrayAdapter<String> (getContext(), R.layout.spinner_item_dark);
	    	    packageAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
				packageAdapter.add("-");
				
				// If several rows carry a nonzero selected flag, the last one wins. For example,
				// with three rows and only row 1 flagged, mSelected becomes 1 and the spinner
				// opens on position 2.
				for (int i = 0; i < mPackageCount; i++) {
					final int isSelected = mPackageCursor.getInt(selectedColumnIndex);
					
					// We must check to see if any of the packaging rows are set
					// to 'selected'
					if (isSelected != 0) {
						mSelected = i;
					}
					
					final String sUnits = mPackageCursor.getString(UnitsColumnIndex);
					final int nUOM = mPackageCursor.getInt(UOMColumnIndex);
					final String sContainer = mPackageCursor.getString(containerColumnIndex);
					
					final String sC_Units = mPackageCursor.getString(C_UnitsColumnIndex);
					final int nC_UOM = mPackageCursor.getInt(C_UOMColumnIndex);
					final String sC_Container = mPackageCursor.getString(C_containerColumnIndex);
					
					String sDisplay = GroceryIQUtils.createPackagingString(sUnits,nUOM,sContainer,sC_Units,nC_UOM,sC_Container);
					packageAdapter.add(sDisplay);
					mPackageCursor.moveToNext();
				}						
								
				mPackageSpinner.setAdapter(packageAdapter);				
				// The +1 skips the placeholder, so mSelected = -1 shows "-".
				mPackageSpinner.setSelection(mSelected + 1);
				
				// The listener is attached after the initial selection, and mSelected already
				// matches it, so any callback for that starting position finds no change and
				// writes nothing.
				mPackageSpinner.setOnItemSelectedListener(this);
			}
		}
	}
	
	/**
	 * Toggles between VISIBLE and GONE and asks the parent to lay out again, because GONE frees
	 * the space. Repeated calls with the same flag do nothing.
	 */
	public void showPackaging(boolean bShow) {
		// Are there any rows in the table?
		// No need to propagate this change unless we're actually changing
		// something
		
		if (mPackageCount > 0 && mShown != bShow) {
			mShown = bShow;
			setVisibility(bShow ? View.VISIBLE : View.GONE);
			ViewParent parent = getParent();
			parent.requestLayout();
		}		
	}
	
	public boolean isPackagingDisplayed() {
		return mShown;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, final View view,
			int pos, long id) {
		// The position is read from the spinner rather than from pos and shifted down by one.
		// Choosing "-" gives -1, which clears the old row without selecting a new one.
		int selected = mPackageSpinner.getSelectedItemPosition() - 1;
		long nOldSelectedId = -1;
				
		// Re-selecting the current entry writes nothing and sends no notification.
		if (selected != mSelected) {
			final int idColumnIndex = mPackageCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ROWID);
			
			// The old row id must be read before the cursor is moved to the new position, because
			// both lookups share mPackageCursor.
			if (mSelected > -1) {
				//if we have previously selected something
				//unselect the previous item
				mPackageCursor.moveToPosition(mSelected);
				// Retrieve the selected id from the list.
				nOldSelectedId = mPackageCursor.getLong(idColumnIndex);
			}
			
		    UserActionTracking tracker = UserActionTracking.getInstance(getContext());

			if (selected > -1) {
				//select the newly selected item
				mPackageCursor.moveToPosition(selected);
				// Retrieve the selected id from the list.
				mSelectedId = mPackageCursor.getLong(idColumnIndex);

				ContentValues newValues = new ContentValues();
				newValues.put(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_SELECTED, 1);
				Uri targetUri = ContentUris.withAppendedId(OpItemPackageListByItem.CONTENT_URI, mId);
				targetUri = ContentUris.withAppendedId(targetUri, mSelectedId);
				// The newly chosen row is flagged before the old one is cleared. For a short
				// moment both rows carry selected = 1.
				getContext().getContentResolver().update(targetUri, newValues, null, null);
				// The tracked label is the text of the chosen spinner view, so that view must be a
				// TextView, as the spinner item layout provides.
				tracker.trackEvent("ItemDetailsSelectedPackage",getItemName(), ((TextView) view).getText().toString());	
			}
				
			if (nOldSelectedId > -1) {
				//unselect the previously selected item
				ContentValues oldValues = new ContentValues();
				oldValues.put(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_SELECTED, 0);
				Uri targetUri = ContentUris.withAppendedId(OpItemPackageListByItem.CONTENT_URI, mId);
				targetUri = ContentUris.withAppendedId(targetUri, nOldSelectedId);
				getContext().getContentResolver().update(targetUri, oldValues, null, null);
				tracker.trackEvent("ItemDetailsClearedPackage");	
			}
			
			// Updated last, so the next call compares against the row just written.
			mSelected = selected;
			
			// Tell host about this!
			notifyHost(3);
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * When pricing info is shown, both controls get (false, false). Otherwise the second flag goes
	 * true on this view when packaging is shown and on the quantity control when packaging is
	 * hidden.
	 */
	public void refreshLayouts() {
		// Only consider packaging visibility when pricing info is not shown
		if (mShowPricingInfo == false) {
			// If packaging is not displayed, the quantity control is
			// placed differently.
			if (mShown) {
				super.setPlace(false,true);
				mQuantity.setPlace(false, false);
			} else {
				super.setPlace(false,false);
				mQuantity.setPlace(false, true);
			}
		} else {
			// Pricing info is being displayed
			super.setPlace(false,false);
			mQuantity.setPlace(false,false);	
		}
	}

	@Override
	public void onQuantityWeightChange(boolean nUsingWeight) {
		// Weight mode hides packaging, and unit mode shows it again.
		showPackaging(!nUsingWeight);
		
		
		refreshLayouts();
	}
	
    public void onClick(View v) {							
		switch (v.getId()) {
		case R.id.packaging_label:	
			// Without edit rights, clicking the label does nothing.
			if (mCanEdit)
				onDetails();
			break;	
		default:
			super.onClick(v);
			break;
		}
    }
    
    protected void onDraw(Canvas canvas) {
    	// Clickability is restored here, on draw, once the inherited edit flag is set.
    	if (mCanEdit)
    		if (mPackageSpinner != null)
    			mPackageSpinner.setClickable(true);
    	super.onDraw(canvas);
    }
	
}
