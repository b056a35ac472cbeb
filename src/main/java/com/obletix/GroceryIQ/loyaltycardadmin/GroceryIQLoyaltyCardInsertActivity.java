/*
 * Lets the user enter a loyalty card number for one store, whose id arrives in the launching
 * intent, and registers it with the server. The Add button or the keyboard action rejects a number
 * already held by any local card, disables Add and starts a network thread. That thread calls the
 * manager's addLoyaltyCard with mHandler, so the reply comes back as a handler message. On success
 * the handler looks for a card with this store id, then either finishes with RESULT_OK or shows
 * the invalid-number dialog. Dismissing that dialog clears the field and re-enables Add; a network
 * error instead ends the screen.
 */
package com.obletix.GroceryIQ.loyaltycardadmin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryIQBaseActivity;
import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.mobile.networking.GroceryIQNetworkActivityHelper;
import com.obletix.mobile.tracking.UserActionTracking;

import java.util.ArrayList;

public class GroceryIQLoyaltyCardInsertActivity extends GroceryIQBaseActivity implements View.OnClickListener, 
				DialogInterface.OnClickListener, TextView.OnEditorActionListener {
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; they must stay distinct from each
	 * other and from any id the base activity handles.
	 */
	private static final int DIALOG_INVALID_NUMBER = 100;
	private static final int DIALOG_NETWORK_ERROR = 103;
	private static final int DIALOG_CARD_NUMBER_USED = 104;
	
	/**
	 * Package-visible extra key, so the store selection screen in this package can pass the chosen
	 * store id.
	 */
	static final String LOYALTYCARD_STOREID = "LoyaltyCard_StoreId";
	private TextView mStoreName;
	private EditText mCardNumber;
	private Button mAddButton;
	private String mStoreId;
	private GroceryIQLoyaltyCardManager mLoyaltyCardMgr;
	
	/**
	 * NetworkThread is an inner class of the helper, so the qualified mNetworkHelper.super() call
	 * supplies the helper instance that encloses each new thread.
	 */
	private class LoyaltyCardInsertThread extends GroceryIQNetworkActivityHelper.NetworkThread {
		
		private LoyaltyCardInsertThread() {
			mNetworkHelper.super();
		}
		
		@Override
		public void runNetworkOperation() {
			// Runs on the background thread; the manager blocks on the request and then posts
			// msg_added_loyalty_card or msg_show_network_error to mHandler.
			mLoyaltyCardMgr.addLoyaltyCard(mStoreId, 
					mCardNumber.getText().toString(), mHandler);
		}		
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.loyaltycard_edit);
		
		mStoreName = (TextView) findViewById(R.id.loyaltycard_storename_field);
		mCardNumber = (EditText) findViewById(R.id.loyaltycard_number_field);
		mCardNumber.setOnEditorActionListener(this);
		
		mLoyaltyCardMgr = ((GroceryIQApp) getApplication()).getLoyaltyCardManager();

        mStoreId = getIntent().getStringExtra(LOYALTYCARD_STOREID);   	
        // The extra must name a store already in the manager's map: for a missing or unknown id
        // the lookup returns null and getStoreName throws here.
        mStoreName.setText(mLoyaltyCardMgr.getLoyaltyCardStoreById(mStoreId).getStoreName());
        
        mAddButton = (Button)findViewById(R.id.add_button);
        mAddButton.setOnClickListener(this);
        
        setActivityHandler(mHandler);

	}

	@Override
	protected void onPause() {
		super.onPause();		
		// Hides the soft keyboard whenever the screen leaves the foreground, including when it
		// finishes after a successful add.
		GroceryIQUtils.hideKeyboard(this);
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A null event comes from the keyboard's action button, and ACTION_DOWN comes from a
        // hardware Enter. Both are consumed even when the field is empty, and the matching key-up
        // falls through and returns false.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
			if(mCardNumber.getText().length() > 0) {
				onClick(mAddButton);
			}
			return true;
        }
        return false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_button:				
			// An empty field is ignored silently. The duplicate check compares against every
			// stored card, whatever its store, so a number already used at one store is refused at
			// any other.
			if(mCardNumber.getText().length() != 0) {
				if(mLoyaltyCardMgr.isCardNumberUsed(mCardNumber.getText().toString())) {
					showDialog(DIALOG_CARD_NUMBER_USED);
				} else {
					addLoyaltyCard();
				}
			}					
			break;
		}
	}
	
	private void addLoyaltyCard() {
		// Add stays disabled while the thread runs, which keeps a second insert from starting. The
		// positive button of the invalid-number dialog is what re-enables it.
		mAddButton.setEnabled(false);
		GroceryIQUtils.hideKeyboard(this);
		new LoyaltyCardInsertThread().start();		
	}
	
	public void onLoyaltyCardAdded() {
		ArrayList<GroceryIQLoyaltyCard> cardlist = mLoyaltyCardMgr.getLoyaltyCardList();
        if(cardlist != null) {
        	for (GroceryIQLoyaltyCard card : cardlist) {
        		if(card.getStoreId().equals(mStoreId)) {
        			setResult(RESULT_OK);
        			finish();
        			return;
        		}
        	}
        }
		showDialog(DIALOG_INVALID_NUMBER);
		return;		
	}
	
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.msg_added_loyalty_card:				
				GroceryIQKeyStore key = GroceryIQApp.getKeyStore();
                UserActionTracking UATracking = UserActionTracking.getInstance(getApplicationContext());
				ArrayList<GroceryIQLoyaltyCard> cardlist = mLoyaltyCardMgr.getLoyaltyCardList();
		        if(cardlist != null) {
		        	for (GroceryIQLoyaltyCard card : cardlist) {
		        		if(card.getStoreId().equals(mStoreId)) {
		        			UATracking.trackEvent("SavingsCardAdded", new String (key.getUserId()), mStoreName.getText().toString());
		        			setResult(RESULT_OK);
		        			finish();
		        			return;
		        		}
		        	}
		        }
		        // Reached when the reply arrived but no card in the list carries this store id;
		        // the failure is tracked under the store's displayed name.
		        UATracking.trackEvent("SavingsCardInvalidCardNumber", new String (key.getUserId()), mStoreName.getText().toString());
				showDialog(DIALOG_INVALID_NUMBER);
				break;
			case R.id.msg_show_network_error:
				// Skips the dialog when the activity is already closing, so a late network reply
				// does not try to show one on a closing window.
				if(!isFinishing())
					showDialog(DIALOG_NETWORK_ERROR);
				break;
			}
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// With managed dialogs, showDialog calls this only once for each id and reuses the
		// returned dialog afterwards.
		Dialog dialog = null;

		switch (id) {
		case DIALOG_INVALID_NUMBER:
			dialog = new AlertDialog.Builder(this).setIcon(
					android.R.drawable.ic_dialog_alert).setTitle(
					R.string.loyaltycard_error_title).setMessage(
					R.string.loyaltycard_error_msg).setPositiveButton(
					R.string.ok, this).create();
			break;
		case DIALOG_CARD_NUMBER_USED:
			dialog = new AlertDialog.Builder(this).setIcon(
					android.R.drawable.ic_dialog_alert).setTitle(
					R.string.card_used).setMessage(
					R.string.card_used_msg).setPositiveButton(
					R.string.ok, this).create();
			
			break;
		case DIALOG_NETWORK_ERROR:
			// Not cancelable, so Back cannot dismiss it, and its own OK listener ends the screen
			// instead of returning to the form.
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.coupons_err_network_msg3)
			.setCancelable(false)

			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					}).create();
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Handles OK from the invalid-number and card-used dialogs. For card-used, Add was never
		// disabled, so re-enabling it changes nothing.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			mCardNumber.setText("");
			mAddButton.setEnabled(true);
			break;
		}
	}

	@Override
	public int getProgressDialogMessage() {
		return R.string.loyaltycard_adding_msg;
	}

	@Override
	public String getLogTag() {
		return "GroceryIQLoyaltyCardInsertActivity";
	}
}
