/*
 * Lists the other accounts in the sync group and lets the user take one out of it. onCreate starts
 * a worker thread that fetches the group with a ManageUsersMessage request. The thread copies the
 * sync-enabled emails, other than the signed-in account's own, into mUserList and posts
 * MSG_UPDATE_LIST to a main-looper handler, which hides the progress view and either fills the
 * list or shows a network error dialog. Tapping a row's button stores its email in mUserToRemove
 * and opens a confirmation dialog. Continue clears that user's sync flag and runs DeleteUserTask,
 * which sends the whole user set back through UpdateSyncOptionsMessage; on success it deletes the
 * local email row and drops the entry from the list.
 */
package com.obletix.GroceryIQ;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obletix.GroceryIQ.app.ActionBarBaseListActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.GroceryIQ.webservices.ManageUsersMessage;
import com.obletix.GroceryIQ.webservices.UpdateSyncOptionsMessage;
import com.obletix.mobile.networking.NetworkHandler;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataTableDefs;
import com.obletix.mobile.util.AppInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/** Activity that manages the display of users that are in the sync group
 * updates the list of users in the group if one is removed */

public class ManageUsersActivity extends ActionBarBaseListActivity implements View.OnClickListener {

    /**
     * Dialog ids are passed to showDialog and switched on in onCreateDialog. MSG_UPDATE_LIST is
     * the what value of the message the fetch thread posts.
     */
    private static final int DIALOG_NETWORK = 100;
    private static final int DIALOG_REMOVE_USER = 101;
    private static final int DIALOG_NETWORK_PROGRESS = 102;
    private static final int MSG_UPDATE_LIST = 1;
    private AlertDialog mNetworkDialog;
    private ManageUsersHandler mMainHandler;
    private TextView mNoUsersView;
    private int mProgressId;
    private View mProgressView;
    private ProgressDialog mProgressDialog;
    /**
     * Email picked for removal; onClick sets it, and the confirmation text, removeUserWithEmail
     * and DeleteUserTask read it. The empty string means nothing is picked, and
     * removeUserWithEmail returns early on it.
     */
    private String mUserToRemove = "";
    /**
     * Full records from the server, left null when the fetch status is not OK. askToRemoveUser
     * sends every entry here, not only the one being removed.
     */
    private ArrayList<User> mUsers = null;
    private ItemsAdapter itemsAdapter = null;
    /**
     * Displayed emails in row order; each row button's tag is an index into this list. The adapter
     * wraps this same list, so itemsAdapter.remove also shrinks it and updateNonEmptyUsersView
     * sees the new size.
     */
    private ArrayList<String> mUserList = new ArrayList<String>();

