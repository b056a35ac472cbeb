/*
 * Shows a title-less terms-of-use dialog that cannot be cancelled, and sends clicks from its
 * accept and view-terms buttons to the context that created it.
 */
package com.obletix.GroceryIQ;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class TermsOfUseDialog extends Dialog {
    View.OnClickListener mContext;
    
    public TermsOfUseDialog(Context context) {
        // Passing false as the cancelable flag keeps the back key from dismissing the dialog.
        super(context, false, (DialogInterface.OnCancelListener) null);
        // The context must implement View.OnClickListener, or this cast throws ClassCastException.
        mContext = (View.OnClickListener) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);         
        setContentView(R.layout.terms_of_use_dialog_content);
        
        Button acceptButton = (Button)findViewById(R.id.accept_terms_button);
        acceptButton.setOnClickListener(mContext);
        Button viewTermButton = (Button)findViewById(R.id.view_terms_button);
        viewTermButton.setOnClickListener(mContext);
    }
}
