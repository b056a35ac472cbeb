package com.obletix.GroceryIQ.listbuilding;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;

import com.obletix.GroceryIQ.GroceryList;
import com.obletix.GroceryIQ.MainTabActivity;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.app.MainTabActionBarInfo;
import com.obletix.GroceryIQ.app.MainTabBaseListActivity;
import com.obletix.GroceryIQ.app.ViewSwitcherEvents;

/**
 * Base for list screens with a list switcher. With an ActionBar the switcher is the bar's list
 * navigation; without one it is the R.id.list_switcher Spinner. A sync broadcast refreshes the
 * switcher.
 */
public abstract class SwitchableListActivity extends MainTabBaseListActivity implements ViewSwitcherEvents.ItemSelectedListener {
   
    /**
     * Constants used to open the "list deleted" dialog
     */
    private static final int DIALOG_SYNC_LIST_DELETED = 110;
    private static final String DIALOG_SYNC_LIST_DELETED_LISTNAME = "deleted_listname";

    protected Spinner mListSwitcher;
    protected ListsViewSwitcherAdapter mNavigationAdapter;
    /**
     * Id of the list currently shown. The switcher sets it only for non-negative ids;
     * refreshViewSwitcher may re-point it to a list with the same name.
     */
    protected long mListId;

    /**
     * True from onPause until onResume. While true, ActionBar selection is not touched and the
     * "list deleted" dialog is not shown.
     */
    private boolean mPaused;
    
    private ListsBroadcastReceiver mListsBroadcastReceiver;
    
    /**
     * Get the layout containing the content being shown for this activity
     * @return layout resource id of the content view
     */
    public abstract int getContentView();
    
    /**
     * @return the layout id of the menu resource 
     */
    public abstract int getActionBarMenuLayout();
    /**
     * @return the group id used by the menus
     */
    public abstract int getActionBarMenuGroup();
    /**
     * @return the title to use in the ActionBar
     */
    public abstract String getActionBarTitle();
    /**
     * @return true if the ActionBar should have the "home" button displayed on the left
     */
    protected abstract boolean getActionBarShowNavButton();
    /**
     * @return the selected position for the list navigation
     */
    public abstract int getActionBarListNavigationPosition();
    
    /**
     * Get the list type to display in this activity
     * @return shopping list type of the list attached to the navigation adapter
     */
    protected abstract int getListType();
    
    @Override
    public MainTabActionBarInfo getActionBarInfo() {
        MainTabActionBarInfo actionBarInfo =
            new MainTabActionBarInfo(MainTabActivity.TabIdentifier.TAB_LISTS, getActionBarTitle(), getActionBarShowNavButton());

        actionBarInfo.menuLayout = this.getActionBarMenuLayout();
        actionBarInfo.menuGroup = this.getActionBarMenuGroup();
        // Title and subtitle are blanked even though getActionBarTitle() went to the constructor;
        // the navigation list fills the bar.
        actionBarInfo.title = "";
        actionBarInfo.subTitle = "";
        actionBarInfo.navigationMode = ActionBar.NAVIGATION_MODE_LIST;
        // The adapter exists only between onStart and onStop, so this is null if asked outside
        // that window.
        actionBarInfo.navigationListAdapter = mNavigationAdapter;
        actionBarInfo.navigationListener = getViewSwitcherEventListener();
        actionBarInfo.navigationItemPosition = getActionBarListNavigationPosition();
        
        return actionBarInfo;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(getContentView());
    }

