/*
 * Collects an email, password and opt-in checkbox, checks them locally, and registers the account
 * on a background network thread. onClick validates the input and hides the register button before
 * starting RegisterThread. That thread sends the request and reports back only through
 * RegisterUserHandler messages, and the handler shows dialogs, shows errors or finishes the
 * activity with RESULT_OK. mMessage carries a failure text from the handler to the invalid dialog,
 * and mResetDialog records whether the reset progress dialog has been prepared. On success the
 * thread also checks for pending list-sharing invitations and reloads loyalty card data, marking
 * each stage with sticky broadcasts.
 */
package com.obletix.GroceryIQ;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

import com.obletix.GroceryIQ.app.ActionBarBaseNetworkActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardAdminActivity;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardManager;
import com.obletix.GroceryIQ.webservices.RegisterMessage;
import com.obletix.mobile.listsharing.ListSyncService;
import com.obletix.mobile.networking.NetworkActivityHelper;
import com.obletix.mobile.networking.NetworkHandler;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.util.AppInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Activity for registering a new user
 */
public class RegisterUserActivity extends ActionBarBaseNetworkActivity implements View.OnClickListener,
        DialogInterface.OnClickListener, TextView.OnEditorActionListener, CompoundButton.OnCheckedChangeListener {
    // Internal dialog identifiers
    private static final int DIALOG_REGISTER = 100;
    private static final int DIALOG_RESET = 101;
    private static final int DIALOG_INVALID = 102;
    
    /**
     * Boolean intent extra; when true, onCreate opens the register information dialog right away.
     */
    public static final String INTENT_EXTRA_SHOW_REGISTER = "SHOW_REGISTER_DIALOG";
    
    private EditText mEmail;
    private EditText mPassword;
    private EditText mReenterPassword;
    private Button mRegisterButton;
    private Button mViewTermsCondButton;
    private Button mPrivacyPolicyButton;
    
    /**
     * Failure text set by the handler just before DIALOG_INVALID is shown; onPrepareDialog copies
     * it into the reused dialog.
     */
    private String mMessage = null;
    /**
     * Non-null only after onPrepareDialog has seen DIALOG_RESET; the handler checks it before
     * calling dismissDialog, which throws IllegalArgumentException for a managed dialog that was
     * never shown.
     */
    private ProgressDialog mResetDialog = null;
    
    private CheckBox mSuperSaverCB;
    
    /**
     * Kept as a field so RegisterThread can post its results here; it is also passed to the
     * loyalty card loads.
     */
    private RegisterUserHandler mRegisterUserHandler;
    
    /**
     * Set in onResume and paired with the pause time in onPause to report how long the view was
     * shown.
     */
    protected long mStartTime;
    
    @Override
    public int getProgressDialogMessage() {
        return R.string.registering_msg;
    }

    @Override
    public String getLogTag() {
        return this.getClass().getName();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_user_activity);
        
        // initialize the textboxes
        mEmail = (EditText)findViewById(R.id.email);
        mEmail.setOnEditorActionListener(this);
        
        mPassword = (EditText)findViewById(R.id.password);
        mPassword.setOnEditorActionListener(this);
        
        mReenterPassword = (EditText)findViewById(R.id.reenter_password);
        mReenterPassword.setOnEditorActionListener(this);

        // initialize the super saver check box
        mSuperSaverCB = (CheckBox)findViewById(R.id.supersaver_cb);

        // add a listener to the register button
        mRegisterButton = (Button)findViewById(R.id.button_register);
        mRegisterButton.setOnClickListener(this);
      
        // add a listener to the super saver check box
        mSuperSaverCB.setOnCheckedChangeListener(this);
        
        // add a listener to the view terms and conditions button        
        mViewTermsCondButton = (Button)findViewById(R.id.button_view_terms_conds);
        mViewTermsCondButton.setOnClickListener(this);
        
        // add a listener to the privacy policy button
        mPrivacyPolicyButton = (Button)findViewById(R.id.button_privacy_policy);
        mPrivacyPolicyButton.setOnClickListener(this);
        
        // Make the register button visible
        mRegisterButton.setVisibility(View.VISIBLE);
        
        // check see if we should go ahead and display one of the dialog boxes
        if (getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_REGISTER, false)) {
            showDialog(DIALOG_REGISTER);
        }
        
        // Built on the main thread in onCreate, so its messages run on the UI thread even when
        // RegisterThread posts them.
        mRegisterUserHandler = new RegisterUserHandler(this);
        
    	setActivityHandler(mRegisterUserHandler);
	}
   
    @Override
    protected void onResume() {	           
        super.onResume();
        mStartTime = System.currentTimeMillis();    	
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        // tracking
        UserActionTracking tracking = UserActionTracking.getInstance(this);
        // Reports the Register view with this visible period's start and end, e.g. resumed at 1000
        // ms and paused at 6000 ms gives a 5000 ms span.
        tracking.trackEvent("ShowedView", 
        					tracking.getSessionId(), 
        					"Register", null, mStartTime, System.currentTimeMillis());  
        
        // make sure to hide the keyboard
        GroceryIQUtils.hideKeyboard(this);
    }
    
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.button_register: {
			// read the values from the textboxes
	        String email = mEmail.getText().toString();
	        String pass = mPassword.getText().toString();
	        String reenter = mReenterPassword.getText().toString();
	        
	        // make sure keyboard's hidden
	        
	        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        mgr.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
	        
	        // The checks run in a fixed order and stop at the first failure: email format, blank
	        // fields, matching entries, then password length. Only one toast is shown, and every
	        // failure except a blank field also clears both password fields.
	        if (!GroceryIQUtils.isValidEmail(email)) {
	        	Toast.makeText(this, R.string.credentials_invalid_email, Toast.LENGTH_SHORT).show();
	        	mEmail.requestFocus();
	        	mPassword.setText("");
	        	mReenterPassword.setText("");
	        	break;
	        }
	        
	        // verify that none of the values are blank
	        if (email.trim().length() == 0 || pass.trim().length() == 0 || reenter.trim().length() == 0) {
	            Toast.makeText(this, R.string.empty_fields_msg, Toast.LENGTH_SHORT).show();
	            if (email.trim().length() == 0) {
	            	mEmail.requestFocus();
	            } else if (pass.trim().length() == 0) {
	            	mPassword.requestFocus();
	            } else if (reenter.trim().length() == 0) {
	            	mReenterPassword.requestFocus();
	            }
	            
	            break;
	        }
	        
	        // verify that the passwords are the same
	        if (!pass.equals(reenter)) {
	        	mPassword.setText("");
	        	mReenterPassword.setText("");
				Toast.makeText(this, R.string.passwords_no_match_msg, Toast.LENGTH_SHORT)
				     .show();
				mPassword.requestFocus();
				break;
	        }
	        
	        // verify that password is between 8 and 64 characters
	        if ((mPassword.length() < 8) || (mPassword.length() > 64)) {
	        	Toast.makeText(this, R.string.register_invalid_password, Toast.LENGTH_SHORT)
			     .show();
	        	mPassword.setText("");
	        	mReenterPassword.setText("");
				mPassword.requestFocus(); 	
				break;
	        }
	        
	        // make the register button invisible
	        mRegisterButton.setVisibility(View.GONE);
	        
	        GroceryIQUtils.hideKeyboard(this);      
	        
	        // start to register user
	        new RegisterThread().start();
	        break;
		} case R.id.button_view_terms_conds: {        
	        Intent i = new Intent(this, LicenseAgreementActivity.class);    	    	
	        startActivity(i);
	        
	        UserActionTracking.getInstance(getApplicationContext()).trackEvent("RegisterViewTermsSelected");
	        
	        break;
		} case R.id.button_privacy_policy: {
			String viewTitle = getString(R.string.privacy_policy_title);
			String viewUrl = getString(R.string.privacy_policy_url);
			// The page is built from the localized title and URL strings.
			Intent intent = WebViewActivity.newIntent(this, viewTitle, viewUrl);
			startActivity(intent);
			break;
		}
	    }	
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (v.getId()) {
			case R.id.email:
			case R.id.password:
				// Only the email and password fields log their Next action; the re-enter field
				// falls to the default case.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					UserActionTracking.getInstance(getApplicationContext()).trackEvent("RegisterNextSelected"); 
				}
				
				break;
			
			default:
				break;
		}
		
		// Done from any field runs the same path as tapping register, including all the local
		// checks, and returns true to consume the action.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			mRegisterButton.performClick();
			return true;
		}
		
		return false;
	}	
	
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
		case DIALOG_REGISTER:
			// Information dialog opened from onCreate when the intent extra asks for it; its OK
			// button goes to onClick(DialogInterface, int), which takes no action.
			dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.register_title)
                .setMessage(R.string.register_msg)
                .setPositiveButton(R.string.ok, this)
                .create();
			break;
		case  DIALOG_RESET:
			// Indeterminate progress that cannot be cancelled, shown while the network is
			// interrupted; only the handler dismisses it.
			ProgressDialog p = new ProgressDialog(this);
            p.setIndeterminate(true);
            p.setMessage(getString(R.string.logging_in_reset));
            p.setCancelable(false);
            dialog = p;
            break;
		case DIALOG_INVALID:
			 // Managed dialogs are created once and reused, so the message set here covers only
			 // the first showing; onPrepareDialog replaces it on each later show.
			 dialog = new AlertDialog.Builder(this)
	                .setTitle(R.string.register_invalid_title)
	                .setCancelable(false)
	                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
	                    @Override
						public void onClick(DialogInterface dialog, int id) {
	                        // Clear fields, so user can re-enter information and re-try
	                        mEmail.setText("");
	        	            mPassword.setText("");
	        	            mReenterPassword.setText("");
	        	            mEmail.requestFocus();
	       		            mRegisterButton.setVisibility(View.VISIBLE);	        	            
	                    }
	                })
	                .setMessage(mMessage)
	                .create();	        
	        break;
        default:
        	dialog = super.onCreateDialog(id);
        }
		return dialog;

	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == DIALOG_RESET) {
			// Storing the prepared dialog tells the handler that DIALOG_RESET is up and can be
			// dismissed.
			mResetDialog = (ProgressDialog)dialog;
		} else if (id == DIALOG_INVALID) {
			((AlertDialog)dialog).setMessage(mMessage);
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which) {
		default:
			break;
		
		}
		
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the change is tracked; RegisterThread reads the checkbox state later when it builds
		// the request.
		UserActionTracking.getInstance(getApplicationContext()).trackEvent("RegisterSuperSaverSwitchChanged");		
	}
	
	@Override
	public ActionBarInfo getActionBarInfo() {
	    ActionBarInfo info = new ActionBarInfo(getResources().getString(R.string.register_label));
	    info.activityHeader = R.id.list_tab_header;
	    return info;
	}

	/**
	 * Convert error code from server into human readable format
	 * 
	 * @param errorCode
	 * @return errorMessage
	 */
	protected String getErrorMessageForRegistrationErrorCode(final int errorCode) {
		String retMsg;
		
		// Maps the server's numeric ReturnValue to a localized message; codes with no case, such
		// as 3, 7, 10, or 0 from a failed parse, get the generic register_invalid_msg.
		switch(errorCode) {
			case 1:
				retMsg = getString(R.string.register_error_email_used);
				break;
			case 2:
				retMsg = getString(R.string.register_error_invalid_zip);
				break;
			case 4:
				retMsg = getString(R.string.register_error_invalid_user_id);
				break;
			case 5:
				retMsg = getString(R.string.register_error_invalid_email);
				break;
			case 6:
				retMsg = getString(R.string.register_error_invalid_password_length);
				break;
			case 8:
				retMsg = getString(R.string.register_error_server_database_error);
				break;
			case 9:
				retMsg = getString(R.string.register_error_server_exception);
				break;
			case 11:
				retMsg = getString(R.string.register_error_includes_common_words_keyboard_combos);
				break;
			case 12:
				retMsg = getString(R.string.register_error_includes_user_id);
				break;
			case 13:
				retMsg = getString(R.string.register_error_include_illegal_special_char);
				break;
			default:
				retMsg = getString(R.string.register_invalid_msg);
				break;			
		}		
		return retMsg;
	}
	
    /**
     * Handler class for this UI, works with RegisterThread
     */
    private static class RegisterUserHandler extends Handler {
		/**
		 * The reference is weak, so a queued message does not keep a finished activity alive; if
		 * the activity is gone, the message is dropped.
		 */
		private WeakReference<RegisterUserActivity> mRegisterUserActivityWeakRef;
		
		public RegisterUserHandler(final RegisterUserActivity registerUserActivity) {
			mRegisterUserActivityWeakRef = new WeakReference<RegisterUserActivity>(registerUserActivity);
		}
		
		@Override
		public void handleMessage(final Message msg) {
			RegisterUserActivity registerUserActivity = mRegisterUserActivityWeakRef.get();
			if (registerUserActivity != null) {
				switch (msg.what) {
					case R.id.msg_network_interrupted:
						// Shown here and closed when msg_network_interrupted_complete or
						// msg_register_error arrives.
						registerUserActivity.showDialog(DIALOG_RESET);
						break;
					case R.id.msg_register_error:
					case R.id.msg_network_interrupted_complete:
						
						// Both cases end the attempt without a result, so the register button
						// comes back for a retry.
						registerUserActivity.mRegisterButton.setVisibility(View.VISIBLE);
						
						if (registerUserActivity.mResetDialog != null) {
							registerUserActivity.dismissDialog(DIALOG_RESET);
							registerUserActivity.mResetDialog = null;
						}
						break;
					case R.id.msg_finish_registration:
						// If register failed, show the error message
						if (msg.obj != null) {
							registerUserActivity.mMessage = (String)msg.obj;
							registerUserActivity.showDialog(DIALOG_INVALID);
						} else {
							// Register completely successful
							Toast.makeText(registerUserActivity, R.string.registration_complete, Toast.LENGTH_SHORT).show();
							
							registerUserActivity.setResult(Activity.RESULT_OK, null);
							registerUserActivity.finish();
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The thread that makes the registration request in the background.
	 */
	private class RegisterThread extends NetworkActivityHelper.NetworkThread {
		private RegisterThread() {
			// NetworkThread is bound to this activity's network helper
			RegisterUserActivity.this.mNetworkHelper.super();
		}

		@Override
		public void runNetworkOperation() {
			// Runs on the background thread and reads the current field values and checkbox state
			// into the request.
			RegisterMessage.Request request = new RegisterMessage.Request();
			RegisterMessage.Response response = new RegisterMessage.Response();
	
			request.setEmail(mEmail.getText().toString());
			request.setPass(mPassword.getText().toString());
			request.setSuperSaverOption(mSuperSaverCB.isChecked());
		
			boolean sent = NetworkHandler.SendRequest(request, response, AppInfo.getInstance());
			
			// An interrupted thread sends msg_register_error, which restores the button and clears
			// any reset dialog, and logs the key store out.
			if (isInterrupted()) {
				mRegisterUserHandler.sendEmptyMessage(R.id.msg_register_error);
				GroceryIQApp.getKeyStore().logout();
			} else if (!sent) {
				// The server could not be reached: say so instead of the generic invalid message.
				mRegisterUserHandler.obtainMessage(R.id.msg_finish_registration, getString(R.string.message_must_be_connected)).sendToTarget();
			} else {
				HashMap<String,String> valueMap = response.getResponseValues();
				// Any status other than exactly "OK", including a missing one, is treated as a
				// failure.
				String status = valueMap.get("Status");
				
				// tracking
				UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());			
				if (status == null || !status.equals("OK")) {
					String retValueString = valueMap.get("ReturnValue");
					int retValue = 0;
					try {
						// A missing or non-numeric ReturnValue makes parseInt throw, leaving
						// retValue at 0, which maps to the generic message; for example, "11"
						// gives the common-words message.
						retValue = Integer.parseInt(retValueString);
					} catch (NumberFormatException nfe) {
						Log.e("BaseNetworkActivity.NetworkThread", "Couldn't parse the registration error code");
						nfe.printStackTrace();
					} 
					String retMsg = getErrorMessageForRegistrationErrorCode(retValue);		
					// tracking
					tracking.trackEvent("RegisterFailed", retMsg);

					// Hit error path
					mRegisterUserHandler.obtainMessage(R.id.msg_finish_registration, retMsg).sendToTarget();
				} else {
					String userId = new String(GroceryIQApp.getKeyStore().getUserId());

					// tracking
					tracking.trackEvent("RegisterSucceeded", userId, mSuperSaverCB.isChecked() ? "ON" : "OFF");
									
					// successful registration path
					mRegisterUserHandler.sendEmptyMessage(R.id.msg_finish_registration);

					// Sync list if needed, do this after finish register
					ListSyncService.getPendingSyncInvitation(mEmail.getText().toString(), RegisterUserActivity.this, AppInfo.getInstance());
					
					// Load/reset loyalty cards
					LoyaltyCardAdminActivity.setLoyaltyCardsLoaded(false);
					Intent intent = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_incomplete");
					getApplication().sendStickyBroadcast(intent);
					
					LoyaltyCardManager loyaltyCardMgr = ((GroceryIQApp) getApplication()).getLoyaltyCardManager();
					loyaltyCardMgr.loadLoyaltyCardStores(mRegisterUserHandler);

					intent = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.store_list_complete");
					getApplication().sendStickyBroadcast(intent);
			
					loyaltyCardMgr.loadLoyaltyCards(mRegisterUserHandler, GroceryIQApp.getKeyStore().getUserId());
					LoyaltyCardAdminActivity.setLoyaltyCardsLoaded(true);

					intent = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_loaded");
					getApplication().sendStickyBroadcast(intent); 
					
					// Removing all three sticky broadcasts at the end means receivers registered
					// later do not get them replayed.
					getApplication().removeStickyBroadcast(new Intent("com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_incomplete"));
					getApplication().removeStickyBroadcast(new Intent("com.obletix.GroceryIQ.loyaltycardadmin.store_list_complete"));
					getApplication().removeStickyBroadcast(new Intent("com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_loaded"));
				}
			}
		}		
	}
}
