package com.obletix.GroceryIQ;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Extended dialog that displays Terms of Use information to the user.  This dialog
 * cannot be cancelled normally; the back key dismisses it.
 */
public class GroceryIQTermsOfUseDialog extends Dialog
{
	View.OnClickListener mContext;
	
	/**
	 * The context must implement View.OnClickListener, or the cast below throws
	 * ClassCastException.
	 */
	public GroceryIQTermsOfUseDialog( Context context ) {
		// Call the base class constructor
		super( context );
		
		// Grab the context
		mContext = (View.OnClickListener)context;
	}

	/**
	 * requestWindowFeature has to be called before setContentView.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Strip the title from the dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflate the layout
        setContentView(R.layout.terms_of_use_dialog_content);

        // Prevent the dialog from cancelling normally
        setCancelable(false);

        // Route the accept, decline and view-terms buttons to the owning context
        Button acceptButton = (Button)findViewById(R.id.accept_terms_button);
        // All three buttons share one listener, which has to tell them apart by view id.
        acceptButton.setOnClickListener(mContext);

        Button declineButton = (Button)findViewById(R.id.decline_terms_button);
        declineButton.setOnClickListener(mContext);

        Button viewTermButton = (Button)findViewById(R.id.view_terms_button);
        viewTermButton.setOnClickListener(mContext);
	}

    @Override
    public void onBackPressed() {
        // Because the dialog is not cancelable, back is handled here; dismiss() does not call an
        // OnCancelListener.
        dismiss();
	}
}
