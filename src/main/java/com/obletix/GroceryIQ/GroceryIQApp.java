/*
 * Process-wide Application object that sets up shared services at start-up and exposes several of
 * them through the static sInstance. onCreate initialises AppInfo, preferences, the key store
 * (removing any saved password) and user info. It also binds the network status service, whose
 * callback keeps the static network flag current, and registers a receiver for featured-program
 * broadcasts. It then picks the server PID and cipher keys from a saved preference, records the
 * app version code and starts analytics. It also implements UserInfo.IUserDetails by delegating
 * each call to the key store, and remembers one selected id per saved row.
 */
package com.obletix.GroceryIQ;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.obletix.GroceryIQ.ads.AdManager;
import com.obletix.GroceryIQ.ads.GiqAdManager;
import com.obletix.GroceryIQ.analytics.AnalyticsManager;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardManager;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.mobile.networking.NetworkHandler;
import com.obletix.mobile.networking.NetworkStatusUpdateService;
import com.obletix.mobile.networking.security.CipherKey;
import com.obletix.mobile.networking.security.UserInfo;
import com.obletix.mobile.util.AppInfo;

//! This is the Application class for the GroceryIQ app.
public class GroceryIQApp extends Application implements UserInfo.IUserDetails
{
    public static final String INTENT_ACTION_ADD_ITEM = "com.obletix.GroceryIQ.action.ADD_ITEM";
    public static final String INTENT_ACTION_SEARCH_ITEM = "com.obletix.GroceryIQ.action.SEARCH_ITEM";
    public static final String INTENT_ACTION_SHOW_FAVORITES = "com.obletix.GroceryIQ.action.SHOW_FAVORITES";
    public static final String INTENT_ACTION_BARCODE_SCAN = "com.obletix.GroceryIQ.action.BARCODE_SCAN";
    public static final String INTENT_ACTION_BARCODE_SCAN_NOT_SUPPORTED = "com.obletix.GroceryIQ.action.BARCODE_SCAN_NOT_SUPPORTED";
    public static final String INTENT_ACTION_VOICE_SEARCH = "com.obletix.GroceryIQ.action.VOICE_SEARCH";

    public static final String INTENT_EXTRA_ITEM_NAME = "com.obletix.GroceryIQ.extra.ITEM_NAME";
    public static final String INTENT_EXTRA_ITEM_UPC = "com.obletix.GroceryIQ.extra.ITEM_UPC";

    public static final String INTENT_ACTION_REFRESH_WIDGET = "com.obletix.mobile.userdata.action.REFRESH_WIDGET";
    public static final String INTENT_ACTION_REFRESH_FEATURED_PROGRAMS = "com.obletix.GroceryIQ.action.REFRESH_FEATURED_PROGRAMS";
    public static final String REFRESH_FEATURED_PROGRAM_IDS = "FEATURED_PROGRAM_IDS";

    /**
     * Indexes into mCurrentRowId. Any row below ROW_LIST or at or above NUM_SAVED_ROWS, including
     * ROW_INVALID, is ignored by the row methods.
     */
    public static final int ROW_INVALID = -1;
    public static final int ROW_LIST = 0;
    public static final int ROW_FAVORITES = 1;
    public static final int ROW_STORES = 2;
    public static final int NUM_SAVED_ROWS = 3;

    /**
     * Static and written only by the network status callback. It stays false until the service
     * first reports a state.
     */
    private static boolean mIsNetworkAvailable = false;
    /**
     * Set in onCreate. getPreferences, getKeyStore and getActivityManager dereference it without a
     * check, so they need onCreate to have run. getAppName returns "" instead when it is null.
     */
    private static GroceryIQApp sInstance = null;

    private GroceryIQPreferences mPreferences;
    private LoyaltyCardManager mLoyaltyCardManager;
    private GroceryIQKeyStore mKeyStore;
    private UserInfo mUserDetails;
    private AdManager mAdManager;

    private String mFeaturedCategories;

    /**
     * The row that setCurrentRowValue writes to. getCurrentRowId and setCurrentRowId update it
     * even when the row is out of range.
     */
    private int mCurrentRow = ROW_INVALID;

    public boolean isNetworkAvailable()
    {
        return mIsNetworkAvailable;
    }

    /**
     * One selected id per saved row, with -1 meaning none has been stored.
     */
    private long[] mCurrentRowId = {-1,-1,-1};

    /**
     * Also records the row as current. For example, getCurrentRowId(ROW_STORES) returns slot 2,
     * and a later setCurrentRowValue(7) stores 7 there. Asking for row 5 returns -1, and later
     * setCurrentRowValue calls are ignored until a valid row is chosen.
     */
    public long getCurrentRowId(int row)
    {
        mCurrentRow = row;

        if (row < ROW_LIST || row >= NUM_SAVED_ROWS)
            return -1;

        return mCurrentRowId[row];
    }

