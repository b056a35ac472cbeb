/*
 * Screen that turns list sharing on, sends share invitations and resets sharing, with its views
 * driven by the sync mode that ListSyncService reports. Button clicks and the email box's editor
 * action start one of three network threads: sync enable, invite or reset. mWorkerOp records which
 * one was last chosen so the progress dialog text matches it. The invite and sync workers hold
 * ListSyncService.mSemaphore around their server call, then post a numbered message to
 * ListSharingHandler, which refreshes views through updateUI or shows a dialog from
 * onCreateDialog. Sync service messages reach the same handler only between onResume, which
 * registers this activity, and onPause, which unregisters it.
 */
package com.obletix.GroceryIQ;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obletix.GroceryIQ.app.ActionBarBaseNetworkActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.mobile.listsharing.AutoSync;
import com.obletix.mobile.listsharing.ListSyncService;
import com.obletix.mobile.listsharing.SyncUtils;
import com.obletix.mobile.networking.NetworkActivityHelper;
import com.obletix.mobile.networking.ThreadWithTimeoutInterface;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.util.AppInfo;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Main activity for list sharing.  This has options for turning list sharing on and off.
 * 
 */
public class ListSharingActivity extends ActionBarBaseNetworkActivity implements View.OnClickListener, ListSyncService.IListSyncMessageHandler, TextView.OnEditorActionListener{
	
	public static final boolean DBG = false;
	
	/**
	 * Button to send list share invites
	 */
	private Button mSendSharingButton;
	
	/**
	 * Button to manage users
	 */
	private Button mManageUsersButton;
	
	/**
	 * Button for the user to turn off list sharing and remove all sharing data from server
	 */
	private Button mResetListSharingButton;
	
	
	/**
	 * Handler class for updating UI
	 */
	private ListSharingHandler mListSharingHandler;
	
	/**
	 * The message to show in a dialog box.
	 */
	private String mCurrentMessage = "";
	
	/**
	 * Text box for the email address for the list sharing button
	 */
	private EditText mSharingEmailEditText;
	
	/**
	 * Label that shows the email address stored for the user
	 */
	private TextView mSharingEmailLabelTextView;
	
	/**
	 * Text view for showing information about the sync status
	 */
	private TextView mSharingInfoTextView;
	
	/*
	 * Text view for showing information about the sync status
	 */
	private TextView mSharingInfo2TextView;
		
	/**
	 * Progress bar for showing the view is still trying to sync
	 */
	private LinearLayout mProgressLayout;
	
	/**
	 * Text view for showing an error on syncing the list
	 */
	private TextView mErrorLabelTextView;
	
	/**
	 * Show when the list was last updated
	 */
	private TextView mUpdateLabelTextView;
	
	/**
	 * Scrollview so we can move the main part of the screen
	 */
	private ScrollView mScrollView;
	 
	 /**
	  * Application preferences
	  */
	private static GroceryIQPreferences sPrefs = null;
		
	private static final int DIALOG_INVALID_EMAIL = 200;
	
	private static final int DIALOG_RESET_LIST_SHARING = 201;
	private static final int DIALOG_SEND_INVITE_LATER = 202;
	private static final int DIALOG_SEND_INVITE_SUCCESS = 203;
	private static final int DIALOG_POPUP_MESSAGE = 204;
	public static final int DIALOG_SYNC_RESET = 205;
	
	public static String mEmailReset = null;
	
	private LinearLayout mLinearLayoutButtons;

	private static final int WORKER_SYNC_OP=1;
	private static final int WORKER_SEND_INVITE_OP=2;
	private static final int WORKER_DISABLE_SYNC_OP=3;
	private static final int WORKER_RESET_SYNC_OP=4;
	
	/**
	 * Last operation started from this screen; getProgressDialogMessage reads it, so it must be
	 * set before the matching thread starts.
	 */
	private int mWorkerOp = WORKER_SYNC_OP;
	
	/**
	 * Captured from the text box when an invite starts, so the worker thread and the result
	 * dialogs use the address as typed at that moment, even if the box is edited afterwards.
	 */
	private String mEmailInvite = null;
	    
