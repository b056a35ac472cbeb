/*
 * Runs an activity's network operations on worker threads while the main thread shows a progress
 * dialog and times each one. A NetworkThread's run shows the progress dialog, arms a timer on a
 * main-looper handler, calls runNetworkOperation, then in finally disarms the timer, removes its
 * dialogs and reports the outcome. When the timer fires, onTimeout either records the thread in
 * mTimedOutThread and shows the wait-or-cancel dialog, or cancels it outright. mTimedOutThread is
 * only read and written on the main thread, while mCancelled crosses threads.
 */
package com.obletix.mobile.networking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obletix.GroceryIQ.R;

/**
 * Runs an activity's network operations on worker threads: shows the progress dialog, watches for
 * a timeout and lets the user wait longer or cancel. It reports to the activity handler:
 * R.id.msg_network_complete when an operation ends, R.id.msg_network_timout when a timeout ends an
 * operation without asking, R.id.msg_network_interrupted when the user cancels, and
 * R.id.msg_network_interrupted_complete when the cancelled operation has ended.
 */
public abstract class NetworkActivityHelper {
    private static final int DIALOG_NETWORK_PROGRESS = 900;
    private static final int DIALOG_NETWORK_TIMEOUT = 901;

    /**
     * Milliseconds, so an operation watched with the default delay times out after 15 seconds.
     */
    private static final int DEFAULT_TIMEOUT_DELAY = 15000;

    private final Activity mActivity;
    /**
     * Bound to the main looper, so the timeout runnables, and with them onTimeout, run on the UI
     * thread whichever thread arms them.
     */
    private final Handler mTimeoutHandler = new Handler(Looper.getMainLooper());
    private Handler mActivityHandler = null;

    /** The thread whose timeout dialog is up. */
    private NetworkThread mTimedOutThread = null;

    public NetworkActivityHelper(Activity activity) {
        mActivity = activity;
    }

    public abstract String getLogTag();

    /** The string id shown in the progress dialog while an operation runs; 0 shows none. */
    public abstract int getProgressDialogMessage();

    public void setActivityHandler(Handler handler) {
        mActivityHandler = handler;
    }

