package com.obletix.GroceryIQ.couponing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.app.ActionBarBaseNetworkActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.mobile.couponing.OffersProviderOperations;
import com.obletix.mobile.couponing.OffersProviderTableDefs;
import com.obletix.mobile.couponing.SendOffersByEmailMessage;
import com.obletix.mobile.networking.NetworkActivityHelper;
import com.obletix.mobile.networking.NetworkHandler;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.couponing.Offer;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataTableDefs;
import com.obletix.mobile.util.AppInfo;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Allows the user to email their clipped coupons to themselves.
 */
public class EmailCouponsActivity extends ActionBarBaseNetworkActivity implements View.OnClickListener, TextView.OnEditorActionListener
{
   private static String TAG = "GroceryIQEmailCouponsActivity";

   /** Custom dialog id for asking the user to enter a valid email address */
   private final static int DIALOG_EMAIL_PROBLEM = 100;

   private EditText mEmailAddress;
   private MainHandler mMainHandler;
   private Button mEmailButton;
   private String mDefaultEmailAddress;

   // Get the coupon list that contains all coupons that are clipped and have a state
   // that is not on card only.  Only standard coupons can be sent.
   private static final String mWhereClause =
           "(" + OffersProviderTableDefs.OffersTableDef.QUALIFIED_TYPE + " = " + Offer.OfferType.Standard.type()
           + " OR " + OffersProviderTableDefs.OffersTableDef.QUALIFIED_TYPE + " = " + Offer.OfferType.StandardAndLoyaltyCard.type()
           + ") AND "
           + OffersProviderTableDefs.OffersTableDef.QUALIFIED_CPN_STATE + " = " + Offer.OfferState.Clipped.state()
           + " AND "
           + OffersProviderTableDefs.OffersTableDef.QUALIFIED_SC_STATE + " != " + Offer.OfferState.OnCard.state();

   /**
    * getIds looks up OFFERID by column name, so that column must stay in this projection.
    */
   private static final String[] PROJECTION = new String[]
   {
      OffersProviderTableDefs.OffersTableDef.QUALIFIED_ROWID,
      OffersProviderTableDefs.OffersTableDef.QUALIFIED_OFFERID,
      OffersProviderTableDefs.OffersTableDef.QUALIFIED_VALUE,
      OffersProviderTableDefs.OffersTableDef.QUALIFIED_TYPE,
      OffersProviderTableDefs.OffersTableDef.QUALIFIED_BRAND,
      OffersProviderTableDefs.OffersTableDef.QUALIFIED_SUMMARY,
      OffersProviderTableDefs.OffersTableDef.QUALIFIED_L1TEXT,
      OffersProviderTableDefs.OffersTableDef.QUALIFIED_L2TEXT,
      OffersProviderTableDefs.OffersTableDef.QUALIFIED_CATEGORYID,
      OffersProviderTableDefs.OffersTableDef.QUALIFIED_CATEGORYDESC,
      OffersProviderTableDefs.OffersTableDef.QUALIFIED_EXPIRATIONDATE,
      OffersProviderTableDefs.OffersTableDef.QUALIFIED_ACTIVEDATE,
      OffersProviderTableDefs.OffersTableDef.QUALIFIED_SLOT
   };

   @Override
   public int getProgressDialogMessage()
   {
      return R.string.send_coupons_progress;
   }

