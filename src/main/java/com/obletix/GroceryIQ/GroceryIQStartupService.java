package com.obletix.GroceryIQ;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.GroceryIQ.utils.GroceryIQDeviceInfo;
import com.obletix.mobile.couponing.GroceryIQCouponingService;
import com.obletix.mobile.couponing.GroceryIQImageLoader;
import com.obletix.mobile.listsharing.GroceryIQListSyncService;
import com.obletix.mobile.networking.GroceryIQNetworkStatusUpdateService;
import com.obletix.mobile.tracking.TrackingNetworkCall;
import com.obletix.mobile.userdata.GroceryIQOffer;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

import java.util.Calendar;
import java.util.Date;

/**
 * All progress lives in static fields, so every instance of this service shares one state machine,
 * and onBind resets that shared state at the start of each run.
 */
public class GroceryIQStartupService extends Service {
    private static final String LOG_TAG = "GiQStartupService";
    /**
     * With DBG false, log() and every DBG-guarded log call do nothing, so the state trace appears
     * only when this is set to true.
     */
    private static final boolean DBG = false;
    /**
     * Broadcast action that skips the login-dependent steps; the receiver registered in onBind
     * turns it into a USER_OVERRIDE event.
     */
    public static final String ACTION_USER_OVERRIDE = "com.obletix.GroceryIQ.USER_OVERRIDE";
    /**
     * Sticky broadcast sent by the featured-programs and initial-offers workers when the stored
     * preference says the location question has not been asked yet.
     */
    public static final String ACTION_PROMPT_LOCATION = "com.obletix.GroceryIQ.PROMPT_LOCATION";
    /**
     * Action the UI receiver waits for; it becomes a USER_RESPONSE event, which resumes offer
     * loading only while the state is OFFERS_WAITING_UI.
     */
    public static final String ACTION_LOCATION_READY = "com.obletix.GroceryIQ.LOCATION_READY";
    /**
     * Handle returned when mCallback is registered with the network status service; -1 means no
     * registration has been recorded, and it is the key used to unregister in onUnbind and in the
     * COMPLETE cleanup.
     */
    private static int mStatusUpdateSvcRegHandle = -1;
    /**
     * Guards transitions of sStartState and sCurrentThread; Java monitors are reentrant, which
     * onUnbind relies on when it calls updateStateMachine while already holding this lock.
     */
    private static final Object sStateLock = new Object();
    /**
     * Each per-step counter allows three rollbacks after a lost connection; once it reaches zero,
     * the next disconnect in that step marks the step complete instead, so the following reconnect
     * moves on to the next step.
     */
    private static int sUserRestrictionRetry = 3;
    private static int sSavingsCardsStoresRetry = 3;
    private static int sSavingsCardsRetry = 3;
    private static int sInvitationsRetry = 3;
    private static int sOffersInitialRetry = 3;
    private static int sOffersResumedRetry = 3;
    private static int sFeaturedProgramsRetry = 3;
    private static int sTrackResumedRetry = 3;
    /**
     * Current backoff delay in milliseconds for DATA_ERROR retries; it is doubled before each
     * retry sleep and set back to the minimum when a step succeeds or is given up.
     */
    private static int sDataErrorRetry = 1000;
    private static final int sDataErrorMinRetry = 1000;
    /**
     * Doubling continues while the delay is below this value, so a step that keeps failing sleeps
     * 2000, 4000, 8000, 16000, 32000 and 64000 ms (six retries, about 126 seconds in all) before
     * the seventh failure gives it up.
     */
    private static final int sDataErrorMaxRetry = 60000;

    /**
     * Most network steps have a working state and a paired *_COMPLETE state; a disconnect during a
     * step rolls back to the previous step's *_COMPLETE state, whose reconnect handler starts the
     * interrupted step again.
     */
    private enum StartState {
        NOT_STARTED,
        USER_RESTRICTIONS,
        USER_RESTRICTIONS_COMPLETE,
        SAVINGS_CARDS_STORES,
        SAVINGS_CARDS_STORES_COMPLETE,
        SAVINGS_CARDS,
        SAVINGS_CARDS_COMPLETE,
        INVITATIONS,
        INVITATIONS_COMPLETE,
        FEATURED_PROGRAMS,
        FEATURED_PROGRAMS_COMPLETE,
        OFFERS_INITIAL,
        /**
         * Parked here after the location prompt, with no worker running, until LOCATION_READY
         * arrives.
         */
        OFFERS_WAITING_UI,
        /**
         * Resume point after a disconnect during OFFERS_RESUMED; a reconnect restarts the resumed
         * offer load directly.
         */
        OFFERS_RESUMED_RESTART,
        OFFERS_RESUMED,
        OFFERS_COMPLETE,
        PRELOAD_IMAGES,
        PRELOAD_IMAGES_COMPLETE,
        GIQ_TRACK,
        COMPLETE
    };

    /**
     * Events fed to updateStateMachine; the isSuccess flag is checked for CONNECTION (up or down),
     * ACTION_COMPLETE, USER_PROMPT and USER_RESPONSE, while EXIT matches no state case and only
     * forces COMPLETE after the switch.
     */
    private enum EventType {
        DATA_ERROR,
        CONNECTION,
        ACTION_COMPLETE,
        USER_PROMPT,
        USER_RESPONSE,
        USER_OVERRIDE,
        EXIT
    };

    /**
     * Current step, read and written under sStateLock by every transition.
     */
    private static StartState sStartState;
    /**
     * Last connection state seen in a CONNECTION event; within this file only the debug log reads
     * it.
     */
    private static boolean sIsConnected;
    /**
     * Thread that last entered a retry backoff sleep, kept so onUnbind can interrupt the sleep.
     */
    private static Thread sStateMachineThread = null;
    /**
     * Worker for the current step, or null when no worker is expected to report; a retry compares
     * against it after sleeping to see whether another event replaced it.
     */
    private static Thread sCurrentThread = null;

