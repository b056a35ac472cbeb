/*
 * Android login screen that checks the typed email and password on the device, then runs a
 * background thread that sends a login request and, on success, loads the user's restrictions,
 * pending sync invitation, loyalty card stores and loyalty cards. The worker thread never touches
 * dialogs directly; it posts message ids to mHandler, which shows dialogs, restores the buttons or
 * finishes the activity. The key store fills in the fields when it already holds a user id.
 * Between loading stages the thread checks for interruption, and on interruption it reports
 * msg_login_error and logs the key store out.
 */
package com.obletix.GroceryIQ;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obletix.GroceryIQ.loyaltycardadmin.GroceryIQLoyaltyCardAdminActivity;
import com.obletix.GroceryIQ.loyaltycardadmin.GroceryIQLoyaltyCardManager;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.GroceryIQ.utils.GroceryIQDeviceInfo;
import com.obletix.GroceryIQ.webservices.GroceryIQLoginMessage;
import com.obletix.mobile.couponing.GroceryIQCouponingService;
import com.obletix.mobile.listsharing.GroceryIQListSyncService;
import com.obletix.mobile.networking.GroceryIQNetworkActivityHelper;
import com.obletix.mobile.networking.GroceryIQNetworkHandler;
import com.obletix.mobile.tracking.UserActionTracking;

import java.util.HashMap;

