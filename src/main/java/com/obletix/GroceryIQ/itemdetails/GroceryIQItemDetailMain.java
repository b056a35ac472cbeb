/*
 * Shows the item's display title and subtitle as a detail row and lets the user rename the item in
 * a text dialog. refreshData copies the title and subtitle from the cursor into the views. A tap
 * on the row, the name or the details button calls onDetails, which prepares the dialog content
 * and asks the activity for managed dialog 102. The positive button saves a non-blank trimmed name
 * through finalizeData, and dismissDialog removes the dialog and hides the keyboard.
 */
package com.obletix.GroceryIQ.itemdetails;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.R;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.ListItemsTableDef;

public class GroceryIQItemDetailMain extends GroceryIQItemDetailHandler implements DialogInterface.OnClickListener
{
	/**
	 * Hides the base class field of the same name. onFinishInflate here sets this copy, while the
	 * base class's onFinishInflate and onDraw use their own.
	 */
	private ImageView mDetailsButton;
	private String mDisplayTitle;
	private String mDisplaySubtitle;
	private TextView mItemName;
	private LinearLayout mMainLayout;
	EditText mItemNameDialogItem = null;
	private TextView mDescription;

    public GroceryIQItemDetailMain(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public GroceryIQItemDetailMain(Context context) {
        super(context);
    }
	
	private void setItemName(String name) {
		mItemName.setText(name);
	}
    
    private void setDescriptionText(String value) {
        // A null or empty subtitle hides the description view instead of showing a blank line.
        if (TextUtils.isEmpty(value)) {
            mDescription.setVisibility(View.GONE);
        } else {
            mDescription.setVisibility(View.VISIBLE);
            mDescription.setText(value);
        }
    }

    @Override
	public void refreshData() {
		super.refreshData();

		mDisplayTitle = mCursor.getString(mCursor
				.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_DISPLAYTITLE));
		mDisplaySubtitle = mCursor
				.getString(mCursor
						.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE));
		mCursor.getLong(mCursor.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_ROWID));
		setItemName(mDisplayTitle);
        setDescriptionText(mDisplaySubtitle);
        // Button visibility follows mCanEdit on each refresh, the same way onFinishInflate sets
        // it.
        if (mCanEdit) {
            mDetailsButton.setVisibility(View.GONE);
        } else {
            mDetailsButton.setVisibility(View.VISIBLE);
        }
		requestLayout();
	}

    @Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mMainLayout = (LinearLayout)findViewById(R.id.item_layout);
		mMainLayout.setOnClickListener(this);
		mItemName = (TextView) findViewById(R.id.item_name);
		mItemName.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so this call must come after it. It keeps the
        // name from taking taps until onDraw enables it for an editable row.
        mItemName.setClickable(false);

		mDetailsButton = (ImageView) findViewById(R.id.details_button);
        mDescription = (TextView)findViewById(R.id.item_description);
        if (mCanEdit) {
            mDetailsButton.setVisibility(View.GONE);
        } else {
            mDetailsButton.setVisibility(View.VISIBLE);
        }
	}

	public void onDetails() {

		Activity activity = (Activity) getContext();
		// The dialog view and this listener go into static fields of GroceryIQCartItem before
		// showDialog, so they must be set first and are overwritten by whichever row opened a
		// dialog last.
		GroceryIQCartItem.mTextDialogView = activity.getLayoutInflater().inflate(
				R.layout.text_dialog_content, null);
		mItemNameDialogItem = (EditText) GroceryIQCartItem.mTextDialogView
				.findViewById(R.id.edit_text_view);
		mItemNameDialogItem.setText(mItemName.getText().toString().trim());
		// Capitalises each word while the user edits the name.
		mItemNameDialogItem.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		UserActionTracking ut = UserActionTracking.getInstance(getContext());
		ut.trackEvent("ShowedView", ut.getSessionId(), "ItemName", null, Long.valueOf(0), Long.valueOf(0));
        GroceryIQCartItem.mOnClickListener = this;
        mDialogVisible = true;
		activity.showDialog(102);

	}
    
    @Override
	public void writeData(ContentValues cv) {
		// Writes the trimmed name into both the display title and the brand columns.
		cv.put(ListItemsTableDef.QUALIFIED_DISPLAYTITLE, mItemName.getText()
				.toString().trim());
		cv.put(ListItemsTableDef.QUALIFIED_BRAND, mItemName.getText()
				.toString().trim());
	}

	@Override
	public void writeDataForFavorites(ContentValues cv) {
		cv.put(ListItemsTableDef.QUALIFIED_DISPLAYTITLE, mItemName.getText()
				.toString().trim());
		cv.put(ListItemsTableDef.QUALIFIED_BRAND, mItemName.getText()
				.toString().trim());
		cv.put(ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE, mDescription.getText()
				.toString().trim());
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			String input = mItemNameDialogItem.getText().toString().trim();
			// Blank input leaves the name unchanged. For example, input "  Milk " is trimmed to
			// "Milk", shown and saved, while "   " saves nothing.
			if (input.length() > 0) {
				mItemName.setText(input);
				finalizeData();
			}
		}
		// Runs for every button, so the dialog closes whether or not anything was saved.
		dismissDialog();
		
	}
	
    @Override
	public boolean dismissDialog() {
		boolean ret = false;
        
		// Uses mDialogVisible rather than mEditDialog, because this row shows an activity-managed
		// dialog; removeDialog(102) discards it, so the next onDetails builds fresh content.
		if (mDialogVisible) {
			Activity activity = (Activity) getContext();
			GroceryIQUtils.hideKeyboard(GroceryIQCartItem.mTextDialogView.findFocus());
			activity.removeDialog(102);
			
            mDialogVisible = false;
			ret = true;
		}

		return (ret);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		// A row that cannot be edited passes every tap to the base class, which handles only the
		// details button.
		if (!mCanEdit) {
			super.onClick(v);
		} else {
			switch (id) {
	
			case R.id.item_layout:
			case R.id.details_button:
			case R.id.item_name:
				onDetails();
				break;
			default:
				super.onClick(v);
				break;
	
			}
		}
	}
    
    @Override
	protected void onDraw(Canvas canvas) {
        // Name taps are enabled only once drawing starts and only for editable rows.
        if (mCanEdit && mItemName != null) {
            mItemName.setClickable(true);
        }
	    super.onDraw(canvas);
	}
    
}
