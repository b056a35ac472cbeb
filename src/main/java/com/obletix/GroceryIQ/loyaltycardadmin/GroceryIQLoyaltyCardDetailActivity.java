/*
 * Shows the store name and number of the loyalty card at a list position passed by the admin
 * screen, and deletes that card on request. The card is looked up in the application's shared card
 * manager. Deletion runs on a network thread that hands this activity's handler to the manager.
 * The handler closes the screen when a removal message arrives, or through a dialog when a network
 * error is reported.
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
import com.obletix.GroceryIQ.GroceryIQBaseActivity;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.mobile.networking.GroceryIQNetworkActivityHelper;
import com.obletix.mobile.tracking.UserActionTracking;

/**
 * An Activity used for viewing a single loyalty card
 */
public class GroceryIQLoyaltyCardDetailActivity extends GroceryIQBaseActivity implements View.OnClickListener {
	
	// Constants
	private static final int DIALOG_NETWORK_ERROR = 103;
	
	/**
	 * Intent extra key for the card's index in the manager's list; the admin list's
	 * onListItemClick sets it.
	 */
	static final String LOYALTYCARD_POSITION = "LoyaltyCard_Id";
	
	// Instance variables
	private GroceryIQLoyaltyCardManager mLoyaltyCardMgr;
	
	private TextView mStoreName;
	private TextView mCardNumber;
	private Button mDeleteButton;
	
	private int mLoyaltyCardPosition;
	
	@Override
	public int getProgressDialogMessage() {
		return R.string.loyaltycard_deleting_msg;
	}
	
	@Override
	public String getLogTag() {
		return "GroceryIQLoyaltyCardDetailActivity";
	}
	
	/**
	 * Receives messages from the network thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case R.id.msg_show_network_error:
					if (!isFinishing()) {
						showDialog(DIALOG_NETWORK_ERROR);
					}
					break;
					
				// Finishing returns to the admin list, whose onResume rebuilds its adapter without
				// the removed card.
				case R.id.msg_removed_loyalty_card:
					// close this activity
					finish();
					break;
			}
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loyaltycard_detail);
        
        mStoreName = (TextView) findViewById(R.id.loyaltycard_storename_field);
        mCardNumber = (TextView) findViewById(R.id.loyaltycard_number_field);
        
        GroceryIQApp app = (GroceryIQApp) getApplication();
        mLoyaltyCardMgr = app.getLoyaltyCardManager(); 
        
        // The index the admin list put in the intent; it is used directly below to fetch the card.
        mLoyaltyCardPosition = getIntent().getIntExtra(LOYALTYCARD_POSITION, -1);
        
        GroceryIQLoyaltyCard theCard = (GroceryIQLoyaltyCard) mLoyaltyCardMgr.getLoyaltyCardList().get(mLoyaltyCardPosition);
        
        //get storeName by id value
		GroceryIQLoyaltyCardStore lcStore = mLoyaltyCardMgr.getLoyaltyCardStoreById(theCard.getStoreId());
        
        // An unknown store id shows an empty name instead of failing.
        String currentStoreName = lcStore != null ? lcStore.getStoreName() : "";
        mStoreName.setText(currentStoreName);
        
        String cardNumber = theCard.getLCNumber();
        mCardNumber.setText(cardNumber);
        
        mDeleteButton = (Button)findViewById(R.id.delete_button);
        mDeleteButton.setOnClickListener(this);
        
        setActivityHandler(mHandler);
        
    }
	
	public void onClick(View view) {
	    switch(view.getId()) {
	        case R.id.delete_button:
	        	// Disabling the button first keeps repeated taps from starting more than one
	        	// removal thread for the same position.
	        	mDeleteButton.setEnabled(false);
	        	
	        	// remove the card from the list via  the server
				LoyaltyCardRemoveThread removeLoyaltyCardThread = new LoyaltyCardRemoveThread();
				removeLoyaltyCardThread.start();
	        	break;
	    }
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	
        switch(id) {
        	case DIALOG_NETWORK_ERROR:
                dialog = new AlertDialog.Builder(this)
                .setMessage("Cannot connect to the server. The server may be offline or the network is unavailable.")
                .setCancelable(false)
                .setPositiveButton("Continue",
                		new DialogInterface.OnClickListener() {
	                    // The dialog cannot be cancelled, so this button is the only way out, and
	                    // it closes the screen.
	                    public void onClick(DialogInterface dialog, int id) {
	                    	// network connection failed, bail out
	                    	finish();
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
	
	private class LoyaltyCardRemoveThread extends GroceryIQNetworkActivityHelper.NetworkThread {

		private LoyaltyCardRemoveThread() {
			// Same qualified super call as the admin screen's removal thread: mNetworkHelper is
			// the enclosing instance that NetworkThread needs.
			mNetworkHelper.super();
		}

		@Override
		public void runNetworkOperation() {
			// The store is looked up before removal so its name is still at hand for the tracking
			// event. That event is sent only when the removal succeeds and the card's store is
			// known.
			GroceryIQLoyaltyCard theCard = (GroceryIQLoyaltyCard) mLoyaltyCardMgr.getLoyaltyCardList().get(mLoyaltyCardPosition);
			GroceryIQLoyaltyCardStore lcStore = mLoyaltyCardMgr.getLoyaltyCardStoreById(theCard.getStoreId());
	      	boolean removedLoyaltyCard = mLoyaltyCardMgr.removeLoyaltyCard(mLoyaltyCardPosition, mHandler);
	      	
	      	if(removedLoyaltyCard && lcStore != null)
			{
				// Track deletion of savings card
				GroceryIQKeyStore tracker = GroceryIQApp.getKeyStore();
				String uId = new String(tracker.getUserId());
				UserActionTracking.getInstance(getApplicationContext()).trackEvent("SavingsCardDeleted", uId, lcStore.getStoreName());
			}
		}
		
	}
	
}
