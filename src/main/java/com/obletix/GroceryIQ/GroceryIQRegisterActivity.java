/*
 * Runs the sign-up screen: it checks the email and password fields, then sends a register request
 * on a RegisterThread worker and reports the outcome to the UI thread as messages to mHandler.
 * mHandler either shows a dialog (reset progress, or a failure dialog whose text is passed through
 * mMessage) or, on success, ends the activity with RESULT_OK. A successful registration also asks
 * for pending list-sync invitations and reloads the loyalty-card stores and cards, announcing each
 * stage with sticky broadcasts. The register button is hidden while a request is in flight and
 * shown again on error or when the failure dialog is closed.
 */
package com.obletix.GroceryIQ;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obletix.GroceryIQ.loyaltycardadmin.GroceryIQLoyaltyCardAdminActivity;
import com.obletix.GroceryIQ.loyaltycardadmin.GroceryIQLoyaltyCardManager;
import com.obletix.GroceryIQ.webservices.GroceryIQRegisterMessage;
import com.obletix.mobile.listsharing.GroceryIQListSyncService;
import com.obletix.mobile.networking.GroceryIQNetworkActivityHelper;
import com.obletix.mobile.networking.GroceryIQNetworkHandler;
import com.obletix.mobile.tracking.UserActionTracking;

import java.util.HashMap;

/**
 * <code>GroceryIQRegisterActivity</code>.
 *         This activity provides the user with a view that allows the user to
 *         register into the GroceryIQ ecosystem.
 */