    private void sendToActivity(int what) {
        if (mActivityHandler != null) {
            mActivityHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Returns null for ids this helper does not own. Both dialogs are non-cancelable, so the
     * timeout dialog closes only through its wait or cancel button.
     */
    public Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_NETWORK_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(mActivity);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("");
                return progressDialog;
            }
            case DIALOG_NETWORK_TIMEOUT:
                return new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.networktimeout_title)
                        .setMessage(R.string.networktimeout_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.networktimeout_wait, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The field is taken and cleared before acting, so a later timeout
                                // or the thread's finally block sees no stale owner. Waiting
                                // rearms a full delay, and a further timeout then raises
                                // mTimeouts.
                                NetworkThread thread = mTimedOutThread;
                                mTimedOutThread = null;
                                if (thread != null && thread.isAlive()) {
                                    thread.startLookingForTimeout();
                                }
                            }
                        })
                        .setNegativeButton(R.string.networktimeout_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                NetworkThread thread = mTimedOutThread;
                                mTimedOutThread = null;
                                if (thread != null && thread.isAlive()) {
                                    Log.i(getLogTag(), "Network operation cancelled");
                                    // Set before the interrupt so that run's finally block reports
                                    // msg_network_interrupted_complete instead of
                                    // msg_network_complete. The interrupt ends the operation only
                                    // if runNetworkOperation reacts to it.
                                    thread.mCancelled = true;
                                    thread.interrupt();
                                    sendToActivity(R.id.msg_network_interrupted);
                                }
                            }
                        })
                        .create();
            default:
                return null;
        }
    }

    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_NETWORK_PROGRESS:
                int message = getProgressDialogMessage();
                if (message != 0) {
                    ((ProgressDialog) dialog).setMessage(mActivity.getString(message));
                }
                break;
            case DIALOG_NETWORK_TIMEOUT:
                // The first timeout sets mTimeouts to 1 and shows networktimeout_message; a
                // timeout after the user chose wait makes it 2, which switches to
                // networktimeout_message2.
                NetworkThread thread = mTimedOutThread;
                ((AlertDialog) dialog).setMessage(mActivity.getString(
                        thread != null && thread.mTimeouts > 1 ? R.string.networktimeout_message2 : R.string.networktimeout_message));
                break;
            default:
                break;
        }
    }

    /**
     * A network operation on its own thread. With watchesOwnTimeout the operation calls
     * startLookingForTimeout/stopLookingForTimeout around its network call itself; otherwise the
     * whole operation is watched.
     */
    public abstract class NetworkThread extends Thread {
        private final boolean mWatchesOwnTimeout;
        /**
         * Written on the main thread by a cancel or a timeout and read by this thread's finally
         * block, hence volatile.
         */
        private volatile boolean mCancelled = false;
        /**
         * Raised in onTimeout and read in onPrepareDialog, both on the main thread.
         */
        private int mTimeouts = 0;

        private final Runnable mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onTimeout(NetworkThread.this);
            }
        };

        public NetworkThread() {
            this(false);
        }

        public NetworkThread(boolean watchesOwnTimeout) {
            mWatchesOwnTimeout = watchesOwnTimeout;
        }

        public abstract void runNetworkOperation();

        /** Whether a timeout asks the user (wait or cancel); otherwise it ends the operation. */
        public boolean isTimeoutDialogEnabled() {
            return true;
        }

        public int getTimeoutDelay() {
            return getDefaultTimeoutDelay();
        }

        public int getDefaultTimeoutDelay() {
            return DEFAULT_TIMEOUT_DELAY;
        }

        public void startLookingForTimeout() {
            // Removing first keeps at most one pending timeout per thread, so calling this again
            // restarts the full delay instead of adding a second timer.
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutHandler.postDelayed(mTimeoutRunnable, getTimeoutDelay());
        }

        public void stopLookingForTimeout() {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        }

        @Override
        public void run() {
            // Computed once so the dialog removed at the end matches the one shown at the start.
            final boolean showProgress = getProgressDialogMessage() != 0;
            if (showProgress) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips showing a managed dialog on an activity that is already finishing.
                        if (!mActivity.isFinishing()) {
                            mActivity.showDialog(DIALOG_NETWORK_PROGRESS);
                        }
                    }
                });
            }
            // With watchesOwnTimeout the operation arms and disarms the timer itself around its
            // own network call.
            if (!mWatchesOwnTimeout) {
                startLookingForTimeout();
            }
            try {
                runNetworkOperation();
            } finally {
                // Disarmed first so no new timeout fires for an ended operation; a timeout already
                // posted is ignored by onTimeout's isAlive check.
                stopLookingForTimeout();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the timeout dialog only when it belongs to this thread;
                        // removeDialog drops the managed dialog so the next showDialog builds a
                        // fresh one.
                        if (mTimedOutThread == NetworkThread.this) {
                            mTimedOutThread = null;
                            mActivity.removeDialog(DIALOG_NETWORK_TIMEOUT);
                        }
                        if (showProgress) {
                            mActivity.removeDialog(DIALOG_NETWORK_PROGRESS);
                        }
                    }
                });
                sendToActivity(mCancelled ? R.id.msg_network_interrupted_complete : R.id.msg_network_complete);
            }
        }
    }

    /** Runs on the main thread when a watched operation takes longer than its timeout delay. */
    private void onTimeout(NetworkThread thread) {
        // A timeout that fires just after the thread ended finds it dead and does nothing.
        if (!thread.isAlive()) {
            return;
        }
        Log.w(getLogTag(), "Network operation timed out");
        // When the thread disables the dialog or the activity is finishing, the operation is
        // cancelled and reported as msg_network_timout instead of asking the user.
        if (thread.isTimeoutDialogEnabled() && !mActivity.isFinishing()) {
            thread.mTimeouts++;
            mTimedOutThread = thread;
            mActivity.showDialog(DIALOG_NETWORK_TIMEOUT);
        } else {
            thread.mCancelled = true;
            // reported before the interrupt, so that it comes before the thread's own end message
            sendToActivity(R.id.msg_network_timout);
            thread.interrupt();
        }
    }
}
