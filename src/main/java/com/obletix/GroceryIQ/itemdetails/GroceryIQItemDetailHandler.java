/*
 * Provides the shared base for one row of an item's detail screen. The row is a RelativeLayout
 * that binds to an item Uri and a cursor, draws its own bordered background and saves edits back
 * through the content resolver. Subclasses read the cursor in refreshData, fill ContentValues in
 * writeData and open their editor from onDetails. setData stores the Uri and cursor and refreshes
 * at once. With refresh enabled it also registers an observer whose onChanged rewinds the cursor
 * and refreshes again; that registration is dropped on detach and restored on reattach.
 */
package com.obletix.GroceryIQ.itemdetails;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.R;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.ListItemsTableDef;

public abstract class GroceryIQItemDetailHandler extends RelativeLayout implements android.view.View.OnClickListener {

	private static final float ROUNDRECT_RADIUS = 12f;
	/**
	 * Shared by every instance. The value -1 marks it as not yet loaded, so getDetailLableWidth
	 * reads the dimension resource once and then returns the cached value.
	 */
	private static float mDetailLabelWidth = -1f;
    protected Cursor mCursor;
    protected Dialog mEditDialog;
    private GrocerIQItemDataHandlerDataObserver mObserver = null;
    /**
     * Records which cursor the observer is registered with, so unregistering reaches that cursor
     * even after mCursor has been replaced by a later setData.
     */
    private Cursor mObservedCursor = null;
	protected DataChangeListener mDataChangeListener = null;
	protected ImageView mDetailsButton = null;
	protected boolean mCanEdit = true;
	protected Uri mItemUri = null;
	/**
	 * Set through setPlace; onDraw uses mTop and mBottom to pick a rounded top, a rounded bottom,
	 * both, or a plain middle section.
	 */
	protected boolean mBottom = false;
	protected boolean mTop = false;
	private final Paint mBoundaryPaint = new Paint();
	private final Paint mFillPaint = new Paint();
	private final RectF mBoundaryRect = new RectF(0f,0f,0f,0f);
	protected boolean mDialogVisible = false;
    
    class GrocerIQItemDataHandlerDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // Moves to the first row before refreshData, because subclasses read columns straight
            // from the cursor's current position.
            mCursor.moveToFirst();
            refreshData();
        }
    }
    
	public GroceryIQItemDetailHandler(final Context context) {
		super(context);
	}

	public GroceryIQItemDetailHandler(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);

	}

	public GroceryIQItemDetailHandler(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	protected float getDetailLableWidth() {
		if (mDetailLabelWidth < 0f) {
			mDetailLabelWidth = getContext().getResources().getDimension(
					R.dimen.label_column_width);
		}
		return mDetailLabelWidth;
	}

	/**
	 * The first flag marks the top row and the second the bottom row; a single-row group passes
	 * true for both.
	 */
	public void setPlace(boolean mFirst, boolean mLast) {
		mBottom = mLast;
		mTop = mFirst;
	}

	public void refreshData() {
	}

	/**
	 * Stores the Uri and cursor and refreshes at once, so the cursor must already sit on the
	 * item's row.
	 */
	public final void setData(Uri itemUri, Cursor cursor) {
		// save the cursor
		mItemUri = itemUri;
		mCursor = cursor;

		refreshData();

	}

	public final void setData(Uri itemUri, Cursor cursor, boolean doRefresh) {
		// save the cursor
		setData(itemUri, cursor);
		// Any earlier registration is dropped, so only the cursor bound by the latest call with
		// refresh enabled is observed.
		unregisterObserver();
		// Cleared only after unregisterObserver runs, since that method needs the old observer to
		// unregister it.
		mObserver = null;
		if(doRefresh) {
		    mObserver = new GrocerIQItemDataHandlerDataObserver(); 
		    mObservedCursor = mCursor;
		    mCursor.registerDataSetObserver(mObserver); 
		}

	}

	private void unregisterObserver() {
		if (mObservedCursor != null && mObserver != null) {
			mObservedCursor.unregisterDataSetObserver(mObserver);
		}
		mObservedCursor = null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The observer survives a detach but mObservedCursor is cleared, so on reattach
		// registration is restored on the current cursor.
		if (mObserver != null && mObservedCursor == null && mCursor != null) {
			mObservedCursor = mCursor;
			mCursor.registerDataSetObserver(mObserver);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		unregisterObserver();
		super.onDetachedFromWindow();
	}

	/**
	 * Needs an Activity context and the Uri from setData. The update passes no selection, so it
	 * targets the item Uri alone.
	 */
	public void finalizeData() {
		// save the data back to the DB
		Activity context = (Activity) getContext();
		ContentValues cv = new ContentValues();
		writeData(cv);
		context.getContentResolver().update(mItemUri, cv, null, null);

	}

	public void setDataChangeListener(DataChangeListener dcl) {
		mDataChangeListener = dcl;
	}

	public interface DataChangeListener {
		public void dataChanged(View v, int ID);
	}

	/**
	 * Passes this view and the given ID to the listener; does nothing when no listener is set.
	 */
	protected void notifyHost(int ID) {
		if (mDataChangeListener != null) {
			mDataChangeListener.dataChanged(this, ID);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mDetailsButton = (ImageView) findViewById(R.id.details_button);
		if (mDetailsButton != null || !mCanEdit) {
			mDetailsButton.setOnClickListener(this);
			mDetailsButton.setVisibility(View.GONE);
		}
		int bColor = getContext().getResources().getColor(
				R.color.detail_handler_border);
		int fColor = getContext().getResources().getColor(
				R.color.detail_handler_fill);
		mBoundaryPaint.setStyle(Paint.Style.STROKE);
		mBoundaryPaint.setColor(bColor);
		mBoundaryPaint.setStrokeWidth(2);
		int flags = mBoundaryPaint.getFlags();
		// Adds anti-aliasing to the existing flags so the rounded border edges draw smoothly.
		flags = flags | Paint.ANTI_ALIAS_FLAG;
		mBoundaryPaint.setFlags(flags);

		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setColor(fColor);
	}

	public abstract void onDetails();

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.details_button) {
			onDetails();
		}
	}

	public void writeDataForFavorites(ContentValues values) {
		writeData(values);
	}

	public abstract void writeData(ContentValues values);

	/**
	 * Hook for subclasses that store more data with a favorite; the default does nothing.
	 */
	public void writeExtraDataForFavorites(long favID) {

	}

	protected String getItemName() {
		// Returns the brand when it is non-empty, otherwise the plain name, from the first row the
		// item Uri yields.
		Cursor c = getContext().getContentResolver().query(mItemUri,
				new String[] { ListItemsTableDef.QUALIFIED_BRAND,
						ListItemsTableDef.QUALIFIED_NAME }, null, null, null);
		String ret;
		c.moveToFirst();
		if (TextUtils.isEmpty(c.getString(0))) {
			ret = c.getString(1);
		} else {
			ret = c.getString(0);
		}
		c.close();
		return ret;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCanEdit && mDetailsButton != null) {
			mDetailsButton.setVisibility(View.VISIBLE);
		}
		float height = getHeight();
		mBoundaryRect.right = getWidth() - 1;
		mBoundaryRect.left = 1f;

		if (mTop) {
			mBoundaryRect.top = 1f;
			if (mBottom) {
				mBoundaryRect.bottom = height - 1f;
			} else {
				// Pushes the bottom edge one radius below the view so the lower rounded corners
				// are clipped. With a height of 50 the rect spans 1 to 62, leaving square lower
				// corners that meet the next row.
				mBoundaryRect.bottom = height + ROUNDRECT_RADIUS;
			}

			canvas.drawRoundRect(mBoundaryRect, ROUNDRECT_RADIUS, ROUNDRECT_RADIUS,
					mFillPaint);
			canvas.drawRoundRect(mBoundaryRect, ROUNDRECT_RADIUS, ROUNDRECT_RADIUS,
					mBoundaryPaint);
		} else if (mBottom) {
			mBoundaryRect.bottom = height - 1f;
			// The mirror case: the top edge starts one radius above the view, hiding the upper
			// corners. The line at y=1 then draws the top border that the clipped rect does not
			// show.
			mBoundaryRect.top = -ROUNDRECT_RADIUS;
			canvas.drawRoundRect(mBoundaryRect, ROUNDRECT_RADIUS, ROUNDRECT_RADIUS,
					mFillPaint);
			canvas.drawRoundRect(mBoundaryRect, ROUNDRECT_RADIUS, ROUNDRECT_RADIUS,
					mBoundaryPaint);
			canvas.drawLine(mBoundaryRect.left, 1f, mBoundaryRect.right, 1f,
					mBoundaryPaint);
		} else {
			// A middle row draws a plain rect whose bottom edge sits just past the view, so only
			// its top and side borders show.
			mBoundaryRect.bottom = height + 1f;
			mBoundaryRect.top = 1f;
			canvas.drawRect(mBoundaryRect, mFillPaint);
			canvas.drawRect(mBoundaryRect, mBoundaryPaint);
		}

		super.onDraw(canvas);
	}
	
	/**
	 * Returns true only when an edit dialog was open. In that case it hides the keyboard,
	 * dismisses the dialog and clears the reference.
	 */
	public boolean dismissDialog() {
		boolean ret = false;

		if (mEditDialog != null) {
			GroceryIQUtils.hideKeyboard(mEditDialog.getCurrentFocus());
			mEditDialog.dismiss();
			mEditDialog = null;
			ret = true;
		}

		return(ret);
	}




}
