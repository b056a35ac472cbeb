/*
 * Runs a one-shot startup sequence as a bound service. A state machine of StateMachineState nodes
 * steps through user restrictions, loyalty card stores and cards, list invitations, a list-sync
 * upgrade, offer loading, featured programs and usage tracking, and each step runs in its own
 * worker Thread. Workers, the network status callback and two broadcast receivers report their
 * outcomes as TransitionEvents to updateStateMachine. That method handles them one at a time on
 * sStateLock and lets the current node pick the next node and worker. The current state, worker,
 * backoff delay and bound instance are static fields: onBind resets them, and onUnbind ends the
 * run with an EXIT event.
 */
package com.obletix.GroceryIQ;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.obletix.GroceryIQ.core.OfferMatcher;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardManager;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.mobile.couponing.CouponingService;
import com.obletix.mobile.couponing.DigitalSolutionsWebService;
import com.obletix.mobile.couponing.Offer;
import com.obletix.mobile.couponing.OfferList;
import com.obletix.mobile.couponing.OffersProvider;
import com.obletix.mobile.couponing.OffersProviderOperations;
import com.obletix.mobile.couponing.OffersProviderOperations.OpFeaturedPrograms;
import com.obletix.mobile.couponing.OffersProviderOperations.OpOffersList;
import com.obletix.mobile.couponing.OffersProviderTableDefs;
import com.obletix.mobile.couponing.OffersProviderTableDefs.FeaturedProgramsTableDef;
import com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef;
import com.obletix.mobile.couponing.ProgramEntity;
import com.obletix.mobile.listsharing.ListSyncService;
import com.obletix.mobile.networking.NetworkStatusUpdateService;
import com.obletix.mobile.tracking.TrackingNetworkCall;
import com.obletix.mobile.userdata.UserDataTableDefs;
import com.obletix.mobile.util.AppInfo;
import com.obletix.mobile.util.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

/**
 * Each bind starts a new run, and the service stops itself once that run reaches COMPLETE.
 */
public class StartupService extends Service {
    private final static String LOG_TAG = "StartupService";

    /**
     * Sticky broadcast sent by the offers and featured-programs workers when the user has not yet
     * been asked about location.
     */
    public static final String ACTION_PROMPT_LOCATION = "com.obletix.GroceryIQ.PROMPT_LOCATION";
    /**
     * Expected as the reply to the location prompt; UIBroadcastReceiver turns it into
     * USER_RESPONSE.
     */
    public static final String ACTION_LOCATION_READY = "com.obletix.GroceryIQ.LOCATION_READY";
    /**
     * UserOverrideBroadcastReceiver turns it into USER_OVERRIDE, which jumps the run straight to
     * featured programs.
     */
    public static final String ACTION_USER_OVERRIDE = "com.obletix.GroceryIQ.USER_OVERRIDE";

    /**
     * Gates every log call, including the state dumps before and after each transition in
     * updateStateMachine.
     */
    private static final boolean DBG = true;

    //Transition State events
    private enum TransitionEvent
    {
        /**
         * A worker reported failure; the node waits out the backoff and reruns its data-error
         * worker.
         */
        DATA_ERROR,
        /**
         * Sent by the network callback when connectivity returns after the run has started.
         */
        CONNECTION_ESTABLISHED,
        /**
         * Sent when connectivity drops; handled by the node's retry countdown.
         */
        CONNECTION_LOST,
        /**
         * The worker succeeded; the run moves to the node's action-complete target.
         */
        ACTION_COMPLETE,
        /**
         * The offers worker needs the location prompt answered before it loads anything.
         */
        USER_PROMPT,
        /**
         * The location prompt was answered; offer loading resumes.
         */
        USER_RESPONSE,
        USER_OVERRIDE,
        /**
         * No node handles it; updateStateMachine forces COMPLETE after dispatch.
         */
        EXIT
    }

    // States of the startup state machine
    private enum State {
        /**
         * The node installed by onBind; all its targets point back to itself and it starts no
         * worker.
         */
        NOT_STARTED,
        /**
         * Each working state pairs with a _COMPLETE parking state that runs nothing and waits for
         * CONNECTION_ESTABLISHED to start a later step.
         */
        SAVINGS_CARD_STORES,
        SAVINGS_CARD_STORES_COMPLETE,
        SAVINGS_CARDS,
        SAVINGS_CARDS_COMPLETE,
        USER_RESTRICTIONS,
        USER_RESTRICTIONS_COMPLETE,
        INVITATIONS,
        INVITATIONS_COMPLETE,
        SYNC_APP_UPGRADE,
        SYNC_APP_UPGRADE_COMPLETE,
        OFFERS_INITIAL,
        /**
         * Idle while the location prompt is on screen.
         */
        OFFERS_WAITING_UI,
        OFFERS_RESUMED,
        /**
         * Parking state after a connection loss during OFFERS_RESUMED; reconnecting reruns the
         * resumed load without prompting again.
         */
        OFFERS_RESUMED_RESTART,
        OFFERS_COMPLETE,
        FEATURED_PROGRAMS,
        FEATURED_PROGRAMS_COMPLETE,
        /**
         * Usage tracking upload step, run by PostUATThread.
         */
        GIQ_TRACK,
        COMPLETE
    }

    /**
     * Names the worker that a node starts; createStateMachineThread maps each name to a new,
     * unstarted Thread subclass.
     */
    private enum StateMachineThread {
        SAVINGS_CARDS_STORES,
        SAVINGS_CARDS,
        USER_RESTRICTION,
        PENDING_INVITATIONS,
        SYNC_APP_UPGRADE,
        OFFERS_INITIAL,
        OFFERS_RESUMED,
        FEATURED_PROGRAMS,
        GIQ_TRACK,
    };

    /**
     * One node of the machine. It holds the target state and worker for each kind of event, and
     * its handlers build a fresh node for the target through createStateMachineState and install
     * it with changeState. The handlers run inside updateStateMachine while sStateLock is held.
     */
    class StateMachineState
    {
        /**
         * The State this node represents; updateStateMachine checks it for COMPLETE.
         */
        protected State mState;
        /**
         * Target after ACTION_COMPLETE, started together with mActionCompleteThread.
         */
        protected State mActionCompleteState;
        /**
         * Target after CONNECTION_ESTABLISHED; the parking states use it to resume the sequence.
         */
        protected State mConnectionEstablishedState;
        /**
         * Target on CONNECTION_LOST while retries remain; it is installed with no worker.
         */
        protected State mRetryState;
        /**
         * Target on CONNECTION_LOST once the countdown reaches zero; it is also installed with no
         * worker.
         */
        protected State mRetryFailedState;
        protected StateMachineThread mActionCompleteThread;
        protected StateMachineThread mConnectionEstablishedThread;
        /**
         * Worker rerun in this same node after the DATA_ERROR backoff.
         */
        protected StateMachineThread mDataErrorThread;
        /**
         * Label used only in log output and toString.
         */
        protected String mName;

        /**
         * Connection-loss retries left for this node object; it starts at 3.
         */
        private int mRetryAmount;

        /**
         * Every target defaults to the node's own state and every thread field stays null. An
         * event the table leaves unset therefore rebuilds the same kind of state with no worker
         * running.
         */
        public StateMachineState(State state)
        {
            mState = state;
            mActionCompleteState = state;
            mConnectionEstablishedState = state;
            mRetryState = state;
            mRetryFailedState = state;
            mRetryAmount = 3;
        }

        /**
         * Dispatches on the event; EXIT and any other value fall to default and change nothing
         * here.
         */
        protected void onTransitionEvent(TransitionEvent transition)
        {
            switch(transition)
            {
                case ACTION_COMPLETE:
                    handleActionComplete();
                    break;
                case CONNECTION_ESTABLISHED:
                    handleConnectionEstablished();
                    break;
                case CONNECTION_LOST:
                    handleConnectionLost();
                    break;
                case DATA_ERROR:
                    handleDataError();
                    break;
                case USER_OVERRIDE:
                    handleUserOverride();
                    break;
                case USER_PROMPT:
                    handleUserPrompt();
                    break;
                case USER_RESPONSE:
                    handleUserResponse();
                    break;
                default:
                    break;
            }
        }

