/*
 * Shows a splash screen while a background thread installs, upgrades or locates the product
 * database, then opens the tutorial or the main tabbed screen. onCreate checks authorization and
 * builds the views and a main-looper handler; onResume applies optional developer-server settings,
 * records startup tracking and starts one StartupThread. The thread reports install progress,
 * errors and completion as messages to StartupHandler, which updates the progress bar, shows error
 * dialogs or calls finish. mInstallStatus is shared between the thread and the UI: the thread sets
 * it to STATUS_COMPLETE on success, and finish() uses it to choose between launching the next
 * activity and cancelling the thread.
 */
package com.obletix.GroceryIQ;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obletix.GroceryIQ.analytics.AnalyticsManager;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.mobile.listsharing.ListSyncService;
import com.obletix.mobile.networking.NetworkHandler;
import com.obletix.mobile.networking.security.Authorization;
import com.obletix.mobile.productsearch.ProductDatabaseInstaller;
import com.obletix.mobile.tracking.TrackingNetworkCall;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.ItemCache;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataOperations.OpCurrentListItemSearch;
import com.obletix.mobile.userdata.UserDataOperations.OpFavoritesListItemSearch;
import com.obletix.mobile.userdata.UserDataTableDefs;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * The Startup Activity.
 * <p>
 * It performs initialization jobs like installing the product database or upgrading database.
 * 
 */
public class StartupActivity extends Activity implements DialogInterface.OnClickListener {

    /**
     * Log tag for the developer-server messages written in onResume.
     */
    private static final String TAG = "giq_startup_install";

    private static final boolean ENABLE_METHOD_TRACING = false;
    private static final boolean WAIT_FOR_DEBUGGER = false;

    private static final boolean INSTALL_USER_DATABASE = false;

    private static final boolean COPY_USER_DATABASE = false;

    /**
     * Stored in mInstallStatus when authorization fails in onCreate; onResume checks for it and
     * then skips all startup work, so only the expired dialog remains.
     */
    private static final int ERR_LICENSE = 4;

    /**
     * Shared between the UI thread and StartupThread. It starts incomplete and is set to
     * STATUS_COMPLETE by the thread after a successful run, or to the error code carried by
     * MSG_SHOW_INSTALL_ERROR. finish() reads it to choose between launching the next screen and
     * cancelling the thread.
     */
    int mInstallStatus = STATUS_INCOMPLETE;

    /** Task is successfully completed */
    static final int STATUS_COMPLETE = 0;
    /** Task is not complete */
    private static final int STATUS_INCOMPLETE = 8;

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; DIALOG_EXPIRED is derived as
     * 101.
     */
    private static final int DIALOG_INSTALL_ERROR = 100;
    private static final int DIALOG_EXPIRED = DIALOG_INSTALL_ERROR + 1;
    private static final int DIALOG_EXIT_WARNING = 104;

    /** Define MSG IDs */
    /** Install started, progress views become visible */
    static final int MSG_INSTALL_STARTED = 100;
    /**
     * Sent by the worker after success or after error codes 9 and 10, and by the install error
     * dialog's button; handled by calling finish().
     */
    static final int MSG_FINISH = 101;
    /**
     * Carries the installer error code in arg1, which becomes mInstallStatus before the install
     * error dialog is shown.
     */
    static final int MSG_SHOW_INSTALL_ERROR = 102;
    /** Progress changed, progress bar can be updated */
    static final int MSG_PROGRESS_MADE = 104;
    /** Install completed, fill the progress bar */
    static final int MSG_INSTALL_COMPLETE = 105;

    /**
     * Created in onResume and kept so later resumes don't start a second thread; finish() cancels
     * and clears it when the install isn't complete.
     */
    private StartupThread mWorkerThread;

    private ProgressBar mProgress; // Progress bar

    private TextView mProgressText;

    private TextView mStatusText;

    private RelativeLayout mSplashView;

    /**
     * Routes worker-thread callbacks to the main looper; finish() clears it, and several worker
     * paths check it for null before posting.
     */
    private StartupHandler mMainHandler;

    /**
     * Kept so onPause can tell whether the exit warning is on screen and dismiss it.
     */
    private Dialog mExitWarningDialog;

