/*
 * Shows the item's free-text note as a detail row and lets the user edit it in a text dialog.
 * refreshData loads the note from the cursor into the view and remembers it as the last known
 * value. A tap on the note or its label opens managed dialog 103 when the row is editable. The
 * positive button copies the trimmed text back and saves it with finalizeData. writeData compares
 * the new note with the remembered one to record an edit or clear event only when it changed.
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
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.R;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.ListItemsTableDef;

public class GroceryIQItemDetailNote extends GroceryIQItemDetailHandler implements DialogInterface.OnClickListener
{
	EditText mNoteDialogItem = null;
	private TextView mNote;
    private String mPreviousNote;
    
    public GroceryIQItemDetailNote(final Context context) {
		super(context);
	}

	public GroceryIQItemDetailNote(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);

	}

	public GroceryIQItemDetailNote(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void refreshData() {
		super.refreshData();

		//get item from db
		String value = mCursor.getString(mCursor
				.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_NOTE));
		mNote.setText(value);
        // Baseline for writeData's change check, so a refresh followed by a save with no edits
        // records no event.
        mPreviousNote = value;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mNote =(TextView)findViewById(R.id.note);
		mNote.setOnClickListener(this);
        // setOnClickListener makes the view clickable; turning it off afterwards blocks taps until
        // onDraw enables them for an editable row.
        mNote.setClickable(false);
		TextView w = (TextView)findViewById(R.id.note_label);
		w.setOnClickListener(this);
	}

	@Override
	public void onDetails() {

		Activity activity = (Activity) getContext();
		GroceryIQCartItem.mTextDialogView = activity.getLayoutInflater().inflate(
				R.layout.text_dialog_content, null);
		mNoteDialogItem = (EditText) GroceryIQCartItem.mTextDialogView
				.findViewById(R.id.edit_text_view);
		mNoteDialogItem.setText(mNote.getText().toString().trim());
		// Capitalises the start of each sentence while the user edits the note.
		mNoteDialogItem.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		UserActionTracking ut = UserActionTracking.getInstance(getContext());
		ut.trackEvent("ShowedView", ut.getSessionId(), "ItemNote", null, Long
				.valueOf(0), Long.valueOf(0));
        GroceryIQCartItem.mOnClickListener = this;
        mDialogVisible = true;
		activity.showDialog(103);

	}

	@Override
	public void writeData(ContentValues cv) {
		String note = mNote.getText().toString().trim();
		cv.put(ListItemsTableDef.QUALIFIED_NOTE, note);
        // Record user actions for editing/clearing this note; only send events if the value has changed.
        if (mPreviousNote == null) {
            // A null note counts as empty, so saving a note that is still empty sends no event.
            mPreviousNote = "";
        }
        if (!note.equals(mPreviousNote)) {
            UserActionTracking ut = UserActionTracking.getInstance(getContext());
            // Empty text after the edit counts as clearing. For example, "buy two" followed by ""
            // records a cleared event, and "buy two" followed by "buy three" records an edited
            // event.
            ut.trackEvent(TextUtils.isEmpty(mNote.getText()) ?
                                                "ItemDetailsNoteCleared" : "ItemDetailsNoteEdited");
            mPreviousNote = note;
        }
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Unlike the name editor, an empty entry is saved here, which clears the stored note.
			mNote.setText(mNoteDialogItem.getText().toString().trim());
			finalizeData();
		}
		dismissDialog();
		
	}
	
	public boolean dismissDialog() {
		boolean ret = false;
		if (mDialogVisible) {
			Activity activity = (Activity) getContext();
			GroceryIQUtils.hideKeyboard(GroceryIQCartItem.mTextDialogView.findFocus());
			// removeDialog discards the managed dialog so the next onDetails builds fresh content
			// from the current note.
			activity.removeDialog(103);
			ret = true;
            mDialogVisible = false;
		}

		return (ret);
	}

	@Override
	public void writeDataForFavorites(ContentValues cv) {
		writeData(cv);
	}

    public void onClick(View v)
    {
        int id = v.getId();
        
        switch (id)
        {
        case R.id.note_label:
        case R.id.note:
            // Taps on the note or its label are ignored when the row cannot be edited; other views
            // go to the base class.
            if (mCanEdit) {
                onDetails();
            }
            break;
        
        default:
            super.onClick(v);
        }
    }

    @Override
	protected void onDraw(Canvas canvas) {
        if (mCanEdit && mNote != null) {
            mNote.setClickable(true);
        }
        super.onDraw(canvas);
	}
}
