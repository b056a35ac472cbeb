/*
 * Shows one saved loyalty card, found by the store id passed in the intent, and lets the user
 * delete it. Tapping delete disables the button and starts a network thread that asks the loyalty
 * card manager to remove the card, giving it this activity's handler for replies. If the removal
 * succeeds, the thread also records a tracking event named with the card's store. The handler
 * holds the activity only weakly. It closes the screen when told the card was removed, or shows a
 * network error dialog whose only button also closes it.
 */
package com.obletix.GroceryIQ.loyaltycardadmin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.app.ActionBarBaseNetworkActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.mobile.networking.NetworkActivityHelper;
import com.obletix.mobile.tracking.UserActionTracking;

import java.lang.ref.WeakReference;

public class LoyaltyCardDetailActivity extends ActionBarBaseNetworkActivity implements View.OnClickListener
{
    /**
     * Dialog id that the handler passes to showDialog and that onCreateDialog matches to build the
     * network error dialog.
     */
    private static final int DIALOG_NETWORK_ERROR = 103;
    /**
     * Intent extra key for the store id; onCreate uses the card found for it without a null check,
     * so the caller must name a store that has a card.
     */
    public static final String STORE_ID = "LoyaltyCardStore_Id";
    private Button mDeleteButton;
    private LoyaltyCardManager mLoyaltyCardMgr;
    private LoyaltyCardDetailHandler mLoyaltyCardDetailHandler;
    private LoyaltyCard mCard = null;
    private TextView mStoreName;
    private TextView mCardNumber;

    @Override
    public int getProgressDialogMessage()
    {
        // String resource handed to the base network activity, which asks for it through this
        // override.
        return R.string.loyaltycard_deleting_msg;
    }

    @Override
    public String getLogTag()
    {
        return getClass().getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loyalty_card_detail_activity);

        // initialize instance variables
        mStoreName = (TextView) findViewById(R.id.loyaltycard_storename_field);
        mCardNumber = (TextView) findViewById(R.id.loyaltycard_number_field);

        mLoyaltyCardMgr = ((GroceryIQApp)getApplication()).getLoyaltyCardManager();

        // load and view the card
        String storeId = getIntent().getStringExtra(STORE_ID);
        // The card is looked up by the extra's store id, and the store name comes from a second
        // lookup using the card's own store id.
        mCard = mLoyaltyCardMgr.getLoyaltyCardForStoreId(storeId);
        mStoreName.setText(mLoyaltyCardMgr.getLoyaltyCardStoreById(mCard.getStoreId()).getStoreName());
        mCardNumber.setText(mCard.getLCNumber());

        // Delete Button 
        mDeleteButton = (Button) findViewById(R.id.delete_button);
        mDeleteButton.setOnClickListener(this);

        // The same handler is registered with the base class here and passed to removeLoyaltyCard,
        // so manager replies and base-class messages arrive in one place.
        mLoyaltyCardDetailHandler = new LoyaltyCardDetailHandler(this);

        setActivityHandler(mLoyaltyCardDetailHandler);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.delete_button:
                // Disabling the button keeps a second delete thread from starting; nothing here
                // re-enables it, because both outcomes end by finishing the screen.
                mDeleteButton.setEnabled(false);
                new LoyaltyCardRemoveThread().start();
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_NETWORK_ERROR:
                // Not cancelable, so Continue is the only way out, and it closes the activity.
                dialog = new AlertDialog.Builder(this).setMessage("Cannot connect to the server. The server may be offline or the network is unavailable.")
                    .setCancelable(false).setPositiveButton("Continue", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            finish();
                        }
                    }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public ActionBarInfo getActionBarInfo()
    {
        // The title reuses the store name already written into the field in onCreate.
        ActionBarInfo info = new ActionBarInfo(mStoreName.getText().toString());
        info.activityHeader = R.id.loyaltycard_storename_field;
        return info;
    }

    private class LoyaltyCardRemoveThread extends NetworkActivityHelper.NetworkThread
    {
        private LoyaltyCardRemoveThread()
        {
            // Qualified superclass call that binds this inner NetworkThread to the activity's
            // mNetworkHelper instance.
            LoyaltyCardDetailActivity.this.mNetworkHelper.super();
        }

        @Override
        public void runNetworkOperation()
        {
            // The store is fetched before the removal call so its name can label the tracking
            // event.
            LoyaltyCardStore store = mLoyaltyCardMgr.getLoyaltyCardStoreById(mCard.getStoreId());
            
            boolean success = mLoyaltyCardMgr.removeLoyaltyCard(mCard.getStoreId(), mLoyaltyCardDetailHandler, GroceryIQApp.getKeyStore()
                .getUserId());
            
            // track that we have deleted a loyalty card
            if (success)
            {
                GroceryIQKeyStore keyStore = GroceryIQApp.getKeyStore();
                String userId = new String(keyStore.getUserId());
                UserActionTracking usrTracking = UserActionTracking.getInstance(getApplicationContext());
                usrTracking.trackEvent("SavingsCardDeleted", userId, store.getStoreName());
            }
            
        }
    }

    /**
     * Static with a weak reference, so pending messages do not keep a closed activity alive;
     * messages that arrive after it is collected are dropped.
     */
    private static class LoyaltyCardDetailHandler extends Handler
    {
        private WeakReference<LoyaltyCardDetailActivity> mLoyaltyCardDetailActivity;

        public LoyaltyCardDetailHandler(LoyaltyCardDetailActivity loyaltyCardDetailActivity)
        {
            mLoyaltyCardDetailActivity = new WeakReference<LoyaltyCardDetailActivity>(loyaltyCardDetailActivity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            LoyaltyCardDetailActivity loyaltyCardDetailActivity = mLoyaltyCardDetailActivity.get();
            if (null != loyaltyCardDetailActivity)
            {
                switch (msg.what)
                {
                    case R.id.msg_show_network_error:
                        // Skips the dialog if the activity is already closing.
                        if (!loyaltyCardDetailActivity.isFinishing())
                        {
                            loyaltyCardDetailActivity.showDialog(DIALOG_NETWORK_ERROR);
                        }
                        break;
                    case R.id.msg_removed_loyalty_card:
                        loyaltyCardDetailActivity.finish();
                        break;
                }
            }
        }
    }
}
