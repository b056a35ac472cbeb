/*
 * Lists the user's loyalty cards from the application's card manager and lets the user add, open
 * or delete them. The list adapter wraps the manager's card list. It is rebuilt in onResume and
 * when a loaded broadcast arrives, and redrawn when the handler gets an add or remove message or
 * an incomplete broadcast arrives. The broadcast receiver is registered in onResume and
 * unregistered in onPause or finish, and the static loading flag decides whether the progress
 * spinner shows. Deletion runs on a network thread that passes this activity's handler to the
 * manager; a network error message on that handler opens a dialog that closes the screen.
 */
package com.obletix.GroceryIQ.loyaltycardadmin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryIQBaseListActivity;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.mobile.networking.GroceryIQNetworkActivityHelper;
import com.obletix.mobile.tracking.UserActionTracking;

public class GroceryIQLoyaltyCardAdminActivity extends GroceryIQBaseListActivity implements View.OnClickListener {
	
	public static final String ACTION_LOYALTY_CARDS_INCOMPLETE = "com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_incomplete";
	public static final String ACTION_LOYALTY_CARDS_LOADED = "com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_loaded";
	
	/**
	 * Static, so every instance of this activity shares it. It is nulled after each unregister so
	 * that a later onPause or finish does not unregister the same receiver twice, which the
	 * platform rejects with an exception.
	 */
	private static LoyaltyCardBroadcastReceiver mBroadcastReceiver;
	/**
	 * Static flag that onPause and onResume read to decide spinner visibility. It starts true and
	 * is changed by setLoyaltyCardsLoaded and by the broadcast receiver.
	 */
	private static boolean mCardsLoading = true;
	
	private static final int INSERT_REQUEST_CODE = 100;
	private static final int DETAIL_REQUEST_CODE = 100;
	private static final int CONTEXT_DELETE_ID = 100;
	private static final int DIALOG_NETWORK_ERROR = 103;
	
	private ArrayAdapter<GroceryIQLoyaltyCard> mAdapter;
	
	private GroceryIQLoyaltyCardManager mLoyaltyCardMgr;
	
	/**
	 * Index into the manager's card list, chosen from the context menu. It is kept as a field
	 * because the removal thread reads it after onContextItemSelected returns.
	 */
	int mLoyaltyCardPosition;
	
	@Override
	public int getProgressDialogMessage() {
		return R.string.loyaltycard_deleting_msg;
	}
	
	@Override
	public String getLogTag() {
		return "GroceryIQLoyaltyCardAdminActivity";
	}
	
	/**
	 * Inverts its argument: passing true marks the cards as no longer loading.
	 */
	public static void setLoyaltyCardsLoaded(boolean value) {
		mCardsLoading = !value;
	}
	
	/**
	 * Receives messages from the network thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The error dialog is skipped once the activity is closing; add and remove messages
			// only redraw the current adapter.
			switch (msg.what) {
				case R.id.msg_show_network_error:
					if (!isFinishing()) {
						showDialog(DIALOG_NETWORK_ERROR);
					}
					break;
					
				case R.id.msg_added_loyalty_card:
				case R.id.msg_removed_loyalty_card:
					onLoyaltyCardListRefresh();
					break;
			}
		}
	};
	
	/*
	 * Adds loyalty cards to the activity's list once they have been loaded
	 * from the local store or from the sever
	 */
	public void onLoyaltyCardListLoaded() {
		// Builds a fresh adapter over the manager's current list and replaces any previous one. It
		// is called from onResume and on the loaded broadcast, so cards fetched or deleted while
		// the screen was away appear.
		mAdapter = new ArrayAdapter<GroceryIQLoyaltyCard>(this, R.layout.loyaltycard_admin_list_item, mLoyaltyCardMgr.getLoyaltyCardList());
        setListAdapter(mAdapter);
	}
	