    /**
     * Create an adapter for the list switcher. Subclass can override
     * to return a custom adapter.
     * @return new adapter
     */
    protected ListsViewSwitcherAdapter createNavigationAdapter() {
        return new ListsViewSwitcherAdapter(this, getListType());
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Dialog dialog;
        switch (id) {
        case DIALOG_SYNC_LIST_DELETED:
            // This case is only reached through refreshViewSwitcher, which always passes a bundle
            // holding the list name.
            String listName = bundle.getString(DIALOG_SYNC_LIST_DELETED_LISTNAME);
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.list_deleted_dialog_title)
            .setMessage(getString(R.string.list_deleted_dialog_message, listName))
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_continue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    returnToListOfLists();
                }
            })
            .create();
            
            break;
        default:
            // Other ids fall through to the one-argument form, so subclasses that override that
            // form still get their dialogs.
            dialog = onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onViewSwitcherItemSelected(int id, long itemId) {
        boolean handled = false;
        // Picking the list already shown does nothing and returns false.
        if (itemId != mListId) {
            // Explicitly dismiss the keyboard if it is currently shown.
            View v = getWindow().getDecorView().findViewById(android.R.id.content);
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            // A negative id still hides the keyboard but leaves mListId unchanged and is not
            // handled.
            if (itemId >= 0) {
                mListId = itemId;
                handled = viewSwitcherShoppingListSelected();
            }
        }
        return handled;
    }
    
    /**
     * Subclass can override this to return a custom OnNavigationListener.
     * @return listener to attach to the list switcher
     */
    protected ActionBar.OnNavigationListener getViewSwitcherEventListener() {
        return new ViewSwitcherEvents.ActionBarListener(this);
    }
    
    /**
     * Subclasses to override to do something with the new list selection
     * @return consume the selection event?
     */
    protected boolean viewSwitcherShoppingListSelected() {
        return false;
    }

    @Override
    protected void onDestroy() {
        mListsBroadcastReceiver = null;
        super.onDestroy();
    }
    
    @Override
    protected void onStart() {
        // Recreated here because onStop drops the adapter.
        if (mNavigationAdapter == null) {
            mNavigationAdapter = createNavigationAdapter();
        }
        // Without an ActionBar the content layout must contain a Spinner with id list_switcher.
        if (!isActionBarSupported()) {
            mListSwitcher = (Spinner)findViewById(R.id.list_switcher);
            mListSwitcher.setAdapter(mNavigationAdapter);
            mListSwitcher.setOnItemSelectedListener(new ViewSwitcherEvents.ClassicListener(this));
        }
        // The receiver object survives stop/start. Each onStart registers it and each onStop
        // unregisters it, so registrations stay paired.
        if (mListsBroadcastReceiver == null) {
            mListsBroadcastReceiver = new ListsBroadcastReceiver(this);
        }
        IntentFilter intentFilter = new IntentFilter();
        addBroadcastReceiverIntentFilters(intentFilter);
        registerReceiver(mListsBroadcastReceiver, intentFilter);
        super.onStart();
    }

    @Override
    protected void onPause() {
        mPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
    }

    @Override
    protected void onStop() {
        if (mListsBroadcastReceiver != null) {
            unregisterReceiver(mListsBroadcastReceiver);
        }
        mNavigationAdapter = null;
        super.onStop();
    }

    protected final boolean isPaused() {
        return mPaused;
    }

    /**
     * refresh the list switcher labels based on the current list item data of the adapters
     */
    private void refreshViewSwitcher() {
        boolean found = false;
        // The name is read before the adapter is notified, for the name match below.
        String listName = mNavigationAdapter.getItemName(mListId);
        mNavigationAdapter.notifyDataSetChanged();
        MainTabActivity tabHost = (MainTabActivity)getMainTabActivity();

        // try to find list that was selected before refresh
        for (int i=0; i < mNavigationAdapter.getCount(); i++) {
            if (mListId == mNavigationAdapter.getItemId(i)) {
                found = true;
                
                if (isActionBarSupported()) {
                    // Selection goes to the ActionBar only while resumed and only in list or tabs
                    // navigation mode.
                    if (!isPaused() && (tabHost.getActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST
                            || tabHost.getActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS)) {
                        tabHost.getActionBar().setSelectedNavigationItem(i);
                    }
                } else {
                    mListSwitcher.setSelection(i);
                }
    
                break;
            }
        }
        
        if (!found) {
            // try to find list with same name
            for (int i=0; i < mNavigationAdapter.getCount(); i++) {
                if (TextUtils.equals(listName, mNavigationAdapter.getItemName(i))) {
                    found = true;

                    // set the new list id
                    mListId = mNavigationAdapter.getItemId(i);

                    if (isActionBarSupported()) {
                        if (!isPaused() && (tabHost.getActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST
                                || tabHost.getActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS)) {
                            tabHost.getActionBar().setSelectedNavigationItem(i);
                        }
                    } else {
                        mListSwitcher.setSelection(i);
                    }

                    break;
                }
            }

            // no list found, current list was deleted
            if (!found && ! isPaused()) {
                Bundle bundle = new Bundle();
                bundle.putString(DIALOG_SYNC_LIST_DELETED_LISTNAME, listName);
                showDialog(DIALOG_SYNC_LIST_DELETED, bundle);
            }
        }
    }

    /**
     * Return the task to the ListsActivity instance
     */
    protected void returnToListOfLists() {
        MainTabActivity tabHost = (MainTabActivity)getMainTabActivity();
        tabHost.replaceTabActivity(MainTabActivity.TabIdentifier.TAB_LISTS, 0);
    }

    /**
     * Add actions to the intent filter for this activity
     */
    protected void addBroadcastReceiverIntentFilters(IntentFilter intentFilter) {
        // Must match the action checked in onBroadcastReceived. A subclass adding actions needs to
        // handle them there too.
        intentFilter.addAction("com.obletix.mobile.listsharing.ListSyncService.SyncChangesReceived");
    }
    
    protected void onBroadcastReceived(Activity activity, Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored here.
        if (action.equals("com.obletix.mobile.listsharing.ListSyncService.SyncChangesReceived")) {
            handleChangedDataNotification();
        }
    }

    protected void handleChangedDataNotification() {
        // The GroceryList caches are cleared before the switcher reads the adapter again.
        GroceryList.ItemCountCache.clear();
        GroceryList.ListItemsOnlyCache.clear();
        refreshViewSwitcher();
    }

    protected class ListsBroadcastReceiver extends BroadcastReceiver {
        private final Activity mActivity;

        public ListsBroadcastReceiver(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // handle the broadcast on the UI thread
            runOnUiThread(new Runnable() {
                public void run() {

                    SwitchableListActivity.this
                        .onBroadcastReceived(mActivity, context, intent);
                }
            });
        }
    }
}
