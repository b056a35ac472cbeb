/*
 * Synchronizes the local list database with a list sharing web service over SOAP, and also handles
 * invitations, leaving a shared list and resets. Public entry points such as enableSync,
 * disableSync, sendSharingInvite, syncItemsNewThanDate and sendInvitationAcceptance raise the
 * in-progress flag and call syncWithTypeWrapper. The wrapper runs syncWithType and then commits or
 * ends the provider transaction and keeps or reverts the last-sync date. syncWithType builds the
 * request from the database, encodes it and wraps it in an envelope, and sends it through
 * DummyTransport, which streams and decodes the reply; the returned stores, aisles and items are
 * then applied through sProvider. Shared state lives in static fields: setContext must be called
 * first, and the transport hands its result back through static fields, so syncWithType is
 * synchronized and only one run at a time uses them.
 */
package com.obletix.mobile.listsharing;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.obletix.mobile.couponing.OffersProviderOperations;
import com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef;
import com.obletix.mobile.networking.NetworkHandler;
import com.obletix.mobile.networking.ThreadWithTimeoutInterface;
import com.obletix.mobile.networking.security.CipherKey;
import com.obletix.mobile.networking.security.UserInfo;
import com.obletix.mobile.productsearch.ItemProvider;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataBulkProvider;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataProvider;
import com.obletix.mobile.userdata.UserDataTableDefs;
import com.obletix.mobile.util.AppInfo;
import org.apache.commons.io.input.CharSequenceReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * List Sync Service applies the changes sent by the list sync web service to the local
 * database. The database updates of one sync run inside a single transaction that is
 * kept open for the whole sync process.
 */
public class ListSyncService {
    
    /**
     * Log tag used by every Log call in this class and in its nested transport.
     */
    final private static String TAG = "GIQLISTSYNC";

    /**
     * Key in the default shared preferences that holds one of the SYNC_MODE_* values; getSyncMode
     * reads it with SYNC_MODE_OFF as the default.
     */
    public final static String KEY_SYNC_MODE = "SYNC_POLLING_MODE";
    /**
     * Bundle key under which showResetListSharingDialog passes the user's email along with
     * MESSAGE_SHOW_RESET_DIALOG.
     */
    public final static String KEY_RESET_EMAIL = "RESET_EMAIL";

    /**
     * Sync modes stored under KEY_SYNC_MODE. isSyncEnabled treats INIT, INVIT and ON as enabled.
     * resetSync returns the mode to OFF, and several recovery paths move OFF or RESET on to INIT
     * before starting an InitSyncThread.
     */
    public final static int SYNC_MODE_OFF = 1;
    public final static int SYNC_MODE_INIT = 2;
    public final static int SYNC_MODE_ON = 3;
    public final static int SYNC_MODE_RESET = 4;
    public final static int SYNC_MODE_INVIT = 5;
    public final static int SYNC_MODE_DEPART = 6;

    /**
     * Broadcast actions. COMPLETED is sent by syncWithTypeWrapper after a sync that succeeded or
     * had nothing to change. RECEIVED is sent by refreshCartList, and only after changes were
     * applied.
     */
    public final static String INTENT_SYNC_CHANGES_COMPLETED = "com.obletix.mobile.listsharing.ListSyncService.SyncCompleted";
    public final static String INTENT_SYNC_CHANGES_RECEIVED = "com.obletix.mobile.listsharing.ListSyncService.SyncChangesReceived";

    /**
     * Values for Message.what, handed to mListSyncMessageHandler through sendMessageToHandler; the
     * dialog kinds carry their text as a String in obj.
     */
    public final static int MESSAGE_SHOW_DIALOG = 101;
    public final static int MESSAGE_ASK_SYNC = 102;
    public final static int MESSAGE_UPDATE_UI = 103;
    public final static int MESSAGE_SEND_INVITE_SUCCESS = 105;
    public final static int MESSAGE_SEND_INVITE_FAILURE = 106;
    public final static int MESSAGE_NETWORK_ERROR = 107;
    public final static int MESSAGE_SEND_LIST_SHARE = 108;
    public final static int MESSAGE_SEND_INVITE_LATER = 109;
    public final static int MESSAGE_SHOW_RESET_DIALOG = 110;

    /**
     * Invitation id and host email from the last pending-invitation response. getMapValue turns
     * missing values into empty strings, and sendInvitationAcceptance sends invitationId back to
     * the server unchanged.
     */
    private static String invitationId = null;

    private static String hostEmail = null;
    /**
     * Id of the logged-in user as a string, refreshed from UserInfo by generateSoapContent and by
     * the upgrade check.
     */
    private static String mUserId = null;
    /**
     * Raised around each public sync entry point; while it is set, syncItemsNewThanDate skips its
     * run.
     */
    private static boolean syncInProgress = false;

    /**
     * Receiver of every UI message built here; when it is null, messages are dropped without
     * notice.
     */
    public static IListSyncMessageHandler mListSyncMessageHandler = null;

    /**
     * Snapshot of every store row, refilled by getStores before each request is built and then
     * handed to the content builder.
     */
    private static ArrayList<Store> storesList = new ArrayList<Store>();

    /**
     * Sentinel meaning that no server-side failures are being counted.
     */
    private final static int RETRY_COUNTER_DISABLED = -1;

    /**
     * Used both as the start value of the error countdown and as the cap on send attempts after
     * socket timeouts.
     */
    private final static int MAX_RETRY_COUNTER = 5;

    /**
     * Countdown of server-side sync failures. The first failure moves it from -1 to 5, each later
     * failure subtracts 1, and at 0 syncWithType returns SYNC_STATE_NO_CHANGES without contacting
     * the server. A successful response puts it back to -1. Example: six server errors in a row
     * leave it at 0.
     */
    public static int sCurrentRetryCount = RETRY_COUNTER_DISABLED;

    /**
     * Callback through which the UI receives the Message objects built here; it is invoked on
     * whatever thread runs the sync.
     */
    public interface IListSyncMessageHandler {
        void handleMessage(Message message);
    }

    /**
     * Kind of the last server-side failure, SYNC_STATE_UNKNOWN_FORMAT or SYNC_STATE_SERVER_ERROR,
     * as set by syncWithType. sendInvitationAcceptance clears it before syncing and treats either
     * value as a completed acceptance.
     */
    public static int mSyncError = 0;

    /**
     * Timing marks, printed at the end of a successful syncWithType while logging is on. The pairs
     * cover content generation (0), encoding (1), response processing (3), applying changes (4),
     * the transport call (5) and a parse span (6).
     */
    private static Date startTotalTime = null;
    private static Date endTotalTime = null;

    private static Date startTime0 = null;
    private static Date endTime0 = null;

    private static Date startTime1 = null;
    private static Date endTime1 = null;

    private static Date startTime3 = null;
    private static Date endTime3 = null;

    private static Date startTime4 = null;
    private static Date endTime4 = null;

    private static Date startTime5 = null;
    private static Date endTime5 = null;

    private static Date startTime6 = null;
    private static Date endTime6 = null;

    /**
     * Set after the first network-error message. While it is set, failed incremental syncs send no
     * further MESSAGE_NETWORK_ERROR. The field is private and this class only ever sets it to
     * true.
     */
    private static boolean mErrorMessageDisplayed = false;

    public static Semaphore mSemaphore = new Semaphore(1, true);
    /**
     * Network caller most recently handed to sendSharingInvite, disableSync or enableSync.
     */
    public static ThreadWithTimeoutInterface mThread = null;

    /**
     * Values for the sync request type; generateSoapContent and syncWithType compare them with
     * equals.
     */
    public static final String SYNC_TYPE_INIT = "init";
    public static final String SYNC_TYPE_INCREMENT = "incr";

    /**
     * Results returned by syncWithType and syncWithTypeWrapper. NO_CHANGES also stands for a
     * skipped run, and UNKNOWN_FORMAT and SERVER_ERROR are also recorded in mSyncError.
     */
    public static final int SYNC_STATE_SUCCESS = 0;
    public static final int SYNC_STATE_NO_CHANGES = 1;
    public static final int SYNC_STATE_ERROR = 2;
    public static final int SYNC_STATE_INTERRUPTED = 3;
    public static final int SYNC_STATE_UNKNOWN_FORMAT = 4;
    public static final int SYNC_STATE_SERVER_ERROR = 5;

    public static final String SYNC_TYPE_INVITE = "invit";

    public static final String SYNC_TYPE_DEPART = "dep";

    /**
     * Columns that getStores reads into Store objects; each index is looked up by column name, so
     * the order here does not matter.
     */
    private static final String[] STORES_PROJECTION = new String[] {
        UserDataTableDefs.StoresTableDef.QUALIFIED_ROWID,
        UserDataTableDefs.StoresTableDef.QUALIFIED_NAME,
        UserDataTableDefs.StoresTableDef.QUALIFIED_STOREITEMSONLY,
        UserDataTableDefs.StoresTableDef.QUALIFIED_DELETED,
        UserDataTableDefs.StoresTableDef.QUALIFIED_MODTIME,
        UserDataTableDefs.StoresTableDef.QUALIFIED_UUID
    };

    /**
     * Columns read when the aisles of store 0 are copied into a received store that has no aisles.
     */
    private static final String[] AISLESLISTBYSTORE_PROJECTION = new String[] {
        UserDataTableDefs.AisleNamesTableDef.QUALIFIED_ROWID,
        UserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME,
        UserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID,
        UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE,
        UserDataTableDefs.AisleNamesTableDef.QUALIFIED_UUID
    };

    /**
     * Selects a remembered email row by exact address. sendSharingInvite uses it with
     * EMAIL_PROJECTION, while resetSync uses the projection without a selection.
     */
    private static final String EMAIL_SELECTION = UserDataTableDefs.UserEmailTableDef.QUALIFIED_EMAIL + " = ?";
    private static final String[] EMAIL_PROJECTION = new String[] {
        UserDataTableDefs.UserEmailTableDef.QUALIFIED_ROWID,
        UserDataTableDefs.UserEmailTableDef.QUALIFIED_EMAIL,
        UserDataTableDefs.UserEmailTableDef.QUALIFIED_NAME
    };

    public static final boolean USE_OPTIMIZED_DECODING = true;

    /**
     * Last sync date read by {@link #generateSoapContent(String, String)} when the database has changed.
     * It is written back as the last sync date when a sync fails.
     */
    private static long mPrevSyncDate = 0L;
    /**
     * Time stamp taken by generateSoapContent for the current run. 0 means no last-sync date is to
     * be written or reverted for this run, and syncWithType sets it to 0 before each run.
     */
    private static long mCurrentSyncDate = 0;

