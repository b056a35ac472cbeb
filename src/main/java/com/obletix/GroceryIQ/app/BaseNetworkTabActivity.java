/*
 * TabActivity version of the network base. A NetworkActivityHelper, created in the constructor,
 * manages the progress dialogs and the activity Handler, while onStart and onStop bracket an
 * analytics session. The helper asks the concrete tab activity for its log tag and progress
 * message resource through the two abstract methods. The dialog callbacks forward the dialog id
 * and the Dialog object unchanged to the helper.
 */
package com.obletix.GroceryIQ.app;

import android.app.Dialog;
import android.app.TabActivity;
import android.os.Handler;

import com.obletix.GroceryIQ.analytics.AnalyticsManager;
import com.obletix.mobile.networking.NetworkActivityHelper;

/**
 * Network tab activity
 *
 */
public abstract class BaseNetworkTabActivity extends TabActivity {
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
    public BaseNetworkTabActivity() {
        super();

        // The helper is bound to this instance before onCreate runs. Its overrides call into the
        // subclass on demand, so the values it sees follow the subclass's implementations.
        mNetworkHelper =  new NetworkActivityHelper(this) {

                @Override
                public String getLogTag() {
                    return BaseNetworkTabActivity.this.getLogTag();
                }

                @Override
                public int getProgressDialogMessage() {
                    return BaseNetworkTabActivity.this.getProgressDialogMessage();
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

    //
    // Handler management
    //
    protected void setActivityHandler(Handler handler) {
        // Stores the Handler in the helper so that network results can be posted back to this
        // activity.
        mNetworkHelper.setActivityHandler(handler);
    }

    //
    // Progress dialog handling
    //
    @Override
    protected Dialog onCreateDialog(int dialog) {
        // Creation of every dialog id is delegated to the helper; a subclass that needs other
        // dialogs must override this.
        return mNetworkHelper.onCreateDialog(dialog);
    }

    @Override
    protected void onPrepareDialog(int dialog, Dialog theDialog) {
        mNetworkHelper.onPrepareDialog(dialog, theDialog);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Starts the analytics session once the framework's own start handling has finished.
        AnalyticsManager.getInstance().sessionStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Closes the session opened in onStart, keeping session starts and stops balanced across
        // the activity's visible lifetime.
        AnalyticsManager.getInstance().sessionStop();
    }
}