        /**
         * Resets the backoff to its 1000 ms floor, so errors in the next step start at one second
         * again. It then moves to the completion target and starts that target's worker, if there
         * is one.
         */
        protected void handleActionComplete()
        {
            StartupService.sDataErrorRetry = StartupService.sDataErrorMinRetry;

            StateMachineState newState = createStateMachineState(mActionCompleteState);
            Thread newThread = createStateMachineThread(mActionCompleteThread);

            changeState(newState, newThread);
        }

        /**
         * Waits the current backoff, doubles the backoff for the next error, and reruns this
         * node's data-error worker without leaving the node. From the floor it waits 1000 ms and
         * the value becomes 2000; later errors wait 2000, 4000 and so on. When the value reaches
         * 512000 (1000 × 2^9) the doubling stops, and every later wait lasts 512 s.
         */
        protected void handleDataError()
        {
            try
            {
                // This wait runs inside the sStateLock block of updateStateMachine and releases
                // the lock while the backoff lasts, so other transition events are still handled.
                // An interrupt ends the wait and returns without starting a retry thread, which
                // leaves the current state with nothing running.
                StartupService.sStateLock.wait(StartupService.sDataErrorRetry);
            }
            catch(InterruptedException ie)
            {
                return;
            }

            // Another event may have replaced this state during the wait; the retry is dropped.
            if(sCurrentState != this)
            {
                return;
            }

            if(StartupService.sDataErrorRetry < StartupService.sDataErrorMaxRetry)
            {
                StartupService.sDataErrorRetry *= 2;
            }

            // A null mDataErrorThread, as GIQ_TRACK has, reinstalls the node with nothing running.
            Thread newThread = createStateMachineThread(mDataErrorThread);

            changeState(this, newThread);
        }

        /**
         * Works from any state: it skips the steps left before featured programs and starts
         * FeaturedProgramsThread.
         */
        protected void handleUserOverride()
        {
            StateMachineState newState = createStateMachineState(State.FEATURED_PROGRAMS);
            changeState(newState, new FeaturedProgramsThread());
        }

        /**
         * Leaves OFFERS_INITIAL for an idle waiting node with no worker; OffersInitialThread sends
         * the prompt broadcast before it reports this event.
         */
        protected void handleUserPrompt()
        {
            //This transition event is unique to the OFFERS_INITIAL state
            if(DBG)
            {
                String message = mName + ": user prompt transition, broadcast intent to present UI.";
                log(message);
            }

            StateMachineState newState = createStateMachineState(State.OFFERS_WAITING_UI);
            changeState(newState, null);
        }

        /**
         * Restarts offer loading with OffersResumedThread, which skips the cache cleanup and
         * location check of the initial load. The handler is the same for every state, so a
         * location reply moves the run here from whatever node is current.
         */
        protected void handleUserResponse()
        {
            if(DBG)
            {
                String message = mName + ": user response transition.";
                log(message);
            }

            StateMachineState newState = createStateMachineState(State.OFFERS_RESUMED);
            changeState(newState, new OffersResumedThread());
        }

        /**
         * The parking states use this to start the next step once connectivity returns; it resets
         * the backoff as a success does.
         */
        protected void handleConnectionEstablished()
        {
            StartupService.sDataErrorRetry = StartupService.sDataErrorMinRetry;

            StateMachineState newState = createStateMachineState(mConnectionEstablishedState);
            Thread newThread = createStateMachineThread(mConnectionEstablishedThread);

            changeState(newState, newThread);
        }

        /**
         * With retries left, falls back to mRetryState and decrements this node's count; at zero,
         * moves to mRetryFailedState. Either way no worker starts, and the run waits for
         * CONNECTION_ESTABLISHED in the new node. For INVITATIONS, a loss moves to
         * SAVINGS_CARDS_COMPLETE, whose reconnect target reruns INVITATIONS with
         * PendingInvitationsThread.
         */
        protected void handleConnectionLost()
        {
            if(mRetryAmount > 0)
            {
                if(DBG)
                {
                    String buffer = mName + ": thread action failed, reverting state. Retrys left: " + mRetryAmount;
                    log(buffer);
                }

                StateMachineState newState = createStateMachineState(mRetryState);
                changeState(newState, null);
                mRetryAmount--;
            }
            else
            {
                if(DBG)
                {
                    String buffer = mName + ": thread action failed, giving up.";
                    log(buffer);
                }

                StateMachineState newState = createStateMachineState(mRetryFailedState);
                changeState(newState, null);
            }
        }

        /**
         * Log form: the name plus the action-complete, connection-established, retry and
         * retry-failed targets.
         */
        public String toString()
        {
            String buffer = mName + " ACS = " + mActionCompleteState + " CES = " + mConnectionEstablishedState
                    + " RS = " + mRetryState + " RFS = " + mRetryFailedState;
            return buffer;
        }
    }

    /**
     * Floor and ceiling of the DATA_ERROR backoff, in milliseconds.
     */
    private static final int sDataErrorMinRetry = 1000;
    private static final int sDataErrorMaxRetry = 512000;
    /**
     * Set once a run has picked its first step; the network callback uses it to choose between
     * startStateMachine and CONNECTION_ESTABLISHED.
     */
    private static boolean sStarted = false;
    /**
     * Last connectivity value seen; the callback ignores reports equal to it.
     */
    private static boolean sIsConnected = false;
    /**
     * Monitor for all transitions; handleDataError also waits on it.
     */
    private static Object sStateLock = new Object();
    /**
     * Current backoff in ms. It doubles on each data error up to the ceiling and resets on
     * success, on reconnection and on bind.
     */
    private static int sDataErrorRetry = sDataErrorMinRetry;
    private static StateMachineState sCurrentState;
    /**
     * The thread that last entered updateStateMachine; onUnbind interrupts it to end a backoff
     * wait.
     */
    private static Thread sStateMachineThread = null;
    /**
     * The worker started by the last changeState, or null; onUnbind interrupts it.
     */
    private static Thread sCurrentThread = null;
    /**
     * The only instance whose events updateStateMachine accepts; it is cleared at the end of
     * onUnbind.
     */
    private static StartupService sBoundService = null;

    //interface implementation
    private final IBinder mLocalBinder = new LocalBinder();

    /**
     * True once bindService succeeds; it guards unbindService in onUnbind.
     */
    private boolean mNetworkStatusUpdateServiceConnectionBound = false;
    private NetworkStatusUpdateService mNetworkStatusUpdateService = null;
    /**
     * Handle of the callback registration; -1 means not registered.
     */
    private int mStatusUpdateSvcRegHandle = -1;

    /**
     * Registers mCallback as soon as the network status service is bound.
     */
    private final ServiceConnection mNetworkStatusUpdateServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mNetworkStatusUpdateService = ((NetworkStatusUpdateService.LocalBinder)service).getService();

            try {
                // The handle is kept for unregisterNetworkStatusUpdateCallback; if registration
                // throws, it stays -1.
                mStatusUpdateSvcRegHandle = (mNetworkStatusUpdateService.registerNetworkStatusUpdateCallback(mCallback,
                        0, true));
            } catch(RemoteException e) {
                Log.e(LOG_TAG, "registerNetworkStatusUpdateCallback threw a RemoteException", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mNetworkStatusUpdateService = null;
        }
    };

    /**
     * Sticky while offers load from the network; loadCouponData sends it before the request and
     * removes it after.
     */
    private Intent mCouponsIntent = new Intent("com.obletix.GroceryIQ.couponing.LOADING_COUPONS");
    /**
     * Sticky from the start of a run until the run reaches COMPLETE.
     */
    private Intent mLoyaltyCardsIncompleteIntent = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_incomplete");
    /**
     * Sticky once loyalty cards have loaded; startStateMachine removes it at the start of each
     * run.
     */
    private Intent mLoyaltyCardsLoadedIntent = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_loaded");
    private UserOverrideBroadcastReceiver mOverrideReceiver;

