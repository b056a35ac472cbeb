/*
 * Shows the user's grocery lists as one tab inside MainTabActivity, builds a new ListsAdapter of
 * type 1 on each resume and drops it on each pause. Two broadcast receivers keep the screen
 * current. A "SyncChangesReceived" broadcast reloads the adapter on the UI thread. A
 * "SyncCompleted" broadcast swaps the sync control back from its progress indicator. Buttons and
 * action bar menu items lead to the same add, edit, email and sync actions. Picking a row records
 * it as the last selected list and asks the host tab activity to show the detail activity. Sync
 * controls appear only when the key store holds a user id.
 */
package com.obletix.GroceryIQ.listbuilding;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obletix.GroceryIQ.EmailListActivity;
import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryList;
import com.obletix.GroceryIQ.MainTabActivity;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.analytics.AnalyticsManager;
import com.obletix.GroceryIQ.app.MainTabActionBarInfo;
import com.obletix.GroceryIQ.app.MainTabBaseListActivity;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.mobile.listsharing.AutoSync;
import com.obletix.mobile.tracking.UserActionTracking;

import java.lang.ref.WeakReference;

public class ListsActivity extends MainTabBaseListActivity
                           implements OnClickListener
{
    public final static String TAG = "ListsActivity";

    private ListsAdapter mAdapter = null;

    /**
     * These three views are the sync controls used when there is no action bar. When an action bar
     * is available, the sync menu item is used in their place.
     */
    private View mSyncContainer = null;
    private ImageButton mSyncButton = null;
    private ProgressBar mSyncProgress = null;

    /**
     * Set in onResume and reported in onPause as the start of the "ShowedView" time span.
     */
    private long mStartTime;

    /**
     * Created once, on the first onResume, and reused after that. It is registered on each resume
     * and unregistered on each pause, so it only refreshes while the screen is in front.
     */
    private ListSyncBroadcastReceiver mListSyncBroadcastReceiver;

    /**
     * Unlike the sync-changes receiver, this one stays registered from the first onResume until
     * onDestroy. A "SyncCompleted" broadcast that arrives while the activity is paused still
     * restores the sync button.
     */
    private ListsListener mListsListener;
    private boolean mListsListenerRegistered;


    @Override
    protected
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lists_activity);

        // handle button clicks in this activity
        findViewById(R.id.list_add_button).setOnClickListener(this);
        findViewById(R.id.edit_lists_button).setOnClickListener(this);

        mSyncContainer = findViewById(R.id.list_sync_container);
        mSyncButton = (ImageButton) findViewById(R.id.list_sync_button);
        mSyncProgress = (ProgressBar) findViewById(R.id.list_sync_progress);
        // The null check lets a layout without list_sync_button inflate without throwing here.
        if (mSyncButton != null) {
            mSyncButton.setOnClickListener(this);
        }

        // Registration is tracked by a flag, so onResume can be called repeatedly without
        // registering the receiver twice; it stays registered until onDestroy.
        mListsListener = new ListsListener(this);
        mListsListenerRegistered = false;

    }


    @Override
    public
    void onBackPressed() {
        // just pop out of this app
        finish();
    }


    @Override
    public
    boolean onKeyDown(int keyCode, KeyEvent event) {

        // The event is tracked on key down. super is still called, so the default back-key
        // handling, and with it onBackPressed, still runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // back button ends home app
            UserActionTracking.getInstance(getApplicationContext()).trackEvent("AppEnded");
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * id comes from ListsAdapter.getItemId. It is 0 for the "all items" row at position 0 and the
     * list's own id for other rows. The divider at position 1 is disabled, so it never gets here.
     */
    @Override
    protected
    void onListItemClick(ListView l, View v, int position, long id) {
        // open this list in list detail view
        // 1 = list type "list"
        GroceryList.setLastSelectedList(1, id, this);

        Activity parent = getParent();

        if (parent instanceof MainTabActivity) {

            // tell our parent to bring up the list detail view
            MainTabActivity.TabIdentifier tabIdentifier = MainTabActivity.TabIdentifier.TAB_LISTS;
            int activityIndex = 1;
            ((MainTabActivity)parent).replaceTabActivity(tabIdentifier, activityIndex);

        } else {
            // we *must* be hosted in MainTabActivity
            throw new RuntimeException("ListsActivity must be hosted in MainTabActivity");
        }
    }


    @Override
    public
    void onClick(View v) {

        // Views with any other id are ignored.
        switch (v.getId()) {
            case R.id.list_add_button:
                addNewList();
                break;

            case R.id.list_sync_button:
                syncList();
                break;

            case R.id.edit_lists_button:
                editLists();
                break;
        }
    }


    public
    void editLists() {
        // edit the lists in an edit lists activity
        Intent intent = new Intent(this, EditListsActivity.class);
        startActivity(intent);
    }


    public void addNewList() {
        // The activity is named by class, and the intent also carries ACTION_INSERT, which the
        // editor can read from its intent.
        Intent intent = new Intent(Intent.ACTION_INSERT).setClass(this, EditListDetailActivity.class);
        startActivity(intent);
    }


    public void emailList() {
        // this is invoked by the Email list selection in the ListsActivity menu
        Intent intent = new Intent(this, EmailListActivity.class);
        startActivity(intent);
    }


    @Override
    protected
    void onPause() {

        // The receiver was registered in onResume. Unregistering here keeps register and
        // unregister calls paired across repeated pause and resume cycles.
        if(mListSyncBroadcastReceiver != null) {
            unregisterReceiver(mListSyncBroadcastReceiver);
        }
        // The adapter is dropped while paused and rebuilt in onResume, so the list of lists is
        // read again from UserDataManager on every return to this screen. refreshLists does
        // nothing while mAdapter is null.
        setListAdapter(null);
        mAdapter = null;

        super.onPause();

        // Reports the visible time span: start from onResume, end at this moment.
        UserActionTracking tracker = UserActionTracking.getInstance(this);
        tracker.trackEvent("ShowedView", tracker.getSessionId(), "ListOfLists", null,
                           mStartTime, Long.valueOf(System.currentTimeMillis()));
    }


    @Override
    protected
    void onResume() {

        super.onResume();
        AnalyticsManager.getInstance().recordEvent("list.Visit.lol");

        mStartTime = System.currentTimeMillis();
        // 1 = list type "list"
        mAdapter = new ListsAdapter(this, 1);
        // The adapter constructor reads the current list of lists right away, so the rows are up
        // to date as soon as the adapter is set.
        setListAdapter(mAdapter);

        if (mListSyncBroadcastReceiver == null) {
            mListSyncBroadcastReceiver = new ListSyncBroadcastReceiver();
        }

        // register to receive events when sync changes are received
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obletix.mobile.listsharing.ListSyncService.SyncChangesReceived");
        // The action string must match what the sync service broadcasts exactly, or this receiver
        // never fires.
        registerReceiver(mListSyncBroadcastReceiver, intentFilter);

        if (!mListsListenerRegistered) {
            IntentFilter filter = new IntentFilter("com.obletix.mobile.listsharing.ListSyncService.SyncCompleted");
            registerReceiver(mListsListener, filter);
            mListsListenerRegistered = true;
        }

        // Sync controls are shown only when a user id is stored.
        showSyncButton(isLoggedIn());
    }


    @Override
    protected
    void onDestroy() {
        // The flag makes sure only a listener that was actually registered gets unregistered.
        if (mListsListenerRegistered) {
            unregisterReceiver(mListsListener);
            mListsListenerRegistered = false;
        }
        super.onDestroy();
    }


    /**
     * ListsAdapter.notifyDataSetChanged reloads its snapshot of the lists before notifying the
     * list view, so this picks up lists added or changed by a sync.
     */
    public
    void refreshLists() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }


    // Action Bar menu operations

    @Override
    public
    boolean dispatchOptionsItemSelected(MenuItem item) {
        // return true if we handle the item, false if we don't
        boolean handledMenuAction = true;

        // Only items from this activity's menu group are handled. Returning false for everything
        // else lets the host or other tabs handle those items. The group id must match the one
        // given in getActionBarInfo.
        if (item.getGroupId() == R.id.menugroup_lists_activity) {
            final int itemId = item.getItemId();

            switch (itemId) {
                case R.id.menu_button_add:
                    addNewList();
                    break;

                case R.id.menu_button_sync:
                    syncList();
                    break;

                case R.id.menu_button_edit:
                    editLists();
                    break;

                case R.id.menu_button_email:
                    emailList();
                    break;

                default:
                    // don't handle the menu selection
                    handledMenuAction = false;
                    break;
            }
        } else {
            handledMenuAction = false;
        }
        return handledMenuAction;
    }


    @Override
    public
    void dispatchPrepareOptionsMenu(Menu menu) {
        // This runs again whenever the options menu is invalidated, for example by ListsListener
        // after a sync completes. Sync item visibility then follows the current login state again.
        super.dispatchPrepareOptionsMenu(menu);

        showSyncButton(isLoggedIn());
    }


    @Override
    public
    MainTabActionBarInfo getActionBarInfo() {

        // The menu resource and menu group given here are the ones dispatchOptionsItemSelected
        // checks against.
        return new MainTabActionBarInfo(MainTabActivity.TabIdentifier.TAB_LISTS,
                                        getResources().getString(R.string.lists_actionbar_title),
                                        false,
                                        R.menu.lists_activity_menu,
                                        R.id.menugroup_lists_activity);
    }


    /**
     * With an action bar, the sync menu item is shown or hidden; if that item cannot be found,
     * nothing changes. Without one, the whole sync container is toggled, and GONE frees the space
     * it takes up.
     */
    private
    void showSyncButton(boolean show) {

        if (isActionBarSupported()) {
            MenuItem syncMenuItem = getOptionsMenuItem(R.id.menu_button_sync);
            if (syncMenuItem != null) {
                syncMenuItem.setVisible(show);
            }
        } else {
            if (show) {
                mSyncContainer.setVisibility(View.VISIBLE);
            } else {
                mSyncContainer.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Starts a manual sync only when the key store holds a user id. It then swaps the sync control
     * for a progress indicator, which ListsListener turns back on "SyncCompleted", and records a
     * tracking event with the user id.
     */
    public
    void syncList() {
        UserActionTracking tracker = UserActionTracking.getInstance(this);

        GroceryIQKeyStore keyStore = GroceryIQApp.getKeyStore();
        boolean loggedIn = false;
        if (keyStore != null && keyStore.getUserId() != null) {
            loggedIn = true;
        }

        if (loggedIn) {

            // initiate sync
            AutoSync.syncNow();

            if (isActionBarSupported()) {
                MenuItem syncMenuItem = getOptionsMenuItem(R.id.menu_button_sync);

                // The progress layout replaces the menu item's action view, so the item shows a
                // spinner in place of its icon.
                syncMenuItem.setActionView(R.layout.actionbar_progress_action_item_view);

                // toggle visibility so the menu item shows its new action view
                syncMenuItem.setVisible(false);
                syncMenuItem.setVisible(true);

            } else {
                mSyncButton.setVisibility(View.GONE);
                mSyncProgress.setVisibility(View.VISIBLE);
            }

            // record tracking data
            String userID = new String(keyStore.getUserId());
            tracker.trackEvent("ListSharingManualSyncSelected", userID);

        } else {
            Log.w(TAG, "GroceryIQApp.getKeyStore() returned null");
        }
    }


    private
    boolean isLoggedIn()
    {
        // True when the key store returns a non-null user id.
        return GroceryIQApp.getKeyStore().getUserId() != null;
    }


    private
    class ListSyncBroadcastReceiver extends BroadcastReceiver {
        public
        ListSyncBroadcastReceiver() {
            // empty default constructor
        }


        @Override
        public
        void onReceive(Context context, Intent intent) {
            Runnable runnable = new Runnable() {

                public
                void run() {
                    refreshLists();
                }
            };
            runOnUiThread(runnable);
        }
    }


    /**
     * Holds the activity through a WeakReference rather than a direct reference. On
     * "SyncCompleted", the action-bar case rebuilds the host's options menu, and
     * dispatchPrepareOptionsMenu then sets visibility again. The other case shows the sync button
     * and hides the progress bar directly.
     */
    protected class ListsListener extends BroadcastReceiver
    {
        private WeakReference<ListsActivity> mListsActivityWeakRef;

        public ListsListener(ListsActivity listsActivity)
        {
            mListsActivityWeakRef = new WeakReference<ListsActivity>(listsActivity);
        }


        public
        void onReceive(Context context, Intent intent) {
            // restore the sync button and hide progress after a SyncCompleted intent is received
            ListsActivity listsActivity = mListsActivityWeakRef.get();

            String action = intent.getAction();
            // The check keeps this receiver acting only on the "SyncCompleted" action, whatever it
            // is sent.
            if (action.equals("com.obletix.mobile.listsharing.ListSyncService.SyncCompleted")) {

                if (listsActivity.isActionBarSupported()) {
                    listsActivity.getMainTabActivity().invalidateOptionsMenu();
                } else {
                    listsActivity.mSyncButton.setVisibility(View.VISIBLE);
                    listsActivity.mSyncProgress.setVisibility(View.GONE);
                }
            }
        }
    }

}
