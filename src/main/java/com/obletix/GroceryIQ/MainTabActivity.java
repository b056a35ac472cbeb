/*
 * Builds one tab per TabIdentifier at creation, each backed by a FrameLayout into which the decor
 * view of that tab's embedded activity is moved whenever the tab is shown; onTabChanged and
 * replaceTabActivity both end in showTabActivity. Launch intents and later onNewIntent calls pass
 * through handleIntent, which picks a tab and activity or starts the item search. Broadcasts,
 * network status callbacks and list sync messages may arrive on other threads, so each is turned
 * into a Message on mMessageHandler and acted on on the UI thread. Sync network work runs on
 * ListSharingSyncThread subclasses, which hold ListSyncService.mSemaphore for the whole operation.
 */
package com.obletix.GroceryIQ;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obletix.GroceryIQ.app.BaseNetworkTabActivity;
import com.obletix.GroceryIQ.app.MainTabActionBarInfo;
import com.obletix.GroceryIQ.couponing.CouponGalleryActivity;
import com.obletix.GroceryIQ.listbuilding.FavoritesListActivity;
import com.obletix.GroceryIQ.listbuilding.HistoryListActivity;
import com.obletix.GroceryIQ.listbuilding.ListsActivity;
import com.obletix.GroceryIQ.listbuilding.ShoppingListActivity;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.mobile.listsharing.AutoSync;
import com.obletix.mobile.listsharing.InitSyncThread;
import com.obletix.mobile.listsharing.ListSyncService;
import com.obletix.mobile.networking.NetworkActivityHelper;
import com.obletix.mobile.networking.NetworkStatusUpdateService;
import com.obletix.mobile.networking.ThreadWithTimeoutInterface;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.util.AppInfo;

import java.util.ArrayList;

/**
 * The app's main screen: a tab host whose tabs embed the list and coupon screens (their
 * getParent() is this activity). Each tab shows one of its activities at a time, switched with
 * replaceTabActivity; an Intent handed over with the switch is kept for the tab's activity to
 * read through getTabIntentExtras.
 * <p/>
 * It also owns the shared ActionBar and options menu (the resumed child registers its
 * MainTabActionBarInfo), the application menu and its dialogs, the StartupService binding and
 * its location prompt, the list-sync message handler and poller, and the network status for the
 * coupon screens.
 * <p/>
 * Launch extras: "start_tab" = a TabIdentifier name, "intent.extra.change_tabs" = a 1-based tab
 * number. Launch actions: the widget's SEARCH_ITEM, ADD_ITEM, BARCODE_SCAN, VOICE_SEARCH (item
 * search) and SHOW_FAVORITES.
 */