    /**
     * Appends a time-stamped entry to a per-user text file in external storage whose name contains
     * the user's email. Nothing is written while no email is known, and an IOException is only
     * printed. Callers invoke it only while sync logging is enabled.
     */
    private static void logToFile(CharSequence logMe) {
        FileWriter upFile;
        try {
            UserInfo keyStore = UserInfo.getInstance(mContext);
            if((keyStore != null) && (keyStore.getEmailAddress() != null)) {
                String logFileName = "/giqSync_" + new String(keyStore.getEmailAddress()) + ".txt";
                String fileName = Environment.getExternalStorageDirectory() + logFileName;
                Log.d(TAG, "Log to File " + fileName);
                upFile = new FileWriter(fileName, true);
                Date dt = new Date();
                // Time of day on a 12-hour clock with an AM/PM marker and no date, so entries
                // written on different days look alike.
                Format formatter = new SimpleDateFormat("hh:mm:ss a");
                upFile.append(formatter.format(dt)).append("\n");
                upFile.append(logMe);
                upFile.append("\n");
                upFile.flush();
                upFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return true if the value of {@link #getSyncMode()} is either {@link #SYNC_MODE_ON} or {@link #SYNC_MODE_INIT}
     * or {@link #SYNC_MODE_INVIT}.
     */
    static public boolean isSyncEnabled () {
        int syncMode = getSyncMode ();
        return (syncMode == SYNC_MODE_INIT) ||
            (syncMode == SYNC_MODE_INVIT) ||
            (syncMode == SYNC_MODE_ON);
    }

    public static void setListSyncMessageHandler(IListSyncMessageHandler IListsyncMessageHandler) {
        mListSyncMessageHandler = IListsyncMessageHandler;
    }

    public static boolean isSyncInProgress() {
        return syncInProgress;
    }

    public synchronized static void setSyncInProgress(boolean isSyncInProgress) {
        syncInProgress = isSyncInProgress;
    }

    /**
     * It is the caller's responsibility to ensure {@link #setContext(Context)} has been call before calling this method.
     */
    public static int getSyncMode() {
        // Both this method and setSyncMode need mContext, but only this one checks it.
        if (mContext == null) {
            throw new IllegalStateException("setContext must have been called first!");
        }
            
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A device that never stored a mode counts as SYNC_MODE_OFF.
        return prefs.getInt(KEY_SYNC_MODE, SYNC_MODE_OFF);
    }

    /**
     * It is the caller's responsibility to ensure {@link #setContext(Context)} has been call before calling this method.
     */
    public static void setSyncMode(int syncMode) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putInt (KEY_SYNC_MODE, syncMode);
        // commit writes synchronously, so a getSyncMode call right after it sees the new value.
        editor.commit ();
    }

    public static ArrayList<Long> getNewlyAddedItemIds() {
        // Ids of the items updated or inserted by the last completed addNewItems. The value is
        // null before any completed run and after an interrupted one.
        return sNewlyAddedItems;
    }

    public static void setContext(Context context) {
        // Must run before any other method here: preferences, the content resolver, broadcasts and
        // UserInfo all go through this context.
        mContext = context;
    }

    public static long getTimeNow() {
        return new Date().getTime();
    }

    private static String getMapValue(HashMap<String, String> map, String key) {
        // Missing keys become "", so callers can use equals or TextUtils.isEmpty without a null
        // check; Integer.parseInt or Long.parseLong on that "" throws NumberFormatException.
        String value = map.get(key);
        value = (value == null) ? "" : value;
        return value;
    }

    private static void handlePendingInvitation(Context context) {
        // An id of "-1" or an unknown host email means there is nothing to ask. Otherwise the
        // question text goes in msg.obj with MESSAGE_ASK_SYNC. The context parameter is not used.
        if (getInvitationId() != null && !getInvitationId().equals("-1") && getHostEmail() != null) {
            Message msg;
            msg = new Message();
            msg.what = MESSAGE_ASK_SYNC;
            msg.obj = "List Sharing Invitation: You've been invited by\n" + getHostEmail() + "\n" + "to sync with their Grocery iQ lists. Do you accept?";
            
            if(mListSyncMessageHandler != null) {
                mListSyncMessageHandler.handleMessage(msg);
            }
        }
    }

    /**
     * Asks the server for a pending invitation for emailID and stores its id and host email in the
     * static fields. A positive id is tracked and offered to the user. Zero or a negative id means
     * none is pending, and a device whose mode is OFF or RESET is then moved to INIT and an
     * InitSyncThread is started. An empty id does neither. Returns false only when the request
     * itself failed.
     */
    public static boolean getPendingSyncInvitation(String emailID, Context context, AppInfo appInfo) {
        boolean invitationReceived = true;
        PendingInvitationMessage.Request req = new PendingInvitationMessage.Request();
        req.setEmail(emailID);

        PendingInvitationMessage.Response resp = new PendingInvitationMessage.Response();

        boolean status = NetworkHandler.SendRequest(req, resp, appInfo);
        if (status) {
            SyncUtils.log("getPendingSyncInvitation, send request OK");
            HashMap<String, String> responseValues = resp.getResponseValues();
            invitationId = getMapValue(responseValues, "InvitationID");
            hostEmail = getMapValue(responseValues, "HostEmail");
            if (!TextUtils.isEmpty(invitationId)) {
                // A non-numeric id makes parseInt throw out of this method.
                int value = Integer.parseInt(invitationId);
                SyncUtils.log("getPendingSyncInvitation, invitation id: " + value);
                if (value > 0) {
                    UserInfo keyStore = UserInfo.getInstance(mContext);
                    UserActionTracking tracking = UserActionTracking.getInstance(mContext);
                    String userId = null;
                    // getUserId can be null, so the tracking event is sent only when an id is
                    // known.
                    byte[] idBytes = keyStore.getUserId();
                    if ( idBytes != null ){
                        userId = new String(idBytes);
                    }
                    if ( userId != null ){
                        tracking.trackEvent("ListSharingInvitationReceived", userId);
                    }
                    handlePendingInvitation(context);
                } else {
                    int syncMode = getSyncMode ();
                    SyncUtils.log("getPendingSyncInvitation, no invitations, sync mode: " + syncMode);
                    if (syncMode == SYNC_MODE_RESET ||
                        syncMode == SYNC_MODE_OFF) {
                        setSyncMode(SYNC_MODE_INIT);
                        SyncUtils.log("getPendingSyncInvitation, sync mode set to INIT");
                        new InitSyncThread ().start ();
                    }
                }
            }
        } else {
            invitationReceived = false;
        }
        return invitationReceived;
    }

    public static String getInvitationId() {
        return invitationId;
    }

    public static void setInvitationId(String invId) {
        invitationId = invId;
    }

    public static String getHostEmail() {
        return hostEmail;
    }

    public static void setHostEmail(String email) {
        hostEmail = email;
    }

    public static String getAppVersion() {
        return AppInfo.getInstance().getAppVersion();
    }

    public static String getDeviceType() {
        return AppInfo.getInstance().getDeviceType();
    }

    public static String getSoftwareVersion() {
        // Sent to the server in the oS tag.
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getWebServiceDeviceId() {
        // Installation id from AppInfo, sent as the device id in the dID and pDID tags.
        return AppInfo.getInstance().getAppInstallationId();
    }


    /**
     * Sends the user's answer to the invitation, retrying every 5 s until the request goes
     * through; an interrupt during the wait ends the method with no further step. On acceptance
     * with status OK and a positive host user id, local sharing state is reset, the host id is
     * stored and an init sync is run. The outcome of that sync decides between turning sync ON and
     * showing a dialog followed by a reset. A decline only sends the answer.
     */
    public static void sendInvitationAcceptance(boolean accepted, ThreadWithTimeoutInterface thread, AppInfo appInfo) {
        UserInfo keyStore = UserInfo.getInstance(mContext);

        // Request body in the service's tag format. nID is sent as the constant 10, and
        // invitationId is whatever the last pending-invitation response held.
        String answer = "<acc>" + (accepted ? "true" : "false") + "</acc>" + "<nID>10</nID>" + "<uID>" + new String(keyStore.getUserId()) + "</uID>"
                + "<invId>" + invitationId + "</invId>" + "<aVer>" + getAppVersion() + "</aVer>" + "<dTyp>" + getDeviceType() + "</dTyp>" + "<oS>"
                + getSoftwareVersion() + "</oS>" + "<dID>" + getWebServiceDeviceId() + "</dID>" + "<EmailID>" + new String(keyStore.getEmailAddress()) + "</EmailID>";
        SyncUtils.log("sendInvitationAcceptance, answer: " + answer);
        ResponsePendingInvitationMessage.Request req = new ResponsePendingInvitationMessage.Request();
        req.setResponse(answer);
        ResponsePendingInvitationMessage.Response resp = new ResponsePendingInvitationMessage.Response();
        boolean status = false;
        // Re-try to send the request until is goes through.
        while (!status) {
            status = NetworkHandler.SendRequest(req, resp, appInfo);
            if (!status) {
                Log.i(TAG, "Sending invitation acceptance did not go through, we try again.");
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }

        if (accepted) {
            Message msgDialog;
            try {
                HashMap<String, String> responseValues = resp.getResponseValues();
                String status1 = getMapValue(responseValues, "Status");
                // getMapValue never returns null, so only the equals check decides. Any status
                // other than OK shows the error dialog and resets sync.
                if (status1 != null && status1.equals("OK")) {
                    // An empty or non-numeric UserID throws here and is caught below; no sync is
                    // started and only the in-progress flag is written.
                    long hostUserId = Long.parseLong(getMapValue(responseValues, "UserID"));
                    if (hostUserId > 0) {
                        setSyncInProgress(true);
                        SyncUtils.log("sendInvitationAcceptance() puts syncProgress to true");

                        // Reset the previous list stored for sharing, if found
                        resetSync();

                        // resetSync sets the host user id to 0, so it must run before this line or
                        // the new host id would be wiped.
                        SyncUtils.setHostUserId(hostUserId, mContext);
                        SyncMessage.Request syncMessageRequest = new SyncMessage.Request();
                        syncMessageRequest.setType(SYNC_TYPE_INIT);
                        SyncUtils.log("sendInvitationAcceptance put sync mode to SYNC_MODE_INIT");
                        setSyncMode(SYNC_MODE_INIT);
                        // Cleared so that the checks below only see an error recorded by this
                        // sync.
                        mSyncError = 0;
                        int retVal = syncWithTypeWrapper(syncMessageRequest, thread);
                        // Server-side errors (unknown format or server error) still count as a
                        // joined list and switch sync ON. Only other failures, such as network
                        // errors or an interrupt, reset sharing and ask the user for a new
                        // invitation.
                        if (retVal == SYNC_STATE_SUCCESS ||
                            retVal == SYNC_STATE_NO_CHANGES ||
                            mSyncError == SYNC_STATE_UNKNOWN_FORMAT ||
                            mSyncError == SYNC_STATE_SERVER_ERROR) {
                            Message InvitationMsg = new Message();
                            InvitationMsg.what = MESSAGE_UPDATE_UI;
                            sendMessageToHandler(InvitationMsg);
                            SyncUtils.log("sendInvitationAcceptance put sync mode to SYNC_MODE_ON");
                            setSyncMode(SYNC_MODE_ON);
                        } else {
                            msgDialog = new Message();
                            msgDialog.what = MESSAGE_SHOW_DIALOG;
                            msgDialog.obj = "An error has reset your List Sharing settings. Please ask the host to invite you again.";
                            resetSync();
                            sendMessageToHandler(msgDialog);
                            SyncUtils.log("sendInvitationAcceptance put sync mode back to to SYNC_MODE_OFF");
                            Message InvitationMsg = new Message();
                            InvitationMsg.what = MESSAGE_UPDATE_UI;
                            sendMessageToHandler(InvitationMsg);
                        }
                    }
                } else {
                    Log.e(TAG, "Error from server: " + getMapValue(responseValues, "Message"));
                    msgDialog = new Message();
                    msgDialog.what = MESSAGE_SHOW_DIALOG;
                    msgDialog.obj = "An error has reset your List Sharing settings. Please ask the host to reset his list sharing and to invite you again.";
                    resetSync();
                    sendMessageToHandler(msgDialog);
                    Message InvitationMsg = new Message();
                    InvitationMsg.what = MESSAGE_UPDATE_UI;
                    sendMessageToHandler(InvitationMsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even after an exception, because the catch above swallows everything.
            setSyncInProgress(false);
            SyncUtils.log("sendInvitationAcceptance() puts syncProgress to false");
        }
    }

    /**
     * sendSharingInvite
     * 
     * @param emailToInvite
     * @return the result of syncWithTypeWrapper
     */
    public static int sendSharingInvite(String emailToInvite, ThreadWithTimeoutInterface thread) {

        // Single argument for EMAIL_SELECTION, used after the sync to look up the invited address.
        String[] selectionArgs = new String[] {
            emailToInvite
        };
        SyncUtils.log("Send an invitation to "+emailToInvite);

        int retVal = SYNC_STATE_ERROR;
        // Kept in the static field and also passed on as the network caller to monitor for
        // timeouts.
        mThread = thread;
        try {
            setSyncInProgress(true);
            SyncUtils.log("sendSharingInvite() puts syncProgress to true");
            SyncMessage.Request syncMessageRequest = new SyncMessage.Request();
            syncMessageRequest.setType(SYNC_TYPE_INVITE);
            syncMessageRequest.emailToInvite = emailToInvite;
            // For the invite type, generateSoapContent reads no sync date, so an invite never
            // changes the last-sync date.
            retVal = syncWithTypeWrapper(syncMessageRequest, thread);
            AutoSync.nextCommand();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Remember the invited email address
        Cursor cur = mContext.getContentResolver().query(UserDataOperations.OpUserEmail.CONTENT_URI, EMAIL_PROJECTION, EMAIL_SELECTION, selectionArgs, null);
        // Stores the address whatever the sync result was, but only when no row with that exact
        // address exists, so repeated invites add no duplicates. A null cursor skips this step.
        if (cur != null) {
            if (cur.getCount() == 0) {
                ContentValues cv = new ContentValues();
                cv.put(UserDataTableDefs.UserEmailTableDef.QUALIFIED_EMAIL, emailToInvite);
                mContext.getContentResolver().insert(UserDataOperations.OpUserEmail.CONTENT_URI, cv);
            }
            cur.close();
        }
        // Cleared even when the sync threw, because that exception was caught above.
        setSyncInProgress(false);
        SyncUtils.log("sendSharingInvite() puts syncProgress to false");
        return retVal;
    }

    /**
     * Key in the separate "LIST_SYNC" preferences file, not in the default file that holds the
     * sync mode.
     */
    public static final String SYNC_APP_UPGRADE_STATE_PREF_NAME = "SYNC_APP_UPGRADE_STATE";
    /** No upgrade operation has been performed yet. */
    public static final int SYNC_APP_UPGRADE_STATE_NOT_PERFORMED = 0;
    /** The participant upgrade would not modify any state, so it was skipped. */
    public static final int SYNC_APP_UPGRADE_STATE_NOT_NEEDED = 1;
    /**
     * The logged in user is the host, so no participant upgrade was needed.
     */
    public static final int SYNC_APP_UPGRADE_STATE_HOST_UPGRADED = 2;
    /**
     * Participant was upgraded to use the application ID.
     */
    public static final int SYNC_APP_UPGRADE_STATE_PARTICIPANT_UPGRADED = 3;
    
    /**
     * 
     * @return The app upgrade state stored in shared preferences found at
     *         {@link #SYNC_APP_UPGRADE_STATE_PREF_NAME}.
     */
    private static int getSyncAppUpgradeState() {
        // A missing key reads as NOT_PERFORMED, which makes the upgrade run once on a device that
        // never stored a state.
        int syncAppUpgradeState = mContext.getSharedPreferences ("LIST_SYNC", 0).getInt (
            SYNC_APP_UPGRADE_STATE_PREF_NAME,
            SYNC_APP_UPGRADE_STATE_NOT_PERFORMED);
        return syncAppUpgradeState;
    }

    private static void setSyncAppUpgradeState(int newSyncAppUpgradeState) {
        SharedPreferences.Editor listSyncPrefEditor = mContext.getSharedPreferences ("LIST_SYNC", 0).edit ();
        listSyncPrefEditor.putInt (SYNC_APP_UPGRADE_STATE_PREF_NAME, newSyncAppUpgradeState);
        listSyncPrefEditor.commit ();
    }
    
    /**
     * Performs a one-time upgrade for clients which need to use the application ID instead of the device ID.
     * <p/>
     * If this method returns {@code true}, then the caller should assume that all the calls to
     * {@link #setSyncMode(int)} and {@link #resetSync()} were invoked as necessary.
     * @return false if sending the upgrade request failed, true otherwise
     */
    public static boolean upgradeParticipantToUseApplicationIdIfNeeded() {
        // Any stored value other than NOT_PERFORMED skips the work. The host branch and the
        // logged-out branch record a state at once. The null-device-id branch records none, so the
        // check runs again on the next call. The participant branch records its state only after
        // the request went through.
        boolean success = true;
        boolean upgradeAlreadyPerformed = (getSyncAppUpgradeState() != SYNC_APP_UPGRADE_STATE_NOT_PERFORMED);
        if (upgradeAlreadyPerformed) {
            SyncUtils.log("Sync app upgrade already performed.");
        } else {
            byte[] userId = UserInfo.getInstance(mContext).getUserId();
            mUserId = (userId == null) ? null : new String(userId);
            long hostId = SyncUtils.getHostUserId (mContext);

            // With no stored host id the user's own id stands in, so the comparison below treats
            // the user as the host. Example: host id 0 and user "42" give "42", which equals
            // mUserId.
            String hostIdString = 0L == hostId ?
                                        mUserId : String.valueOf(SyncUtils.getHostUserId (mContext));
            // If either id is missing, no user is logged in.
            if (hostIdString != null && mUserId != null) {
                if (hostIdString.equals(mUserId)) {
                    SyncUtils.log("Sync app upgrade not needed because logged in user is the host.");
                    setSyncAppUpgradeState (SYNC_APP_UPGRADE_STATE_HOST_UPGRADED);
                    // Host path: clear sharing state and the previous sync date, then start over
                    // with an init sync.
                    resetSync();
                    mPrevSyncDate = 0L;
                    setSyncMode(SYNC_MODE_INIT);
                    new InitSyncThread().start();
                } else {
                    
                    // read the device id
                    TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    // Without a device id, the participant is reset to a private list, an init
                    // sync is started, the user is told to wait for a new invitation from
                    // hostEmail, and the event is tracked.
                    if (null == telephonyManager.getDeviceId ()) {
                        resetSync ();
                        mPrevSyncDate = 0L;
                        setSyncMode (SYNC_MODE_INIT);
                        new InitSyncThread().start();
                        Message msgDialog = new Message();
                        msgDialog.what = MESSAGE_SHOW_DIALOG;
                        String rcvdMsg = AppInfo.getInstance().getAppDisplayName()
                            + " has detected you are having list sync problems.  List sync will be reset to try to resolve the problem.  You will need to be invited again by "
                            + hostEmail + ".";
                        msgDialog.obj = rcvdMsg;
                        sendMessageToHandler(msgDialog);
                        UserInfo keyStore = UserInfo.getInstance(mContext);
                        UserActionTracking tracking = UserActionTracking.getInstance(mContext);
                        tracking.trackEvent("ListSharingParticipantResetNullDeviceId", new String(keyStore.getUserId()));
                    } else {
                        SyncUtils.log("Upgrading participant to use application ID");
                        try {
                            // Upgrade payload: the host id, this participant's user id, and the
                            // installation id from AppInfo in pDID. nID and pNID are sent as the
                            // constant 10.
                            String payload = "<nID>10</nID>" + "<uID>" + hostIdString + "</uID>"
                                    + "<pUID>" + mUserId + "</pUID>"
                                    + "<pNID>10</pNID>"
                                    + "<pDID>" + getWebServiceDeviceId() + "</pDID>"
                                    + "<aVer>" + getAppVersion() + "</aVer>"
                                    + "<dTyp>" + getDeviceType() + "</dTyp>"
                                    + "<oS>" + getSoftwareVersion() + "</oS>";
            
                            SyncUtils.log("upgradeParticipantToUseApplicationIdIfNeeded request: " + payload);
                            AppUpgradeMessage.Request request = new AppUpgradeMessage.Request();
                            request.setPayload(payload);
                            AppUpgradeMessage.Response response = new AppUpgradeMessage.Response();
                            boolean requestSent = false;
                            // Re-try to send the request until is goes through.
                            while (!requestSent) {
                                // Same retry as for the invitation answer: every 5 s until sent.
                                // An interrupt ends the method with false and records no state.
                                requestSent = NetworkHandler.SendRequest(request, response, AppInfo.getInstance());
                                if (!requestSent) {
                                    Log.i(TAG, "Sending sync AppUpgrade did not go through, we try again.");
                                    try {
                                        Thread.sleep(5000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        return false;
                                    }
                                }
                            }
                            SyncUtils.log("Successfully upgraded participant to use application ID");
                            // Recorded only after the server accepted the request, so a failed
                            // attempt is retried on the next call.
                            setSyncAppUpgradeState (SYNC_APP_UPGRADE_STATE_PARTICIPANT_UPGRADED);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A runtime failure leaves the state at NOT_PERFORMED and returns
                            // false.
                            success = false;
                        }
                    }
                }
            } else {
                SyncUtils.log("Sync app upgrade not needed because user is not logged in.");
                setSyncAppUpgradeState (SYNC_APP_UPGRADE_STATE_NOT_NEEDED);
            }
        }
        return success;
    }

    /**
     * Sends a depart request. On SUCCESS or NO_CHANGES the local sharing state is cleared with
     * resetSync; any other result leaves it in place.
     */
    public static int disableSync(ThreadWithTimeoutInterface thread) {
        /* Send over a type = depart */
        int retVal = SYNC_STATE_ERROR;
        try {
            setSyncInProgress(true);
            SyncUtils.log("DisableSync() puts syncProgress to true");
            mThread = thread;
            SyncMessage.Request syncMessageRequest = new SyncMessage.Request();
            syncMessageRequest.setType(SYNC_TYPE_DEPART);

            retVal = syncWithTypeWrapper(syncMessageRequest, thread);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (retVal == SYNC_STATE_SUCCESS) {
            resetSync();
        }else if(retVal == SYNC_STATE_NO_CHANGES ){
            resetSync();
        }
        setSyncInProgress(false);
        SyncUtils.log("DisableSync() puts syncProgress to false");
        return retVal;
    }

    /**
     * Runs an init-type sync under the in-progress flag and returns its state; this method does
     * not change the sync mode.
     */
    public static int enableSync(ThreadWithTimeoutInterface thread) {
        int retVal = SYNC_STATE_ERROR;
        try {
            setSyncInProgress(true);
            mThread = thread;
            SyncUtils.log("enableSync() puts syncProgress to true");
            SyncMessage.Request syncMessageRequest = new SyncMessage.Request();
            syncMessageRequest.setType(SYNC_TYPE_INIT);
            SyncUtils.log("enableSync, type set to INIT");
            retVal = syncWithTypeWrapper(syncMessageRequest, thread);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setSyncInProgress(false);
        SyncUtils.log("enableSync() puts syncProgress to false");
        return retVal;
    }

    /**
     * Incremental sync. It returns NO_CHANGES without sending a request when another sync is
     * running or the mode is not SYNC_MODE_ON, and it monitors no network caller for timeouts.
     */
    public static int syncItemsNewThanDate() {
        int retVal = SYNC_STATE_ERROR;
        if (!isSyncInProgress()) {
            try {
                int syncMode = getSyncMode();
                if (syncMode != SYNC_MODE_ON) {
                    // This return comes before the flag is raised, so there is nothing to undo.
                    return SYNC_STATE_NO_CHANGES;
                }
                setSyncInProgress(true);
                SyncUtils.log("SyncItemsNewthanDate() puts syncProgress to true");
                SyncMessage.Request syncMessageRequest = new SyncMessage.Request();
                syncMessageRequest.setType(SYNC_TYPE_INCREMENT);

                retVal = syncWithTypeWrapper(syncMessageRequest, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            setSyncInProgress(false);
            SyncUtils.log("SyncItemsNewThanDate() puts syncProgress to false");
        } else {
            SyncUtils.log("SyncItemsNewThanDate() returning SYNC_STATE_NO_CHANGES (sync already in progress)");
            retVal = SYNC_STATE_NO_CHANGES;
        }
        return retVal;
    }

    /**
     * Refills storesList with every store row, deleted ones included, for generateSoapContent. It
     * queries through sProvider, so syncWithTypeWrapper must have created the provider first.
     */
    public static void getStores() {
        storesList.clear();
        Cursor storeCursor = sProvider.query(UserDataOperations.OpAllStoresList.CONTENT_URI, // Use the default content URI from UserDataOperations.
            STORES_PROJECTION, // Return the store columns.
            null, // No where clause, return all records.
            null, // No where clause, therefore no where column values.
            null // Use the default sort order.
            );

        // An empty table leaves storesList empty.
        if (storeCursor.moveToFirst()) {

            int storeidColumn = storeCursor.getColumnIndex(UserDataTableDefs.StoresTableDef.QUALIFIED_ROWID);
            int storeNameColumn = storeCursor.getColumnIndex(UserDataTableDefs.StoresTableDef.QUALIFIED_NAME);
            int storeItemsOnlyColumn = storeCursor.getColumnIndex(UserDataTableDefs.StoresTableDef.QUALIFIED_STOREITEMSONLY);
            int storeUUIDColumn = storeCursor.getColumnIndex(UserDataTableDefs.StoresTableDef.QUALIFIED_UUID);
            int storeDeleted = storeCursor.getColumnIndex(UserDataTableDefs.StoresTableDef.QUALIFIED_DELETED);
            int storeModtime = storeCursor.getColumnIndex(UserDataTableDefs.StoresTableDef.QUALIFIED_MODTIME);

            do {
                Store store = new Store();

                store.name = storeCursor.getString(storeNameColumn);
                store.id = storeCursor.getInt(storeidColumn);
                // Flags are stored as integers; only 1 reads as true.
                store.itemsOnly = storeCursor.getInt(storeItemsOnlyColumn) == 1;
                store.uuid = storeCursor.getString(storeUUIDColumn);
                store.deleted = storeCursor.getInt(storeDeleted) == 1;
                store.modTime = storeCursor.getLong(storeModtime);
                storesList.add(store);
            } while (storeCursor.moveToNext());
        }
        storeCursor.close();
    }

    /**
     * Shared by every static method here; set through setContext.
     */
    static Context mContext;
    
    /**
     * TODO: Modify {@link #generateSoapContent(String, String)} to instantiate {@link ListSyncDataContentBuilder} on a
     * separate thread.
     * This reads the cart and generates a XML SOAP Message to be sent to the web service.
     * 
     * @param type : the sync type (init, incr, invit or dep)
     * @return the generated sync content
     */
    public static StringBuilder generateSoapContent(String type, String emailToInvite) {
        // Builds the plain request body for one sync type. Only init syncs, and incremental syncs
        // with local changes, take a new sync time and read the previous last-sync date;
        // syncWithType and the wrapper later write or revert those values. Invite and depart runs
        // never take one. ListSyncDataContentBuilder decides what goes into the body.
        SyncUtils.log("generateSoapContent - Sync data to be sent - Start");
        getStores();
        SyncUtils.log("Sync type = " + type);

        // Check if there were some modifications on any items or deleted items
        boolean doingIncrementalSync = !(type.equals(SYNC_TYPE_DEPART)) && (type.equals(SYNC_TYPE_INIT) || (!type
                .equals(SYNC_TYPE_INVITE) && AutoSync.hasDBChanged()));
        if (doingIncrementalSync) {
            mCurrentSyncDate = getTimeNow();
            mPrevSyncDate = SyncUtils.getLastSyncDate(mContext);
        }

        /*
         * mUserId is the logged in user; the host ID falls back to it when no host user ID is stored.
         */
        UserInfo keyStore = UserInfo.getInstance(mContext);
        // The id is only refreshed when it is known, so a missing id keeps the value from an
        // earlier call.
        byte[] userID = keyStore.getUserId();
        if(userID != null) {
            mUserId = new String(userID);
        }

        SyncUtils.log("User Id = " + mUserId);
        // The host id identifies the shared list; without one, the user is treated as the host of
        // their own list.
        String hostOrUserId = SyncUtils.getHostUserId (mContext) == 0L ? mUserId : String.valueOf(SyncUtils.getHostUserId (mContext));
        ListSyncDataContentBuilder contentBuilder = new ListSyncDataContentBuilder (type, emailToInvite, mUserId, hostOrUserId, doingIncrementalSync, mContext);
        contentBuilder.setAppVersion(getAppVersion());
        contentBuilder.setDeviceId(getWebServiceDeviceId());
        contentBuilder.setDeviceType(getDeviceType());
        contentBuilder.setSoftwareVersion(getSoftwareVersion());
        contentBuilder.setStores(storesList);
        return contentBuilder.build();
    }

    /**
     * Created lazily by syncWithTypeWrapper; every provider query and transaction call in the sync
     * path goes through it.
     */
    static UserDataBulkProvider sProvider;

    /**
     * Runs syncWithType and then settles the transaction and the last-sync date. SUCCESS marks the
     * transaction successful, and every result except NO_CHANGES calls endTransaction. This
     * matches syncWithType, which begins the transaction only when a response carries stores or
     * items. Failures and exceptions restore mPrevSyncDate when this run took a sync time. SUCCESS
     * also broadcasts the received changes and updates the UI, and SUCCESS or NO_CHANGES send the
     * completed broadcast.
     */
    public static int syncWithTypeWrapper(SyncMessage.Request syncMessageRequest, ThreadWithTimeoutInterface networkCallerToMonitor) {
        if(sProvider == null) {
            sProvider = UserDataBulkProvider.getInstance(mContext);
        }
        int retVal = SYNC_STATE_ERROR; // Default return value
        try {
            retVal = syncWithType(syncMessageRequest, networkCallerToMonitor);
            SyncUtils.log("syncWithTypeWrapper, syncWithType result: " + retVal);
            if (retVal == SYNC_STATE_SUCCESS) {
                sProvider.setTransactionSuccessful();
            } else if (retVal != SYNC_STATE_NO_CHANGES && 0 != mCurrentSyncDate) {
                /*
                 * Revert to the last-synced date read before the sync.
                 */
                SyncUtils.setLastSyncDate(mPrevSyncDate, mContext);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception interrupted sync");
            e.printStackTrace();
            /*
             * Revert to the last-synced date read before the sync.
             */
            if (0 != mCurrentSyncDate) {
                SyncUtils.setLastSyncDate(mPrevSyncDate, mContext);
            }
        } finally {
            // NO_CHANGES returns from syncWithType before beginTransaction is called, so there is
            // nothing to end.
            if (retVal != SYNC_STATE_NO_CHANGES) {
                sProvider.endTransaction();
            }
        }
        if (retVal == SYNC_STATE_SUCCESS) {
            SyncUtils.log("Call refresh cart list");
            refreshCartList();
            Message InvitationMsg = new Message();
            InvitationMsg.what = MESSAGE_UPDATE_UI;
            sendMessageToHandler(InvitationMsg);
        }

        // Listeners get this for runs with or without changes, but not for failures.
        if (retVal == SYNC_STATE_SUCCESS || retVal == SYNC_STATE_NO_CHANGES) {
            Intent i = new Intent();
            i.setAction(INTENT_SYNC_CHANGES_COMPLETED);
            mContext.sendBroadcast(i);
        }
        return retVal;
    }

    /**
     * @param syncMessageRequest
     * @param networkCallerToMonitor
     * @return one of the SYNC_STATE_* values
     */
    public synchronized static int syncWithType(SyncMessage.Request syncMessageRequest, ThreadWithTimeoutInterface networkCallerToMonitor) {

        /*
         * Support a simple mechanism for skipping sync if a previous operation has failed.
         */
        if (sCurrentRetryCount == 0) {
            if (SyncUtils.isSyncLoggable()) {
                Log.i(TAG, "skip sync because errors counter == 0");
            }
            // Reported as NO_CHANGES, so the wrapper ends no transaction and leaves the last-sync
            // date alone. Since no request is made, the counter stays at 0 until other code sets
            // the public field again.
            return SYNC_STATE_NO_CHANGES;
        }

        // Start of generating the XML Message
        if (SyncUtils.isSyncLoggable()) {
            SyncUtils.log("Start generating Soap content");
            // Start marks are taken only while logging is on, and the summary at the end reads
            // them only under the same check.
            startTotalTime = new Date();
            startTime0 = new Date();
        }

        /*
         * generateSoapContent() sets mCurrentSyncDate when the database has changed.
         */
        mCurrentSyncDate = 0;
        // The steps run in order: build the request body, encode and wrap it, send it and decode
        // the reply through DummyTransport, check the status, then apply the changes to the
        // database. An interrupt of the current thread is checked between these steps and usually
        // ends the run with SYNC_STATE_INTERRUPTED.
        StringBuilder content = generateSoapContent(syncMessageRequest.getType(), syncMessageRequest.emailToInvite);
        // End of generating the XML Message
        if (SyncUtils.isSyncLoggable()) {
            endTime0 = new Date();

            // With logging on, the whole unencoded body goes to logcat and to the per-user file.
            Log.d(TAG, "Sync request content: " + content);

            logToFile("Sync request content: ");
            logToFile(content);
        }

        /*
         * Bail out here if thread has been interrupted.
         */
        if (Thread.currentThread().isInterrupted()) {
            Log.e (TAG, "Thread interrupted after generating SOAP content");
            return SYNC_STATE_INTERRUPTED;
        }

        String finalXmlPrefix = "";

        // Start of encoding the content
        if (SyncUtils.isSyncLoggable()) {
            SyncUtils.log("Start encrypting the content");
        }

        // Fixed SOAP 1.2 envelope opening, up to the start of a CDATA section. The partner token
        // and PID from SyncMessage.Request are sent in clear, ahead of the encoded data.
        finalXmlPrefix = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                            "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                                "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                                "xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
                                "<soap12:Body><Sync xmlns=\"http:/www.obletix.com/OfferServices/\">" +
                                        "<sPartnerToken>" + SyncMessage.Request.PARTNER_CODE + "</sPartnerToken>" +
                                        "<nPID>" + SyncMessage.Request.PID + "</nPID>" +
                                        "<data><![CDATA[";

        if (SyncUtils.isSyncLoggable()) {
            startTime1 = new Date();
        }
        // Quotes are counted before encoding
        int quoteCharCount = countQuotesToReplaceWithPlaceholder (content);
        // Text inserted after each quote; see replaceQuotesWithSillyPlaceholder.
        String quoteCharPlaceholder = getQuoteCharPlaceholderString();
        // Upper estimate of the final length, so the builder grows at most once: prefix, body, two
        // extra chars per counted quote, the PID length and the closing tags. Example: a
        // 10,000-char body with 30 quotes gets 60 extra chars for the placeholders.
        int estimatedEncContentLen = finalXmlPrefix.length() + content.length() + quoteCharCount *
        		quoteCharPlaceholder.length() + SyncMessage.Request.PID.length() + "]]></data></Sync></soap12:Body></soap12:Envelope>".length();
        // Reserving now avoids repeated reallocation during the encode, insert and append steps on
        // a large body.
        content.ensureCapacity (estimatedEncContentLen);
        // Only the body is encoded; the prefix is inserted afterwards, so the envelope markup
        // itself is never encoded.
        CipherKey.encode(content, SyncMessage.Request.PID);
        if (SyncUtils.isSyncLoggable()) {
            endTime1 = new Date();
        }
        // Each quote left in the encoded body becomes "#|#", so no double quote remains inside the
        // CDATA section.
        replaceQuotesWithSillyPlaceholder (content, quoteCharCount, quoteCharPlaceholder);
        // Order matters: the placeholder pass runs before the prefix is inserted, so the quoted
        // attribute values of the envelope stay intact.
        content.insert (0, finalXmlPrefix);
        content.append("]]></data></Sync></soap12:Body></soap12:Envelope>");

        // End of encoding the content

        /*
         * bail out and interrupt here
         */
        if (Thread.currentThread().isInterrupted()) {
            Log.e (TAG, "Thread interrupted after encoding SOAP content");
            return SYNC_STATE_INTERRUPTED;
        }

        SyncMessage.Response syncMessageResponse = new SyncMessage.Response();
        // DummyTransport.call sends the prebuilt content bytes and never serializes this envelope,
        // although the envelope is still passed to it.
        SoapObject rpc = syncMessageRequest.generateSoapObject();
        SoapSyncEnvelope envelope = new SoapSyncEnvelope(SoapSerializationEnvelope.VER12);
        envelope.env = syncMessageRequest.getEnvelope();
        envelope.setAddAdornments(false);
        envelope.implicitTypes = true;
        envelope.dotNet = true;
        envelope.bodyOut = rpc;
        // The transport holds the finished body. Its result and mState are static fields that are
        // read back after the call.
        DummyTransport transport = new DummyTransport(syncMessageRequest.getTargetURI(), content);

        /*
         * bail out and interrupt here
         */
        if (Thread.currentThread().isInterrupted()) {
            Log.e (TAG, "Thread interrupted after generating message bodies");
            return SYNC_STATE_INTERRUPTED;
        }

        boolean error = false;
        boolean bTryAgain = true;
        int nLoop = 0;

        if (null != networkCallerToMonitor) {
            // The monitor watches the network attempts below and is stopped in the finally block
            // once no retry is planned.
            networkCallerToMonitor.startLookingForTimeout ();
        } /* if: null != networkCallerToMonitor */

        // One pass per send attempt. Only a SocketTimeoutException sets bTryAgain again, and only
        // while nLoop is below MAX_RETRY_COUNTER. nLoop counts attempts, so at most five are made.
        // Example: timeouts on attempts 1 to 4 retry, and a timeout on attempt 5 leaves the loop
        // with no response.
        while (bTryAgain) {
            try {
                bTryAgain = false;
                SyncUtils.log("Start sending/receiving the message to the server:"+nLoop++);
                transport.call(syncMessageRequest.getSoapAction(), envelope);

                /*
                 * bail out and interrupt here
                 */
                if (Thread.currentThread().isInterrupted()) {
                    Log.e (TAG, "Thread interrupted after making the transport call");
                    return SYNC_STATE_INTERRUPTED;
                } /* if */
                SyncUtils.log("Start processing the response");
                // The transport sets this when the response claimed to be gzip but was not in gzip
                // format; no result is processed in that case.
                if (DummyTransport.mState == SYNC_STATE_UNKNOWN_FORMAT) {
                    Log.e(TAG, "Sync state unknown format");
                    error = true;
                    break;
                }

                if (SyncUtils.isSyncLoggable()) {
                    startTime3 = new Date();
                }
                // Parses the decoded text into return values, stores and items.
                syncMessageResponse.process(transport.result);
                if (SyncUtils.isSyncLoggable()) {
                    endTime3 = new Date();
                }

                /*
                 * Bail out here if thread has been interrupted.
                 */
                if (Thread.currentThread().isInterrupted()) {
                    Log.e (TAG, "Thread interrupted after processing the call");
                    error = true;
                    // bTryAgain is already false here, so continue just leaves the loop with the
                    // error flag set.
                    continue;
                }
            } catch (SoapFault e) {
                // SOAP faults and XML parse errors end the loop without a retry.
                bTryAgain = false;
                error = true;
                Log.e(TAG, "Error, remote problem with SOAP request " + e.faultstring);
            } catch (XmlPullParserException e) {
                bTryAgain = false;
                error = true;
                Log.e(TAG, "Error parsing xml for response");
            } catch (SocketTimeoutException e) {
            /* socket timeout exception, lets go again */
                bTryAgain = nLoop < MAX_RETRY_COUNTER;
                // SocketTimeoutException is a subtype of IOException, so this clause has to come
                // before the general IOException clause for the retry to happen.
                Log.e(TAG, "SocketTimeoutException with making request trying again");
            } catch (IOException e) {
                // An IOException with the message "Canceled" comes from the transport's interrupt
                // checks and ends the run at once with SYNC_STATE_ERROR. Other IO errors fall
                // through to the status checks below.
                Log.e(TAG, "IO Error with making request");

                // getMessage() can return null.
                if (null != e.getMessage () && e.getMessage ().equals ("Canceled")) {
                    /*
                     * The request was canceled.
                     */
                    return SYNC_STATE_ERROR;
                } /* if */
                e.printStackTrace();
                error = true;
            } catch (StringIndexOutOfBoundsException err) {
                // A StringIndexOutOfBoundsException raised while reading the response ends the run
                // with SYNC_STATE_ERROR, skipping the retry counter and the message handling
                // below.
                Log.e(TAG, "Error decoding response from the server");
                return SYNC_STATE_ERROR;
            } finally {
                // While a retry is pending, the monitor keeps running into the next attempt.
                if (null != networkCallerToMonitor && !bTryAgain) {
                    networkCallerToMonitor.stopLookingForTimeout ();
                } /* if */
            } /* finally */
        } /* while */

        // The status is compared with ok, ignoring case; a missing Status becomes "" through
        // getMapValue and counts as a failure.
        HashMap<String, String> returnValues = syncMessageResponse.getResponseValues();
        String statusString = getMapValue(returnValues, "Status");
        SyncUtils.log("syncWithType, response status: " + statusString);
        
        if (statusString == null) {
            error = true;
            statusString = "";
        }
        boolean status = statusString.equalsIgnoreCase("ok");

        // The failure branch picks one reaction based on the server message, and every branch
        // returns SYNC_STATE_ERROR.
        if (error || !status) {

            /*
             * Bail out here if thread has been interrupted.
             */
            String message = "Thread interrupted";
            // When the thread is interrupted, the server message is ignored and the fixed text
            // falls through to the generic network-error branch.
            if (Thread.currentThread().isInterrupted()) {
                Log.e (TAG, "Thread interrupted before sync response handled");
            } else {
                message = getMapValue(returnValues, "Message");
            }
            Log.d(TAG, "Error while applying sync");
            Log.d(TAG, "With message: " + message);

            // These messages end an invite: the user is shown a dialog and nothing else changes.
            if (message.equals("UserwithGroup") || message.equals("UserHost")) {
                Message msgDialog;
                msgDialog = new Message();
                msgDialog.what = MESSAGE_SHOW_DIALOG;
                msgDialog.obj = "This user cannot be invited at this time. Please have them reset List Sharing before trying again.";
                sendMessageToHandler(msgDialog);
            } else if (message.equals("Master has turned off Sync")) {

                // The host stopped sharing. The participant is reset to a private list, the
                // previous sync date is read again, an init sync is started if the mode allows,
                // and the event is tracked.
                Message msgDialog;
                msgDialog = new Message();
                msgDialog.what = MESSAGE_SHOW_DIALOG;
                msgDialog.obj = "The host is no longer sharing this list. You are now hosting your own list.";
                resetSync();
                // resetSync has just set the last-sync date to 0, so 0 is what a later revert
                // would write.
                mPrevSyncDate = SyncUtils.getLastSyncDate(mContext);
                if (getSyncMode() == SYNC_MODE_OFF || getSyncMode() == SYNC_MODE_RESET) {
                    setSyncMode(SYNC_MODE_INIT);
                    new InitSyncThread().start();
                }
                sendMessageToHandler(msgDialog);
                UserInfo keyStore = UserInfo.getInstance(mContext);
                UserActionTracking tracking = UserActionTracking.getInstance(mContext);
                tracking.trackEvent("ListSharingParticipantBooted", new String(keyStore.getUserId()));
            } else if (message.equals("UserInviteOpen")) {
                // Invite sent to an address that already has an open invitation.
                Message msgDialog;
                msgDialog = new Message();
                msgDialog.what = MESSAGE_SHOW_DIALOG;
                msgDialog.obj = "You have already invited this user to share your list.";
                sendMessageToHandler(msgDialog);
            } else if (message.equalsIgnoreCase("Error in Server's Sync method. Please contact Administrator")
                    || (DummyTransport.mState == SYNC_STATE_UNKNOWN_FORMAT)) {

                // Reduce counter by 1 and if it reaches 0 we'll stop auto-sync
                sCurrentRetryCount = (sCurrentRetryCount == RETRY_COUNTER_DISABLED) ? MAX_RETRY_COUNTER : sCurrentRetryCount - 1;
                if (SyncUtils.isSyncLoggable()) {
                    Log.i(TAG, "Sync failed, counter = " + sCurrentRetryCount);
                }

                // mSyncError tells sendInvitationAcceptance which kind of server failure happened.
                if (DummyTransport.mState == SYNC_STATE_UNKNOWN_FORMAT) {
                    mSyncError = SYNC_STATE_UNKNOWN_FORMAT;
                } else {
                    mSyncError = SYNC_STATE_SERVER_ERROR;
                }

                // If this is the last retry then force a UI update.
                if (sCurrentRetryCount == 0) {
                    // At 0 the check at the top skips every further sync, so the UI is refreshed
                    // one last time.
                    Message InvitationMsg = new Message();
                    InvitationMsg.what = MESSAGE_UPDATE_UI;
                    sendMessageToHandler(InvitationMsg);
                }
            } else {
                // Generic branch, covering network errors and interrupts.
                boolean setMsg = true;
                // Incremental syncs report only the first such error of the process; every other
                // type always reports.
                if (syncMessageRequest.type.equals(SYNC_TYPE_INCREMENT)) {
                    if (mErrorMessageDisplayed) {
                        setMsg = false;
                    }
                }
                if (setMsg) {
                    mErrorMessageDisplayed = true;
                    Message errorMsg = new Message();
                    errorMsg.what = MESSAGE_NETWORK_ERROR;
                    // The request type goes in obj, so the handler can tell which kind of sync
                    // failed.
                    errorMsg.obj = syncMessageRequest.type;
                    sendMessageToHandler(errorMsg);
                }
                Log.e(TAG, "Network problem while syncing, will try again later");

                if (syncMessageRequest.type.equals(SYNC_TYPE_INIT)) {
                    // A failed init sync also calls AutoSync.addCommand.
                    AutoSync.addCommand(2);
                }
                // Reverted here and again in the wrapper; both write the same mPrevSyncDate.
                if ((syncMessageRequest.type.equals(SYNC_TYPE_INIT) || syncMessageRequest.type.equals(SYNC_TYPE_INCREMENT)) && 0 != mCurrentSyncDate) {
                    /*
                     * Revert to the last-synced date read before the sync.
                     */
                    SyncUtils.setLastSyncDate(mPrevSyncDate, mContext);
                }
            }

            return SYNC_STATE_ERROR;
        }

        // Reset temporary retry counter, since current sync was successful
        sCurrentRetryCount = RETRY_COUNTER_DISABLED;

        // An empty response has nothing to commit, so no transaction is begun, which matches the
        // wrapper skipping endTransaction for NO_CHANGES. The new sync time is still saved when
        // this run took one.
        if (syncMessageResponse.getStores().size() == 0 && syncMessageResponse.getItems().size() == 0) {
            // No changes in the db
            SyncUtils.log("Sync didn't make any modification to the db");
            /*
             * Set last-synced date in preference store to the current date.
             */
            if (0 != mCurrentSyncDate) {
                SyncUtils.setLastSyncDate(mCurrentSyncDate, mContext);
            }
            return SYNC_STATE_NO_CHANGES;
        }
        SyncUtils.log("Start handling the sync response");
        // Begun only once there are changes to apply; syncWithTypeWrapper marks it successful or
        // just ends it.
        sProvider.beginTransaction();
        
        // Start of processing the resulting server response
        if (SyncUtils.isSyncLoggable()) {
            startTime4 = new Date();
        }

        // On an interrupt, the partly applied changes stay in the open transaction, which the
        // wrapper ends without marking it successful.
        if (!handleSyncResponse(syncMessageResponse.getStores(), syncMessageResponse.getItems())) {
            if(SyncUtils.isSyncLoggable()) {
                Log.e(TAG, "Thread interrupted during sync response handling");
            }
            return SYNC_STATE_INTERRUPTED;
        }

        if (SyncUtils.isSyncLoggable()) {
            endTime4 = new Date();
        }
        // End of processing the resulting server response

        String nextPackageID = getMapValue(returnValues, "SyncPackageID");
        // Depart responses leave the stored package id alone, and an empty id also keeps the old
        // one.
        if (!syncMessageRequest.getType().equals(SYNC_TYPE_DEPART)) {
            if(!(TextUtils.isEmpty(nextPackageID))) {
                // Parsed again from the map; this is the same value as nextPackageID.
                int newValue = Integer.parseInt(getMapValue(returnValues, "SyncPackageID"));
                SyncUtils.setLastSyncPackageId(newValue, mContext);
            }
        }

        /*
         * Set last-synced date in preference store to the current date, if one was set for this sync.
         */
        if (0 != mCurrentSyncDate) {
            // Saved only after all changes were applied, so an interrupted run keeps the old date
            // through the wrapper's revert.
            SyncUtils.setLastSyncDate(mCurrentSyncDate, mContext);
        }

        if (SyncUtils.isSyncLoggable()) {
            endTotalTime = new Date();
        }

        if (SyncUtils.isSyncLoggable()) {

            // Durations in milliseconds between the marks above; the start marks were taken under
            // the same logging check.
            Log.e(TAG, "Sync was done in " + (endTotalTime.getTime() - startTotalTime.getTime()) + " ms\n");

            Log.e(TAG, "Time to generate Soap content: " + (endTime0.getTime() - startTime0.getTime()) + " ms");
            Log.e(TAG, "Time to encrypt the content: " + (endTime1.getTime() - startTime1.getTime()) + " ms");
            Log.e(TAG, "Time to send/receive the message: " + (endTime5.getTime() - startTime5.getTime()) + " ms");
            Log.e(TAG, "Time to parse soap response: " + (endTime6.getTime() - startTime6.getTime()) + " ms");
            Log.e(TAG, "Time to process the response: " + (endTime3.getTime() - startTime3.getTime()) + " ms");
            Log.e(TAG, "Time to handle the sync response: " + (endTime4.getTime() - startTime4.getTime()) + " ms");
        }
        return SYNC_STATE_SUCCESS;
    }

    /**
     * Counts the double quotes in the body. The count sizes the buffer reservation and lets the
     * replacement skip a body without quotes.
     */
    private static int countQuotesToReplaceWithPlaceholder(StringBuilder encryptedContent) {
        int countOfQuotes = 0;
        for (int iiChar = 0; iiChar < encryptedContent.length(); ++ iiChar) {
            if ('"' == encryptedContent.charAt (iiChar)) {
                ++ countOfQuotes;
            }
        }
        return countOfQuotes;
    }

    /**
     * Two characters are inserted after each quote, so each quote makes the body two characters
     * longer.
     */
    private static String getQuoteCharPlaceholderString () {
        return "|#";
    }

    /**
     * Walks the builder from the end, so an insertion never shifts characters that have not been
     * visited yet. Each '"' becomes '#' followed by the placeholder; with "|#" the text a"b turns
     * into a#|#b. countOfQuotes only drives the zero check and the capacity reservation; the loop
     * replaces every quote it finds.
     */
    private static void replaceQuotesWithSillyPlaceholder (StringBuilder encryptedContent, int countOfQuotes, String SILLY_PLACEHOLDER_THE_REST) {
        if (countOfQuotes > 0){
            final int SILLY_PLACEHOLDER_LENGTH_DIFF = SILLY_PLACEHOLDER_THE_REST.length();
            int requiredCapacity = encryptedContent.length() + countOfQuotes * SILLY_PLACEHOLDER_LENGTH_DIFF;
            encryptedContent.ensureCapacity (requiredCapacity);
            
            for (int iiChar = encryptedContent.length() - 1; iiChar >= 0; -- iiChar) {
                if ('"' == encryptedContent.charAt (iiChar)) {
                    encryptedContent.setCharAt (iiChar, '#');
                    encryptedContent.insert (iiChar + 1, SILLY_PLACEHOLDER_THE_REST);
                    
                }
            }
        }
    }

    /**
     * Drops the message when no handler is set; the handler runs on the calling thread.
     */
    public static void sendMessageToHandler(Message message) {
        if (mListSyncMessageHandler != null) {
            mListSyncMessageHandler.handleMessage(message);
        }
    }

    /**
     * Applies stores and aisles first, then rebuilds the UUID maps so that items can resolve the
     * stores and custom aisles inserted a moment earlier. The maps are released after the items.
     * Returns false when either step saw an interrupt.
     */
    private static boolean handleSyncResponse(ArrayList<Store> orphanedStoresReceived, ArrayList<Item> orphanedItemsReceived) {
        
        if (!updateStoresAndAisles(orphanedStoresReceived)) {
            return false;
        }
        // Must come after the store update and before addNewItems, which reads both maps through
        // getStoreId and getCategoryId.
        refreshStoreUUIDMap();
        refreshCategoryUUIDMap();
        boolean itemsAdded = addNewItems(orphanedItemsReceived);
        releaseStoreUUIDMap();
        releaseCategoryUUIDMap();
        
        return itemsAdded;
    }

    /**
     * Tells listeners that the local lists have changed.
     */
    private static  void refreshCartList() {
        Intent i = new Intent();
        i.setAction(INTENT_SYNC_CHANGES_RECEIVED);
        mContext.sendBroadcast(i);
    }

    /**
     * For each received store: skip the one with UUID "0", find the local row by UUID, update it
     * or insert it (unless it arrives deleted), then write its aisles. A store that arrives with
     * no aisles gets copies of the aisles of store 0. Returns false as soon as an interrupt is
     * seen after a store; the stores already written stay in the transaction.
     */
    private static boolean updateStoresAndAisles(ArrayList<Store> orphanedStoresReceived) {
        boolean hasUpdatedStore = false;
        final int storesCount = orphanedStoresReceived.size();
        SyncUtils.log("updateStoresAndAisles - Start  # Stores = " + storesCount);
        for (int iiStore = 0; iiStore < storesCount; ++ iiStore) {
            Store currStore = orphanedStoresReceived.get (iiStore);
            
            Uri rowURI;
            Cursor storeCursor;

            // UUID "0" is logged as Any Store and is never written from sync data.
            if(currStore.uuid.equals("0")) {
                SyncUtils.log("Skip adding Any Store");
                continue;
            }
            
            int storeId;
            
            String STORE_SELECTION = UserDataTableDefs.StoresTableDef.QUALIFIED_UUID + " = ?";
            String[] selectionArgs = new String[] {
                currStore.uuid
            };

            SyncUtils.log("Check if Store exists : Name = " + currStore.name + " UUID = " + currStore.uuid);

            final String[] storesProjection = new String[] {
                UserDataTableDefs.StoresTableDef.QUALIFIED_ROWID,
                UserDataTableDefs.StoresTableDef.QUALIFIED_UUID,
                UserDataTableDefs.StoresTableDef.QUALIFIED_SEQUENCE,
            };
            
            storeCursor = sProvider.query(UserDataOperations.OpAllStoresList.CONTENT_URI,
                                                storesProjection, STORE_SELECTION,
                                                selectionArgs, null);

            // The same values serve both update and insert, UUID included.
            ContentValues storeCV = new ContentValues();
            storeCV.put(UserDataTableDefs.StoresTableDef.QUALIFIED_NAME, currStore.name);
            // The boolean is stored directly, and getStores reads this column back with 1 as true.
            storeCV.put(UserDataTableDefs.StoresTableDef.QUALIFIED_STOREITEMSONLY, currStore.itemsOnly);
            storeCV.put(UserDataTableDefs.StoresTableDef.QUALIFIED_MODTIME, currStore.modTime);
            storeCV.put(UserDataTableDefs.StoresTableDef.QUALIFIED_DELETED, (currStore.deleted ? 1 : 0));
            storeCV.put(UserDataTableDefs.StoresTableDef.QUALIFIED_UUID, currStore.uuid);

            if (storeCursor.getCount() > 0) {
                SyncUtils.log("Store does exist : " + currStore.name);
                storeCursor.moveToFirst();

                // Scans for the first row whose UUID equals the incoming one.
                if (storeCursor.getCount() > 1) {
                    SyncUtils.log("More than one store with same UUID");
                    boolean moreStores = storeCursor.moveToFirst();
                    while (moreStores
                            && !currStore.uuid.equals(storeCursor
                                    .getString(storeCursor.getColumnIndex(UserDataTableDefs.StoresTableDef.QUALIFIED_UUID)))) {
                        moreStores = storeCursor.moveToNext();
                    }
                }
                int storeIdx = storeCursor.getColumnIndex(UserDataTableDefs.StoresTableDef.QUALIFIED_ROWID);
                storeId = storeCursor.getInt(storeIdx);
                rowURI = ContentUris.withAppendedId(UserDataOperations.OpAllStoresList.CONTENT_URI, storeId);
                /* Update the store */
                try {
                    SyncUtils.log("Update store " + currStore.name);
                    // A constraint clash on update is only logged: the store keeps its old values,
                    // hasUpdatedStore stays unchanged, and its aisles are still processed.
                    sProvider.update(rowURI, storeCV, null, null);
                    hasUpdatedStore = true;
                } catch (SQLiteConstraintException e) {
                    if (SyncUtils.isSyncLoggable()) {
                        Log.d(TAG, "Problem with updating duplicate store UUID: " + currStore.uuid, e);
                    }
                }

            } else {
                
                /* Ignore the store if it has been deleted */
                if (currStore.deleted) {
                    SyncUtils.log("Ignore store it has been deleted" + currStore.name);
                    storeCursor.close();
                    continue;
                }
                SyncUtils.log("Insert store " + currStore.name);
                // The row id comes from the returned URI and is used for the aisle rows below.
                rowURI = sProvider.insert(UserDataOperations.OpAllStoresList.CONTENT_URI, storeCV);
                storeId = (int) ContentUris.parseId(rowURI);

            }
            storeCursor.close();

            /* Consider the case when currStore.aisles.count == 0 */
            int aisleCount = currStore.aisles.size();
            SyncUtils.log("Update aisles for store : " + currStore.name + "Aisle Count = " + aisleCount);
            if(aisleCount == 0) {
                SyncUtils.log("Aisle count for store is 0, duplicate aisles from Any Store");
                // For now when an aisle count is 0 duplicate aisles from any store to avoid having store's without aisles.
                rowURI = ContentUris.withAppendedId(UserDataOperations.OpAislesListByStore.CONTENT_URI, 0);
                Cursor aislesListByStoreCursor = sProvider.query(rowURI,
                        AISLESLISTBYSTORE_PROJECTION, null, null, null);
                if (aislesListByStoreCursor.moveToFirst()) {
    
                    int aisleNameIdx = aislesListByStoreCursor.getColumnIndex(UserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME);
                    int aisleCategoryIdx = aislesListByStoreCursor.getColumnIndex(UserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID);
                    int aisleSequenceIdx = aislesListByStoreCursor.getColumnIndex(UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE);
    
                    do {
                        String aName = aislesListByStoreCursor.getString(aisleNameIdx);
                        int aCategoryID = aislesListByStoreCursor.getInt(aisleCategoryIdx);
                        int aSequence = aislesListByStoreCursor.getInt(aisleSequenceIdx);
                        Aisle newAisle = new Aisle();
                        newAisle.catID = aCategoryID;
                        newAisle.deleted = false;
                        newAisle.hidden = false;
                        newAisle.name = aName;
                        // Copies get sequence + 1 because the write below stores sequence - 1, so
                        // the stored order comes out unchanged. A hidden template aisle at -1
                        // becomes 0 and is stored as hidden again.
                        newAisle.sequence = aSequence + 1;
                        newAisle.storeID = currStore.uuid;
                        newAisle.dID = 0;
                        // The category id is also used as the UUID, which the check below reads as
                        // an aisle looked up by category id.
                        newAisle.uuid = String.valueOf(aCategoryID);
                        currStore.aisles.add(newAisle);
                    } while (aislesListByStoreCursor.moveToNext());
                }
                aislesListByStoreCursor.close();
                aisleCount = currStore.aisles.size();
            }

            for (int iiAisle = 0; iiAisle < aisleCount; ++ iiAisle) {
                Aisle currAisle = currStore.aisles.get (iiAisle);

                /* Validate that the aisle does belong to the current store */
                if (currAisle.storeID != null && currAisle.storeID.equals(currStore.uuid)) {

                    /*
                     * An aisle whose UUID equals its category ID is looked up by category ID, otherwise by UUID.
                     */
                    boolean uuidIsTemporaryAutoGeneratedValue = true;
                    // Example: uuid "12" with catID 12 is looked up by category id. Uuid "12" with
                    // catID 7, a non-numeric uuid, or an empty uuid (which fails to parse) is
                    // looked up by UUID.
                    if(TextUtils.isDigitsOnly(currAisle.uuid)) {
                        try {
                            int tempAisleUUID = Integer.valueOf(currAisle.uuid);
                            if(currAisle.catID == tempAisleUUID) {
                                uuidIsTemporaryAutoGeneratedValue = false;
                            }
                        } catch (NumberFormatException e) {

                        }
                    }

                    // Lookups go through this store's aisles-by-store URI.
                    Uri aisleDetailURI = ContentUris.withAppendedId(UserDataOperations.OpAislesListByStore.CONTENT_URI, storeId);
                    String SELECTION;
                    String[] args;
                    String[] AISLE_PROJECTION = new String[] {
                        UserDataTableDefs.AisleNamesTableDef.QUALIFIED_ROWID
                    };
                    if(uuidIsTemporaryAutoGeneratedValue) {
                        SELECTION = UserDataTableDefs.AisleNamesTableDef.QUALIFIED_UUID + " = ?";
                        args = new String[] {
                            (currAisle.uuid)
                        };
                    } else {
                        SELECTION = UserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID + " = ?";
                        args = new String[] {
                            Integer.toString(currAisle.catID)
                        };
                    }

                    Cursor aislesNamesCursor = sProvider.query(aisleDetailURI, AISLE_PROJECTION, SELECTION, args, null);

                    // Check if aisle is hidden, if it is assigns sequence as -1
                    int aisleSequence = 0;
                    // Server sequences are shifted down by one. Zero, negative, hidden or deleted
                    // aisles are stored as -1, which storeWithIdHasVisibleAisleWithCategoryId
                    // treats as not visible. Example: sequence 3 is stored as 2.
                    if (currAisle.deleted || currAisle.hidden || currAisle.sequence <= 0) {
                        aisleSequence = -1;
                    } else if (currAisle.sequence > 0) {
                        aisleSequence = currAisle.sequence - 1;
                    }

                    if (aislesNamesCursor.getCount() > 0) {
                        SyncUtils.log("Aisle already exists update : " + currAisle.name + " UUID = " + currAisle.uuid);
                        aislesNamesCursor.moveToFirst();

                        // Only the name and sequence of an existing aisle change; its category and
                        // UUID stay as they are.
                        ContentValues aislesCV = new ContentValues();
                        aislesCV.put(UserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME, currAisle.name);
                        aislesCV.put(UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE, aisleSequence);

                        int aisleIdIdx = aislesNamesCursor.getColumnIndex(UserDataTableDefs.AisleNamesTableDef.QUALIFIED_ROWID);
                        int id = aislesNamesCursor.getInt(aisleIdIdx);
                        Uri uri = ContentUris.withAppendedId(UserDataOperations.OpAislesListByStore.CONTENT_URI, storeId);
                        uri = ContentUris.withAppendedId(uri, id);
                        try {
                            // Written to the store-and-aisle row URI; a constraint clash is only
                            // logged.
                            sProvider.update(uri, aislesCV, null, null);
                        } catch (SQLiteConstraintException e) {
                            if (SyncUtils.isSyncLoggable()) {
                                Log.e(TAG, "Problem with updating duplicate aisle UUID: " + currAisle.uuid, e);
                            }
                        }
                    } else {
                        SyncUtils.log("Aisle does not exist add : " + currAisle.name + " UUID = " + currAisle.uuid);
                        // A new aisle first gets a name row holding the category id; UUID-keyed
                        // aisles also store their UUID there.
                        ContentValues aislesCV = new ContentValues();
                        aislesCV.put(UserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME, currAisle.name);
                        aislesCV.put(UserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID, currAisle.catID);
                        if(uuidIsTemporaryAutoGeneratedValue) {
                            aislesCV.put(UserDataTableDefs.AisleNamesTableDef.QUALIFIED_UUID, currAisle.uuid);
                        }

                        Uri newAisle = sProvider.insert(UserDataOperations.OpAisleNames.CONTENT_URI, aislesCV);
                        int aisleNameId = (int)ContentUris.parseId(newAisle);

                        if(aisleNameId != -1) {
                            aislesCV.clear();
                            if(uuidIsTemporaryAutoGeneratedValue) {
                                // UUID-keyed aisles take their own name row id as their category
                                // id in place of currAisle.catID; refreshCategoryUUIDMap later
                                // maps their UUID to it. Example: a new custom aisle inserted as
                                // name row 57 gets category 57.
                                aislesCV.put(UserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID, aisleNameId);
                                sProvider.update(ContentUris.withAppendedId(UserDataOperations.OpAisleNames.CONTENT_URI, aisleNameId),
                                        aislesCV,
                                        null,
                                        null);
                            }

                            // The detail row links the name row, the category and the store, and
                            // carries the visible order.
                            ContentValues detailCV = new ContentValues();
                            detailCV.put(UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE, aisleSequence);
                            if(uuidIsTemporaryAutoGeneratedValue) {
                                detailCV.put(UserDataTableDefs.AisleDetailTableDef.QUALIFIED_UUID, currAisle.uuid);
                            }
                            detailCV.put(UserDataTableDefs.AisleDetailTableDef.QUALIFIED_AISLENAMEID, aisleNameId);
                            detailCV.put(UserDataTableDefs.AisleDetailTableDef.QUALIFIED_CATEGORYID, uuidIsTemporaryAutoGeneratedValue ? aisleNameId : currAisle.catID);
                            detailCV.put(UserDataTableDefs.AisleDetailTableDef.QUALIFIED_STOREID, storeId);
                            sProvider.insert(UserDataOperations.OpAisleDetail.CONTENT_URI, detailCV);
                        }
                    }
                    aislesNamesCursor.close();
                }
            } /* for: iiAisle */
            // Yield point after each whole store, placed before the interrupt check, so a stop
            // never lands in the middle of a store.
            sProvider.yieldTransaction();
            /*
             * Bail out here if thread has been interrupted.
             */
            if (Thread.currentThread().isInterrupted()) {
                Log.e (TAG, "Thread interrupted during sync response handling for store: " +
                    currStore.uuid);
                return false;
            }
        } /* for: iiStore */

        // Observers of the store list are notified only when an existing store was updated;
        // inserts alone send no notice from here.
        if (hasUpdatedStore) {
            mContext.getContentResolver().notifyChange(UserDataOperations.OpAllStoresList.CONTENT_URI, null);
        }
        SyncUtils.log("updateStoresAndAisles - End  # Stores = " + storesCount);
        return true;
    }
    
    /**
     * Published by addNewItems and read through getNewlyAddedItemIds.
     */
    private static ArrayList<Long> sNewlyAddedItems = null;

    /**
     * For each received item: resolve its store, fill in coupon details from the offers table, fix
     * its category and titles, then update the local row with the same UUID or insert a new one,
     * followed by its packages and a subtitle refresh or an offer row. The ids of written rows are
     * published in sNewlyAddedItems once all items are done. Returns false after an interrupt,
     * which is checked after each item.
     */
    private static boolean addNewItems(ArrayList<Item> orphanedItemsReceived) {

        int itemsCount = orphanedItemsReceived.size();
        SyncUtils.log("addNewItems - Start  # Items = " + itemsCount);
        // Sized for the case where every item is written.
        ArrayList<Long> modifiedItems = new ArrayList<Long>(itemsCount);
        for (int iiItem = 0; iiItem < itemsCount; ++ iiItem) {
            Item temItem = orphanedItemsReceived.get (iiItem);
            
            Cursor itemCursor;

            /*
             * If store ID is not yet known, look it up in the UUID-to-storeId mapping.
             */

            if (temItem.storeId == -1) {
            	// A UUID that is not in the map yields store id 0.
            	temItem.storeId = getStoreId (temItem.storeUuid);
            }

            // When the offer is found, text from the local offers table replaces the parsed offer
            // text.
            if (temItem.isCouponItem()) {
                String[] COUPON_PROJECTION = new String[] {
                    OffersTableDef.QUALIFIED_ROWID,    
                    OffersTableDef.QUALIFIED_BRAND ,
                    OffersTableDef.QUALIFIED_CATEGORYDESC ,
                    OffersTableDef.QUALIFIED_L1TEXT ,
                    OffersTableDef.QUALIFIED_SUMMARY ,
                };

                String COUPON_SELECTION = OffersTableDef.QUALIFIED_OFFERID + " = ?";

                String[] couponArg = new String[] {
                    String.valueOf(temItem.itemOffer.offerId)
                };

                Cursor couponCursor = mContext.getContentResolver().query(OffersProviderOperations.OpOffersList.CONTENT_URI, 
                        COUPON_PROJECTION, 
                        COUPON_SELECTION,
                        couponArg, 
                        null );

                if ((couponCursor != null)) {
                    try {
                        if (couponCursor.moveToFirst()) {
                            int iBrand =  couponCursor.getColumnIndex (OffersTableDef.QUALIFIED_BRAND);
                            temItem.itemOffer.brand = couponCursor.getString (iBrand);

                            int iDesc = couponCursor.getColumnIndex (OffersTableDef.QUALIFIED_CATEGORYDESC);
                            temItem.itemOffer.catDesc = couponCursor.getString (iDesc);

                            int iL1Text = couponCursor.getColumnIndex (OffersTableDef.QUALIFIED_L1TEXT);
                            temItem.itemOffer.l1Text = couponCursor.getString (iL1Text);

                            int iSummary = couponCursor.getColumnIndex (OffersTableDef.QUALIFIED_SUMMARY);
                            temItem.itemOffer.summary = couponCursor.getString (iSummary);
                        }
                        // Set even when no offer row was found, from whatever the parsed offer
                        // held.
                        temItem.title = temItem.itemOffer.summary;
                        temItem.subtitle = temItem.itemOffer.brand;
                    } finally {
                        couponCursor.close();
                    }
                }
            }

            // Order matters: the category fix checks the aisles of temItem.storeId, resolved
            // above, and both fixes may reset modTime before it goes into itemCV.
            fixupItemCategory(temItem);
            fixupItemDisplayTitles(temItem);

            SyncUtils.log("item Title = "+ temItem.title + " Subtitle = " + temItem.subtitle);

            ContentValues itemCV = new ContentValues ();
            itemCV.put (UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID, temItem.storeId);
            itemCV.put (UserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID, temItem.catId);
            itemCV.put (UserDataTableDefs.ListItemsTableDef.QUALIFIED_DELETED, temItem.deleted ? 1 : 0);
            itemCV.put (UserDataTableDefs.ListItemsTableDef.QUALIFIED_NOTE, temItem.note);
            itemCV.put (UserDataTableDefs.ListItemsTableDef.QUALIFIED_ATTRCHOICES, temItem.attrChoicesJSON);
            itemCV.put (UserDataTableDefs.ListItemsTableDef.QUALIFIED_ATTRVALUES, temItem.attrValuesJSON);
            itemCV.put (UserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED, temItem.checked ? 1 : 0);
            itemCV.put (UserDataTableDefs.ListItemsTableDef.QUALIFIED_CLEARED, temItem.cleared ? 1 : 0);
            itemCV.put (UserDataTableDefs.ListItemsTableDef.QUALIFIED_FAVORITE, temItem.favorite ? 1 : 0);

            // Empty prices are left out, so an update keeps the stored price.
            if (!TextUtils.isEmpty (temItem.pricePerQty)) {
                itemCV.put (UserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERQTY, temItem.pricePerQty);
            }
            if(!TextUtils.isEmpty (temItem.pricePerWeight)) {
                itemCV.put (UserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT, temItem.pricePerWeight);
            }
            itemCV.put (UserDataTableDefs.ListItemsTableDef.QUALIFIED_USERCOUPON, temItem.userCoupon ? 1 : 0);
            itemCV.put (UserDataTableDefs.ListItemsTableDef.QUALIFIED_WEIGHT, temItem.weight);
            itemCV.put (UserDataTableDefs.ListItemsTableDef.QUALIFIED_USINGWEIGHT, temItem.useWeight ? 1 : 0);
            itemCV.put (UserDataTableDefs.ListItemsTableDef.QUALIFIED_MODTIME, temItem.modTime);

            itemCV.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_QUANTITY, temItem.qty);
            itemCV.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_BRAND, temItem.brand);
            itemCV.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DESCRIPTION, temItem.description);
            itemCV.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_LINE, temItem.line);
            itemCV.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_NAME, temItem.name);
            itemCV.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE, temItem.title);
            itemCV.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE, temItem.subtitle);

            String UUID_SELECTION = UserDataTableDefs.ListItemsTableDef.QUALIFIED_UUID + " = ?";
            String[] selectionArgs = new String[] {
                temItem.uuid
            };

            String[] ITEM_ID_PROJECTION = new String[] {
                UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID
            };

            if (Log.isLoggable(TAG, Log.INFO)) {
                SyncUtils.log(iiItem + " Check if item already exists name = " + temItem.title + " Deleted = " + temItem.deleted + " Checked = "
                        + temItem.checked + " Cleared = " + temItem.cleared + " Favorite = " + temItem.favorite + " UUID = " + temItem.uuid);
            }

            long itemId;
            /* Check if item already exists */
            itemCursor = sProvider.query(UserDataOperations.OpItemsList.CONTENT_URI, ITEM_ID_PROJECTION, UUID_SELECTION, selectionArgs, null);
            // Existing rows are updated, including their deleted and cleared flags; only unknown
            // items that arrive both deleted and cleared are skipped.
            if (itemCursor.getCount() > 0) {
                SyncUtils.log("Item already exists, update");
                itemCursor.moveToFirst();
                int idCol = itemCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID);
                itemId = itemCursor.getLong(idCol);
                Uri rowURI = ContentUris.withAppendedId(UserDataOperations.OpItemsList.CONTENT_URI, itemId);
                try {
                    SyncUtils.log("Update item " + temItem.title);
                    // An id whose update changed no row is not published. A failing update is only
                    // logged, and the item's packages are still handled.
                    int rowsUpdated = sProvider.update(rowURI, itemCV, null, null);
                    if (rowsUpdated > 0) {
                        modifiedItems.add(itemId);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Error updating this record, likely a duplicate is detected, row id: " + itemId);
                }
            } else {
                /* Ignore the entry if it has been deleted and cleared */
                if (temItem.deleted && temItem.cleared) {
                    SyncUtils.log("Ignore item it has been deleted and cleared" + temItem.title);
                    itemCursor.close();
                    continue;
                }
                /* Add item */
                SyncUtils.log("Insert item " + temItem.title);
                // The UUID is added only on insert, since it is the lookup key for existing rows.
                itemCV.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_UUID, temItem.uuid);

                Uri newUri = sProvider.insert(UserDataOperations.OpItemsList.CONTENT_URI, itemCV);
                try {
                    // This parse only serves to log a -1 id; the id used below is parsed again,
                    // and -1 is not published.
                    int id = Integer.parseInt(newUri.getLastPathSegment());
                    if (id == -1) {
                        Log.w(TAG, "Error inserting this record, likely a duplicate is detected, uuid: " + temItem.uuid);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "problem when trying to insert a duplicate.");
                }
                itemId = Long.parseLong(newUri.getLastPathSegment());
                if (itemId != -1) {
                    modifiedItems.add(itemId);
                }
            }
            itemCursor.close();

            // Packages are written for both updated and inserted items; a skipped item never
            // reaches this point.
            int itemPackCount = temItem.itemPackages.size();
            SyncUtils.log("Handle item packaging, Package count = " + itemPackCount);
            int iiPack;
            for (iiPack = 0; iiPack < itemPackCount; ++ iiPack) {
                ItemPackage currPackage = temItem.itemPackages.get (iiPack);

                UUID_SELECTION = UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UUID + " = ?";
                String[] selectionArg = new String[] {
                    currPackage.uuid
                };

                String[] PACK_ID_PROJECTION = new String[] {
                    UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ROWID
                };

                Cursor packCursor = sProvider.query(UserDataOperations.OpListItemPackages.CONTENT_URI, PACK_ID_PROJECTION, UUID_SELECTION, selectionArg, null);

                SyncUtils.log(iiPack + " Check if package already exists UUID = " + currPackage.uuid);
                ContentValues packCV = new ContentValues();
                // An existing package only gets its selected flag updated; the other columns are
                // written only on insert.
                packCV.put(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_SELECTED, currPackage.selected ? 1 : 0);

                if (packCursor.getCount() > 0) {
                    SyncUtils.log("Package exists update it");
                    packCursor.moveToFirst();
                    int idCol = packCursor.getColumnIndex(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ROWID);
                    long itemPackageId = packCursor.getLong(idCol);
                    Uri rowURI = ContentUris.withAppendedId(UserDataOperations.OpListItemPackages.CONTENT_URI, itemPackageId);
                    try {
                        sProvider.update(rowURI, packCV, null, null);
                    } catch (Exception e) {
                        Log.e(TAG, "Error updating package UUID = "+currPackage.uuid+", likely a duplicate is detected, row id: " + itemPackageId);
                    }
                } else {
                    SyncUtils.log("Package does not exists insert it");
                    // New packages are attached to itemId from above, and empty text fields are
                    // left out.
                    packCV.put(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ITEMID, itemId);

                    if (!(TextUtils.isEmpty(currPackage.cContainer))) {
                        packCV.put(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_CONTAINER, currPackage.cContainer);
                    }
                    if (!TextUtils.isEmpty(currPackage.container)) {
                        packCV.put(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_CONTAINER, currPackage.container);
                    }
                    if (!TextUtils.isEmpty(currPackage.cUnits)) {
                        packCV.put(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UNITS, currPackage.cUnits);
                    }
                    if (!TextUtils.isEmpty(currPackage.units)) {
                        packCV.put(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UNITS, currPackage.units);
                    }

                    packCV.put(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UOM, currPackage.CUOM);
                    packCV.put(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UOM, currPackage.uOM);
                    if(!TextUtils.isEmpty(currPackage.upc)) {
                        packCV.put(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UPC, currPackage.upc);
                    }
                    packCV.put(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UUID, currPackage.uuid);

                    sProvider.insert(UserDataOperations.OpListItemPackages.CONTENT_URI, packCV);
                }
                packCursor.close();
            } /* for: item packages */

            if (!temItem.isCouponItem()) {
               // Non-coupon items get their subtitle rebuilt by UserDataProvider directly on its
               // database, by row id.
               SQLiteDatabase db = UserDataProvider.getDBInstance();
               UserDataProvider.updateItemSubtitle(1001, (String.valueOf(itemId)), db);
            }


            if (temItem.isCouponItem()) {

                String[] OFFER_PROJECTION = new String[] {
                    UserDataTableDefs.ListOffersTableDef.QUALIFIED_OFFERID
                };

                SyncUtils.log("Check if coupon is in database, Qualified Offer Id = " + temItem.itemOffer.offerId + " Qualified(item) UUID = " + temItem.uuid);

                // An offer row counts as present only when both this offer id and this item's UUID
                // match.
                String OFFERID_SELECTION = UserDataTableDefs.ListOffersTableDef.QUALIFIED_OFFERID + " = ? AND " + UserDataTableDefs.ListOffersTableDef.QUALIFIED_UUID + " = ?";

                String[] selectionArg = new String[] {
                        String.valueOf(temItem.itemOffer.offerId), temItem.uuid
                };

                Cursor offerCursor = sProvider.query(UserDataOperations.OpListOffers.CONTENT_URI,
                        OFFER_PROJECTION,
                        OFFERID_SELECTION,
                        selectionArg,
                        null);

                if (offerCursor != null) {
                    try {
                        if (offerCursor.getCount() == 0) {
                            SyncUtils.log(iiPack + " Offer not found in database - insert");

                            /* If this does not exist, then it may have been wiped by the server but is still in the cart */
                            ContentValues offerCV = new ContentValues();
                            offerCV.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_OFFERID, temItem.itemOffer.offerId);
                            offerCV.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_TYPE, temItem.itemOffer.offerType);
                            offerCV.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_CATEGORYID, temItem.itemOffer.catId);
                            offerCV.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_CATEGORYDESC, temItem.itemOffer.catDesc);
                            offerCV.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_VALUE, temItem.itemOffer.val);
                            offerCV.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_BRAND, temItem.itemOffer.brand);
                            offerCV.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_SUMMARY, temItem.itemOffer.summary);
                            offerCV.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_L1TEXT, temItem.itemOffer.l1Text);
                            offerCV.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_EXPIRATIONDATE, temItem.itemOffer.expDate);
                            offerCV.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_ACTIVEDATE, temItem.itemOffer.actDate);
                            offerCV.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_SLOT, temItem.itemOffer.offerSlot);
                            offerCV.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_UUID, temItem.itemOffer.uuid);

                            sProvider.insert(UserDataOperations.OpListOffers.CONTENT_URI, offerCV);
                        } else {
                            SyncUtils.log(iiPack + " Offer found in database - # of offers found = " + offerCursor.getCount());
                        }
                    } finally {
                        offerCursor.close();
                    }                   
                }
            } /* if: coupon item */
            // Yield point and interrupt check, once per item.
            sProvider.yieldTransaction();
            
            /*
             * Bail out here if thread has been interrupted.
             */
            if (Thread.currentThread().isInterrupted()) {
                Log.e(TAG, "Thread interrupted during sync response handling for item: " + temItem.uuid);
                // An interrupted run publishes no ids.
                sNewlyAddedItems = null;
                return false;
            }

        } /* for: iiItem */
        SyncUtils.log("addNewItems - End");
        sNewlyAddedItems = modifiedItems;
        return true;
    }
    
    /**
     * Item is originally assigned to a category. This method reevaluates its category by searching the database for
     * a matching store and the aisle.
     * 
     * @param item
     */
    private static void fixupItemCategory (Item item) {

        // A category id is kept only when it checks out. A numeric UUID must be a built-in
        // category, a non-numeric one must be in sCategoryUUIDMap, and in either case the item's
        // store must have a visible aisle for it. Anything else moves the item to the default
        // category and sets modTime to now. The map lookup needs refreshCategoryUUIDMap to have
        // run first.
        StringBuilder debugMsg = null;
        if (SyncUtils.isSyncLoggable ()) {
            debugMsg = new StringBuilder (
                "Evaluating item category for (item=" + item.uuid +
                ", store=" + item.storeUuid +
                ", cat=" + item.catUuid + "):\n");
        }
        
        // Assume failure until proven otherwise.
        boolean couponCategoryIdDetectedAsBadValue = true;
        
        if (TextUtils.isEmpty (item.catUuid)) {
            if (SyncUtils.isSyncLoggable () && null != debugMsg) {
                debugMsg.append ("  item category UUID was empty, it's bad data from the server\n");
            }
        } else {
            /*
             * The category could be either built-in or a custom aisle.  Choose from
             * the correct source accordingly.
             */
            try {
                // Example: "5" parses and is checked as a built-in id, while "abc" fails to parse
                // and goes to the map lookup.
                long itemCatUuidAsNum = Long.parseLong (item.catUuid, 10);
                if (SyncUtils.isSyncLoggable () && null != debugMsg) {
                    debugMsg.append ("  parsed cat UUID to long\n");
                }
                if (ItemProvider.isBuiltInCategoryId (itemCatUuidAsNum)) {
                    couponCategoryIdDetectedAsBadValue = false;
                    item.catId = itemCatUuidAsNum;
                    if (SyncUtils.isSyncLoggable () && null != debugMsg) {
                        debugMsg.append ("  identified category as a built-in category\n");
                    }
                } else {
                    /*
                     * Server gave us a numeric category reference, but it's not a valid built-in Id.
                     */
                    couponCategoryIdDetectedAsBadValue = true;
                    if (SyncUtils.isSyncLoggable () && null != debugMsg) {
                        debugMsg.append ("  category is a NOT built-in category, it's bad data from the server\n");
                    }
                }
            } catch (NumberFormatException e) {
                /*
                 * Server gave us a category reference that is not parsable as a long, so we'll
                 * treat it as a custom catUuid.
                 */
                if (SyncUtils.isSyncLoggable () && null != debugMsg) {
                    debugMsg.append ("  couldn't parse cat UUID as long, must be a custom aisle UUID\n");
                }
                try {
                    // Custom aisle UUIDs map to the category id stored on their name row.
                    item.catId = getCategoryId (item.catUuid);
                    couponCategoryIdDetectedAsBadValue = false;
                    if (SyncUtils.isSyncLoggable () && null != debugMsg) {
                        debugMsg.append ("  found custom aisle UUID in cache\n");
                    }
                } catch (NoSuchElementException e1) {
                    /*
                     * The custom category UUID is not in the category map.
                     */
                    couponCategoryIdDetectedAsBadValue = true;
                    if (SyncUtils.isSyncLoggable () && null != debugMsg) {
                        debugMsg.append ("  didn't find custom aisle UUID in cache, it's bad data from the server\n");
                    }
                }
            }
            // The store check uses item.storeId as resolved in addNewItems.
            if (!couponCategoryIdDetectedAsBadValue) {
                // The category ID is valid; check that the store has a visible aisle for it.
                if (!storeWithIdHasVisibleAisleWithCategoryId (item.storeId, item.catId)) {
                    couponCategoryIdDetectedAsBadValue = true;
                    if (SyncUtils.isSyncLoggable () && null != debugMsg) {
                        debugMsg.append ("  didn't find visible aisle matching UUID in cache, it's bad data from the server\n");
                    }
                } else {
                    if (SyncUtils.isSyncLoggable () && null != debugMsg) {
                        debugMsg.append ("  found visible aisle matching UUID in cache\n");
                    }
                }
            }
        }

        /*
         * Items with bad category data are moved to the default category.
         */
        if (couponCategoryIdDetectedAsBadValue) {
            item.catId = ItemProvider.getDefaultCategoryId ();
            // This new time is written into the item's modtime column.
            item.modTime = System.currentTimeMillis();
            if (SyncUtils.isSyncLoggable () && null != debugMsg) {
                debugMsg.append ("  category was identified as bad data - assigning item to default category and" +
                    " updating it's modtime to NOW");
            }
        } else {
            if (SyncUtils.isSyncLoggable () && null != debugMsg) {
                debugMsg.append ("  item category was identified and found successfully");
            }
        }
        if (SyncUtils.isSyncLoggable () && null != debugMsg) {
            SyncUtils.log (debugMsg.toString ());
        }
    }
        
    /**
     * Rebuilds the display title and subtitle of coupon items from their offer and updates the modtime if they changed.
     */
    private static void fixupItemDisplayTitles (Item item) {
        // Coupon items get a title made of summary and brand joined by a space, and a subtitle
        // from l1Text; other items are left untouched. Example: summary "Save 1" and brand "B"
        // give the title "Save 1 B". modTime is bumped only when the rebuilt text differs from
        // what the item had.
        boolean itemModifed = false;
        
        String titleOriginal = item.title;
        String subtitleOriginal = item.subtitle;
        
        StringBuilder titleBuilder = new StringBuilder();
        StringBuilder subtitleBuilder = new StringBuilder();
        
        if (item.isCouponItem ()) {
            if (!TextUtils.isEmpty (item.itemOffer.summary)) {
                titleBuilder.append (item.itemOffer.summary);
            }
            if (!TextUtils.isEmpty (item.itemOffer.brand)) {
                if (titleBuilder.length() > 0) {
                    titleBuilder.append (' ');
                }
                titleBuilder.append (item.itemOffer.brand);
            }
            if (!TextUtils.isEmpty (item.itemOffer.l1Text)) {
                subtitleBuilder.append (item.itemOffer.l1Text);
            }

            boolean itemTitleIsSame;
            boolean itemSubtitleIsSame;
            // Empty and null count as equal, so an item without a title whose offer has no summary
            // or brand is not marked as modified.
            itemTitleIsSame = TextUtils.equals (TextUtils.isEmpty (titleBuilder) ? null : titleBuilder, TextUtils.isEmpty (titleOriginal) ? null : titleOriginal);
            itemSubtitleIsSame = TextUtils.equals (TextUtils.isEmpty (subtitleBuilder) ? null : subtitleBuilder, TextUtils.isEmpty (subtitleOriginal) ? null : subtitleOriginal);
            
            if (!itemTitleIsSame) {
                item.title = titleBuilder.toString ();
                itemModifed = true; 
            }
            
            if (!itemSubtitleIsSame) {
                item.subtitle = subtitleBuilder.toString ();
                itemModifed = true; 
            }
            if (itemModifed) {
                item.modTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * @param storeId
     * @param itemCategoryId
     * @return true if the store has an aisle with the category and its sequence is not negative
     */
    private static boolean storeWithIdHasVisibleAisleWithCategoryId (long storeId, long itemCategoryId) {
        // Only the first matching row is examined; no row, or a null cursor, means not visible.
        boolean aisleExistsAndIsVisible = false;
        
        final String[] AISLEBYCATEGORYANDSTORE_PROJECTION = new String[] {
            UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE
        };
        
        String where = UserDataTableDefs.AisleDetailTableDef.QUALIFIED_STOREID + "=? AND " +
                UserDataTableDefs.AisleDetailTableDef.QUALIFIED_CATEGORYID + "=?";
        
        String[] args = { String.valueOf (storeId), String.valueOf (itemCategoryId) };

        final Cursor aisleDetailCursor = mContext.getContentResolver().query(UserDataOperations.OpAisleDetail.CONTENT_URI, 
                AISLEBYCATEGORYANDSTORE_PROJECTION, 
                where, 
                args, 
                null);
        if (aisleDetailCursor != null) {
            try {
                if (aisleDetailCursor.moveToFirst()) {
                    int aisleSequenceIndex = aisleDetailCursor.getColumnIndexOrThrow (UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE);
                    int aisleSequence = aisleDetailCursor.getInt (aisleSequenceIndex);
                    // -1 is the hidden value written by updateStoresAndAisles.
                    if (aisleSequence >= 0){
                        aisleExistsAndIsVisible = true;
                    } else {
                        aisleExistsAndIsVisible = false;
                    }
                }
            } finally {
                aisleDetailCursor.close ();
            }                   
        }
        return aisleExistsAndIsVisible;
    }


    /**
     * Clears the host id, package id and last-sync date, sets the mode to OFF and deletes every
     * remembered email. Callers that need a new host id set it afterwards, as
     * sendInvitationAcceptance does.
     */
    public static void resetSync() {
        SyncUtils.setHostUserId (0, mContext);
        SyncUtils.setLastSyncPackageId(0, mContext);
        SyncUtils.setLastSyncDate(0, mContext);
        SyncUtils.log("resetSync put sync mode in SYNC_MODE_OFF");
        setSyncMode(SYNC_MODE_OFF);

        // A delete that fails on a constraint is logged, and only while sync logging is on.
        Cursor emailCursor = mContext.getContentResolver().query(UserDataOperations.OpUserEmail.CONTENT_URI, EMAIL_PROJECTION, null, null, null);
        if (emailCursor.moveToFirst()) {
            // Save the columns as variables to optimize.
            int emailIdColumn = emailCursor.getColumnIndex(UserDataTableDefs.UserEmailTableDef.QUALIFIED_ROWID);
            do {
                long Id = emailCursor.getLong(emailIdColumn);
                Uri rowURI = ContentUris.withAppendedId(UserDataOperations.OpUserEmail.CONTENT_URI, Id);
                try {
                    mContext.getContentResolver().delete(rowURI, null, null);
                } catch (SQLiteConstraintException ex) {
                    if (SyncUtils.isSyncLoggable()) {
                        Log.e(TAG, ex.toString());
                    }
                }
            } while (emailCursor.moveToNext());
        }
        emailCursor.close();
    }

    /**
     * Only the status "OK" posts the reset dialog, with the user's email in the bundle. Any other
     * status, including "ERROR" from resetListSharing, returns false. The context parameter is not
     * used.
     */
    public static boolean showResetListSharingDialog(Context context, String errorStatus) {
        boolean wasReset = true;
        if (errorStatus.equals("OK")) {
            UserInfo keyStore = UserInfo.getInstance(mContext);
            String userEmail = new String(keyStore.getEmailAddress());
            Message mMsg = new Message();
            Bundle idBundle = new Bundle();

            mMsg.what = MESSAGE_SHOW_RESET_DIALOG;
            idBundle.putString(KEY_RESET_EMAIL, userEmail);
            mMsg.setData(idBundle);
            sendMessageToHandler(mMsg);
        } else {
            wasReset = false;
        }
        return wasReset;
    }

    /**
     * Asks the server to reset sharing for the user's email. Any reply, whatever its status,
     * clears queued AutoSync commands, resets local sharing state and restarts with an init sync.
     * Returns the reply's status string, or "ERROR" when the request failed.
     */
    public static String resetListSharing(AppInfo appInfo) {
        boolean status = false;
        UserInfo keyStore = UserInfo.getInstance(mContext);
        ResetSyncMessage.Request req = new ResetSyncMessage.Request();
        String userEmail = new String(keyStore.getEmailAddress());
        req.setEmail(userEmail);
        ResetSyncMessage.Response resp = new ResetSyncMessage.Response();
        status = NetworkHandler.SendRequest(req, resp, appInfo);
        String errorStatus = "";
        if (status) {
            HashMap<String, String> responseValues = resp.getResponseValues();
            errorStatus = getMapValue(responseValues, "Status");

            AutoSync.clearAllCommands();
            resetSync();
            // resetSync has just set the mode to OFF, so this condition holds unless the mode
            // changed in between.
            if (getSyncMode() == SYNC_MODE_OFF || getSyncMode() == SYNC_MODE_RESET) {
                setSyncMode(SYNC_MODE_INIT);
                new InitSyncThread().start();
            }

        } else {
            errorStatus = "ERROR";
        }
        return errorStatus;
    }

    /**
     * UUID-to-id lookups, filled by the refresh methods and released again within
     * handleSyncResponse.
     */
    private static TreeMap<String, Long> sStoreUUIDMap;
    private static TreeMap<String, Long> sCategoryUUIDMap;

    /**
     * @return the store row ID mapped to the UUID, or 0 if the UUID is unknown
     */
    private static long getStoreId(String uuid) {
        // An unknown UUID gives 0 instead of an exception, unlike getCategoryId.
        Long id = sStoreUUIDMap.get(uuid);
        return (id == null) ? 0L : id.longValue();
    }

    private static void releaseStoreUUIDMap() {
        sStoreUUIDMap.clear();
        // After release the map is null, so getStoreId needs refreshStoreUUIDMap to run again
        // first.
        sStoreUUIDMap = null;
    }

    public static void refreshStoreUUIDMap() {
        if (sStoreUUIDMap != null) {
            sStoreUUIDMap.clear();
        }
        // Rebuilt from all store rows, deleted ones included; when a UUID appears twice, the last
        // row read wins.
        sStoreUUIDMap = new TreeMap<String, Long>();
        String[] STOREID_PROJECTION = new String[] {
            UserDataTableDefs.StoresTableDef.QUALIFIED_UUID,
            UserDataTableDefs.StoresTableDef.QUALIFIED_ROWID
        };
        Cursor storeCursor = sProvider.query(UserDataOperations.OpAllStoresList.CONTENT_URI, STOREID_PROJECTION, null, null, null);
        int uuidIndex = storeCursor.getColumnIndex(UserDataTableDefs.StoresTableDef.QUALIFIED_UUID);
        int storeIdIndex = storeCursor.getColumnIndex(UserDataTableDefs.StoresTableDef.QUALIFIED_ROWID);
        for (boolean hasMore = storeCursor.moveToFirst(); hasMore; hasMore = storeCursor.moveToNext()) {
            sStoreUUIDMap.put(storeCursor.getString(uuidIndex), storeCursor.getLong(storeIdIndex));
        }
        storeCursor.close();
    }

    /**
     * @return the category ID mapped to the aisle UUID
     * @throws NoSuchElementException if the UUID is not in the category map
     */
    private static long getCategoryId(String uuid) throws NoSuchElementException {
        // The exception is how fixupItemCategory tells a missing custom aisle apart from a valid
        // one.
        Long id = sCategoryUUIDMap.get(uuid);
        if (id == null) {
            throw new NoSuchElementException("category UUID (" + uuid + ") was not found in the category map");
        }
        return id;
    }

    private static void releaseCategoryUUIDMap() {
        sCategoryUUIDMap = null;
    }

    public static void refreshCategoryUUIDMap() {
        // Built from the aisle name rows after updateStoresAndAisles has run, so newly inserted
        // custom aisles are included.
        sCategoryUUIDMap = new TreeMap<String, Long>();
        String[] AISLE_PROJECTION = new String[] {
            UserDataTableDefs.AisleNamesTableDef.QUALIFIED_UUID,
            UserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID
        };
        Cursor aisleCursor = sProvider.query(UserDataOperations.OpAisleNames.CONTENT_URI, AISLE_PROJECTION, null, null, null);
        if (aisleCursor != null) {
            try {
                int uuidIndex = aisleCursor.getColumnIndex(UserDataTableDefs.AisleNamesTableDef.QUALIFIED_UUID);
                int catIdIndex = aisleCursor.getColumnIndex(UserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID);
                for (boolean hasMore = aisleCursor.moveToFirst(); hasMore; hasMore = aisleCursor.moveToNext()) {
                    sCategoryUUIDMap.put(aisleCursor.getString(uuidIndex), aisleCursor.getLong(catIdIndex));
                }
            } finally {
                aisleCursor.close();
            }
        }
    }

    /**
     * Store as parsed from a response or as read by getStores; id is the local row id, and -1 when
     * the store did not come from the database.
     */
    public static class Store {

        public String name = "";
        public int id = -1;
        public boolean itemsOnly = false;
        public boolean deleted = false;
        /**
         * Defaults to the time the object is created.
         */
        public long modTime = getTimeNow ();
        public String uuid = "";
        /**
         * Package-private. updateStoresAndAisles reads this list and appends the copied template
         * aisles to it.
         */
        ArrayList<Aisle> aisles = new ArrayList<Aisle>();

        public void addAisle(Aisle aisle) {
            aisles.add(aisle);
        }
    }

    /**
     * Aisle as received. storeID holds the owning store's UUID, and a uuid equal to the category
     * id marks an aisle that is looked up by category id.
     */
    public static class Aisle {
        public int id = 0;
        public String name = "";
        public int catID = 0;
        public int sequence = 0;
        public boolean deleted = false;
        public boolean hidden = false;
        public String storeID = "";
        public int dID = 0;
        public String uuid = "";
    }

    /**
     * Item as received. storeId -1 asks addNewItems to resolve storeUuid through the store map.
     */
    public static class Item {
        public int     id                = 0;
        public String  brand             = "";
        public String  line              = "";
        public String  name              = "";
        public boolean checked           = false;
        public String  aisle             = "";
        public String  description       = "";
        public String  pricePerQty       = "";
        public String  pricePerWeight    = "";
        public boolean userCoupon        = false;
        public long    storeId           = 0;
        public String  storeUuid         = "";
        public long    catId             = 0;      /* either a built-in category ID or the category ID of a custom aisle */
        public String  catUuid           = "";
        public int     qty               = 0;
        public String  attrChoicesJSON   = "";
        public String  attrValuesJSON    = "";
        public String  note              = "";
        public boolean cleared           = false;
        public boolean favorite          = false;
        public boolean deleted           = false;
        public String  weight            = "";
        public boolean useWeight         = false;
        public long    modTime           = getTimeNow () ;
        public String  title             = "";
        public String  subtitle          = "";
        public int     dID               = 0;
        public String  uuid              = "";
        public ArrayList<ItemPackage> itemPackages = new ArrayList<ItemPackage>();

        /**
         * A non-null value marks a coupon item.
         */
        public ItemOffer itemOffer = null;

        public boolean isCouponItem () {
            return (null != itemOffer);
        }
    }

    /**
     * Offer details carried by a coupon item; brand, catDesc, l1Text and summary are overwritten
     * from the local offers table when the offer is found there.
     */
    public static class ItemOffer {

        public long    offerId     = 0;
        public int     offerType   = 0;
        public int     catId       = 0;
        public String  catDesc     = "";
        public int     val         = 0;
        public String  brand       = "";
        public String  summary     = "";
        public String  l1Text      = "";
        public long    expDate     = 0;
        public long    actDate     = 0;
        public int     offerSlot   = 0;
        public String  uuid        = "";
        public boolean deleted     = false;
    }

    /**
     * Package option of an item; only selected is written to an existing package row.
     */
    public static class ItemPackage {
        public String id = "";
        public String itemId = "";
        public String units = "";
        public String cUnits = "";
        public int uOM = 0;
        public int CUOM = 0;
        public boolean selected = false;
        public boolean deleted = false;
        public int dID = 0;
        public String container = "";
        public String cContainer = "";
        public String upc = "";
        public String uuid = "";
    }

    /**
     * Envelope whose parse goes straight to the body.
     */
    public static class SoapSyncEnvelope extends SoapSerializationEnvelope {

        public SoapSyncEnvelope(int version) {
            super(version);
        }

        @Override
        public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Moves past the first two start tags and hands the parser to parseBody, so the
            // response is taken to carry no header element before the body.
            parser.nextTag();
            parser.nextTag();
            parseBody(parser);
        }
    }
    /**
     * Transport whose connections are ServiceConnectionSE wrappers around an HttpURLConnection.
     */
    public static class AndroidHttpTransport extends HttpTransportSE {

        public AndroidHttpTransport(String url) {
            super(url);
        }

        @Override
        protected ServiceConnectionSE getServiceConnection() throws IOException {
            return new ServiceConnectionSE(url);
        }
    }

    /**
     * Transport that posts a prebuilt body and decodes the response stream itself. The decoded
     * text goes to the static result and the outcome flag to the static mState, so only one call
     * may run at a time; syncWithType being synchronized provides that.
     */
    public static class DummyTransport extends AndroidHttpTransport {

        /**
         * Body to send; set to null after its first conversion to bytes.
         */
        private StringBuilder mXml;
        /**
         * UTF-8 bytes of the body, cached so that a retry of call on the same transport sends the
         * same data after mXml is gone.
         */
        private byte[] mRequestData;
        public static String result = "";
        /**
         * Reset to SUCCESS at the start of each call, and set to UNKNOWN_FORMAT when the gzip
         * header cannot be read.
         */
        public static int mState = SYNC_STATE_SUCCESS;

        public DummyTransport(String url, StringBuilder xml) {
            super(url);
            this.mXml = xml;
        }

        @Override
        public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {

            // A null action is sent as two double quotes.
            if (soapAction == null)
                soapAction = "\"\"";

            if (SyncUtils.isSyncLoggable()) {
                startTime5 = new Date();
            }

            mState = SYNC_STATE_SUCCESS;
            if (mRequestData == null) {
                mRequestData = IOUtils.toByteArray(new CharSequenceReader(mXml), "UTF-8");
            }
            byte[] requestData = mRequestData;

            // requestDump and debug come from the ksoap2 transport base class.
            requestDump = debug ? new String(requestData, "UTF-8") : null;
            responseDump = null;
            // Dropping mXml after the conversion lets the large builder be collected while the
            // request is in flight.
            mXml = null;

            ServiceConnectionSE connection = getServiceConnection();

            connection.setRequestProperty("User-Agent", "kSOAP/2.0");
            connection.setRequestProperty("SOAPAction", soapAction);
            // SOAP 1.2 content type; the action is also sent in the separate SOAPAction header.
            connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            // Gzip is requested, and the Content-Encoding check below decides whether to unzip.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Connection","close");
            connection.setRequestProperty("Content-Length", "" + requestData.length);

            connection.setRequestMethod("POST");

            if (SyncUtils.isSyncLoggable()){
                Log.d(TAG, "Request headers :");
                Map <String, List <String>> reqHeaders = connection.connection.getRequestProperties();

                if (reqHeaders != null) {
                    Set <Map.Entry <String, List <String>>> headerKeys = reqHeaders.entrySet();
                    for (Map.Entry <String, List <String>> nvp : headerKeys) {
                        Log.d(TAG, nvp.getKey() + " = " + nvp.getValue().toString());
                    }
                }
            }

            // Connect, trying again when the connect is interrupted.
            boolean bKeepTryingToConnect = true;
            // Retries connect after an InterruptedIOException (SocketTimeoutException is one)
            // until it succeeds or the thread is interrupted; other IO errors propagate.
            for (int nNumTimes = 0; bKeepTryingToConnect; ) {
                if (SyncUtils.isSyncLoggable()) {
                    SyncUtils.log("connection.connect() nTimes:" + nNumTimes++);
                }
                /*
                 * bail out and interrupt here
                 */
                if (Thread.currentThread().isInterrupted()) {
                    Log.e (TAG, "Thread interrupted after trying to connect");
                    // syncWithType checks for this message to end the run as canceled.
                    throw new IOException ("Canceled");
                }
                try {
                    bKeepTryingToConnect = false;
                    connection.connect();
                } catch (InterruptedIOException iioe) {
                    bKeepTryingToConnect = true;
                } catch (IOException  ioe  ) {
                    throw ioe;
                }
            }

            // Writes the request data to the web service.
            boolean bKeepTryingToReadData = true;
            // Writes the body once. When writing fails and the server offers an error stream, the
            // failure is swallowed and the error reply is read below; without one, the connection
            // is closed and the error is thrown.
            for (int nNumTimes = 0; bKeepTryingToReadData; ) {
                if (SyncUtils.isSyncLoggable()) {
                    SyncUtils.log("openOutputStream() nTimes:" + nNumTimes++);
                }
                /*
                 * bail out and interrupt here
                 */
                if (Thread.currentThread().isInterrupted()) {
                    Log.e (TAG, "Thread interrupted after trying to connect");
                    throw new IOException ("Canceled");
                }

                try {
                    bKeepTryingToReadData = false;
                    OutputStream os = connection.openOutputStream();
                    os.write(requestData, 0, requestData.length);
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    InputStream is = connection.getErrorStream();
                    if (is == null) {
                        connection.disconnect();
                        throw e;
                    }
                }
            }

            if (SyncUtils.isSyncLoggable()) {
                Log.d(TAG, "Response headers :");
                Map <String, List <String>> headers = connection.connection.getHeaderFields();
                if (headers != null) {
                    Set <Map.Entry <String, List <String>>> hKeys = headers.entrySet();
                    for (Map.Entry <String, List <String>> mx : hKeys) {
                        Log.d(TAG, mx.getKey() + " = " + mx.getValue().toString());
                    }
                }
            }

            if (SyncUtils.isSyncLoggable()) {
                SyncUtils.log("openOutputStream().openInputStream");
            }
            
            // An HTTP error status makes openInputStream throw; the error body is then logged and
            // the exception rethrown.
            InputStream cis = null;
            try {
                cis = connection.openInputStream();
            } catch (IOException e) {

                // Read the input stream to get extra details on the error
                cis = connection.getErrorStream();
                if (cis == null) {
                    connection.disconnect();
                    throw e;
                }
                // Reads the whole error body in 256-byte chunks for the log.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[256];
                while (true) {
                    int rd = cis.read(buf, 0, 256);
                    if (rd == -1)
                        break;
                    bos.write(buf, 0, rd);
                }
                bos.flush();
                buf = bos.toByteArray();
                Log.e(TAG, "Connection error with message: " + new String(buf));
                throw e;
            }

            /*
             * Use a GZIPInputStream when the response is gzip encoded.
             */
            String contentEncoding = connection.connection.getHeaderField("Content-Encoding");
            InputStream is = null;
            // Only an explicit gzip encoding is unwrapped; any other response is read as it is.
            if ((contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip")) {
                if (SyncUtils.isSyncLoggable())
                    SyncUtils.log("Server response is gzipped, use GZIPInputStream");
                try {
                    is = new GZIPInputStream(cis);
                } catch (IOException e) {
                    String errorMessage = e.getMessage();
                    // A gzip header failure with the message "Unknown format" returns normally
                    // with mState set; syncWithType turns that into an error with mSyncError
                    // UNKNOWN_FORMAT.
                    if (null != errorMessage && errorMessage.equals ("Unknown format")) {
                        // Pass the status back to the caller
                        mState = SYNC_STATE_UNKNOWN_FORMAT;
                        connection.disconnect();
                        return;
                    }
                    // Probably some server error, so read the error stream so we find out the reason for it
                    is = connection.getErrorStream();
                    // Other gzip failures fall back to the error stream, which is read below as if
                    // it were the payload.
                    if (is == null) {
                        connection.disconnect();
                        throw e;
                    }
                }
            } else {
                Log.w(TAG, "Server Response for Sync is NOT gzip");
                is = cis;
            }

            // -1 when the server sends no Content-Length; used only to size the buffer.
            int messageLength = connection.getResponseSize();

            /* The response PID seeds the decoding key schedule. */
            String context = SyncMessage.Response.PID;

            int[] encodeModulo = new int[256];
            int[] decodeModulo = new int[256];
            int[] vobDigits = new int[2];

            int cContext = context.length();

            // The last four characters of the PID must be digits. They give two two-digit numbers,
            // the last pair first. Example: a PID ending in 1234 gives 34, then 12.
            vobDigits[0] = Integer.parseInt (context.substring (cContext - 2, cContext));
            vobDigits[1] = Integer.parseInt (context.substring (cContext - 4, cContext - 2));

            // -1 marks characters outside the tables; every character used as an index here must
            // be below 256.
            Arrays.fill(encodeModulo, -1);
            Arrays.fill(decodeModulo, -1);

            String shortKey = CipherKey.getShortKey();
            String longKey = CipherKey.getLongKey();

            // encodeModulo maps each DECODE_STR character to its position, and decodeModulo maps
            // each longKey character to its position, over the first DECODE_STR_LEN characters of
            // both strings.
            for (int iiChar = 0; iiChar < CipherKey.DECODE_STR_LEN; ++ iiChar){
                encodeModulo[CipherKey.DECODE_STR.charAt(iiChar)] = iiChar;
                decodeModulo[longKey.charAt(iiChar)] = iiChar;
            }

            // Key pattern twice the length of the short key. Position i holds twice the DECODE_STR
            // position of shortKey[i mod length], plus the digit pair chosen by the parity of i.
            // Example: a character at position 5 in an even slot, with pair 34, gives 44.
            int clengthModulus = shortKey.length() * 2;
            int[] encodedKeyScaled = new int[clengthModulus];
            int[] vobPattern = new int[clengthModulus];
            int[] sumArray = new int[clengthModulus];

            for (int iiChar = 0; iiChar < shortKey.length(); ++ iiChar){
                encodedKeyScaled[iiChar] = encodeModulo[shortKey.charAt(iiChar)] * 2;
                vobPattern[iiChar] = vobDigits[iiChar % 2];
                sumArray[iiChar] = encodedKeyScaled[iiChar] + vobPattern[iiChar];
            }

            // The second half repeats the short key. With an odd key length, the parity of each
            // repeated character flips, so the two halves differ.
            for (int iiChar = shortKey.length(); iiChar < 2 * shortKey.length(); ++ iiChar){
                encodedKeyScaled[iiChar] = encodeModulo[shortKey.charAt(iiChar - shortKey.length())] * 2;
                vobPattern[iiChar] = vobDigits[iiChar % 2];
                sumArray[iiChar] = encodedKeyScaled[iiChar] + vobPattern[iiChar];
            }

            int lastEncoded = 0;
            int decodedCount = 0;

            int myDecode;
            
            /*
             * Character sums of the escaped entities and the characters they stand for.
             */
            SparseIntArray tokens = new SparseIntArray();

            // SparseIntArray keyed by the sum of the character codes between & and ;. Example:
            // "lt" gives 108 + 116 = 224. An unknown sum reads as 0.
            tokens.put(224, '<');
            tokens.put(219, '>');
            tokens.put(318, '&');
            tokens.put(457, '"');
            tokens.put(435, '\'');

            // Bytes of the opening tag that marks where the encoded payload starts.
            byte[] SoapResultTag = new byte[] {
                '<',
                'S',
                'y',
                'n',
                'c',
                'R',
                'e',
                's',
                'u',
                'l',
                't',
                '>'
            };
            
            final int SOAP_RESULT_TAG_LENGTH = SoapResultTag.length;
            // Rolling window of the bytes since the last '>', so a start tag split across two
            // reads is still found.
            int[] streamStartTagBuffer = new int[2048];
            int streamStartTagBufferIndex = 0;
            boolean doingPositionSearch = true;
            boolean doingCopyToCharBuffer = false;

            final int MAX_BYTES_TO_READ = 1024 * 4;
            byte[] buffer = new byte[MAX_BYTES_TO_READ];
            /*
             * The content length is only a sizing hint; the buffer grows as data arrives.
             */
            int initialCharBufferLength = MAX_BYTES_TO_READ;
            // Sizing rule: max(4096, min(1.6 × length, 1,048,576)). Example: a Content-Length of
            // 10,000 gives 16,000 chars, and no header gives 4,096.
            if (messageLength > 0) {
                initialCharBufferLength = (int) Math.max(MAX_BYTES_TO_READ,
                        Math.min((long) (messageLength * 1.6), (long) MAX_BYTES_TO_READ * 256));
            }
            char[] charBuffer = new char[initialCharBufferLength];
            int charBufferIndex = 0;
            /*
             * Read the response until the input stream is exhausted, copying everything
             * after the SyncResult start tag into charBuffer.
             */
            
            while (true) {
                /*
                 * Grab a batch of data to work on.
                 */
                int byteCount = is.read (buffer, 0, MAX_BYTES_TO_READ);
                // Until the tag is found, each byte goes into the window; a '>' completes a
                // candidate, which is compared against the last 12 bytes.
                if (doingPositionSearch) {
                    /*
                     * We are still looking for the SoapResultTag.
                     */
                    for (int iiChar = 0; iiChar < byteCount; ++ iiChar) {

                        int currentByte = buffer[iiChar];
                        char currentChar = (char) currentByte;
                        
                        if (currentChar != '>') {
                            // When the 2048-entry window is nearly full, only the last 11 bytes
                            // are kept, which is enough to finish a tag whose '>' comes next.
                            if (streamStartTagBufferIndex >= streamStartTagBuffer.length - 1) {
                                /*
                                 * Only the last bytes before a '>' can belong to the start tag.
                                 */
                                int keep = SOAP_RESULT_TAG_LENGTH - 1;
                                System.arraycopy (streamStartTagBuffer, streamStartTagBufferIndex - keep, streamStartTagBuffer, 0, keep);
                                streamStartTagBufferIndex = keep;
                            }
                            streamStartTagBuffer[streamStartTagBufferIndex ++] = currentByte;
                            continue; // with iiChar
                        }
                        
                        streamStartTagBuffer[streamStartTagBufferIndex] = currentByte;
                        /*
                         * currentByte == '>', but we need to check whether that's the end of the SoapResultTag
                         */
                        boolean foundStartTag = true;
                        // A window holding fewer than 12 bytes cannot contain the tag.
                        if (streamStartTagBufferIndex >= SOAP_RESULT_TAG_LENGTH - 1) {
                            for (int tagCharIndex = 0; tagCharIndex < SoapResultTag.length; ++ tagCharIndex){
                                if (streamStartTagBuffer[streamStartTagBufferIndex - SOAP_RESULT_TAG_LENGTH + 1 + tagCharIndex]
                                                != SoapResultTag[tagCharIndex]) {
                                    foundStartTag = false;
                                    break;
                                }
                            }
                        } else {
                            foundStartTag = false;
                        }
                        if (foundStartTag) {
                            doingCopyToCharBuffer = true;
                            doingPositionSearch = false;
                            /*
                             * Copy the rest of this batch to charBuffer.
                             */
                            charBuffer = ensureCharCapacity (charBuffer, charBufferIndex + (byteCount - iiChar - 1) + 1);
                            // The rest of this read is copied now; later reads go to the else
                            // branch below.
                            for (int copyIndex = iiChar + 1; copyIndex < byteCount; ++ copyIndex) {
                                // Masking to 0–255 turns each byte into one char, so multibyte
                                // UTF-8 sequences stay as separate chars above 127 for the
                                // decoder.
                                charBuffer[charBufferIndex ++] = (char) (buffer[copyIndex] & '\u00ff');
                            }
                            break; // from iiChar
                        } /* if */
                        /*
                         * Not the start tag; reset the tag buffer.
                         */
                        streamStartTagBufferIndex = 0;
                        
                    }

                } else {

                    // When the buffer is short, it grows by at least half of its length.
                    if (doingCopyToCharBuffer && byteCount + charBufferIndex > charBuffer.length - 1) {
                        charBuffer = ensureCharCapacity (charBuffer, byteCount + charBufferIndex + 1);
                    }
                    // A read of -1 at the end of the stream copies nothing here and then ends the
                    // loop.
                    for (int iiBuffer = 0; iiBuffer < byteCount; ++ iiBuffer) {
                        charBuffer[charBufferIndex ++] = (char) (buffer[iiBuffer] & '\u00ff');
                    }
                }
                /*
                 * End of stream.
                 */
                if (byteCount == -1) {
                    break; /* from whileLoop */
                }
            } /* whileLoop */
            
            /* initializing intermediate states for decoding process */
            int inIndex = 0;
            // Decoding rewrites charBuffer in place. outIndex never passes inIndex, because each
            // step writes at most as many chars as it consumed.
            int outIndex = 0;
            char inHexChar;
            /*
             * Decode charBuffer in place up to the closing tag.
             */
            while (true) {

                /* pick up next character to work with. */
                inHexChar = charBuffer[inIndex ++];

                /* stop at the closing tag. */
                if (inHexChar == '<') {
                    // The first '<' ends the payload, so any '<' inside the payload must arrive
                    // escaped.
                    break; /* from to while loop */
                }
                
                /* decode if escape code */
                if (inHexChar == '&') {
                    // Example: "&amp;" sums to 97 + 109 + 112 = 318 and yields '&'; the resulting
                    // char then goes through the same cipher step as any other.
                    int entityCode = 0;
                    while (true) {
                        char temRegChar = charBuffer[inIndex ++];
                        if (temRegChar == ';') {
                            break;
                        }
                        entityCode += temRegChar;
                    }
                    inHexChar = (char) (tokens.get (entityCode));
                }

                /* characters above 127 are UTF-8 bytes, decode them as a string */
                if (inHexChar > 127) {

                    // A run of chars above 127 is gathered as bytes and decoded with the platform
                    // charset, which is UTF-8 on Android. These chars bypass the cipher and do not
                    // advance decodedCount or lastEncoded.
                    byte[] charArray = new byte[16];
                    int charArrayIndex = 0;
                    temp2Loop: while (true) {
                        if (charArrayIndex == charArray.length) {
                            charArray = Arrays.copyOf(charArray, charArray.length * 2);
                        }
                        charArray[charArrayIndex ++] = (byte) charBuffer[inIndex - 1];
                        inHexChar = charBuffer[inIndex ++];

                        if (inHexChar > 127) {
                            continue temp2Loop;
                        }
                        
                        // Steps back so that the char ending the run is handled by the outer loop.
                        inIndex -= 1;
                        String decodedSection = new String (charArray, 0, charArrayIndex);

                        for (int iiDecodedIndex = 0; iiDecodedIndex < decodedSection.length(); ++ iiDecodedIndex) {
                            charBuffer[outIndex ++] = decodedSection.charAt (iiDecodedIndex);
                        }
                        
                        break temp2Loop;
                    }
                    continue; /* from inner while loop */
                }

                char outHexChar = inHexChar;

                if (inHexChar < 256) {

                    // Only chars found in the longKey table are decoded; all others are copied
                    // unchanged and leave the key state alone.
                    int encodedHex = decodeModulo[inHexChar];
                    if (encodedHex >= 0) {
                        
                        /*
                         * character can be decoded.
                         */
                        ++ decodedCount;

                        // decodedCount is incremented before use, so the first decoded char takes
                        // sumArray[1]. DECODE_STR_LEN * 40 is added before the subtractions, so
                        // the remainder is taken of a non-negative number as long as lastEncoded
                        // plus the key value stays below that term; Java's % keeps the sign of a
                        // negative operand. lastEncoded chains each char to the position of the
                        // char before it.
                        int myActualDSC = CipherKey.DECODE_STR_LEN;
                        int myActualDecodeNum = sumArray[decodedCount % (clengthModulus)];
                        myDecode = encodedHex;
                        myDecode = myActualDSC * 40 + myDecode;
                        myDecode = myDecode - lastEncoded;
                        myDecode = myDecode - myActualDecodeNum;
                        myDecode = myDecode % CipherKey.DECODE_STR_LEN;

                        outHexChar = CipherKey.DECODE_STR.charAt(myDecode);
                        lastEncoded = encodedHex;
                    } else {

                        /*
                         * Character is not part of the encoding alphabet.
                         */
                        outHexChar = inHexChar;
                    }
                } else {

                    /* out of known encoding range, we simply use received character */
                    outHexChar = inHexChar;
                }
                charBuffer[outIndex ++] = outHexChar;
            } /* outer while loop */
            
            // The last context.length() decoded chars are dropped. Example: 500 decoded chars with
            // a 12-char PID leave 488.
            result = new String(charBuffer, 0, outIndex - context.length());

            if (SyncUtils.isSyncLoggable()) {
                Log.d(TAG, "Decoded Response = ");
                Log.d(TAG, result);
                logToFile("Decoded Response = ");
                logToFile(result);
            }

            // With ksoap2 debug on, whatever is still unread from the stream is captured in
            // responseDump.
            if (debug) {
                // Capture the data for debugging purposes
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[256];
                while (true) {
                    int rd = is.read(buf, 0, 256);
                    if (rd == -1)
                        break;
                    bos.write(buf, 0, rd);
                }
                bos.flush();
                buf = bos.toByteArray();
                responseDump = new String(buf);
                is.close();
                is = new ByteArrayInputStream(buf);
            }

            is.close();
            connection.disconnect();

            // endTime5 is set on every call, while its start mark is set only while logging is on.
            endTime5 = new Date();
            if (SyncUtils.isSyncLoggable()) {
                startTime6 = new Date();
            }
            endTime6 = new Date();
        }

        /**
         * Returns the same array when it is large enough; otherwise returns a copy grown to at
         * least 1.5 times its length. Example: a 4,096-char buffer that needs 5,000 grows to
         * 6,144.
         */
        private static char[] ensureCharCapacity(char[] charBuffer, int requiredLength) {
            if (requiredLength <= charBuffer.length) {
                return charBuffer;
            }
            int newLength = Math.max(requiredLength, charBuffer.length + (charBuffer.length >> 1));
            char[] grown = new char[newLength];
            System.arraycopy(charBuffer, 0, grown, 0, charBuffer.length);
            return grown;
        }
    }

    /**
     * Thin wrapper through which the transport drives one HttpURLConnection; DummyTransport also
     * reads headers from the public connection field directly.
     */
    public static class ServiceConnectionSE implements ServiceConnection {

        /**
         * The underlying HTTP connection.
         */
        public HttpURLConnection connection;

        /**
         * Creates a new service connection to the specified URL.
         * @param url The URL of the server.
         * @throws IOException
         */
        public ServiceConnectionSE(String url) throws IOException {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Caching is turned off and output is enabled, since every sync posts a new body.
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
        }

        /**
         * @param string
         * @param soapAction
         */
        public void setRequestProperty(String string, String soapAction) {
            connection.setRequestProperty(string, soapAction);
        }

        /**
         * @param requestMethod
         * @throws IOException
         */
        public void setRequestMethod(String requestMethod) throws IOException {
            connection.setRequestMethod(requestMethod);
        }

        /**
         * Returns an output stream to send data to the service.
         * @return The output stream that allows sending binary data to the service.
         * @throws IOException
         */
        public OutputStream openOutputStream() throws IOException {
            return connection.getOutputStream();
        }

        /**
         * Causes the transport mechanism to connect to the service.
         * @throws IOException
         */
        public void connect() throws IOException {
            connection.connect();
        }

        /**
         * Returns an input stream to read data from the service.
         * @return The input stream that allows reading data from the service.
         * @throws IOException
         */
        public InputStream openInputStream() throws IOException {

            return connection.getInputStream();
        }

        /**
         * Returns the stream which indicates an error condition, or null if there is none.
         * @return The error stream of the connection.
         */
        public InputStream getErrorStream() {
            return connection.getErrorStream();
        }

        /**
         * Returns the content length http header value e.g. the size of the response. -1 could be returned if there wasn't a header.
         * @return The length of the response.
         */
        protected int getResponseSize() {
            return connection.getContentLength();
        }

        /**
         * Causes the transport mechanism to free all resources associated with the connection.
         */
        public void disconnect() {
            connection.disconnect();
        }
    }
}
