package com.obletix.GroceryIQ;

import android.util.Log;

public class Shutdown {

    private static final boolean DBG = false;
    private static String           TAG = "shutdown";

    private static boolean sShutdownRequested = false;

    // List of a module which may perform operations that could be in
    // progress when the application is requested to shutdown.  Only those
    // modules which are currently actively performing an operation should
    // only be in this list.
    public enum eRequestSource {
        SYNC_WRITE,
        IMAGELOADER,
        ADD_OFFER_TO_LIST,
        INVTIATION_ACCEPTANCE,
        SEND_INVITATION,
        DISABLE_SYNC,
        RESET_SYNC,
        UPSERT_STORES,
        USER_RESTRICTIONS,
        FEATURED_PROGRAMS,
        OFFERS,
    }

    private static class ThreadShutdownStatus {
        private boolean isRunning;
        private boolean isReady;

        public ThreadShutdownStatus() {
            isRunning = false;
            isReady = false;
        }
    }

    private static ThreadShutdownStatus[] sShutdownReady;

    static {
        // There is one status per enum constant, indexed by ordinal(), so adding a constant to
        // eRequestSource needs no change here.
        sShutdownReady = new ThreadShutdownStatus[eRequestSource.values().length];
        for (int index = 0; index < sShutdownReady.length; index++) {
            sShutdownReady[index] = new ThreadShutdownStatus();
        }
    }

    // No shutdown logic is provided here; whichever application consumes
    // the callback decides how to handle it.
    public interface Callback {
        public void onShutdownRequirementsComplete();
    }

    private static Callback mCallback = null;

    private static boolean sCallbackDone = false;

    /**
     * Must be given a non-null callback. It is stored together with the flag under the same lock,
     * so notify() and the timer thread can always reach it once sShutdownRequested is true.
     */
    public static synchronized void prepareExitApp(Callback cb) {
        Log.e(TAG, "prepareExitApp - SHUTDOWN preparing to exit");
        if (cb == null) {
            throw new IllegalArgumentException("Callback cannot be NULL.");
        }

        sShutdownRequested = true;

        mCallback = cb;
        sCallbackDone = false;

        // Need to check if there are no active registrations at all, which
        // would mean they are all currently inactive so we need to
        // manually call the callback.
        // If they are not all currently inactive, need the timeout
        // functionality in case nothing decides to check themselves out.
        for (int index = 0; index < sShutdownReady.length; index++) {
            // Only the first source that is running and not yet ready starts a timer, so each call
            // creates at most one timer thread.
            if (sShutdownReady[index].isRunning &&
                !sShutdownReady[index].isReady) {
                new Thread("prepareExitAppThread") {
                    public void run() {
                        try {
                            // Wait 1 second, and then force the application
                            // to exit whether there was a successful cleanup
                            // or not.
                            sleep(1000);
                        }
                        catch (Exception e) {
                            // Intentional no-op
                        }

                        boolean call;
                        synchronized (Shutdown.class) {
                            call = !sCallbackDone;
                            sCallbackDone = true;
                        }
                        // Runs after the one-second wait unless the last outstanding source
                        // has already triggered the callback.
                        if (call) {
                            Log.e(TAG, "Timeout reached, forcing shutdown.");
                            mCallback.onShutdownRequirementsComplete();
                        }
                    }
                }.start();
                return;
            }
        }

        // No active threads currently, call the callback immediately.
        mCallback.onShutdownRequirementsComplete();
    }

    public static final synchronized void notifyActive(eRequestSource source,
                                                       boolean          force) {
        boolean active = true;
        // With force set, notify() is skipped, so the source is marked running even after a
        // shutdown was requested.
        if (force) {
            active = force;
        }
        else if (notify(source)) {
            active = false;
        }

        if (active) {
            sShutdownReady[source.ordinal()].isRunning = true;
            sShutdownReady[source.ordinal()].isReady   = false;
        }
    }

    public static final synchronized void notifyActive(eRequestSource source) {
        notifyActive(source, false);
    }

    /**
     * The flags are cleared only while no shutdown is pending. Otherwise notify() records this
     * source as ready and parks the caller.
     */
    public static final synchronized void notifyInactive(eRequestSource source) {
        if (!notify(source)) {
            sShutdownReady[source.ordinal()].isRunning = false;
            sShutdownReady[source.ordinal()].isReady   = true;
        }
    }

    /**
     * Calls wait() on Shutdown.class, so it must only be reached from the static synchronized
     * methods that hold that monitor. Otherwise wait() throws IllegalMonitorStateException.
     */
    private static final boolean notify(eRequestSource source) {

        if (sShutdownRequested) {

            Log.e(TAG, "SHUTDOWN thread indicating ready: " + source.name());
            sShutdownReady[source.ordinal()].isReady = true;
            int index = 0;
            for (index = 0; index < sShutdownReady.length; index++) {
                if (sShutdownReady[index].isRunning &&
                    !sShutdownReady[index].isReady) {
                    break;
                }
            }

            // If already index == sShutdownReady.length then everything has
            // returned safely and it is OK to exit the application.
            // Otherwise, the current thread must wait on the object
            // indicating the requirements are ready and can then check again.
            if (index != sShutdownReady.length) {
                Log.e(TAG, "SHUTDOWN still waiting on: " +
                      eRequestSource.values()[index]);
                // Neither wait loop ever exits. wait() releases the monitor so other sources can
                // still report, and the calling thread stays parked until the process is stopped.
                while (true) {
                    try {
                        Shutdown.class.wait();
                    }
                    catch (InterruptedException e) {
                        Log.e(TAG, "SHUTDOWN thread interrupted, waiting again: " + source.name());
                        // Intentionally ignore and continue waiting
                    }
                }
            }
            else {
                // The last outstanding source to report triggers the callback from its own thread.
                if (!sCallbackDone) {
                    sCallbackDone = true;
                    mCallback.onShutdownRequirementsComplete();
                }

                while (true) {
                    try {
                        Shutdown.class.wait();
                    }
                    catch (InterruptedException e) {
                        // Intentionally ignore and continue waiting
                        Log.e(TAG, "SHUTDOWN thread interrupted, waiting again: " + source.name());
                    }
                }
            }
        }
        return sShutdownRequested;
    }

    // If debugging functionality so that the application doesn't close
    // and needs to continue working after the callback has been notified,
    // should set this to true.
    private static boolean sOverrideShutdownRequest = false;

    public static synchronized void executeShutdown() {
        if (sShutdownRequested) {
            if (sOverrideShutdownRequest) {
                Log.e(TAG, "Ignoring forced shutdown for debugging purposes");
                // Wakes the parked threads, but each wait loop sends them straight back to
                // waiting.
                Shutdown.class.notifyAll();
            }
            else {
                sShutdownRequested = false;
                Log.e(TAG, "SHUTDOWN stopping process.");
                GroceryIQApp.getActivityManager().restartPackage("com.obletix.GroceryIQ");
            }
        }
    }
}