    /**
     * Acts only when connectivity changes. A connected report before any run has started starts
     * one, later connected reports send CONNECTION_ESTABLISHED, and losses send CONNECTION_LOST.
     * Quality, the BSSID hash and the location state are ignored.
     */
    private NetworkStatusUpdateService.Callback mCallback = new NetworkStatusUpdateService.Callback() {
        @Override
        public void onStatusChanged(boolean connectionState, int connectionQuality, long BSSIDHash,
                int locationClientStateFromNetworkStatusUpdateService) {
            if(sIsConnected != connectionState) {
                sIsConnected = connectionState;

                if(connectionState) {
                    if(DBG) {
                        log("onStatusChanged called, connection established");
                    }

                    //Leave the THREAD updating up to the State Machine!
                    if(!sStarted) {
                        startStateMachine();
                    } else {
                        updateStateMachine(TransitionEvent.CONNECTION_ESTABLISHED);
                    }
                } else {
                    if(DBG) {
                        log("onStatusChanged called, connection lost");
                    }

                    updateStateMachine(TransitionEvent.CONNECTION_LOST);
                }
            }
        }
    };

    /**
     * Builds a node for the given state from a fixed table. Each working state names its success
     * target and worker, a fallback on connection loss, a final target once retries run out, and
     * the worker to rerun on data errors. Each parking state names only what to start on
     * reconnection. Fields a case leaves out keep the constructor defaults, and null throws
     * IllegalArgumentException.
     */
    private StateMachineState createStateMachineState(State state) {

        if(state == null)
        {
            throw new IllegalArgumentException("Can not create a state machine state from NULL!");
        }

        StateMachineState newState = new StateMachineState(state);

        switch(state)
        {
        case NOT_STARTED:                      // NOT_STARTED
        {
            newState.mName = "NotStartedState";
        }
        break;

        // Runs first when login data is valid. A connection loss here returns to NOT_STARTED,
        // whose targets all point back to itself.
        case USER_RESTRICTIONS:                // USER_RESTRICTIONS
        {
            newState.mName = "UserRestrictionsState";
            newState.mActionCompleteState = State.SAVINGS_CARD_STORES;
            newState.mRetryState = State.NOT_STARTED;
            newState.mRetryFailedState = State.USER_RESTRICTIONS_COMPLETE;
            newState.mActionCompleteThread = StateMachineThread.SAVINGS_CARDS_STORES;
            newState.mDataErrorThread = StateMachineThread.USER_RESTRICTION;
        }
        break;

        case USER_RESTRICTIONS_COMPLETE:       // USER_RESTRICTIONS_COMPLETE
        {
            newState.mName = "UserRestrictionsCompleteState";
            newState.mConnectionEstablishedState = State.SAVINGS_CARD_STORES;
            newState.mConnectionEstablishedThread = StateMachineThread.SAVINGS_CARDS_STORES;
        }
        break;

        // SAVINGS_CARD_STORES and SAVINGS_CARDS both fall back to USER_RESTRICTIONS_COMPLETE on
        // connection loss, so reconnecting restarts from the card-stores step.
        case SAVINGS_CARD_STORES:              // SAVINGS_CARD_STORES
        {
            newState.mName = "SavingsCardStoresState";
            newState.mActionCompleteState = State.SAVINGS_CARDS;
            newState.mRetryState = State.USER_RESTRICTIONS_COMPLETE;
            newState.mRetryFailedState = State.SAVINGS_CARD_STORES_COMPLETE;
            newState.mActionCompleteThread = StateMachineThread.SAVINGS_CARDS;
            newState.mDataErrorThread = StateMachineThread.SAVINGS_CARDS_STORES;
        }
        break;

        case SAVINGS_CARD_STORES_COMPLETE:     // SAVINGS_CARD_STORES_COMPLETE
        {
            newState.mName = "SavingsCardStoresCompleteState";
            newState.mConnectionEstablishedState = State.SAVINGS_CARDS;
            newState.mConnectionEstablishedThread = StateMachineThread.SAVINGS_CARDS;
        }
        break;

        case SAVINGS_CARDS:
        {
            newState.mName = "SavingsCardsState";
            newState.mActionCompleteState = State.INVITATIONS;
            newState.mRetryState = State.USER_RESTRICTIONS_COMPLETE;
            newState.mRetryFailedState = State.SAVINGS_CARDS_COMPLETE;
            newState.mActionCompleteThread = StateMachineThread.PENDING_INVITATIONS;
            newState.mDataErrorThread = StateMachineThread.SAVINGS_CARDS;
        }
        break;

        case SAVINGS_CARDS_COMPLETE:           // SAVINGS_CARDS_COMPLETE
        {
            newState.mName = "SavingsCardsCompleteState";
            newState.mConnectionEstablishedState = State.INVITATIONS;
            newState.mConnectionEstablishedThread = StateMachineThread.PENDING_INVITATIONS;
        }
        break;

        // Also the first step when login data is invalid, which skips the restriction and
        // loyalty-card steps.
        case INVITATIONS:                      // INVITATIONS
        {
            newState.mName = "InvitationsState";
            newState.mActionCompleteState = State.SYNC_APP_UPGRADE;
            newState.mRetryState = State.SAVINGS_CARDS_COMPLETE;
            newState.mRetryFailedState = State.INVITATIONS_COMPLETE;
            newState.mActionCompleteThread = StateMachineThread.SYNC_APP_UPGRADE;
            newState.mDataErrorThread = StateMachineThread.PENDING_INVITATIONS;
        }
        break;

        case INVITATIONS_COMPLETE:             // INVITATIONS_COMPLETE
        {
            newState.mName = "InvitationsCompleteState";
            newState.mConnectionEstablishedState = State.SYNC_APP_UPGRADE;
            newState.mConnectionEstablishedThread = StateMachineThread.SYNC_APP_UPGRADE;
        }
        break;

        case SYNC_APP_UPGRADE:
        {
            newState.mName = "SyncAppUpgradeState";
            newState.mActionCompleteState = State.OFFERS_INITIAL;
            newState.mRetryState = State.INVITATIONS_COMPLETE;
            newState.mRetryFailedState = State.SYNC_APP_UPGRADE_COMPLETE;
            newState.mActionCompleteThread = StateMachineThread.OFFERS_INITIAL;
            newState.mDataErrorThread = StateMachineThread.SYNC_APP_UPGRADE;
        }
        break;

        case SYNC_APP_UPGRADE_COMPLETE:
        {
            newState.mName = "SyncAppUpgradeCompleteState";
            newState.mConnectionEstablishedState = State.OFFERS_INITIAL;
            newState.mConnectionEstablishedThread = StateMachineThread.OFFERS_INITIAL;
        }
        break;

        // Goes straight to FEATURED_PROGRAMS on success; the prompt path goes through
        // OFFERS_WAITING_UI and OFFERS_RESUMED instead.
        case OFFERS_INITIAL:
        {
            newState.mName = "OffersInitialState";
            newState.mActionCompleteState = State.FEATURED_PROGRAMS;
            newState.mRetryState = State.SYNC_APP_UPGRADE_COMPLETE;
            newState.mRetryFailedState = State.OFFERS_COMPLETE;
            newState.mActionCompleteThread = StateMachineThread.FEATURED_PROGRAMS;
            newState.mDataErrorThread = StateMachineThread.OFFERS_INITIAL;
        }
        break;

        // Has no targets or worker. Apart from EXIT, only USER_RESPONSE and USER_OVERRIDE leave
        // it, because their handlers ignore the table.
        case OFFERS_WAITING_UI:
        {
            newState.mName = "OffersWaitingUIState";
        }
        break;

        // Shares the success path of OFFERS_INITIAL, but a connection loss parks in
        // OFFERS_RESUMED_RESTART so that reconnecting reruns the resumed load.
        case OFFERS_RESUMED:
        {
            newState.mName = "OffersResumedState";
            newState.mActionCompleteState = State.FEATURED_PROGRAMS;
            newState.mRetryState = State.OFFERS_RESUMED_RESTART;
            newState.mRetryFailedState = State.OFFERS_COMPLETE;
            newState.mActionCompleteThread = StateMachineThread.FEATURED_PROGRAMS;
            newState.mDataErrorThread = StateMachineThread.OFFERS_RESUMED;
        }
        break;

        case OFFERS_RESUMED_RESTART:
        {
            newState.mName = "OffersResumedRestartState";
            newState.mConnectionEstablishedState = State.OFFERS_RESUMED;
            newState.mConnectionEstablishedThread = StateMachineThread.OFFERS_RESUMED;
        }
        break;

        case OFFERS_COMPLETE:
        {
            newState.mName = "OffersCompleteState";
            newState.mConnectionEstablishedState = State.FEATURED_PROGRAMS;
            newState.mConnectionEstablishedThread = StateMachineThread.FEATURED_PROGRAMS;
        }
        break;

        case FEATURED_PROGRAMS:
        {
            newState.mName = "FeaturedProgramsState";
            newState.mActionCompleteState = State.GIQ_TRACK;
            newState.mRetryState = State.OFFERS_COMPLETE;
            newState.mRetryFailedState = State.FEATURED_PROGRAMS_COMPLETE;
            newState.mActionCompleteThread = StateMachineThread.GIQ_TRACK;
            newState.mDataErrorThread = StateMachineThread.FEATURED_PROGRAMS;
        }
        break;

        case FEATURED_PROGRAMS_COMPLETE:
        {
            newState.mName = "FeaturedProgramsCompleteState";
            newState.mConnectionEstablishedState = State.GIQ_TRACK;
            newState.mConnectionEstablishedThread = StateMachineThread.GIQ_TRACK;
        }
        break;

        // The last working step. No worker follows success, so reaching COMPLETE starts nothing. A
        // connection loss parks in SAVINGS_CARD_STORES_COMPLETE, whose reconnect target restarts
        // from SAVINGS_CARDS.
        case GIQ_TRACK: {
            newState.mName = "GIQTrackState";
            newState.mActionCompleteState = State.COMPLETE;
            newState.mRetryState = State.SAVINGS_CARD_STORES_COMPLETE;
            newState.mRetryFailedState = State.COMPLETE;
        }
        break;

        case COMPLETE:
        {
            // updateStateMachine stops the service when this node is current.
            newState.mName = "CompletedState";
        }
        break;

        default:
            break;
        }

        return newState;
    }

