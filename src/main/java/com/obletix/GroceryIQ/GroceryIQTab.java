/*
 * Hosts the app's main tab screen: list, favorites, stores, and one coupon tab that shows either
 * the coupon gallery or the savings-card activity. onCreate binds three services, builds a tab
 * spec for each TabIdentifier, adds at most four of them to the TabHost, and registers broadcast
 * receivers on the application context. The receivers, the list sync service and the network
 * status callback post to mMessageHandler or call into the current tab activity, and the handler
 * opens dialogs or starts background sync threads. Tab changes and touches update mCurrentTab and
 * mTabSelected, and refreshTabUI redraws every indicator from those values. finish and onDestroy
 * both release receivers and bindings, and their flags and null checks keep a second pass from
 * repeating the work.
 */
package com.obletix.GroceryIQ;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.obletix.GroceryIQ.couponing.GroceryIQCouponsActivity;
import com.obletix.GroceryIQ.couponing.GroceryIQOffersActivity;
import com.obletix.GroceryIQ.couponing.GroceryIQSavingsCardActivity;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.mobile.couponing.GroceryIQCouponingLocalService;
import com.obletix.mobile.couponing.GroceryIQImageLoader;
import com.obletix.mobile.listsharing.GroceryIQAutoSync;
import com.obletix.mobile.listsharing.GroceryIQInitSyncThread;
import com.obletix.mobile.listsharing.GroceryIQListSyncService;
import com.obletix.mobile.networking.GroceryIQNetworkActivityHelper;
import com.obletix.mobile.networking.GroceryIQNetworkStatusUpdateService;
import com.obletix.mobile.networking.GroceryIQThreadWithTimeoutInterface;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Passing extras in startActivity call from parent activity.
 * The key for intent string: TAB_ID_INTENT_EXTRA:
 * The value can be either tab_cart, tab_favorites, tab_stores, tab_coupons
 * 
 * Example:
 * Intent myIntent = new Intent(GroceryIQItemOperations.getApplicationContext(), GroceryIQTab.class);
 * myIntent.putExtra(GroceryIQTab.TAB_ID_INTENT_EXTRA, 
 * GroceryIQTab.TabIdentifier.tab_cart.toString());
 * GroceryIQItemOperations.startActivity(myIntent);
 */
