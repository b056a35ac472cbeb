/*
 * Drives the list-sharing screen. It reads the sync mode and host user id from
 * GroceryIQListSyncService to decide which texts, buttons and progress views to show. It also
 * starts background threads that enable sync, send an invitation or reset sharing. Each network
 * thread runs off the UI thread and reports back by posting numeric codes to mHandler, which shows
 * dialogs or calls updateUI on the handler's thread. The sync service pushes its own messages in
 * through handleMessage only while the screen is resumed, because the activity registers itself in
 * onResume and unregisters in onPause. mWorkerOp is set before each thread starts and picks the
 * progress text, while mCurrentMessage and mEmailReset carry the text that a dialog is built from.
 */
package com.obletix.GroceryIQ;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.mobile.listsharing.GroceryIQAutoSync;
import com.obletix.mobile.listsharing.GroceryIQListSyncService;
import com.obletix.mobile.networking.GroceryIQNetworkActivityHelper;
import com.obletix.mobile.networking.GroceryIQThreadWithTimeoutInterface;
import com.obletix.mobile.tracking.UserActionTracking;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the list sharing properties and UI
 */
public class GroceryIQListSharingActivity extends GroceryIQBaseActivity implements View.OnClickListener,
    GroceryIQListSyncService.IListSyncMessageHandler {

    /**
     * Turn logging on and off
     */
    public static final boolean DBG = false;
    /**
     * Ids passed to showDialog and switched on in onCreateDialog.
     */
    private static final int DIALOG_INVALID_EMAIL = 200;
    private static final int DIALOG_RESET_LIST_SHARING = 201;
    private static final int DIALOG_SEND_INVITE_LATER = 202;
    private static final int DIALOG_SEND_INVITE_SUCCESS = 203;
    private static final int DIALOG_POPUP_MESSAGE = 204;
    /**
     * Public, unlike the other dialog ids; handler code 110 shows it with the address stored in
     * mEmailReset.
     */
    public static final int DIALOG_SYNC_RESET = 205;

    /**
     * Values for mWorkerOp, which getProgressDialogMessage maps to a progress text resource.
     */
    private static final int WORKER_SYNC_OP = 1;
    private static final int WORKER_SEND_INVITE_OP = 2;
    private static final int WORKER_DISABLE_SYNC_OP = 3;
    private static final int WORKER_RESET_SYNC_OP = 4;

    /**
     * Static, assigned in onCreate from the application object; updateSyncDate and SendSyncThread
     * read it, so it must be set before the first updateUI call.
     */
    private static GroceryIQPreferences sPrefs = null;

    /**
     * Public codes, one for each named sync stage, numbered consecutively from 1000.
     */
    public static final int SYNC_STATE_SOAP_GENERATION = 1000;
    public static final int SYNC_STATE_ENCRYPTION = 1001;
    public static final int SYNC_STATE_SEND_SERVER = 1002;
    public static final int SYNC_STATE_READ_RESPONSE = 1003;
    public static final int SYNC_STATE_DECRYPT_RESPONSE = 1004;
    public static final int SYNC_STATE_PARSE_RESPONSE = 1005;
    public static final int SYNC_STATE_UPDATE_STORES = 1006;
    public static final int SYNC_STATE_UPDATE_ITEMS = 1007;
    /**
     * Address shown in the DIALOG_SYNC_RESET text; handler code 110 stores it from the message
     * bundle just before showing the dialog.
     */
    public static String mEmailReset = null;

    /**
     * Text that the popup, invite-later and invite-success dialogs are built from; handler codes
     * 101, 109 and 105 set it immediately before calling showDialog.
     */
    private String mCurrentMessage = "";

    /**
     * Worker task
     */
    private int mWorkerOp = WORKER_SYNC_OP;
    
    /**
     * Holds email string for save instance state
     */
    private String mEmailInvite = null;   
    
    /**
     * {@inheritDoc}
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.list_sharing_view);
        Button sendInvite = (Button) findViewById(R.id.send_sharing);
        sendInvite.setOnClickListener(this);

        Button btnManageUser = (Button) findViewById(R.id.manage_user_button);
        btnManageUser.setOnClickListener(this);

        Button resetSharing = (Button) findViewById(R.id.reset_list_sharing);
        resetSharing.setOnClickListener(this);
                
        GroceryIQApp application = (GroceryIQApp) getApplication();
        sPrefs = application.getPreferences();
        
        // The initial layout comes entirely from the service's current sync mode, so the screen is
        // set up before any message arrives.
        updateUI();
        setActivityHandler(mHandler);
    }

    /**
     * {@inheritDoc}
     */
    protected void onResume() {
        // Refreshes the last-update label from preferences each time the screen returns to the
        // foreground, then registers for service messages.
        updateSyncDate();
        GroceryIQListSyncService.setListSyncMessageHandler(this);
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    protected void onPause() {
        super.onPause();
        // Unregisters so the service stops delivering messages into this paused activity; onResume
        // registers it again.
        GroceryIQListSyncService.setListSyncMessageHandler(null);
        GroceryIQUtils.hideKeyboard(this);
    }

    /**
     * Updates last sync date label.
     */
    private void updateSyncDate() {
        // Shows the saved date without forcing the not-yet-updated text.
        updateSyncDate(false);
    }

    /**
     * Updates last sync date label.
     * @param reset clear last saved date
     */
    private void updateSyncDate(boolean reset) {
        // Stored as epoch milliseconds, as new Date(date) below expects; the cast unboxes, so the
        // preference must hold a Long.
        long date = (Long) sPrefs
                .getPreference(GroceryIQPreferences.ePreferenceId.SYNC_LAST_SUCCESSFUL_DATE);

        TextView updateDate = (TextView) findViewById(R.id.updateLabel);
        // The label is shown only in sync modes 2 and 3; in every other mode it is made INVISIBLE,
        // which keeps its layout space.
        if ((GroceryIQListSyncService.getSyncMode() == 3)
                || (GroceryIQListSyncService.getSyncMode() == 2)) {

            updateDate.setVisibility(View.VISIBLE);
            // A date of zero or less, which SendSyncThread writes before enabling sync, shows the
            // not-yet-updated text instead of a time. A reset request from updateUI in mode 2 does
            // the same.
            if (date <= 0 || reset) {
                updateDate.setText(R.string.list_not_yet_updated);
            }
            else {
                // hh is the 12-hour clock and aa the AM/PM marker, formatted in the default locale
                // and time zone, so a saved time of 14:05 reads "List updated at 02:05 PM on "
                // followed by month/day/two-digit year.
                SimpleDateFormat ft = new SimpleDateFormat("hh:mm aa 'on' MM/dd/yy");
                Date d = new Date(date);
                String text = ft.format(d);
                updateDate.setText("List updated at " + text);
            }
        }
        else {
            updateDate.setVisibility(View.INVISIBLE);
        }


    }

    /**
     * Click handler on this screen.
     * @param v view that was clicked.
     */
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids without a case are ignored.
        switch (v.getId()) {
            case R.id.send_sharing: {
                sendInvitation();
                break;
            }
            case R.id.manage_user_button: {
                Intent manageUsersIntent = new Intent(this, GroceryIQManageUsersActivity.class);
                startActivity(manageUsersIntent);
                break;
            }
            case R.id.reset_list_sharing: {
                // Only opens the confirmation; the reset itself starts from that dialog's Continue
                // button.
                showDialog(DIALOG_RESET_LIST_SHARING);
                break;
            }
            case R.id.view_terms_button: {
                Intent termsIntent = new Intent(this, GroceryIQTermsAndConditionsActivity.class);
                startActivity(termsIntent);
                break;
            }
            case R.id.accept_terms_button: {
                /*
                 * Accept the terms and conditions and move forward
                 */
                GroceryIQListSyncService.setSyncMode(2);
                // updateUI runs after the mode change so the screen switches to its mode 2 layout
                // before the thread starts.
                updateUI();
                // Set before starting the thread so getProgressDialogMessage returns the matching
                // text, which is 0 for this operation.
                mWorkerOp = WORKER_SYNC_OP;
                SendSyncThread send = new SendSyncThread();
                send.start();
                break;
            }
            default: {
                break;
            }

        }
        return;
    }

    /**
     * attempts to send the invitation to user email or save it for later
     * email address is verified
     */
    private void sendInvitation() {

        EditText tvInvite = (EditText) findViewById(R.id.sharing_email);
        // On success the address is stored in mEmailInvite because both the worker thread and the
        // queued command read it from there.
        if (GroceryIQUtils.isValidEmail(tvInvite.getText().toString())) {
            mEmailInvite = tvInvite.getText().toString();
            // The invite goes out at once unless a sync is running while the mode is 2. Example:
            // mode 3 with a sync running passes the second test, so it is sent now; mode 2 with a
            // sync running fails both tests and is queued.
            if (!GroceryIQListSyncService.isSyncInProgress()
                    || GroceryIQListSyncService.getSyncMode() != 2) {
                /*
                 * Send invite now
                 */
                mWorkerOp = WORKER_SEND_INVITE_OP;
                SendInviteSharingThread send = new SendInviteSharingThread();
                send.start();
            }
            else {
                /*
                 * Save this invite for later and send the mail after the sync is done
                 */
                GroceryIQAutoSync.addCommand(5,
                        mEmailInvite);
                // Posts code 109 rather than calling showDialog directly, so the invite-later
                // dialog goes through the handler path that sets mCurrentMessage first.
                Message msg = new Message();
                msg.what = 109;
                msg.obj = mEmailInvite;
                mHandler.sendMessage(msg);
            }
        }
        else {
            // On an invalid address nothing is sent; the dialog's Close button refocuses and
            // selects the email field.
            showDialog(DIALOG_INVALID_EMAIL);
        }
    }

    /**
     * Creates sharing UI dialogs
     * @param id dialog id
     */
    protected Dialog onCreateDialog(int id) {
        // The activity caches each dialog by id after it is first created. Dialogs whose text
        // depends on mCurrentMessage or mEmailReset call removeDialog when closed, so the next
        // showDialog rebuilds them with the new value.
        switch (id) {
            case (DIALOG_RESET_LIST_SHARING): {
                return new AlertDialog.Builder(this)
                        .setMessage(
                                "Resetting list sharing will stop sharing your list with others, and cancel any pending invitations you may have sent.\n\nThe list data currently on this device will not be affected.")
                        .setCancelable(true)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            // Empty handler: the button still dismisses the dialog, and nothing
                            // else changes.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                /*
                                 * Force disconnect
                                 */

                                mWorkerOp = WORKER_RESET_SYNC_OP;
                                // The mode is set to 4 and the progress layout hidden before the
                                // reset thread starts; mWorkerOp, set just above, makes the
                                // progress text the reset string.
                                GroceryIQListSyncService
                                        .setSyncMode(4);
                                LinearLayout ll = (LinearLayout) findViewById(R.id.ProgressLayout);
                                ll.setVisibility(View.INVISIBLE);

                                ResetListSharingThread reset = new ResetListSharingThread();
                                reset.start();

                            }
                        }).create();
            }
            case (DIALOG_INVALID_EMAIL): {
                // Not removed after closing; its text is fixed, so the cached instance can be
                // reused.
                return new AlertDialog.Builder(this)
                .setMessage("Invalid email. Please try again.")
                .setCancelable(false)
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        /*
                         * Highlight the email address box
                         */
                        EditText et = (EditText) findViewById(R.id.sharing_email);
                        et.requestFocus();
                        et.selectAll();
                    }
                }).create();
            }
            case (DIALOG_SEND_INVITE_LATER): {
                // mCurrentMessage is concatenated at creation time, which is why Continue removes
                // the dialog instead of only dismissing it.
                return new AlertDialog.Builder(this)
                .setMessage(
                        "An invitation will be send to " + mCurrentMessage
                        + " as soon as the sync is done.")
                        .setCancelable(false)
                        .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                /*
                                 * Clear email address box once the information has been stored
                                 */
                                EditText et = (EditText) findViewById(R.id.sharing_email);
                                et.setText("");
                                removeDialog(DIALOG_SEND_INVITE_LATER);
                            }
                        }).create();
            }
            case (DIALOG_SEND_INVITE_SUCCESS): {
                // Built like the invite-later dialog: the address is fixed in the text at
                // creation, and Continue clears the email field and removes the dialog.
                return new AlertDialog.Builder(this)
                .setMessage(
                        "An invitation to share your list was sent to "
                                + mCurrentMessage
                                + "\n\n To accept the invitation, the user must log in or register with that email address in Grocery iQ on their device.")
                                .setCancelable(false)
                                .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        /*
                                         * Clear email address box once the information has been stored
                                         */
                                        EditText et = (EditText) findViewById(R.id.sharing_email);
                                        et.setText("");
                                        removeDialog(DIALOG_SEND_INVITE_SUCCESS);
                                    }
                                }).create();
            }
            case (DIALOG_POPUP_MESSAGE): {
                // Shows whatever text handler code 101 stored; removing it on Continue lets the
                // next code 101 message show new text.
                return new AlertDialog.Builder(this)
                        .setMessage(mCurrentMessage)
                        .setCancelable(false)
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                            removeDialog(DIALOG_POPUP_MESSAGE);
                        }
                        }).create();
            }
            case (DIALOG_SYNC_RESET): {
                    // Reads the static mEmailReset at creation; removing it on OK keeps a later
                    // reset from showing the old address.
                    return new AlertDialog.Builder(this)
                            .setMessage("List sharing has been reset for " + mEmailReset + ".")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    removeDialog(DIALOG_SYNC_RESET);
                                }
                            }).create();
            }
            default: {
                break;
            }
        }
        // Unknown ids fall through to the base implementation.
        return super.onCreateDialog(id);
    }

    /**
     * Sets the screen's views from the service's sync mode, host user id, retry count and error.
     * It reads only service state, so it can be called again after any message without arguments.
     */
    private void updateUI() {

        if (GroceryIQListSyncService.getSyncMode() != 1) {
            // The error label shows only when the mode is not 1 and the retry count is 0;
            // otherwise it is GONE.
            if (GroceryIQListSyncService.sCurrentRetryCount == 0) {
                // Maps the service error to the number shown: mSyncError 4 gives 101 and 5 gives
                // 100. Any other value leaves 0, so error 7 shows code 0.
                int errorCode = 0;
                switch (GroceryIQListSyncService.mSyncError) {
                    case 4:
                        errorCode = 101;
                        break;
                    case 5:
                        errorCode = 100;
                        break;
                }

                TextView errorLabel = (TextView) findViewById(R.id.errorLabel);
                errorLabel.setText(getResources().getString(R.string.list_share_server_error,
                        String.valueOf(errorCode)));

                errorLabel = (TextView) findViewById(R.id.errorLabel);
                errorLabel.setVisibility(View.VISIBLE);
            }
            else {
                TextView errorLabel = (TextView) findViewById(R.id.errorLabel);
                errorLabel.setVisibility(View.GONE);
            }
        }
        else {
            TextView errorLabel = (TextView) findViewById(R.id.errorLabel);
            errorLabel.setVisibility(View.GONE);
        }

        // Mode 2: both info lines use texts 5 and 6 and the progress layout is visible; the host
        // user id decides whether the button row is shown.
        if (GroceryIQListSyncService.getSyncMode() == 2) {
            // With no host user id the buttons stay visible, with sending enabled and user
            // management disabled.
            if (GroceryIQListSyncService.getHostUserId() == 0) {
                /*
                 * Connect in progress
                 */
                TextView sharingInfo = (TextView) findViewById(R.id.sharing_info);
                sharingInfo.setVisibility(View.VISIBLE);
                sharingInfo.setText(R.string.sharing_info_5);

                TextView sharingInfo2 = (TextView) findViewById(R.id.sharing_info_2);
                sharingInfo2.setVisibility(View.VISIBLE);
                sharingInfo2.setText(R.string.sharing_info_6);

                LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutButtons);
                ll.setVisibility(View.VISIBLE);
                ll = (LinearLayout) findViewById(R.id.ProgressLayout);
                ll.setVisibility(View.VISIBLE);
                Button btnManageUser = (Button) findViewById(R.id.manage_user_button);
                btnManageUser.setEnabled(false);
                Button btnSend = (Button) findViewById(R.id.send_sharing);
                btnSend.setEnabled(true);
            }
            else {
                /*
                 * Connect in progress
                 */
                TextView sharingInfo = (TextView) findViewById(R.id.sharing_info);
                sharingInfo.setVisibility(View.VISIBLE);
                sharingInfo.setText(R.string.sharing_info_5);
                sharingInfo = (TextView) findViewById(R.id.sharing_info_2);
                sharingInfo.setVisibility(View.VISIBLE);
                sharingInfo.setText(R.string.sharing_info_6);
                LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutButtons);
                // With a host user id set, the whole button row is hidden.
                ll.setVisibility(View.INVISIBLE);

                /*
                 * Show Progress Bar
                 */
                ll = (LinearLayout) findViewById(R.id.ProgressLayout);
                ll.setVisibility(View.VISIBLE);

            }
            // Passing true forces the not-yet-updated text whatever date is saved.
            updateSyncDate(true);
        }
        else if (GroceryIQListSyncService.getSyncMode() == 6) {
            // Mode 6: texts 7 and 8, progress visible, and the button row shown with both send and
            // manage disabled.
            TextView sharingInfo = (TextView) findViewById(R.id.sharing_info);
            sharingInfo.setVisibility(View.VISIBLE);
            sharingInfo.setText(R.string.sharing_info_7);
            sharingInfo = (TextView) findViewById(R.id.sharing_info_2);
            sharingInfo.setVisibility(View.VISIBLE);
            sharingInfo.setText(R.string.sharing_info_8);
            
            LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutButtons);
                ll.setVisibility(View.VISIBLE);
            ll = (LinearLayout) findViewById(R.id.ProgressLayout);
            ll.setVisibility(View.VISIBLE);
            Button btnManageUser = (Button) findViewById(R.id.manage_user_button);
            btnManageUser.setEnabled(false);
            Button btnSend = (Button) findViewById(R.id.send_sharing);
            btnSend.setEnabled(false);
        }
        else {
            /*
             * Show the reset list sharing button
             */
            Button reset = (Button) findViewById(R.id.reset_list_sharing);
            // Every mode other than 2 and 6 shows the reset button and removes the progress
            // layout.
            reset.setVisibility(View.VISIBLE);
            LinearLayout ll = (LinearLayout) findViewById(R.id.ProgressLayout);
            ll.setVisibility(View.GONE);

            // Mode 3 enables user management. The host user id then picks between texts 1 and 2
            // with the buttons shown, or texts 3 and 4 with the buttons hidden.
            if (GroceryIQListSyncService.getSyncMode() == 3) {
                Button btnManageUser = (Button) findViewById(R.id.manage_user_button);
                btnManageUser.setEnabled(true);
                if (GroceryIQListSyncService.getHostUserId() == 0) {
                    /*
                     * User failed to connect
                     */
                    ll = (LinearLayout) findViewById(R.id.LinearLayoutButtons);
                    ll.setVisibility(View.VISIBLE);

                    TextView tv2fix = (TextView) findViewById(R.id.sharing_info);
                    tv2fix.setVisibility(View.VISIBLE);
                    tv2fix.setText(R.string.sharing_info_1);

                    tv2fix = (TextView) findViewById(R.id.sharing_info_2);
                    tv2fix.setVisibility(View.VISIBLE);
                    tv2fix.setText(R.string.sharing_info_2);
                }
                else {
                    /*
                     * We are connected to host
                     */
                    ll = (LinearLayout) findViewById(R.id.LinearLayoutButtons);
                    ll.setVisibility(View.INVISIBLE);

                    TextView tv2fix = (TextView) findViewById(R.id.sharing_info);
                    tv2fix.setVisibility(View.VISIBLE);
                    tv2fix.setText(R.string.sharing_info_3);

                    tv2fix = (TextView) findViewById(R.id.sharing_info_2);
                    tv2fix.setVisibility(View.VISIBLE);
                    tv2fix.setText(R.string.sharing_info_4);

                }

            }
            else {
                // Any remaining mode hides the buttons and shows only the first info line, with
                // the base sharing text.
                ll = (LinearLayout) findViewById(R.id.LinearLayoutButtons);
                ll.setVisibility(View.INVISIBLE);

                TextView tv2fix = (TextView) findViewById(R.id.sharing_info);
                tv2fix.setVisibility(View.VISIBLE);
                tv2fix.setText(R.string.sharing_info);

                tv2fix = (TextView) findViewById(R.id.sharing_info_2);
                tv2fix.setVisibility(View.INVISIBLE);

            }

            /*
             * Update current sync datetime
             */
            updateSyncDate();
        }
    }
    
    /**
     * Disables sync on a network thread and sets mode 1 when the service returns 0 or 1; no
     * timeout dialog is shown for it.
     */
    private class DisableSyncThread extends ListSharingSyncThread {

        private DisableSyncThread() {
            super();
        }
    	
        @Override
        public boolean isTimeoutDialogEnabled() {
        	return false;
        }
        
    	public void runNetworkOperation() {
        	//TODO: Add meaningful timeout errmsg
        	try {
        		// The same service semaphore is acquired by the enable and invite threads around
        		// their service calls.
        		GroceryIQListSyncService.mSemaphore.acquire();
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        	int returnValue = GroceryIQListSyncService.disableSync(this);
        	// Only return values 0 and 1 change the mode; any other result leaves it as it was.
        	if ( (0 == returnValue) ||
        			(1 == returnValue) ) {
        		GroceryIQListSyncService.setSyncMode(1);
        	}
        	try {
        		// Released before the handler message is posted, so a waiting operation can
        		// proceed.
        		GroceryIQListSyncService.mSemaphore.release();
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        	// Posts code 100 to mHandler after the semaphore is released, whatever disableSync
        	// returned.
        	mHandler.sendEmptyMessage(100);
        }
        
    }

    /**
     * Thread to reset list sharing 
     */
    private class ResetListSharingThread extends GroceryIQNetworkActivityHelper.NetworkThread { 

        private ResetListSharingThread() {
            // Qualified superclass constructor call: NetworkThread is an inner class of the
            // network helper, so the activity's mNetworkHelper becomes its enclosing instance.
            GroceryIQListSharingActivity.this.mNetworkHelper.super(true);
        }

        /**
         * Resets sharing without taking the semaphore, posts the returned address as code 108,
         * then records a tracking event.
         */
        public void runNetworkOperation() {
            //TODO: Add meaningful timeout errmsg

            String userAddress = GroceryIQListSyncService.resetListSharing();

            Message msg = new Message();
            // Code 108 shows the service's reset dialog with this address and then refreshes the
            // screen through updateUI.
            msg.what = 108;
            msg.obj = userAddress;
            mHandler.sendMessage(msg);

			//UserActionTracking
        	GroceryIQKeyStore store = GroceryIQApp.getKeyStore();
    		UserActionTracking tracking =  UserActionTracking.getInstance(getApplicationContext());
    	    // The event carries the keystore's user id converted to a String.
    	    tracking.trackEvent("ListSharingResetSelected", new String(store.getUserId()));
        }
    }
    
    /**
     * Starts list sharing after the terms are accepted. It marks the local data as changed, clears
     * the last-sync date, enables sync, and sets mode 3 when the service returns 0 or 1.
     */
    private class SendSyncThread extends ListSharingSyncThread {

        private SendSyncThread() {
            super();
        }
    	
        @Override
        public boolean isTimeoutDialogEnabled() {
        	return false;
        }
        
    	public void runNetworkOperation() {
    		/*
    		 * Enable list sharing and force an update
    		 */
    	    
    	    GroceryIQAutoSync.forceDBChange();
            // Zeroing the date makes updateSyncDate show the not-yet-updated text until a positive
            // date is stored again.
            sPrefs.setPreference(GroceryIQPreferences.ePreferenceId.SYNC_LAST_SUCCESSFUL_DATE, 0);
    		
        	//TODO: Add meaningful timeout errmsg
        	try {
        		GroceryIQListSyncService.mSemaphore.acquire();
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        	// Called while the semaphore is held, with this thread passed to the service.
        	int returnValue = GroceryIQListSyncService.enableSync(this);
        	if ( (0 == returnValue) ||
        			(1 == returnValue) ) {
        		GroceryIQListSyncService.setSyncMode(3);
        	}
        	try {
        		GroceryIQListSyncService.mSemaphore.release();
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        	// Code 100 is posted whatever enableSync returned.
        	mHandler.sendEmptyMessage(100);
        }
    }
        
    /**
     * Base for the sync, disable and invite threads. It binds them to the activity's network
     * helper and doubles the timeout.
     */
    public abstract class ListSharingSyncThread extends GroceryIQNetworkActivityHelper.NetworkThread 
    implements GroceryIQThreadWithTimeoutInterface {

        private ListSharingSyncThread() {
            GroceryIQListSharingActivity.this.mNetworkHelper.super(true);
        }

        public int getTimeoutDelay() {
            // Twice the helper's default delay, so a default of 30 seconds gives 60.
            return getDefaultTimeoutDelay() * 2;
        }

        /**
         * Empty default; each subclass supplies its own operation.
         */
        public void runNetworkOperation() {
        }

        public void startLookingForTimeout() {
            // Delegates unchanged to NetworkThread so the thread meets
            // GroceryIQThreadWithTimeoutInterface.
            super.startLookingForTimeout();
        }

        public void stopLookingForTimeout() {
            super.stopLookingForTimeout();
        }
    }

    /**
     * Worker thread to send invite sharing request. Sync request is composed with list data
     */
    private class SendInviteSharingThread extends ListSharingSyncThread {

        private SendInviteSharingThread() {
            super();
        }

        /**
         * Reads mEmailInvite when it runs, so it uses the address sendInvitation stored just
         * before starting the thread.
         */
        public void runNetworkOperation() {
            //TODO: Add meaningful timeout errmsg
            try {
                GroceryIQListSyncService.mSemaphore.acquire();
            } catch (Exception e) {
                e.printStackTrace();
            }
            int returnValue = GroceryIQListSyncService.sendSharingInvite(mEmailInvite, this);
            // The semaphore is released before the result is checked, so it is freed on both the
            // success and the failure path.
            try {
                GroceryIQListSyncService.mSemaphore.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            /*
             * Evaluate return value
             */
            if ((returnValue == 0)
                    || (returnValue == 1)) {
                /*
                 * Notify the user that the invite was sent
                 */
                Message msg = new Message();
                // Code 105 stores the address in mCurrentMessage and shows the success dialog.
                msg.what = 105;
                msg.obj = mEmailInvite;
                mHandler.sendMessage(msg);

                //UserActionTracking
            	GroceryIQKeyStore store = GroceryIQApp.getKeyStore();
        		UserActionTracking tracking =  UserActionTracking.getInstance(getApplicationContext());
        	    tracking.trackEvent("ListSharingInviteSent", new String(store.getUserId()));
            }
            else {
                mHandler.sendEmptyMessage(106); // Cancel UI sync
            }
        }

        @Override
        public boolean isTimeoutDialogEnabled() {
            // Unlike the other sync threads, an invite that runs too long shows the timeout
            // dialog.
            return true;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public int getProgressDialogMessage() {
        // Returns a string resource id for the progress text selected by mWorkerOp. The sync and
        // disable operations return 0, and the general sync text is returned only for a value
        // outside the four worker codes.
        int resourceString = 0;

        switch (mWorkerOp) {
            case WORKER_SYNC_OP:
                resourceString = 0;
                break;
            case WORKER_SEND_INVITE_OP:
                resourceString = R.string.list_share_dialog_invite;
                break;
            case WORKER_DISABLE_SYNC_OP:
                resourceString = 0;
                break;
            case WORKER_RESET_SYNC_OP:
                resourceString = R.string.list_share_dialog_reset;
                break;
            default :
                resourceString = R.string.list_share_dialog_sync;
                break;

        }

        return resourceString;
    }

    /**
     * Handler of incoming messages from clients.
     */
    public Handler mHandler = new Handler() {       


        /**
         * {@inheritDoc}
         */
        public void handleMessage(Message msg) {

            // Runs on the main thread, the looper the no-argument Handler constructor bound to
            // when the activity was constructed, so view changes here are allowed. Codes with no
            // case are ignored.
            switch (msg.what) {
                case 103: {
                    /*
                     * Update UI
                     */
                    updateUI();
                    break;
                }      
                case 107: {
                    /*
                     * Clear Current Sync and go on main
                     */
                	//TODO: Change me for better message
                	Message msg2 = new Message();
                	// The popup is queued as code 101 rather than shown directly, so it appears
                	// after resetSync and updateUI below have run.
                	msg2.what = 101;
                	msg2.obj = getResources().getString(R.string.coupons_err_network_msg2);
                	mHandler.sendMessage(msg2);
                	GroceryIQListSyncService.resetSync();
                    updateUI();
                    break;
                }
                case 101: {
                    mCurrentMessage = (String) msg.obj;
                    
                	try {
                		// If showDialog throws, the same text is handed back to the sync service
                		// to be delivered again.
                		showDialog(DIALOG_POPUP_MESSAGE);
                	} catch (Exception e) {
                		/*
                		 * Failed to display the message, retry by resending it
                		 */
                		Message retry = new Message();
            			retry.what = 101;
            			retry.obj = msg.obj;
            			GroceryIQListSyncService.sendMessageToHandler(retry);
            		}
                    break;
                }      
                case 109: {
                    mCurrentMessage = (String) msg.obj;
                    showDialog(DIALOG_SEND_INVITE_LATER);
                    break;
                }
                case 105: {
                    mCurrentMessage = (String) msg.obj;
                    showDialog(DIALOG_SEND_INVITE_SUCCESS);
                    break;
                }
                // All four network helper outcomes are handled the same way: drop the current sync
                // and redraw the screen.
                case R.id.msg_network_interrupted_complete:
                case R.id.msg_network_timout:
                case R.id.msg_network_interrupted:
                case R.id.msg_register_error: {
                    /*
                     * Reset Current Sync and go back to the UI
                     */
                	GroceryIQListSyncService.resetSync();
                    updateUI();
                    break;
                }
                case 108: {
                    GroceryIQListSyncService.showResetListSharingDialog(GroceryIQListSharingActivity.this,(String)msg.obj);
                    updateUI();
                    break;
                }
                case 110: {
                    // The address arrives in the message bundle under RESET_EMAIL, not in msg.obj.
                    // It must be stored before showDialog builds the dialog.
                    mEmailReset = msg.getData().getString("RESET_EMAIL");
                    showDialog(DIALOG_SYNC_RESET);
                    break;
                }
            }
        }
    };

    /**
     * Called by the sync service.
     * 
     * @param msg containing data.
     */
    public void handleMessage(Message msg) {
        // Forwards service messages to mHandler so they are processed on its thread in arrival
        // order rather than on the caller's thread.
        mHandler.sendMessage(msg);
    }

    /**
     * Returns debug tag
     * @return debug tag
     */
    public String getLogTag() {
        return "GroceryIQListSharingActivity";
    }

}
