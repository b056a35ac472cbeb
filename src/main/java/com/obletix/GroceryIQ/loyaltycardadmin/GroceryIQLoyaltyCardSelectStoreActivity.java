/*
 * Lists the supported stores the user holds no card for. Tapping a store tracks the choice and
 * opens the insert screen with that store's id; a RESULT_OK reply closes this screen as well. The
 * list is built from the manager in onCreate and rebuilt whenever an ACTION_STORE_LIST_LOADED
 * broadcast arrives. The receiver is registered in onResume and unregistered in onPause, so it
 * only listens while the screen is in the foreground.
 */
package com.obletix.GroceryIQ.loyaltycardadmin;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.mobile.tracking.UserActionTracking;

import java.util.ArrayList;

public class GroceryIQLoyaltyCardSelectStoreActivity extends ListActivity {
	
	private static final int INSERT_REQUEST_CODE = 100;
	
	/**
	 * Receiving this action while the screen is resumed rebuilds the list from the manager.
	 */
	public static final String ACTION_STORE_LIST_LOADED = 
		"com.obletix.GroceryIQ.loyaltycardadmin.store_list_complete";
	
	
	private LinearLayout mSpinner = null;
	private GroceryIQLoyaltyCardManager mLoyaltyCardMgr;
	private ArrayList<GroceryIQLoyaltyCardStore> mStoreList;
	private ArrayAdapter<GroceryIQLoyaltyCardStore> mAdapter;
	private StoreListBroadcastReceiver mBroadcastReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.loyaltycard_storeselect_list);	
		mLoyaltyCardMgr = ((GroceryIQApp) getApplication()).getLoyaltyCardManager();
		
		// ListActivity shows the android.R.id.empty view while the adapter has no rows, so this
		// layout acts as a loading spinner until stores exist.
		mSpinner = (LinearLayout) findViewById(android.R.id.empty);
		
		onStoresLoaded();
		
		registerForContextMenu(getListView());
		
		// Only created here; registering in onResume and unregistering in onPause keeps the two
		// calls paired.
		mBroadcastReceiver = new StoreListBroadcastReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_STORE_LIST_LOADED));
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes mStoreList, the same list that backs the adapter.
        GroceryIQLoyaltyCardStore store = mStoreList.get(position);
        GroceryIQKeyStore key = GroceryIQApp.getKeyStore();
        final String lockedUserId = new String (key.getUserId());           
        UserActionTracking UATracking = UserActionTracking.getInstance(getApplicationContext());
        UATracking.trackEvent("SavingsCardAddStoreSelected", lockedUserId, store.getStoreName());        
        final Intent intent = new Intent(this,
		GroceryIQLoyaltyCardInsertActivity.class);
        
        intent.putExtra(GroceryIQLoyaltyCardInsertActivity.LOYALTYCARD_STOREID, 
        		mStoreList.get(position).getStoreId());
        startActivityForResult(intent, INSERT_REQUEST_CODE);
	}
	
	/**
	 * Builds a new list and adapter on every call. The spinner is hidden once the manager knows
	 * any store. For example, if every store already has a card, the list is empty and the spinner
	 * is gone, so nothing is shown.
	 */
	private void onStoresLoaded() {
		if (!isFinishing()) {	    	
	    	mStoreList = 
	    		mLoyaltyCardMgr.getAvailableLoyaltyCardStoreList();
	    	mAdapter = new ArrayAdapter<GroceryIQLoyaltyCardStore>(this, R.layout.loyaltycard_admin_list_item, mStoreList);
	    	setListAdapter(mAdapter);
	    	if(!(mLoyaltyCardMgr.getLoyaltyCardStoreList().isEmpty())||
	    			!(mLoyaltyCardMgr.getAvailableLoyaltyCardStoreList().isEmpty())) {
	    		mSpinner.setVisibility(View.GONE);
	    	}
    	}		
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {				
			case R.id.msg_show_network_error:
				showNetworkError();
				break;
			case R.id.msg_loaded_loyalty_cards_store:
				onStoresLoaded();
				break;		
			}
		}
	};
	
	private void showNetworkError() {		
		
		if (!isFinishing())		
			Toast.makeText(this,
				R.string.networktimeout_message2,
				Toast.LENGTH_SHORT).show();
	}
		
	public class StoreListBroadcastReceiver extends BroadcastReceiver {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action again, although the filter registered in onResume admits only this
            // one.
            if (intent.getAction().equals(ACTION_STORE_LIST_LOADED)) {            	
            	onStoresLoaded();            	
            }
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case INSERT_REQUEST_CODE:
			// Any other result, such as Back from the insert screen, leaves this list open.
			if (resultCode == Activity.RESULT_OK) {
				finish();
			}
			break;
		}
	}
}