    /**
     * Sends the changed sync set off the UI thread behind a progress dialog; the result decides
     * whether local data changes.
     */
    private class DeleteUserTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a background thread and reads mUsers, where removeUserWithEmail has already
            // set the chosen user's syncEnabled to false.
            return askToRemoveUser();
        }

        @Override
        protected void onPreExecute() {
            // The first showDialog call builds the dialog in onCreateDialog, which assigns the
            // mProgressDialog that onPostExecute dismisses.
            showDialog(DIALOG_NETWORK_PROGRESS);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // On failure, the user's sync flag is turned back on and the row stays in the list.
            if (!success) {
                for (int i = 0; i < mUsers.size(); i++) {
                    if (mUserToRemove.equals(mUsers.get(i).email)) {
                        mUsers.get(i).syncEnabled = true;
                    }
                }
            }
            if (success) {
                // remove the stored email entry from the local database
                final String[] EMAIL_PROJECTION = new String[] { UserDataTableDefs.UserEmailTableDef.QUALIFIED_ROWID };
                final String EMAIL_SELECTION = (UserDataTableDefs.UserEmailTableDef.QUALIFIED_EMAIL + " = ?");
                final String[] selectionArgs = new String[] { mUserToRemove };

                // Finds the local email-table row id by exact match on the removed email. Only the
                // first match is deleted, through the content URI with that id appended.
                final Cursor cur = getContentResolver().query(UserDataOperations.OpUserEmail.CONTENT_URI,
                        EMAIL_PROJECTION, EMAIL_SELECTION, selectionArgs, null);
                if (cur.moveToFirst()) {
                    final int rowIdColumn = cur.getColumnIndex(UserDataTableDefs.UserEmailTableDef.QUALIFIED_ROWID);
                    final long rowId = cur.getLong(rowIdColumn);
                    final Uri uri = ContentUris.withAppendedId(UserDataOperations.OpUserEmail.CONTENT_URI, rowId);
                    getContentResolver().delete(uri, null, null);
                }
                cur.close();

                // user has been removed from the list
                itemsAdapter.remove(mUserToRemove);
                GroceryIQKeyStore keyStore = GroceryIQApp.getKeyStore();
                UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
                // The event records the signed-in account's user id, not the removed email.
                tracking.trackEvent("ListSharingDeleteUser", new String(keyStore.getUserId()));
            }
            // Dismissed on both outcomes. Example: if the only listed user is removed, mUserList
            // becomes empty and the no-users text shows.
            mProgressDialog.dismiss();
            updateNonEmptyUsersView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_users_activity);
        // Picks the progress indicator that matches the layout variant, depending on action bar
        // support.
        if (isActionBarSupported()) {
            mProgressId = R.id.ics_loading_indicator;
        } else {
            mProgressId = R.id.progress_bar;
        }
        mProgressView = findViewById(mProgressId);
        mProgressView.setVisibility(View.VISIBLE);
        mNoUsersView = (TextView) findViewById(R.id.no_user_text);

        // The handler runs on the main looper, so the result message is handled on the UI thread.
        mMainHandler = new ManageUsersHandler(this, getMainLooper());
        final Thread thread = new Thread("ManageUsers") {
            @Override
            public void run() {
                // Blocking network call on this worker thread. success reflects the send only,
                // while mUsers is set only when the status is OK.
                final boolean success = askForUsers();
                final GroceryIQKeyStore KeyStore = GroceryIQApp.getKeyStore();
                final String email = new String(KeyStore.getEmailAddress());
                if (mUsers != null) {
                    for (int i = 0; i < mUsers.size(); i++) {
                        final User user = mUsers.get(i);
                        // Example: if the server returns a@x (sync on), me@x (own account) and b@x
                        // (sync off), only a@x is listed. The own-account check ignores case.
                        if (user.syncEnabled && !user.email.equalsIgnoreCase(email)) {
                            mUserList.add(user.email);
                        }
                    }
                }
                final Message msg = new Message();
                msg.what = MSG_UPDATE_LIST;
                msg.obj = Boolean.valueOf(success);
                // msg.obj carries the fetch success flag to handleMessage.
                mMainHandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    /**
     * With no emails it only shows the empty text; otherwise it sets a fresh adapter over
     * mUserList.
     */
    public void updateNonEmptyUsersView() {
        if (mUserList.size() == 0) {
            mNoUsersView.setVisibility(View.VISIBLE);

        } else {
            mNoUsersView.setVisibility(View.GONE);
            itemsAdapter = new ItemsAdapter(this, R.layout.user_list_item, mUserList);
            setListAdapter(itemsAdapter);
        }
    }

    public String getLogTag() {
        return this.getClass().getName() + ":ItemsAdapter";
    }

    /**
     * A missing key yields "" rather than null, so a response without "Status" simply fails the
     * "OK" check.
     */
    private static String getMapValue(HashMap<String, String> map, String key) {
        String val = map.get(key);
        return val == null ? "" : val;
    }

    private boolean askForUsers() {
        final ManageUsersMessage.Request request = new ManageUsersMessage.Request();
        final ManageUsersMessage.Response response = new ManageUsersMessage.Response();

        final GroceryIQKeyStore KeyStore = GroceryIQApp.getKeyStore();
        final byte[] userId = KeyStore.getUserId();
        request.setUserId(new String(userId));
        final boolean success = NetworkHandler.SendRequest(request, response, AppInfo.getInstance());
        final String status = getMapValue(response.getResponseValues(), "Status");
        // If the send succeeded but the status is not OK, mUsers stays as it was (null on first
        // load). The handler then shows the empty text, not the network dialog.
        if (status != null && status.equals("OK")) {
            mUsers = response.getUsers();
        }
        return success;
    }

    /**
     * The tag set in getView holds the row position, which picks the email from mUserList.
     */
    public void onClick(View v) {
        Button button = (Button) v;

        mUserToRemove = mUserList.get(((Integer) button.getTag()).intValue());

        // ask for confirmation; the removal happens in removeUserWithEmail()
        showDialog(DIALOG_REMOVE_USER);
    }

    /**
     * Called from the Continue button. The first user whose email exactly matches gets syncEnabled
     * set to false. The task starts only when the adapter has rows and a match was found.
     */
    public void removeUserWithEmail() {
        if (mUserToRemove == null || mUserToRemove.length() == 0)
            return;
        // turn off the sync flag of the user with this email
        User user = null;
        // mUsers is non-null whenever a row exists, since mUserList is only filled from it.
        for (int i = 0; i < mUsers.size(); i++) {
            User currentUser = mUsers.get(i);
            if (mUserToRemove.equals(mUsers.get(i).email)) {
                user = currentUser;
                user.syncEnabled = false;
                break;
            }
        }

        // only proceed if the list is not empty and the user was found
        if (itemsAdapter.getCount() != 0 && user != null) {

            // send the removal to the server in an async task.
            final DeleteUserTask deleteUserTask = new DeleteUserTask();
            deleteUserTask.execute();
        }
    }

    /**
     * Builds one userSync element per user, carrying every field, the current syncEnabled and a
     * fixed NID, and sends the concatenation as the request data. Example: two users give two
     * back-to-back userSync elements. Returns true only if the send succeeds and Status is exactly
     * "OK".
     */
    private boolean askToRemoveUser() {
        final UpdateSyncOptionsMessage.Request request = new UpdateSyncOptionsMessage.Request();
        final UpdateSyncOptionsMessage.Response response = new UpdateSyncOptionsMessage.Response();

        String dataStr = "";
        for (int ii = 0; ii < mUsers.size(); ii++) {
            final User user = mUsers.get(ii);
            dataStr += "<userSync><UserID>" + user.id + "</UserID><NID>10</NID><DeviceID>" + user.deviceId
                    + "</DeviceID><SyncEnabled>" + user.syncEnabled + "</SyncEnabled><Email>" + user.email
                    + "</Email><SyncingSinceDate>" + user.syncSinceDate + "</SyncingSinceDate></userSync>";

        }
        request.setData(dataStr);

        final boolean success = NetworkHandler.SendRequest(request, response, AppInfo.getInstance());
        if (success) {
            final String status = getMapValue(response.getResponseValues(), "Status");
            if (status != null && status.equals("OK")) {
                return true;
            }
        }
        return false; // you are here because of an error, it might be network
                      // error or server error
    }

    /**
     * showDialog caches built dialogs. The remove dialog's text embeds mUserToRemove at build
     * time, so every exit path calls removeDialog; otherwise the next confirmation would name the
     * old email. OK on the network dialog closes the activity.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_NETWORK:
            mNetworkDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.coupons_err_network_title).setMessage(R.string.coupons_err_network_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();

                        }
                    }).create();

            return mNetworkDialog;

        case DIALOG_REMOVE_USER:
            return new AlertDialog.Builder(this)
                    .setMessage("Are you sure you want to remove " + mUserToRemove + " from your list?")
                    .setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            removeDialog(DIALOG_REMOVE_USER);
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            removeDialog(DIALOG_REMOVE_USER);
                        }
                    }).setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Removal starts before this dialog is dropped; the task then shows
                            // its own progress dialog.
                            removeUserWithEmail();
                            removeDialog(DIALOG_REMOVE_USER);
                        }
                    }).create();

        case DIALOG_NETWORK_PROGRESS:
            // Not cancelable, so it stays up while the delete request runs; only onPostExecute
            // dismisses it.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage(getString(R.string.deleting_user_message));
            mProgressDialog.setCancelable(false);
            return mProgressDialog;
        }

        return null;
    }

    @Override
    public ActionBarInfo getActionBarInfo() {
        final ActionBarInfo actionBarInfo = new ActionBarInfo(getResources().getString(R.string.manage_users_title));
        return actionBarInfo;
    }

    /**
     * One sync-group member as returned by the fetch and echoed back in askToRemoveUser.
     */
    public static class User {
        public long id = 0;
        public String deviceId = "";
        public boolean syncEnabled = false;
        public String email = "";
        public String syncSinceDate = "";
    }

    /**
     * Each row shows an email and tags its button with the row position; clicks go to the
     * activity's onClick.
     */
    private class ItemsAdapter extends ArrayAdapter<String> {

        /**
         * Set by the list constructor to the list given to super; getView reads rows from it.
         */
        private ArrayList<String> items = null;

        public ItemsAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        public ItemsAdapter(Context context, int textViewResourceId, String[] items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A new row is inflated only when no recycled view is passed in.
            if (v == null) {
                final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.user_list_item, null);
            }

            try {
                final String it = items.get(position);
                if (it != null) {
                    final TextView tv = (TextView) v.findViewById(R.id.user_item_email);
                    if (tv != null) {
                        tv.setText(it);

                        final Button button = (Button) v.findViewById(R.id.user_item_button);
                        if (button != null) {
                            // The tag is rewritten on every bind because recycled rows move
                            // between positions.
                            button.setTag(Integer.valueOf(position));
                            button.setOnClickListener(ManageUsersActivity.this);
                        }
                    }

                }
            } catch (IndexOutOfBoundsException e) {
                // A position past the list's end is logged, and the row comes back unfilled.
                final String error = String.format("items.get(position) threw exception for position =  %d", position);

                Log.e(getLogTag(), error);
            }

            return v;
        }
    }

    /**
     * Static, holding the activity weakly, so queued messages do not keep the activity alive;
     * messages that arrive after it is collected are dropped.
     */
    private static class ManageUsersHandler extends Handler {

        private WeakReference<ManageUsersActivity> mManageUsersActivityWeakRef;

        ManageUsersHandler(ManageUsersActivity manageUsersActivity, Looper looper) {
            super(looper);
            mManageUsersActivityWeakRef = new WeakReference<ManageUsersActivity>(manageUsersActivity);
        }

        @Override
        public void handleMessage(Message m) {
            final ManageUsersActivity manageUsersActivity = mManageUsersActivityWeakRef.get();
            if (manageUsersActivity != null) {
                switch (m.what) {

                case MSG_UPDATE_LIST:
                    final boolean success = ((Boolean) m.obj).booleanValue();
                    // On both outcomes the ask_users layout and the progress indicator are hidden.
                    // On failure the no-users text is hidden too, and the network dialog shows
                    // unless the activity is finishing.
                    final LinearLayout ll = (LinearLayout) manageUsersActivity.findViewById(R.id.ask_users);
                    ll.setVisibility(View.GONE);
                    manageUsersActivity.mProgressView.setVisibility(View.GONE);
                    if (success) {
                        manageUsersActivity.updateNonEmptyUsersView();
                    } else {
                        manageUsersActivity.mNoUsersView.setVisibility(View.GONE);
                        if (!manageUsersActivity.isFinishing()) {

                            manageUsersActivity.showDialog(DIALOG_NETWORK);
                        }
                    }
                }
            }
        }
    }
}