   @Override
   public String getLogTag()
   {
      return getClass().getName();
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
         case DIALOG_EMAIL_PROBLEM:
            dialog = new AlertDialog.Builder(this)
                  .setMessage("Please enter a valid email address.")
                  .setCancelable(false).setPositiveButton("Continue", new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int id)
                     {
                        // Returns focus to the field and selects its text, so typing replaces the
                        // bad address.
                        mEmailAddress.requestFocus();
                        mEmailAddress.selectAll();
                     }
                  }).create();

            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   /** {@inheritDoc} */
   @Override
   public ActionBarInfo getActionBarInfo()
   {
      return new ActionBarInfo(getResources().getString(R.string.email_coupons_title), true, R.menu.email_coupons_activity_menu);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.email_coupons_activity);

      // Add the button listener unless we are running on ActionBar
      mEmailButton = (Button) findViewById(R.id.send_email);
      // With an action bar, sending is triggered by button_send_mail in onOptionsItemSelected, so
      // the layout button stays hidden.
      if (!isActionBarSupported())
      {
         mEmailButton.setOnClickListener(this);
         mEmailButton.setVisibility(View.VISIBLE);
      }

      mEmailAddress = (EditText) findViewById(R.id.target_email_address);
      // Bound to the main looper so handleMessage runs on the UI thread even though
      // SendEmailThread posts from a background thread.
      mMainHandler = new MainHandler(this, getMainLooper());
      mEmailAddress.setOnEditorActionListener(this);

      // Retrieve the email address from the GIQ Key Store
      byte[] address = GroceryIQApp.getKeyStore().getEmailAddress();
      // With no stored address the field stays empty and mDefaultEmailAddress stays null.
      if (address != null)
      {
         // get last used email address
         mDefaultEmailAddress = new String(address);

         // Prefill the email address field from settings and move the cursor to the end of the string
         mEmailAddress.setText(mDefaultEmailAddress);
         // Puts the cursor after the last character. A 17-character address gives selection 17.
         mEmailAddress.setSelection(mDefaultEmailAddress.length());

         // Clear the data from memory
         Arrays.fill(address, (byte) 0);
      }

      // Puts the button into its idle, visible state on first display.
      updateEmailProgress(false);
   }

   @Override
   public void onBackPressed()
   {
      // Indicate that the operation was cancelled
      setResult(RESULT_CANCELED);

      // Complete the back button process
      super.onBackPressed();
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // Make sure that the keyboard is not visible
      GroceryIQUtils.hideKeyboard(this);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean result;
      switch (item.getItemId())
      {
         case R.id.button_send_mail:
         {
            sendEmail();
            result = true;

            break;
         }

         default:
         {
            result = super.onOptionsItemSelected(item);
            break;
         }
      }

      return result;
   }

   /** Called when the send button is clicked */
   public void onClick(View v)
   {
      switch (v.getId())
      {
         case R.id.send_email:
         {
            sendEmail();
            break;
         }
      }
   }

   /** Called when an action is performed on the editor text */
   public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
   {
      boolean enterKeyHandled = false;

      // A null event means the call came from an IME action rather than a key, so it always sends.
      // For key events only ACTION_DOWN (0) sends, so one Enter press does not send twice on down
      // and up.
      if (event == null || event.getAction() == 0)
      {
         sendEmail();
         enterKeyHandled = true;
      }

      return enterKeyHandled;
   }

   /**
    * Gather the target email address and start a thread to send the email.
    *
    * @return True if the email thread was started.  False if the target email address was not valid.
    */
   private boolean sendEmail()
   {
      // Retrieve the target email address
      String emailAddress = mEmailAddress.getText().toString();

      boolean emailSent = true;
      // The empty check comes first, so isValidEmail never sees an empty string. An invalid
      // address shows the dialog and starts no thread.
      if (TextUtils.isEmpty(emailAddress) || !GroceryIQUtils.isValidEmail(emailAddress))
      {
         showDialog(DIALOG_EMAIL_PROBLEM);
         emailSent = false;
      }
      else
      {
         // Show the email progress
         updateEmailProgress(true);

         // Create a thread to talk to the server
         new SendEmailThread(emailAddress).start();
      }

      return emailSent;
   }

   /**
    * Updates the email progress indicators based on the specified state
    *
    * @param started True if the email thread starting.
    */
   private void updateEmailProgress(boolean started)
   {
      // show or hide the send button
      if (!isActionBarSupported())
      {
         // Hiding the button while sending stops a second tap from starting another thread. With
         // an action bar the button is never shown, and sending goes through the menu item
         // instead.
         mEmailButton.setVisibility(started ? View.GONE : View.VISIBLE);
      }
   }

   /**
    * Handler associated with this activity.
    */
   private static class MainHandler extends Handler
   {
      // Reference to the main activity class
      private WeakReference<EmailCouponsActivity> mEmailCouponsActivityWeakRef;

      /**
       * Constructor
       *
       * @param emailCouponsActivity Reference to the main activity class
       * @param looper Looper to run on.
       */
      MainHandler(EmailCouponsActivity emailCouponsActivity, Looper looper)
      {
         super(looper);

         mEmailCouponsActivityWeakRef = new WeakReference<EmailCouponsActivity>(emailCouponsActivity);
      }

      @Override
      public void handleMessage(Message msg)
      {
         // The handler holds the activity weakly, so a message arriving after the activity is gone
         // is dropped instead of keeping it alive.
         EmailCouponsActivity emailCouponsActivity = mEmailCouponsActivityWeakRef.get();
         if (emailCouponsActivity != null)
         {
            // msg_finish and msg_show_network_error from SendEmailThread are acted on here; any
            // other code has no effect in this handler.
            switch (msg.what)
            {
               case R.id.msg_finish:
                  emailCouponsActivity.setResult(RESULT_OK);
                  emailCouponsActivity.finish();
                  break;

               case R.id.msg_show_network_error:
                  Toast.makeText(emailCouponsActivity, "Unable to send email. Please try again.", Toast.LENGTH_LONG).show();
                  emailCouponsActivity.updateEmailProgress(false);
                  break;

               default:
                  break;
            }
         }
      }
   }

   /**
    * A thread used to send the email in the background.
    */
   private class SendEmailThread extends NetworkActivityHelper.NetworkThread
   {
      private String mEmailAddress = null;

      private SendEmailThread(String email)
      {
         // NetworkThread is an inner class of NetworkActivityHelper, so its constructor needs an
         // enclosing instance; mNetworkHelper supplies it.
         EmailCouponsActivity.this.mNetworkHelper.super();

         // Save the target email address
         mEmailAddress = email;
      }

      /**
       * @return A comma delimited list of the coupon IDs from the list that are ready
       * for mailing.  This is based on the current coupon list cursor.
       */
      private String getIds(Cursor offersList)
      {
         // The position is saved and restored so the caller's cursor is left where it was. For
         // example, offer IDs 101, 205 and 37 give "101,205,37", and an empty cursor gives "".
         int cursorPos = offersList.getPosition();
         String clippedCIDs = "";
         offersList.moveToFirst();

         // Get the list of Coupon IDs from the cursor
         boolean rc = offersList.moveToFirst();
         while (rc)
         {
            // The comma goes before every ID except the first, so there is no trailing comma.
            if (!TextUtils.isEmpty(clippedCIDs))
            {
               clippedCIDs += ",";
            }
            clippedCIDs += Long.toString(offersList.getLong(offersList.getColumnIndex(OffersProviderTableDefs.OffersTableDef.QUALIFIED_OFFERID)));

            rc = offersList.moveToNext();
         }

         // Restore the cursor position
         offersList.moveToPosition(cursorPos);
         Log.e(TAG, "clippedCIDs: " + clippedCIDs);

         return clippedCIDs;
      }

      @Override
      public void runNetworkOperation()
      {
         boolean emailedSuccessfully = false;

         // Select all coupons that are eligible for mailing
         Cursor offersList =
            getContentResolver().query(OffersProviderOperations.OpOffersList.CONTENT_URI, PROJECTION, mWhereClause, null, null);
         try
         {
            String ids = getIds(offersList);

            // Track a custom event with the result
            UserActionTracking userActionTracking = UserActionTracking.getInstance(getApplicationContext());
            userActionTracking.trackEvent("CouponsAddedToList", ids, "any store");

            // Get result of deliver coupons by email request/response processing
            SendOffersByEmailMessage.Request emailRequest = new SendOffersByEmailMessage.Request();
            emailRequest.setEmail(mEmailAddress);
            emailRequest.setIds(ids);
            SendOffersByEmailMessage.Response emailResponse = new SendOffersByEmailMessage.Response();

            emailedSuccessfully = NetworkHandler.SendRequest(emailRequest, emailResponse, AppInfo.getInstance())
                  && "OK".equals(emailResponse.getResponseValues().get("Status"));

            // Only a sent mail marks the coupons as emailed; otherwise they stay clipped
            if (emailedSuccessfully)
            {
            ContentValues values = new ContentValues();
            values.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_CPN_STATE, com.obletix.mobile.couponing.Offer.OfferState.Emailed.state());
            // The ids are spliced straight into the SQL. This holds only because getIds builds
            // them from Long.toString, so they contain only digits and commas.
            String where = UserDataTableDefs.ListOffersTableDef.QUALIFIED_OFFERID + " IN (" + ids + ")";

            // This runs before unClipCoupons: first the list rows are marked Emailed, then the
            // offers themselves are reset to Normal.
            getContentResolver().update(UserDataOperations.OpListOffers.CONTENT_URI, values, where, null);
            unClipCoupons(ids);

            userActionTracking.trackEvent("CouponsEmailed", ids);
            
            // mDefaultEmailAddress is null when nothing was stored, so equals is false and the
            // change event fires.
            if(!mEmailAddress.equals(mDefaultEmailAddress)) {
               userActionTracking.trackEvent("CouponEmailAddressChanged");
            }
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
            Log.d(TAG, e.toString());
         }

         // Closed after the try block so the cursor is released even when an exception is
         // swallowed above.
         if (offersList != null)
         {
            offersList.close();
         }

         // Notify the UI of the transaction completion
         if (!emailedSuccessfully)
         {
            // Unable to send the email, notify the UI.
            mMainHandler.sendEmptyMessage(R.id.msg_show_network_error);
         }
         else
         {
            // We are done - have activity finish
            mMainHandler.sendEmptyMessage(R.id.msg_finish);
         }
      }

      /**
       * Unclip the specified coupons since they have been emailed.
       *
       * @param ids Comma-separated list of IDs.
       */
      protected void unClipCoupons(String ids)
      {
         // Create a cursor for the specified offers
         Cursor mUnClipCoupons = getApplicationContext().getContentResolver().query(
                  OffersProviderOperations.OpOffersList.CONTENT_URI,
                  new String[]
                  {
                        OffersProviderTableDefs.OffersTableDef.QUALIFIED_OFFERID, OffersProviderTableDefs.OffersTableDef.QUALIFIED_ROWID
                  }, (OffersProviderTableDefs.OffersTableDef.QUALIFIED_OFFERID + " IN (" + ids + ")"), null, null);

         while (mUnClipCoupons.moveToNext())
         {
            long id = mUnClipCoupons.getLong(mUnClipCoupons.getColumnIndex(OffersProviderTableDefs.OffersTableDef.QUALIFIED_OFFERID));
            long rowId = mUnClipCoupons.getLong(mUnClipCoupons.getColumnIndex(OffersProviderTableDefs.OffersTableDef.QUALIFIED_ROWID));

            // Unclip this offer
            Coupon coup = new Coupon(rowId, id, getApplicationContext());

            if (coup != null)
            {
               // Setting the state to Normal means the offer no longer matches mWhereClause, which
               // requires Clipped, so it will not be picked up by a later send.
               coup.setOfferState(com.obletix.mobile.couponing.Offer.OfferState.Normal.state());
            }
         }
         mUnClipCoupons.close();
      }
   }
}