    /**
     * Runs on the main looper and applies each worker message to the activity's views.
     */
    static class StartupHandler extends Handler {

        /**
         * A weak reference, so pending messages don't keep a finished activity in memory.
         */
        private WeakReference<StartupActivity> mStartupActivityWeakReference;

        StartupHandler(StartupActivity startupActivity, Looper mainLooper) {
            super(mainLooper);
            mStartupActivityWeakReference = new WeakReference<StartupActivity>(
                    startupActivity);
        }

        @Override
        public void handleMessage(Message m) {
            // Messages that arrive after the activity has been collected are dropped.
            if (mStartupActivityWeakReference.get() == null) {
                return;
            }
            StartupActivity startupActivity = mStartupActivityWeakReference.get();
            // Messages for a finishing activity are dropped, because finish() has already released
            // the view fields.
            if (startupActivity.isFinishing()) {
                return;
            }

            switch (m.what) {
                case MSG_INSTALL_STARTED:
                    // Install started
                    startupActivity.mSplashView.setVisibility(View.VISIBLE);
                    startupActivity.mProgress.setVisibility(View.VISIBLE);
                    startupActivity.mProgressText.setVisibility(View.VISIBLE);
                    startupActivity.mProgressText.setText(R.string.dbinst_extract);
                    break;
                // arg1 holds the installer's percentage and is used directly as the progress
                // value.
                case MSG_PROGRESS_MADE:
                    // Progress changed
                    startupActivity.mProgress.setProgress(m.arg1); // Set progress value
                    break;
                // Both progress values are forced to 100 regardless of the last reported
                // percentage, and the text switches to the cleanup message.
                case MSG_INSTALL_COMPLETE:
                    startupActivity.mProgress.setProgress(100); // Set progress value
                    startupActivity.mProgress.setSecondaryProgress(100); // Set progress value
                    startupActivity.mProgressText.setText(R.string.dbinst_cleanup); // Set
                                                                                    // progress
                                                                                    // text
                    break;
                // The status must be stored before showDialog, because onCreateDialog builds the
                // message text from mInstallStatus.
                case MSG_SHOW_INSTALL_ERROR:
                    // Store install status
                    startupActivity.mInstallStatus = m.arg1;
                    // Show dialog
                    startupActivity.showDialog(DIALOG_INSTALL_ERROR);
                    break;
                // finish() is overridden, so this also launches the next screen when the status is
                // complete.
                case MSG_FINISH:
                    // MSG_FINISH comes from the worker thread or the install error dialog
                    startupActivity.finish();
                    break;
            }
        }
    }

    /**
     * Lets StartupThread reach the handler; returns null once finish() has run.
     */
    public StartupHandler getHandler() {
        return mMainHandler;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.startup_activity);

        // Initiaize views
        mProgress = (ProgressBar) findViewById(R.id.install_progress);
        mProgressText = (TextView) findViewById(R.id.progress_text);
        mStatusText = (TextView) findViewById(R.id.status_text);
        mSplashView = (RelativeLayout) findViewById(R.id.splash_view);

        // Bound to the main looper so messages sent from StartupThread are handled on the UI
        // thread.
        mMainHandler = new StartupHandler(this, getMainLooper());

        // Initialize onscreen progress
        mProgress.setProgress(0);
        mProgress.setSecondaryProgress(0);

        // When not authorized, the splash stays visible and ERR_LICENSE keeps onResume from
        // starting any startup work. The expired dialog's button then finishes the activity, and
        // because the status is not complete, finish() launches nothing.
        if (!Authorization.isAuthorized()) {
            mSplashView.setVisibility(View.VISIBLE);
            mInstallStatus = ERR_LICENSE;
            showDialog(DIALOG_EXPIRED);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with sessionStop in onStop to bracket the visible period for analytics.
        AnalyticsManager.getInstance().sessionStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.getInstance().sessionStop();
    }