    public void setCurrentRowValue(long selectedId)
    {
        if (mCurrentRow < ROW_LIST || mCurrentRow >= NUM_SAVED_ROWS)
            return;

        mCurrentRowId[mCurrentRow] = selectedId;
    }

    public void setCurrentRowId(int row, long selectedId)
    {
        mCurrentRow = row;

        if (row < ROW_LIST || row >= NUM_SAVED_ROWS)
            return;

        mCurrentRowId[row] = selectedId;
    }

    protected void setupAnalytics()
    {
        AnalyticsManager.setup(getApplicationContext());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        AppInfo.initAppInfoInstance(this);

        mPreferences = new GroceryIQPreferences(this);
        mLoyaltyCardManager = LoyaltyCardManager.getInstance();

        // Ensure no saved password remains in the keystore.
        mKeyStore = GroceryIQKeyStore.getInstance(this);
        // The key store may be null. When a password is present, it is cleared and the store is
        // saved at once, so the saved copy also loses it.
        if (mKeyStore != null && mKeyStore.getPassword() != null)
        {
            mKeyStore.setPassword(null);
            saveKeyStore();
        }

        mUserDetails = UserInfo.getInstance(this);
        // Must be assigned before getPreferences is called a few lines below, since that static
        // method reads sInstance.
        sInstance = this;

        // Remembers whether binding succeeded, so onTerminate unbinds only a connection that
        // exists.
        mNetworkStatusUpdateServiceConnectionBound = bindService(new Intent(this, NetworkStatusUpdateService.class),
                                    mNetworkStatusUpdateServiceConnection,
                                    Context.BIND_AUTO_CREATE);

        mFeaturedProgramsReceiver = new FeaturedProgramsBroadcastReceiver();
        IntentFilter filter = new IntentFilter("com.obletix.mobile.couponing.CouponingService.featured_programs_complete");
        // The filter action must match the string onReceive compares against, or the receiver will
        // ignore the broadcast.
        registerReceiver(mFeaturedProgramsReceiver, filter);

        GroceryIQPreferences prefs = getPreferences();
        prefs.initialize();

        String selectedPid = (String)prefs.getPreference(GroceryIQPreferences.ePreferenceId.USE_PID);

        // The demo and test PIDs each select their own key pair. Any other value, including an
        // unset preference, falls back to the production PID and keys.
        if (TextUtils.equals(selectedPid, getString(R.string.pref_pid_demo)))
        {
            NetworkHandler.setPID(selectedPid);
            CipherKey.setShortKey("DEMO_SHORT_KEY");
            CipherKey.setLongKey("DEMO_LONG_KEY");
        }
        else if (TextUtils.equals(selectedPid, getString(R.string.pref_pid_test)))
        {
            NetworkHandler.setPID(selectedPid);
            CipherKey.setShortKey("TEST_SHORT_KEY");
            CipherKey.setLongKey("TEST_LONG_KEY");
        }
        else
        {
            NetworkHandler.setPID(getString(R.string.pref_pid_production));
            CipherKey.setShortKey("PRODUCTION_SHORT_KEY");
            CipherKey.setLongKey("PRODUCTION_LONG_KEY");
        }
        int currentVersionCode = GroceryIQUtils.getVersionCode(this.getBaseContext());
        int lastVersionCode = (Integer)prefs.getPreference(GroceryIQPreferences.ePreferenceId.LAST_APP_VERSION_CODE);

        // The stored code only moves forward. Installing an older build leaves the higher stored
        // value in place.
        if (currentVersionCode > lastVersionCode)
        {
            prefs.setPreference(GroceryIQPreferences.ePreferenceId.LAST_APP_VERSION_CODE, currentVersionCode);
        }

        setupAnalytics();
        AnalyticsManager.getInstance().applicationStart();
    }

    private FeaturedProgramsBroadcastReceiver mFeaturedProgramsReceiver;

    /**
     * Handle returned when the callback was registered, kept so onTerminate can unregister the
     * same callback.
     */
    private int mCallbackHandle;

    private long mCurrentStoreId;

