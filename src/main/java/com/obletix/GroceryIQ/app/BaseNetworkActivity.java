/*
 * Base Activity that hands progress-dialog and Handler work to a NetworkActivityHelper and marks
 * analytics session start and stop around the visible period. The constructor builds the helper as
 * an anonymous subclass whose log tag and dialog message come from this class's abstract methods.
 * Subclasses pass their Handler in through setActivityHandler, and the framework's dialog
 * callbacks are routed straight to the helper.
 */
package com.obletix.GroceryIQ.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;

import com.obletix.GroceryIQ.analytics.AnalyticsManager;
import com.obletix.mobile.networking.NetworkActivityHelper;

public abstract class BaseNetworkActivity extends Activity {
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
    public BaseNetworkActivity() {
        super();

        // The helper exists from construction, before onCreate. Its two overrides call back into
        // the concrete subclass each time they are used, so they return whatever that subclass
        // reports.
        mNetworkHelper =  new NetworkActivityHelper(this) {

                @Override
                public String getLogTag() {
                    return BaseNetworkActivity.this.getLogTag();
                }

                @Override
                public int getProgressDialogMessage() {
                    return BaseNetworkActivity.this.getProgressDialogMessage();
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

        // Each sessionStart here is paired with the sessionStop in onStop, so one session spans
        // from start to stop of this activity.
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
        mNetworkHelper.setActivityHandler(handler);
    }

    //
    // Progress dialog handling
    //
    @Override
    protected Dialog onCreateDialog(int dialog) {
        // Dialog creation is left entirely to the helper, so subclasses that define their own
        // dialog ids must override this method to handle them.
        return mNetworkHelper.onCreateDialog(dialog);
    }

    @Override
    protected void onPrepareDialog(int dialog, Dialog theDialog) {
        mNetworkHelper.onPrepareDialog(dialog, theDialog);
    }
}