public class GroceryIQLoginActivity extends GroceryIQBaseActivity implements View.OnClickListener,
		DialogInterface.OnClickListener, TextView.OnEditorActionListener {
	
	/**
	 * Boolean intent extra; when true, onCreate shows the informational DIALOG_LOGIN as soon as
	 * the screen is built.
	 */
	public static final String INTENT_EXTRA_SHOW_LOGIN = "SHOW_LOGIN_DIALOG";

	/**
	 * Request code for the register screen; onActivityResult finishes this activity for any result
	 * other than RESULT_CANCELED.
	 */
	private static final int REQ_FINISH_REGISTER = 200;

	private static final String errTag = "MESSAGE_TAG";

	@Override
	public int getProgressDialogMessage() {
		return R.string.logging_in_msg;
	}

	@Override
	public String getLogTag() {
		return "GroceryIQLoginActivity";
	}

	/**
	 * Set on each resume and used in onPause as the start of the "ShowedView" tracking interval.
	 */
	protected long mStartTime;

	private EditText mEmail;
	private EditText mPassword;
	private Button mLoginButton;
	private Button mForgotPassButton;
	private Button mRegisterButton;

	/**
	 * Created during activity construction, so messages posted here from LoginThread run on the UI
	 * thread, where dialogs and views may be changed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.msg_network_interrupted:
				showDialog(DIALOG_RESET);
				break;
			// mResetDialog is assigned only in onPrepareDialog, so a non-null value means
			// DIALOG_RESET was actually shown and can be dismissed.
			case R.id.msg_network_interrupted_complete:
			case R.id.msg_login_error:
				updateLoginProgress(false);
				if (mResetDialog != null) {
					dismissDialog(DIALOG_RESET);
					mResetDialog = null;
				}
				break;
			case R.id.msg_show_network_error:
				if (!GroceryIQLoginActivity.this.isFinishing()) {
					showDialog(DIALOG_NETWORK_ERROR);
				}
				break;
			// A non-null obj is the failure text from LoginThread; it is stored in mMessage before
			// showDialog so onCreateDialog builds the dialog with it. A null obj means success.
			case R.id.msg_finish_login:
				if(msg.obj != null){
					mMessage = (String) msg.obj;
					showDialog(DIALOG_CREDENTIALS_WRONG);
				}else{
					Toast.makeText(GroceryIQLoginActivity.this, R.string.login_complete, Toast.LENGTH_SHORT).show();
					// Finish login
					finish();
				}
				break;
			}
		}
	};

	// Dialogs
	private static final int DIALOG_LOGIN = 100;
	private static final int DIALOG_INVALID_PASSWORD = 101;
	private static final int DIALOG_INVALID_EMAIL = 102;
	private static final int DIALOG_NETWORK_ERROR = 103;
	private static final int DIALOG_HIDE_PROGRESS = 104;
	private static final int DIALOG_PROGRESS = 105;
	private static final int DIALOG_RESET = 106;
	private static final int DIALOG_CREDENTIALS_WRONG = 107;
	/**
	 * Read by onCreateDialog for DIALOG_CREDENTIALS_WRONG; it must be set before that dialog is
	 * shown, because the text is fixed when the dialog is built.
	 */
	public static String mMessage = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);
		
		mEmail = (EditText) findViewById(R.id.email);
		mPassword = (EditText) findViewById(R.id.password);
		mPassword.setOnEditorActionListener(this);
		// Fields are refilled from stored credentials only when the key store has a user id.
		GroceryIQKeyStore guard = GroceryIQApp.getKeyStore();
		if (guard.getUserId() != null) {
		String stremail = new String(guard.getEmailAddress()); 
		mEmail.setText(stremail);
		String strpass = new String(guard.getPassword());
		mPassword.setText(strpass);
		}		
		mLoginButton = (Button) findViewById(R.id.button_login);
		mLoginButton.setOnClickListener(this);

		mForgotPassButton = (Button) findViewById(R.id.forgot_password_button);
		mForgotPassButton.setOnClickListener(this);

		mRegisterButton = (Button) findViewById(R.id.button_register);
		mRegisterButton.setOnClickListener(this);

		// Makes all three buttons visible at start, the same state the handler restores after a
		// failed attempt.
		updateLoginProgress(false);

		// If we know we need to login, display the login dialog.
		if (getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_LOGIN, false)) {
			showDialog(DIALOG_LOGIN);
		}
		// Hands mHandler to the base activity.
		setActivityHandler(mHandler);

	}

	@Override
	protected void onResume() {
		super.onResume();
		mStartTime = System.currentTimeMillis();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		UserActionTracking tracking = UserActionTracking.getInstance(this);
		// Records how long the screen was visible, from the onResume time to now.
		tracking.trackEvent("ShowedView",
				tracking.getSessionId(), "Login", null, mStartTime, System.currentTimeMillis());
			
		GroceryIQUtils.hideKeyboard(this);
	}
	// Handle the "go" button as a shortcut to log in.
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// A null event comes from the keyboard action button; otherwise only key-down is handled,
		// so the down and up of one Enter press do not start login twice.
		if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
			String emailStr = mEmail.getText().toString();
			String passStr = mPassword.getText().toString();
			if(!GroceryIQUtils.isValidEmail(emailStr)){
				showDialog(DIALOG_INVALID_EMAIL);
				mPassword.setText("");	
				mEmail.requestFocus();
				mEmail.selectAll();
			}else if (passStr.length() < 4 || passStr.length() > 10) {
				showDialog(DIALOG_INVALID_PASSWORD);				
				mPassword.setText("");
			} else {
				runLogin();
			}

			return true;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LOGIN:
			dialog = new AlertDialog.Builder(GroceryIQLoginActivity.this)
					.setIcon(android.R.drawable.ic_dialog_info).setTitle(
							R.string.login_title).setMessage(R.string.login_msg)
					.setPositiveButton(R.string.ok, this).create();
			break;
		case DIALOG_INVALID_PASSWORD:
			dialog = new AlertDialog.Builder(GroceryIQLoginActivity.this)
					.setIcon(android.R.drawable.ic_dialog_info).setTitle(
							R.string.login_title).setMessage(
							R.string.credentials_invalid_password_length)
					.setPositiveButton(R.string.ok, this).create();
			break;
		case DIALOG_INVALID_EMAIL:
			dialog = new AlertDialog.Builder(GroceryIQLoginActivity.this)
					.setIcon(android.R.drawable.ic_dialog_info).setTitle(
							R.string.login_title).setMessage(
							R.string.credentials_invalid_email)
					.setPositiveButton(R.string.ok, this).create();
			break;
		case DIALOG_NETWORK_ERROR:
			// Not cancelable, so the only way out is OK, which closes the whole login screen.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					GroceryIQLoginActivity.this);

			builder.setMessage(
							"Cannot connect to the server. The server may be offline or the network is unavailable.")
					.setCancelable(false).setPositiveButton(
							R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});

			dialog = builder.create();
			break;
		// Indeterminate and not cancelable; it goes away only when the handler gets
		// msg_network_interrupted_complete or msg_login_error.
		case DIALOG_RESET:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.logging_in_reset));
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		// The Close listener calls removeDialog so the cached instance is discarded; the next
		// showDialog then rebuilds it with the current mMessage instead of the first failure text.
		case DIALOG_CREDENTIALS_WRONG :
			dialog = new AlertDialog.Builder(
					GroceryIQLoginActivity.this).setTitle(R.string.credentials_wrong_title)
					.setCancelable(false).setNegativeButton("Close",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									mPassword.setText("");
									mPassword.requestFocus();
									updateLoginProgress(false);
									removeDialog(DIALOG_CREDENTIALS_WRONG);
								}
							}).setMessage(mMessage)
					.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Keeps the shown reset dialog so the handler knows it is on screen and can dismiss it.
		if (id == DIALOG_RESET) {
			mResetDialog = (ProgressDialog) dialog;
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}

	/**
	 * Listener for the OK buttons of DIALOG_LOGIN, DIALOG_INVALID_PASSWORD and
	 * DIALOG_INVALID_EMAIL; no button id gets extra handling, so a click only closes the dialog.
	 */
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {

		}
	}

	public void onClick(View v) {
		UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
		
		switch (v.getId()) {
		// Same validation as onEditorAction: a bad email clears the password and selects the
		// email, a bad length clears the password, otherwise login runs.
		case R.id.button_login:
			// validate the input, then run the login thread
			String emailStr = mEmail.getText().toString();
			String passStr = mPassword.getText().toString();
			if(!GroceryIQUtils.isValidEmail(emailStr)){
				showDialog(DIALOG_INVALID_EMAIL);
				mPassword.setText("");	
				mEmail.requestFocus();
				mEmail.selectAll();
			}else if (passStr.length() < 4 || passStr.length() > 10) {
				showDialog(DIALOG_INVALID_PASSWORD);
				mPassword.setText("");
			} else {
				runLogin();
			}
			
			break;
		case R.id.forgot_password_button:
			Intent forgotPassIntent = new Intent(this,
					GroceryIQForgotPassActivity.class);
			startActivity(forgotPassIntent);
			tracking.trackEvent("LoginForgotPasswordSelected");
			break;
		case R.id.button_register:
			Intent registerIntent = new Intent(this,
					GroceryIQRegisterActivity.class);
			// Started for a result so a finished registration can close this screen too.
			startActivityForResult(registerIntent, REQ_FINISH_REGISTER);
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_FINISH_REGISTER:
			// If they came from register, and register was happy, then end
			// login
			if (resultCode != RESULT_CANCELED) {
				finish();
			}
			break;
		}
	}

	/**
	 * Hiding all three buttons while logging in prevents a second login thread from being started;
	 * they return on msg_login_error, msg_network_interrupted_complete or the credentials dialog's
	 * Close.
	 */
	private void updateLoginProgress(boolean isLoggingIn) {
		mLoginButton.setVisibility(isLoggingIn ? View.GONE : View.VISIBLE);
		mForgotPassButton.setVisibility(isLoggingIn ? View.GONE : View.VISIBLE);
		mRegisterButton.setVisibility(isLoggingIn ? View.GONE : View.VISIBLE);
	}

	ProgressDialog mResetDialog = null;

	/**
	 * Order matters: buttons are hidden before the thread starts, so no second tap can slip in
	 * while the USER_OVERRIDE broadcast is sent.
	 */
	private void runLogin() {
		updateLoginProgress(true);
		GroceryIQUtils.hideKeyboard(this);
		
		Intent intent = new Intent("com.obletix.GroceryIQ.USER_OVERRIDE");
		getApplication().sendBroadcast(intent);
		
		new LoginThread().start();
	}

	private class LoginThread extends GroceryIQNetworkActivityHelper.NetworkThread {
		private LoginThread() {
			// NetworkThread is an inner class of GroceryIQNetworkActivityHelper, so the base
			// activity's mNetworkHelper is given as its enclosing instance.
			mNetworkHelper.super();
		}

		public void runNetworkOperation() {
			// Field text is read again on the worker thread, so it reflects the fields at the time
			// the thread runs.
			String emailStr = mEmail.getText().toString();
			String passStr = mPassword.getText().toString();

			GroceryIQLoginMessage.RegularRequest request = new GroceryIQLoginMessage.RegularRequest();
			GroceryIQLoginMessage.RegularResponse response = new GroceryIQLoginMessage.RegularResponse();

			request.setEmail(emailStr);
			request.setPass(passStr);
			
			// found false means no response came back, which leads to the network error dialog
			// that closes the screen.
			boolean found = GroceryIQNetworkHandler.SendRequest(
					request, response);
			// An interrupt after the request reports msg_login_error, and the key store is
			// logged out.
			if (isInterrupted()) {
				mHandler.sendEmptyMessage(R.id.msg_login_error);
				GroceryIQKeyStore keyStore = GroceryIQApp.getKeyStore();
				keyStore.logout();
			} else if (!found) {
				mHandler.sendEmptyMessage(R.id.msg_show_network_error);
			} else {
				HashMap<String, String> valueMap = response.getResponseValues();
				String status = valueMap.get("Status");
				UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());

				// Only the exact status "OK" counts as success; a missing or different status
				// takes the failure branch.
				if ((status != null) && status.equals("OK")) {
					GroceryIQKeyStore keyStore = GroceryIQApp.getKeyStore();

					String userId = new String(keyStore.getUserId());
					tracking.trackEvent("LoginSucceeded", userId);

					// Make a request to get the user restrictions
					GroceryIQApp app = (GroceryIQApp) GroceryIQLoginActivity.this.getApplication();
					String deviceId = GroceryIQDeviceInfo.getWebServiceDeviceId(app);
					GroceryIQCouponingService.getAndApplyUserRestrictions(app, deviceId);
					
					// Success is reported before the remaining stages, so the activity shows its
					// toast and finishes while this thread keeps loading invitations and loyalty
					// cards.
					mHandler.sendEmptyMessage(R.id.msg_finish_login);
					
					
					// get pending sync invitation details for this user
					GroceryIQListSyncService.getPendingSyncInvitation(emailStr, GroceryIQLoginActivity.this);
					
					// If an interrupt arrives between stages, every later stage is skipped,
					// msg_login_error is posted and the key store is logged out.
					if (isInterrupted()) {
						mHandler.sendEmptyMessage(R.id.msg_login_error);
						keyStore.logout();
					} else {
						// after successful login, refresh the user's loyalty card store list and loyalty cards lists
						// reset variable saying that this use's loyalty cards have been loaded
						GroceryIQLoyaltyCardAdminActivity.setLoyaltyCardsLoaded(false);
						
						// show that loyalty cards are loading
						Intent i = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_incomplete");
						getApplication().sendStickyBroadcast(i);
						
						GroceryIQLoyaltyCardManager loyaltyCardMgr =
							((GroceryIQApp)getApplication()).getLoyaltyCardManager();
						
						// load the loyalty card stores
						loyaltyCardMgr.loadLoyaltyCardStores(mHandler);
						
						if (isInterrupted()) {
							mHandler.sendEmptyMessage(R.id.msg_login_error);
							keyStore.logout();
						} else {
							// Let user know we have loaded the loyalty card store list
							Intent scanIntent = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.store_list_complete");
							// Sent only after the store list load returns and no interrupt was
							// seen.
							getApplication().sendStickyBroadcast(scanIntent);
						
							// load the user's loyalty cards
							loyaltyCardMgr.loadLoyaltyCards(mHandler);
						
							if (isInterrupted()) {
								mHandler.sendEmptyMessage(R.id.msg_login_error);
								keyStore.logout();
							} else {
								// Let user know we have loaded their loyalty cards
								GroceryIQLoyaltyCardAdminActivity.setLoyaltyCardsLoaded(true);
			
								i = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_loaded");
								getApplication().sendStickyBroadcast(i);
							}
						}
					}
				} else {
					// An empty or missing server message falls back to credentials_invalid_msg, so
					// the obj in msg_finish_login is never null on failure and the handler always
					// shows DIALOG_CREDENTIALS_WRONG.
					String retMsg = valueMap.get("Message");
				    if(TextUtils.isEmpty(retMsg)){
				        retMsg = getString(R.string.credentials_invalid_msg);
				    }
				    
					tracking.trackEvent("LoginFailed", retMsg);
					mHandler.obtainMessage(R.id.msg_finish_login, retMsg).sendToTarget();						
				}
			}
		}
	}
}