    public static final int SYNC_STATE_SOAP_GENERATION = 1000;
    public static final int SYNC_STATE_ENCRYPTION = 1001;
    public static final int SYNC_STATE_SEND_SERVER = 1002;
    public static final int SYNC_STATE_READ_RESPONSE = 1003;
    public static final int SYNC_STATE_DECRYPT_RESPONSE = 1004;
    public static final int SYNC_STATE_PARSE_RESPONSE = 1005;
    public static final int SYNC_STATE_UPDATE_STORES = 1006;
    public static final int SYNC_STATE_UPDATE_ITEMS = 1007;
    
    
    /**
     * Chooses the progress text from mWorkerOp. Invite and reset map to their own strings, sync
     * and disable leave the result at 0, and any other value falls to the sync string. For
     * example, after the reset dialog's Continue sets WORKER_RESET_SYNC_OP, this returns
     * list_share_dialog_reset.
     */
    @Override
    public int getProgressDialogMessage(){
    	int message = 0;
    	switch (mWorkerOp){
    	case WORKER_SEND_INVITE_OP:
    		message = R.string.list_share_dialog_invite;
    		break;
    	case WORKER_RESET_SYNC_OP:
    		message = R.string.list_share_dialog_reset;
    		break;
    	case WORKER_DISABLE_SYNC_OP:
    	case WORKER_SYNC_OP:
    		break;
    	default:
    		message = R.string.list_share_dialog_sync;
    		break;
    	}
    	return message;
    }
	    
	@Override
	public ActionBarInfo getActionBarInfo() {
		ActionBarInfo actionBarInfo = new ActionBarInfo(getResources().getString(R.string.list_sharing_title));
		actionBarInfo.activityHeader=R.id.list_tab_header;
		
		return actionBarInfo;
	}
	
	@Override
	public String getLogTag() {
		return this.getClass().getName();
	}

