/*
 * Lets the user ask for a password reminder by email. The send button or the edit box's editor
 * action checks the address and, if it is valid, starts ForgotPassThread. That thread sends the
 * request and reports back only through mHandler messages, which the handler turns into dialogs.
 * mEmail carries the address from a successful reply into the "sent" dialog. mResetDialog tracks
 * whether the reset progress dialog is showing, so it is only dismissed when it was actually
 * shown.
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

import com.obletix.GroceryIQ.webservices.GroceryIQForgotPasswordMessage;
import com.obletix.mobile.networking.GroceryIQNetworkActivityHelper;
import com.obletix.mobile.networking.GroceryIQNetworkHandler;
import com.obletix.mobile.tracking.UserActionTracking;

import java.util.HashMap;

public class GroceryIQForgotPassActivity extends GroceryIQBaseActivity implements View.OnClickListener, TextView.OnEditorActionListener
{
	/**
	 * Dialog ids passed to showDialog. onCreateDialog builds each one the first time it is shown,
	 * and the activity reuses that dialog until removeDialog is called.
	 */
	private static final int DIALOG_RESET = 100;
	private static final int DIALOG_EMAIL_SENT = 101;
	private static final int DIALOG_EMAIL_ERROR = 102;

	/**
	 * Address from the latest finish message; null when the reply was not "OK", which selects the
	 * error dialog.
	 */
	private String mEmail = null;
	
	public int getProgressDialogMessage()
	{
		return R.string.forgot_password_msg;
	}
	
	public String getLogTag()
	{
		return "GroceryIQForgotPassActivity";
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password_content);
        
        Button sendButton = (Button) findViewById(R.id.send_request_button);
        sendButton.setOnClickListener(this);

        EditText editBox = (EditText) findViewById(R.id.forgot_pass_edit);
        editBox.setOnEditorActionListener(this);
        
        setActivityHandler(mHandler);
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	GroceryIQUtils.hideKeyboard(this);
    }

	/**
	 * A null event (a soft keyboard action) or the key-down half of a hardware key sends the
	 * request. The key-up half returns false, so one Enter press sends only once.
	 */
	public boolean onEditorAction (TextView view, int actionId, KeyEvent event)
	{
		boolean bHandled = false;
		if ( (event == null) || (event.getAction() == KeyEvent.ACTION_DOWN) )
		{
			bHandled = true;
			sendForgotPasswordRequest();
		}
		
		return bHandled;
	}
	
	/**
	 * Maps a missing key to "" so the caller's equals("OK") check never runs on null.
	 */
	private static String getMapValue(HashMap<String, String> valueMap, String key)
	{
		String value = valueMap.get(key);
		if (value == null)
			value = "";
		
		return value;
	}

    public void onClick(View source)
    {
        switch (source.getId())
        {
            case R.id.send_request_button:
                sendForgotPasswordRequest();
                break;
        }
    }
	
    private void sendForgotPasswordRequest()
    {
		EditText et = (EditText) findViewById(R.id.forgot_pass_edit);
    	String email = et.getText().toString();
    	
    	// An invalid address shows the error dialog and makes no network call.
    	if (GroceryIQUtils.isValidEmail(email))
    	{
    	    GroceryIQUtils.hideKeyboard(this);
			new ForgotPassThread().start();

	        // Track that the user sent his password reminder to his email
	        UserActionTracking tracker = UserActionTracking.getInstance(getApplicationContext());
	        tracker.trackEvent("LoginForgotPasswordReminderSent");
    	}
    	else
    	{
    		showDialog(DIALOG_EMAIL_ERROR);
    	}
    }
    
    private class ForgotPassThread extends GroceryIQNetworkActivityHelper.NetworkThread
    {
    	private ForgotPassThread()
    	{
    		// Qualified superclass constructor call that ties this inner NetworkThread to the
    		// activity's mNetworkHelper.
    		mNetworkHelper.super();
    	}

    	public void runNetworkOperation()
    	{
    		// The address is read from the edit box again on this thread rather than being passed
    		// in from sendForgotPasswordRequest.
    		String email = ( (EditText) findViewById(R.id.forgot_pass_edit)).getText().toString();

    		GroceryIQForgotPasswordMessage.Request request = new GroceryIQForgotPasswordMessage.Request();
    		request.setEmail(email);
    		
    		GroceryIQForgotPasswordMessage.Response response = new GroceryIQForgotPasswordMessage.Response();
    		// SendRequest fills in response. A false result posts msg_show_network_error instead
    		// of a finish message.
    		boolean networkAvailable = GroceryIQNetworkHandler.SendRequest(request, response);		
    		
    		if (networkAvailable)
    		{
    		    	// A "Status" of "OK" posts the finish message with the email used for the
    		    	// request; any other status posts it without one.
    		    	if (getMapValue(response.getResponseValues(), "Status").equals("OK"))
    				mHandler.obtainMessage(R.id.msg_finish_forgot_pass, email).sendToTarget();
    		    	else
    				mHandler.obtainMessage(R.id.msg_finish_forgot_pass, null).sendToTarget();
    		}
    		else
    		{
    			mHandler.sendEmptyMessage(R.id.msg_show_network_error);
    		}
    	}
    }

	private Handler mHandler = new Handler()
	{
        public void handleMessage(Message msg)
        {
        	switch (msg.what)
        	{
        		case R.id.msg_network_interrupted:
        			showDialog(DIALOG_RESET);
        			break;
        			
        		case R.id.msg_network_interrupted_complete:
			        // dismissDialog is only called once onPrepareDialog has recorded the dialog,
			        // so an interrupted-complete message without an earlier interrupted message
			        // does nothing.
			        if (mResetDialog != null)
			        {
			        	dismissDialog(DIALOG_RESET);
			        	mResetDialog = null;
			        }
			        break;
			        
        		case R.id.msg_finish_forgot_pass:
		        	// obj is the email when the status was "OK" and null otherwise (see
		        	// runNetworkOperation).
		        	mEmail = (String) msg.obj;
			       	showDialog(mEmail != null ? DIALOG_EMAIL_SENT : DIALOG_EMAIL_ERROR);
				    break;
        			
        			default:
        				break;
	            }
        }
	};

	/**
	 * Set by onPrepareDialog each time the reset dialog is shown, and cleared after it is
	 * dismissed.
	 */
	private ProgressDialog mResetDialog = null;
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		
		switch (id)
		{
			case DIALOG_RESET:
		        ProgressDialog progressDialog = new ProgressDialog(this);
	            progressDialog.setIndeterminate(true);
	            progressDialog.setMessage(getString(R.string.logging_in_reset));
	            // Not cancelable, so only the interrupted-complete message removes it.
	            progressDialog.setCancelable(false);
	            result = progressDialog;
				break;
				
			case DIALOG_EMAIL_SENT:
				String message = "An email with your password will be sent to " + mEmail + ".";
				
				result = new AlertDialog.Builder(this).
				setMessage(message).
				setCancelable(false).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Removing the dialog discards the cached instance, so a later request
						// rebuilds the message with the current mEmail. The activity then closes.
						removeDialog(DIALOG_EMAIL_SENT);

						GroceryIQForgotPassActivity.this.finish();
					}
				}).create();
				break;
				
	        case DIALOG_EMAIL_ERROR:
	        	result = new AlertDialog.Builder(this).
				setMessage("Please enter a valid email address.").
				setCancelable(false).
				setPositiveButton("Close", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
		        		// Focuses the field and selects its text so the user can retype the
		        		// address straight away.
		        		EditText email = (EditText) findViewById(R.id.forgot_pass_edit);
		        		email.requestFocus();
		        		email.selectAll();
					}
				}).create();
	        	break;
			
			default:
				result = super.onCreateDialog(id);
 		}
		
		return result;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every show, which is how mResetDialog learns the dialog instance is on screen.
		if (id == DIALOG_RESET)
			mResetDialog = (ProgressDialog) dialog;
		else
			super.onPrepareDialog(id, dialog);
	}
}