    /**
     * Maps a worker name to a new, unstarted thread. Null or an unmapped value gives null, which
     * changeState treats as no worker; GIQ_TRACK maps to PostUATThread.
     */
    private Thread createStateMachineThread(StateMachineThread stateThread)
    {
        Thread thread = null;

        if(stateThread != null)
        {
            switch(stateThread)
            {
            case SAVINGS_CARDS_STORES:
                thread = new SavingsCardsStoresThread();
                break;
            case SAVINGS_CARDS:
                thread = new SavingsCardsThread();
                break;
            case USER_RESTRICTION:
                thread = new UserRestrictionThread();
                break;
            case FEATURED_PROGRAMS:
                thread = new FeaturedProgramsThread();
                break;
            case OFFERS_INITIAL:
                thread = new OffersInitialThread();
                break;
            case OFFERS_RESUMED:
                thread = new OffersResumedThread();
                break;
            case PENDING_INVITATIONS:
                thread = new PendingInvitationsThread();
                break;
            case SYNC_APP_UPGRADE:
                thread = new SyncAppUpgradeThread();
                break;
            case GIQ_TRACK:
                thread = new PostUATThread();
                break;
            default:
                break;
            }
        }

        return thread;
    }

    /**
     * Installs the node and its worker and starts the worker at once. The worker's first event
     * then waits on sStateLock until the current handler returns.
     */
    protected void changeState(StateMachineState newState, Thread newThread)
    {
        sCurrentState = newState;
        sCurrentThread = newThread;

        if(sCurrentThread != null)
        {
            sCurrentThread.start();
        }
    }

    //Note that changeState has to be called from the context of this method!
    //Transition events are serialized through sStateLock, so they are handled one at a time.
    private void updateStateMachine(TransitionEvent transition)
    {
        if(DBG)
        {
            String buffer = "updating state machine: "
                    + "[State: " + sCurrentState.toString() + ", "
                    + "TransitionEvent: " + transition.toString() + "]";
            log(buffer);
        }

        // While one event is being handled, a worker that finishes blocks here until that handler
        // returns or, in handleDataError, starts its wait.
        synchronized (sStateLock) {
            // An event of a run that was unbound (a late worker or receiver of an earlier bind)
            // would move the state of the run bound now; it is dropped.
            if(this != sBoundService) {
                return;
            }

            sStateMachineThread = Thread.currentThread();

            sCurrentState.onTransitionEvent(transition);
        }

        //The Exit Transition Event can come from a variety of outside sources!
        //this will leave the state in whatever state was executing so just pump it to the completed state
        //at the end.
        if(transition == TransitionEvent.EXIT) {
            sCurrentState = createStateMachineState(State.COMPLETE);
        }

        // Reached through GIQ_TRACK's success or retry exhaustion, or through the EXIT override.
        if(sCurrentState.mState == State.COMPLETE) {
            unregisterNetworkStatusUpdateCallback();

            // Clears the sticky set by startStateMachine, so receivers registered later no longer
            // see the run as incomplete.
            getApplication().removeStickyBroadcast(mLoyaltyCardsIncompleteIntent);

            // This is a one shot service, turn it off here.
            stopSelf();
        }

        if(DBG)
        {
            String buffer = "updateStateMachine: new state is " + sCurrentState.toString();
            log(buffer);
        }
    }

    @Override
    public void onCreate() {
       // Dont do anything here, let the bind ideally do the work
    }

    @Override
    public IBinder onBind(Intent intent) {
        // These fields are static, so they outlive a single service instance. The backoff, the
        // started flag and the current state are reset on every bind.
        sDataErrorRetry = sDataErrorMinRetry;
        // A new run must go through startStateMachine again rather than through
        // CONNECTION_ESTABLISHED.
        sStarted = false;

        sBoundService = this;
        // Gives updateStateMachine a node to log and dispatch to before any step has started.
        sCurrentState = createStateMachineState(State.NOT_STARTED);

        // The status service delivers connectivity through mCallback once bound; the returned flag
        // records whether unbindService is needed later.
        mNetworkStatusUpdateServiceConnectionBound = bindService(new Intent(this, NetworkStatusUpdateService.class),
                mNetworkStatusUpdateServiceConnection, Context.BIND_AUTO_CREATE);

        // Registered on the service context, unlike mUIReceiver, which the workers register on the
        // application context.
        mOverrideReceiver = new UserOverrideBroadcastReceiver();
        registerReceiver(mOverrideReceiver, new IntentFilter(ACTION_USER_OVERRIDE));

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // When a network is already active the run starts now. Setting sIsConnected first makes
        // the callback ignore its matching connected report, so the run is not started twice.
        if(connManager.getActiveNetworkInfo() != null)
        {
            sIsConnected = true;
            startStateMachine();
        }

        if(DBG)
        {
            String buffer = "binding service implementation";
            log(buffer);
        }

        return mLocalBinder;
    }

    /**
     * Hands the running service instance to local clients.
     */
    public class LocalBinder extends Binder {
        public StartupService getService() {
            return StartupService.this;
        }
    }

    /**
     * Ends the run: interrupts the handler and worker threads, forces COMPLETE through an EXIT
     * event, then unregisters the receivers and the network callback and unbinds the status
     * service. Returning false asks the system not to call onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // The thread handling a transition is interrupted before the lock is taken. It may be
        // waiting in handleDataError for the backoff, and the interrupt ends that wait.
        if(sStateMachineThread != null && sStateMachineThread.isAlive())
        {
            sStateMachineThread.interrupt();
        }

        synchronized (sStateLock) {
            if(sCurrentThread != null) {
                sCurrentThread.interrupt();
            }

            // sBoundService is still this here, so the EXIT is accepted; Java monitors are
            // reentrant, so the nested synchronized block in updateStateMachine goes ahead.
            updateStateMachine(TransitionEvent.EXIT);
            // From here on, late events from interrupted workers are dropped.
            sBoundService = null;
        }

        if(mOverrideReceiver != null) {
            unregisterReceiver(mOverrideReceiver);
            mOverrideReceiver = null;
        }

        // An offers or featured-programs worker registered it on the application context, so it is
        // unregistered there.
        if(mUIReceiver != null) {
            getApplication().unregisterReceiver(mUIReceiver);
            mUIReceiver = null;
        }

        if(mStatusUpdateSvcRegHandle != -1) {
            unregisterNetworkStatusUpdateCallback();
            stopSelf();
        }

        if(mNetworkStatusUpdateServiceConnectionBound) {
            unbindService(mNetworkStatusUpdateServiceConnection);
            mNetworkStatusUpdateServiceConnectionBound = false;
        }

        return false;
    }

    /**
     * Calls the status service only when both a handle and the service exist. The handle is set to
     * -1 either way, so a second call does nothing.
     */
    private void unregisterNetworkStatusUpdateCallback() {
        if((-1 != mStatusUpdateSvcRegHandle) && (null != mNetworkStatusUpdateService)) {
            try {
                mNetworkStatusUpdateService.unregisterNetworkStatusUpdateCallback(mStatusUpdateSvcRegHandle);
            }
            catch(Exception e) {
                Log.e(LOG_TAG, "unregisterNetworkStatusUpdateCallback failed with exception", e);
            }
        }
        mStatusUpdateSvcRegHandle = -1;
    }