	/**
	 * A null event, which comes from a soft-keyboard action, or a key-down sends the invitation
	 * and consumes the action. The matching key-up returns false, so one Enter press sends only
	 * once.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Key press detected on Email EditText box, send invitation
		if (event == null || event.getAction() == KeyEvent.ACTION_DOWN){
			sendInvitation();
			return true;
		}
		return false;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                
        
        this.setContentView(R.layout.list_sharing_activity);
        
        mSendSharingButton = (Button) findViewById(R.id.send_sharing);
        mSendSharingButton.setOnClickListener(this);
        
        mManageUsersButton = (Button) findViewById(R.id.manage_user_button);
        mManageUsersButton.setOnClickListener(this);
        
        mResetListSharingButton = (Button) findViewById(R.id.reset_list_sharing);
        mResetListSharingButton.setOnClickListener(this);
        findViewById(R.id.view_terms_button).setOnClickListener(this);
        findViewById(R.id.accept_terms_button).setOnClickListener(this);
                
        mSharingInfoTextView = (TextView) findViewById(R.id.sharing_info);
        mSharingInfo2TextView = (TextView) findViewById(R.id.sharing_info_2);
        
        mUpdateLabelTextView = (TextView) findViewById(R.id.updateLabel);
        
        mSharingEmailEditText = (EditText) findViewById(R.id.sharing_email);
        mSharingEmailEditText.setOnEditorActionListener(this);
        
        mSharingEmailLabelTextView = (TextView) findViewById(R.id.sharing_email_label);
        
        mProgressLayout = (LinearLayout) findViewById(R.id.ProgressLayout);
        mErrorLabelTextView = (TextView) findViewById(R.id.errorLabel);
        
        mLinearLayoutButtons = (LinearLayout) findViewById(R.id.LinearLayoutButtons);
        
        mScrollView = (ScrollView) findViewById(R.id.list_sharing_scroll);

		GroceryIQApp app = (GroceryIQApp)this.getApplication();
	    // sPrefs must be set before updateUI runs, because updateUI ends in updateSyncDate, which
	    // reads the last sync date from it.
	    sPrefs = GroceryIQApp.getPreferences();		
		
		// The service gets the application context, not the activity, before updateUI queries its
		// state.
		ListSyncService.setContext(getApplicationContext());
        updateUI();
        
        // Built here on the UI thread, so messages posted from the worker threads and the sync
        // service are handled on that thread. It holds the activity only weakly.
        mListSharingHandler = new ListSharingHandler(this);
        this.setActivityHandler(mListSharingHandler);    
    }
    
    @Override
	protected void onResume() {
		// Refresh the last sync date
    	updateSyncDate();
    	
    	// Route sync service messages to this activity
		ListSyncService.setListSyncMessageHandler(this);

		// Requested after this activity is registered as the message handler, so any message the
		// sync produces can be routed to this screen.
		AutoSync.requestSync();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the service from routing messages to a paused screen; onResume registers it again.
		ListSyncService.setListSyncMessageHandler(null);
		GroceryIQUtils.hideKeyboard(this);

	}
    
    
	private void updateSyncDate(){
		updateSyncDate(false);
	}
    
    /**
     * The label shows only in sync modes 2 and 3. Passing now=true, or having no stored date (0),
     * shows the not-yet-updated text instead of a date. For example, mode 3 with a stored date of
     * 0 gives list_not_yet_updated, and mode 1 hides the label.
     */
    private void updateSyncDate(boolean now){
    	long lastSyncDate = (Long)sPrefs.getPreference(GroceryIQPreferences.ePreferenceId.SYNC_LAST_SUCCESSFUL_DATE);
    	if (ListSyncService.getSyncMode() == 3 || 
    			ListSyncService.getSyncMode() == 2){
    		mUpdateLabelTextView.setVisibility(View.VISIBLE);
    		if (lastSyncDate > 0 && !now){
    			SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.last_updated_date_format));
        		Date sDate = new Date(lastSyncDate);
    			mUpdateLabelTextView.setText(getString(R.string.last_updated_label, sdf.format(sDate)));
    		} else {
    			mUpdateLabelTextView.setText(R.string.list_not_yet_updated);
    		}
    	} else {
    		mUpdateLabelTextView.setVisibility(View.INVISIBLE);
    	}
    } 

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.send_sharing:
			
			sendInvitation();
			break;
			
		case R.id.manage_user_button:
			
			Intent manageUsersIntent = new Intent(this, ManageUsersActivity.class); 
			startActivity(manageUsersIntent);
			break;
		case R.id.reset_list_sharing:
			showDialog(DIALOG_RESET_LIST_SHARING);
			break;
		case R.id.view_terms_button:
			Intent termsIntent = new Intent(this, LicenseAgreementActivity.class);
			startActivity(termsIntent);
			break;
		case R.id.accept_terms_button:
			 // Moves to sync mode 2 and redraws first, so the progress area shows while
			 // SendSyncThread enables sync in the background.
			 ListSyncService.setSyncMode(2);
			 updateUI();
			 mWorkerOp = WORKER_SYNC_OP;
			 new SendSyncThread().start();
		}
	}
	
	/**
	 * An invalid address only shows DIALOG_INVALID_EMAIL. A valid one is either queued or sent at
	 * once, depending on whether a mode-2 sync is already running.
	 */
	private void sendInvitation(){
        if (GroceryIQUtils.isValidEmail(mSharingEmailEditText.getText().toString())){
        	
        	mEmailInvite = mSharingEmailEditText.getText().toString();
        	
        	// Check to make sure that it is okay to send a message now, if not add to pending queue.
        	if (ListSyncService.isSyncInProgress() && ListSyncService.getSyncMode() == 2){
				// The invite is queued with AutoSync instead of being sent. Message 109 then makes
				// the handler show DIALOG_SEND_INVITE_LATER with the queued address.
				AutoSync.addCommand(5, mEmailInvite);
				Message msg = new Message();
				msg.what = 109;
				msg.obj = mEmailInvite;
				
				mListSharingHandler.sendMessage(msg);
			} else {
	        	// Set before the thread starts so the progress dialog picks the invite text.
	        	mWorkerOp = WORKER_SEND_INVITE_OP;
	        	(new SendInviteSharingThread()).start();
        	}
        } else {
        	showDialog(DIALOG_INVALID_EMAIL);
        }			
	}
	
	
    /**
     * Activity caches each dialog by id after its first creation. Dialogs whose text comes from
     * mCurrentMessage or mEmailReset call removeDialog when dismissed, so the next showDialog
     * builds them again with the current text.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_INVALID_EMAIL:
            dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.credentials_invalid_email)
                .setCancelable(false)
                .setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// Returns the user to the box with its text selected, ready to be retyped.
                    	mSharingEmailEditText.requestFocus();
                    	mSharingEmailEditText.selectAll();
                    }
                })
                .create();
            break;
        case DIALOG_RESET_LIST_SHARING:
        	
        	dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.reset_sharing_prompt)
                .setCancelable(true)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// Do nothing
                    }
                })
                .setPositiveButton(R.string.dialog_continue, new DialogInterface.OnClickListener(){
                	public void onClick(DialogInterface dialog, int id){
                		// The reset op and sync mode 4 are set before the thread starts, so the
                		// progress text and any updateUI call during the reset reflect the reset.
                		mWorkerOp = WORKER_RESET_SYNC_OP;                		                		
                		ListSyncService.setSyncMode(4);
                		mProgressLayout.setVisibility(View.INVISIBLE);                		
            			new ResetListSharingThread().start();
                	}
                })
                .create();
            
            break;
        case DIALOG_SEND_INVITE_LATER:
        	dialog = new AlertDialog.Builder(this)
            .setMessage(this.getString(R.string.sharing_invite_send_later, mCurrentMessage))
            .setCancelable(false)
            .setNegativeButton(R.string.dialog_continue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// The box is cleared only when the user acknowledges the dialog, so the
                	// address stays visible until then.
                	mSharingEmailEditText.setText("");
                	removeDialog(DIALOG_SEND_INVITE_LATER);
                }
            })
            .create();
        	break;
        case DIALOG_SEND_INVITE_SUCCESS:
        	dialog = new AlertDialog.Builder(this)
            .setMessage(this.getString(R.string.sharing_invite_sent, mCurrentMessage))
            .setCancelable(false)
            .setNegativeButton(R.string.dialog_continue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	mSharingEmailEditText.setText("");
                	removeDialog(DIALOG_SEND_INVITE_SUCCESS);
                }
            })
            .create();
        	break;
        case DIALOG_POPUP_MESSAGE:
        	dialog = new AlertDialog.Builder(this)
            .setMessage(mCurrentMessage)
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_continue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {                	
                	removeDialog(DIALOG_POPUP_MESSAGE);
                }
            })
            .create();        
        	break;
        case DIALOG_SYNC_RESET:
        	// mEmailReset is filled by handler message 110 just before this dialog is shown.
        	dialog = new AlertDialog.Builder(this)
            .setMessage(this.getString(R.string.sharing_reset, mEmailReset))
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {                	
                	removeDialog(DIALOG_SYNC_RESET);
                }
            })
            .create();        
        	break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
    }
    
	/**
	 * Updates views based on state of data
	 */
	private void updateUI(){	
		// Update any error message
		if (ListSyncService.getSyncMode() != 1 && ListSyncService.sCurrentRetryCount == 0){
			// Shown only outside sync mode 1 and when no retry is pending. mSyncError 4 is shown
			// as code 101, 5 as 100 and any other value as 0. For example, mSyncError 4 formats
			// list_share_server_error with "101".
			int errorCode = 0;
			switch (ListSyncService.mSyncError){
			case 4:
				errorCode = 101;
				break;
			case 5:
				errorCode = 100;
				break;
			}
			mErrorLabelTextView.setText(getResources().getString(R.string.list_share_server_error, String.valueOf(errorCode)));
			mErrorLabelTextView.setVisibility(View.VISIBLE);
		} else {
			mErrorLabelTextView.setVisibility(View.GONE);
		}
		
		// In sync mode 2 the progress area always shows, and the stored email label is hidden.
		if ((ListSyncService.getSyncMode() == 2)){
			
			mSharingInfoTextView.setVisibility(View.VISIBLE);
			mSharingInfoTextView.setText(R.string.sharing_info_5);
			mSharingInfo2TextView.setVisibility(View.VISIBLE);
			mSharingInfo2TextView.setText(R.string.sharing_info_6);
			
			mLinearLayoutButtons.setVisibility(View.VISIBLE);
			mSharingEmailLabelTextView.setVisibility(View.INVISIBLE);
			
			// With a host user id of 0, the buttons stay visible with invites enabled and user
			// management disabled. Any other id hides the whole button row.
			if (SyncUtils.getHostUserId(this) == 0L){
				mProgressLayout.setVisibility(View.VISIBLE);
				mManageUsersButton.setEnabled(false);
				mSendSharingButton.setEnabled(true);
			} else {
				mLinearLayoutButtons.setVisibility(View.INVISIBLE);
				mProgressLayout.setVisibility(View.VISIBLE);				
			}	
			// Forces the not-yet-updated text while mode 2 is in progress, whatever date is
			// stored.
			updateSyncDate(true);			
		} else {
			mSharingEmailLabelTextView.setVisibility(View.VISIBLE);
			
			// In mode 6 both action buttons show but are disabled, alongside the progress area.
			if (ListSyncService.getSyncMode() == 6){			
				mSharingInfoTextView.setVisibility(View.VISIBLE);
				mSharingInfoTextView.setText(R.string.sharing_info_7);
				mSharingInfo2TextView.setVisibility(View.VISIBLE);
				mSharingInfo2TextView.setText(R.string.sharing_info_8);
				mLinearLayoutButtons.setVisibility(View.VISIBLE);
				mProgressLayout.setVisibility(View.VISIBLE);
							
				mManageUsersButton.setEnabled(false);
				mSendSharingButton.setEnabled(false);
			} else {
				// Show the reset button
				mResetListSharingButton.setVisibility(View.VISIBLE);
					
				mProgressLayout.setVisibility(View.GONE);
				byte[] emailAddress = GroceryIQApp.getKeyStore().getEmailAddress();
				
				// The label text is built before the bytes are zeroed; swapping these steps would
				// show an empty-looking address.
				String emailString = new String(emailAddress);
				mSharingEmailLabelTextView.setText(emailString);
				
				// Set the array with zeros to get out of memory
				Arrays.fill(emailAddress, ((byte) 0));
				
				mSharingInfoTextView.setVisibility(View.VISIBLE);
				mSharingInfoTextView.setText(R.string.sharing_info_1);
				
				// Only mode 3 enables user management. There, a host user id of 0 keeps the
				// buttons with sharing_info_2, and any other id hides them and shows
				// sharing_info_4.
				if (ListSyncService.getSyncMode() == 3){ 
					mManageUsersButton.setEnabled(true);
					
					if (SyncUtils.getHostUserId(this) == 0L){
						mLinearLayoutButtons.setVisibility(View.VISIBLE);
						mSharingInfo2TextView.setVisibility(View.VISIBLE);
						mSharingInfo2TextView.setText(R.string.sharing_info_2);
					} else {
						mLinearLayoutButtons.setVisibility(View.INVISIBLE);
						mSharingInfo2TextView.setVisibility(View.VISIBLE);
						mSharingInfo2TextView.setText(R.string.sharing_info_4);
					}			
				} else {				
					// Other modes here hide both the button row and the second info line.
					mLinearLayoutButtons.setVisibility(View.INVISIBLE);
					mSharingInfo2TextView.setVisibility(View.INVISIBLE);
				}		
				updateSyncDate();
			
				mScrollView.invalidate();				
			}
		}
	}

	/**
	 * Called by ListSyncService for its messages; forwarding through mListSharingHandler moves the
	 * UI work onto the thread that created the handler.
	 */
	@Override
	public void handleMessage(Message msg){
		// All messages from the Sync Service should be sent to Main UI Handler
		mListSharingHandler.sendMessage(msg);
	}
	
	/**
	 * Runs the reset on a network thread and hands the email address returned by the service to
	 * the handler as message 108, which shows the reset dialog and redraws.
	 */
	private class ResetListSharingThread extends NetworkActivityHelper.NetworkThread{
		
		private ResetListSharingThread(){
			// NetworkThread is an inner class of NetworkActivityHelper, so it is built with this
			// activity's mNetworkHelper as its enclosing instance.
			ListSharingActivity.this.mNetworkHelper.super(true);
		}
		
		@Override
		public void runNetworkOperation() {
			String email = ListSyncService.resetListSharing(AppInfo.getInstance());
			
			Message msg = new Message();
			msg.what = 108;
			msg.obj = email;
			mListSharingHandler.sendMessage(msg);
			
			// Tracking is recorded after the UI message is posted, so the dialog does not wait on
			// it.
			GroceryIQKeyStore keyStore = GroceryIQApp.getKeyStore();
		    UserActionTracking uat = UserActionTracking.getInstance(ListSharingActivity.this.getApplicationContext());
			uat.trackEvent("ListSharingResetSelected", new String(keyStore.getUserId()));
		}		
	}
	
	
	/**
	 * Base for the sync and invite workers. It doubles the default timeout and leaves
	 * runNetworkOperation empty for subclasses to override.
	 */
	public abstract class ListSharingSyncThread extends NetworkActivityHelper.NetworkThread implements ThreadWithTimeoutInterface{
		@Override
		public int getTimeoutDelay() {
			// For example, a default delay of 30 becomes 60 for these workers.
			return getDefaultTimeoutDelay() * 2;
		}

		private ListSharingSyncThread(){
			ListSharingActivity.this.mNetworkHelper.super(true);
		}
		
		@Override
		public void runNetworkOperation(){
			
		}
		
		@Override
	    public void startLookingForTimeout() {
	        super.startLookingForTimeout();
	    }

	    @Override
	    public void stopLookingForTimeout() {
	       super.stopLookingForTimeout();
	    }
	}
	
	/**
	 * Sends one invite to mEmailInvite while holding the service semaphore, so it cannot overlap
	 * other workers that hold it.
	 */
	private class SendInviteSharingThread extends ListSharingSyncThread{

		private SendInviteSharingThread(){
			super();
		}
		
		@Override
		public void runNetworkOperation(){								
			try {
				// If acquire fails, the invite is not sent and nothing is released.
				ListSyncService.mSemaphore.acquire();		
			} catch (Exception e1) {
				e1.printStackTrace();		
				return;
			}
			
			int result = ListSyncService.sendSharingInvite(mEmailInvite, this);
			try {
				// Released before the UI message is posted, so a dialog waiting on the user never
				// holds the semaphore.
				ListSyncService.mSemaphore.release();		
			} catch (Exception e) {
				e.printStackTrace();		
			}
			
			// Results 0 and 1 both count as sent: message 105 shows DIALOG_SEND_INVITE_SUCCESS
			// with the address, and the event is tracked with the stored user id.
			if (result == 0 || result == 1){																				
				// Set the Alert dialog to show that it was successfully sent
				Message msg = new Message();
				msg.what = 105;
				msg.obj = mEmailInvite;
				mListSharingHandler.sendMessage(msg);

				GroceryIQKeyStore keyStore = GroceryIQApp.getKeyStore();
			    UserActionTracking uat = UserActionTracking.getInstance(ListSharingActivity.this.getApplicationContext());
				uat.trackEvent("ListSharingInviteSent", new String(keyStore.getUserId()));
			} else {
				// Any other result posts 106 and shows no success dialog.
				mListSharingHandler.sendEmptyMessage(106);
			}
		}

		@Override
		public boolean isTimeoutDialogEnabled() {
			return true;
		}		
	}
	
	/**
	 * Enables sync under the semaphore and moves to mode 3 on result 0 or 1. Any other result
	 * leaves the mode at the 2 that the accept-terms click set.
	 */
	private class SendSyncThread extends ListSharingSyncThread{

		private SendSyncThread(){
			super();
		}
		
		@Override
		public void runNetworkOperation(){				
			// Clearing the last-success date means updateSyncDate shows the not-yet-updated text
			// until a positive date is stored again.
			AutoSync.forceDBChange();
			sPrefs.setPreference(GroceryIQPreferences.ePreferenceId.SYNC_LAST_SUCCESSFUL_DATE, 0);
			try {
				ListSyncService.mSemaphore.acquire();		
			} catch (Exception e1) {
				e1.printStackTrace();		
				return;
			}
			int result = ListSyncService.enableSync(this);
			if (result == 0 || result == 1){
				ListSyncService.setSyncMode(3);					
			} 
			try {
				ListSyncService.mSemaphore.release();		
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sent on every outcome once the semaphore was acquired, after it is released.
			mListSharingHandler.sendEmptyMessage(ListSyncService.MESSAGE_UPDATE_UI);
		}

		@Override
		public boolean isTimeoutDialogEnabled() {
			return false;
		}		
	}
	
	/**
	 * Mirror of SendSyncThread for turning sharing off: results 0 and 1 move the sync mode to 1,
	 * and the UI is refreshed after the semaphore is released.
	 */
	private class DisableSyncThread extends ListSharingSyncThread{

		private DisableSyncThread(){
			super();
		}
		
		@Override
		public void runNetworkOperation(){					
			
			try {
				ListSyncService.mSemaphore.acquire();		
			} catch (Exception e1) {
				e1.printStackTrace();		
			}
			int result = ListSyncService.disableSync(this);
			if (result == 0 || result == 1){
				ListSyncService.setSyncMode(1);				
			}			
			try {
				ListSyncService.mSemaphore.release();		
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mListSharingHandler.sendEmptyMessage(ListSyncService.MESSAGE_UPDATE_UI);
		}

		@Override
		public boolean isTimeoutDialogEnabled() {
			return false;
		}		
	}
	
	/**
	 * Static, and holding the activity only weakly, so queued messages do not keep a finished
	 * activity alive; once the activity is gone, messages are dropped.
	 */
	public static class ListSharingHandler extends Handler{

		private WeakReference<ListSharingActivity> mListSharingActivityWeakRef;
		
		public ListSharingHandler(ListSharingActivity listSharingActivity){
			mListSharingActivityWeakRef = new WeakReference<ListSharingActivity>(listSharingActivity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			ListSharingActivity listSharingActivity = mListSharingActivityWeakRef.get();
			if (listSharingActivity != null){
				
				switch (msg.what){
				case 103:
					listSharingActivity.updateUI();
					break;
				case 108:
					ListSyncService.showResetListSharingDialog(listSharingActivity, (String) msg.obj);
					listSharingActivity.updateUI();
					break;
				case 110:
					// Stored in the static field before showDialog, because onCreateDialog formats
					// DIALOG_SYNC_RESET from it.
					mEmailReset = (String) msg.getData().getString("RESET_EMAIL");
					listSharingActivity.showDialog(DIALOG_SYNC_RESET);
					break;
				case 105:
					listSharingActivity.mCurrentMessage = (String) msg.obj;
					listSharingActivity.showDialog(DIALOG_SEND_INVITE_SUCCESS);
					break;
				case 109:
					listSharingActivity.mCurrentMessage = (String) msg.obj;
					listSharingActivity.showDialog(DIALOG_SEND_INVITE_LATER);
					break;
				case 107:
					// Turns a network failure into a popup by posting message 101 with the network
					// error text back to this handler, then resets the sync state and redraws.
					Message dialogMsg = new Message();
					dialogMsg.what = 101;
					dialogMsg.obj =  listSharingActivity.getResources().getString(R.string.coupons_err_network_msg2);
					sendMessage(dialogMsg);
					// Reset the current state
					ListSyncService.resetSync();
					listSharingActivity.updateUI();					
					break;
				// The text goes into mCurrentMessage before showDialog, because
				// DIALOG_POPUP_MESSAGE reads it when the dialog is built.
				case 101:
					listSharingActivity.mCurrentMessage = (String) msg.obj;
					try{
						listSharingActivity.showDialog(DIALOG_POPUP_MESSAGE);
					} catch (Exception e) {
						// The dialog could not be shown; hand the message back to the sync service to retry later
						Message sendMsg = new Message();
						sendMsg.what = 101;
						sendMsg.obj = msg.obj;
						ListSyncService.sendMessageToHandler(sendMsg);
					}
					break;
				// Register errors, timeouts and interruptions all reset the sync state and redraw,
				// with no dialog of their own.
				case R.id.msg_register_error:
				case R.id.msg_network_timout:
				case R.id.msg_network_interrupted:
				case R.id.msg_network_interrupted_complete:
					// Reset the current state
					ListSyncService.resetSync();
					listSharingActivity.updateUI();					
					break;
				}		
			}
		}		
	}    
}
