package com.obletix.GroceryIQ.itemdetails;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.R;
import com.obletix.mobile.tracking.UserActionTracking;

/**
 * Name, description and image panel of the item detail screen. Tapping the name or the panel opens
 * the edit name dialog (id 102).
 */
public class ProductView extends DetailView implements DialogInterface.OnClickListener
{
    //views
    private EditText mItemNameDialogItem;
    private TextView mItemName;
    private TextView mDescription;
    private ImageView mProductImage;

    //other data
    private ProductHandler mItemHandler;

    public ProductView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /* (non-Javadoc)
     * @see com.obletix.GroceryIQ.itemdetails.DetailView#bindView()
     */
    @Override
    public void bindView()
    {
        mItemName.setText(mItemHandler.getProductName());
        String description = mItemHandler.getProductDescription();
        mDescription.setText(description);
        // A null or empty description hides the line instead of leaving an empty gap.
        if (TextUtils.isEmpty(description)) {
            mDescription.setVisibility(View.GONE);
        } else {
            mDescription.setVisibility(View.VISIBLE);
        }

        Bitmap productImage = mItemHandler.getProductImage();
        if (productImage != null) {
            mProductImage.setVisibility(View.VISIBLE);
            mProductImage.setImageBitmap(productImage);
        } else {
            // Without a bitmap the image view is hidden, not left blank.
            mProductImage.setVisibility(View.GONE);
        }
    }//END bindView

    /* (non-Javadoc)
     * @see com.obletix.GroceryIQ.itemdetails.DetailView#getItemHandler()
     */
    @Override
    public DetailHandler getItemHandler()
    {
        return mItemHandler;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The detail_main lookup can match this view itself. Its click listener is only attached
        // if the view is editable at inflation; later calls to setEditable change only the name's
        // clickability.
        ProductView layout = (ProductView) findViewById(R.id.detail_main);
        if (isEditable()) {
            layout.setOnClickListener(this);
        }
        layout.setClickable(isEditable());
        mItemName = (TextView) findViewById(R.id.item_name);
        // The name always gets the listener. Whether taps reach it is set by setEditable and
        // onDraw.
        mItemName.setOnClickListener(this);
        mDescription = (TextView) findViewById(R.id.item_description);
        mProductImage = (ImageView) findViewById(R.id.item_image);
    }

    /* (non-Javadoc)
     * @see com.obletix.GroceryIQ.itemdetails.DetailView#setEditable(boolean)
     */
    @Override
    public void setEditable(boolean isEditable)
    {
        //pass on value
        super.setEditable(isEditable);

        //configure view
        mItemName.setClickable(isEditable);
    }

    /* (non-Javadoc)
     * @see com.obletix.GroceryIQ.itemdetails.DetailView#showDetails()
     */
    @Override
    public void showDetails()
    {
        //inflate the dialog view
        ItemDetailActivity.mTextDialogView = mParent.getLayoutInflater().inflate(R.layout.text_dialog_content,
                                                                                 null);

        //pull out the edit text for the dialog and populate it
        mItemNameDialogItem = (EditText) ItemDetailActivity.mTextDialogView.findViewById(R.id.edit_text_view);
        // The current name is prefilled trimmed, with the cursor placed after it.
        mItemNameDialogItem.setText(mItemName.getText().toString().trim());
        mItemNameDialogItem.setSelection(mItemNameDialogItem.getText().length()); //set the cursor at the end of the text
        // A raw input type changes the keyboard to capitalise sentences without replacing the
        // field's key listener.
        mItemNameDialogItem.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        //TRACKING
        UserActionTracking tracker = UserActionTracking.getInstance(getContext());
        tracker.trackEvent(
                "ShowedView",
                tracker.getSessionId(),
                "ItemName",
                null,
                0L,
                Long.valueOf(0L));

        //there's a dialog open that we need to handle
        ItemDetailActivity.mOnClickListener = this;

        //set the dialog showing flag
        mDialogVisible = true;

        //show the edit name dialog
        mParent.showDialog(ItemDetailActivity.DIALOG_DETAIL_MAIN);
    }//END showDetails

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    public void onClick(DialogInterface dialog, int which)
    {
        //make sure the positive button is pressed
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            //pull out and verify text
            String newName = mItemNameDialogItem.getText().toString().trim();
            // A blank or whitespace-only name is ignored, and the old name is kept.
            if (newName.length() > 0)
            {
                //set the new name on the data handler
                mItemHandler.setProductName(newName);

                //finalize the data stored in the handler so that it can be shown to the user
                mItemHandler.finalizeData();

                //notify the handler that the name has changed
                mItemHandler.notifyHost(4);
            }
        }

        // The dialog is dismissed for every button, whether or not the name changed.
        dismissDialog();
    }//END onClick

    /**
     * Returns true only when the edit name dialog was open. Id 102 must match showDetails.
     */
    public boolean dismissDialog()
    {
        boolean dismissed = false;

        if (mDialogVisible)
        {
            //hide the keyboard
            GroceryIQUtils.hideKeyboard(ItemDetailActivity.mTextDialogView.findFocus());

            //dismiss the edit name dialog
            mParent.removeDialog(ItemDetailActivity.DIALOG_DETAIL_MAIN);

            //clear the flag
            mDialogVisible = false;
            dismissed = true;
        }

        return dismissed;
    }//END dismissDialog

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View view)
    {
        //what view was clicked?
        switch (view.getId())
        {
            // The name and the whole panel both open the same editor.
            case R.id.item_name:
            case R.id.detail_main:
                //use our implementation
                showDetails();
                break;

            default:
                //pass it up
                super.onClick(view);
                break;
        }
    }//END onClick

    /* (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // While editable, the name is made clickable again on every draw. The null check covers a
        // draw before onFinishInflate.
        if(isEditable() && (mItemName != null))
        {
            mItemName.setClickable(true);
        }

        //pass it on
        super.onDraw(canvas);

    }//END onDraw

    /* (non-Javadoc)
     * @see com.obletix.GroceryIQ.itemdetails.DetailView#setItemHandler(com.obletix.GroceryIQ.itemdetails.DetailHandler)
     */
    @Override
    public void setItemHandler(DetailHandler handler)
    {
        //cast and store the handler as a ProductHandler
        mItemHandler = (ProductHandler) handler;
    }
}
