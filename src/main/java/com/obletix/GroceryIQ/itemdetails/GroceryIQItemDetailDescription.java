/*
 * Shows an item's free-text description and edits it through a dialog. refreshData copies the
 * description from the item cursor into the TextView and keeps a trimmed copy as the last saved
 * value. onDetails stores the inflated dialog content and this listener in static fields of
 * GroceryIQCartItem, then asks the activity to show dialog 101. The positive button copies the
 * trimmed text back, finalizes and notifies the host; dismissDialog then removes the dialog.
 * writeData always puts the trimmed text into the values but logs an analytics event only when it
 * differs from the last saved value.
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
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

public class GroceryIQItemDetailDescription extends GroceryIQItemDetailHandler implements DialogInterface.OnClickListener
{
	private TextView   mDescription;
	private EditText   mDescriptionEditItem;
	/**
	 * Trimmed description as last read or written, with null stored as "", so the comparison in
	 * writeData never meets null.
	 */
	private String     mPreviousDescription;

    public GroceryIQItemDetailDescription(Context context) {
        super(context);
    }

    public GroceryIQItemDetailDescription(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroceryIQItemDetailDescription(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	public CharSequence getText() { return mDescription.getText(); }

    @Override
    public void refreshData()
    {
        super.refreshData();

        int columnIndex = mCursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DESCRIPTION);
        String newDesc = mCursor.getString(columnIndex);
        mDescription.setText(newDesc);
        mPreviousDescription = (newDesc == null) ? "" : newDesc.trim();
    }
    
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        mDescription = (TextView) findViewById(R.id.description);
        mDescription.setOnClickListener(this);
        // Not clickable until onDraw sees mCanEdit; taps on both the label and the text go to
        // onClick.
        mDescription.setClickable(false);
        
        TextView label = (TextView) this.findViewById(R.id.item_label);
        label.setOnClickListener(this);
    }

    @Override
    public void onDetails() {
        Activity parent = (Activity) getContext();
        // Held in a static field of GroceryIQCartItem; dismissDialog reads the view back from the
        // same field to hide the keyboard.
        GroceryIQCartItem.mTextDialogView = parent.getLayoutInflater().inflate(R.layout.text_dialog_content, null);
        mDescriptionEditItem = (EditText) GroceryIQCartItem.mTextDialogView.findViewById(R.id.edit_text_view);
        mDescriptionEditItem.setText(mDescription.getText().toString().trim());
        mDescriptionEditItem.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        
        UserActionTracking analytics = UserActionTracking.getInstance(getContext());
        analytics.trackEvent("ShowedView", analytics.getSessionId(), "ItemDesc", null, 0L, 0L);

        GroceryIQCartItem.mOnClickListener = this;
        // Guards dismissDialog so dialog 101 is removed only once per show.
        mDialogVisible = true;
        parent.showDialog( 101 );
    }

    
    @Override
    public void writeData( ContentValues values )
    {
        String desc = mDescription.getText().toString().trim();
        values.put( GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DESCRIPTION, desc );
        
        // Only a change from the last saved value is tracked: "milk" to "" logs cleared, and
        // "milk" to "oat milk" logs edited. The baseline is then updated so repeated writes do not
        // log again.
        if (!desc.equals(mPreviousDescription))
        {
            UserActionTracking analytics = UserActionTracking.getInstance(getContext());
            if( TextUtils.isEmpty( mDescription.getText() ) ) {
                analytics.trackEvent( "ItemDetailsDescCleared" );
            }
            else {
                analytics.trackEvent( "ItemDetailsDescEdited" );
            }
            mPreviousDescription = desc;
        }
    }    
    
    @Override
    public void onClick( DialogInterface dialog, int which ) {
        // Any other button dismisses the dialog without changing the text.
        if( which == DialogInterface.BUTTON_POSITIVE ) {
            mDescription.setText( mDescriptionEditItem.getText().toString().trim() );
            finalizeData();
            notifyHost( 2 );
        }
        dismissDialog();
    }
    
    
    @Override
    public boolean dismissDialog() {
        boolean result = false;
        if( mDialogVisible ) {
            Activity parent = (Activity) getContext();
            GroceryIQUtils.hideKeyboard( GroceryIQCartItem.mTextDialogView.findFocus() );
            // removeDialog discards the activity's managed dialog, so the next show builds it with
            // fresh content.
            parent.removeDialog( 101 );
            mDialogVisible = false;
            result = true;
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_label:
            case R.id.description:
                // Taps on the label or text open the editor only when editable; a non-editable tap
                // here is dropped rather than passed to the base class.
                if (mCanEdit) {
                    onDetails();
                }
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCanEdit && (mDescription != null)) {
            mDescription.setClickable(true);
        }
        super.onDraw(canvas);
    }
}
