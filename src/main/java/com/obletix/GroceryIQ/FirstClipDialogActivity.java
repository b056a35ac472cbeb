/*
 * Shows one message dialog as soon as it is created and finishes however the dialog is left. OK
 * and cancel simply finish. The neutral button starts MainTabActivity with
 * "intent.extra.change_tabs" set to 4, which the comment there says selects the my coupons tab,
 * and then finishes. FLAG_ACTIVITY_SINGLE_TOP reuses that activity if it is already at the top of
 * the task instead of stacking a new copy. showDialog relies on onCreateDialog to build the dialog
 * for DIALOG_FIRST_CLIP.
 */
package com.obletix.GroceryIQ;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class FirstClipDialogActivity extends Activity {
	public final static int DIALOG_FIRST_CLIP = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showDialog(DIALOG_FIRST_CLIP);
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_FIRST_CLIP:
            dialog = new AlertDialog.Builder(this)
            	.setMessage(R.string.first_clip_dialog_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				})
                .setNeutralButton(R.string.view_my_coupons, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
			            // Launch main tab activity and set the my coupons tab as the default
			            Intent intent = new Intent(getBaseContext(), MainTabActivity.class);
			            intent.putExtra("intent.extra.change_tabs", 4);
			            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			            startActivity(intent);
			            finish();
					}
                })
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
            			finish();
					}
				})
                .create();
            break;
        default:
            // Any other id gives no dialog.
            dialog = null;
            break;
        }
        return dialog;
    }
}