public class GroceryIQRegisterActivity 
	extends GroceryIQBaseActivity
	implements View.OnClickListener, DialogInterface.OnClickListener, TextView.OnEditorActionListener, CompoundButton.OnCheckedChangeListener {
	
	// Dialog IDs.
	private static final int DIALOG_REGISTER = 100;
	private static final int DIALOG_RESET = 101;
	private static final int DIALOG_INVALID = 102;
	
	// Intent Extras.
	public static final String INTENT_EXTRA_SHOW_REGISTER 	= "SHOW_REGISTER_DIALOG";
	
	// Member variables.
	private EditText mEmail;
	private EditText mPassword;
	private EditText mReenterPassword;
	private CheckBox mSuperSaverCB;
	private Button mRegisterButton;
	private Button mViewTermsCondButton;
	/**
	 * Failure text from the server or the default message; set by mHandler just before
	 * DIALOG_INVALID is shown and read when that dialog is created or prepared.
	 */
	private String mMessage = null;
	
	/**
	 * Set in onResume and used in onPause, so each tracked "ShowedView" event covers one
	 * resume-to-pause span.
	 */
	protected long mStartTime;
	
	//
	// A tidy way to deal with all the messages that arrive as an adjunct to network state change
	// requests (log in, registrations, etc).
	//
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case R.id.msg_network_interrupted:
					// The reset dialog is dismissed later by msg_network_interrupted_complete or
					// msg_register_error.
					showDialog(DIALOG_RESET);
					break;
					
				case R.id.msg_network_interrupted_complete:
				case R.id.msg_register_error:
					// Undoes the hiding done in onClick so the user can submit again.
					mRegisterButton.setVisibility(View.VISIBLE);
					
					// mResetDialog is only set in onPrepareDialog, so it is non-null only once
					// DIALOG_RESET has been shown; dismissDialog on a never-shown id would throw
					// IllegalArgumentException.
					if (mResetDialog != null) {
						dismissDialog(DIALOG_RESET);
						mResetDialog = null;
					}
				
					break;
				
				case R.id.msg_finish_registration:
					
					//
					// A null passed along here means we finished successfully.
					//
					if (msg.obj != null) {
						// A non-null obj is the failure text from RegisterThread; it must be
						// stored before showDialog because onPrepareDialog reads mMessage.
						mMessage = (String)msg.obj;
						showDialog(DIALOG_INVALID);
						
					} else {
						Toast.makeText(GroceryIQRegisterActivity.this, R.string.registration_complete, Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK, null);
						finish();
					}
					
					break;
				
				default:
					break;
			}
		}
	};
	
	/**
	 * Captured in onPrepareDialog so mHandler can tell whether the reset dialog needs dismissing.
	 */
	private ProgressDialog mResetDialog = null;
	
	@Override
	public int getProgressDialogMessage() {
		return R.string.registering_msg;
	}
	
	@Override
	public String getLogTag() {return "GroceryIQRegisterActivity";}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.register);
		
		// Setup the UI elements.
		mEmail = (EditText)findViewById(R.id.email);
		mEmail.setOnEditorActionListener(this);
		mPassword = (EditText)findViewById(R.id.password);
		mPassword.setOnEditorActionListener(this);
		mReenterPassword = (EditText)findViewById(R.id.reenter_password);
		mReenterPassword.setOnEditorActionListener(this);
		mSuperSaverCB = (CheckBox)findViewById(R.id.supersaver_cb);

		mRegisterButton = (Button)findViewById(R.id.button_register);
		mRegisterButton.setOnClickListener(this);
		mSuperSaverCB.setOnCheckedChangeListener(this);
		
		mViewTermsCondButton = (Button)findViewById(R.id.button_view_terms_conds);
		mViewTermsCondButton.setOnClickListener(this);
		
		mRegisterButton.setVisibility(View.VISIBLE);
		
		Intent intent = getIntent();
		// Callers can open this screen with an explanatory info dialog already up.
		if (intent.getBooleanExtra(INTENT_EXTRA_SHOW_REGISTER, false))
			showDialog(DIALOG_REGISTER);
			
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
		tracking.trackEvent("ShowedView", tracking.getSessionId(),
							"Register", null, mStartTime, System.currentTimeMillis());
		
		GroceryIQUtils.hideKeyboard(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_register:
			// Checks run in a fixed order: email format, then empty fields, then matching
			// passwords, then length. Only the first failing check reports, and on success the
			// request is sent.
			String email 	 = mEmail.getText().toString();
			String password1 = mPassword.getText().toString();
			String password2 = mReenterPassword.getText().toString();
			
			// Hide the softkey input method.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
			
			if (!GroceryIQUtils.isValidEmail(email)) {
				Toast.makeText(GroceryIQRegisterActivity.this, R.string.credentials_invalid_email, Toast.LENGTH_SHORT).show();
				mEmail.requestFocus();
				mPassword.setText("");
				mReenterPassword.setText("");
			
			} else if ((email.trim().length() == 0) || (password1.trim().length() == 0) || (password2.trim().length() == 0)) {
				Toast.makeText(GroceryIQRegisterActivity.this, R.string.empty_fields_msg, Toast.LENGTH_SHORT).show();
				if (email.trim().length() == 0)
					mEmail.requestFocus();
				else if (password1.trim().length() == 0)
					mPassword.requestFocus();
				else if (password2.trim().length() == 0)
					mReenterPassword.requestFocus();
				
			} else if (!password1.equals(password2)) {
				mPassword.setText("");
				mReenterPassword.setText("");
				Toast.makeText(GroceryIQRegisterActivity.this, R.string.passwords_no_match_msg, Toast.LENGTH_SHORT).show();
				mPassword.requestFocus();
				
			} else if ((mPassword.getText().length() < 4) || (mPassword.getText().length() > 10)) {
				Toast.makeText(GroceryIQRegisterActivity.this, R.string.credentials_invalid_password, Toast.LENGTH_SHORT).show();
				mPassword.setText("");
				mReenterPassword.setText("");
				mPassword.requestFocus();
				
			} else {
				// Hiding the button blocks a second submission while the worker thread is running.
				mRegisterButton.setVisibility(View.GONE);
				GroceryIQUtils.hideKeyboard(GroceryIQRegisterActivity.this);
				new RegisterThread().start();
			}
			
			break;
		case R.id.button_view_terms_conds:
			
			Intent intent = new Intent(GroceryIQRegisterActivity.this, GroceryIQTermsAndConditionsActivity.class);
			startActivity(intent);

            UserActionTracking.getInstance(getApplicationContext()).trackEvent(
            	"RegisterViewTermsSelected");
            
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only tracks the Next action from the first two fields; it does not change what happens
		// next.
		if ((v == mEmail || v == mPassword) && (actionId == EditorInfo.IME_ACTION_NEXT)) {
			UserActionTracking.getInstance(getApplicationContext()).trackEvent(
				"RegisterNextSelected");
		}
		
		// Every editor action on key down, or with a null event as soft keyboards send, submits
		// the form. So Next in the email field already runs validation, which for a blank password
		// shows the empty-fields toast and focuses that field.
		if ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN)) {
			mRegisterButton.performClick();
			return true;
		}
		
		return false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog pDialog;
		
		switch(id) {
		
		case DIALOG_REGISTER:
			// The OK button routes to onClick(DialogInterface, int), which adds nothing beyond the
			// default dismiss.
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.register_title)
			.setMessage(R.string.register_msg)
			.setPositiveButton(R.string.ok, this)
			.create();
			
			break;
			
			
		case DIALOG_RESET:
			pDialog = new ProgressDialog(this);
			pDialog.setIndeterminate(true);
			pDialog.setMessage(getString(R.string.logging_in_reset));
			// Not cancelable, so it stays until mHandler dismisses it.
			pDialog.setCancelable(false);

			dialog = pDialog;
			break;
			
		case DIALOG_INVALID:
			// Closing the failure dialog clears every field and restores the register button for a
			// fresh attempt.
			dialog = new AlertDialog.Builder(this).
			setTitle(R.string.register_invalid_title).
			setCancelable(false).
			setNegativeButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mEmail.setText("");
					mPassword.setText("");
					mReenterPassword.setText("");
					mEmail.requestFocus();
					mRegisterButton.setVisibility(View.VISIBLE);
	           }
			}).
			setMessage(mMessage).create();
			
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {		
		// Only for the reset dialog the instance is kept and super.onPrepareDialog is skipped.
		if (id == DIALOG_RESET) 
			mResetDialog = (ProgressDialog)dialog;
		else {
			// Managed dialogs are created once and reused, so the text set in onCreateDialog would
			// be stale on later failures. It is refreshed from mMessage each time.
			if (id == DIALOG_INVALID)
				((AlertDialog)dialog).setMessage(mMessage);
			super.onPrepareDialog(id, dialog);
		}
	}
	
	//
	// This is the dialog's click handler...
	//
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Positive presses from DIALOG_REGISTER need no extra action.
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				break;
		}
	}
	
	//
	// Used for registering a new user. Communicates with the webservice by executing a new thread...
	//
	private class RegisterThread extends GroceryIQNetworkActivityHelper.NetworkThread {
		
		private RegisterThread() {
			// NetworkThread is an inner class of the helper, so its constructor needs an enclosing
			// helper instance. This qualified super call supplies mNetworkHelper.
			GroceryIQRegisterActivity.this.mNetworkHelper.super();
		}
		
		@Override
		public void runNetworkOperation() {
			UserActionTracking tracking;
			
			// Runs on the worker thread and builds the request from the current field values and
			// the checkbox state.
			GroceryIQRegisterMessage.Request register = new GroceryIQRegisterMessage.Request();
			GroceryIQRegisterMessage.Response response = new GroceryIQRegisterMessage.Response();
			register.setEmail(mEmail.getText().toString());
			register.setPass(mPassword.getText().toString());
			register.setSuperSaverOption(mSuperSaverCB.isChecked());
			GroceryIQNetworkHandler.SendRequest(register, response);
			
			// An interrupted thread reports msg_register_error, which restores the button and
			// dismisses any reset dialog, and then logs out the key store.
			if (isInterrupted()) {
				mHandler.sendEmptyMessage(R.id.msg_register_error);
				GroceryIQApp.getKeyStore().logout();
			} else {
				HashMap<String, String> valueMap = response.getResponseValues();
				// Only a "Status" of exactly "OK" counts as success; a missing status falls to the
				// failure branch.
				String status = valueMap.get("Status");
				
				tracking = UserActionTracking.getInstance(getApplicationContext());
				
				if ((status != null) && status.equals("OK")) {
					tracking.trackEvent("RegisterSucceeded",
							new String(GroceryIQApp.getKeyStore().getUserId()),
							mSuperSaverCB.isChecked() ? "ON" : "OFF");
					
					// The null obj tells mHandler this was a success, so it finishes with
					// RESULT_OK. The loading below keeps running on this thread after that.
					mHandler.sendEmptyMessage(R.id.msg_finish_registration);
					
					// Get the pending sync invitation upon Register.
					GroceryIQListSyncService.getPendingSyncInvitation(
						GroceryIQRegisterActivity.this.mEmail.getText().toString(), 
						GroceryIQRegisterActivity.this);

					//
					// Initialize the loyalty cards.
					//
					GroceryIQLoyaltyCardAdminActivity.setLoyaltyCardsLoaded(false);
					
					// Sticky broadcasts mark the loyalty-card stages in order: incomplete, then
					// store list complete after the stores load, then loaded after the cards load.
					Intent intent = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_incomplete");
					getApplication().sendStickyBroadcast(intent);

					GroceryIQLoyaltyCardManager mgr = ((GroceryIQApp)getApplication()).getLoyaltyCardManager();
					mgr.loadLoyaltyCardStores(mHandler);
					intent = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.store_list_complete");
					getApplication().sendStickyBroadcast(intent);
			
					mgr.loadLoyaltyCards(mHandler);
					GroceryIQLoyaltyCardAdminActivity.setLoyaltyCardsLoaded(true);
					intent = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_loaded");
					getApplication().sendStickyBroadcast(intent);

					// Once loading is done, all three sticky broadcasts are removed so later
					// receivers don't see stale stage notices.
					intent = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_incomplete");
					getApplication().removeStickyBroadcast(intent);
					intent = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.store_list_complete");
					getApplication().removeStickyBroadcast(intent);
					intent = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_loaded");
					getApplication().removeStickyBroadcast(intent);
				} else {
					String retMsg = valueMap.get("Message");
					
					// A null or empty server message falls back to the generic
					// invalid-registration text.
					if (TextUtils.isEmpty(retMsg))
						retMsg = getString(R.string.register_invalid_msg);
					
					tracking.trackEvent("RegisterFailed", retMsg);
					
					// The message text rides in obj, which mHandler reads as a failure and shows
					// in DIALOG_INVALID.
					mHandler.obtainMessage(R.id.msg_finish_registration, retMsg).sendToTarget();
				}
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Fires on each toggle in either direction; the new checked state is not recorded.
		UserActionTracking.getInstance(getApplicationContext()).trackEvent(
			"RegisterSuperSaverSwitchChanged");
	}
}