    /**
     * Appends a forward slash ('/') to the string if it does not end with one already
     * 
     * @param str the string to append to
     */
    /* package */String addSlashIfNeeded(String str) {
        // For example "svc" becomes "svc/", while "svc/" is returned unchanged.
        if (!str.endsWith("/")) {
            str += "/";
        }
        return str;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Only the down event of the back key is tracked as AppEnded. The key then goes to the
        // default handling, which can finish the activity and, through finish(), cancel an
        // incomplete install.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                UserActionTracking.getInstance(getApplicationContext()).trackEvent(
                        "AppEnded");
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped entirely after a license failure, so neither tracking nor the worker starts.
        if (mInstallStatus != ERR_LICENSE) {
            GroceryIQPreferences pref = GroceryIQApp.getPreferences();
            // Preferences are initialized before any value is read from them here or in
            // trackStartup.
            pref.initialize();

            boolean useDevServer = (Boolean) pref.
                    getPreference(ePreferenceId.USE_DEV_SERVERS);
            // With the developer-server preference on, the static server endpoints and tracking
            // settings are replaced by preference values before the worker thread starts. URL and
            // context values get a trailing slash.
            if (useDevServer) {
                Log.d(TAG, "Use DevServer is ON");
                Log.d(TAG, "UAT_POST_INTERVAL = " + TrackingNetworkCall.UAT_POST_INTERVAL);
                NetworkHandler.CLIP_URL = addSlashIfNeeded((String)
                        pref.getPreference(ePreferenceId.CLIP_URL));
                NetworkHandler.CLIP_CONTEXT = addSlashIfNeeded((String)
                        pref.getPreference(ePreferenceId.CLIP_CONTEXT));

                NetworkHandler.COUPONWEB_URL = addSlashIfNeeded((String)
                        pref.getPreference(ePreferenceId.COUPONWEB_URL));
                NetworkHandler.COUPONWEB_CONTEXT = addSlashIfNeeded((String)
                        pref.getPreference(ePreferenceId.COUPONWEB_CONTEXT));

                // The interval is logged before and after the assignment, so the override shows in
                // the log.
                TrackingNetworkCall.UAT_POST_INTERVAL = (Long)
                        pref.getPreference(ePreferenceId.UAT_POST_INTERVAL);
                TrackingNetworkCall.UA_AUTHORITY = (String)
                        pref.getPreference(ePreferenceId.UA_AUTHORITY);
                TrackingNetworkCall.UA_PATH = (String) pref.getPreference(ePreferenceId.UA_PATH);

                Log.d(TAG, "UAT_POST_INTERVAL = " + TrackingNetworkCall.UAT_POST_INTERVAL);
            }

            ListSyncService.setContext(getBaseContext());

            // Runs on every resume that passes the license check, so each one backs up tracking
            // data and starts a new tracking session.
            trackStartup();

            mSplashView.setVisibility(View.VISIBLE);

            // Start thread if not running
            if (mWorkerThread == null) {
                mWorkerThread = new StartupThread();
                mWorkerThread.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // if exit dialog is showing, dismiss it
        if (mExitWarningDialog != null && mExitWarningDialog.isShowing()) {
            dismissDialog(DIALOG_EXIT_WARNING);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Serves the exit warning dialog: the positive button records AppEnded and finishes, and
        // the negative button just closes the dialog.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                UserActionTracking.getInstance(getApplicationContext()).trackEvent(
                        "AppEnded");
                finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
            default:
                break;
        }

    }