    /**
     * Swaps the loyalty-card stickies to mark the cards as not yet loaded, then picks the first
     * step. That is USER_RESTRICTIONS when the stored login data is valid, and INVITATIONS
     * otherwise. It is called outside sStateLock, from onBind or from the network callback.
     */
    private void startStateMachine()
    {
        getApplication().removeStickyBroadcast(mLoyaltyCardsLoadedIntent);
        getApplication().sendStickyBroadcast(mLoyaltyCardsIncompleteIntent);

        if(GroceryIQApp.getKeyStore().isLoginDataValid())
        {
            if(DBG)
            {
                String buffer = "startStateMachine: auto-login ENABLED, start login thread.";
                log(buffer);
            }
            
            StateMachineState newState = createStateMachineState(State.USER_RESTRICTIONS);
            changeState(newState, new UserRestrictionThread());
        }
        else
        {
            if(DBG)
            {
                String buffer = "startStateMachine: auto-login DISABLED, start pending invitations thread.";
                log(buffer);
            }

            StateMachineState newState = createStateMachineState(State.INVITATIONS);
            changeState(newState, new PendingInvitationsThread());
        }

        sStarted = true;
    }

    private void log(String buffer) {
        if((DBG) && (LOG_TAG != null)) {
            Log.i(LOG_TAG, buffer);
        }
    }

