/*
 * Lets the user email their clipped coupons to an address, prefilled from the key store's saved
 * email. The send button or the keyboard's editor action validates the address, hides the button
 * and starts SendEmailThread in the background. That thread queries the matching offers and asks
 * the bound couponing service to turn them into an offer list id. It then sends that id with the
 * address over the network and records tracking events. It reports back through MainHandler on the
 * main thread: success finishes the activity with RESULT_OK, and failure shows a toast and
 * restores the button.
 */
package com.obletix.GroceryIQ.couponing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryIQBaseActivity;
import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.R;
import com.obletix.mobile.couponing.GroceryIQCouponingLocalService;
import com.obletix.mobile.couponing.GroceryIQSendOffersByEmailMessage;
import com.obletix.mobile.networking.GroceryIQNetworkActivityHelper;
import com.obletix.mobile.networking.GroceryIQNetworkHandler;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQOffer;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations.OpOffersList;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.OffersTableDef;

import java.util.Arrays;

public class GroceryIQEmailCouponsActivity
    extends GroceryIQBaseActivity
    implements View.OnClickListener, TextView.OnEditorActionListener
{

    @Override
    public int getProgressDialogMessage()
    {
        // Supplies the send-coupons progress string to the base activity.
        return R.string.send_coupons_progress;
    }

    @Override
    public String getLogTag()
    {
        return TAG;
    }

    private static String TAG = "GroceryIQEmailCouponsActivity";

    // PII Marker Start:  Managed PII within this file:
    //                    User's e-mail addresses.
    //                    User's offer data (name, description, etc).

    // Login Info
    private String mDefaultEmailAddress;
    private EditText mEmailAddress;
    private Button mEmailButton;

    /**
     * Set only between onServiceConnected and onServiceDisconnected; SendEmailThread reads it from
     * its background thread.
     */
    private GroceryIQCouponingLocalService mCouponingService;
    /**
     * Holds the result of bindService in onCreate so unbindService runs at most once, from
     * whichever of finish or onDestroy comes first; unbinding a connection that is not bound
     * throws IllegalArgumentException.
     */
    private boolean mConnectionBound = false;
    private ServiceConnection mConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            mCouponingService = ((GroceryIQCouponingLocalService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            mCouponingService = null;
        }
    };

    // Misc
    private static final int DIALOG_EMAIL_PROBLEM = 100;

    /**
     * Handles messages that will be sent to the main thread from background threads.
     */
    private MainHandler mMainHandler;

    /**
     * SQL selection for the offers to email: type Standard or StandardAndLoyaltyCard, coupon state
     * Clipped, and SC state anything but OnCard. The parentheses around the OR are required
     * because SQL's AND binds tighter than OR; without them a Standard offer would match whatever
     * its states.
     */
    private final static String mWhereClause =
        "(" + OffersTableDef.QUALIFIED_TYPE + " = "
        +
        GroceryIQOffer.GroceryIQOfferType.Standard.type()
        +
        " OR "
        +
        OffersTableDef.QUALIFIED_TYPE + " = "
        +
        GroceryIQOffer.GroceryIQOfferType.StandardAndLoyaltyCard.type()
        +
        ")"
        +
        " AND "
        +
        OffersTableDef.QUALIFIED_CPN_STATE
        + " = "
        +
        GroceryIQOffer.GroceryIQOfferState.Clipped.state()
        +
        " AND "
        +
        OffersTableDef.QUALIFIED_SC_STATE
        + " != "
        +
        GroceryIQOffer.GroceryIQOfferState.OnCard.state();

    /**
     * Columns read for each matching offer and handed, through the cursor, to the couponing
     * service to build the offer list.
     */
    private final static String[] PROJECTION =
    {
       OffersTableDef.QUALIFIED_OFFERID,
       OffersTableDef.QUALIFIED_VALUE,
       OffersTableDef.QUALIFIED_TYPE,
       OffersTableDef.QUALIFIED_BRAND,
       OffersTableDef.QUALIFIED_SUMMARY,
       OffersTableDef.QUALIFIED_L1TEXT,
       OffersTableDef.QUALIFIED_L2TEXT,
       OffersTableDef.QUALIFIED_CATEGORYID,
       OffersTableDef.QUALIFIED_CATEGORYDESC,
       OffersTableDef.QUALIFIED_EXPIRATIONDATE,
       OffersTableDef.QUALIFIED_ACTIVEDATE,
       OffersTableDef.QUALIFIED_SLOT
    };

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // The dialog is not cancelable, so the only way out is Continue, which puts focus back
            // in the address field and selects its contents for retyping.
            case DIALOG_EMAIL_PROBLEM:
            {
                // Build and return an AlertDialog
                dialog =
                new AlertDialog.Builder(this).setMessage("Please enter a valid email address.").setCancelable(false)
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            mEmailAddress.requestFocus();
                            mEmailAddress.selectAll();
                        }
                    }).create();
            }
            break;
            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_coupons);

        mEmailButton = (Button) findViewById(R.id.send_email);
        mEmailButton.setOnClickListener(this);

        mEmailAddress = (EditText)findViewById(R.id.target_email_address);

        // The handler is tied to the main looper so results posted from SendEmailThread run on the
        // UI thread.
        mMainHandler = new MainHandler(this.getMainLooper());

        // Start service and then handle it if we connect
        mConnectionBound = bindService(new Intent(this, GroceryIQCouponingLocalService.class), mConnection, Context.BIND_AUTO_CREATE);

        mEmailAddress.setOnEditorActionListener(this);

        //
        //  Initialize editboxes with default values (if any)
        //
        byte[] email = GroceryIQApp.getKeyStore().getEmailAddress();
        if (email != null)
        {
            // The key store returns raw bytes, decoded here with the platform default charset; the
            // string is kept to compare with the address actually used when tracking.
            mDefaultEmailAddress = new String(email);
            mEmailAddress.setText(mDefaultEmailAddress);

            /* Wipe out the e-mail address that we got from memory.  A copy is still loose in the text field though! */
            Arrays.fill(email, (byte) 0);
        }

        updateEmailProgress(false);
    }

    @Override
    public void finish()
    {
        // onDestroy repeats this guarded unbind; resetting the flag here turns that second call
        // into a no-op.
        if (mConnectionBound)
        {
            unbindService(mConnection);
            mConnectionBound = false;
        }
        super.finish();
    }

    @Override
    protected void onDestroy()
    {
        if (mConnectionBound)
        {
            unbindService(mConnection);
            mConnectionBound = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        GroceryIQUtils.hideKeyboard(this);
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.send_email:
            {
                sendEmail();
            }
            break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // A null event comes from IME actions such as Done; a hardware Enter key delivers both
        // down and up events, so sending only on ACTION_DOWN starts one send per press.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
        {
            sendEmail();
            return true;
        }
        return false;
    }

    /**
     * Start asynchronous e-mailing.
     */
    private boolean sendEmail()
    {
        boolean emailBegun = false;
        String email = mEmailAddress.getText().toString();

        // An empty field short-circuits before isValidEmail is called.
        if (TextUtils.isEmpty(email) || !GroceryIQUtils.isValidEmail(email))
        {
            showDialog(DIALOG_EMAIL_PROBLEM);
        }
        else
        {
            // Hiding the button before the thread starts keeps a second tap from starting another
            // send; the button returns only on the network-error path.
            updateEmailProgress(true);
            (new SendEmailThread(email)).start();

            emailBegun = true;
        }
        return emailBegun;
    }

    /**
     * Update the progress bar and the send button.
     */
    private void updateEmailProgress(boolean inProgress)
    {
        int buttonVisibility =  View.VISIBLE;

        if (inProgress)
        {
            buttonVisibility =  View.GONE;
        }
        mEmailButton.setVisibility(buttonVisibility);
    }

    /**
     * Main thread handler for messages from background threads.
     */
    private class MainHandler extends Handler
    {

        MainHandler(Looper mainLooper)
        {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // This handler reacts to msg_finish and msg_show_network_error. Other message ids fall
            // through with no effect here.
            switch (msg.what)
            {
                // Success ends the activity with RESULT_OK; finish also unbinds the service.
                case R.id.msg_finish:
                {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
                // Failure leaves the activity open and shows the button again so the user can
                // retry.
                case R.id.msg_show_network_error:
                {
                    Toast.makeText(GroceryIQEmailCouponsActivity.this, "Unable to send coupons. Please try again.", Toast.LENGTH_LONG).show();
                    updateEmailProgress(false);
                }
                break;
            }
        }
    }

    private class SendEmailThread extends GroceryIQNetworkActivityHelper.NetworkThread
    {
        private String mEmailAddress = null;

        private SendEmailThread(String emailAddress)
        {
            // Qualified superclass constructor call: NetworkThread is an inner class of the helper
            // type, so it needs an enclosing helper instance, here the activity's mNetworkHelper.
            GroceryIQEmailCouponsActivity.this.mNetworkHelper.super();
            mEmailAddress = emailAddress;
        }

        @Override
        public void runNetworkOperation()
        {
            // Runs on the background thread; the query result may be null, which is checked before
            // closing below.
            Cursor cursor = getContentResolver().query(
                OpOffersList.CONTENT_URI,
                PROJECTION,
                mWhereClause,
                /* Selection Args */ null,
                /* Sort Order */ null
            );

            boolean requestSuccessful = false;

            try
            {
                //  Get the offer list from the backing store
                final String offerListId = mCouponingService.addOffersToList(cursor);

                //  Send the offer list to the entered address.
                final GroceryIQSendOffersByEmailMessage.Request request = new GroceryIQSendOffersByEmailMessage.Request();

                request.setEmail(mEmailAddress);
                request.setIds(offerListId);

                final GroceryIQSendOffersByEmailMessage.Response response = new GroceryIQSendOffersByEmailMessage.Response();

                // requestSuccessful stays false if any step above throws, which routes to the
                // error message below.
                requestSuccessful = GroceryIQNetworkHandler.SendRequest(request, response);

                final UserActionTracking trackingInstance = UserActionTracking.getInstance(getApplicationContext());

                // Tracking runs whether or not the request succeeded, but is skipped if anything
                // earlier threw.
                trackingInstance.trackEvent("CouponsEmailed", offerListId);

                // mDefaultEmailAddress is null when no address was stored, so any typed address
                // then counts as changed.
                if (!mEmailAddress.equals(mDefaultEmailAddress))
                {
                    trackingInstance.trackEvent("CouponEmailAddressChanged");
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.d(TAG, e.toString());
            }

            // Closed outside the try so the cursor is released on both the normal and exception
            // paths.
            if (cursor != null)
            {
                cursor.close();
            }

            // UI changes are not made here but posted to MainHandler, since this code runs off the
            // main thread.
            if (!requestSuccessful)
            {
                mMainHandler.sendEmptyMessage(R.id.msg_show_network_error);
            }
            else
            {
                mMainHandler.sendEmptyMessage(R.id.msg_finish);
            }
        }
    }
}
