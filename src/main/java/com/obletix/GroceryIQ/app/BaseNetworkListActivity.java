/*
 * ListActivity counterpart of the network base: a NetworkActivityHelper, built in the constructor,
 * owns the progress dialogs and the activity Handler. Analytics sessions are opened in onStart and
 * closed in onStop. The helper gets its log tag and progress message resource by calling back into
 * the abstract getLogTag and getProgressDialogMessage that a concrete list activity supplies.
 */
package com.obletix.GroceryIQ.app;

import android.app.Dialog;
import android.app.ListActivity;
import android.os.Handler;

import com.obletix.GroceryIQ.analytics.AnalyticsManager;
import com.obletix.mobile.networking.NetworkActivityHelper;

/**
 * Network list activity
 *
 */
public abstract class BaseNetworkListActivity extends ListActivity {
    // ------------------------------------------------------------------------------
    // Public constants
    // ------------------------------------------------------------------------------
    public static final String LOG_TAG = "BaseNetworkActivity.NetworkThread";
    public static final int NETWORK_TIMEOUT_DELAY = 15000;

    // ------------------------------------------------------------------------------
    // Protected member
    // ------------------------------------------------------------------------------
    protected NetworkActivityHelper mNetworkHelper;

    /**
     * Constuctor
     */
    public BaseNetworkListActivity() {
        super();

        // The anonymous subclass ties the helper to this instance. Its getters defer to the
        // subclass's implementations at call time rather than copying values here, because the
        // subclass's overrides are not settled while this constructor runs.
        mNetworkHelper =  new NetworkActivityHelper(this) {

                @Override
                public String getLogTag() {
                    return BaseNetworkListActivity.this.getLogTag();
                }

                @Override
                public int getProgressDialogMessage() {
                    return BaseNetworkListActivity.this.getProgressDialogMessage();
                }
        };
    }

    /**
     * @return String used to identify the tag used to be by the Logger
     */
    public abstract String getLogTag();

    /**
     * @return int ResourceId that has the prompt to display while the progress is running.
     */
    public abstract int getProgressDialogMessage();

    protected void onStart() {
        super.onStart();

        // Opens the analytics session after the framework's start work; onStop closes it, so each
        // start and stop pair brackets one visible period.
        AnalyticsManager.getInstance().sessionStart();
    }

    protected void onStop() {
        super.onStop();

        AnalyticsManager.getInstance().sessionStop();
    }

    //
    // Handler management
    //
    protected void setActivityHandler(Handler handler) {
        // The helper keeps this Handler; call it before starting network work that posts back to
        // the activity.
        mNetworkHelper.setActivityHandler(handler);
    }

    //
    // Progress dialog handling
    //
    @Override
    protected Dialog onCreateDialog(int dialog) {
        // Every dialog id is forwarded, so the helper alone decides what is created and prepared
        // for the progress display.
        return mNetworkHelper.onCreateDialog(dialog);
    }

    @Override
    protected void onPrepareDialog(int dialog, Dialog theDialog) {
        mNetworkHelper.onPrepareDialog(dialog, theDialog);
    }
}