public class MainTabActivity extends BaseNetworkTabActivity implements TabHost.OnTabChangeListener,
        ListSyncService.IListSyncMessageHandler {

    /**
     * Broadcast action caught by MainTabBroadcastReceiver; it becomes MESSAGE_DISABLE_SYNC on the
     * handler, which starts a DisableSyncThread.
     */
    public static final String ACTION_SEND_LIST_SHARING_DEP = "com.obletix.GroceryIQ.SEND_LIST_SHARING_DEP";

    /**
     * The value must be exactly an enum constant name such as "TAB_HISTORY", because handleIntent
     * passes it to TabIdentifier.valueOf, which throws IllegalArgumentException for any other
     * non-empty string.
     */
    public static final String TAB_ID_INTENT_EXTRA = "start_tab";
    /**
     * 1-based: 1 selects TAB_LISTS and 4 selects TAB_COUPONS; 0, a missing extra or anything above
     * the tab count is ignored.
     */
    public static final String TAB_NUMBER_INTENT_EXTRA = "intent.extra.change_tabs";

    /**
     * The tabs, in display order, with the activities each can show (index 0 first).
     */
    public enum TabIdentifier {
        /**
         * The enum order is also the tab order, since onCreate adds tabs in values() order, so
         * ordinal() doubles as the TabHost index; TAB_LISTS has two activities, index 0
         * ListsActivity and index 1 ShoppingListActivity.
         */
        TAB_LISTS(R.string.lists_tab_name, R.drawable.ic_tab_list, ListsActivity.class, ShoppingListActivity.class),
        TAB_FAVORITES(R.string.favorites_tab_name, R.drawable.ic_tab_favorites, FavoritesListActivity.class),
        TAB_HISTORY(R.string.history_tab_name, R.drawable.ic_tab_history, HistoryListActivity.class),
        TAB_COUPONS(R.string.coupons_tab_name, R.drawable.ic_tab_coupons, CouponGalleryActivity.class);

        private final int mNameRes;
        private final int mIconRes;
        /**
         * Its length sets the size of the tab's row in mTabIntentExtras, so a valid activityIndex
         * runs from 0 to length - 1.
         */
        private final Class<?>[] mActivities;

        TabIdentifier(int nameRes, int iconRes, Class<?>... activities) {
            mNameRes = nameRes;
            mIconRes = iconRes;
            mActivities = activities;
        }
    }

    // AppMenu dialogs
    private static final int DIALOG_NEED_CONNECTION = 105;
    private static final int DIALOG_LOGIN_FOR_SAVINGSCARDS = 107;
    private static final int DIALOG_LOGIN_FOR_LISTSHARING = 108;
    private static final int DIALOG_RATE_GIQ = 109;
    // own dialogs
    private static final int DIALOG_ASK_LOCATION = 110;
    /**
     * DIALOG_SHOW_MESSAGE and DIALOG_ASK_SYNC show mDialogMessage, so they are removed before each
     * showDialog to force onCreateDialog to build them again with the new text.
     */
    private static final int DIALOG_SHOW_MESSAGE = 111;
    private static final int DIALOG_ASK_SYNC = 112;

    /**
     * Handler codes for mMessageHandler; they share one switch with the ListSyncService.MESSAGE_*
     * codes posted through handleMessage.
     */
    private static final int MESSAGE_PROMPT_LOCATION = 1;
    private static final int MESSAGE_DISABLE_SYNC = 2;
    private static final int MESSAGE_NETWORK_STATUS = 3;

    private TabHost mTabHost;
    /**
     * One container per tab, returned by that tab's content factory; showTabActivity places the
     * embedded activity's decor view in it.
     */
    private final FrameLayout[] mTabContainers = new FrameLayout[TabIdentifier.values().length];
    /**
     * Which entry of the tab's mActivities it shows; Java's default 0 means every tab starts on
     * its first activity.
     */
    private final int[] mTabActivityIndex = new int[TabIdentifier.values().length];
    /**
     * Jagged: row per tab, one slot per activity of that tab, sized in onCreate; each slot holds
     * the Intent handed over by replaceTabActivity until read.
     */
    private final Intent[][] mTabIntentExtras = new Intent[TabIdentifier.values().length][];

    /**
     * The child that last registered; null once it unregisters, in which case the menus hold only
     * the application items.
     */
    private MainTabActionBarInfo.MainTabActionBarListener mActionBarListener;
    /**
     * Kept from onCreateOptionsMenu so children can reach its items through getOptionsMenuItem.
     */
    private Menu mOptionsMenu;

    /**
     * Coupon screens that receive each network status change; add and remove come from the screens
     * themselves.
     */
    private final ArrayList<CouponGalleryActivity> mOfferActivities = new ArrayList<CouponGalleryActivity>(2);

    /**
     * Background poller for list sync, built with the polling preference in milliseconds and
     * stopped in onDestroy.
     */
    private AutoSync mAutoSync;
    private BroadcastReceiver mReceiver;
    /**
     * Text for the next message or ask-sync dialog; it must be set before showDialog because
     * onCreateDialog reads it.
     */
    private String mDialogMessage;

    /**
     * Result of bindService, so onDestroy unbinds only a binding that was made; the connection
     * callbacks do nothing, the bind itself with BIND_AUTO_CREATE keeps the service created while
     * bound.
     */
    private boolean mStartupServiceBound;
    private final ServiceConnection mStartupServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    private boolean mNetworkStatusServiceBound;
    private NetworkStatusUpdateService mNetworkStatusUpdateService;
    /**
     * Returned by the service on registration and needed by onDestroy to unregister the same
     * callback.
     */
    private int mNetworkCallbackHandle;
    private final NetworkStatusUpdateService.Callback mNetworkCallback = new NetworkStatusUpdateService.Callback() {
        public void onStatusChanged(boolean isNetworkAvailable, int bandwidthMeasurement, long sequenceOfEvents, int execPriority) {
            // May run off the UI thread, so the status is posted to the handler as arg1, 1 for
            // available and 0 for not.
            mMessageHandler.obtainMessage(MESSAGE_NETWORK_STATUS, isNetworkAvailable ? 1 : 0, 0).sendToTarget();
        }
    };
    private final ServiceConnection mNetworkStatusServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The LocalBinder cast holds only when the service runs in this process and returns
            // that binder type.
            mNetworkStatusUpdateService = ((NetworkStatusUpdateService.LocalBinder)service).getService();
            try {
                mNetworkCallbackHandle = mNetworkStatusUpdateService.registerNetworkStatusUpdateCallback(mNetworkCallback, 0, true);
            } catch (RemoteException e) {
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Dropping the reference makes onDestroy skip the unregister call for a service that
            // is gone.
            mNetworkStatusUpdateService = null;
        }
    };

    /**
     * Handles, on the UI thread, the broadcasts, the network status and the messages of the list
     * sync service.
     */
    private final Handler mMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after finish() are dropped, since showing dialogs or starting
            // threads then would act on a closing activity.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
            case MESSAGE_PROMPT_LOCATION:
                // If the location question was already answered, the prompt is satisfied at once
                // through locationReady instead of asking again.
                if ((Boolean)GroceryIQApp.getPreferences().getPreference(ePreferenceId.ASKED_TO_USE_LOCATION)) {
                    locationReady();
                } else {
                    showDialog(DIALOG_ASK_LOCATION);
                }
                break;
            case MESSAGE_DISABLE_SYNC:
                // The disable request touches the network, so it runs on its own
                // ListSharingSyncThread rather than the UI thread.
                new DisableSyncThread().start();
                break;
            case MESSAGE_NETWORK_STATUS:
                // Iterates over a copy so a screen that registers or unregisters during
                // setNetworkAvailable cannot change the list being looped over.
                for (CouponGalleryActivity offerActivity : new ArrayList<CouponGalleryActivity>(mOfferActivities)) {
                    offerActivity.setNetworkAvailable(msg.arg1 != 0);
                }
                break;
            case ListSyncService.MESSAGE_SHOW_DIALOG:
                showMessage((String)msg.obj);
                break;
            case ListSyncService.MESSAGE_NETWORK_ERROR:
                showMessage(getString(R.string.coupons_err_network_msg2));
                break;
            case ListSyncService.MESSAGE_ASK_SYNC:
                mDialogMessage = (String)msg.obj;
                // A managed dialog is built once per id; removing it first makes the new
                // invitation text appear.
                removeDialog(DIALOG_ASK_SYNC);
                showDialog(DIALOG_ASK_SYNC);
                break;
            case ListSyncService.MESSAGE_SHOW_RESET_DIALOG:
                // The reset text is formatted with the e-mail address carried in the message's
                // data bundle under KEY_RESET_EMAIL.
                showMessage(getString(R.string.sharing_reset, msg.getData().getString(ListSyncService.KEY_RESET_EMAIL)));
                break;
            }
        }
    };

    /**
     * Registered on the application context in onCreate; it only posts empty messages, leaving the
     * work to mMessageHandler.
     */
    private final class MainTabBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (StartupService.ACTION_PROMPT_LOCATION.equals(intent.getAction())) {
                mMessageHandler.sendEmptyMessage(MESSAGE_PROMPT_LOCATION);
            } else if (ACTION_SEND_LIST_SHARING_DEP.equals(intent.getAction())) {
                mMessageHandler.sendEmptyMessage(MESSAGE_DISABLE_SYNC);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before anything else so onResume can always call refreshSleepInterval on it.
        mAutoSync = new AutoSync(getPollingInterval(), getApplicationContext());

        // Bound before the tabs exist; the network status reaches coupon screens only after
        // onServiceConnected registers the callback.
        mNetworkStatusServiceBound = bindService(new Intent(this, NetworkStatusUpdateService.class),
                mNetworkStatusServiceConnection, Context.BIND_AUTO_CREATE);
        mStartupServiceBound = bindService(new Intent(this, StartupService.class),
                mStartupServiceConnection, Context.BIND_AUTO_CREATE);

        setContentView(R.layout.main_tab_activity);
        mTabHost = getTabHost();

        LayoutInflater inflater = getLayoutInflater();
        for (final TabIdentifier tab : TabIdentifier.values()) {
            mTabIntentExtras[tab.ordinal()] = new Intent[tab.mActivities.length];
            mTabContainers[tab.ordinal()] = new FrameLayout(this);

            // Inflated against the tab widget for its layout params but not attached; TabHost adds
            // the indicator itself.
            View indicator = inflater.inflate(R.layout.tab_view, mTabHost.getTabWidget(), false);
            ((ImageView)indicator.findViewById(R.id.icon)).setImageResource(tab.mIconRes);
            ((TextView)indicator.findViewById(R.id.title)).setText(tab.mNameRes);

            // The tab's tag is the enum name, which onTabChanged turns back into a TabIdentifier
            // with valueOf.
            mTabHost.addTab(mTabHost.newTabSpec(tab.name()).setIndicator(indicator)
                    .setContent(new TabHost.TabContentFactory() {
                        public View createTabContent(String tag) {
                            // Always the same container, so the factory's result stays valid while
                            // showTabActivity swaps the view inside it.
                            return mTabContainers[tab.ordinal()];
                        }
                    }));
        }
        // The listener is set only after all tabs are added, so the tab made current during addTab
        // is shown by the explicit call below.
        mTabHost.setOnTabChangedListener(this);
        showTabActivity(TabIdentifier.values()[mTabHost.getCurrentTab()]);

        mReceiver = new MainTabBroadcastReceiver();
        IntentFilter filter = new IntentFilter(StartupService.ACTION_PROMPT_LOCATION);
        filter.addAction(ACTION_SEND_LIST_SHARING_DEP);
        // Registered on the application, so it is unregistered in onDestroy on the same context.
        getApplication().registerReceiver(mReceiver, filter);

        // Run last, because the intent may select a tab or activity, which needs the tabs built
        // above.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return the newest launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Acts on the launch intent: tab selection extras and the widget actions.
     */
    private void handleIntent(Intent intent) {
        // Action handling comes first; tab extras are then applied, and a valid tab number is
        // applied last, so it wins over start_tab when both are present.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (GroceryIQApp.INTENT_ACTION_SEARCH_ITEM.equals(action) || GroceryIQApp.INTENT_ACTION_ADD_ITEM.equals(action)) {
            startItemSearch(intent, null);
        } else if (GroceryIQApp.INTENT_ACTION_BARCODE_SCAN.equals(action)) {
            startItemSearch(intent, ItemSearchActivity.INTENT_LAUNCH_BARCODE_SCAN);
        } else if (GroceryIQApp.INTENT_ACTION_VOICE_SEARCH.equals(action)) {
            startItemSearch(intent, ItemSearchActivity.INTENT_LAUNCH_VOICE_SEARCH);
        } else if (GroceryIQApp.INTENT_ACTION_SHOW_FAVORITES.equals(action)) {
            replaceTabActivity(TabIdentifier.TAB_FAVORITES);
        }

        String tabName = intent.getStringExtra(TAB_ID_INTENT_EXTRA);
        if (!TextUtils.isEmpty(tabName)) {
            // An unknown name throws here; see TAB_ID_INTENT_EXTRA.
            TabIdentifier tab = TabIdentifier.valueOf(tabName);
            if (tab == TabIdentifier.TAB_COUPONS && intent.hasExtra(CouponGalleryActivity.INTENT_EXTRA_CATEGORY_NAME)) {
                // the coupon screen reads a category request as a SHOW_CATEGORY tab intent
                Intent showCategory = new Intent(CouponGalleryActivity.ACTION_SHOW_CATEGORY).putExtras(intent);
                // Index 0 is CouponGalleryActivity, the only activity of TAB_COUPONS.
                replaceTabActivity(tab, 0, showCategory);
            } else {
                replaceTabActivity(tab);
            }
        }

        int tabNumber = intent.getIntExtra(TAB_NUMBER_INTENT_EXTRA, 0);
        // Example: 2 selects values()[1], TAB_FAVORITES; 5 fails the upper bound and is ignored.
        if (tabNumber > 0 && tabNumber <= TabIdentifier.values().length) {
            replaceTabActivity(TabIdentifier.values()[tabNumber - 1]);
        }
    }

    private void startItemSearch(Intent intent, String searchAction) {
        // A launch intent without data searches within the current list, given by
        // OpCurrentListItemSearch.CONTENT_URI.
        Uri data = intent.getData() != null ? intent.getData() : UserDataOperations.OpCurrentListItemSearch.CONTENT_URI;
        Intent searchIntent = new Intent(this, ItemSearchActivity.class).setData(data);
        if (searchAction != null) {
            searchIntent.setAction(searchAction);
        }
        startActivity(searchIntent);
    }

    /**
     * The preference holds seconds as a String; "60" gives 60000 ms. A non-numeric value throws
     * NumberFormatException, and values above 2147483 seconds overflow the int product.
     */
    private int getPollingInterval() {
        String seconds = (String)GroceryIQApp.getPreferences().getPreference(ePreferenceId.SYNC_POLLING_INTERVAL);
        return Integer.parseInt(seconds) * 1000;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so a changed polling preference takes effect without restarting.
        mAutoSync.refreshSleepInterval(getPollingInterval());
        // The sync service talks to this activity only while it is resumed; onPause clears the
        // handler again.
        ListSyncService.setListSyncMessageHandler(this);
    }

    @Override
    protected void onPause() {
        ListSyncService.setListSyncMessageHandler(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in reverse of onCreate: receiver, network callback, the two bindings, the
        // poller, then the coupon screen list.
        if (mReceiver != null) {
            getApplication().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        try {
            if (mNetworkStatusUpdateService != null) {
                mNetworkStatusUpdateService.unregisterNetworkStatusUpdateCallback(mNetworkCallbackHandle);
            }
        } catch (RemoteException e) {
        }
        if (mNetworkStatusServiceBound) {
            unbindService(mNetworkStatusServiceConnection);
            mNetworkStatusServiceBound = false;
        }
        if (mStartupServiceBound) {
            unbindService(mStartupServiceConnection);
            mStartupServiceBound = false;
        }
        mAutoSync.finish();
        mOfferActivities.clear();
        super.onDestroy();
    }

    //
    // Tabs
    //

    public void onTabChanged(String tabId) {
        // tabId is the tag set in onCreate, an enum constant name.
        showTabActivity(TabIdentifier.valueOf(tabId));
    }

    /**
     * Starts (or brings back) the tab's current activity in the tab's container.
     */
    private void showTabActivity(TabIdentifier tab) {
        // The local activity manager keeps one embedded activity per tab under the tab's name; the
        // class comes from the tab's current activity index.
        Intent intent = new Intent(this, tab.mActivities[mTabActivityIndex[tab.ordinal()]]);
        Window window = getLocalActivityManager().startActivity(tab.name(), intent);
        View view = window.getDecorView();
        FrameLayout container = mTabContainers[tab.ordinal()];
        // A view can have only one parent, so the decor view is detached from any earlier parent
        // before being added; when already in place nothing is moved.
        if (view.getParent() != container) {
            container.removeAllViews();
            if (view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeView(view);
            }
            container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Focus goes to the shown activity's views so key and touch input reach the child.
        view.setVisibility(View.VISIBLE);
        view.setFocusableInTouchMode(true);
        ((ViewGroup)view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        view.requestFocus();
    }

    /**
     * Selects the tab, showing the activity it last showed.
     */
    public void replaceTabActivity(TabIdentifier tab) {
        // setCurrentTab reaches showTabActivity through onTabChanged only when the tab changes;
        // for the current tab the activity is shown directly so a new activity index still takes
        // effect.
        if (mTabHost.getCurrentTab() != tab.ordinal()) {
            mTabHost.setCurrentTab(tab.ordinal());
        } else {
            showTabActivity(tab);
        }
    }

    public void replaceTabActivity(TabIdentifier tab, int activityIndex) {
        replaceTabActivity(tab, activityIndex, null);
    }

    /**
     * Selects the tab and shows its activity at activityIndex, handing it the intent (read with
     * getTabIntentExtras).
     */
    public void replaceTabActivity(TabIdentifier tab, int activityIndex, Intent intent) {
        // Index and intent are stored before the tab is shown so the started activity can read
        // them; an index outside the tab's activities throws ArrayIndexOutOfBoundsException.
        mTabActivityIndex[tab.ordinal()] = activityIndex;
        mTabIntentExtras[tab.ordinal()][activityIndex] = intent;
        replaceTabActivity(tab);
    }

    /**
     * @return the intent handed to replaceTabActivity for the tab's activity, or null; with clear
     *         it is handed out only once
     */
    public Intent getTabIntentExtras(TabIdentifier tab, int activityIndex, boolean clear) {
        // A slot keeps its Intent until a call with clear or a later replaceTabActivity for the
        // same slot overwrites it, which may store null.
        Intent intent = mTabIntentExtras[tab.ordinal()][activityIndex];
        if (clear) {
            mTabIntentExtras[tab.ordinal()][activityIndex] = null;
        }
        return intent;
    }

    public void registerOfferActivity(CouponGalleryActivity activity) {
        // An activity added twice is notified twice; remove drops one entry per call.
        mOfferActivities.add(activity);
    }

    public void unRegisterOfferActivity(CouponGalleryActivity activity) {
        mOfferActivities.remove(activity);
    }

    //
    // ActionBar and options menu, shared with the resumed child
    //

    public void registerActionBarListener(MainTabActionBarInfo.MainTabActionBarListener listener) {
        // Title, subtitle, navigation button and navigation mode are all taken from the listener's
        // info each time, so a newly resumed child replaces the previous child's settings.
        mActionBarListener = listener;
        MainTabActionBarInfo info = listener.getActionBarInfo();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(info.title);
            actionBar.setSubtitle(info.subTitle);
            actionBar.setDisplayHomeAsUpEnabled(info.showNavButton);
            actionBar.setHomeButtonEnabled(info.showNavButton);
            actionBar.setNavigationMode(info.navigationMode);
            if (info.navigationMode == ActionBar.NAVIGATION_MODE_LIST) {
                actionBar.setListNavigationCallbacks(info.navigationListAdapter, info.navigationListener);
                // A position from actionBarInfoCallBacks takes precedence over the fixed
                // navigationItemPosition.
                int position = (info.actionBarInfoCallBacks != null)
                        ? info.actionBarInfoCallBacks.getActionBarNavigationListPosition()
                        : info.navigationItemPosition;
                // Positions outside the adapter, or a missing adapter, leave the selection
                // unchanged.
                if (position >= 0 && info.navigationListAdapter != null && position < info.navigationListAdapter.getCount()) {
                    actionBar.setSelectedNavigationItem(position);
                }
            }
        }
        // Forces onCreateOptionsMenu to run again so the menu matches the new child.
        invalidateOptionsMenu();
    }

    public void unregisterActionBarListener(MainTabActionBarInfo.MainTabActionBarListener listener) {
        // Only the current listener is cleared, so a late unregister from an earlier child cannot
        // remove a newer child's registration.
        if (mActionBarListener == listener) {
            mActionBarListener = null;
        }
    }

    /**
     * @return the item of the current options menu, or null
     */
    public MenuItem getOptionsMenuItem(int id) {
        return (mOptionsMenu != null) ? mOptionsMenu.findItem(id) : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mOptionsMenu = menu;
        if (mActionBarListener != null) {
            MainTabActionBarInfo info = mActionBarListener.getActionBarInfo();
            // The child's menu layout is inflated first, then the child adjusts it, then the
            // application menu adds its items after them.
            if (info.menuLayout != MainTabActionBarInfo.MENULAYOUT_NONE) {
                getMenuInflater().inflate(info.menuLayout, menu);
            }
            mActionBarListener.dispatchCreateOptionsMenu(menu);
        }
        AppMenu.getApplicationMenu(this).onCreateAppOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mActionBarListener != null) {
            mActionBarListener.dispatchPrepareOptionsMenu(menu);
        }
        AppMenu.getApplicationMenu(this).onPrepareAppOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The child gets the first chance at a selection; only unhandled items go to the
        // application menu and then to the base class.
        if (mActionBarListener != null && mActionBarListener.dispatchOptionsItemSelected(item)) {
            return true;
        }
        return AppMenu.getApplicationMenu(this).onAppOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    //
    // Dialogs
    //

    private void showMessage(String message) {
        mDialogMessage = message;
        // Removing first makes onCreateDialog rebuild the dialog with the message just stored.
        removeDialog(DIALOG_SHOW_MESSAGE);
        showDialog(DIALOG_SHOW_MESSAGE);
    }

    /**
     * Tells the StartupService the location answer is in, and drops the sticky prompt.
     */
    private void locationReady() {
        // The prompt broadcast is sticky; removing it stops receivers registered later from
        // getting the prompt again.
        getApplication().removeStickyBroadcast(new Intent(StartupService.ACTION_PROMPT_LOCATION));
        getApplication().sendBroadcast(new Intent(StartupService.ACTION_LOCATION_READY));
    }

    private void answerLocationPrompt(boolean useDeviceLocation) {
        GroceryIQPreferences prefs = GroceryIQApp.getPreferences();
        // Both preferences are stored before the service is told, so it sees the answer when it
        // reacts to ACTION_LOCATION_READY.
        prefs.setPreference(ePreferenceId.USE_DEVICE_LOCATION, useDeviceLocation);
        prefs.setPreference(ePreferenceId.ASKED_TO_USE_LOCATION, true);
        locationReady();
    }

    private void startLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_NEED_CONNECTION:
            return new AlertDialog.Builder(this)
                .setMessage(R.string.message_must_be_connected)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        case DIALOG_LOGIN_FOR_SAVINGSCARDS:
        // Both login prompts share one builder and differ only in the message chosen by id.
        case DIALOG_LOGIN_FOR_LISTSHARING:
            return new AlertDialog.Builder(this)
                .setMessage(id == DIALOG_LOGIN_FOR_SAVINGSCARDS ? R.string.message_login_for_savingscards
                        : R.string.message_login_for_listsharing)
                .setPositiveButton(R.string.show_login, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startLogin();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        case DIALOG_RATE_GIQ:
            return new AlertDialog.Builder(this)
                .setMessage(R.string.message_rate_giq)
                .setPositiveButton(R.string.rate_giq_positive_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this package's store page through an ACTION_VIEW intent built from
                        // getPackageName.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    }
                })
                .setNegativeButton(R.string.rate_giq_negative_button, null)
                .create();
        case DIALOG_ASK_LOCATION:
            return new AlertDialog.Builder(this)
                .setMessage(R.string.use_current_location)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        answerLocationPrompt(true);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        answerLocationPrompt(false);
                    }
                })
                .create();
        case DIALOG_SHOW_MESSAGE:
            return new AlertDialog.Builder(this)
                .setMessage(mDialogMessage)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        case DIALOG_ASK_SYNC:
            return new AlertDialog.Builder(this)
                .setMessage(mDialogMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        answerInvitation(true);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        answerInvitation(false);
                    }
                })
                .create();
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Sends the answer to a list sharing invitation. Declining leaves the user hosting his own
     * list, so the initial sync is started when sync is off.
     */
    private void answerInvitation(boolean accept) {
        // The answer is sent on a background thread; the decline branch below runs at once without
        // waiting for it.
        new SendSharingAcceptanceThread(accept).start();
        if (!accept) {
            int syncMode = ListSyncService.getSyncMode();
            // The mode is set to SYNC_MODE_INIT before InitSyncThread starts, and only when sync
            // was off or reset.
            if (syncMode == ListSyncService.SYNC_MODE_OFF || syncMode == ListSyncService.SYNC_MODE_RESET) {
                ListSyncService.setSyncMode(ListSyncService.SYNC_MODE_INIT);
                new InitSyncThread().start();
            }
        }
        // Tracked only for a known user; the id bytes become a String with the platform default
        // charset.
        byte[] userId = GroceryIQApp.getKeyStore().getUserId();
        if (userId != null) {
            UserActionTracking.getInstance(getApplicationContext()).trackEvent("ListSharingInviteRespondedTo",
                    new String(userId), accept ? "accept" : "deny");
        }
    }

    //
    // List sync
    //

    /**
     * The sync service calls this from its threads; the message is handled on the UI thread.
     */
    @Override
    public void handleMessage(Message message) {
        // The service's Message object is posted as it is, so its what codes must match the cases
        // in mMessageHandler.
        mMessageHandler.sendMessage(message);
    }

    /**
     * Runs each sync operation through the network helper with twice the default timeout and no
     * timeout dialog.
     */
    private abstract class ListSharingSyncThread extends NetworkActivityHelper.NetworkThread implements ThreadWithTimeoutInterface {
        private ListSharingSyncThread() {
            MainTabActivity.this.mNetworkHelper.super(true);
        }

        @Override
        public int getTimeoutDelay() {
            return getDefaultTimeoutDelay() * 2;
        }

        @Override
        public boolean isTimeoutDialogEnabled() {
            return false;
        }

        @Override
        public void runNetworkOperation() {
            // The semaphore serializes these operations with other holders of
            // ListSyncService.mSemaphore; an interrupt while waiting skips the operation.
            try {
                ListSyncService.mSemaphore.acquire();
            } catch (InterruptedException e) {
                return;
            }
            try {
                runSyncOperation();
            } finally {
                // Released in finally so a failing operation cannot keep the semaphore from the
                // next sync.
                ListSyncService.mSemaphore.release();
            }
        }

        abstract void runSyncOperation();
    }

    /**
     * Leaves list sharing (sent when the user logs out).
     */
    private class DisableSyncThread extends ListSharingSyncThread {
        @Override
        void runSyncOperation() {
            // Passes itself so the service can run its calls as part of this network thread.
            ListSyncService.disableSync(this);
        }
    }

    private class SendSharingAcceptanceThread extends ListSharingSyncThread {
        private final boolean mAccept;

        private SendSharingAcceptanceThread(boolean accept) {
            mAccept = accept;
        }

        @Override
        void runSyncOperation() {
            // Sends the accept or decline chosen in the dialog, along with the app information.
            ListSyncService.sendInvitationAcceptance(mAccept, this, AppInfo.getInstance());
        }
    }

    @Override
    public String getLogTag() {
        // Tag used for this activity's log output.
        return "MainTabActivity";
    }

    @Override
    public int getProgressDialogMessage() {
        return 0;
    }
}