public class GroceryIQTab
	extends
		GroceryIQBaseTabActivity
	implements
		TabHost.OnTabChangeListener,
		View.OnTouchListener,
		GroceryIQListSyncService.IListSyncMessageHandler
{
	
	// the key to the tab identifier in the extras in the intent  
	public static final String TAB_ID_INTENT_EXTRA = "start_tab";
	
    /**
     * Broadcast actions caught by StorageBroadcastReceiver: the missing action leads to
     * DIALOG_MISSING_STORAGE, and the unmounted action moves the user off the coupons tab.
     */
    public  static final String INTENT_ACTION_MISSING_STORAGE = "com.obletix.GroceryIQ.action.MISSING_STORAGE";
    public  static final String INTENT_ACTION_UNMOUNTED_STORAGE = "com.obletix.GroceryIQ.action.UNMOUNTED_STORAGE";
	/**
	 * onNewIntent selects the list tab when an intent carries this action.
	 */
	public	static final String	INTENT_ACTION_NAVIGATE_CART = "com.obletix.GroceryIQ.action.NAVIGATE_CART";
	/**
	 * Compared case-insensitively with the incoming intent's data string in onCreate, onPostCreate
	 * and onNewIntent; a match selects the coupons tab.
	 */
	public	static final String	INTENT_ACTION_COUPONS_PRINT_AT_HOME = "coupons://com.giq.pah";

	// coupon gallery type
    public static final int COUPON_GALLERY_BOTH = 0;
    /**
     * Values of the coupon_gallery_type integer resource, passed to createTabSpec: PAH leaves the
     * savings-card tab without a spec, S2C leaves the coupons tab without one, and BOTH (0) builds
     * both.
     */
    public static final int COUPON_GALLERY_PAH = 1;
    public static final int COUPON_GALLERY_S2C = 2;

    /**
     * True while the coupons spec fills the fourth tab slot and false while the savings-card spec
     * does; ToggleCouponsTab flips it and rebuilds the tabs to match.
     */
    boolean					mShowCoupons;

	
	// tab identifiers
	public enum TabIdentifier {
		
		/**
		 * The first four constants have a position equal to their ordinal, so code that selects a
		 * tab by ordinal() or by mTabPosition gets the same index for them.
		 */
		tab_cart(GroceryIQCartList.class, 0, R.string.list_tab_name,      R.drawable.list),
		tab_favorites(GroceryIQFavoritesListActivity.class, 1,R.string.favorites_tab_name, R.drawable.favorites),
		tab_stores(GroceryIQStoresListActivity.class, 2,R.string.stores_tab_name, R.drawable.stores),
		tab_coupons(GroceryIQCouponsActivity.class, 3, R.string.coupons_tab_name, R.drawable.coupons),
		/**
		 * Shares position 3, name and icon with tab_coupons, but its ordinal is 4; only one of the
		 * two specs sits in the fourth slot at any time.
		 */
		tab_savingscards(GroceryIQSavingsCardActivity.class, 3, R.string.coupons_tab_name, R.drawable.coupons);


		// The Activity class assigned to the tab
		public Class<?>			mTargetClass;		// target activity for tab
		
		// The tab specifier of the tab
		private	TabHost.TabSpec		mTabSpec;
		/**
		 * Index of this tab inside the TabHost, passed to setCurrentTab.
		 */
		private	int				mTabPosition;

		/**
		 * String and drawable resource ids used for the tab indicator.
		 */
		private	int				mTabNameRes;
		private	int				mTabIconRes;
		
		/**
		 * Constructor
		 * @param targetClass, Activity class to be assigned to the tab 
		 */
		TabIdentifier(Class<?> targetClass, int tabPosition, int tabNameRes, int tabIconRes) {
			
			mTargetClass = targetClass;
			mTabPosition = tabPosition;
			mTabNameRes = tabNameRes;
			mTabIconRes = tabIconRes;
			
		}

		/**
		 * Stores the spec on the enum constant itself, so it lives for the whole process; a
		 * constant excluded by the gallery type keeps mTabSpec null, and onCreate then skips it.
		 * Class.toString() prefixes "class " to the class name, so each contains test matches when
		 * mTargetClass is that activity.
		 */
		private void	createTabSpec(Resources resources, TabHost tabHost, GroceryIQTab tab, int couponGalleryType)
		{
			if(GroceryIQCouponsActivity.class.toString().contains(mTargetClass.getName()) && couponGalleryType == COUPON_GALLERY_S2C)
				Log.d("TabIdentifier", "Need to show S2C only, dont add PAH to tab");
			else if(GroceryIQSavingsCardActivity.class.toString().contains(mTargetClass.getName()) && couponGalleryType == COUPON_GALLERY_PAH)
				Log.d("TabIdentifier", "Need to show PAH only, dont add S2C to tab");
			else
			{
				Log.d("TabIdentifier", "Add to tab " + mTargetClass.getName());
				// The tag is the constant's name, which onTabChanged turns back into a
				// TabIdentifier with valueOf.
				mTabSpec = tabHost.newTabSpec(name())
                        .setIndicator(resources.getString(mTabNameRes),
                                       resources.getDrawable(mTabIconRes))
                        .setContent(new Intent(tab, mTargetClass));
			}
		}
	}
	
	// the broadcast receiver for location prefs
	private LocationPreferenceBroadcastReceiver mReceiver = null;

	// the broadcast receiver for storage messages
	private StorageBroadcastReceiver mStorageMessageReceiver = null;

	/**
	 * private Tab host variable of the activity
	 */
	private TabHost mTabHost = null;

	/**
	 * Indicate whether the selected tab index,
	 * -1 means no tab is selected
	 * 0 - cart, 1 - fav, 2- stores, 3- coupons
	 */
	protected int mTabSelected = -1;
	/**
	 * Color values read from resources in onCreate.
	 */
	protected int mTextColorSelected;
	protected int mTextColorDeselected;	
	protected int mBGColorFilterMultiply;
	protected int mBGColorFilterDarken;
	protected int mBGColorDivider;
	protected boolean mIsNetworkAvailable;
	
    /**
     * Created in onCreate with the polling interval in milliseconds, given a new interval in
     * onResume, and finished in onDestroy or prepareExitApp.
     */
    private GroceryIQAutoSync mAutoSync = null;
	
	//for service connection
    private int		mCouponGalleryType;
    /**
     * Each bound flag holds the result of bindService, so the teardown code unbinds only
     * connections that were actually bound.
     */
    private boolean mConnectionBound = false;
    private GroceryIQCouponingLocalService mCouponingService;
    /**
     * Takes the service instance from the local binder once binding completes; until then, and
     * after a disconnect, mCouponingService is null.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            GroceryIQCouponingLocalService.LocalBinder binder = (GroceryIQCouponingLocalService.LocalBinder) service;
            mCouponingService = binder.getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mCouponingService = null;
        }
    };
    
    /**
     * Forwards network availability to the activity shown in the fourth tab slot, but only when
     * that activity is a GroceryIQOffersActivity; changes on other tabs are ignored.
     */
    private GroceryIQNetworkStatusUpdateService.Callback mCallback =  new GroceryIQNetworkStatusUpdateService.Callback() {
		
		@Override
		public void onStatusChanged(boolean isNetworkAvailable,
				int bandwidthMeasurement, long sequenceOfEvents, int execPriority) {
			// Position 3 is shared by the coupons and savings-card tabs, so the check covers
			// whichever of them is shown.
			if(mTabHost.getCurrentTab() == TabIdentifier.tab_coupons.mTabPosition)
        	{
				Class<?> c = GroceryIQOffersActivity.class;
				Activity act = getCurrentActivity();
				if(c.isInstance(act))
        		{
					GroceryIQOffersActivity offerActivity = (GroceryIQOffersActivity)act;
					offerActivity.setNetworkAvailable(isNetworkAvailable);
        		}
        	}
		}
	};
	
    /**
     * 
     * Get the couponing service
     * @return
     */
    public GroceryIQCouponingLocalService getCouponingLocalService()
    {
    	// Returns null before onServiceConnected has run and after a disconnect or unbind, so
    	// callers must check the result.
    	return mCouponingService;
    }
	
	//for startup service connection
    private boolean mStartupServiceConnectionBound = false; 
    /**
     * Filled from the startup service's local binder when binding completes; prepareExitApp and
     * onDestroy release it.
     */
    private GroceryIQStartupService mStartupService = null;
    private ServiceConnection mStartupServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            GroceryIQStartupService.LocalBinder binder = (GroceryIQStartupService.LocalBinder) service;
            mStartupService = binder.getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mStartupService = null;
        }
    };

   	private boolean mNetworkStatusUpdateServiceConnectionBound = false;
   	private GroceryIQNetworkStatusUpdateService mNetworkStatusUpdateService = null;

    /**
     * After binding completes, registers mCallback with the network status service and keeps the
     * handle so onDestroy and finish can unregister it. A RemoteException here is swallowed, and
     * mCallbackHandle keeps its previous value.
     */
    private ServiceConnection mNetworkStatusUpdateServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	
            GroceryIQNetworkStatusUpdateService.LocalBinder binder = (GroceryIQNetworkStatusUpdateService.LocalBinder) service;
            mNetworkStatusUpdateService = binder.getService();
            try {
				mCallbackHandle = mNetworkStatusUpdateService.registerNetworkStatusUpdateCallback(mCallback, 0, true);
			} catch (RemoteException e) {
			}
        }

        public void onServiceDisconnected(ComponentName className) {
        	mNetworkStatusUpdateService = null;
        }
    };
    
    /**
     * Handle returned by registerNetworkStatusUpdateCallback.
     */
    private int mCallbackHandle;
    /**
     * Offer activities added through registerOfferActivity; onTabChanged resets their sort
     * criteria when the user leaves the coupon tabs.
     */
    private ArrayList<GroceryIQOffersActivity> mOfferActivities = new ArrayList<GroceryIQOffersActivity>(2);

    /**
     * Read once for the class; refreshTabUI and onTouch take a different path below level 6.
     */
    private static int mApiLevel = GroceryIQUtils.getApiLevel();
	
	/**
	 * mTitle holds the text for DIALOG_SHOW_MESSAGE and DIALOG_ASK_SYNC and is set by the handler
	 * just before showDialog; mType is set by MESSAGE_NETWORK_ERROR and read by the connection
	 * error dialog.
	 */
	private String mTitle = null;
	private String mType = null;

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	public static final int DIALOG_MISSING_STORAGE = 100;
	public static final int DIALOG_SHOW_MESSAGE = 101;
	public static final int DIALOG_CONNECTION_ERROR = 102;
	public static final int DIALOG_ASK_SYNC = 103;
	//Text so the user can decide to allow application to use location services
	public static final int DIALOG_ASK_LOCATION = 104;
	public static final int DIALOG_NEED_CONNECTION = 105;
	public static final int DIALOG_LOGIN_NEEDED = 106;
	
	/**
	 * Message codes shared by mMessageHandler and the list sync service through handleMessage.
	 */
	public static final int MESSAGE_UPDATE_UI = 100;
	public static final int MESSAGE_INFO_DIALOG = 101;
	/**
	 * Has the same value as MESSAGE_INFO_DIALOG, so either code runs the info-dialog branch.
	 */
	public static final int MESSAGE_SHOW_DIALOG = 101;

	public static final int MESSAGE_ASK_SYNC = 102;
	public static final int MESSAGE_ASK_TO_USE_LOCATION = 103;
	public static final int MESSAGE_DOWNLOAD_COUPONS_DONE = 104;
	public static final int MESSAGE_SEND_INVITE_SUCCESS = 105;
	public static final int MESSAGE_SEND_INVITE_FAILURE = 106;
	public static final int MESSAGE_NETWORK_ERROR = 107;
	public static final int MESSAGE_SEND_LIST_SHARE = 108;
	public static final int MESSAGE_SEND_INVITE_LATER = 109;
	public static final int MESSAGE_DISABLE_SYNC = 110;
	public static final int MESSAGE_MISSING_STORAGE = 111;
	public static final int MESSAGE_UNMOUNTED_STORAGE = 112;

	
	/**
	 * BroadcastReceiver
	 */
	private final class LocationPreferenceBroadcastReceiver extends BroadcastReceiver
	{
		/**
		 * Registered for three actions. Every non-null action is stored in mDialogIntent so a
		 * dialog button can later remove it as a sticky broadcast. ACTION_SHOW_NETWORK_ERROR
		 * matches neither branch, so for that action the intent is only stored.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null || intent.getAction() == null)
				return;
			mDialogIntent = intent;
			if (intent.getAction().equals("com.obletix.GroceryIQ.PROMPT_LOCATION"))
			{
				// Posting to the handler moves dialog and thread work out of onReceive and onto
				// the handler's looper.
				mMessageHandler.sendEmptyMessage(MESSAGE_ASK_TO_USE_LOCATION);
			}
			else if (intent.getAction().equals(ACTION_SEND_LIST_SHARING_DEP))
			{
				mMessageHandler.sendEmptyMessage(MESSAGE_DISABLE_SYNC);
			}
		}
	}
	/**
	 * Broadcast actions listened for by LocationPreferenceBroadcastReceiver.
	 */
	public static String ACTION_SHOW_NETWORK_ERROR = "com.obletix.GroceryIQ.SHOW_NETWORK_ERROR"; 
	public static String ACTION_SEND_LIST_SHARING_DEP = "com.obletix.GroceryIQ.SEND_LIST_SHARING_DEP"; 
	
	private final class StorageBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
    		// Posts to the handler instead of acting here, so the dialog and the tab switch run
    		// from the handler.
    		if ((intent != null) && (intent.getAction().equals(INTENT_ACTION_MISSING_STORAGE)))
    		{
    			mMessageHandler.sendEmptyMessage(MESSAGE_MISSING_STORAGE);
    		}
    		else if ((intent != null) && (intent.getAction().equals(INTENT_ACTION_UNMOUNTED_STORAGE)))
    		{
    			mMessageHandler.sendEmptyMessage(MESSAGE_UNMOUNTED_STORAGE);
    		}
		}
	};
	
	/**
	 * Last intent received by LocationPreferenceBroadcastReceiver; each dialog button removes it
	 * as a sticky broadcast and clears it, so it is not delivered again.
	 */
	private Intent mDialogIntent;

	// handles messages from the broadcast receivers and the list sync service
	public Handler mMessageHandler = new Handler() {
		// Dispatches on msg.what; codes not listed below are ignored.
		@Override
		public void handleMessage(Message msg) {
			// process incoming messages here
			if(msg.what == MESSAGE_INFO_DIALOG){
				// The info dialog shows mTitle, so the text must be stored before showDialog; the
				// dialog is skipped while the activity is finishing.
				mTitle = (String) msg.obj;
				if(!isFinishing())
					showDialog(DIALOG_SHOW_MESSAGE);
			} else if(msg.what == MESSAGE_NETWORK_ERROR){
				// Only records the type here; the connection error dialog checks it for "init".
				mType = (String) msg.obj;
			} else if(msg.what == MESSAGE_ASK_SYNC){
				mTitle = (String) msg.obj;
				if(!isFinishing())
					showDialog(DIALOG_ASK_SYNC);
			} else if (msg.what == MESSAGE_ASK_TO_USE_LOCATION) {
				GroceryIQApp app = (GroceryIQApp)getApplication();
				GroceryIQPreferences pref = GroceryIQApp.getPreferences();
				// The location question is asked only once: the preference is set to true only
				// after showDialog returns without throwing.
				boolean b = (Boolean) pref.getPreference(ePreferenceId.ASKED_TO_USE_LOCATION);
				if( b == false )
				{
					// ask the user about location use
					try 
					{ 
						showDialog(DIALOG_ASK_LOCATION); 
						pref.setPreference(ePreferenceId.ASKED_TO_USE_LOCATION, true);
					} 
					// if the dialog can't be shown now, post the message again
					catch (Exception e) 
					{ 
						// Sends a copy because the original message is recycled after
						// handleMessage returns; the copy goes out at once, so the branch keeps
						// retrying until showDialog succeeds.
						Message newMsg = new Message();
						newMsg.what = msg.what;
						newMsg.obj = msg.obj;
						mMessageHandler.sendMessage(newMsg);
					}
				}
			} else if (msg.what == MESSAGE_DISABLE_SYNC){
				// Disabling sync is network work, so it runs on its own thread and not on the
				// handler.
				new DisableSyncThread().start();
			}
			else if (msg.what == MESSAGE_MISSING_STORAGE)
			{
				showDialog(DIALOG_MISSING_STORAGE);
			}
			else if (msg.what == MESSAGE_UNMOUNTED_STORAGE)
			{
				// Only tab_coupons is matched; if the savings-card tab is current, nothing
				// changes.
				if (mCurrentTab == TabIdentifier.tab_coupons)
				{
					// Selecting the list tab goes through onTabChanged, which updates mCurrentTab
					// when mExternalTabChange is set.
					mTabHost.setCurrentTab(TabIdentifier.tab_cart.ordinal());
					GroceryIQApp.notifyMissingStorage();
				}
			}
		}
	};

	/**
	 * Component's onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int pollingInterval;
		// The preference is a string of seconds and is scaled to milliseconds, so "60" gives
		// 60000; a non-numeric value makes parseInt throw.
		pollingInterval = Integer.parseInt((String)GroceryIQApp.getPreferences().getPreference(ePreferenceId.SYNC_POLLING_INTERVAL))*1000;
		mAutoSync = new GroceryIQAutoSync(pollingInterval, getApplicationContext());
		
		mTextColorSelected = getResources().getColor(R.color.tab_text_selected);
		mTextColorDeselected = getResources().getColor(R.color.tab_text_deselected);
		mBGColorFilterMultiply = getResources().getColor(R.color.tab_background_filter_multiply);
		mBGColorFilterDarken = getResources().getColor(R.color.tab_background_filter_darken);
		mBGColorDivider = getResources().getColor(R.color.tab_background_divider);
		// Decides in createTabSpec which of the two coupon specs is built.
		mCouponGalleryType = getResources().getInteger(R.integer.coupon_gallery_type);

		// the coupon service is running in the background
	    Intent couponingServiceIntent = new Intent(this, GroceryIQCouponingLocalService.class);
	    // Binding is asynchronous, so the service fields stay null until their onServiceConnected
	    // runs, which is after onCreate returns.
	    mConnectionBound = bindService(couponingServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
	    
	    Intent serviceIntent = new Intent(this, GroceryIQNetworkStatusUpdateService.class);
	    mNetworkStatusUpdateServiceConnectionBound = bindService(serviceIntent, mNetworkStatusUpdateServiceConnection, Context.BIND_AUTO_CREATE);
	    
	    Intent startupServiceIntent = new Intent(this, GroceryIQStartupService.class);
	    mStartupServiceConnectionBound = bindService(startupServiceIntent, mStartupServiceConnection, Context.BIND_AUTO_CREATE);

		// The layout must be set before getTabHost can find the host.
		setContentView(R.layout.main);

		// set the tab host
		mTabHost = getTabHost(); 

		// Get the Resources
		Resources res = getResources();
		
		// Go through all tabs and create tab specs
		for(TabIdentifier id : TabIdentifier.values())
			id.createTabSpec(res, mTabHost, this, mCouponGalleryType);
		
		// Go through all tabs and add only available tab specs to the tab host
		int numTabs = 0;
		// Adds specs in enum order and stops after four. With BOTH, coupons at ordinal 3 fills the
		// fourth slot and savings card is never reached; with PAH, savings card has no spec; with
		// S2C, coupons has no spec and savings card takes the slot.
		Log.d(getLogTag(), "Number of Tabs " + TabIdentifier.values().length);
		for ( int i = 0; i < TabIdentifier.values().length; ++i) {
			Log.d(getLogTag(), "Tab " + TabIdentifier.values()[i].mTargetClass + "  i = " + i + " numTabs = " + numTabs);
			if (TabIdentifier.values()[i].mTabSpec != null)
			{
				Log.d(getLogTag(), "Add Tab " + TabIdentifier.values()[i].mTargetClass);
				mTabHost.addTab(TabIdentifier.values()[i].mTabSpec );
				++numTabs;
			}
			if (numTabs == 4)
				break;
		}

		// Set to true whatever the gallery type; under S2C the fourth slot still holds the
		// savings-card spec until a toggle happens.
		mShowCoupons = true; 
		// The change listener is attached only after this, so the initial selection does not go
		// through onTabChanged, and mCurrentTab is set here by hand.
		mTabHost.setCurrentTab(TabIdentifier.tab_cart.mTabPosition);
		mCurrentTab = TabIdentifier.tab_cart;
		mCurrentTabActivity = getCurrentActivity();

		// add the callback
		mTabHost.setOnTabChangedListener(this);
		
		Intent incomingIntent = getIntent();
		if(incomingIntent != null) {
			String uriString = incomingIntent.getDataString();
			// A null data string fails equalsIgnoreCase, so only an exact match for the
			// print-at-home URI opens the coupons tab.
			if(INTENT_ACTION_COUPONS_PRINT_AT_HOME.equalsIgnoreCase(uriString))
			{
				mTabHost.setCurrentTab(TabIdentifier.tab_coupons.ordinal());
				mCurrentTab = TabIdentifier.tab_coupons;
			}
		}

		// update tab UI
		refreshTabUI();
		
		mReceiver = new LocationPreferenceBroadcastReceiver();
        // Registered three times on the application context, once per action; the matching
        // unregister calls must also go through getApplication().
        getApplication().registerReceiver(mReceiver, new IntentFilter("com.obletix.GroceryIQ.PROMPT_LOCATION"));
        getApplication().registerReceiver(mReceiver, new IntentFilter(ACTION_SHOW_NETWORK_ERROR));
        getApplication().registerReceiver(mReceiver, new IntentFilter(ACTION_SEND_LIST_SHARING_DEP));
        
		// listen to SDCARD messages
        mStorageMessageReceiver = new StorageBroadcastReceiver();
        // Both storage actions go to one receiver, which chooses the handler message by action.
        getApplication().registerReceiver(mStorageMessageReceiver, new IntentFilter(INTENT_ACTION_MISSING_STORAGE));
        getApplication().registerReceiver(mStorageMessageReceiver, new IntentFilter(INTENT_ACTION_UNMOUNTED_STORAGE));
	}

	/**
	 * onResume 
	 */
	@Override
	public void onResume() {
		// Reads the polling preference again so a value changed while paused applies to the
		// running auto sync.
		super.onResume();
		if (mAutoSync != null)
		{
			String pollingIntervalPreference = (String)GroceryIQApp.getPreferences().getPreference(ePreferenceId.SYNC_POLLING_INTERVAL);
			int pollingInterval = Integer.parseInt(pollingIntervalPreference)*1000;
			mAutoSync.refreshSleepInterval(pollingInterval);
		}
		// Receives list sync messages only while in the foreground; onPause clears the
		// registration, and handleMessage forwards each message to mMessageHandler.
		GroceryIQListSyncService.setListSyncMessageHandler(this);
	}
	
	/**
	 * onPause 
	 */
	@Override
	public void onPause() {
		// Cleared before super.onPause so the service stops calling into this activity while it
		// pauses.
		GroceryIQListSyncService.setListSyncMessageHandler(null);
		super.onPause();
	}

	/**
	 * onDestroy
	 */
	@Override
	public void onDestroy() {
		// finish may already have released these; each step checks its field or flag and resets
		// it, so nothing is unregistered or unbound twice.
		if(mReceiver != null) 
		{
			getApplication().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if(mStorageMessageReceiver != null) 
		{
			getApplication().unregisterReceiver(mStorageMessageReceiver);
			mStorageMessageReceiver = null;
		}
		if (mAutoSync != null)
		{
			mAutoSync.finish();
			mAutoSync = null;
		}
		try {
			// The callback is unregistered before the network status service is unbound, while the
			// service reference is still set.
			if(mNetworkStatusUpdateService != null)
				mNetworkStatusUpdateService.unregisterNetworkStatusUpdateCallback(mCallbackHandle);
		} catch (RemoteException e) {
		}
		if (mConnectionBound)
		{
			unbindService(mConnection);
			mConnectionBound = false;
			mCouponingService = null;
		}
		if (mNetworkStatusUpdateServiceConnectionBound)
		{
			unbindService(mNetworkStatusUpdateServiceConnection);
			mNetworkStatusUpdateServiceConnectionBound = false;
			mNetworkStatusUpdateService = null;
		}
		if (mStartupServiceConnectionBound)
		{
			unbindService(mStartupServiceConnection);
			mStartupServiceConnectionBound = false;
			mStartupService = null;
		}
		super.onDestroy();
	}

	/**
	 * onPostCreate
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Handles an ADD_ITEM launch by forwarding a copy of the intent, extras included, to the
		// item search screen with the current-list search URI as its data.
		super.onPostCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if(intent != null && intent.getAction() != null && intent.getAction().equals("com.obletix.GroceryIQ.action.ADD_ITEM"))
		{
			
			Intent searchUPCIntent = new Intent(intent);
		    searchUPCIntent.setClass(this, GroceryIQItemSearchTabs.class)
		    		.setData(GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
		    startActivity(searchUPCIntent);
			
		}
		else if(intent != null && intent.getAction() != null && INTENT_ACTION_COUPONS_PRINT_AT_HOME.equalsIgnoreCase(intent.getDataString()))
		{
			mTabHost.setCurrentTab(TabIdentifier.tab_coupons.ordinal());
			mCurrentTab = TabIdentifier.tab_coupons;
		}
		
	}
	
	/**
	 * prepareExitApp
	 */
	public void prepareExitApp() {
	    // Clears the flag, so the later onDestroy does not unbind the startup connection a second
	    // time.
	    if ( mStartupServiceConnectionBound ) {
	        unbindService ( mStartupServiceConnection );
	        mStartupServiceConnectionBound = false;
	        mStartupServiceConnection = null;
	        mStartupService = null;
	    }

	    
		// Stops auto sync and the image loader ahead of the app exit.
		if (mAutoSync != null)
			mAutoSync.finish();
		mAutoSync = null;
		
		// stop the image loader
		GroceryIQImageLoader.stopImageLoader();
	}
	
	/**
	 * Releases everything before super.finish and then shuts down the application, so closing this
	 * activity ends the app.
	 */
	@Override
	public void finish()
	{
		// release the broadcast receiver
		if(mReceiver != null) 
		{
			getApplication().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		
		// release the broadcast receiver
		if(mStorageMessageReceiver != null) 
		{
			getApplication().unregisterReceiver(mStorageMessageReceiver);
			mStorageMessageReceiver = null;
		}
		
	    try {
	    	// Unregisters the network callback while the service reference is still valid; the
	    	// unbinding below then clears it.
	    	if(mNetworkStatusUpdateService != null)
	    		mNetworkStatusUpdateService.unregisterNetworkStatusUpdateCallback(mCallbackHandle);
	    } catch (RemoteException e) {
		}

		// Setting the flag to false keeps onDestroy from calling unbindService with the connection
		// that is set to null here.
		if (mConnectionBound)
        {
            unbindService(mConnection); 
            mConnectionBound = false;
            mConnection = null;
            mCouponingService = null;
        }

		if (mNetworkStatusUpdateServiceConnectionBound)
        {
            unbindService(mNetworkStatusUpdateServiceConnection); 
            mNetworkStatusUpdateServiceConnectionBound = false;
            mNetworkStatusUpdateServiceConnection = null;
            mNetworkStatusUpdateService = null;
        }
		
		// Removes the tabs and the listener before the host reference is dropped, so no tab change
		// reaches onTabChanged after it.
		if (mTabHost != null)
		{
			mTabHost.clearAllTabs();
			mTabHost.setOnTabChangedListener(null);
			mTabHost = null;
		}
		mCallback = null;
		mCouponsTargetIntent = null;
		mCurrentTab = null;
		mCurrentTabActivity = null;
		mDialogIntent = null;
		if (mOfferActivities != null)
		{
			mOfferActivities.clear();
			mOfferActivities = null;
		}
		mSavingsCardTargetIntent = null;
		selectedTab = null;
		
		super.finish();
		
		// shut down the application
		GroceryIQShutdown.executeShutdown();
	}
	
	/**
	 * register an offers activity
	 */
	public void	registerOfferActivity(GroceryIQOffersActivity activity)
	{
		// Offer activities register themselves so onTabChanged can reset their sort criteria;
		// unRegisterOfferActivity takes them off again.
		mOfferActivities.add(activity);
	}
	
	public void	unRegisterOfferActivity(GroceryIQOffersActivity activity)
	{
		mOfferActivities.remove(activity);
	}
	
	
	/**
	 * Set when the coupon or savings-card target intent is replaced or cleared; the retrieve
	 * methods read them and reset them.
	 */
	private boolean	mCouponsTargetIntentChanged;
	private boolean	mSavingsCardTargetIntentChanged;

	/**
	 * Read and clear: returns true once per change and false afterwards, until onNewIntent or
	 * onTabChanged sets the flag again.
	 */
	public boolean		retrieveCouponsTargetIntentChanged()
	{
		boolean	intentChanged = mCouponsTargetIntentChanged;
		mCouponsTargetIntentChanged = false;
		return	intentChanged;
	}

	public boolean		retrieveSavingsCardTargetIntentChanged()
	{
		boolean	intentChanged = mSavingsCardTargetIntentChanged;
		mSavingsCardTargetIntentChanged = false;
		return	intentChanged;
	}
	
	/**
	 * May be null, as it is after leaving the coupon tabs or before any onNewIntent with a tab
	 * extra.
	 */
	public Intent	retrieveCouponsTargetIntent()
	{
		return	mCouponsTargetIntent;
	}
	
	public Intent	retrieveSavingsCardTargetIntent()
	{
		return	mSavingsCardTargetIntent;
	}
	
	/**
	 * Extract the passed parameters in the Intent
	 * For example:
	 * Intent myIntent = new Intent(GroceryIQItemOperations.getApplicationContext(), GroceryIQTab.class);
	 * myIntent.putExtra(GroceryIQTab.TAB_ID_INTENT_EXTRA, 
	 * GroceryIQTab.TabIdentifier.tab_cart.toString());
	 * GroceryIQItemOperations.startActivity(myIntent);
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Handles three cases in order: the print-at-home URI opens coupons, NAVIGATE_CART opens
		// the list tab, and otherwise a TAB_ID_INTENT_EXTRA value chooses the tab.
		if (intent != null)
		{
			if(intent.getAction() != null && INTENT_ACTION_COUPONS_PRINT_AT_HOME.equalsIgnoreCase(intent.getDataString()))
			{
				Log.d(getLogTag() , "onNewIntent - " + "Action = " + intent.getAction() + " Data = " + intent.getDataString());
				mTabHost.setCurrentTab(TabIdentifier.tab_coupons.ordinal());
				mCurrentTab = TabIdentifier.tab_coupons;
			}
			else if (intent.getAction() != null && intent.getAction().equals(INTENT_ACTION_NAVIGATE_CART))
			{
				mTabHost.setCurrentTab(TabIdentifier.tab_cart.mTabPosition);
			}
			else
			{
				// The extra must be an exact constant name such as tab_cart; valueOf throws
				// IllegalArgumentException for any other non-empty string.
				String mode = intent.getStringExtra(TAB_ID_INTENT_EXTRA);
				if(!TextUtils.isEmpty(mode)){
					// Each coupon activity gets its own copy of the intent, and both changed flags
					// are raised so each one sees the new parameters on its next retrieve.
					mCouponsTargetIntent = new Intent(intent);
					mSavingsCardTargetIntent = new Intent(intent);
					
					mCouponsTargetIntentChanged = true;
					mSavingsCardTargetIntentChanged = true;
					
					TabIdentifier tabid = TabIdentifier.valueOf(mode);
					// Makes the fourth slot hold the requested coupon spec before it is selected;
					// the other tabs need no toggle.
					switch (tabid)
					{
						case tab_coupons:
							if (!mShowCoupons)
							{
								ToggleCouponsTab();
							}			
							break;
						case tab_savingscards:
							if (mShowCoupons)
							{
								ToggleCouponsTab();
							}			
							break;
					}
					// Both coupon constants have position 3, so either one selects the fourth slot
					// after the toggle.
					mTabHost.setCurrentTab(tabid.mTabPosition);
				}
			}
		}
	}

	/**
	 * Swaps the spec in the fourth slot. It first selects the list tab, clears all tabs, adds the
	 * first three specs again, then adds and selects the coupons or savings-card spec according to
	 * the new mShowCoupons.
	 */
	public void ToggleCouponsTab()
	{	
		// While this flag is false, onTabChanged skips its bookkeeping for the selections made
		// during the rebuild, so mCurrentTab is not updated here.
		mExternalTabChange = false;	
		mShowCoupons = !mShowCoupons;
		
		mTabHost.setCurrentTab(TabIdentifier.tab_cart.mTabPosition);
		TabIdentifier tid;
		
		mTabHost.getTabWidget().clearChildFocus(null);
		mTabHost.clearAllTabs();
		
		// The first three specs must be non-null, which holds for the list, favorites and stores
		// constants in createTabSpec.
		for(int i = 0; i < 3; ++i)
			mTabHost.addTab(TabIdentifier.values()[i].mTabSpec );
		
		if (mShowCoupons)
			tid = TabIdentifier.tab_coupons;		
		else
			tid = TabIdentifier.tab_savingscards;		

		mTabHost.addTab(tid.mTabSpec);		
		mTabHost.setCurrentTab(tid.mTabPosition);

		mExternalTabChange = true;		
	}
	
	/**
	 * Create the menu options
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both the base menu and the app menu are always built; the menu is shown if either
		// returns true.
		boolean	superval = super.onCreateOptionsMenu(menu);
		GroceryIQAppMenu appmenu = GroceryIQAppMenu.getApplicationMenu(this); 
		boolean	appval = appmenu.onCreateAppOptionsMenu(menu);
		return superval || appval;
	}

	/**
	 * The framework builds a dialog once per id and caches it. Dialogs that call removeDialog are
	 * rebuilt on the next showDialog, which is how a new mTitle reaches DIALOG_SHOW_MESSAGE and
	 * DIALOG_ASK_SYNC.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dalog = null;
		
		switch (id) {
		
		case DIALOG_MISSING_STORAGE:
			dalog = new AlertDialog.Builder(this)
 			.setTitle(R.string.missing_external_storage_title)
			.setMessage(R.string.missing_external_storage_msg)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, null)
			.create();
			break;
		
		case DIALOG_SHOW_MESSAGE:
			dalog = new AlertDialog.Builder(this)
			.setMessage(mTitle)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Removes the sticky broadcast that led to this dialog so it is not delivered
					// again.
					if(mDialogIntent != null){
						getApplication().removeStickyBroadcast(mDialogIntent);
						mDialogIntent = null;
					}
					removeDialog(DIALOG_SHOW_MESSAGE);
				}
			})
			.create();

			break;
			
		case DIALOG_CONNECTION_ERROR:
			dalog = new AlertDialog.Builder(this)
	        .setTitle("GroceryIQ could not connect to the server.")
	        .setMessage("Would you like to continue sharing your list? In that case GroceryIQ will try again in a few seconds.")
	        .setCancelable(false)
	        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
					// Only an "init" error queues the sync command again; "No" resets the sync
					// instead.
					if(mType != null && mType.equals("init"))
						GroceryIQAutoSync.addCommand(2);
					if(mDialogIntent != null){
						getApplication().removeStickyBroadcast(mDialogIntent);
						mDialogIntent = null;
					}
					removeDialog(DIALOG_CONNECTION_ERROR);
	            }
	        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	GroceryIQListSyncService.resetSync();
					if(mDialogIntent != null){
						getApplication().removeStickyBroadcast(mDialogIntent);
						mDialogIntent = null;
					}
					removeDialog(DIALOG_CONNECTION_ERROR);
	            }
	        })
	       .create();

			break;
		case DIALOG_ASK_SYNC:
			final UserActionTracking tracking = UserActionTracking.getInstance(this);
			// User id read when the dialog is built and captured for the tracking events logged by
			// both buttons.
			final String userId  = new String(
					GroceryIQApp.getKeyStore().getUserId()
					);
			
			dalog = new AlertDialog.Builder(this)
			.setMessage(mTitle)
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The reply is sent on a background thread; "No" also runs initSyncIfNeeded.
					SendSharingAcceptanceThread myThread = new SendSharingAcceptanceThread(true);
					myThread.start();
					removeDialog(DIALOG_ASK_SYNC);
					tracking.trackEvent("ListSharingInviteRespondedTo", userId, "accept");
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SendSharingAcceptanceThread myThread = new SendSharingAcceptanceThread(false);
					myThread.start();
					initSyncIfNeeded();
					removeDialog(DIALOG_ASK_SYNC);
					tracking.trackEvent("ListSharingInviteRespondedTo", userId, "deny");
				}
			})
			.create();

			break;
		case DIALOG_ASK_LOCATION:
			dalog = new AlertDialog.Builder(this)
			    .setMessage(R.string.use_current_location)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						GroceryIQPreferences pref = GroceryIQApp.getPreferences();
						// Either button stores the choice and broadcasts LOCATION_READY, so
						// listeners go on whatever the user picked.
						pref.setPreference(ePreferenceId.USE_DEVICE_LOCATION, true);
						Intent intent = new Intent("com.obletix.GroceryIQ.LOCATION_READY");
				        getApplication().sendBroadcast(intent); 
						if(mDialogIntent != null){
							getApplication().removeStickyBroadcast(mDialogIntent);
							mDialogIntent = null;
						}
					}
				})
				.setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						//no filtering
						GroceryIQPreferences pref = GroceryIQApp.getPreferences();
						pref.setPreference(ePreferenceId.USE_DEVICE_LOCATION, false);
						Intent intent = new Intent("com.obletix.GroceryIQ.LOCATION_READY");
				        getApplication().sendBroadcast(intent); 
						if(mDialogIntent != null){
							getApplication().removeStickyBroadcast(mDialogIntent);
							mDialogIntent = null;
						}
					}
				})
			 .create();
			break;
		case DIALOG_NEED_CONNECTION:
			dalog = new AlertDialog.Builder(this)
		    .setMessage(R.string.message_must_be_connected)
		    .setCancelable(false)
		    .setPositiveButton(R.string.continue_to_login, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    		}
			})
			.create();
			break;
		case DIALOG_LOGIN_NEEDED:
			dalog = new AlertDialog.Builder(this)
		    .setMessage(R.string.message_goto_myaccount)
		    .setCancelable(false)
		    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			// Opens the login activity from the OK button.
		    			Intent logout = new Intent(GroceryIQTab.this, GroceryIQLoginActivity.class);
		    			startActivity(logout);
		    		}
			})
			.create();
			break;
		default:
			// Ids not handled here go to the base class.
			dalog = super.onCreateDialog(id);
			break;
		}

		return dalog;
	}
    
	
	/**
	 * When the sync mode reads 1 or 4, sets it to 2 and starts an initial sync on its own thread;
	 * other modes leave it unchanged.
	 */
	public void initSyncIfNeeded()
	{
		if(GroceryIQListSyncService.getSyncMode() == 1 
				|| GroceryIQListSyncService.getSyncMode() == 4)
		{
			GroceryIQListSyncService.setSyncMode(2);
			GroceryIQInitSyncThread myThread = new GroceryIQInitSyncThread();
			myThread.start();
		}
	}
	
	/**
	 * onPrepareOptionsMenu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The base and app menu preparations both run; the result is true if either returns true.
		boolean	superval = super.onPrepareOptionsMenu(menu);
		GroceryIQAppMenu appmenu = GroceryIQAppMenu.getApplicationMenu(this); 
		boolean	appval = appmenu.onPrepareAppOptionsMenu(menu);
		return superval || appval;
	}
	
	/**
	 * onOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The app menu handles the item first, then the base class, and both always run.
		GroceryIQAppMenu appmenu = GroceryIQAppMenu.getApplicationMenu(this); 
		boolean	appval = appmenu.onAppOptionsItemSelected(item);
		boolean	superval = super.onOptionsItemSelected(item);
		
		return superval || appval;
	}
	
	/**
	 * Currently selected tab
	 */
	private	TabIdentifier		mCurrentTab;
	/**
	 * Activity shown in the current tab, refreshed on every tracked tab change;
	 * resetHelpOnTabChange uses it.
	 */
	private	Activity			mCurrentTabActivity;
	/**
	 * Parameters handed to the coupon and savings-card activities through the retrieve methods.
	 */
	private	Intent				mCouponsTargetIntent;
	private	Intent				mSavingsCardTargetIntent;
	
	/**
	 * Reset help frame on tab change or command
	 */
	private void	resetHelpOnTabChange()
	{
		// Runs before mCurrentTab moves on, so it resets the help frame of the tab being left; it
		// acts only when that tab's activity is a ListActivity whose list view sits inside a
		// GroceryIQHelpFrame.
		switch(mCurrentTab) {
		case tab_cart:
		case tab_favorites:
		case tab_stores:
			
			if (mCurrentTabActivity != null) {
				if (mCurrentTabActivity instanceof ListActivity) {
					ListView v = ((ListActivity) mCurrentTabActivity).getListView();
					ViewParent vp = v.getParent();
					if (vp != null) {
						if (vp instanceof GroceryIQHelpFrame) {
							((GroceryIQHelpFrame) vp).resetHelp();
						}
					}
				}
			}
			
			break;
		}
	}
	
	/**
	 * onTabChanged
	 * callback for activity tab selection, useful for  
	 * reseting the state of a degrading tab
	 */
	boolean mExternalTabChange = true;
	/**
	 * When mExternalTabChange is false, because ToggleCouponsTab is rebuilding, only the
	 * indicators are redrawn.
	 */
	public void onTabChanged(String tabId) {
		
	    if (mExternalTabChange) {
		    // reset the help frame of the tab we are leaving
	        resetHelpOnTabChange();
	        
			// The tab id is the enum name given in newTabSpec, so valueOf always finds a constant.
			TabIdentifier	targetTab = TabIdentifier.valueOf(tabId);
			
			// perform tab exit assertions
			switch(mCurrentTab) {
			case tab_coupons:
			case tab_savingscards:
				// clear the coupon display parameters
				if ((targetTab != TabIdentifier.tab_coupons) &&(targetTab != TabIdentifier.tab_savingscards))
				{
					mCouponsTargetIntent = null;
					mSavingsCardTargetIntent = null;
					mCouponsTargetIntentChanged = true;
					mSavingsCardTargetIntentChanged = true;
					for (GroceryIQOffersActivity offerActivity : mOfferActivities) {
						offerActivity.resetSortCriteria();
					}
				}
				break;
			default:
				break;
			}
	
			// Without an SD card, the coupon tabs are refused: the previous tab is selected again
			// and the user is told the storage is missing.
			if (((targetTab == TabIdentifier.tab_coupons) || (targetTab == TabIdentifier.tab_savingscards)) &&
					(!GroceryIQApp.isSDCardAvailable())) {
				// This call goes back into onTabChanged for the previous tab; targetTab is then
				// set to the previous tab so this outer call does not record the refused one.
				mTabHost.setCurrentTab(mCurrentTab.ordinal());
				GroceryIQApp.notifyMissingStorage();
				targetTab = mCurrentTab;
			}
			mCurrentTab = targetTab;
			mCurrentTabActivity = getCurrentActivity();
	    }
	    
		// update tab UI
		refreshTabUI();
	}
	
	/**
	 * Refresh the look of the tab indicators
	 */
	private void refreshTabUI() {
		// refresh the contents of the tab UI - main method
		
		if(mApiLevel < 6){
			// Below API level 6 the divider is hidden and the indicators keep their default look.
			LinearLayout ll = (LinearLayout) 
			findViewById(R.id.divider);
			ll.setVisibility(View.GONE);
		} else {
			//for ICS
			TabWidget tw = getTabWidget();
			// Stores each indicator's index as its content description, through reflection, so
			// onTouch can read back which tab was pressed; every indicator also gets this activity
			// as its touch listener.
			int i;
			for(i = 0; i < tw.getChildCount(); i++)
			{
				RelativeLayout v = (RelativeLayout) tw.getChildAt(i);
				try{
					Method m = RelativeLayout.class.getMethod("setContentDescription", new Class[] {CharSequence.class});
					m.invoke(v, String.valueOf(i));
				}catch (Exception e){ }
				v.setOnTouchListener(this);
			}
			
			for(i = 0; i < tw.getChildCount(); i++)
			{
				RelativeLayout v = (RelativeLayout) tw.getChildAt(i);
				for(int j = 0; j < v.getChildCount(); j++){
					View view = v.getChildAt(j);
					if(view instanceof TextView){
						TextView tv = (TextView) view;
						String text = tv.getText().toString();
						
						// The trailing space is added only once, so repeated refreshes do not make
						// the label longer.
						if(!text.endsWith(" "))
							tv.setText(text + " ");
						
						if(i == mTabHost.getCurrentTab())
							tv.setTextColor(Color.WHITE);
						else 
							tv.setTextColor(Color.GRAY); 
						
					}
					else if (view instanceof ImageView){
						ImageView iv = (ImageView) view;
						if(i == mTabHost.getCurrentTab()){
							// Maps indices 0 to 3 to their selected icons; any other index keeps
							// its current image.
							switch(i){
								case 0:
									iv.setImageResource(R.drawable.list_selected);
									break;
								case 1:
									iv.setImageResource(R.drawable.favorites_selected);
									break;
								case 2:
									iv.setImageResource(R.drawable.stores_selected);
									break;
								case 3:
									iv.setImageResource(R.drawable.coupons_selected);
									break;
							}
						} else {
							switch(i){
								case 0:
									iv.setImageResource(R.drawable.list);
									break;
								case 1:
									iv.setImageResource(R.drawable.favorites);
									break;
								case 2:
									iv.setImageResource(R.drawable.stores);
									break;
								case 3:
									iv.setImageResource(R.drawable.coupons);
									break;
							}
						}
						
					}
				}
				
				// use try-catch here because of android 2.0 bug
				try {
				// The current tab gets the selected background, and a pressed tab (mTabSelected)
				// gets the touched background instead.
				if(i == mTabHost.getCurrentTab()){
					v.setBackgroundResource(R.drawable.tab_bg_selected);
				} else {
					v.setBackgroundResource(R.drawable.tab_bg);
				}
				
				if(i == mTabSelected)
					v.setBackgroundResource(R.drawable.tab_bg_selected_touched);
				}catch(Resources.NotFoundException e){
					Log.d(getLogTag(), "Android 2.0 only bug!", e);
				}
				
				// The divider takes one color while the pressed tab is also the current tab, and
				// another color otherwise.
				if(mTabSelected > -1 && i == mTabSelected && mTabSelected == mTabHost.getCurrentTab()){
					LinearLayout ll = (LinearLayout) findViewById(R.id.divider);
					ll.setBackgroundColor(0xEEEABC30);
				} else if(i == mTabHost.getCurrentTab()){
					LinearLayout ll = (LinearLayout) findViewById(R.id.divider);
					ll.setBackgroundColor(0xFF808080);
				}
			}
		
		}
	}
	
	Drawable selectedTab = null;
	/**
	 * On ACTION_DOWN, reads the pressed index from the content description set in refreshTabUI and
	 * redraws; ACTION_UP or ACTION_OUTSIDE sets it back to -1. Returning false lets the tab widget
	 * still handle the touch and switch tabs.
	 */
	public boolean onTouch(View v, MotionEvent me) {
		
		if(mApiLevel >= 6){
			//for ICS
			if(me.getAction() == MotionEvent.ACTION_DOWN){
				try{
					Method m = RelativeLayout.class.getMethod("getContentDescription", (Class[])null);
					String tabIndex = m.invoke(v, (Object[])null).toString();
					mTabSelected = Integer.parseInt(tabIndex);
					refreshTabUI();
				}catch (Exception e){ }
			} else if(me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_OUTSIDE){
				mTabSelected = -1;
				refreshTabUI();
			}
		}
		
		
		return false;
	}

	/**
	 * Tag used for this activity's log messages.
	 */
	@Override
	public String getLogTag() {
		return "GroceryIQTab";
	}

	/**
	 * Disables list sharing off the UI thread and keeps no timeout dialog; the disable call runs
	 * between acquire and release of the list sync service's shared semaphore.
	 */
	private class DisableSyncThread extends ListSharingSyncThread implements GroceryIQThreadWithTimeoutInterface{
		
		@Override
		public boolean isTimeoutDialogEnabled() 
		{
			// disabled in this case; don't show dialog, don't restart command
			return false;
		}

		@Override
		public void runNetworkOperation() 
		{
			
			try {
				// The acquire and release sit in separate try blocks; exceptions are printed, and
				// the code after them still runs.
				GroceryIQListSyncService.mSemaphore.acquire();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			GroceryIQListSyncService.disableSync(this);
			
			try {
				GroceryIQListSyncService.mSemaphore.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Sends the user's answer to a list-sharing invitation on a network thread.
	 */
	private class SendSharingAcceptanceThread extends ListSharingSyncThread{
		
		/**
		 * True sends an acceptance and false sends a refusal.
		 */
		boolean mInvitationAcceptance = false;
		

		public SendSharingAcceptanceThread(boolean invitationAcceptance) {
			super();
			
			mInvitationAcceptance = invitationAcceptance;
		}

		@Override
		public boolean isTimeoutDialogEnabled() {
			return false;
		}

		@Override
		public void runNetworkOperation() 
		{
			try {
				// Sends the reply between acquire and release of the shared sync semaphore, in the
				// same way as DisableSyncThread.
				GroceryIQListSyncService.mSemaphore.acquire();
			} catch (Exception e) {
				e.printStackTrace();
			}
			GroceryIQListSyncService.sendInvitationAcceptance(mInvitationAcceptance, this);
			try {
				GroceryIQListSyncService.mSemaphore.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * Base class for this activity's list-sharing network threads, with a timeout twice the
	 * default delay.
	 */
	public abstract class ListSharingSyncThread extends GroceryIQNetworkActivityHelper.NetworkThread implements GroceryIQThreadWithTimeoutInterface{
		
		private ListSharingSyncThread()
		{
			// NetworkThread is an inner class, so this qualified super call makes mNetworkHelper
			// its enclosing instance; the private constructor leaves subclassing to classes nested
			// in this file.
			mNetworkHelper.super();
		}
		
		@Override
		public void runNetworkOperation() {}

		@Override
		public int getTimeoutDelay() 
		{
			// Doubles the helper's default timeout for list-sharing operations.
			return getDefaultTimeoutDelay()*2;
		}
		
		@Override
		public void startLookingForTimeout() 
		{
			super.startLookingForTimeout();
		}
		
		@Override
		public void stopLookingForTimeout() 
		{
			super.stopLookingForTimeout();
		}

	}
	
	//handle getting the invitations to share lists from the app server
		@Override
		public void handleMessage(Message m) 
		{
			// Passes list sync service messages on to mMessageHandler unchanged, so their what
			// codes must be the MESSAGE_ constants defined above.
			mMessageHandler.sendMessage(m);
		}
		
		@Override
		public int getProgressDialogMessage(){
			// Returns 0 as the progress dialog message.
			return 0;
		}
		
}
