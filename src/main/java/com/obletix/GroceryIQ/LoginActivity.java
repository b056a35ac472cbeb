/*
 * Handles sign-in. The screen collects an email and password and checks them locally, then a
 * background LoginThread sends them to the server and, on success, loads loyalty card stores and
 * cards. The thread reports back by posting message ids to LoginHandler, which runs on the main
 * thread and shows dialogs, restores the buttons or finishes the activity. Button visibility
 * serves as the "login running" flag. runLogin hides the login, forgot-password and register
 * buttons, and only closing the wrong-credentials dialog or a login-error or interrupt-complete
 * message shows them again. The server's failure text reaches the credentials dialog through the
 * static mMessage field.
 */
package com.obletix.GroceryIQ;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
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

import com.obletix.GroceryIQ.app.ActionBarBaseNetworkActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardAdminActivity;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardManager;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.GroceryIQ.webservices.LoginMessage;
import com.obletix.mobile.couponing.CouponingService;
import com.obletix.mobile.listsharing.ListSyncService;
import com.obletix.mobile.networking.NetworkActivityHelper;
import com.obletix.mobile.networking.NetworkHandler;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.util.AppInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class LoginActivity extends ActionBarBaseNetworkActivity implements View.OnClickListener,
        DialogInterface.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Request code for the registration screen; onActivityResult matches on it to close this
     * screen when registration reports RESULT_OK.
     */
    private final static int REQ_FINISH_REGISTER = 200;

    /**
     * Boolean intent extra; when true, onCreate shows the informational login dialog as soon as
     * the views are set up.
     */
    public final static String INTENT_EXTRA_SHOW_LOGIN = "SHOW_LOGIN_DIALOG";

    private static final String errTag = "MESSAGE_TAG";

    /**
     * Ids passed to showDialog. onCreateDialog builds one dialog per id, and that dialog is reused
     * on later calls until removeDialog is called for the id.
     */
    private static final int DIALOG_LOGIN = 100;

    private static final int DIALOG_INVALID_PASSWORD = 101;

    private static final int DIALOG_INVALID_EMAIL = 102;

    private static final int DIALOG_NETWORK_ERROR = 103;

    private static final int DIALOG_HIDE_PROGRESS = 104;

    private static final int DIALOG_PROGRESS = 105;

    private static final int DIALOG_RESET = 106;

    private static final int DIALOG_CREDENTIALS_WRONG = 107;

    private EditText mEmail;

    private EditText mPassword;

    private Button mLoginButton;

    private Button mForgotPassButton;

    private Button mRegisterButton;

    private Button mPrivacyPolicyButton;

    private LoginHandler mLoginHandler;

    /**
     * Set in onResume and used in onPause as the start of the "ShowedView" interval, so each
     * visible period is reported on its own.
     */
    protected long mStartTime;

    /**
     * Holds the reset progress dialog only while it is shown. onPrepareDialog sets it and the
     * handler clears it after dismissing, so null means there is nothing to dismiss.
     */
    ProgressDialog mResetDialog = null;

    /**
     * Static so the static LoginHandler can pass the server's failure text to onCreateDialog,
     * which reads it when it builds the wrong-credentials dialog.
     */
    public static String mMessage = null;

    @Override
    public ActionBarInfo getActionBarInfo() {
        ActionBarInfo actionBarInfo = new ActionBarInfo(getString(R.string.login_title, true));
        actionBarInfo.activityHeader = R.id.list_tab_header;
        return actionBarInfo;
    }

    /**
     * Starts a login. The buttons are hidden first to mark the login as running, which
     * onEditorAction checks to refuse a second start from the keyboard. The thread is started
     * last, so the screen is already busy when results arrive.
     */
    private void runLogin() {
        updateLoginProgress(true);

        GroceryIQUtils.hideKeyboard(this);

        // Broadcast a user override before logging in
        Intent intent = new Intent("com.obletix.GroceryIQ.USER_OVERRIDE");
        getApplication().sendBroadcast(intent);

        // Run the login
        new LoginThread().start();
    }

    @Override
    public int getProgressDialogMessage() {
        return R.string.logging_in_msg;
    }

    @Override
    public String getLogTag() {
        return getClass().getName();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Compares the display's reported format against the raw value 5 and, on a match, asks for
        // an RGBA_8888 window instead.
        if(getWindowManager().getDefaultDisplay().getPixelFormat() == 5) {
            getWindow().setFormat(PixelFormat.RGBA_8888);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        // Email and Password fields
        mEmail = (EditText)findViewById(R.id.email);
        mPassword = (EditText)findViewById(R.id.password);
        mPassword.setOnEditorActionListener(this);

        // If a user ID is stored, a user was logged in before, so fill in the saved email address
        final GroceryIQKeyStore keyStore = GroceryIQApp.getKeyStore();
        if(keyStore.getUserId() != null) {
            String savedEmail = new String(keyStore.getEmailAddress());
            mEmail.setText(savedEmail);
        }

        // Login Button
        mLoginButton = (Button)findViewById(R.id.button_login);
        mLoginButton.setOnClickListener(this);

        // Privacy Policy Button
        mPrivacyPolicyButton = (Button)findViewById(R.id.button_privacy_policy);
        mPrivacyPolicyButton.setOnClickListener(this);

        // Forgot password button
        mForgotPassButton = (Button)findViewById(R.id.forgot_password_button);
        mForgotPassButton.setOnClickListener(this);

        // Register button
        mRegisterButton = (Button)findViewById(R.id.button_register);
        mRegisterButton.setOnClickListener(this);

        // Show the buttons because we're not logging in yet
        updateLoginProgress(false);

        // If we are told to display the login dialog
        if(getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_LOGIN, false)) {
            showDialog(DIALOG_LOGIN);
        }

        // The handler is created after the views exist because its messages act on the buttons and
        // dialogs. It is also handed to the base class through setActivityHandler.
        mLoginHandler = new LoginHandler(this);
        setActivityHandler(mLoginHandler);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cache the time we displayed the view
        mStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Track the amount of time the view was on the stack
        UserActionTracking tracking = UserActionTracking.getInstance(this);
        // Reports the span from the latest onResume to now under the view name "Login", tagged
        // with the tracking session id.
        tracking.trackEvent("ShowedView", tracking.getSessionId(), "Login", null, mStartTime,
                System.currentTimeMillis());

        GroceryIQUtils.hideKeyboard(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // The login button is hidden while a login is running, so no second login is started.
        if(mLoginButton.getVisibility() != View.VISIBLE) {
            return true;
        }
        // A null event comes from an IME action such as Done. With a real key event only key-down
        // triggers validation, so the matching key-up returns false and is not consumed.
        if(event == null || event.getAction() == KeyEvent.ACTION_DOWN) {

            final String emailStr = mEmail.getText().toString();
            final String passStr = mPassword.getText().toString();

            // if the entered email is not valid then show error dialog
            if(!GroceryIQUtils.isValidEmail(emailStr)) {
                showDialog(DIALOG_INVALID_EMAIL);
                mPassword.setText("");
                mEmail.requestFocus();
                mEmail.selectAll();
            }
            else if(passStr.length() < 4 || passStr.length() > 64) {
                showDialog(DIALOG_INVALID_PASSWORD);
                mPassword.setText("");
            }
            else {
                runLogin();
            }
            handled = true;
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch(id) {
            case DIALOG_LOGIN:
                dlg = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.login_title)
                        .setMessage(R.string.login_msg)
                        .setPositiveButton(R.string.ok, this).create();
                break;

            case DIALOG_INVALID_PASSWORD:
                dlg = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.login_title)
                        .setMessage(R.string.credentials_invalid_password_length)
                        .setPositiveButton(R.string.ok, this).create();
                break;

            case DIALOG_INVALID_EMAIL:
                dlg = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.login_title)
                        .setMessage(R.string.credentials_invalid_email)
                        .setPositiveButton(R.string.ok, this).create();
                break;

            case DIALOG_NETWORK_ERROR:
                // Not cancelable, so the only way out is OK, which closes the whole login screen
                // rather than returning to the form.
                dlg = new AlertDialog.Builder(this)
                        .setMessage(
                                "Cannot connect to the server. The server may be offline or the network is unavailable.")
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                LoginActivity.this.finish();
                            }
                        }).create();
                break;

            case DIALOG_RESET: {
                // An indeterminate, non-cancelable spinner. It stays up until the handler receives
                // msg_network_interrupted_complete or msg_login_error and dismisses it.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.logging_in_reset));
                progressDialog.setCancelable(false);
            }
                break;

            case DIALOG_CREDENTIALS_WRONG:
                // The text comes from mMessage at build time. Close calls removeDialog, so the
                // next failure rebuilds the dialog with the new text instead of reusing the old
                // one. Close also restores the buttons, which ends the busy state.
                dlg = new AlertDialog.Builder(this).setTitle(R.string.credentials_wrong_title).setCancelable(false)
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                mPassword.setText("");
                                mPassword.requestFocus();
                                updateLoginProgress(false);
                                removeDialog(DIALOG_CREDENTIALS_WRONG);
                            }
                        }).setMessage(mMessage).create();
                break;

            default:
                dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Records the reset dialog each time it is shown, so the handler can tell whether it must
        // be dismissed.
        if(id == DIALOG_RESET) {
            mResetDialog = (ProgressDialog)dialog;
        }
        else {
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
    public void onClick(View v) {
        UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());

        switch(v.getId()) {
            case R.id.button_login:
                // Same checks as onEditorAction: the email first, then the 4 to 64 character
                // password rule. Only input that passes both starts runLogin.
                final String emailStr = mEmail.getText().toString();
                final String passStr = mPassword.getText().toString();

                // if the entered email is not valid then show error dialog
                if(!GroceryIQUtils.isValidEmail(emailStr)) {
                    showDialog(DIALOG_INVALID_EMAIL);
                    mPassword.setText("");
                    mEmail.requestFocus();
                    mEmail.selectAll();
                }
                else if(passStr.length() < 4 || passStr.length() > 64) {
                    showDialog(DIALOG_INVALID_PASSWORD);
                    mPassword.setText("");
                }
                else {
                    runLogin();
                }
                break;
            case R.id.button_privacy_policy:
                // Opens the privacy policy in the app's web view screen, using the title and
                // address from string resources.
                String title = getString(R.string.privacy_policy_title);
                String url = getString(R.string.privacy_policy_url);
                final Intent intent = WebViewActivity.newIntent(this, title, url);
                startActivity(intent);
                break;
            case R.id.forgot_password_button:
                // Go to forgot password view
                final Intent forgotPassIntent = new Intent(this, ForgotPasswordActivity.class);
                startActivity(forgotPassIntent);
                tracking.trackEvent("LoginForgotPasswordSelected");
                break;
            case R.id.button_register:
                final Intent registerIntent = new Intent(this, RegisterUserActivity.class);
                // Started for a result so that a successful registration also closes this screen.
                startActivityForResult(registerIntent, REQ_FINISH_REGISTER);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case REQ_FINISH_REGISTER:
                // RESULT_OK means we registered successfully
                if(resultCode == RESULT_OK) {
                    finish();
                }
                break;

            default:
                break;
        }
    }

    private void updateLoginProgress(boolean isLoggingIn) {
        // These three buttons' visibility is the only record of whether a login is running. The
        // privacy policy button stays visible throughout.
        mLoginButton.setVisibility((isLoggingIn ? View.GONE : View.VISIBLE));
        mForgotPassButton.setVisibility((isLoggingIn ? View.GONE : View.VISIBLE));
        mRegisterButton.setVisibility(isLoggingIn ? View.GONE : View.VISIBLE);
    }

    /**
     * Login thread that runs in the background sending the credentials and loading the loyalty cards
     */
    private class LoginThread extends NetworkActivityHelper.NetworkThread {
        private LoginThread() {
            // A qualified super call that binds this thread to the activity's mNetworkHelper as
            // the enclosing instance of the inner NetworkThread class.
            LoginActivity.this.mNetworkHelper.super();
        }

        @Override
        public void runNetworkOperation() {

            // Get a copy of the entered credentials
            final String emailStr = mEmail.getText().toString();
            final String passStr = mPassword.getText().toString();

            LoginMessage.RegularRequest request = new LoginMessage.RegularRequest();
            LoginMessage.RegularResponse response = new LoginMessage.RegularResponse();

            request.setEmail(emailStr);
            request.setPass(passStr);
            // Send the user credentials to the server
            boolean result = NetworkHandler.SendRequest(request, response, AppInfo.getInstance());

            // if the thread was interrupted, restore the screen and return
            if(isInterrupted()) {
                mLoginHandler.sendEmptyMessage(R.id.msg_login_error);
                GroceryIQApp.getKeyStore().logout();
                return;
            }

            if(!result) {
                // Unable to login because the server could not be reached
                mLoginHandler.sendEmptyMessage(R.id.msg_show_network_error);
                return;
            }


            // The response is a map of string fields. A login counts as successful only when
            // "Status" is exactly "OK"; a missing status is treated as a failure.
            HashMap<String, String> valueMap = response.getResponseValues();

            // check if login successful
            String status = valueMap.get("Status");

            final UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());

            if(status != null && status.equals("OK")) {
                final GroceryIQKeyStore keyStore = GroceryIQApp.getKeyStore();
                // The user id is read from the key store here rather than from the response map.
                // It is read again later when the loyalty cards are loaded.
                final String userId = new String(keyStore.getUserId());

                // Track the login as successful
                tracking.trackEvent("LoginSucceeded", userId);

                // Fire customer tracking call
                final GroceryIQApp app = (GroceryIQApp)LoginActivity.this.getApplication();
                final String deviceId = AppInfo.getInstance().getAppInstallationId();
                CouponingService.getAndApplyUserRestrictions(app, deviceId, AppInfo.getInstance());

                // on login complete
                mLoginHandler.sendEmptyMessage(R.id.msg_finish_login);

                // Check if we have a pending invitation
                ListSyncService.getPendingSyncInvitation(emailStr, LoginActivity.this, AppInfo.getInstance());

                // Stop everything and bail if the thread was interrupted
                if(isInterrupted()) {
                    mLoginHandler.sendEmptyMessage(R.id.msg_login_error);
                    GroceryIQApp.getKeyStore().logout();
                    return;
                }

                // Broadcast an event indicating loyalty card processing has started. This sends a sticky intent so that
                // other activities can receive the current state when they start.
                LoyaltyCardAdminActivity.setLoyaltyCardsLoaded(false);
                Intent lcaStartedIntent = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_incomplete");
                getApplication().sendStickyBroadcast(lcaStartedIntent);

                // Load the loyalty card stores
                final LoyaltyCardManager lcMgr = ((GroceryIQApp)getApplication()).getLoyaltyCardManager();
                // The same handler is passed to the manager's loads, so they can post to the main
                // thread as this thread does.
                lcMgr.loadLoyaltyCardStores(mLoginHandler);
                if(isInterrupted()) {
                    mLoginHandler.sendEmptyMessage(R.id.msg_login_error);
                    GroceryIQApp.getKeyStore().logout();
                    return;
                }

                // Broadcast that we've finished setting up the store list
                lcaStartedIntent = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.store_list_complete");
                getApplication().sendStickyBroadcast(lcaStartedIntent);

                lcMgr.loadLoyaltyCards(mLoginHandler, GroceryIQApp.getKeyStore().getUserId());

                // If the thread is interrupted here, the loaded broadcast is never sent, so later
                // receivers still see the store-list-complete state.
                if(isInterrupted()) {
                    mLoginHandler.sendEmptyMessage(R.id.msg_login_error);
                    GroceryIQApp.getKeyStore().logout();
                }
                else {
                    // Set the loyalty cards loaded to indicate that we've finished the setup process
                    LoyaltyCardAdminActivity.setLoyaltyCardsLoaded(true);
                    lcaStartedIntent = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_loaded");
                    getApplication().sendStickyBroadcast(lcaStartedIntent);
                }

            }
            // login failed
            else {
                // Track the login as failed
                String retMsg = valueMap.get("Message");
                // A missing or empty server message falls back to the generic invalid-credentials
                // text, so the failure dialog always has a message.
                if(TextUtils.isEmpty(retMsg)) {
                    retMsg = LoginActivity.this.getString(R.string.credentials_invalid_msg);
                }
                tracking.trackEvent("LoginFailed", retMsg);
                // The text travels in msg.obj. A non-null obj is what tells the handler that this
                // msg_finish_login is a failure rather than a success.
                mLoginHandler.obtainMessage(R.id.msg_finish_login, retMsg).sendToTarget();
                return;
            }
        }
    }
    
    /**
     * Static with a weak reference, so a queued message does not keep a closed activity reachable.
     * Messages that arrive after the activity has been collected are dropped.
     */
    private static class LoginHandler extends Handler {
    	
    	private WeakReference<LoginActivity> mLoginActivityWeakRef;
    	
    	public LoginHandler(LoginActivity loginActivity) {
    		mLoginActivityWeakRef = new WeakReference<LoginActivity>(loginActivity);
    	}
    	
        @Override
        public void handleMessage(Message msg) {
        	
        	final LoginActivity loginActivity = mLoginActivityWeakRef.get();
        	if (loginActivity == null) {
        		return;
        	}
        	
            switch(msg.what) {
                case R.id.msg_finish_login:
                    if(msg.obj != null) {
                        mMessage = (String)msg.obj;

                        loginActivity.showDialog(DIALOG_CREDENTIALS_WRONG);
                    }
                    else {
                        // Toast the user that we logged in successfully and return
                        Toast.makeText(loginActivity, R.string.login_complete, Toast.LENGTH_SHORT).show();
                        loginActivity.setResult(RESULT_OK, null);
                        loginActivity.finish();
                    }
                    break;

                case R.id.msg_network_interrupted:
                    // Shows the reset spinner, which stays until one of the next two message ids
                    // dismisses it.
                    loginActivity.showDialog(DIALOG_RESET);
                    break;

                case R.id.msg_network_interrupted_complete:
                // Both ids end a login attempt. The buttons come back, and the reset dialog is
                // dismissed only if onPrepareDialog recorded it as shown.
                case R.id.msg_login_error:
                    // Restore the progress state
                    loginActivity.updateLoginProgress(false);

                    // Dismiss the re-setup dialog if it's open
                    if(loginActivity.mResetDialog != null) {
                        loginActivity.dismissDialog(DIALOG_RESET);
                        loginActivity.mResetDialog = null;
                    }
                    break;

                case R.id.msg_show_network_error:
                    // Skips the dialog when the activity is already finishing, for example after a
                    // successful login has closed it.
                    if(!loginActivity.isFinishing()) {
                        loginActivity.showDialog(DIALOG_NETWORK_ERROR);
                    }
                    break;
            }
        }
        
    }
}