    /**
     * Turns ACTION_USER_OVERRIDE into USER_OVERRIDE and then unregisters itself, so an override
     * takes effect at most once per bind.
     */
    private final class UserOverrideBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if((null != intent) && (null != intent.getAction()) && (intent.getAction().equals(ACTION_USER_OVERRIDE))) {
                updateStateMachine(TransitionEvent.USER_OVERRIDE);
                unregisterReceiver(mOverrideReceiver);
                mOverrideReceiver = null;
            }
        }
    }

    private UIBroadcastReceiver mUIReceiver = null;

    /**
     * Turns ACTION_LOCATION_READY into USER_RESPONSE and unregisters itself. Clearing mUIReceiver
     * keeps onUnbind from unregistering it a second time, which Android rejects.
     */
    private final class UIBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if((null != intent) && (null != intent.getAction()) && (intent.getAction().equals(ACTION_LOCATION_READY))) {
                updateStateMachine(TransitionEvent.USER_RESPONSE);
                if(mUIReceiver != null) {
                    getApplication().unregisterReceiver(mUIReceiver);
                    mUIReceiver = null;
                }
            }
        }
    }
    /**
     * Asks the list-sync service for pending invitations for the stored email. A missing user id
     * counts as success so the run moves on; a false result from the service becomes DATA_ERROR.
     */
    public class PendingInvitationsThread extends Thread {
        public PendingInvitationsThread() {
            super("PendingInvitationsThread");
        }

        @Override
        public void run() {
            setPriority(MAX_PRIORITY);

            GroceryIQKeyStore KeyStore = GroceryIQApp.getKeyStore();
            byte[] userId = KeyStore.getUserId();
            if(userId != null) {
                byte[] email = KeyStore.getEmailAddress();
                Log.e("Pending Invitation", "Ask for pending invitation for " + new String(email));
                // The email bytes are decoded with the platform default charset.
                boolean ok = ListSyncService.getPendingSyncInvitation(new String(email), getApplication(), AppInfo.getInstance());
                if(ok) {
                    if(DBG) {
                        log("Pending Invitation thread succeeded.");
                    }
                    updateStateMachine(TransitionEvent.ACTION_COMPLETE);
                } else {
                    if(DBG) {
                        log("Pending Invitation thread failed.");
                    }
                    updateStateMachine(TransitionEvent.DATA_ERROR);
                }
            } else {
                Log.e("Pending Invitation", "User not logged in");
                // Not logged in, move on to the next state.
                updateStateMachine(TransitionEvent.ACTION_COMPLETE);
            }
        }
    }
    /**
     * Runs the list-sync participant upgrade check; its boolean result maps to ACTION_COMPLETE or
     * DATA_ERROR.
     */
    public class SyncAppUpgradeThread extends Thread {
        public SyncAppUpgradeThread() {
            super("SyncAppUpgradeThread");
        }

        @Override
        public void run() {
            setPriority(MAX_PRIORITY);

            boolean ok = ListSyncService.upgradeParticipantToUseApplicationIdIfNeeded();

            if(ok) {
                if(DBG) {
                    log("Sync App Upgrade thread succeeded.");
                }
                updateStateMachine(TransitionEvent.ACTION_COMPLETE);
            } else {
                if(DBG) {
                    log("Sync App Upgrade thread failed.");
                }
                updateStateMachine(TransitionEvent.DATA_ERROR);
            }
        }
    }
    /**
     * Clears stale coupons, then either prompts for location if the user was never asked, or loads
     * offers from the network. Loaded offers feed image loading, the enhanced search tables and
     * OfferMatcher. OffersResumedThread reuses only the loading half.
     */
    public class OffersInitialThread extends Thread {
        private static final String TAG = "OffersInitialThread";
        /**
         * 604,800,000 ms; the int product stays below Integer.MAX_VALUE, so it does not overflow
         * before it is widened to long.
         */
        private static final long SEVEN_DAYS_MS = 7 * 24 * 60 * 60 * 1000;
        private GroceryIQPreferences mPreferences;

        public OffersInitialThread() {
            super("OffersInitialThread");
            // Set in the constructor, so OffersResumedThread inherits it; the other workers set
            // priority in run.
            setPriority(MAX_PRIORITY);

            mPreferences = GroceryIQApp.getPreferences();
        }

        @Override
        public void run() {
            // True when the cache is within the allowed age; it is passed as the flag for
            // removeCoupons.
            boolean isCouponDatePastWeek = !isCouponCacheTooFarOutOfDate();

            // remove coupons from database, returns coupons descriptors no longer needed.
            ArrayList<Offer> removedCoupons = CouponingService.removeCoupons(getApplication(),
                    isCouponDatePastWeek);
            // Deletes the cached image files of the coupons that removeCoupons reports as removed.
            removeCouponImages(removedCoupons);

            boolean askedUserForLocation = (Boolean)mPreferences.getPreference(ePreferenceId.ASKED_TO_USE_LOCATION);

            // Prompt path: the receiver is registered before the sticky prompt goes out, so a
            // reply sent right after the prompt finds a listener. USER_PROMPT then parks the
            // machine in OFFERS_WAITING_UI until that reply arrives.
            if(!askedUserForLocation) {
                mUIReceiver = new UIBroadcastReceiver();
                getApplication().registerReceiver(mUIReceiver, new IntentFilter(StartupService.ACTION_LOCATION_READY));

                Intent intent = new Intent(ACTION_PROMPT_LOCATION);
                getApplication().sendStickyBroadcast(intent);

                updateStateMachine(TransitionEvent.USER_PROMPT);
            } else {
                if(loadCouponData()) {
                    updateStateMachine(TransitionEvent.ACTION_COMPLETE);
                } else {
                    if(DBG) {
                        log("Initial offers thread failed.");
                    }
                    updateStateMachine(TransitionEvent.DATA_ERROR);
                }

                // update date on load attempt, whether or not it succeeded.
                mPreferences.setPreference(ePreferenceId.COUPONS_LOADING_DATE, (new Date()).getTime());
            }
        }

        /**
         * Marks loading with a sticky broadcast and fetches offers for either the device location
         * or the saved ZIP code, passing the other as null. It then clears the sticky and tells
         * the UI to refresh. It returns false only when the offer list is null.
         */
        protected boolean loadCouponData() {
            GroceryIQApp app = (GroceryIQApp) getApplication();
            String installationId = AppInfo.getInstance().getAppInstallationId();

            getApplication().sendStickyBroadcast(mCouponsIntent);

            String zipCode = null;
            Location loc = null;
            boolean useDeviceLoc = (Boolean)mPreferences.getPreference(ePreferenceId.USE_DEVICE_LOCATION);
            if(useDeviceLoc) {
                loc = DeviceInfo.getDeviceLocation(getApplication());
            } else {
                zipCode = (String) mPreferences.getPreference(ePreferenceId.ZIP_LOCATION);
            }

            OfferList offerList = CouponingService.loadCouponsFromNetwork(app, zipCode, loc,
                                installationId, AppInfo.getInstance());

            // Removed on both outcomes, so the loading marker does not outlast the request.
            getApplication().removeStickyBroadcast(mCouponsIntent);
            getApplication().sendBroadcast(new Intent("com.obletix.GroceryIQ.couponing.REFRESH_UI"));

            boolean success = false;
            if(offerList == null) {
                // Offers could not be loaded.
            } else {
                success = true;
                loadCouponImages(offerList);

                // Runs before DigitalSolutionsWebService.clear(), because both the search update
                // and OfferMatcher read the service's new, updated and deleted offer lists.
                updateEnhancedSearch();
                Collection<Offer> newOffers = DigitalSolutionsWebService.getNewOffers();
                ArrayList<Offer> updatedOffers = DigitalSolutionsWebService.getUpdatedOffers();
                String deletedOffers = DigitalSolutionsWebService.getDeletedOffers();
                OfferMatcher.onCouponLoadCompleted(newOffers, updatedOffers, deletedOffers, getApplication());
                DigitalSolutionsWebService.clear();
            }

            return success;
        }

        /**
         * Queues image loads for standard and local offers.
         */
        public void loadCouponImages(OfferList offerList) {
            // Standard and StandardAndLoyaltyCard offers are queued at priority 960 and Local ones
            // at 970; other types are not queued.
            if(offerList != null && offerList.offers != null) {
                ImageLoader il = ImageLoader.getImageLoader(getApplication());

                if(il != null) {
                    for (Offer offer : offerList.offers) {
                        int priority = -1;
                        if(offer.type == Offer.OfferType.Standard || offer.type == Offer.OfferType.StandardAndLoyaltyCard) {
                            priority = 960;
                        } else if(offer.type == Offer.OfferType.Local) {
                            priority = 970;
                        }
                        if(priority != -1) {
                            il.loadImage(offer.imageUrl, priority);
                        }
                    }
                }
            }
        }

        /**
         * Resolves each removed offer's cached image path and deletes the file if it exists; a
         * failed delete is only logged.
         */
        public void removeCouponImages(ArrayList<Offer> offers) {
            if(offers != null) {
                for (Offer offer : offers) {
                    String file = ImageLoader.getCachedFileNameFromUrl(
                            offer.imageUrl, getBaseContext());
                    File filePathAndName = new File(file);
                    // Delete the cached image file of the removed offer.
                    if(filePathAndName.exists()) {
                        if(!filePathAndName.delete()) {
                            Log.w(LOG_TAG, "Delete file failed: " + file);
                        }
                    }
                }
            }
        }

        /**
         * return true if the coupon cache is too far out of date: the previous load was in another year or month,
         * or more than 7 days ago.
         */
        private boolean isCouponCacheTooFarOutOfDate() {
            // True when the calendar year or month differs from the last load, or more than seven
            // days have passed. A load on the last day of a month checked the next morning is
            // stale by month. A load nine days earlier in the same month is stale by age, and one
            // five days earlier is not.
            Calendar previousDate = getPreviousCouponLoadDate();

            Calendar now = Calendar.getInstance();
            long diffMs = now.getTimeInMillis() - previousDate.getTimeInMillis();

            if(  previousDate.get(Calendar.YEAR) != now.get(Calendar.YEAR)
              || previousDate.get(Calendar.MONTH) != now.get(Calendar.MONTH)
              || diffMs > SEVEN_DAYS_MS) {
                return true;
            }

            return false;
        }

        private Calendar getPreviousCouponLoadDate() {
            // The stored value is a Long in epoch milliseconds, written by run after each load
            // attempt.
            long previousDateMs = (Long)mPreferences.getPreference(ePreferenceId.COUPONS_LOADING_DATE);
            Date previousDate = new Date(previousDateMs);
            Calendar prevDateCalendar = Calendar.getInstance();
            prevDateCalendar.setTime(previousDate);

            return prevDateCalendar;
        }

        /*
         * Updates the Enhanced Search entries for the newly loaded offers/coupons
         */
        protected void updateEnhancedSearch()
        {
            // New offers get fresh rows first, then the rows of updated offers are rewritten.
            insertNewOfferDataIntoEnhancedSearch();
            updateEnhancedSearchWithUpdatedOffers();
        }

        /**
         * Inserts one full-text search row per new offer. The row holds the brand and a
         * description built from l2Text (or l1Text when that is empty) plus the category, both
         * with stop words removed. The new row id is then written into the offer's searchid
         * column, and all inserts share one transaction.
         */
        private void insertNewOfferDataIntoEnhancedSearch() {
            Collection<Offer> newOffers = DigitalSolutionsWebService.getNewOffers();
            if(newOffers != null) {
                ContentValues values = new ContentValues();
                SQLiteDatabase offersDB = OffersProvider.getDBInstance();
                String tableName = OffersProviderTableDefs.SearchOffersTableDef.getTableName();
                DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(offersDB, tableName);
                int brandColumnIndex = 0;
                int descriptionColumnIndex = 0;
                boolean firstOffer = true;

                // Stop words come from app resources; filterStopWords compares them with
                // lower-cased tokens, so only lower-case entries can match.
                String[] stopWords = getResources().getStringArray(R.array.stop_words);

                offersDB.beginTransaction();
                for (Offer newOffer : newOffers) {
                    String brand = newOffer.brand;
                    StringBuilder desc = new StringBuilder(TextUtils.isEmpty(newOffer.l2Text) ? newOffer.l1Text : newOffer.l2Text);
                    desc.append(' ');
                    desc.append(newOffer.categoryDescription);

                    insertHelper.prepareForInsert();

                    // Column indexes are looked up once, on the first offer, and reused for the
                    // rest.
                    if(firstOffer) {
                        brandColumnIndex = insertHelper.getColumnIndex("brand");
                        descriptionColumnIndex = insertHelper.getColumnIndex("description");
                        firstOffer = false;
                    }

                    // Insert brand, description into fts database
                    insertHelper.bind(brandColumnIndex, filterStopWords(brand, stopWords));
                    insertHelper.bind(descriptionColumnIndex, filterStopWords(desc.toString(), stopWords));

                    // execute returns the new row id, or -1 on failure; a failed row leaves that
                    // offer without a searchid.
                    long searchId = insertHelper.execute();
                    if(searchId != -1) {
                    // Insert search table descriptor number into offer table
                        values.clear();
                        values.put("searchid", searchId);

                        offersDB.update(OffersProviderTableDefs.OffersTableDef.getTableName(),
                            values,
                            "id=?",
                            new String[] { String.valueOf(newOffer.rowId) });
                    } else {
                        Log.d(TAG, "Failed to insert offer fts row");
                    }
                }

                insertHelper.close();
                offersDB.setTransactionSuccessful();
                offersDB.endTransaction();
            }
        }

        /**
         * Splits on whitespace with StringTokenizer, drops tokens whose lower-case form is in
         * stopWords, and rejoins the rest with single spaces. With stop word "the", "The Best
         * Coffee" becomes "Best Coffee". Null or empty input gives an empty result, and an empty
         * stop list returns the input unchanged, original spacing included.
         */
        private String filterStopWords(String inputString, String[] stopWords) {
            if(TextUtils.isEmpty(inputString)) {
                return "";
            }
            if(stopWords.length == 0) {
                return inputString;
            }
            StringBuilder filteredString = new StringBuilder();

            StringTokenizer inputTokens = new StringTokenizer(inputString);
            Collection<String> stopWordsCollection = Arrays.asList(stopWords);

            while( inputTokens.hasMoreTokens() ) {
                String token = inputTokens.nextToken();
                if(stopWordsCollection.contains(token.toLowerCase())) {
                    continue;
                }

                if(filteredString.length() != 0) {
                    filteredString.append(" ");
                }
                filteredString.append(token);
            }

            return filteredString.toString();
        }

        /**
         * Rewrites the brand and description of each updated offer's existing search row through
         * the content provider, addressing the row by searchId. Offers with searchId -1 have no
         * row and are skipped.
         */
        private void updateEnhancedSearchWithUpdatedOffers() {
            ArrayList<Offer> updateOffers = DigitalSolutionsWebService.getUpdatedOffers();
            if(updateOffers != null) {
                ContentValues values = new ContentValues();

                for (Offer updatedOffer : updateOffers) {
                    if(updatedOffer.searchId == -1) {
                        // The offer record doesn't have a search record entry. This can occur if the insert of
                        // a new record into the search fts index fails. Skip it.
                        Log.w(LOG_TAG, "Updated offer record has no valid search record id. offer id = "
                                + updatedOffer.rowId);
                        continue;
                    }
                    String brand = updatedOffer.brand;
                    String description = TextUtils.isEmpty(updatedOffer.l2Text) ? updatedOffer.l1Text
                            : updatedOffer.l2Text;

                    values.clear();
                    values.put(UserDataTableDefs.EnhancedSearchTableDef.QUALIFIED_BRAND, brand);
                    values.put(UserDataTableDefs.EnhancedSearchTableDef.QUALIFIED_DESCRIPTION, description);

                    Uri updateUri = ContentUris.withAppendedId(
                            OffersProviderOperations.OpSearchOffers.CONTENT_URI, updatedOffer.searchId);
                    getContentResolver().update(updateUri, values, null, null);
                }
            }
        }
    }
    /**
     * The second half of the prompt flow, started by handleUserResponse or by a reconnect from
     * OFFERS_RESUMED_RESTART. It only loads coupon data: no cache cleanup, no location check and
     * no load-date update.
     */
    public class OffersResumedThread extends OffersInitialThread {
        public OffersResumedThread() {
            super();
            // Replaces the name set by the inherited constructor.
            setName("OffersResumedThread");
        }

        @Override
        public void run() {
            if(loadCouponData()) {
                updateStateMachine(TransitionEvent.ACTION_COMPLETE);

            } else {
                if(DBG) {
                    log("offers resume thread failed.");
                }
                updateStateMachine(TransitionEvent.DATA_ERROR);
            }
        }
    }
    /**
     * Loads featured programs and stores those that currently apply. It observes ImageLoader, so
     * programs whose images are not yet cached are inserted when the image arrives, possibly after
     * run has already reported ACTION_COMPLETE.
     */
    public class FeaturedProgramsThread extends Thread implements Observer {
        /**
         * Programs waiting for their image; guarded by this thread object's monitor, which update
         * shares.
         */
        private ArrayList<ImageLoadObject> mLoadingImages;
        /**
         * Set after every program has been examined, so update removes the observer only when no
         * more entries can be added.
         */
        private boolean mFeaturedProgramsQueueComplete;

        public FeaturedProgramsThread() {
            super("FeaturedProgramsThread");
            mLoadingImages = new ArrayList<ImageLoadObject>();
            mFeaturedProgramsQueueComplete = false;
        }

        @Override
        public void run() {
            setPriority(MAX_PRIORITY);

            GroceryIQPreferences pref = GroceryIQApp.getPreferences();

            boolean askedUserForLocation = (Boolean)pref.getPreference(ePreferenceId.ASKED_TO_USE_LOCATION);

            // Sends the same location prompt as the offers flow but reports no USER_PROMPT, so
            // loading continues. A reply still arrives as USER_RESPONSE through
            // UIBroadcastReceiver.
            if(!askedUserForLocation) {
                mUIReceiver = new UIBroadcastReceiver();
                getApplication().registerReceiver(mUIReceiver, new IntentFilter(StartupService.ACTION_LOCATION_READY));

                Intent intent = new Intent(ACTION_PROMPT_LOCATION);
                getApplication().sendStickyBroadcast(intent);
            }

            ArrayList<ProgramEntity> featuredPrograms = CouponingService.loadFeaturedProgramsFromNetwork(getApplication(),
                    AppInfo.getInstance());

            // A null list is the only failure case.
            if(featuredPrograms != null) {
                if(DBG) {
                    log("featured programs thread succeeded.");
                }
                loadFeaturedProgramImages(featuredPrograms);
                updateStateMachine(TransitionEvent.ACTION_COMPLETE);
            } else {
                if(DBG) {
                    log("featured programs thread failed.");
                }
                updateStateMachine(TransitionEvent.DATA_ERROR);
            }
        }

        /**
         * Keeps a program only when at least one of its coupon ids exists in the offers table,
         * categoryId is not negative, and the current time in seconds lies strictly between
         * startDate and endDate. A kept program is inserted now if its image is cached, or queued
         * for update otherwise.
         */
        public void loadFeaturedProgramImages(ArrayList<ProgramEntity> featuredPrograms) {
            Application application;
            ImageLoader loader;

            if(featuredPrograms != null) {
                application = getApplication();

                loader = ImageLoader.getImageLoader(getApplication());
                loader.addObserver(this);

                for(ProgramEntity program : featuredPrograms) {
                    long currentTime = System.currentTimeMillis()/1000;
                    String couponIds = "";
                    // Bound as selection arguments so the ids are never parsed as SQL
                    String[] selectionArgs = new String[program.couponIds.size()];
                    StringBuilder placeholders = new StringBuilder();

                    // Builds the stored id list and the placeholders together. Ids 11, 12, 13 give
                    // couponIds "11,12,13,", trimmed below to "11,12,13", and a clause of the form
                    // "offer-id column IN (?,?,?)" with three bound arguments.
                    for(int i = 0; i < program.couponIds.size(); i++) {
                        couponIds += program.couponIds.get(i) + ",";
                        selectionArgs[i] = String.valueOf(program.couponIds.get(i));
                        if(i > 0) {
                            placeholders.append(',');
                        }
                        placeholders.append('?');
                    }

                    if(couponIds.length() > 0) {
                        couponIds = couponIds.substring(0, couponIds.length() - 1);
                    }

                    String[] projection = {OffersTableDef.QUALIFIED_ROWID};
                    String whereClause = String.format("%s IN (%s)", OffersTableDef.QUALIFIED_OFFERID, placeholders);

                    Cursor couponCursor = getBaseContext().getContentResolver().query( OpOffersList.CONTENT_URI,
                            projection, whereClause, selectionArgs, null);

                    // Only the count is needed, so the cursor is closed right away.
                    boolean atLeastOneMatch = (couponCursor.getCount() > 0);

                    couponCursor.close();

                    if(atLeastOneMatch && program.categoryId > -1 &&
                       currentTime > program.startDate && currentTime < program.endDate) {
                        ContentValues values = new ContentValues();

                        values.put(FeaturedProgramsTableDef.QUALIFIED_ROWID, program.id);
                        values.put(FeaturedProgramsTableDef.QUALIFIED_CATEGORYID, program.categoryId);
                        values.put(FeaturedProgramsTableDef.QUALIFIED_STARTDATE, program.startDate);
                        values.put(FeaturedProgramsTableDef.QUALIFIED_ENDDATE, program.endDate);
                        values.put(FeaturedProgramsTableDef.QUALIFIED_OFFERIDS, couponIds);

                        boolean loaded = loader.isImageCached(program.imgUrl);

                        // A cached image lets the row be inserted at once with its file path.
                        if(loaded) {
                            String filePathAndName = ImageLoader.getCachedFileNameFromUrl(program.imgUrl, application);
                            values.put(FeaturedProgramsTableDef.QUALIFIED_IMG, filePathAndName);
                            insertFeaturedProgramEntity(values);
                        } else { //Cache miss
                            // The entry is queued under the monitor before loadImage is called, so
                            // the completion notice cannot arrive before the entry is in the list.
                            synchronized (this) {
                                mLoadingImages.add(new ImageLoadObject(application, values, program.imgUrl));
                            }
                            // Featured program images are queued at priority 990.
                            loader.loadImage(program.imgUrl, 990);
                        }
                    }
                }
                // If nothing was queued, no notice will come, so the observer is removed here.
                synchronized (this) {
                    mFeaturedProgramsQueueComplete = true;
                    if(mLoadingImages.size() == 0) {
                        loader.deleteObserver(this);
                    }
                }
            }
        }

        /**
         * ImageLoader calls this for each finished image. It removes every queued entry with that
         * URL, adds the file path to the entry's values and inserts the row. The index advances
         * only on a mismatch, because a removal shifts the next entry into place, so two programs
         * sharing one image are both inserted by one notice.
         */
        @Override
        public synchronized void update(Observable observable, Object data) {
            ImageLoader.LoaderObserverParam p = (ImageLoader.LoaderObserverParam) data;
            int x = 0;

            while(x < mLoadingImages.size()) {
                ImageLoadObject obj = mLoadingImages.get(x);

                if(obj != null && (p.getUrl()).compareTo(obj.mURL) == 0) {
                    ImageLoadObject nObj = mLoadingImages.remove(x);

                    nObj.mValues.put(FeaturedProgramsTableDef.QUALIFIED_IMG, p.getFilePathAndName());
                    insertFeaturedProgramEntity(nObj.mValues);

                    if(mLoadingImages.size() == 0 && mFeaturedProgramsQueueComplete) {
                        ImageLoader il = ImageLoader.getImageLoader(nObj.mApp);
                        //Clear the observer
                        il.deleteObserver(this);
                    }
                } else {
                    x++;
                }
            }
        }

        /**
         * Inserts one program row through the featured-programs content URI.
         */
        private void insertFeaturedProgramEntity(ContentValues values) {
            Application application = getApplication();

            application.getContentResolver().insert(OpFeaturedPrograms.CONTENT_URI, values);
        }

        /**
         * Pairs a program's pending row values with the image URL it is waiting on.
         */
        protected class ImageLoadObject {
            public ContentValues mValues;
            public String mURL;
            public Application mApp;

            ImageLoadObject(Application app, ContentValues val, String url) {
                mValues = val;
                mURL = url;
                mApp = app;
            }
        }
    }
    /**
     * Loads the loyalty card store list; on success it posts a sticky store-list-complete
     * broadcast before reporting ACTION_COMPLETE.
     */
    public class SavingsCardsStoresThread extends Thread {
        public SavingsCardsStoresThread() {
            super("SavingsCardsStoresThread");
        }

        @Override
        public void run() {
            setPriority(MAX_PRIORITY);

            if(DBG) {
                log("running savings cards stores thread.");
            }
            GroceryIQApp app = (GroceryIQApp)getApplication();
            LoyaltyCardManager loyaltyCardMgr = app.getLoyaltyCardManager();
            boolean returnStatus = loyaltyCardMgr.loadLoyaltyCardStores(null);

            if(returnStatus) {
                if(DBG) {
                    log("savings cards stores thread succeeded.");
                }

                Intent intent = new Intent("com.obletix.GroceryIQ.loyaltycardadmin.store_list_complete");
                getApplication().sendStickyBroadcast(intent);

                updateStateMachine(TransitionEvent.ACTION_COMPLETE);
            } else {
                if(DBG) {
                    log("savings cards stores thread failed.");
                }
                updateStateMachine(TransitionEvent.DATA_ERROR);
            }
        }
    }
    /**
     * Loads the loyalty cards for the stored user id; on success it posts the sticky loaded
     * broadcast, which startStateMachine removes at the next run.
     */
    public class SavingsCardsThread extends Thread {

        public SavingsCardsThread() {
            super("SavingsCardsThread");
        }

        @Override
        public void run() {
            setPriority(MAX_PRIORITY);

            if(DBG) {
                log("running savings cards thread.");
            }

            GroceryIQApp app = (GroceryIQApp)getApplication();
            LoyaltyCardManager loyaltyCardMgr = app.getLoyaltyCardManager();
            boolean returnStatus = loyaltyCardMgr.loadLoyaltyCards(
                    null, GroceryIQApp.getKeyStore().getUserId());

            if(returnStatus) {
                if(DBG) {
                    log("savings cards thread succeeded.");
                }

                getApplication().sendStickyBroadcast(mLoyaltyCardsLoadedIntent);

                updateStateMachine(TransitionEvent.ACTION_COMPLETE);
            } else {
                if(DBG) {
                    log("savings cards thread failed.");
                }
                updateStateMachine(TransitionEvent.DATA_ERROR);
            }

        }
    }
    /**
     * Fetches and applies user restrictions for this installation; this is the first step when
     * login data is valid.
     */
    public class UserRestrictionThread extends Thread {

        public UserRestrictionThread() {
            super("UserRestrictionsThread");
        }

        @Override
        public void run() {
            setPriority(MAX_PRIORITY);

            if(DBG) {
                log("running user restriction thread.");
            }
            GroceryIQApp app = (GroceryIQApp)getApplication();
            String installationId = AppInfo.getInstance().getAppInstallationId();

            boolean returnStatus =
                    CouponingService.getAndApplyUserRestrictions(
                            app, installationId, AppInfo.getInstance());

            if(returnStatus) {
                if(DBG) {
                    log("user restriction thread succeeded.");
                }
                updateStateMachine(TransitionEvent.ACTION_COMPLETE);
            } else {
                if(DBG) {
                    log("user restriction thread failed.");
                }
                updateStateMachine(TransitionEvent.DATA_ERROR);
            }
        }
    }
    /**
     * Uploads tracking entries once at least UAT_POST_INTERVAL seconds have passed since the last
     * post, comparing whole seconds.
     */
    public class PostUATThread extends Thread {
        public PostUATThread() {
            super("PostUATThread");
        }

        @Override
        public void run() {

            GroceryIQPreferences prefs = GroceryIQApp.getPreferences();
            long lastTrackingSent = (Long)prefs.getPreference(ePreferenceId.UAT_POST_TIME);

            long currentTime = System.currentTimeMillis();
            //Subtract from the last post time and check against the track interval
            if(DBG) {
                // The logged figure is now minus the due time, so it is negative while a post is
                // not yet due. If the last post was at 1000 s and the interval were 600 s, the
                // post is due at 1600 s; at 1300 s this logs -300 and skips the post.
                log(" Time since last UAT post " + (((currentTime / 1000) - ((lastTrackingSent / 1000) + TrackingNetworkCall.UAT_POST_INTERVAL))) + " secs, "
                        + "Post every " + TrackingNetworkCall.UAT_POST_INTERVAL + " secs");
            }

            // if it's been less than the preset interval
            if( (currentTime / 1000) < (lastTrackingSent / 1000 + TrackingNetworkCall.UAT_POST_INTERVAL)) {
                if(DBG) {
                    log("No need to post UAT");
                }
                updateStateMachine(TransitionEvent.ACTION_COMPLETE);
            } else {
                if(DBG) {
                    log("Post UAT");
                }
                TrackingNetworkCall tnc = new TrackingNetworkCall(getBaseContext());

                // A return of 2 is treated as DATA_ERROR and leaves the post time unchanged; any
                // other value counts as success and records the current time.
                int numberUATEntriesUploaded = tnc.execute();
                if(numberUATEntriesUploaded == 2) {
                    updateStateMachine(TransitionEvent.DATA_ERROR);
                } else {
                    updateStateMachine(TransitionEvent.ACTION_COMPLETE);
                    // Recorded after the success event; this time is the reference for the next
                    // run's interval check.
                    prefs.setPreference(ePreferenceId.UAT_POST_TIME, System.currentTimeMillis());
                }
            }
        }
    }
}
