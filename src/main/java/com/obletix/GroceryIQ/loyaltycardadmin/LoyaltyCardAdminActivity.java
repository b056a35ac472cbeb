/*
 * Shows the user's loyalty cards from the app-wide LoyaltyCardManager in a list and lets them open
 * a card's details, add a card by picking a store, or delete one from a long-press menu. Deletion
 * runs on a network thread that hands LoyaltyCardAdminHandler to the manager; the handler holds
 * the activity weakly and either refreshes the list or shows a network-error dialog. A broadcast
 * receiver, registered in onResume and unregistered in onPause or finish, reacts to "incomplete"
 * and "loaded" broadcasts by refreshing or rebuilding the adapter and toggling the loading
 * spinner. The static mCardsLoading flag holds that loading state across instances and can be set
 * from outside through setLoyaltyCardsLoaded.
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
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.app.ActionBarBaseNetworkListActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.mobile.networking.NetworkActivityHelper;
import com.obletix.mobile.tracking.UserActionTracking;

import java.lang.ref.WeakReference;

/**
 * The Activity that displays a list of loyalty card stores. From here
 * one can add loyalty cards for various stores.
 */
public class LoyaltyCardAdminActivity extends ActionBarBaseNetworkListActivity
        implements View.OnClickListener {

    /**
     * Broadcast meaning cards are still arriving: the receiver only refreshes the current adapter
     * and shows the spinner.
     */
    public static final String ACTION_LOYALTY_CARDS_INCOMPLETE =
            "com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_incomplete";
    /**
     * Broadcast meaning loading has finished: the receiver rebuilds the adapter from the manager's
     * current list and hides the spinner.
     */
    public static final String ACTION_LOYALTY_CARDS_LOADED =
            "com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_loaded";

    private static final int INSERT_REQUEST_CODE = 100;
    private static final int DETAIL_REQUEST_CODE = 100;

    /**
     * Item id of the single context-menu entry, matched in onContextItemSelected.
     */
    private static final int CONTEXT_DELETE_ID = 100;
    /**
     * Shown by the handler when it receives msg_show_network_error; the dialog itself is built in
     * onCreateDialog.
     */
    private static final int DIALOG_NETWORK_ERROR = 103;
    
    /**
     * Static, so every instance shares it. It starts true, so cards count as loading until a
     * loaded broadcast or setLoyaltyCardsLoaded(true) says otherwise.
     */
    private static boolean mCardsLoading = true;
    
	private ArrayAdapter<LoyaltyCard> mAdapter;
    private LoyaltyCardManager mLoyaltyCardMgr;
    private LoyaltyCardAdminHandler mLoyaltyCardAdminHandler;
    /**
     * Set in onContextItemSelected and read by the remove thread's field initializer, so it must
     * hold the chosen row before that thread is constructed.
     */
    int mLoyaltyCardPosition;
    
    /**
     * Nulled after each unregister so onResume makes a new receiver and a later onPause or finish
     * does not unregister the same one twice, which would throw IllegalArgumentException.
     */
    private static LoyaltyCardBroadcastReceiver mBroadcastReceiver;
    
    @Override
    public int getProgressDialogMessage() {
        return R.string.loyaltycard_deleting_msg;
    }
    
    @Override
    public String getLogTag() {
        return this.getClass().getName();
    }
    
    public void onLoyaltyCardListLoaded() {
    	// Builds a new adapter on every call, so the list shows whatever list object the manager
    	// returns now; called from onResume and on the loaded broadcast.
    	mAdapter = new ArrayAdapter<LoyaltyCard>(this, R.layout.loyalty_card_admin_activity_list_item, mLoyaltyCardMgr.getLoyaltyCardList());
    	setListAdapter(mAdapter);
    }
    
    public void onLoyaltyCardListRefresh() {
        // ArrayAdapter keeps the list it was given, so notifying makes it re-read changes made to
        // the manager's list without building a new adapter.
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
    
    public static void setLoyaltyCardsLoaded(boolean loaded) {
        // Stores the inverse: setLoyaltyCardsLoaded(true) sets mCardsLoading to false, so the next
        // onResume will not show the spinner.
        mCardsLoading = !loaded;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.loyalty_card_admin_activity);
        
        mLoyaltyCardMgr = ((GroceryIQApp)getApplication()).getLoyaltyCardManager();
        mLoyaltyCardAdminHandler = new LoyaltyCardAdminHandler(this);
        setActivityHandler(mLoyaltyCardAdminHandler);
        mAdapter = new ArrayAdapter<LoyaltyCard>(this, R.layout.loyalty_card_admin_activity_list_item, mLoyaltyCardMgr.getLoyaltyCardList());
        setListAdapter(mAdapter);
        
        ((ImageButton) findViewById(R.id.list_add_button)).setOnClickListener(this);
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        
        mBroadcastReceiver = new LoyaltyCardBroadcastReceiver();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered on every pause because onResume registers again on every resume.
        if(mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        ProgressBar progress = (ProgressBar)findViewById(R.id.cards_progress);
        if(progress != null) {
            View empty = findViewById(android.R.id.empty);
            if(empty != null) {
                // The spinner is hidden if the empty view is showing or if loading is still
                // flagged; onResume then decides whether to show it again.
                if(empty.getVisibility() == View.VISIBLE) {
                    progress.setVisibility(View.INVISIBLE);
                }
            }
            if(mCardsLoading) {
                progress.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if(mBroadcastReceiver == null) {
            mBroadcastReceiver = new LoyaltyCardBroadcastReceiver();
        }
        // One receiver is registered twice, once per action, and both actions arrive in the same
        // onReceive.
        registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_LOYALTY_CARDS_INCOMPLETE));
        registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_LOYALTY_CARDS_LOADED));
        ProgressBar progress = (ProgressBar)findViewById(R.id.cards_progress);
        if(progress != null) {
            View empty = findViewById(android.R.id.empty);
            if(empty != null) {
                // The spinner appears only when no cards are shown and loading is still flagged.
                if (empty.getVisibility() == View.VISIBLE && mCardsLoading) {
                    progress.setVisibility(View.VISIBLE);
                }
            }
        }
        // Rebuilding on each resume picks up cards added or changed in the store picker or detail
        // screens.
        onLoyaltyCardListLoaded();
    }
    
    @Override
    public void finish() {
        if(mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        super.finish();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The header is the store name from LoyaltyCard.toString, or empty if the store is
        // unknown. info.position indexes the manager's list directly, which matches the adapter
        // because the adapter wraps that list.
        menu.setHeaderTitle(mLoyaltyCardMgr.getLoyaltyCardList().get(info.position).toString());
        menu.add(0, CONTEXT_DELETE_ID, 0, R.string.delete_text);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case CONTEXT_DELETE_ID:
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Must be set before the thread is created, since its mLoyaltyCard field reads this
            // position at construction on the UI thread.
            mLoyaltyCardPosition = info.position;
            (new LoyaltyCardRemoveThread()).start();
            handled = true;
            break;
        default:
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	Intent detailIntent = new Intent(this, LoyaltyCardDetailActivity.class);
        // The detail screen is given the card's store id, not its card number, under the
        // "LoyaltyCardStore_Id" key.
        String lcId = mLoyaltyCardMgr.getLoyaltyCardList().get(position).getStoreId();
        detailIntent.putExtra("LoyaltyCardStore_Id", lcId);
        startActivityForResult(detailIntent, DETAIL_REQUEST_CODE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.list_add_button:
                addLoyaltyCardStore();
                break;
        }
    }
    
    private void addLoyaltyCardStore() {
        Intent detailIntent = new Intent(this, LoyaltyCardSelectStoreActivity.class);
        startActivityForResult(detailIntent, INSERT_REQUEST_CODE);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_NETWORK_ERROR:
            // Cancel is disabled and OK finishes the activity, so the user must leave the screen
            // after a network error.
            dialog = new AlertDialog.Builder(this)
            .setMessage("Cannot connect to the server. The server may be offline or the network is unavailable.")
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            })
            .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class handles the item first; the add item is handled here only if the base
        // class did not consume it.
        boolean result = super.onOptionsItemSelected(item);
        if (!result) {
            switch (item.getItemId()) {
            case R.id.menu_button_add:
                addLoyaltyCardStore();
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public ActionBarInfo getActionBarInfo() {
        ActionBarInfo actionBarInfo =
            new ActionBarInfo(getResources().getString(R.string.loyaltycard_title), true, R.menu.loyalty_card_admin_activity_menu);
        return actionBarInfo;
    }
    
    private class LoyaltyCardRemoveThread extends NetworkActivityHelper.NetworkThread {
        
        /**
         * The card is fixed when the thread is created, so later changes to the list or to
         * mLoyaltyCardPosition do not change which card is removed.
         */
        private final LoyaltyCard mLoyaltyCard = mLoyaltyCardMgr.getLoyaltyCardList().get(mLoyaltyCardPosition);
        
        private LoyaltyCardRemoveThread() {
            // NetworkThread is an inner class of NetworkActivityHelper, so its constructor needs
            // an enclosing instance, which is given here by the qualified super call on
            // mNetworkHelper.
            mNetworkHelper.super();
        }
        
        @Override
        public void runNetworkOperation() {
            LoyaltyCard lc = mLoyaltyCard;
            // The store is fetched before the removal call, and tracking fires only when removal
            // returned true and a store was found.
            LoyaltyCardStore lcStore = mLoyaltyCardMgr.getLoyaltyCardStoreById(lc.getStoreId());
            boolean result = mLoyaltyCardMgr.removeLoyaltyCard(lc.getStoreId(), mLoyaltyCardAdminHandler, GroceryIQApp.getKeyStore().getUserId());
            if (result && lcStore != null) {
                // Track the successful delete.
                GroceryIQKeyStore keyStore = GroceryIQApp.getKeyStore();
                String username = new String(keyStore.getUserId());
                UserActionTracking userActionTracker = 
                        UserActionTracking.getInstance(getApplicationContext());
                userActionTracker.trackEvent("SavingsCardDeleted", username,  lcStore.getStoreName());
            }
        }
    }
    
    public class LoyaltyCardBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The layout may lack the bar; in that case mCardsLoading is left unchanged and only
            // the list is updated.
            ProgressBar progress = (ProgressBar)findViewById(R.id.cards_progress);
            if (intent.getAction().equals(ACTION_LOYALTY_CARDS_INCOMPLETE)) {
                onLoyaltyCardListRefresh();
                if(progress != null) {
                    mCardsLoading = true;
                    progress.setVisibility(View.VISIBLE);
                }
            } else if (intent.getAction().equals(ACTION_LOYALTY_CARDS_LOADED)) {
                onLoyaltyCardListLoaded();
                if(progress != null) {
                    mCardsLoading = false;
                    progress.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public static class LoyaltyCardAdminHandler extends Handler {
        private WeakReference<LoyaltyCardAdminActivity> mLoyaltyCardAdminActivityWeakRef;

        public LoyaltyCardAdminHandler(LoyaltyCardAdminActivity loyaltyCardAdminActivity) {
            mLoyaltyCardAdminActivityWeakRef = new WeakReference<LoyaltyCardAdminActivity>(loyaltyCardAdminActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference keeps a pending message from holding a finished activity in
            // memory; messages arriving after it is collected are dropped.
            LoyaltyCardAdminActivity loyaltyCardAdminActivity = mLoyaltyCardAdminActivityWeakRef.get();
            if (loyaltyCardAdminActivity != null) {
                switch (msg.what) {
                case R.id.msg_show_network_error:
                    // No dialog is shown while the activity is finishing.
                    if (!loyaltyCardAdminActivity.isFinishing()) {
                        loyaltyCardAdminActivity.showDialog(DIALOG_NETWORK_ERROR);
                    }
                    break;
                case R.id.msg_added_loyalty_card:
                // Both an added and a removed card just notify the existing adapter rather than
                // rebuilding it.
                case R.id.msg_removed_loyalty_card:
                    loyaltyCardAdminActivity.onLoyaltyCardListRefresh();
                    break;
                }
            }
        }
    }
}
