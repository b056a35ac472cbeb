/*
 * Lets the user create a new grocery list or rename an existing one, each stored as a row under
 * OpStoresList.CONTENT_URI, and toggle that row's list-items-only flag. The launching intent picks
 * INSERT or UPDATE mode, and after a configuration change the typed name, row id and mode come
 * back through StoreInfo. Saving runs through addUpdateStore, which rejects empty names and
 * case-insensitive duplicates, shows a progress dialog and runs upsertStore on a worker thread.
 * The worker then posts MSG_DISMISS_DIALOG to EditListDetailHandler, which closes the dialog and
 * switches the screen to edit mode, and an activity launched for insert finishes itself after its
 * first save.
 */
package com.obletix.GroceryIQ.listbuilding;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.GroceryList;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.Shutdown;
import com.obletix.GroceryIQ.app.ActionBarBaseActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.widget.SearchEdit;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataOperations.OpStoresList;
import com.obletix.mobile.userdata.UserDataTableDefs.StoresTableDef;

import java.lang.ref.WeakReference;

/**
 *
 * This activity provides editing and creation of grocery list
 *
 */

public class EditListDetailActivity extends ActionBarBaseActivity implements View.OnClickListener,
CompoundButton.OnCheckedChangeListener, SearchEdit.OnTextChangeListener, SearchEdit.OnSubmitActionListener  {

    private static String TAG = "GroceryIQUpsertStoreActivity";
    /**
     * Gates every Log.d call in this class; with false, no debug output is written.
     */
    private static boolean DBG = false;

    /**
     * Column positions are not relied on: both columns are read by name through
     * getColumnIndexOrThrow.
     */
    private static final String[] PROJECTION = {
            "_id", // 0
            StoresTableDef.QUALIFIED_NAME, // 1
            StoresTableDef.QUALIFIED_STOREITEMSONLY,
    };

    // Handler for the Progress dialog
    private EditListDetailHandler mEditListDetailHandler;

    // Input for the List Name
    private SearchEdit mEditStoreName;

    // Button to Add / Update the List Name
    private Button mAddUpdateStoreButton;
    /**
     * Mirrors the STOREITEMSONLY column as nonzero/zero; each toggle is written straight to the
     * database in onCheckedChanged rather than on save.
     */
    private CheckBox mListItemsOnly;

    // Button to edit the Aisles of the Store
    private Button mAislesAddButton;
    private Button mAislesHideButton;

    // Grocery List Cursor
    private Cursor mCursor;
    /**
     * Name as last loaded or saved; the add/update button is disabled whenever the typed text
     * equals it, and a submit with that exact text only hides the keyboard.
     */
    private String mOriginalStoreName;
    /**
     * Shares the value 100 with DIALOG_ADD_LIST, but one is a Handler message code and the other a
     * dialog id, so they never meet.
     */
    private static final int MSG_DISMISS_DIALOG = 100;
    private static final int DIALOG_ADD_LIST = 100;
    private static final int DIALOG_UPDATE_LIST = 101;
    private static final int DIALOG_EMPTY_MESSAGE = 102;
    private static final int DIALOG_STORE_EXISTS = 103;
    /**
     * Row id of the list being edited: the "_id" extra in UPDATE mode (-1 if absent), the field
     * default in INSERT mode until upsertStore stores the new row's id.
     */
    private long mCurrentId;

    /**
     * Set in onResume and sent with the end time in onPause, so each tracked event spans one
     * visible period.
     */
    private long mStartTime;

    public enum eActivityMode {
        INSERT,
        UPDATE
    }

    /**
     * Current mode; upsertStore flips it from INSERT to UPDATE once the row exists, so a later
     * save renames instead of inserting again.
     */
    private eActivityMode mMode;

    // Activity mode at creation; decides the dialogs shown and whether to finish after saving
    private eActivityMode mOriginalMode;

    // Title Bar
    private TextView mTitle;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mEditListDetailHandler = new EditListDetailHandler(this);

        // Only ACTION_INSERT selects insert mode; any other action, or none, is treated as editing
        // the row named by the "_id" extra.
        if (getIntent() != null && getIntent().getAction() != null &&
                getIntent().getAction().equals(Intent.ACTION_INSERT)) {
                mMode = eActivityMode.INSERT;
        } else {
                mMode = eActivityMode.UPDATE;
                mCurrentId = getIntent().getLongExtra("_id", -1);
        }

        // Captured before the saved state is restored, so it reflects the launching intent even if
        // a retained StoreInfo says UPDATE after an earlier insert.
        mOriginalMode = mMode;

        setContentView(R.layout.edit_list_detail_activity);

        mEditStoreName = (SearchEdit)findViewById(R.id.store_name_detail);
        mEditStoreName.setOnClickListener(this);
        mEditStoreName.setOnTextChangedListener(this);
        mEditStoreName.setOnSubmitActionListener(this);
        mEditStoreName.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        mTitle = (TextView) findViewById(R.id.activity_title_bar);

        String storeName = null;

        // Non-null only when the activity is recreated after a configuration change, carrying the
        // StoreInfo built in onRetainNonConfigurationInstance.
        StoreInfo savedState = (StoreInfo) getLastNonConfigurationInstance();

        if(savedState != null) {
            storeName = savedState.storeName;

            //restore store name
            if(storeName != null) {
                mEditStoreName.setText(storeName);
            }
            //restore current store Id
            mCurrentId =  savedState.storeId;

            //restore current activity mode
            mMode = savedState.mode;

            if (DBG) {
                Log.d(TAG, "getLastNonConfigurationInstance - StoreName = " + storeName + " CurrentId = " + mCurrentId + " mMode = " + mMode);
            }
        }

        // Set the title
        int title;
        if (mMode == eActivityMode.UPDATE) {
            title = R.string.edit_list_title;
        } else {
            // Focus the name input
            mEditStoreName.setFocusableInTouchMode(true);
            mEditStoreName.requestFocus();
            title = R.string.add_list_title;
        }

        if (mTitle != null) {
            mTitle.setText(getString(title));
        }

        // Initialize the list items only check box
        mListItemsOnly = (CheckBox) findViewById(R.id.list_items_only);

        // Loads the single row for mCurrentId and reads its first row for the saved name and the
        // items-only flag.
        if (mMode == eActivityMode.UPDATE) {
            Uri uri = ContentUris.withAppendedId(
                    OpStoresList.CONTENT_URI, mCurrentId);
            mCursor = managedQuery(uri, PROJECTION, null, null, null);
            mCursor.moveToFirst();

            mOriginalStoreName = mCursor
                    .getString(mCursor
                            .getColumnIndexOrThrow(StoresTableDef.QUALIFIED_NAME));

            // The database name is shown only on a fresh start, so unsaved text typed before a
            // rotation is kept.
            if (savedState == null) {
                mEditStoreName.setText(mOriginalStoreName);
            }
            int listItemsOnlyValue = mCursor
                .getInt(mCursor
                        .getColumnIndexOrThrow(StoresTableDef.QUALIFIED_STOREITEMSONLY));


            mListItemsOnly.setChecked(listItemsOnlyValue != 0);
        }
        // The listener is attached after setChecked, so loading the stored value does not fire a
        // database write and tracking event.
        mListItemsOnly.setOnCheckedChangeListener(this);


        mAislesAddButton = (Button)findViewById(R.id.aislesAddButton);
        mAislesAddButton.setOnClickListener(this);


        mAislesHideButton = (Button)findViewById(R.id.aislesHideButton);
        mAislesHideButton.setOnClickListener(this);

        mAddUpdateStoreButton = (Button)findViewById(R.id.storeAddUpdateButton);
        mAddUpdateStoreButton.setOnClickListener(this);
        // With no row yet, the checkbox and aisle buttons would have no id to act on, so they stay
        // disabled until the handler enables them after the insert.
        if (mMode == eActivityMode.INSERT) {
            mListItemsOnly.setEnabled(false);
            mAislesAddButton.setEnabled(false);
            mAislesHideButton.setEnabled(false);
            if (storeName == null) {
                mAddUpdateStoreButton.setEnabled(false);
            } else {
                mAddUpdateStoreButton.setEnabled(true);
            }
        } else {
            // In edit mode the button starts enabled only for restored text that differs from the
            // saved name and has a visible character; on a fresh start storeName is null, so it
            // starts disabled.
            mAddUpdateStoreButton.setEnabled(storeName != null && !storeName.equals(mOriginalStoreName)
                    && TextUtils.isGraphic(storeName));
            mAddUpdateStoreButton.setText(R.string.updateStoreName);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        if(DBG) {
            Log.d(TAG, "onRetainNonConfigurationInstance - StoreName = " + mEditStoreName.getText().toString() + " CurrentId = " + mCurrentId + " mMode = " + mMode);
        }
        String storeName = mEditStoreName.getText().toString();
        // Empty text is retained as null so onCreate treats it as nothing to restore and leaves
        // the add button disabled.
        storeName = (storeName.length() == 0) ? null : storeName;
        return new StoreInfo(storeName, mCurrentId, mMode);
    }

    /**
     * Created in onCreate, so its messages run on the main thread; this is how the worker thread
     * gets UI updates done.
     */
    private final static class EditListDetailHandler extends Handler {
        private WeakReference<EditListDetailActivity> mEditListDetailActivityWeakRef;

        public EditListDetailHandler(EditListDetailActivity activity) {
            // use a weak reference so the activity can be GC'ed
            mEditListDetailActivityWeakRef = new WeakReference<EditListDetailActivity>(activity);
        }

        @Override
        public void handleMessage (Message msg) {
            EditListDetailActivity gIQActivity = mEditListDetailActivityWeakRef.get();
            if (gIQActivity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_DISMISS_DIALOG:
                    // Dismisses the same dialog id that addUpdateStore chose, since both decide by
                    // mOriginalMode.
                    if (gIQActivity.mOriginalMode == eActivityMode.INSERT) {
                        gIQActivity.dismissDialog(DIALOG_ADD_LIST);
                    } else {
                        gIQActivity.dismissDialog(DIALOG_UPDATE_LIST);
                    }

                    GroceryIQUtils.hideKeyboard(gIQActivity);
                    // After any save the screen behaves as an edit screen: button text, title and
                    // the three controls that need a row id.
                    gIQActivity.mAddUpdateStoreButton.setText(R.string.updateStoreName);

                    // Set the title
                    int title = R.string.edit_list_title;
                    // The title goes to the platform action bar when supported, otherwise to the
                    // layout's own title view.
                    if (gIQActivity.isActionBarSupported()) {
                        gIQActivity.getActionBar().setTitle(title);
                    } else {
                        gIQActivity.mTitle.setText(title);
                    }
                    gIQActivity.mListItemsOnly.setEnabled(true);
                    gIQActivity.mAislesAddButton.setEnabled(true);
                    gIQActivity.mAislesHideButton.setEnabled(true);
                    break;
            }
        }
    }

    /**
     * Holder passed across a configuration change; storeName is null when the field was empty.
     */
    private class StoreInfo {
        String storeName;
        long storeId;
        eActivityMode mode;
        
        public StoreInfo(String storeName, long storeId, eActivityMode mode) {
            this.storeName = storeName;
            this.storeId = storeId;
            this.mode = mode;
        }
    }

    @Override
    public void OnSearchEditTextChanged(SearchEdit view, Editable storeName) {
        // Strips a leading space, one character per call: " Deli" becomes "Deli".
        if (storeName.length() > 0 && storeName.charAt(0) == ' ') {
            storeName.delete(0, 1);
        } else if (mOriginalStoreName != null && mOriginalStoreName.equals(storeName.toString())) {
            if (mAddUpdateStoreButton != null) {
                mAddUpdateStoreButton.setEnabled(false);
            }
        } else if (mAddUpdateStoreButton != null) {
            mAddUpdateStoreButton.setEnabled(TextUtils.isGraphic(storeName));
        }
    }

    @Override
    public void OnSearchEditSubmitAction(SearchEdit view, String storeName) {
        // An unchanged name on submit only hides the keyboard; any other text follows the same
        // save path as the button.
        if (mOriginalStoreName != null && mOriginalStoreName.equals(storeName)) {
            GroceryIQUtils.hideKeyboard(this);
        } else {
            addUpdateStore(storeName);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // hide keyboard
        GroceryIQUtils.hideKeyboard(this);

        // send user action events
        UserActionTracking eventTracker = UserActionTracking.getInstance(this);
        // Reports the time this screen was visible, from mStartTime set in onResume to now.
        eventTracker.trackEvent("ShowedView", eventTracker.getSessionId(),
                "Store",null, mStartTime, System.currentTimeMillis());
    }

    @Override
    public void onResume() {
        super.onResume();
        mStartTime = System.currentTimeMillis();
    }

    @Override
    public ActionBarInfo getActionBarInfo() {
        // Chooses the title from the current mode, so after an insert the action bar reads as the
        // edit title.
        int titleId = (mMode == eActivityMode.UPDATE)
                ? R.string.edit_list_title
                : R.string.add_list_title;

        return new ActionBarInfo(getString(titleId), true);
    }

    private void addUpdateStore(String storeNamePass) {

        if(DBG) {
            Log.d(TAG, "StoreName = " + storeNamePass);
        }
        String storeName = storeNamePass;
        // TextUtils.isEmpty is true for both null and "", and either case shows the empty-name
        // dialog instead of saving.
        if (TextUtils.isEmpty(storeName)) {

            mEditStoreName.showKeyboard();

            // Empty store name
            // Display a dialog
            showDialog(DIALOG_EMPTY_MESSAGE);

        } else {
            // Check if there is an existing store
            // with the same name, abort
            String STORE_SELECTION = StoresTableDef.QUALIFIED_DELETED + " = 0"
            + " AND " + StoresTableDef.QUALIFIED_ROWID + " != " + mCurrentId;
            String[] STOREID_PROJECTION = new String[] {
                    StoresTableDef.QUALIFIED_NAME,
            };

            // The selection skips deleted rows and the row being edited, so renaming a list to its
            // own name in another case is not reported as a duplicate.
            Cursor storesCursor = getContentResolver().query(OpStoresList.CONTENT_URI,
                    STOREID_PROJECTION, STORE_SELECTION, null, null);

            if (storesCursor.getCount() > 0 ) {
                if (storesCursor.moveToFirst()) {
                    int nameColumn = storesCursor.getColumnIndex(StoresTableDef.QUALIFIED_NAME);
                    do {
                        String name = storesCursor.getString(nameColumn);
                        // Comparison ignores case, so "Market" is refused when "market" already
                        // exists.
                        if (name.equalsIgnoreCase(storeName)) {

                            showDialog(DIALOG_STORE_EXISTS);
                            // The cursor is closed before the early return, as it is on the normal
                            // path below.
                            storesCursor.close();
                            return;
                        }
                    } while (storesCursor.moveToNext());
                }
            }
            storesCursor.close();

            // The dialog id follows mOriginalMode so the handler's dismissDialog targets the same
            // dialog.
            if (eActivityMode.UPDATE == mOriginalMode) {
                showDialog(DIALOG_UPDATE_LIST);
            } else {
                showDialog(DIALOG_ADD_LIST);
            }
            // The database write runs off the main thread while the progress dialog shows,
            // bracketed by UPSERT_STORES active/inactive notifications to Shutdown.
            new Thread() {
                @Override
                public void run(){
                    Shutdown.notifyActive(Shutdown.eRequestSource.UPSERT_STORES);
                    EditListDetailActivity.this.upsertStore(storeName);
                    Shutdown.notifyInactive(Shutdown.eRequestSource.UPSERT_STORES);
                    // Dialog dismissal and view changes are handed to the handler instead of being
                    // done on this worker thread.
                    EditListDetailActivity.this.mEditListDetailHandler.sendEmptyMessage(MSG_DISMISS_DIALOG);
                    // An activity launched for insert closes after its first save; mOriginalMode
                    // is unaffected by the mode switch inside upsertStore.
                    if(mOriginalMode == eActivityMode.INSERT) {
                        finish();
                    }
                }
            }.start();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ADD_LIST:
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setIndeterminate(true);
                pd.setMessage(getString(R.string.add_store_progress));

                dialog = pd;
               break;
            case DIALOG_UPDATE_LIST:
                final ProgressDialog upd = new ProgressDialog(this);
                upd.setIndeterminate(true);
                upd.setMessage(getString(R.string.update_store_progress));

                dialog = upd;
                break;
            case DIALOG_EMPTY_MESSAGE:
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.store_dialog_title)
                    .setMessage(R.string.store_dialog_empty_msg)
                    .setCancelable(false)
                    .setNegativeButton("Close", null)
                    .create();
                break;
            case DIALOG_STORE_EXISTS:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.list_exists_dialog_title)
                        .setMessage(R.string.list_exists_dialog_message)
                        .setCancelable(false)
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mEditStoreName.showKeyboard();
                            }
                        })
                        .create();

                break;
        }
        return dialog;
    }

    private void upsertStore(String storeName) {
        // Insert a new list or rename the existing one, depending on the mode
        UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
        // Switches on the current mode, not the original one, so a second save after an insert
        // takes the rename branch.
        switch (mMode) {
            case INSERT:
                ContentValues values = new ContentValues();
                values.put(StoresTableDef.QUALIFIED_NAME, storeName);


                // Stores the checkbox's state at save time as 1 or 0 alongside the new name.
                int listItemsOnlyValue = mListItemsOnly.isChecked() ? 1 : 0;
                values.put(StoresTableDef.QUALIFIED_STOREITEMSONLY,
                    listItemsOnlyValue);

                Uri newUri = getContentResolver().insert(OpStoresList.CONTENT_URI, values);
                tracking.trackEvent("StoreAdded", storeName);

                mMode = eActivityMode.UPDATE;
                // Takes the new row id from the second path segment of the returned URI; a path of
                // /stores/42 would yield 42.
                mCurrentId = Long.parseLong(newUri.getPathSegments().get(1));

                // Refresh the Cursor with the new data
                // since the mode changed to UPDATE
                if (mCursor != null) {
                    // The old cursor is released from activity management before closing so the
                    // activity does not later act on a closed cursor.
                    stopManagingCursor(mCursor);
                    mCursor.close();
                }

                mCursor = managedQuery(newUri,
                    PROJECTION, null, null, null);
                mCursor.moveToFirst();
                mOriginalStoreName = storeName;
                break;
            case UPDATE:
                // Rename through the GroceryList API
                GroceryList list = new GroceryList(mCurrentId, this.getApplicationContext());

                // Renames through GroceryList rather than a direct content update.
                list.rename(storeName);

                tracking.trackEvent("StoreNameEdited",
                        mOriginalStoreName, storeName);
                // Updating the saved name keeps the text-change check disabling the button while
                // the text still matches it.
                mOriginalStoreName = storeName;
                // Refresh and move to the first row
                mCursor.requery();
                mCursor.moveToFirst();
                // This method runs on the worker thread, so the button change is posted to the UI
                // thread.
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        mAddUpdateStoreButton.setEnabled(false);
                    }
                });
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.store_name_detail:
                // Focus the name input
                mEditStoreName.setFocusableInTouchMode(true);
                mEditStoreName.requestFocus();
                break;
            case R.id.storeAddUpdateButton:
                // Add or update the store
                String storeName = mEditStoreName.getText().toString();
                addUpdateStore(storeName);
                break;
            case R.id.aislesAddButton:
                // Edit the aisles of the store
                Intent it = new Intent(Intent.ACTION_MAIN).setClass(
                    this, AislesActivity.class);
                // Both aisle screens receive the current text as "StoreName" and the row id as
                // "StoreId".
                it.putExtra("StoreName", mEditStoreName.getText());
                it.putExtra("StoreId", mCurrentId);
                startActivity(it);
                break;
            case R.id.aislesHideButton:
                // Choose the aisles to hide
                Intent hideIntent = new Intent(Intent.ACTION_MAIN).setClass(
                    this, HideAislesActivity.class);
                hideIntent.putExtra("StoreName", mEditStoreName.getText());
                hideIntent.putExtra("StoreId", mCurrentId);
                startActivity(hideIntent);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Update the database with the new value
        ContentValues values = new ContentValues();
        // Takes effect immediately in the database, separately from the name's add/update button.
        values.put(StoresTableDef.QUALIFIED_STOREITEMSONLY, (isChecked ? 1 : 0));
        Uri uri = ContentUris.withAppendedId(OpStoresList.CONTENT_URI, mCurrentId);
        getContentResolver().update(uri, values, null, null);
        //Clear the Cache since the List Items Only was updated
        GroceryList.ItemCountCache.remove(mCurrentId);
        GroceryList.ListItemsOnlyCache.remove(mCurrentId);

        // Tracking events.
        UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
        String status = isChecked ? "ON" : "OFF";
        String StoreName = mEditStoreName.getText().toString();

        // Records the new state as "ON" or "OFF" together with the current text of the name field.
        tracking.trackEvent("StoreItemsOnlyChanged", status, StoreName);
    }
}