	/*
	 * Refreshing should be called when cards are added or removed from the list so
	 * the displayed data will be up-to-date.
	 */	
	public void onLoyaltyCardListRefresh() {
		// The null check covers calls that arrive before an adapter exists. This only redraws and
		// does not pick up a replacement list object from the manager.
		if (mAdapter != null) {
			
			mAdapter.notifyDataSetChanged();
			
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // set up UI
        setContentView(R.layout.loyaltycard_admin_list);
        
        GroceryIQApp app = (GroceryIQApp) getApplication();
		mLoyaltyCardMgr = app.getLoyaltyCardManager();
        
        // set activity handler
        setActivityHandler(mHandler);
        
        // set list adapter
        mAdapter = new ArrayAdapter<GroceryIQLoyaltyCard>(this, R.layout.loyaltycard_admin_list_item, mLoyaltyCardMgr.getLoyaltyCardList());
        setListAdapter(mAdapter);
        
        // register listeners
        ImageButton addButton = (ImageButton) findViewById(R.id.list_add_button);
        addButton.setOnClickListener(this);
        
        // Register for context menu for current list view
        registerForContextMenu(getListView());
        
        mBroadcastReceiver = new LoyaltyCardBroadcastReceiver();
        
    }
	
	@Override
	protected void onPause() {
		
		super.onPause();

		// unregister receiver when activity loses focus
        if (mBroadcastReceiver != null) {
        	// Unregistering while paused stops broadcasts from updating views that are not
        	// visible; onResume registers a new receiver.
        	unregisterReceiver(mBroadcastReceiver);
        	mBroadcastReceiver = null;
        }
		
		ProgressBar progressSpinner = (ProgressBar) findViewById(R.id.cards_progress);
        if (progressSpinner != null) {
        	View cardsListError = findViewById(android.R.id.empty);
        	if (cardsListError != null && cardsListError.getVisibility() == View.VISIBLE) {
        		progressSpinner.setVisibility(View.INVISIBLE);
        	}
        	if (mCardsLoading) {
        		progressSpinner.setVisibility(View.INVISIBLE);
        	}
        }
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// register receiver when activity gains focus
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new LoyaltyCardBroadcastReceiver();
        }
        // The same receiver is registered twice with separate filters, and onReceive tells the two
        // actions apart.
        registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_LOYALTY_CARDS_INCOMPLETE));
        registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_LOYALTY_CARDS_LOADED));
        
        // Show spinner if cards are loading
        ProgressBar progressSpinner = (ProgressBar) findViewById(R.id.cards_progress);
        if (progressSpinner != null) {
        	View cardsListError = findViewById(android.R.id.empty);
        	// The spinner is shown only when the empty view is visible, meaning the list has no
        	// rows, and the cards are still marked as loading.
        	if (cardsListError != null && cardsListError.getVisibility() == View.VISIBLE) {
        		if (mCardsLoading) {
        			progressSpinner.setVisibility(View.VISIBLE);
        		}
        	}
        }
        
        // Rebuilds the adapter on every resume so that changes made elsewhere, such as a deletion
        // in the detail screen, show on return.
        onLoyaltyCardListLoaded();
		
	}
	
	@Override
    public void finish() {
        // Unregisters here as well as in onPause. Nulling the field makes the later onPause skip
        // this step, since finish runs before onPause.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }

        super.finish();
    }
	
	@Override 
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu position indexes the manager's list directly, matching the adapter built over
		// that list. The header shows the card's store name through toString.
		GroceryIQLoyaltyCard theCard = (GroceryIQLoyaltyCard) mLoyaltyCardMgr.getLoyaltyCardList().get(info.position);
		menu.setHeaderTitle(theCard.toString());
		menu.add(0, CONTEXT_DELETE_ID, 0, R.string.delete_text);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case CONTEXT_DELETE_ID:
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

				mLoyaltyCardPosition = info.position;
				
				// remove the card from the list via  the server
				LoyaltyCardRemoveThread removeLoyaltyCardThread = new LoyaltyCardRemoveThread();
				removeLoyaltyCardThread.start();
				
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}
	
	public void onClick(View view) {
		Intent i;
	    switch(view.getId()) {
	        case R.id.list_add_button:
	        	i = new Intent(this, GroceryIQLoyaltyCardSelectStoreActivity.class);
	        	startActivityForResult(i, INSERT_REQUEST_CODE);
	        	break;
	    }
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent i = new Intent(this, GroceryIQLoyaltyCardDetailActivity.class);
        // The detail screen receives only the list position and looks the card up in the shared
        // manager itself.
        i.putExtra(GroceryIQLoyaltyCardDetailActivity.LOYALTYCARD_POSITION, position);
        startActivityForResult(i, DETAIL_REQUEST_CODE);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	
        switch(id) {
        	case DIALOG_NETWORK_ERROR:
                dialog = new AlertDialog.Builder(this)
                .setMessage("Cannot connect to the server. The server may be offline or the network is unavailable.")
                .setCancelable(false)
                .setPositiveButton(R.string.ok,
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
	
	/**
     * Broadcast receiver for our custom message
     */
    public class LoyaltyCardBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	ProgressBar progressSpinner = (ProgressBar) findViewById(R.id.cards_progress);
        	
        	// Incomplete means more cards may still arrive, so the adapter is redrawn and the
        	// spinner shown; loaded rebuilds the adapter and hides the spinner. The loading flag
        	// changes only when the spinner view exists.
        	if (intent.getAction().equals(ACTION_LOYALTY_CARDS_INCOMPLETE)) {
        		// refresh the list
        		onLoyaltyCardListRefresh();
        		
        		// Show spinner while cards are loading
        		if (progressSpinner != null) {
        			mCardsLoading = true;
        			progressSpinner.setVisibility(View.VISIBLE);
        		}
        	} else if (intent.getAction().equals(ACTION_LOYALTY_CARDS_LOADED)) {
        		onLoyaltyCardListLoaded();
        		
        		// Hide spinner when loading is done
        		if (progressSpinner != null) {
        			mCardsLoading = false;
        			progressSpinner.setVisibility(View.INVISIBLE);
        		}
        	}
        }
    }
    
    private class LoyaltyCardRemoveThread extends GroceryIQNetworkActivityHelper.NetworkThread {
		
		private LoyaltyCardRemoveThread() {
			// NetworkThread is an inner class of GroceryIQNetworkActivityHelper, so its
			// constructor needs an enclosing helper instance, which this qualified super call
			// supplies from mNetworkHelper.
			mNetworkHelper.super();
		}
		
		@Override
		public void runNetworkOperation() {
			// The card and its store are read before removeLoyaltyCard runs, so the store name is
			// still known for tracking after the card is removed.
			GroceryIQLoyaltyCard theCard = (GroceryIQLoyaltyCard) mLoyaltyCardMgr.getLoyaltyCardList().get(mLoyaltyCardPosition);
			GroceryIQLoyaltyCardStore lcStore = mLoyaltyCardMgr.getLoyaltyCardStoreById(theCard.getStoreId());
	      	boolean removedLoyaltyCard = mLoyaltyCardMgr.removeLoyaltyCard(mLoyaltyCardPosition, mHandler);
	      	
	      	// The tracking event is sent only when the manager reports success and the card's
	      	// store was found, and it carries the user id and store name.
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