    @Override
    public void finish() {
        // With an incomplete status, the worker's listener is detached and the thread interrupted
        // before the field is cleared.
        if (mInstallStatus != STATUS_COMPLETE) {

            // Shutdown worker thread
            if (mWorkerThread != null) {
                mWorkerThread.cancel();
                mWorkerThread = null;
            }
        }

        // Finished, go to selected Activity
        if (mInstallStatus == STATUS_COMPLETE) {
            trackInitialUserData();

            Intent origIntent = getIntent();
            Intent newIntent = null;
            // default to main activity
            Class<?> nextActvityClass = MainTabActivity.class;
            GroceryIQPreferences prefs = GroceryIQApp.getPreferences();
            if ((Boolean) prefs.getPreference(ePreferenceId.SHOW_TUTORIAL)) {
                if (!Log.isLoggable("GIQHIDETUTORIAL", Log.VERBOSE)) {
                    nextActvityClass = TutorialActivity.class;
                }
            }
            // An existing intent is copied so its action, data and extras carry over to the next
            // activity, and its flags are replaced by FLAG_ACTIVITY_SINGLE_TOP.
            if (origIntent == null) {
                newIntent = new Intent(getApplicationContext(), nextActvityClass);
            } else {
                newIntent = new Intent(origIntent);
                newIntent.setClass(getApplicationContext(), nextActvityClass);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            startActivity(newIntent);
        }

        // Clearing the handler stops the worker posts that check for null. The released views are
        // not touched again, because the handler ignores messages for a finishing activity.
        mMainHandler = null;

        mProgress = null;
        mProgressText = null;
        mSplashView = null;
        mStatusText = null;
        super.finish();
    }

    /**
     * Records the pricing, sync polling and weight unit settings as preference values. It then
     * backs up tracking data before starting a new session, so AppStarted is recorded in the new
     * session.
     */
    private void trackStartup() {
        UserActionTracking userActionTracking = UserActionTracking.getInstance(
                getApplicationContext());

        // Perform all the tracking that happens on the Settings page

        GroceryIQPreferences prefs = GroceryIQApp.getPreferences();
        boolean priceSetting = (Boolean) prefs.getPreference(ePreferenceId.SHOW_PRICING);
        String syncPolling = (String) prefs.
                getPreference(ePreferenceId.SYNC_POLLING_INTERVAL);
        String weightUnit = (String) prefs.getPreference(ePreferenceId.WEIGHT_UNIT);

        userActionTracking.trackPreference("Pricing", priceSetting);
        userActionTracking.trackPreference(
                "SyncPollingInterval", syncPolling);
        userActionTracking.trackPreference("WeightUnit", weightUnit);

        // Back up the tracking data
        userActionTracking.backupData();

        // Start a new tracking session
        userActionTracking.startNewSession();
        // Track general items
        userActionTracking.trackEvent("AppStarted");
    }

    /**
     * Counts rows with five COUNT() queries through the content resolver and records each count as
     * a tracking event; it is called from finish() only when the install is complete.
     */
    private void trackInitialUserData() {
        UserActionTracking userActionTracking = UserActionTracking.getInstance(
                getApplicationContext());

        // Count the items in the current list
        Uri uri = UserDataOperations.OpCurrentListItemSearch.CONTENT_URI;
        String[] projection = new String[] {
            "COUNT()"
        };
        // Each cursor holds a single row with the count in column 0, so moveToFirst and getInt(0)
        // read it; the cursor is closed right after.
        Cursor c = getContentResolver().query(uri, projection, null, null, null);
        c.moveToFirst();
        int listItems = c.getInt(0);
        c.close();

        // Document how many items are checked
        uri = UserDataOperations.OpCurrentListItemSearch.CONTENT_URI;
        projection = new String[] {
            "COUNT()"
        };
        // Uses the same list URI as above, restricted to rows whose checked column equals "1".
        String selection = UserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED + "= ?";
        String[] selectionArgs = new String[] {
            "1"
        };
        c = getContentResolver().query(uri, projection, selection, selectionArgs, null);
        c.moveToFirst();
        int checkedItems = c.getInt(0);
        c.close();

        // Document how many items are in the Favorites
        uri = UserDataOperations.OpFavoritesListItemSearch.CONTENT_URI;
        projection = new String[] {
            "COUNT()"
        };
        c = getContentResolver().query(uri, projection, null, null, null);
        c.moveToFirst();
        int favoriteItems = c.getInt(0);
        c.close();

        // Document how many items are in the History
        uri = UserDataOperations.OpHistoryListItemSearch.CONTENT_URI;
        projection = new String[] {
            "COUNT()"
        };
        c = getContentResolver().query(uri, projection, null, null, null);
        c.moveToFirst();
        int historyItems = c.getInt(0);
        c.close();

        // Document how many stores are configured
        uri = UserDataOperations.OpVisibleStoresList.CONTENT_URI;
        projection = new String[] {
            "COUNT()"
        };
        c = getContentResolver().query(uri, projection, null, null, null);
        c.moveToFirst();
        int storeCount = c.getInt(0);
        c.close();

        // Counts are sent as strings; for example 12 list items with 5 checked produce
        // NumberOfItemsInList "12" and NumberOfCheckedItemsInList "5".
        userActionTracking.trackEvent(
                "NumberOfItemsInList", Integer.toString(listItems));
        userActionTracking.trackEvent(
                "NumberOfCheckedItemsInList", Integer.toString(checkedItems));
        userActionTracking.trackEvent(
                "NumberOfItemsInFavorites", Integer.toString(favoriteItems));
        userActionTracking.trackEvent(
                "NumberOfItemsInHistory", Integer.toString(historyItems));
        userActionTracking.trackEvent("StoresCount", Integer.toString(storeCount));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each dialog on first request; the activity's managed dialog mechanism reuses it
        // for later showDialog calls with the same id.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_INSTALL_ERROR: {
                // Insufficient space for product database install
                StringBuilder msg = new StringBuilder(128);

                // Codes 6 and 8 get the insufficient_space_msg_int text. Code 7 gets the external
                // message with a fixed size of 23 inserted by format. Any other status leaves the
                // message empty.
                if ((mInstallStatus == 8)
                        || (mInstallStatus == 6)) {

                    msg.append(getString(R.string.insufficient_space_msg_int));

                } else if (mInstallStatus == 7) {

                    // Insert the required space into the string
                    long dbSize = 23L;
                    msg.append(getString(R.string.insufficient_space_msg));
                    msg.append(String.format(getString(R.string.insufficient_space_msg_ext),
                            Long.valueOf(dbSize)));
                    msg.append(getString(R.string.insufficient_space_msg_again));
                }

                // The close button posts MSG_FINISH rather than calling finish() directly, and
                // only while the handler still exists; finish() then sees an incomplete status and
                // cancels the worker.
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ind_error)
                        .setTitle(R.string.install_err_title)
                        .setMessage(msg.toString()) // Show error message
                        .setPositiveButton(R.string.install_err_close,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        if (mMainHandler != null) {
                                            mMainHandler
                                                    .sendEmptyMessage(MSG_FINISH);
                                        }
                                    }
                                })
                        .create();
            }
                break;
            // Shown from onCreate when authorization fails; its button calls finish() directly,
            // which launches nothing because mInstallStatus holds ERR_LICENSE.
            case DIALOG_EXPIRED: {
                // license expired dialog
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ind_error)
                        .setTitle(R.string.install_err_title)
                        .setMessage(R.string.license_expired_msg) // Show error message
                        .setPositiveButton(R.string.install_err_close,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                        .create();
            }
                break;
            // Both buttons are handled by the activity's onClick; the dialog is stored so onPause
            // can dismiss it.
            case DIALOG_EXIT_WARNING:
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(R.string.exit_warning);
                alert.setPositiveButton(R.string.exit, this);
                alert.setNegativeButton(R.string.cancel, this);

                mExitWarningDialog = alert.create();
                dialog = mExitWarningDialog;
                break;
        }

        return dialog;
    }

    /**
     * Thread that installs or upgrades the product database.
     */
    private class StartupThread extends Thread implements ProductDatabaseInstaller.InstallStatusListener {

        /**
         * Created in run() and kept so cancel() can clear this thread as its listener.
         */
        ProductDatabaseInstaller mProductDBInstaller;
        /**
         * Evaluated once when the thread object is built in onResume. It is null when the app has
         * no external cache directory, which skips the cache deletion after a fresh install.
         */
        final String IMAGE_CACHE_DIR = getApplicationContext().getExternalCacheDir() != null
                ? getApplicationContext().getExternalCacheDir().getPath() : null;

        public StartupThread() {
            super("StartupThread");
        }

        @Override
        public void onInstallStarted() {
            // Called by the installer when extraction begins; the handler makes the progress views
            // visible.
            getHandler().sendEmptyMessage(MSG_INSTALL_STARTED);
        }

        @Override
        public void onProgressMade(int progressPercentage) {
            // The percentage travels in arg1; for example 40 sets the bar to 40.
            Message m = new Message();
            m.what = MSG_PROGRESS_MADE;
            m.arg1 = progressPercentage;
            getHandler().sendMessage(m);
        }

        @Override
        public void onInstallComplete() {
            // Load the current and favorites lists into the item cache
            Context context = getBaseContext();

            ItemCache itemCache = ItemCache.getInstance(context);
            itemCache.initializeList(OpCurrentListItemSearch.CONTENT_URI);
            itemCache.initializeList(OpFavoritesListItemSearch.CONTENT_URI);

            // Process cleanup
            getHandler().sendEmptyMessage(MSG_INSTALL_COMPLETE);
        }

        @Override
        public void onError(int error) {
            // Returns quietly once finish() has cleared the handler.
            final StartupHandler handler = getHandler();
            if (handler == null) {
                return;
            }
            // Codes 6, 7 and 8 go to the error dialog with the code in arg1. Codes 9 and 10 close
            // the activity without a dialog, and any other code is ignored.
            switch (error) {
                case 6: {
                    Message m = handler.obtainMessage(MSG_SHOW_INSTALL_ERROR, error, 0);
                    handler.sendMessage(m);
                }
                    break;
                case 7: {
                    Message m = handler.obtainMessage(MSG_SHOW_INSTALL_ERROR, error, 0);
                    handler.sendMessage(m);
                }
                    break;
                case 8: {
                    Message m = handler.obtainMessage(MSG_SHOW_INSTALL_ERROR, error, 0);
                    handler.sendMessage(m);
                }
                    break;
                case 9: {
                    handler.sendEmptyMessage(MSG_FINISH);
                }
                    break;
                case 10: {
                    handler.sendEmptyMessage(MSG_FINISH);
                }
                    break;
            }
        }

        @Override
        public void run() {

            // The image cache is trimmed on every start, before the database work begins.
            ProductImageCache.trimCache(StartupActivity.this.getBaseContext());

            mProductDBInstaller = new ProductDatabaseInstaller(getBaseContext(),
                    R.raw.dbfile_src);
            mProductDBInstaller.setInstallStatusListener(this);

            // Starts at 4, one of the values treated as success below, so an already installed
            // database counts as success; only the install path replaces it.
            int result = 4;

            // Chooses the internal files directory first, then mounted external storage with room.
            // Otherwise it reports error 8 and the thread ends without posting MSG_FINISH, leaving
            // the error dialog to close the activity. The chosen location is saved as
            // DATABASE_LOCAL.
            if (!mProductDBInstaller.isInstalled()) {
                if (mProductDBInstaller.isStorageAvailable(getLocalInstallLocation())) {
                    setIsLocalInstall(true);
                    mProductDBInstaller.setInstallLocation(getLocalInstallLocation());
                }
                else if (isExternalStorageWritable()
                        && mProductDBInstaller.isStorageAvailable(getExternalStorageLocation())) {
                    setIsLocalInstall(false);
                    mProductDBInstaller.setInstallLocation(getExternalInstallationLocation());
                }
                else {
                    onError(8);
                    return;
                }
                mProductDBInstaller.setCopyrightResource(R.raw.copyright);
                // install() returns the result code checked at the end of run().
                result = mProductDBInstaller.install();
            }
            else {
                // The stored location preference decides where to upgrade; upgrade's result is not
                // kept, so result stays 4.
                if (mProductDBInstaller.isUpgradeRequired(getBaseContext().getResources()
                        .getInteger(R.integer.product_db_version))) {
                    mProductDBInstaller.setInstallLocation(getProductDbInstallLocation());
                    mProductDBInstaller.upgrade();
                }

                // Reconciles the DATABASE_LOCAL preference with the files on disk. The internal
                // path gets a separator before gd.db, while the external one already ends with it;
                // for example an external root of /sdcard gives /sdcard/.giq/gd.db.
                boolean isLocalInstallation = isLocalInstall();
                boolean localDBexists = new File(getLocalInstallLocation() + File.separator
                        + "gd.db").exists();
                boolean externalDBexists = new File(getExternalInstallationLocation()
                        + "gd.db").exists();

                // If the preference says local and an external file exists, it switches to
                // external, even when a local file also exists. If it says external and a local
                // file exists, it switches to local. With neither file present it stays unchanged.
                if (isLocalInstallation && externalDBexists) {
                    setIsLocalInstall(false);
                }
                else if (!isLocalInstallation && localDBexists) {
                    setIsLocalInstall(true);
                }

                // Load the item cache if the database exists or external storage can't be read
                boolean isDBaccessible = localDBexists || externalDBexists;
                if (isDBaccessible) {
                    Context context = getBaseContext();

                    ItemCache itemCache = ItemCache.getInstance(context);
                    itemCache.initializeList(OpCurrentListItemSearch.CONTENT_URI);
                    itemCache.initializeList(OpFavoritesListItemSearch.CONTENT_URI);
                }
                else {
                    final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
                    final File sdcard = new File(ROOT_PATH);
                    if (!sdcard.canRead()) {
                        Context context = getBaseContext();

                        ItemCache itemCache = ItemCache.getInstance(context);
                        itemCache.initializeList(OpCurrentListItemSearch.CONTENT_URI);
                        itemCache.initializeList(OpFavoritesListItemSearch.CONTENT_URI);
                    }
                }
            }

            // Create a starter list if installing.
            if (result == 1) {
                if (IMAGE_CACHE_DIR != null) {
                    File dir = new File(IMAGE_CACHE_DIR);
                    deleteDirectory(dir);
                }

                StarterList slist = new StarterList((GroceryIQApp) getApplication());
                slist.create();

            }

            // Installation successful. Finish.
            if ((result == 1)
                    || (result == 4)
                    || (result == 2)) {
                // Install was successful. Set code and finish activity
                mInstallStatus = STATUS_COMPLETE;

                if (mMainHandler != null) {
                    // Wait 300ms before finishing
                    try {
                        // A short pause before finishing; cancel() interrupts it, and the
                        // exception is only printed before the handler is checked again.
                        sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Read into a local so the null check and the send use the same reference,
                    // even if finish() clears the field in between.
                    StartupHandler handler = mMainHandler;
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_FINISH);
                    }
                }
            }
        }

        /**
         * The app's internal files directory, used as-is as the local install location and joined
         * with a separator when checking for gd.db.
         */
        protected String getLocalInstallLocation() {
            return getBaseContext().getFilesDir().getAbsolutePath();
        }

        boolean isExternalStorageWritable() {
            String state = Environment.getExternalStorageState();
            // Only MEDIA_MOUNTED counts as writable; read-only and absent media don't.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                return true;
            }
            return false;
        }

        String getExternalStorageLocation() {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }

       protected String getExternalInstallationLocation() {
            // Builds the external location with a trailing separator, for example /sdcard/.giq/
            // for a root of /sdcard.
            return getExternalStorageLocation() + File.separator + ".giq" + File.separator;
        }

        /**
         * Writes DATABASE_LOCAL through a new preferences object on each call; isLocalInstall and
         * getProductDbInstallLocation read it back.
         */
        public void setIsLocalInstall(boolean isLocalInstallation) {
            GroceryIQPreferences pref = new GroceryIQPreferences(getBaseContext());
            pref.setPreference(ePreferenceId.DATABASE_LOCAL, isLocalInstallation);
        }

        public boolean isLocalInstall() {
            GroceryIQPreferences pref = new GroceryIQPreferences(getBaseContext());
            return (Boolean) pref.getPreference(ePreferenceId.DATABASE_LOCAL);
        }

       protected String getProductDbInstallLocation() {
            // Chooses the upgrade location from the stored preference rather than from which file
            // exists.
            return isLocalInstall() ? getLocalInstallLocation() : getExternalInstallationLocation();
        }

        /**
         * Removes a directory tree depth first. Subdirectories are emptied by recursion and files
         * are deleted before the directory itself, since File.delete removes only empty
         * directories. Failed deletions are not reported.
         */
        protected final void deleteDirectory(File dir) {
            if (dir.exists()) {
                File[] files = dir.listFiles();
                int size = files.length;
                for (int i = 0; i < size; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    }
                    else {
                        files[i].delete();
                    }
                }
                dir.delete();
            }
        }

        /**
         * Called from finish() when the install is incomplete. It clears the installer's listener,
         * then interrupts the thread, which also cuts short the 300 ms sleep in run().
         */
        public void cancel() {
            if (mProductDBInstaller != null) {
                mProductDBInstaller.setInstallStatusListener(null);
            }
            interrupt();
        }
    }

}