    private class FeaturedProgramsBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Checked again here so only the featured-programs action updates the category ids.
            if (action.equals("com.obletix.mobile.couponing.CouponingService.featured_programs_complete"))
            {
                setFeaturedCategoryIds(intent.getStringExtra("featured_program_ids"));
            }
        }
    }

    @Override
    public void onTerminate()
    {
        // Undoes the receiver registration, the callback registration and the service binding made
        // in onCreate.
        unregisterReceiver(mFeaturedProgramsReceiver);

        try
        {
            // Null until the service has connected.
            if (mNetworkStatusUpdateService != null)
                mNetworkStatusUpdateService.unregisterNetworkStatusUpdateCallback(mCallbackHandle);
        }
        catch (RemoteException e)
        {
            // no action
        }

        if (mNetworkStatusUpdateServiceConnectionBound)
        {
            unbindService(mNetworkStatusUpdateServiceConnection);
            mNetworkStatusUpdateServiceConnectionBound = false;
        }
        super.onTerminate();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // On low memory, the image loader's cached images are purged.
        ImageLoader imageLoader = ImageLoader.getImageLoader(this);
        imageLoader.purgeImageCache();
    }

    /**
     * Get an instance of the Preferences object.
     *
     * @return Preferences object.
     */
    public static GroceryIQPreferences getPreferences()
    {
        return sInstance.mPreferences;
    }

    /**
     * Get an instance of the LoyaltyCardManager object.
     *
     * @return LoyaltyCardManager object.
     */
    public LoyaltyCardManager getLoyaltyCardManager()
    {
        return mLoyaltyCardManager;
    }

    /**
     * Get an instance of the GroceryIQKeyStore object.
     *
     * @return GroceryIQKeyStore object.
     */
    public static GroceryIQKeyStore getKeyStore()
    {
        return sInstance.mKeyStore;
    }

    /**
     * Get the ActivityManager.
     *
     * @return the ActivityManager for this application.
     */
    public static ActivityManager getActivityManager()
    {
       return (ActivityManager)sInstance.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * The IUserDetails methods below delegate straight to the key store that onCreate obtained.
     */
    @Override
    public byte[] getUserId_2()
    {
        return mKeyStore.getUserId();
    }

    @Override
    public byte[] getEmailAddress()
    {
        return mKeyStore.getEmailAddress();
    }

    @Override
    public byte[] getZipcode()
    {
        return mKeyStore.getZipcode();
    }

    @Override
    public void setUserId(byte[] userId)
    {
        mKeyStore.setUserId(userId);
    }

    @Override
    public void setEmailAddress(byte[] emailAddress)
    {
        mKeyStore.setEmailAddress(emailAddress);
    }

    @Override
    public void setZipcode(byte[] zipcode)
    {
        mKeyStore.setZipcode(zipcode);
    }

    @Override
    public boolean isLoginDataValid()
    {
        return mKeyStore.isLoginDataValid();
    }

    @Override
    public void saveKeyStore()
    {
        GroceryIQKeyStore.saveKeyStore();
    }

    @Override
    public void saveKeyStore(boolean loginDataValid)
    {
        GroceryIQKeyStore.saveKeyStore(loginDataValid);
    }

    @Override
    public void logout(boolean clearSettings)
    {
        mKeyStore.logout();
    }

    public AdManager getAdManager()
    {
        // Created lazily on first request and reused after that.
        if (mAdManager == null)
        {
            mAdManager = new GiqAdManager(getApplicationContext());
        }
        return mAdManager;
    }

    public static String getAppName()
    {
        return sInstance != null ? sInstance.getResources().getString(R.string.app_name) : "";
    }

    public String getFeaturedCategoryIds()
    {
        return mFeaturedCategories;
    }

    private void setFeaturedCategoryIds(String categoryIds)
    {
        // Broadcasts only on a real change. TextUtils.equals treats two nulls as equal, so
        // repeating the same ids, or null after null, sends nothing.
        if (!TextUtils.equals(categoryIds, mFeaturedCategories))
        {
            mFeaturedCategories = categoryIds;

            Intent intent = new Intent(INTENT_ACTION_REFRESH_FEATURED_PROGRAMS);
            intent.putExtra(REFRESH_FEATURED_PROGRAM_IDS, mFeaturedCategories);
            getApplicationContext().sendBroadcast(intent);
        }
    }

    private ServiceConnection mNetworkStatusUpdateServiceConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(final ComponentName className,
                                    final IBinder service)
            {
                // The LocalBinder cast works because the service is bound within this same
                // process.
                mNetworkStatusUpdateService = ((NetworkStatusUpdateService.LocalBinder)service)
                        .getService();

                try
                {
                    // The returned handle is stored so onTerminate can unregister this callback
                    // later.
                    mCallbackHandle = mNetworkStatusUpdateService.
                            registerNetworkStatusUpdateCallback(mCallback, 0, true);
                }
                catch (RemoteException e)
                {
                    // no action
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName className)
            {
                // Cleared so onTerminate skips unregistering from a service that is no longer
                // connected.
                mNetworkStatusUpdateService = null;
            }
        };

    private NetworkStatusUpdateService mNetworkStatusUpdateService = null;
    boolean mNetworkStatusUpdateServiceConnectionBound = false;
    private NetworkStatusUpdateService.Callback mCallback =
   new NetworkStatusUpdateService.Callback()
    {
        @Override
        public void onStatusChanged(final boolean connectionState, final int connectionQuality,
                              final long sequence,
                              final int handle)
        {
            // Only the connection state is kept. The quality, sequence and handle arguments are
            // not used.
            GroceryIQApp.mIsNetworkAvailable = connectionState;
        }
    };
}