    /**
     * Registered in onBind and cleared either by the receiver itself after the first override or
     * by onUnbind.
     */
    private UserOverrideBroadcastReceiver mOverrideReceiver;
    /**
     * Binder handed to in-process clients; it gives them this service instance directly.
     */
    private final IBinder mLocalBinder = new LocalBinder();
    /**
     * Records whether bindService succeeded, so onUnbind only unbinds a connection that exists.
     */
    private boolean mNetworkStatusUpdateServiceConnectionBound = false;
    private GroceryIQNetworkStatusUpdateService mNetworkStatusUpdateService = null;
    private ServiceConnection mNetworkStatusUpdateServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // Binding completes asynchronously, so connection changes only reach the state
                    // machine after this runs; until then only the initial check in onBind can
                    // move it out of NOT_STARTED.
                    mNetworkStatusUpdateService = ((GroceryIQNetworkStatusUpdateService.LocalBinder)service).getService();
                    try {
                        // The handle is stored in the static field that onUnbind and the COMPLETE
                        // cleanup use to unregister.
                        mStatusUpdateSvcRegHandle = mNetworkStatusUpdateService.registerNetworkStatusUpdateCallback(mCallback, 0, true);
                    } catch (RemoteException e) {
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only the service reference is dropped here; the stored registration handle
                    // keeps its value.
                    mNetworkStatusUpdateService = null;
                }
            };
    /**
     * Sticky "coupons loading" broadcast, sent when the first step starts from NOT_STARTED and
     * removed in the COMPLETE cleanup.
     */
    private Intent mCouponsIntent = new Intent("com.obletix.GroceryIQ.couponing.LOADING_COUPONS");
    /**
     * Sticky "loyalty cards incomplete" broadcast, sent when the first step starts and removed in
     * the COMPLETE cleanup.
     */
    private Intent mLoyaltyCardsIncompleteIntent = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_incomplete");
    /**
     * Sticky "loyalty cards loaded" broadcast: removed when a run starts, sent by
     * SavingsCardsThread on success, and left in place by the COMPLETE cleanup.
     */
    private Intent mLoyaltyCardsLoadedIntent = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_loaded");
    // network status callback, feeds connection changes into the state machine
    private GroceryIQNetworkStatusUpdateService.Callback mCallback = new GroceryIQNetworkStatusUpdateService.Callback() {
        public void onStatusChanged(boolean connectionState, int connectionQuality, long sequence, int callbackHandle) {
            updateStateMachine(EventType.CONNECTION, connectionState);
        }
    };
    /**
     * Created lazily by the featured-programs or initial-offers worker when the location question
     * is unanswered; null means no receiver is registered.
     */
    private UIBroadcastReceiver mUIReceiver = null;

    /**
     * Left empty because all setup happens in onBind.
     */
    @Override
    public void onCreate() {

    }

    /**
     * Handles only the first override: it feeds the event in, then unregisters itself.
     */
    private final class UserOverrideBroadcastReceiver extends BroadcastReceiver {
        public void onReceive (Context context, Intent intent) {
            if (intent != null && intent.getAction() != null &&
                    intent.getAction().equals(ACTION_USER_OVERRIDE)) {
                updateStateMachine(EventType.USER_OVERRIDE, true);
                // The event is processed before unregistering, and clearing the field afterwards
                // keeps onUnbind from unregistering the same receiver twice.
                GroceryIQStartupService.this.unregisterReceiver(mOverrideReceiver);
                mOverrideReceiver = null;
            }
        }
    }

    /**
     * Registered on the application object by the workers, so it is unregistered through the
     * application as well.
     */
    private final class UIBroadcastReceiver extends BroadcastReceiver {
        public void onReceive (Context context, Intent intent) {
            if (intent != null && intent.getAction() != null &&
                    intent.getAction().equals(ACTION_LOCATION_READY)) {
                updateStateMachine(EventType.USER_RESPONSE, true);
                // The null check skips unregistering when onUnbind or an earlier delivery has
                // already cleared the field.
                if (null != mUIReceiver) {
                    ((GroceryIQApp) getApplication()).unregisterReceiver(mUIReceiver);
                    mUIReceiver = null;
                }
            }
        }
    }

    /**
     * In-process clients call getService on the returned binder to reach this service directly.
     */
    public class LocalBinder extends Binder {
        public GroceryIQStartupService getService() {
            return GroceryIQStartupService.this;
        }
    }

    /**
     * Left empty: starting the service with startService alone runs no steps, because the machine
     * only begins in onBind.
     */
    @Override
    public void onStart(Intent intent, int startId) {

    }

    /**
     * Each bind restarts the whole run: the state, backoff delay and rollback counters are reset
     * before the network service is bound and the override receiver registered.
     */
    @Override
    public IBinder onBind(Intent intent) {

        // initialize state variables.
        sDataErrorRetry = sDataErrorMinRetry;
        sStartState = StartState.NOT_STARTED;
        // The device is assumed connected until the network callback reports otherwise.
        sIsConnected = true;
        sUserRestrictionRetry = 3;
        sSavingsCardsStoresRetry = 3;
        sSavingsCardsRetry = 3;
        sInvitationsRetry = 3;
        sOffersInitialRetry = 3;
        sOffersResumedRetry = 3;
        sFeaturedProgramsRetry = 3;

        // cause binding to another service
        mNetworkStatusUpdateServiceConnectionBound = bindService(new Intent(this, GroceryIQNetworkStatusUpdateService.class),
                mNetworkStatusUpdateServiceConnection, BIND_AUTO_CREATE);

        // The override receiver is registered before the initial CONNECTION event so an override
        // can already be handled from NOT_STARTED.
        mOverrideReceiver = new UserOverrideBroadcastReceiver();
        registerReceiver(mOverrideReceiver,
                new IntentFilter(ACTION_USER_OVERRIDE));

        // switch to active network state.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With an active network the CONNECTION event starts the first step at once; with none the
        // state stays NOT_STARTED until the network callback reports a connection.
        if (cm.getActiveNetworkInfo() != null) {
            updateStateMachine(EventType.CONNECTION, true);
        }

        log("binding service implementation");
        // By the time the binder is returned, the first step may already be running on its worker
        // thread.
        return mLocalBinder;
    }

    /**
     * Called from updateStateMachine with sStateLock held, either when image preloading completes
     * or when a reconnect arrives in PRELOAD_IMAGES_COMPLETE.
     */
    private void postUATData() {
        log("updateStateMachine: start UAT post thread - Interval = " + TrackingNetworkCall.UAT_POST_INTERVAL);
        // The state becomes GIQ_TRACK before the interval check, and moves straight on to
        // COMPLETE below when no post is due.
        sStartState = StartState.GIQ_TRACK;
        final GroceryIQPreferences prefs = GroceryIQApp.getPreferences();
        // Stored in milliseconds from System.currentTimeMillis by the tracking listener below.
        long lastUploadTime = (Long)prefs.getPreference(GroceryIQPreferences.ePreferenceId.UAT_POST_TIME);
        long timeNow = System.currentTimeMillis();

        Date now = new Date(timeNow);
        Date last = new Date(lastUploadTime);

        log("Time Now = " + now.toLocaleString() + " UAT was last uploaded " + last.toLocaleString() + " Interval = " + TrackingNetworkCall.UAT_POST_INTERVAL);

        // Compares whole seconds, adding the interval to the last upload's seconds, so the
        // interval is in seconds; for example, with a last upload at 5000 s and an interval of
        // 3600, a call at 8000 s is skipped (8000 < 8600) and a call at 8600 s posts.
        if (timeNow/1000 < (lastUploadTime/1000 + TrackingNetworkCall.UAT_POST_INTERVAL)) {
            // Last upload was not long enough ago to upload again
            log("No need to post UAT");
            // This runs inside updateStateMachine while sStateLock is held, so the state moves
            // to COMPLETE here and the calling updateStateMachine runs the cleanup once.
            sCurrentThread = null;
            sStartState = StartState.COMPLETE;
        } else {
            log("Post UAT - has been " + (timeNow/1000 -
            lastUploadTime/1000 + TrackingNetworkCall.UAT_POST_INTERVAL) +
            " secs since last post");
            // A new post starts with the minimum backoff delay.
            sDataErrorRetry = sDataErrorMinRetry;
            // The tracking call is a Thread, so it is stored as sCurrentThread, where onUnbind can
            // interrupt it, and started like the other workers.
            TrackingNetworkCall trackThread = new TrackingNetworkCall(
                    getApplicationContext());
            final boolean canUseLocation = (Boolean) GroceryIQApp
                    .getPreferences()
                    .getPreference(
                            GroceryIQPreferences.ePreferenceId.USE_DEVICE_LOCATION);
            final String zipCode = (String) GroceryIQApp
                    .getPreferences()
                    .getPreference(
                            GroceryIQPreferences.ePreferenceId.ZIP_LOCATION);
            // Both the location permission preference and the zip code are handed to the call,
            // which decides between them itself.
            trackThread.setCanUseLocation(canUseLocation);
            trackThread.setZipCode(zipCode);
            trackThread.setTrackingCompleteListener(new TrackingNetworkCall.TrackCompleteListener() {
                @Override
                public void onTrackCallComplete(int status) {
                    // Status 2 becomes DATA_ERROR, which GIQ_TRACK has no case for, so the state
                    // stays GIQ_TRACK until a disconnect or EXIT; status 1 becomes
                    // ACTION_COMPLETE, which moves GIQ_TRACK to COMPLETE and runs the cleanup;
                    // other values are ignored.
                    switch (status) {
                        case 2:
                            updateStateMachine(EventType.DATA_ERROR, true);
                            break;
                        case 1:
                            updateStateMachine(EventType.ACTION_COMPLETE, true);
                            // The post time is saved only on success and after the event is
                            // processed, so the next interval check counts from this successful
                            // post and failures never push it forward.
                            prefs.setPreference(GroceryIQPreferences.ePreferenceId.UAT_POST_TIME, System.currentTimeMillis());
                            break;
                        default:
                            break;
                    }
                }
            });
            // sCurrentThread is assigned before start so the worker is already recorded when it
            // reports back.
            sCurrentThread = trackThread;
            sCurrentThread.start();
        }
    }

    /**
     * Unbinding interrupts both the worker that last began a backoff sleep in updateStateMachine
     * and the current worker. It then forces COMPLETE.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Interrupting a backoff sleep makes updateStateMachine return from its catch without
        // restarting the retried step; isAlive limits this to a thread that is still running.
        if (null != sStateMachineThread && sStateMachineThread.isAlive()) {
            sStateMachineThread.interrupt();
        }
        // Holding the lock while interrupting the worker and sending EXIT keeps a worker's report
        // from changing the state between those two actions.
        synchronized (sStateLock) {
            if (null != sCurrentThread) {
                // Among the workers in this file, only PreloadImagesThread checks the interrupt
                // flag in its own loop.
                sCurrentThread.interrupt();
            }
            // EXIT falls through the switch, forces COMPLETE and runs the cleanup in
            // updateStateMachine, including stopSelf.
            updateStateMachine(EventType.EXIT, true);
        }
        // Receivers still registered at this point are removed so they cannot feed events into a
        // finished run.
        if (null != mOverrideReceiver) {
            unregisterReceiver(mOverrideReceiver);
            mOverrideReceiver = null;
        }
        if (null != mUIReceiver) {
            ((GroceryIQApp) getApplication()).unregisterReceiver(mUIReceiver);
            mUIReceiver = null;
        }
        // The handle shows a callback was registered; only then is it removed here and stopSelf
        // called.
        if (mStatusUpdateSvcRegHandle != -1) {
            try {
                mNetworkStatusUpdateService.unregisterNetworkStatusUpdateCallback(mStatusUpdateSvcRegHandle);
            } catch (RemoteException e) {
            }
            stopSelf();
        }
        // The binding from onBind is released only when bindService had succeeded.
        if (mNetworkStatusUpdateServiceConnectionBound) {
            unbindService(mNetworkStatusUpdateServiceConnection);
            mNetworkStatusUpdateServiceConnectionBound = false;
        }
        // Returning false asks the system not to call onRebind when clients bind again.
        return false;
    }

    /**
     * Runs one transition under sStateLock: the switch on the current state reacts only to the
     * events listed for that state and ignores all others, usually starting the next worker and
     * storing it in sCurrentThread. Callers are the workers, the broadcast receivers, the network
     * callback, the tracking listener and onUnbind. After releasing the lock it may sleep and
     * restart a retried step, and whenever the state ends up COMPLETE it tears the service down.
     */
    private void updateStateMachine(EventType connectionEvent, boolean isSuccess) {
        if (DBG)
            log("updating state machine: [" + sStartState.toString() + (sIsConnected ? ", true] with " : ", false] with ")
                    + connectionEvent.toString() + (isSuccess ? " true]" : " false]"));

        // retry is set only by DATA_ERROR branches that chose to retry; retryThread remembers the
        // unstarted thread created for that retry.
        boolean retry = false;
        Thread retryThread = null;
        synchronized (sStateLock) {
            if (DBG)
                log("updateStateMachine: current state is " + sStartState.toString());
            switch (sStartState) {
                // From the start an override jumps straight to featured programs; a connection
                // starts user restrictions when stored login data is valid, otherwise invitations,
                // which skips restrictions and both loyalty card steps.
                case NOT_STARTED:
                    if (connectionEvent == EventType.USER_OVERRIDE) {
                        if (DBG)
                            log("updateStateMachine: user overrideing login.  start featured programs thread.");
                        sStartState = StartState.FEATURED_PROGRAMS;
                        // Broadcast order for a new run: clear a stale "loaded" sticky, mark cards
                        // incomplete, start the worker, then announce that coupons are loading.
                        getApplication()
                                .removeStickyBroadcast(mLoyaltyCardsLoadedIntent);
                        getApplication()
                                .sendStickyBroadcast(mLoyaltyCardsIncompleteIntent);
                        sCurrentThread = new FeaturedProgramsThread();
                        sCurrentThread.start();
                        getApplication()
                                .sendStickyBroadcast(mCouponsIntent);
                    } else if (connectionEvent == EventType.CONNECTION && isSuccess) {
                        if (GroceryIQApp.getKeyStore().isLoginDataValid()) {
                            if (DBG)
                                log("updateStateMachine: auto-login ENABLED, start login thread.");
                            sStartState = StartState.USER_RESTRICTIONS;
                            getApplication()
                                    .removeStickyBroadcast(mLoyaltyCardsLoadedIntent);
                            getApplication()
                                    .sendStickyBroadcast(mLoyaltyCardsIncompleteIntent);
                            sCurrentThread = new UserRestrictionThread();
                            sCurrentThread.start();
                            getApplication()
                                    .sendStickyBroadcast(mCouponsIntent);
                        } else {
                            if (DBG)
                                log("updateStateMachine: auto-login DISABLED, start pending invitations thread.");
                            sStartState = StartState.INVITATIONS;
                            getApplication()
                                    .removeStickyBroadcast(mLoyaltyCardsLoadedIntent);
                            getApplication()
                                    .sendStickyBroadcast(mLoyaltyCardsIncompleteIntent);
                            sCurrentThread = new PendingInvitationsThread();
                            sCurrentThread.start();
                            getApplication()
                                    .sendStickyBroadcast(mCouponsIntent);
                        }
                    }
                    break;
                // Pattern shared by the working states: ACTION_COMPLETE starts the next step with
                // a fresh delay; DATA_ERROR retries the same step with a doubled delay or, past
                // the ceiling, gives the step up and starts the next one; a lost connection rolls
                // back or, with no rollbacks left, marks the step complete.
                case USER_RESTRICTIONS:
                    if (connectionEvent == EventType.USER_OVERRIDE) {
                        if (DBG)
                            log("updateStateMachine: user overrideing login.  start featured programs thread.");
                        sStartState = StartState.FEATURED_PROGRAMS;
                        sCurrentThread = new FeaturedProgramsThread();
                        sCurrentThread.start();
                    } else if (connectionEvent == EventType.ACTION_COMPLETE
                            && isSuccess) {
                        if (DBG)
                            log("updateStateMachine: start savings cards stores thread.");
                        sStartState = StartState.SAVINGS_CARDS_STORES;
                        sDataErrorRetry = sDataErrorMinRetry;
                        sCurrentThread = new SavingsCardsStoresThread();
                        sCurrentThread.start();
                    } else if (connectionEvent == EventType.DATA_ERROR) {
                        if (DBG)
                            log("updateStateMachine: user restrictions data failed, restarting");
                        // Example: the first failure doubles 1000 to 2000 and schedules a retry
                        // after 2000 ms; the seventh failure finds 64000, which is not below
                        // 60000, and gives up.
                        if (sDataErrorRetry < sDataErrorMaxRetry) {
                            sDataErrorRetry *= 2;
                            // The retry thread is created here but only started after the sleep,
                            // outside the lock.
                            sCurrentThread = new UserRestrictionThread();
                            retry = true;
                        } else {
                            if (DBG)
                                log("updateStateMachine: user restrictions failed, giving up.");
                            // Giving up skips the step: the next one starts at once with the
                            // minimum delay.
                            sStartState = StartState.SAVINGS_CARDS_STORES;
                            sDataErrorRetry = sDataErrorMinRetry;
                            sCurrentThread = new SavingsCardsStoresThread();
                            sCurrentThread.start();
                        }
                    } else if (connectionEvent == EventType.CONNECTION
                            && !isSuccess) {
                        // The running worker is dropped, not interrupted; its later report arrives
                        // in a rollback or *_COMPLETE state, and those states ignore
                        // ACTION_COMPLETE and DATA_ERROR.
                        sCurrentThread = null;
                        if (sUserRestrictionRetry > 0) {
                            if (DBG)
                                log("updateStateMachine: user restrictions failed, reverting state. Retrys left: "
                                        + sUserRestrictionRetry);
                            // roll back to starting point
                            sStartState = StartState.NOT_STARTED;
                            // Starting from 3, three disconnects during this step each send it
                            // back to NOT_STARTED; the fourth finds 0 and marks the step complete
                            // instead.
                            sUserRestrictionRetry--;
                        } else {
                            if (DBG)
                                log("updateStateMachine: user restrictions failed, giving up.");
                            // With no rollbacks left, the next reconnect skips restrictions and
                            // starts loading loyalty card stores.
                            sStartState = StartState.USER_RESTRICTIONS_COMPLETE;
                        }
                    }
                    break;
                // Each *_COMPLETE state reacts only to a connection coming back, and then starts
                // the step after the one it names.
                case USER_RESTRICTIONS_COMPLETE:
                    if (connectionEvent == EventType.CONNECTION && isSuccess) {
                        if (DBG)
                            log("updateStateMachine: start savings cards stores thread.");
                        sStartState = StartState.SAVINGS_CARDS_STORES;
                        sDataErrorRetry = sDataErrorMinRetry;
                        sCurrentThread = new SavingsCardsStoresThread();
                        sCurrentThread.start();
                    }
                    break;
                case SAVINGS_CARDS_STORES:
                    if (connectionEvent == EventType.USER_OVERRIDE) {
                        if (DBG)
                            log("updateStateMachine: user overrideing login.  start featured programs thread.");
                        sStartState = StartState.FEATURED_PROGRAMS;
                        sCurrentThread = new FeaturedProgramsThread();
                        sCurrentThread.start();
                    } else if (connectionEvent == EventType.ACTION_COMPLETE
                            && isSuccess) {
                        if (DBG)
                            log("updateStateMachine: start savings card thread.");
                        sStartState = StartState.SAVINGS_CARDS;
                        sDataErrorRetry = sDataErrorMinRetry;
                        sCurrentThread = new SavingsCardsThread();
                        sCurrentThread.start();
                    } else if (connectionEvent == EventType.DATA_ERROR) {
                        if (DBG)
                            log("updateStateMachine: savings cards stores data failed, restarting");
                        if (sDataErrorRetry < sDataErrorMaxRetry) {
                            sDataErrorRetry *= 2;
                            sCurrentThread = new SavingsCardsStoresThread();
                            retry = true;
                        } else {
                            // Giving up on stores moves straight on to loading the loyalty cards
                            // themselves.
                            sStartState = StartState.SAVINGS_CARDS;
                            sDataErrorRetry = sDataErrorMinRetry;
                            sCurrentThread = new SavingsCardsThread();
                            sCurrentThread.start();
                        }
                    } else if (connectionEvent == EventType.CONNECTION
                            && !isSuccess) {
                        sCurrentThread = null;
                        if (sSavingsCardsStoresRetry > 0) {
                            if (DBG)
                                log("updateStateMachine: savings cards stores failed, reverting state. Retrys left: "
                                        + sSavingsCardsStoresRetry);
                            // Rolling back to USER_RESTRICTIONS_COMPLETE means the next reconnect
                            // restarts store loading rather than user restrictions.
                            sStartState = StartState.USER_RESTRICTIONS_COMPLETE;
                            sSavingsCardsStoresRetry--;
                        } else {
                            if (DBG)
                                log("updateStateMachine: savings cards stores failed, giving up.");
                            sStartState = StartState.SAVINGS_CARDS_STORES_COMPLETE;
                        }
                    }
                    break;
                case SAVINGS_CARDS_STORES_COMPLETE:
                    if (connectionEvent == EventType.CONNECTION && isSuccess) {
                        if (DBG)
                            log("updateStateMachine: start savings cards thread.");
                        sStartState = StartState.SAVINGS_CARDS;
                        sDataErrorRetry = sDataErrorMinRetry;
                        sCurrentThread = new SavingsCardsThread();
                        sCurrentThread.start();
                    }
                    break;
                case SAVINGS_CARDS:
                    if (connectionEvent == EventType.USER_OVERRIDE) {
                        if (DBG)
                            log("updateStateMachine: user overrideing login.  start featured programs thread.");
                        sStartState = StartState.FEATURED_PROGRAMS;
                        sCurrentThread = new FeaturedProgramsThread();
                        sCurrentThread.start();
                    } else if (connectionEvent == EventType.ACTION_COMPLETE
                            && isSuccess) {
                        if (DBG)
                            log("updateStateMachine: start pending invitations thread.");
                        sStartState = StartState.INVITATIONS;
                        sDataErrorRetry = sDataErrorMinRetry;
                        sCurrentThread = new PendingInvitationsThread();
                        sCurrentThread.start();
                    } else if (connectionEvent == EventType.DATA_ERROR) {
                        if (DBG)
                            log("updateStateMachine: savings cards data failed, restarting");
                        if (sDataErrorRetry < sDataErrorMaxRetry) {
                            sDataErrorRetry *= 2;
                            sCurrentThread = new SavingsCardsThread();
                            retry = true;
                        } else {
                            sStartState = StartState.INVITATIONS;
                            sDataErrorRetry = sDataErrorMinRetry;
                            sCurrentThread = new PendingInvitationsThread();
                            sCurrentThread.start();
                        }
                    } else if (connectionEvent == EventType.CONNECTION
                            && !isSuccess) {
                        sCurrentThread = null;
                        if (sSavingsCardsRetry > 0) {
                            if (DBG)
                                log("updateStateMachine: savings cards failed, reverting state. Retrys left: "
                                        + sSavingsCardsRetry);
                            // Rolling back to SAVINGS_CARDS_STORES_COMPLETE means the next
                            // reconnect restarts card loading.
                            sStartState = StartState.SAVINGS_CARDS_STORES_COMPLETE;
                            sSavingsCardsRetry--;
                        } else {
                            if (DBG)
                                log("updateStateMachine: savings cards failed, giving up.");
                            sStartState = StartState.SAVINGS_CARDS_COMPLETE;
                        }
                    }
                    break;
                case SAVINGS_CARDS_COMPLETE:
                    if (connectionEvent == EventType.CONNECTION && isSuccess) {
                        if (DBG)
                            log("updateStateMachine: start pending invitations thread.");
                        sStartState = StartState.INVITATIONS;
                        sDataErrorRetry = sDataErrorMinRetry;
                        sCurrentThread = new PendingInvitationsThread();
                        sCurrentThread.start();
                    }
                    break;
                // No USER_OVERRIDE case exists from INVITATIONS onward, so an override arriving at
                // this point or later changes nothing.
                case INVITATIONS:
                    if (connectionEvent == EventType.ACTION_COMPLETE
                            && isSuccess) {
                        if (DBG)
                            log("updateStateMachine: start featured programs thread.");
                        sStartState = StartState.FEATURED_PROGRAMS;
                        sDataErrorRetry = sDataErrorMinRetry;
                        sCurrentThread = new FeaturedProgramsThread();
                        sCurrentThread.start();
                    } else if (connectionEvent == EventType.DATA_ERROR) {
                        if (DBG)
                            log("updateStateMachine: pending invitations data failed, restarting");
                        if (sDataErrorRetry < sDataErrorMaxRetry) {
                            sDataErrorRetry *= 2;
                            sCurrentThread = new PendingInvitationsThread();
                            retry = true;
                        } else {
                            sStartState = StartState.FEATURED_PROGRAMS;
                            sDataErrorRetry = sDataErrorMinRetry;
                            sCurrentThread = new FeaturedProgramsThread();
                            sCurrentThread.start();
                        }
                    } else if (connectionEvent == EventType.CONNECTION
                            && !isSuccess) {
                        sCurrentThread = null;
                        if (sInvitationsRetry > 0) {
                            if (DBG)
                                log("updateStateMachine: invitations failed, reverting state. Retrys left: "
                                        + sInvitationsRetry);
                            // Rolling back to SAVINGS_CARDS_COMPLETE means the next reconnect
                            // restarts the invitations request.
                            sStartState = StartState.SAVINGS_CARDS_COMPLETE;
                            sInvitationsRetry--;
                        } else {
                            if (DBG)
                                log("updateStateMachine: invitations failed, giving up.");
                            sStartState = StartState.INVITATIONS_COMPLETE;
                        }
                    }
                    break;
                case INVITATIONS_COMPLETE:
                    if (connectionEvent == EventType.CONNECTION && isSuccess) {
                        if (DBG)
                            log("updateStateMachine: start featured programs thread.");
                        sStartState = StartState.FEATURED_PROGRAMS;
                        sDataErrorRetry = sDataErrorMinRetry;
                        sCurrentThread = new FeaturedProgramsThread();
                        sCurrentThread.start();
                    }
                    break;
                case FEATURED_PROGRAMS:
                    if (connectionEvent == EventType.ACTION_COMPLETE
                            && isSuccess) {
                        if (DBG)
                            log("updateStateMachine: start offers thread.");
                        sStartState = StartState.OFFERS_INITIAL;
                        sCurrentThread = new OffersInitialThread();
                        sCurrentThread.start();
                    } else if (connectionEvent == EventType.DATA_ERROR) {
                        if (DBG)
                            log("updateStateMachine: featured programs data failed, restarting");
                        if (sDataErrorRetry < sDataErrorMaxRetry) {
                            sDataErrorRetry *= 2;
                            sCurrentThread = new FeaturedProgramsThread();
                            retry = true;
                        } else {
                            sStartState = StartState.OFFERS_INITIAL;
                            sDataErrorRetry = sDataErrorMinRetry;
                            sCurrentThread = new OffersInitialThread();
                            sCurrentThread.start();
                        }
                    } else if (connectionEvent == EventType.CONNECTION
                            && !isSuccess) {
                        sCurrentThread = null;
                        if (sFeaturedProgramsRetry > 0) {
                            if (DBG)
                                log("updateStateMachine: featured programs failed, reverting state. Retrys left: "
                                        + sFeaturedProgramsRetry);
                            // Rolling back to INVITATIONS_COMPLETE means the next reconnect
                            // restarts featured programs.
                            sStartState = StartState.INVITATIONS_COMPLETE;
                            sFeaturedProgramsRetry--;
                        } else {
                            if (DBG)
                                log("updateStateMachine: featured programs failed, giving up.");
                            sStartState = StartState.FEATURED_PROGRAMS_COMPLETE;
                        }
                    }
                    break;
                case FEATURED_PROGRAMS_COMPLETE:
                    if (connectionEvent == EventType.CONNECTION && isSuccess) {
                        if (DBG)
                            log("updateStateMachine: start offers thread.");
                        sStartState = StartState.OFFERS_INITIAL;
                        sDataErrorRetry = sDataErrorMinRetry;
                        sCurrentThread = new OffersInitialThread();
                        sCurrentThread.start();
                    }
                    break;
                // Besides the usual events, this state handles USER_PROMPT, which the
                // initial-offers worker sends instead of loading coupons when the location
                // question is unanswered.
                case OFFERS_INITIAL:
                    if (connectionEvent == EventType.ACTION_COMPLETE
                            && isSuccess) {
                        if (DBG)
                            log("updateStateMachine: start preload images thread.");
                        sStartState = StartState.PRELOAD_IMAGES;
                        sDataErrorRetry = sDataErrorMinRetry;
                        sCurrentThread = new PreloadImagesThread();
                        sCurrentThread.start();
                    } else if (connectionEvent == EventType.DATA_ERROR) {
                        if (DBG)
                            log("updateStateMachine: offers initial failed, restarting");
                        if (sDataErrorRetry < sDataErrorMaxRetry) {
                            sDataErrorRetry *= 2;
                            sCurrentThread = new OffersInitialThread();
                            retry = true;
                        } else {
                            sStartState = StartState.PRELOAD_IMAGES;
                            sDataErrorRetry = sDataErrorMinRetry;
                            sCurrentThread = new PreloadImagesThread();
                            sCurrentThread.start();
                        }
                    } else if (connectionEvent == EventType.USER_PROMPT
                            && isSuccess) {
                        if (DBG)
                            log("updateStateMachine: broadcast intent to present UI.");
                        // No worker is expected to report while waiting for the user, so
                        // sCurrentThread is cleared.
                        sStartState = StartState.OFFERS_WAITING_UI;
                        sCurrentThread = null;
                    } else if (connectionEvent == EventType.CONNECTION
                            && !isSuccess) {
                        sCurrentThread = null;
                        if (sOffersInitialRetry > 0) {
                            if (DBG)
                                log("updateStateMachine: offers failed, reverting state. Retrys left: "
                                        + sOffersInitialRetry);
                            // Rolling back to FEATURED_PROGRAMS_COMPLETE means the next reconnect
                            // reruns the whole initial offers step, including its coupon removal.
                            sStartState = StartState.FEATURED_PROGRAMS_COMPLETE;
                            sOffersInitialRetry--;
                        } else {
                            if (DBG)
                                log("updateStateMachine: offers failed, giving up.");
                            sStartState = StartState.OFFERS_COMPLETE;
                        }
                    }
                    break;
                // Only LOCATION_READY leaves this state; connection changes and other events are
                // ignored while waiting.
                case OFFERS_WAITING_UI:
                    if (connectionEvent == EventType.USER_RESPONSE && isSuccess) {
                        if (DBG)
                            log("updateStateMachine: finish offers thread.");
                        sStartState = StartState.OFFERS_RESUMED;
                        sCurrentThread = new OffersResumedThread();
                        sCurrentThread.start();
                    }
                    break;
                // The resume point restarts OffersResumedThread directly, so the coupon removal
                // and location check of OffersInitialThread are not repeated.
                case OFFERS_RESUMED_RESTART:
                    if (connectionEvent == EventType.CONNECTION && isSuccess) {
                        if (DBG)
                            log("updateStateMachine: finish offers thread.");
                        sDataErrorRetry = sDataErrorMinRetry;
                        sStartState = StartState.OFFERS_RESUMED;
                        sCurrentThread = new OffersResumedThread();
                        sCurrentThread.start();
                    }
                    break;
                case OFFERS_RESUMED:
                    if (connectionEvent == EventType.ACTION_COMPLETE
                            && isSuccess) {
                        if (DBG)
                            log("updateStateMachine: start preload images thread.");
                        sStartState = StartState.PRELOAD_IMAGES;
                        sDataErrorRetry = sDataErrorMinRetry;
                        sCurrentThread = new PreloadImagesThread();
                        sCurrentThread.start();
                    } else if (connectionEvent == EventType.DATA_ERROR) {
                        if (DBG)
                            log("updateStateMachine: offers final failed, restarting");
                        if (sDataErrorRetry < sDataErrorMaxRetry) {
                            sDataErrorRetry *= 2;
                            sCurrentThread = new OffersResumedThread();
                            retry = true;
                        } else {
                            sStartState = StartState.PRELOAD_IMAGES;
                            sDataErrorRetry = sDataErrorMinRetry;
                            sCurrentThread = new PreloadImagesThread();
                            sCurrentThread.start();
                        }
                    } else if (connectionEvent == EventType.CONNECTION
                            && !isSuccess) {
                        sCurrentThread = null;
                        if (sOffersResumedRetry > 0) {
                            if (DBG)
                                log("updateStateMachine: finish offers failed, reverting state. Retrys left: "
                                        + sOffersResumedRetry);
                            // Rolling back to OFFERS_RESUMED_RESTART keeps a reconnect on the
                            // resumed path instead of the initial offers step.
                            sStartState = StartState.OFFERS_RESUMED_RESTART;
                            sOffersResumedRetry--;
                        } else {
                            if (DBG)
                                log("updateStateMachine: finish offers failed, giving up.");
                            sStartState = StartState.OFFERS_COMPLETE;
                        }
                    }
                    break;
                case OFFERS_COMPLETE:
                    if (connectionEvent == EventType.CONNECTION && isSuccess) {
                        if (DBG)
                            log("updateStateMachine: start preload images thread.");
                        sStartState = StartState.PRELOAD_IMAGES;
                        sDataErrorRetry = sDataErrorMinRetry;
                        sCurrentThread = new PreloadImagesThread();
                        sCurrentThread.start();
                    }
                    break;
                // Success hands over to postUATData, which leaves the state at GIQ_TRACK or
                // COMPLETE; PreloadImagesThread never reports DATA_ERROR, so there is no retry
                // branch here.
                case PRELOAD_IMAGES:
                    if (connectionEvent == EventType.ACTION_COMPLETE
                            && isSuccess) {
                        postUATData();
                    } else if (connectionEvent == EventType.CONNECTION
                            && !isSuccess) {
                        sCurrentThread = null;
                        if (sOffersResumedRetry > 0) {
                            if (DBG)
                                log("updateStateMachine: preload images failed, reverting state. Retrys left: "
                                        + sOffersResumedRetry);
                            sStartState = StartState.OFFERS_COMPLETE;
                            sOffersResumedRetry--;
                        } else {
                            if (DBG)
                                log("updateStateMachine: preload images failed, giving up.");
                            sStartState = StartState.PRELOAD_IMAGES_COMPLETE;
                        }
                    }
                    break;
                // After preloading was given up, a reconnect goes straight to the tracking post.
                case PRELOAD_IMAGES_COMPLETE:
                    if (connectionEvent == EventType.CONNECTION && isSuccess) {
                        postUATData();
                    }
                    break;
                // Reached only through postUATData; success ends the run, and a disconnect sends
                // it back so the next reconnect calls postUATData again and rechecks the interval.
                case GIQ_TRACK:
                    if (connectionEvent == EventType.ACTION_COMPLETE
                            && isSuccess) {
                        if (DBG)
                            log("updateStateMachine: state machine done.");
                        sDataErrorRetry = sDataErrorMinRetry;
                        sCurrentThread = null;
                        sStartState = StartState.COMPLETE;
                    } else if (connectionEvent == EventType.CONNECTION
                            && !isSuccess) {
                        sCurrentThread = null;
                        if (sTrackResumedRetry > 0) {
                            if (DBG)
                                log("updateStateMachine: giq trk failed, reverting state. Retrys left: "
                                        + sTrackResumedRetry);
                            sStartState = StartState.PRELOAD_IMAGES_COMPLETE;
                            sTrackResumedRetry--;
                        } else {
                            if (DBG)
                                log("updateStateMachine: giq trk failed, giving up.");
                            sStartState = StartState.COMPLETE;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Connection state is recorded after the switch so the debug log at the top shows the
            // value from before this event.
            if (connectionEvent == EventType.CONNECTION) {
                sIsConnected = isSuccess;
            }
            // Recording the current thread lets onUnbind interrupt the backoff sleep below.
            if (retry) {
                retryThread = sCurrentThread;
                sStateMachineThread = Thread.currentThread();
            }
        }
        // back off outside the lock, then restart the failed step
        if (connectionEvent == EventType.DATA_ERROR && retry) {
            try {
                Thread.sleep(sDataErrorRetry);
            } catch (InterruptedException e) {
                // An interrupt returns at once, which skips both the restart and the COMPLETE
                // cleanup for this call.
                return;
            }
            synchronized (sStateLock) {
                // sCurrentThread was assigned under the earlier lock. Starting it here, after the
                // sleep, begins the retry of the same step unless another event replaced it.
                if (sCurrentThread == retryThread && sStartState != StartState.COMPLETE) {
                    sCurrentThread.start();
                }
            }
        }
        // EXIT sets COMPLETE here; onUnbind calls with sStateLock held, so this write is still
        // under the lock.
        if (connectionEvent == EventType.EXIT) {
            sStartState = StartState.COMPLETE;
        }
        // The cleanup runs on every call that ends with the state COMPLETE, including events that
        // arrive after the run has finished.
        if (sStartState == StartState.COMPLETE) {
            try {
                // The general catch also covers mNetworkStatusUpdateService still being null
                // because the network service has not connected or has disconnected.
                mNetworkStatusUpdateService.unregisterNetworkStatusUpdateCallback(mStatusUpdateSvcRegHandle);
            } catch (RemoteException e) {
            } catch (Exception e) {
                log("unregisterNetworkStatusUpdateCallback failed with exception: " + e.getMessage());
            }
            // Only the "incomplete" and "coupons loading" stickies are removed; the "loaded" and
            // store-list stickies stay for later receivers.
            getApplication()
                    .removeStickyBroadcast(mLoyaltyCardsIncompleteIntent);
            getApplication()
                    .removeStickyBroadcast(mCouponsIntent);
            getApplication().sendBroadcast(new Intent(
                    "com.obletix.GroceryIQ.couponing.REFRESH_UI"));
            // The service stops itself once the run is done.
            stopSelf();
        }
        if (DBG)
            log("updateStateMachine: new state is " + sStartState.toString());
    }

    /**
     * Loads coupons after the location prompt has been answered, passing either the device
     * location or the stored zip code and leaving the other null.
     */
    public class OffersResumedThread extends Thread {
        public OffersResumedThread() {
            super("OffersResumedThread");
        }

        @Override
        public void run() {
            this.setPriority(Thread.MAX_PRIORITY);
            String zipCode = null;
            Location location = null;
            GroceryIQPreferences pref = GroceryIQApp.getPreferences();
            boolean canUseDeviceLoc = (Boolean) pref
                    .getPreference(GroceryIQPreferences.ePreferenceId.USE_DEVICE_LOCATION);
            if (canUseDeviceLoc) {
                location = GroceryIQDeviceInfo
                        .getDeviceLocation((GroceryIQApp) getApplication());
            } else {
                zipCode = (String) pref
                        .getPreference(GroceryIQPreferences.ePreferenceId.ZIP_LOCATION);
            }
            GroceryIQApp app = (GroceryIQApp) getApplication();

            String deviceId = GroceryIQDeviceInfo
                    .getWebServiceDeviceId(app);
            // Success reports ACTION_COMPLETE and failure DATA_ERROR; unlike the initial step it
            // neither removes coupons nor updates the coupon loading date.
            boolean couponFetchSucceeded = GroceryIQCouponingService
                    .loadCouponsFromNetwork(app, zipCode, location, deviceId);
            if (couponFetchSucceeded) {
                log("offers resumed thread succeeded.");
                updateStateMachine(EventType.ACTION_COMPLETE, true);

            } else {
                log("offers resume thread failed.");
                updateStateMachine(EventType.DATA_ERROR, true);
            }
        }
    }

    /**
     * Preloads the images of standard and loyalty-card offers already stored locally; it reports
     * only success and stops early when interrupted.
     */
    public class PreloadImagesThread extends Thread {
        /**
         * Matches any of the three offer types by their type() values on the qualified type
         * column.
         */
        private final String WHERE_CLAUSE = GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_TYPE + " = "
                + GroceryIQOffer.GroceryIQOfferType.LoyaltyCard.type() + " OR "
                + GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_TYPE + " = "
                + GroceryIQOffer.GroceryIQOfferType.Standard.type() + " OR "
                + GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_TYPE + " = "
                + GroceryIQOffer.GroceryIQOfferType.StandardAndLoyaltyCard.type();

        public PreloadImagesThread() {
            super("PreloadImagesThread");
        }

        @Override
        public void run() {
            this.setPriority(Thread.MAX_PRIORITY);
            // Rows come back ordered by slot ascending, so images load in slot order.
            Cursor cur = getContentResolver().query(GroceryIQUserDataOperations.OpOffersList.CONTENT_URI,
                    new String[] { GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_IMAGEURL,
                            GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_SLOT }, WHERE_CLAUSE, null, GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_SLOT + " ASC");

            cur.moveToFirst();
            int ColumnIndexImageUrl = cur.getColumnIndex(GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_IMAGEURL);

            // An empty cursor skips the loop, and the step still reports success.
            for (boolean hasMore = cur.moveToFirst(); hasMore; hasMore = cur
                    .moveToNext()) {
                GroceryIQImageLoader.getImageLoader(getApplication())
                        .loadImage(cur.getString(ColumnIndexImageUrl), 990);
                // check for thread interrupt condition
                if (Thread.currentThread().isInterrupted()) {
                    cur.close();
                    return;
                }
            }
            cur.close();
            if (DBG)
                log("preload images thread succeeded.");
            updateStateMachine(EventType.ACTION_COMPLETE, true);
        }
    }

    /**
     * Asks the UI for the location choice when it has not been asked, but does not wait for the
     * answer before loading featured programs.
     */
    public class FeaturedProgramsThread extends Thread {
        public FeaturedProgramsThread() {
            super("FeaturedProgramsThread");
        }

        @Override
        public void run() {
            this.setPriority(Thread.MAX_PRIORITY);

            GroceryIQPreferences pref = GroceryIQApp.getPreferences();
            boolean asked = (Boolean) pref
                    .getPreference(GroceryIQPreferences.ePreferenceId.ASKED_TO_USE_LOCATION);
            if (!asked) {
                // The receiver field is shared with OffersInitialThread, so it is created and
                // registered only if neither worker has done so already.
                if (null == mUIReceiver) {
                    mUIReceiver = new UIBroadcastReceiver();
                    ((GroceryIQApp) getApplication()).registerReceiver(mUIReceiver,
                            new IntentFilter(ACTION_LOCATION_READY));
                }
                Intent intent = new Intent(ACTION_PROMPT_LOCATION);
                // Sent sticky so a UI component that registers later still receives the prompt.
                getApplication().sendStickyBroadcast(intent);
            }
            GroceryIQApp app = (GroceryIQApp) getApplication();
            // Success reports ACTION_COMPLETE and failure DATA_ERROR, which retries this step with
            // backoff.
            if (GroceryIQCouponingService.loadFeaturedProgramsFromNetwork(app)) {
                if (DBG)
                    log("featured programs thread succeeded.");
                updateStateMachine(EventType.ACTION_COMPLETE, true);

            } else {
                if (DBG)
                    log("featured programs thread failed.");
                updateStateMachine(EventType.DATA_ERROR, true);
            }
        }
    }

    /**
     * Prepares the offers table and then either loads coupons or parks the state machine to wait
     * for the location answer.
     */
    public class OffersInitialThread extends Thread {
        public OffersInitialThread() {
            super("OffersInitialThread");
        }

        @Override
        public void run() {
            this.setPriority(Thread.MAX_PRIORITY);

            GroceryIQPreferences pref = GroceryIQApp.getPreferences();
            long previousDate = (Long) pref
                    .getPreference(GroceryIQPreferences.ePreferenceId.COUPONS_LOADING_DATE);
            Date pDate = new Date(previousDate);
            Calendar prev = Calendar.getInstance();
            prev.setTime(pDate);
            Calendar now = Calendar.getInstance();
            // Seven days in milliseconds, 604,800,000; the long cast keeps the product in long
            // arithmetic.
            long sevenDays = (long)7 * 24 * 60 * 60 * 1000;
            long diff = now.getTimeInMillis() - prev.getTimeInMillis();
            // Coupons are removed with true only when the last load is in the same calendar year
            // and month and no more than seven days ago; for example, a load three days ago but in
            // the previous month, or ten days ago in the same month, uses false.
            if (prev.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && prev.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                    && diff <= sevenDays) {
                GroceryIQCouponingService
                        .removeCoupons((GroceryIQApp) getApplication(), true);
            } else {
                GroceryIQCouponingService
                        .removeCoupons((GroceryIQApp) getApplication(), false);
            }

            boolean asked = (Boolean) pref
                    .getPreference(GroceryIQPreferences.ePreferenceId.ASKED_TO_USE_LOCATION);
            // With the question unanswered, the prompt goes out and USER_PROMPT moves the state to
            // OFFERS_WAITING_UI; OffersResumedThread loads the coupons later, and the loading date
            // is not updated on this path.
            if (!asked) {
                if (null == mUIReceiver) {
                    mUIReceiver = new UIBroadcastReceiver();
                    ((GroceryIQApp) getApplication()).registerReceiver(mUIReceiver,
                            new IntentFilter(ACTION_LOCATION_READY));
                }
                Intent intent = new Intent(ACTION_PROMPT_LOCATION);
                getApplication().sendStickyBroadcast(intent);
                updateStateMachine(EventType.USER_PROMPT, true);
            } else {
                String zipCode = null;
                Location location = null;

                // Either the device location or the zip code is sent, never both, based on the
                // stored preference.
                boolean canUseDeviceLoc = (Boolean) pref
                        .getPreference(GroceryIQPreferences.ePreferenceId.USE_DEVICE_LOCATION);
                if (canUseDeviceLoc) {
                    location = GroceryIQDeviceInfo
                            .getDeviceLocation((GroceryIQApp) getApplication());
                } else {
                    zipCode = (String) pref
                            .getPreference(GroceryIQPreferences.ePreferenceId.ZIP_LOCATION);
                }
            	GroceryIQApp app = (GroceryIQApp) getApplication();                
                String deviceId = GroceryIQDeviceInfo.getWebServiceDeviceId(app);
                boolean couponFetchSucceeded = GroceryIQCouponingService
                        .loadCouponsFromNetwork(app, zipCode, location, deviceId);

                // Success reports ACTION_COMPLETE and failure DATA_ERROR; the loading date below
                // is saved after either report returns.
                if (couponFetchSucceeded) {
                    if (DBG)
                        log("Initial offers thread succeeded.");
                    updateStateMachine(EventType.ACTION_COMPLETE, true);
                } else {
                    if (DBG)
                        log("Initial offers thread failed.");
                    updateStateMachine(EventType.DATA_ERROR, true);
                }
                // update the remembered date whether or not we loaded coupons.
                // this will mitigate continued attempts to load coupons in the
                // face of continued network failure.
                pref.setPreference(
                        GroceryIQPreferences.ePreferenceId.COUPONS_LOADING_DATE,
                        new Date().getTime());
            }
        }
    }

    /**
     * Requests pending list-sharing invitations for the stored email address, but only when a user
     * id is stored.
     */
    public class PendingInvitationsThread extends Thread {
        public PendingInvitationsThread() {
            super("PendingInvitationsThread");
        }

        @Override
        public void run() {
            this.setPriority(Thread.MAX_PRIORITY);
            // Check if use is logged in then ask for pending invitations
            GroceryIQKeyStore KeyStore = GroceryIQApp.getKeyStore();
            byte[] userId = KeyStore.getUserId();
            if (userId != null) {
                byte[] email = KeyStore.getEmailAddress();
                Log.e("Pending Invitation", "Ask for pending invitation for "
                        + new String(email));
                // Success reports ACTION_COMPLETE and failure DATA_ERROR, which retries this step
                // with backoff.
                if (GroceryIQListSyncService.getPendingSyncInvitation(new String(email),
                        (GroceryIQApp) getApplication())) {
                    if (DBG)
                        log("Pending Invitation thread succeeded.");
                    updateStateMachine(EventType.ACTION_COMPLETE, true);

                } else {
                    if (DBG)
                        log("Pending Invitation thread failed.");
                    updateStateMachine(EventType.DATA_ERROR, true);
                }
            } else {
                Log.e("Pending Invitation", "User not logged in");
                // With no stored user id there is nothing to request, so the step reports success
                // without a network call.
                updateStateMachine(EventType.ACTION_COMPLETE, true);
            }

        }
    }

    /**
     * Loads the loyalty cards; on success the "loaded" sticky is sent before the report, so
     * receivers see it before the next step begins.
     */
    public class SavingsCardsThread extends Thread {
        public SavingsCardsThread() {
            super("SavingsCardsThread");
        }

        @Override
        public void run() {
            this.setPriority(Thread.MAX_PRIORITY);
            if (DBG)
                log("running savings cards thread.");
            if (((GroceryIQApp) getApplication()).getLoyaltyCardManager()
                    .loadLoyaltyCards(null)) {
                if (DBG)
                    log("savings cards thread succeeded.");
                getApplication().sendStickyBroadcast(mLoyaltyCardsLoadedIntent);
                updateStateMachine(EventType.ACTION_COMPLETE, true);
            } else {
                if (DBG)
                    log("savings cards thread failed.");
                updateStateMachine(EventType.DATA_ERROR, true);
            }
        }
    }

    /**
     * Loads the loyalty card store list; on success a sticky store-list-complete broadcast goes
     * out before the report, and the COMPLETE cleanup does not remove it.
     */
    public class SavingsCardsStoresThread extends Thread {
        public SavingsCardsStoresThread() {
            super("SavingsCardsStoresThread");
        }

        @Override
        public void run() {
            this.setPriority(Thread.MAX_PRIORITY);
            if (DBG)
                log("running savings cards stores thread.");
            if (((GroceryIQApp) getApplication()).getLoyaltyCardManager()
                    .loadLoyaltyCardStores(null)) {
                if (DBG)
                    log("savings cards stores thread succeeded.");
                Intent intent = new Intent(
                        "com.obletix.GroceryIQ.loyaltycardadmin.store_list_complete");
                getApplication().sendStickyBroadcast(intent);
                updateStateMachine(EventType.ACTION_COMPLETE, true);
            } else {
                if (DBG)
                    log("savings cards stores thread failed.");
                updateStateMachine(EventType.DATA_ERROR, true);
            }
        }
    }

    /**
     * Fetches and applies user restrictions for this device's web-service id, the first step when
     * login data is valid.
     */
    public class UserRestrictionThread extends Thread {
        public UserRestrictionThread() {
            super("UserRestrictionsThread");
        }

        @Override
        public void run() {
            this.setPriority(Thread.MAX_PRIORITY);
            if (DBG)
                log("running user restriction thread.");
            GroceryIQApp app = (GroceryIQApp) getApplication();
            String deviceId = GroceryIQDeviceInfo.getWebServiceDeviceId(app);

            if (GroceryIQCouponingService
                    .getAndApplyUserRestrictions(app, deviceId)) {
                if (DBG)
                    log("user restriction thread succeeded.");
                updateStateMachine(EventType.ACTION_COMPLETE, true);
            } else {
                if (DBG)
                    log("user restriction thread failed.");
                updateStateMachine(EventType.DATA_ERROR, true);
            }
        }
    }

    /**
     * Writes debug output only when DBG is true; with DBG false this and every guarded log call do
     * nothing.
     */
    private final void log(String s) {
        if (DBG)
            Log.d(LOG_TAG, s);
    }
}
