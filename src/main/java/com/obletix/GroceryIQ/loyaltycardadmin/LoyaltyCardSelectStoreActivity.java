/*
 * Lists the stores the user does not yet hold a card for and lets them pick one to add. The list
 * is built from LoyaltyCardManager in onCreate and rebuilt whenever an ACTION_STORE_LIST_LOADED
 * broadcast arrives while the activity is resumed. The receiver is registered in onResume and
 * unregistered in onPause, so these two calls must stay paired. Picking a store records a tracking
 * event and opens LoyaltyCardInsertActivity with that store's id. A RESULT_OK from that activity
 * closes this one as well.
 */
package com.obletix.GroceryIQ.loyaltycardadmin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.app.ActionBarBaseListActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.mobile.tracking.UserActionTracking;

import java.util.ArrayList;

/**
 * Allows the user to select the store
 *
 */
public class LoyaltyCardSelectStoreActivity extends ActionBarBaseListActivity {

    /**
     * The receiver filters on this exact action string, so senders must broadcast with the same
     * value.
     */
    public static final String ACTION_STORE_LIST_LOADED = "com.obletix.GroceryIQ.loyaltycardadmin.store_list_complete";

    /**
     * Ties the insert activity's result back to onActivityResult.
     */
    private static final int INSERT_REQUEST_CODE = 100;


    private LoyaltyCardManager mLoyaltyCardMgr;

    private ArrayList<LoyaltyCardStore> mStoreList;
    private ArrayAdapter<LoyaltyCardStore> mAdapter;
    private StoreListBroadcastReceiver mBroadcastReceiver;

    /**
     * The list's empty view, shown as a progress spinner while the adapter has no rows.
     */
    private LinearLayout mSpinner = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.loyalty_card_select_store_activity);
        mLoyaltyCardMgr = ((GroceryIQApp) getApplication()).getLoyaltyCardManager();
        mSpinner = (LinearLayout) findViewById(android.R.id.empty);
        // Fills the list from whatever stores the manager already holds; a later broadcast
        // refreshes it.
        onStoresLoaded();
        registerForContextMenu(getListView());

        /**
         * receiver for store list loaded
         */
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

        // notified when the store list is loaded; until then the
        // progress spinner stays up
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // Track the store selection
        LoyaltyCardStore store = mStoreList.get(position);

        GroceryIQKeyStore keyStore = GroceryIQApp.getKeyStore();
        // Turns the key store's user id bytes into a String using the platform default charset.
        String userId = new String(keyStore.getUserId());

        UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
        tracking.trackEvent("SavingsCardAddStoreSelected",
                userId,
                store.getStoreName());

        Intent detailIntent = new Intent(this, LoyaltyCardInsertActivity.class);
        // The chosen store's id travels under the extra key "LoyaltyCard_StoreId".
        detailIntent.putExtra("LoyaltyCard_StoreId", mStoreList.get(position).getStoreId());
        startActivityForResult(detailIntent, INSERT_REQUEST_CODE);
    }

    private void onStoresLoaded() {

        // Skips rebuilding the list when a broadcast lands while the activity is closing.
        if (isFinishing()) {
            return;
        }

        // Each call replaces both the list and the adapter, so clicks always index the newest
        // list.
        mStoreList = mLoyaltyCardMgr.getAvailableLoyaltyCardStoreList();

        mAdapter = new ArrayAdapter<LoyaltyCardStore>(this,
                R.layout.loyalty_card_select_store_activity_list_item,
                mStoreList);
        setListAdapter(mAdapter);
        // The spinner is hidden once the manager holds any stores. Otherwise it stays until a
        // later broadcast brings some.
        if (!mLoyaltyCardMgr.getLoyaltyCardStoreList().isEmpty()
                || !mLoyaltyCardMgr.getAvailableLoyaltyCardStoreList().isEmpty()) {
            mSpinner.setVisibility(View.GONE);
        }
    }

    private void showNetworkError() {

        // No toast is shown while the activity is finishing.
        if (isFinishing()) {
            return;
        }

        Toast.makeText(this, R.string.networktimeout_message2, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only the insert request is handled; a cancelled insert leaves this activity open for
        // another choice.
        switch (requestCode) {
            case INSERT_REQUEST_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;
            }
        }
    }

    @SuppressWarnings("unused")
    public class StoreListBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits the action, and the check repeats it before refreshing.
            if (intent.getAction().equals(ACTION_STORE_LIST_LOADED)) {
                LoyaltyCardSelectStoreActivity.this.onStoresLoaded();
            }
        }
    }

    @Override
    public ActionBarInfo getActionBarInfo() {
        // The title comes from a string resource and is attached to the R.id.title header view.
        ActionBarInfo baseInfo = new ActionBarInfo(getResources().getString(R.string.loyaltycard_store_title));
        baseInfo.activityHeader = R.id.title;
        return baseInfo;
    }
}
