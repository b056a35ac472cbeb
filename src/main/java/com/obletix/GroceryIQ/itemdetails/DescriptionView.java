/*
 * Shows an item's description as a clickable text line and edits it in a dialog managed by the
 * hosting ItemDetailActivity. A click on the text while the view is editable calls showDetails.
 * showDetails builds the dialog content, passes it and this view (as the button listener) to the
 * activity through static fields, and asks the activity to show the dialog. The positive button
 * stores the trimmed text through the DescriptionHandler. Every button then calls dismissDialog,
 * which hides the keyboard and removes the dialog, so the next open builds it again.
 */
package com.obletix.GroceryIQ.itemdetails;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.R;
import com.obletix.mobile.tracking.UserActionTracking;

public class DescriptionView extends DetailView implements DialogInterface.OnClickListener {
    
    private DescriptionHandler mItemDetailHandler;
    private TextView mDescription;
    /**
     * Replaced on every showDetails call, so it always refers to the dialog that is open now.
     */
    private EditText mDescriptionEditItem; // Edit text used in dialog box
    
    public DescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        mDescription = (TextView) findViewById(R.id.description);
        // This view is the listener, so clicks on the text arrive in onClick(View) below.
        mDescription.setOnClickListener(this);
    }
    
    public void setItemHandler(DetailHandler detailHandler) {
        mItemDetailHandler = (DescriptionHandler) detailHandler;
    }
    
    public DetailHandler getItemHandler() {
        return mItemDetailHandler;
    }

    @Override
    public void showDetails() {
        LayoutInflater factory = mParent.getLayoutInflater();
        // The dialog content view and its listener go through static fields of ItemDetailActivity,
        // so they must be set before showDialog(ItemDetailActivity.DIALOG_DETAIL_DESCRIPTION).
        ItemDetailActivity.mTextDialogView = factory.inflate(R.layout.text_dialog_content, null);
        mDescriptionEditItem = (EditText) ItemDetailActivity.mTextDialogView.
                findViewById(R.id.edit_text_view);
        mDescriptionEditItem.setText(mItemDetailHandler.getDescription());
        // Puts the cursor after the last character; for a 12-character description the selection
        // index is 12.
        mDescriptionEditItem.setSelection(mDescriptionEditItem.getText().length());
        mDescriptionEditItem.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        ItemDetailActivity.mOnClickListener = this;  

        UserActionTracking tracker = UserActionTracking.getInstance(getContext());
        tracker.trackEvent("ShowedView",
                tracker.getSessionId(), "ItemDesc",
                null, 0L, Long.valueOf(0L));
        
        // This view tracks its dialog with this flag rather than with mEditDialog, because the
        // activity creates and holds the Dialog object.
        mDialogVisible = true;
        mParent.showDialog(ItemDetailActivity.DIALOG_DETAIL_DESCRIPTION);
    }
    
    @Override
    public void bindView() {
        mDescription.setText(mItemDetailHandler.getDescription());
    }
    
    /**
     * Called when a button is clicked
     */
    public void onClick(DialogInterface dialog, int buttonId) {
        if (buttonId == DialogInterface.BUTTON_POSITIVE) {
            String text = mDescriptionEditItem.getText().toString();
            // The trimmed text goes to the handler, which saves and notifies only if it differs
            // from the current description.
            mItemDetailHandler.setDescription(text.trim());
        }
        // Runs for every button, so both confirm and cancel close the dialog.
        dismissDialog();
    }
    
    /**
     * Dismisses the dialog opened when the text field is clicked
     * 
     * @return Whether the function dismissed the dialog
     */
    public boolean dismissDialog() {
        boolean    dismissed = false;
        // The flag makes a second call do nothing and return false.
        if (mDialogVisible) {
            // HIDE THE KEYBOARD
            GroceryIQUtils.hideKeyboard(ItemDetailActivity.mTextDialogView.findFocus());
            // removeDialog drops the activity's managed copy of the dialog, so the next
            // showDetails supplies fresh content.
            mParent.removeDialog(ItemDetailActivity.DIALOG_DETAIL_DESCRIPTION);
            mDialogVisible = false;
            dismissed = true;
        }
        return dismissed;
    }

    
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.description:
         
            // Clicks are ignored while the view is read-only; setEditable also turns off the
            // text's clickability.
            if (isEditable()) {
                showDetails();
            }
            break;
            
        default:
            // Other ids go to the base class handler, which does nothing.
            super.onClick(view);
        }
    }
    
    public CharSequence getText() {
        return mDescription.getText();
    }
    
    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        mDescription.setClickable(editable);
    }

}
