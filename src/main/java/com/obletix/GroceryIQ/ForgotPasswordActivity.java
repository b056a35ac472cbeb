/*
 * Lets a user ask the server to email their password for an address typed into one field. A button
 * click or a keyboard action calls sendForgotPasswordRequest, which checks the address locally and
 * then starts ForgotPassThread to send a ForgotPasswordMessage off the UI thread. The thread posts
 * its outcome to ForgotPasswordHandler, which runs on the main thread and shows a confirmation
 * dialog, an address-error dialog or a no-network toast. Network-interrupted messages show a
 * non-cancelable progress dialog, and the matching complete message dismisses it, using
 * mResetDialog to know whether it is up.
 */
package com.obletix.GroceryIQ;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obletix.GroceryIQ.app.ActionBarBaseNetworkActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.webservices.ForgotPasswordMessage;
import com.obletix.mobile.networking.NetworkActivityHelper;
import com.obletix.mobile.networking.NetworkHandler;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.util.AppInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;

//! Forgot Password Screen Activity class for the GroceryIQ app
public class ForgotPasswordActivity extends ActionBarBaseNetworkActivity
		implements View.OnClickListener, TextView.OnEditorActionListener {
	/**
	 * Ids for showDialog. onCreateDialog builds each dialog the first time it is shown, and the
	 * activity reuses it after that unless removeDialog is called.
	 */
	private static final int DIALOG_RESET 		= 100;
	private static final int DIALOG_EMAIL_SENT 	= 101;
	private static final int DIALOG_EMAIL_ERROR = 102;

	/**
	 * Address the server accepted. The handler sets it before showing DIALOG_EMAIL_SENT, whose
	 * message reads it when the dialog is built.
	 */
	private String mEmail = null;
	/**
	 * Non-null only while the reset progress dialog is showing. onPrepareDialog sets it, and the
	 * handler clears it after dismissing the dialog.
	 */
	private ProgressDialog mResetDialog = null;

	@Override
	public int getProgressDialogMessage() {
		return R.string.forgot_password_msg;
	}

	@Override
	public String getLogTag() {
		return getClass().getName();
	}

	/**
	 * Created in onCreate with no Looper, so it is bound to the main thread. ForgotPassThread
	 * posts its results here directly.
	 */
	private ForgotPasswordHandler mForgotPasswordHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password_activity);

		Button sendButton = (Button) findViewById(R.id.send_request_button);
		sendButton.setOnClickListener(this);

		EditText et = (EditText) findViewById(R.id.forgot_pass_edit);
		et.setOnEditorActionListener(this);

		// The handler holds the activity only weakly, so messages still queued after the screen
		// closes do not keep it in memory.
		mForgotPasswordHandler = new ForgotPasswordHandler(this);
		setActivityHandler(mForgotPasswordHandler);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Hides the keyboard so it does not stay open over the next screen.
		GroceryIQUtils.hideKeyboard(this);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The event is null for an IME action button. A hardware Enter key sends both ACTION_DOWN
		// and ACTION_UP, so sending only on DOWN makes one request per press, and returning false
		// for UP leaves that event unhandled.
		if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
			sendForgotPasswordRequest();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Turns a missing key into "" so callers can call equals without a null check. For example, a
	 * response with no "Status" entry gives "", which never equals "OK".
	 */
	private static String getMapValue(HashMap<String, String> valueMap, String key) {
		String value = valueMap.get(key);
		if (value == null) {
			value = "";
		}
		return value;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.send_request_button:
				sendForgotPasswordRequest();
				break;
			default:
				break;
		}
	}

	/**
	 * An invalid address shows the error dialog and makes no network call. For a valid one, the
	 * tracking event is recorded as soon as the thread starts, before the server answers.
	 */
	private void sendForgotPasswordRequest() {
		EditText et = (EditText) findViewById(R.id.forgot_pass_edit);
		String email = et.getText().toString();

		if (GroceryIQUtils.isValidEmail(email)) {
			GroceryIQUtils.hideKeyboard(this);
			// The thread reads the address from the field again itself rather than receiving this
			// local value.
			new ForgotPassThread().start();
			UserActionTracking actionTracking = UserActionTracking.getInstance(getApplicationContext());
            actionTracking.trackEvent("LoginForgotPasswordReminderSent");
		} else {
			showDialog(DIALOG_EMAIL_ERROR);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_RESET:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage(getString(R.string.logging_in_reset) );
				// Not cancelable, so the user cannot close it by hand. It closes only when the
				// handler gets msg_network_interrupted_complete.
				progressDialog.setCancelable(false);

				dialog = progressDialog;
				break;
			case DIALOG_EMAIL_SENT:
				dialog = new AlertDialog.Builder(this)
						.setMessage("An email with your password will be sent to " + mEmail + ".")
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										// removeDialog discards the cached dialog instead of only
										// hiding it, so a later showing is rebuilt with the
										// current mEmail. finish then closes the screen.
										removeDialog(DIALOG_EMAIL_SENT);
										finish();
									}
								}
				).create();
				break;
			case DIALOG_EMAIL_ERROR:
				dialog = new AlertDialog.Builder(this)
						.setMessage("Please enter a valid email address.")
						.setCancelable(false)
						.setPositiveButton("Close",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										// Puts focus back on the address field with its text
										// selected, so the user can retype it at once.
										EditText email = (EditText) findViewById(R.id.forgot_pass_edit);
										email.requestFocus();
										email.selectAll();
									}
								}
				).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each showing of a managed dialog, so mResetDialog always refers to the
		// instance actually on screen.
		if (id == DIALOG_RESET) {
			mResetDialog = (ProgressDialog) dialog;
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}

    @Override
    public ActionBarInfo getActionBarInfo() {
        return new ActionBarInfo(getResources().getString(R.string.forgot_password_title));
    }

    /** Handler for forgot password network messages. */
	private static class ForgotPasswordHandler extends Handler {
		/**
		 * Messages that arrive after the activity has been collected are dropped by the null check
		 * in handleMessage.
		 */
		private WeakReference<ForgotPasswordActivity> mForgotPasswordActivityWeakRef;

		public ForgotPasswordHandler(ForgotPasswordActivity forgotPasswordActivity) {
			mForgotPasswordActivityWeakRef = new WeakReference<ForgotPasswordActivity>(forgotPasswordActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			ForgotPasswordActivity forgotPasswordActivity = mForgotPasswordActivityWeakRef.get();
			if (forgotPasswordActivity != null) {
				switch (msg.what) {
					case R.id.msg_finish_forgot_pass:
						// msg.obj carries the email address the thread sent; null when the server refused it.
						forgotPasswordActivity.mEmail = (String)msg.obj;
						// A null obj selects the address-error dialog instead of the confirmation.
						forgotPasswordActivity.showDialog(msg.obj != null ? DIALOG_EMAIL_SENT : DIALOG_EMAIL_ERROR);
						break;
					case R.id.msg_show_network_error:
						Toast.makeText(forgotPasswordActivity, R.string.message_must_be_connected, Toast.LENGTH_LONG).show();
						break;
					case R.id.msg_network_interrupted:
						forgotPasswordActivity.showDialog(DIALOG_RESET);
						break;
					case R.id.msg_network_interrupted_complete:
						// dismissDialog throws IllegalArgumentException for a dialog that was
						// never shown. The check skips the call when no reset dialog is up, for
						// example on a duplicate complete message.
						if (forgotPasswordActivity.mResetDialog != null) {
							forgotPasswordActivity.dismissDialog(DIALOG_RESET);
							forgotPasswordActivity.mResetDialog = null;
						}
						break;
					default:
						break;
				}
			}
		}
	} // end ForgotPasswordHandler

	/**
	 * Runs on its own thread. runNetworkOperation holds the request/response round trip, and
	 * results return to the UI only through mForgotPasswordHandler.
	 */
	private class ForgotPassThread extends NetworkActivityHelper.NetworkThread {
		private ForgotPassThread() {
			// NetworkThread is an inner class of the activity's network helper
			ForgotPasswordActivity.this.mNetworkHelper.super();
		}

		@Override
		public void runNetworkOperation() {
			boolean networkAvailable;

			EditText et = (EditText) findViewById(R.id.forgot_pass_edit);
			String email = et.getText().toString();

			ForgotPasswordMessage.Request request = new ForgotPasswordMessage.Request();
			request.setEmail(email);

			ForgotPasswordMessage.Response response = new ForgotPasswordMessage.Response();

			// SendRequest fills the response and returns false when it could not reach the
			// network. In that case the response is not read at all.
			networkAvailable = NetworkHandler.SendRequest(request, response, AppInfo.getInstance());

			if (networkAvailable) {
				HashMap<String, String> validReturns = response.getResponseValues();
				// Success is reported only when Status is "OK".
				if (getMapValue(validReturns, "Status").equals("OK")) {
					// The address is passed as msg.obj, and the handler stores it in mEmail for
					// the confirmation text.
					mForgotPasswordHandler.obtainMessage(R.id.msg_finish_forgot_pass, email).sendToTarget();
				} else {
					// No account has this address: a null email shows the address error.
					mForgotPasswordHandler.obtainMessage(R.id.msg_finish_forgot_pass, null).sendToTarget();
				}
			} else {
				mForgotPasswordHandler.sendEmptyMessage(R.id.msg_show_network_error);
			}
		}
	} // end ForgotPassThread
}
