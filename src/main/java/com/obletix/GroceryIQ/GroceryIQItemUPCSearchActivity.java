/*
 * Runs a barcode search screen. A code arrives from the scan activity, the speech recognizer, an
 * external ADD_ITEM intent or typing, and the text watcher checks its length before any search
 * starts. An entry of 8 or 12 characters starts a local content-provider query on a background
 * thread. An empty local result starts a network lookup, whose answer comes back through
 * NetworkSearchHandler and shows as one list record. Work is tagged with values from the shared
 * QUERY_TOKEN, and a network result whose token no longer matches the current value is ignored. A
 * static semaphore and a static tab listener control when the scanner is launched.
 */
package com.obletix.GroceryIQ;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.obletix.GroceryIQ.webservices.GroceryIQUPCSearchMessage;
import com.obletix.mobile.networking.GroceryIQNetworkActivityHelper;
import com.obletix.mobile.networking.GroceryIQNetworkHandler;
import com.obletix.mobile.productsearch.GroceryIQItemProvider;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Activity for searching item databases by UPC or user entered (numeric) text
 */
public class GroceryIQItemUPCSearchActivity extends GroceryIQItemSearchActivity
implements View.OnClickListener, TextWatcher {

    /**
     * Token for barcode scan activity
     */
    private static final int SCAN_UPC_CODE = 100;

    /**
     * Default row id for sqlite
     */
    private final static int DEFAULT_ROW_ID = -1; //default row_id

    /**
     * Columns requested from the UPC search provider, passed by UPCQuery.run. "_id" comes first
     * because Android cursor adapters need a column with that name.
     */
    public static final String [] UPC_VIEW_PROJECTION = new String[] {
        "_id",
        "brand",
        "line",
        "name",
        "description",
        "units",
        "uom",
        "container",
        "c_units",
        "c_uom",
        "c_container",
    };
    /**
     * Inner class to determine start mode of barcode activity
     */
    private enum eStartMode {
        /**
         * EXTERNAL_SCAN is chosen in onCreate only when the launching intent's action is
         * "com.obletix.GroceryIQ.action.ADD_ITEM"; every other start, including a null intent or
         * null action, is INTERNAL_SCAN.
         */
        INTERNAL_SCAN, EXTERNAL_SCAN,
    };

    /**
     * Set once in onCreate. In INTERNAL_SCAN mode the activity registers with the tab listener; in
     * EXTERNAL_SCAN mode it hides the scan button and takes the code from the intent.
     */
    private eStartMode mStartMode;

    /**
     * Timestamps for recording barcode searching times for metrics
     */
    private long mSearchStartTime;
    /**
     * Set when either a local cursor or a network response arrives, and sent with mSearchStartTime
     * in the "SearchBarcodeSearch" tracking event.
     */
    private long mSearchEndTime;

    /**
     * Keep track of the barcode scan result
     */
    private String mCurrentUPCResult;

    /**
     * Network search handler
     */
    private NetworkSearchHandler mNetworkSearchHandler = null;

    /**
     * Dispatches by view id. Only the three views given this listener in onCreate act; any other
     * id falls to the empty default.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public void onClick(View nView) {
        switch (nView.getId()) {
            case R.id.toggle_left:
                toggleSearch();
                break;

            case R.id.scan_upc:
                // testAndSet returns true once per onResume, so two fast taps start the scanner
                // only once: the first tap gets true and the second gets false.
                if (SCAN_ACTIVITY_SEMAPHORE.testAndSet()) {
                    hideKeyboard();
                    final Intent scanUPCIntent = new Intent(
                            Intent.ACTION_VIEW).setClass(this,
                            GroceryIQScanActivity.class);
                    // The result comes back to onActivityResult under SCAN_UPC_CODE.
                    startActivityForResult(scanUPCIntent, SCAN_UPC_CODE);
                    UserActionTracking.getInstance(getApplicationContext()).trackEvent("SearchBarcodeScanStarted");
                }
                break;

            // The voice result is handled in onActivityResult under request code 1, which reads
            // RecognizerIntent.EXTRA_RESULTS.
            case R.id.search_voice:
                startVoiceRecognition();
                break;

            default:
                break;
        }
    }

    @Override
    protected int getVoicePromptResource() {
        return R.string.voice_prompt_item_barcode;
    }

    /**
     * Handles only a first D-pad center press while the toggle button has focus. Every other key,
     * and every repeated center press, goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // When the repeat count is not zero, this case has no break, so control falls into
                // the default branch and reaches super.onKeyDown.
                if (event.getRepeatCount() == 0) {
                    final View v = getWindow().getCurrentFocus();
                    if ((v != null) && (v.getId() == R.id.toggle_button)) {
                        toggleSearch();
                        return true;
                    }
                    return super.onKeyDown(keyCode, event);
                }

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Switches the hosting tab set back to tab 0. When the activity has no parent, the call does
     * nothing.
     */
    private void toggleSearch() {
        final Activity parent = this.getParent();
        if (parent != null) {
            // The cast assumes that any parent is the GroceryIQItemSearchTabs host.
            final GroceryIQItemSearchTabs searchTabs = (GroceryIQItemSearchTabs) parent;
            searchTabs.getTabHost().setCurrentTab(0);
        }
    }

    /**
     * Necessary override for class creation
     */
    @Override
    protected EditText getSearchCriteria() {
        return (EditText) findViewById(R.id.search_upc_criteria);
    }

    /**
     * When the query completes, this method checks the loaded
     * cursor and sets the list adapter only if cursor count is
     * nonzero; otherwise it falls back to a network search
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {

        final UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
        // A null or empty local cursor means there is no local match. The cursor is closed here
        // because nothing else takes it, and the lookup moves on to the network.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }

            tracking.trackEvent("SearchBarcodeNoLocalResultFound", mCurrentUPCResult);
            // The network thread gets the same token as this query, so NetworkSearchHandler can
            // compare it with QUERY_TOKEN when the response arrives.
            final UPCQueryThread upcQueryThread = new UPCQueryThread(token);
            upcQueryThread.start();
        }
        else {
            // The local search finished, so the time taken is recorded from mSearchStartTime,
            // which startUPCQuery set.
            mSearchEndTime = System.currentTimeMillis();
            tracking.trackEvent("SearchBarcodeSearch",
                                tracking.getSessionId(),
                                mCurrentUPCResult,
                                null,
                                mSearchStartTime,
                                mSearchEndTime);

            tracking.trackEvent("SearchBarcodeLocalResultFound", mCurrentUPCResult);
            // The non-empty cursor goes to the shared completion handling with the final argument
            // true.
            privateOnQueryComplete(token, cookie, cursor, true);

            // An 8-character code gets its own match title and keeps the help text visible; any
            // other length hides the help text.
            if (mCurrentUPCResult.length() == 8)
            {
                TextView titleButton = (TextView)findViewById(R.id.help_message_title);
                titleButton.setText(R.string.empty_criteria_match8_title);
                titleButton.setTextColor(getResources().getColor(R.color.barcode_title_help));
                TextView helpButton = (TextView)findViewById(R.id.help_message_text);
                helpButton.setVisibility(View.VISIBLE);
            }
            else
            {
                TextView titleButton = (TextView)findViewById(R.id.help_message_title);
                titleButton.setText(R.string.empty_criteria_match_title);
                titleButton.setTextColor(getResources().getColor(R.color.barcode_title_help));
                TextView helpButton = (TextView)findViewById(R.id.help_message_text);
                helpButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Necessary override for ItemSearchActivity processing
     */
    @Override
    public int getProgressDialogMessage() {
        return 0;
    }

    @Override
    public String getLogTag() {
        return "GroceryIQItemUPCSearchActivity"; //$NON-NLS-1$
    }

    /**
     * Static Objects used for mutual exclusion on Scan Activity Launch
     */
    static ScanActivitySemaphore SCAN_ACTIVITY_SEMAPHORE = new ScanActivitySemaphore();
    /**
     * Gate that allows one scanner launch at a time. isReady starts false, onResume opens it with
     * reset(), and testAndSet closes it while reporting whether it was open.
     */
    private static class ScanActivitySemaphore {
        /**
         * Read and written only inside synchronized methods, so onClick and onTabChanged cannot
         * both see it open.
         */
        private boolean isReady;
        /**
         * Returns true and closes the gate only when it was open; otherwise it returns false and
         * leaves the gate closed.
         */
        private synchronized boolean testAndSet() {
            if (isReady) {
                isReady = false;
                return true;
            }
            return false;
        }

        private synchronized void reset() {
            isReady = true;
        }
    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The shared setup inflates the barcode_search layout and must run before the findViewById
        // calls below. mSearchCriteria and mQueryAdapter are used after it.
        doOnCreate(savedInstanceState, R.layout.barcode_search);

        // Starts with no cursor. Network results are appended later as records through
        // addNetworkItemRecord.
        mQueryAdapter = new NetworkItemAdapter(this, null);
        setListAdapter(mQueryAdapter);
        final View scanUPCButton = findViewById(R.id.scan_upc);
        scanUPCButton.setOnClickListener(this);
        final View toggleSearch = findViewById(R.id.toggle_left);
        toggleSearch.setOnClickListener(this);
        final View voiceSearch = findViewById(R.id.search_voice);
        voiceSearch.setOnClickListener(this);

        mNetworkSearchHandler = new NetworkSearchHandler();
        // From here on every edit of the search field runs afterTextChanged, so that field drives
        // validation and queries.
        mSearchCriteria.addTextChangedListener(this);

        final Intent intent = getIntent();

        // The null checks let a launch with no intent or no action fall back to INTERNAL_SCAN
        // instead of throwing.
        mStartMode = (intent != null && intent.getAction() != null && intent.getAction().equals(
                "com.obletix.GroceryIQ.action.ADD_ITEM")) ? eStartMode.EXTERNAL_SCAN : eStartMode.INTERNAL_SCAN;

        // Only an internally started activity registers with the static tab listener, so only it
        // can auto-launch the scanner when the barcode tab is selected.
        if (mStartMode == eStartMode.INTERNAL_SCAN) {
            mTabChangedListener.setActivity(this);
        }
        else {
            // An external ADD_ITEM launch supplies its code through the ITEM_UPC extra. The scan
            // button is hidden, and setting the text runs the text watcher.
            scanUPCButton.setVisibility(View.GONE);
            mSearchCriteria.setText(intent.getStringExtra("com.obletix.GroceryIQ.extra.ITEM_UPC"));
        }

        // Registers the handler that UPCQueryThread posts its results and errors to.
        setActivityHandler(mNetworkSearchHandler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the scan gate each time the activity returns to the foreground, so one scanner
        // launch is allowed per resume.
        SCAN_ACTIVITY_SEMAPHORE.reset();
        UserActionTracking.getInstance(getApplicationContext()).trackEvent("SearchSwitchedToBarcodeTab");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the gate while paused, so a tab change or click cannot launch the scanner until
        // the next onResume.
        SCAN_ACTIVITY_SEMAPHORE.testAndSet();
    }

    @Override
    protected void onDestroy() {
        // Clears the static listener's reference only if it still points to this instance, so a
        // newer registered instance is not unhooked.
        if (mTabChangedListener.mSearchActivity == this) {
            mTabChangedListener.setActivity(null);
        }
        super.onDestroy();
    }

    /**
     * Classes required for tab handling and searching by UPC
     */
    public static class TabChangedListener implements TabHost.OnTabChangeListener {
        /**
         * Tab id that onTabChanged compares against; only selecting this tab launches the scanner.
         */
        static final String TAB_ID = "tab_upc_search"; //$NON-NLS-1$

        // mSearchActivity and mTabActivity are set when the parent tab is
        // started
        private GroceryIQItemUPCSearchActivity mSearchActivity = null;
        /**
         * Set by getTabChangedListener and cleared after the first scanner launch, so
         * resetStartScanOnBarcodeStart is called on it at most once per assignment.
         */
        private GroceryIQItemSearchTabs mTabActivity = null;

        /**
         * A null argument disconnects the listener, which onDestroy uses.
         */
        public void setActivity(GroceryIQItemUPCSearchActivity pActivity) {
            mSearchActivity = pActivity;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void onTabChanged(String pTabID) {
            // Acts only when an activity is registered, which happens only in INTERNAL_SCAN mode,
            // and only for the barcode tab.
            if (mSearchActivity != null && pTabID.equals(TAB_ID)) {
                // Uses the same gate as the scan button, so a tab change and a tap cannot both
                // start a scan in one resume.
                if (SCAN_ACTIVITY_SEMAPHORE.testAndSet()) {
                    mSearchActivity.hideKeyboard();
                    final Intent scanUPCIntent = new Intent(Intent.ACTION_VIEW).setClass(mSearchActivity,
                            GroceryIQScanActivity.class);
                    mSearchActivity.startActivityForResult(scanUPCIntent, SCAN_UPC_CODE);

                    // Tells the tab host once that the scan has started, then drops the reference.
                    if (mTabActivity != null) {
                        mTabActivity.resetStartScanOnBarcodeStart();
                        mTabActivity = null;
                    }
                    UserActionTracking.getInstance(mSearchActivity).trackEvent("SearchBarcodeScanStarted");
                }
            }
        }
    }

    /**
     * Returns the singleton object for the TabChangedListener
     */
    public static TabChangedListener getTabChangedListener(
            GroceryIQItemSearchTabs pActivity) {
        // Stores the calling tab host in the single shared listener before returning it. A later
        // call replaces the stored host.
        mTabChangedListener.mTabActivity = pActivity;
        return mTabChangedListener;
    }

    /**
     * One listener is shared by all instances; the activity reference it holds is set in onCreate
     * and cleared in onDestroy.
     */
    private static TabChangedListener mTabChangedListener = new TabChangedListener();

    /**
     * Inner class to handle network search request and activity
     */
    private class UPCQueryThread extends GroceryIQNetworkActivityHelper.NetworkThread {

        /**
         * The query token of the local search that came back empty, sent back in arg1 so stale
         * responses can be spotted.
         */
        private int mToken;

        private UPCQueryThread(final int token) {
            // NetworkThread is an inner class of the network helper, so its constructor must be
            // bound to an enclosing helper instance, here the activity's mNetworkHelper.
            GroceryIQItemUPCSearchActivity.this.mNetworkHelper.super();
            mToken = token;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void runNetworkOperation() {
            final GroceryIQUPCSearchMessage.Request upcSearchReq = new GroceryIQUPCSearchMessage.Request();
            // Reads mCurrentUPCResult when the thread runs, not when it was created.
            upcSearchReq.setUPC(mCurrentUPCResult);

            final GroceryIQUPCSearchMessage.Response upcSearchResp = new GroceryIQUPCSearchMessage.Response();

            final boolean networkAvailable = GroceryIQNetworkHandler
                    .SendRequest(upcSearchReq, upcSearchResp);
            // A false return from SendRequest posts msg_show_network_error, which the handler
            // shows as a network error message.
            if (!networkAvailable) {
                mNetworkSearchHandler
                        .sendEmptyMessage(R.id.msg_show_network_error);
            } else if (!isInterrupted()) {
                // Posts only if the thread was not interrupted: arg1 carries the token and obj
                // carries the response's HashMap of values.
                final Message msg = mNetworkSearchHandler.obtainMessage(
                        R.id.msg_network_search_complete, mToken,
                        0, upcSearchResp.getResponseValues());
                msg.sendToTarget();
            }
        }
    }

    /**
     * Start selected upc query thread
     */
    protected void startUPCQuery() {
        // Start time for the tracked search duration; onQueryComplete or the network handler
        // records the end.
        mSearchStartTime = System.currentTimeMillis();
        // The UPCQuery constructor starts its own thread, so creating it is enough to run the
        // query.
        final UPCQuery upcQuery = new UPCQuery(mCurrentUPCResult, mQueryHandler,
                QUERY_TOKEN, this);
        // The progress view stays visible until a result or error handler, or invalidateUPCQuery,
        // hides it.
        mSearchProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Terminate selected upc query thread
     */
    protected void invalidateUPCQuery() {
        // Called on every text change, so each edit cancels the pending query and clears the list
        // before a new query can start.
        int nCurrentToken;
        // Reads the current token and advances it as one step under the QUERY_TOKEN lock, so a
        // concurrent UPCQuery.run cannot interleave.
        synchronized(QUERY_TOKEN) {
            nCurrentToken = QUERY_TOKEN.mCurrentTokenValue;
            QUERY_TOKEN.getNextToken();
        }

        // Cancels the local query issued under the old token; a network response still carrying
        // that token is ignored by the handler's comparison.
        mQueryHandler.cancelOperation(nCurrentToken);
        // Detaches the adapter so old results disappear while the new entry is checked.
        getListView().setAdapter(null);
        mSearchProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Supports running the UPC query in its own thread
     */
    protected class UPCQuery implements Runnable {
        // Upc query helper class

        protected GroceryIQItemSearchActivity.QueryToken QUERY_TOKEN = null;
        /**
         * These fields have the same names as the outer activity's fields, so inside run they
         * refer to the values given to the constructor.
         */
        protected GroceryIQAsyncQueryHandler mQueryHandler;
        protected String mSearchString;
        protected Thread mThread = null;
        GroceryIQAsyncQueryHandler.OnQueryCompleteListener mListener = null;

        UPCQuery(
                final String nSearch,
                final GroceryIQAsyncQueryHandler nQueryHandler,
                final GroceryIQItemSearchActivity.QueryToken nQUERY_TOKEN,
                final GroceryIQAsyncQueryHandler.OnQueryCompleteListener nListener) {
            mQueryHandler = nQueryHandler;
            QUERY_TOKEN = nQUERY_TOKEN;
            mSearchString = nSearch;
            mListener = nListener;
            // The query setup runs off the UI thread. The constructor starts the thread itself, so
            // a UPCQuery must not be started again.
            mThread = new Thread(this, "UPCQuery");
            mThread.start();
        }

        @SuppressWarnings("synthetic-access")
        public void run() {
            int nextToken;
            int currentToken;
            // Takes the next token and remembers the previous one as one step under the lock.
            synchronized (QUERY_TOKEN) {
                currentToken = QUERY_TOKEN.mCurrentTokenValue;
                nextToken = QUERY_TOKEN.getNextToken();
            }
            // Cancels any local query still running under the previous token before issuing the
            // new one.
            mQueryHandler.cancelOperation(currentToken);

            // Adds the code as an encoded path segment: for "012345678905" the URI is CONTENT_URI
            // followed by "/012345678905".
            final Uri upcSearchURI = Uri.withAppendedPath(
                    GroceryIQItemProvider.OpUPCSearch.CONTENT_URI, mSearchString);

            // Results go to mListener, which is this activity's onQueryComplete; the token passed
            // here comes back as its token argument.
            mQueryHandler.startQuery(
                    nextToken,
                    mListener,
                    upcSearchURI,
                    UPC_VIEW_PROJECTION,
                    null,
                    null,
                    "");
        }
    }

    /**
     * Simple string translation for scan and voice recognition results
     */
    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode,
            final Intent data) {
        // Request code 100 returns from the scanner and request code 1 returns from voice
        // recognition. Cancelled or failed results, and any other code, change nothing.
        switch (requestCode) {
            case (SCAN_UPC_CODE): {
                if (resultCode == Activity.RESULT_OK) {

                    // The scanner's text is read from the "SCAN_RESULT" extra.
                    final String scanResult = data.getStringExtra("SCAN_RESULT");
                    // An empty or missing scan text is tracked as a cancelled scan and leaves the
                    // search field unchanged.
                    if (TextUtils.isEmpty(scanResult)) {
                        UserActionTracking.getInstance(getApplicationContext()).trackEvent("SearchBarcodeScanStarted", "cancelled");
                        break;
                    }

                    // Spaces are removed so that a scanned "0 12345 67890 5" becomes the 12 digits
                    // "012345678905".
                    mCurrentUPCResult = scanResult.replace(" ", "");
                    // Text with any non-digit, such as a scanned QR URL, is placed in the field as
                    // scanned with its spaces; digit-only text is placed with spaces removed.
                    if (containsNonNumbers(mCurrentUPCResult))
                    {
                        mSearchCriteria.setUnderlinedSpan(scanResult);
                    }
                    else
                    {
                        mSearchCriteria.setUnderlinedSpan(mCurrentUPCResult);
                    }
                }
            }
            break;
            case (1): {
                if (resultCode == RESULT_OK) {
                    final ArrayList<String> thingsYouSaid = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    // Only the recognizer's first, highest-ranked result is used, with spaces
                    // removed, so a spoken "1 2 3" becomes "123".
                    if(thingsYouSaid.size() > 0)
                    {
                        mCurrentUPCResult = thingsYouSaid.get(0).replace(" ", "");
                        mSearchCriteria.setUnderlinedSpan(mCurrentUPCResult);
                    }
                }
            }
            break;
        }
    }

    // Returns true if s exists and contains any characters other than 0-9
    public boolean containsNonNumbers(String s) {
        // A null or empty string counts as all digits, so it returns false.
        if (s == null || s.length() == 0)
            return false;
        for (int i=0; i<s.length(); i++) {
            // Character.isDigit accepts any Unicode decimal digit, not only ASCII 0-9. For "12a4"
            // it returns true at index 2.
            if (!Character.isDigit(s.charAt(i)))
                return true;
        }
        return false;
    }
    /**
     * TextWatcher callbacks for UPC searching, given that a query will be
     * performed only when 8 or 12 characters are entered for the UPC, and
     * a url is opened in a viewer
     */
    public void afterTextChanged(final Editable nEditedCriteria) {
        // The whole field is checked on every edit, and the length decides the help text: 0, 1-5,
        // 6-7, 8, 9-11, or 12 and more.
        final String checkString = nEditedCriteria.toString();
        final int checkLength = checkString.length();

        // Every edit, even a change to a valid code, cancels the pending search first. A new
        // search starts below only for lengths 8 and 12.
        invalidateUPCQuery();
        String errorString;

        final TextView msg = (TextView)findViewById(R.id.help_message_text);

        if (checkLength == 0)
        {
            errorString = getResources().getString(R.string.empty_criteria_upc_0);
            msg.setText(errorString);
        }
        else if (checkLength <= 5)
        {
            // Lengths 1 through 5 share one message with no count.
            errorString = getResources().getString(R.string.empty_criteria_upc_1_5);
            msg.setText(errorString);
        }
        else if (checkLength > 5 && checkLength < 8)
        {
            // For 6 or 7 characters the count fills the format string: with 7 characters the
            // length 7 is passed to the format.
            String formatString = getResources().getString(R.string.empty_criteria_upc_6_7);
            errorString = String.format(formatString, checkLength);
            msg.setText(errorString);
        }
        else if (checkLength == 8)
        {
            // Eight characters start a search whether or not they are all digits, because the
            // length test comes before the digit check.
            mCurrentUPCResult = mSearchCriteria.getText().toString();
            startUPCQuery();
            errorString = getResources().getString(R.string.empty_criteria_upc_8_11);
            msg.setText(errorString);
        }
        else if (checkLength  > 8 && checkLength < 12)
        {
            // Lengths 9-11 reuse the 6-7 format string with the current length.
            String formatString = getResources().getString(R.string.empty_criteria_upc_6_7);
            errorString = String.format(formatString, checkLength);
            msg.setText(errorString);
        }
        else if (containsNonNumbers(checkString))
        {
            // Reached only at 12 or more characters that include a non-digit, so a scanned QR URL
            // is opened instead of searched.
            try
            {
                // The URL object serves only to check the text. A string with no known protocol,
                // such as "abc123456789", throws MalformedURLException and goes to the error
                // message below.
                final URL t = new URL(checkString);
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(checkString));

                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                    // Must let the user know we couldn't handle this QR code.
                    Toast.makeText(this, R.string.qr_code_handle_err, Toast.LENGTH_SHORT).show();
                }

                // The activity finishes after a valid URL even when no viewer was found and only
                // the toast was shown.
                this.finish();
            }
            catch (MalformedURLException e)
            {
                // This is NOT a valid URL, so cannot handle this QR code.
               errorString = getResources().getString(R.string.empty_unable_read_qr_code);
                msg.setText(errorString);
            }
        }
        else if (checkLength == 12)
        {
            // An all-digit 12-character entry shows the count message and then starts the local
            // search with the field text.
            String formatString = getResources().getString(R.string.empty_criteria_upc_6_7);
            errorString = String.format(formatString, checkLength);
            msg.setText(errorString);
            mCurrentUPCResult = mSearchCriteria.getText().toString();
            startUPCQuery();
        }
        else
        {
            // Reached only for an all-digit entry longer than 12 characters; no search is started.
            errorString = getResources().getString(R.string.empty_criteria_upc_13);
            msg.setText(errorString);
        }

        // A second chain sets the title and its color. It uses the same length order, so a
        // 12-character entry with a non-digit gets the scan-error title, not the search title.
        msg.setVisibility(View.VISIBLE);
        TextView titleButton = (TextView)findViewById(R.id.help_message_title);
        if (checkLength == 0)
        {
            titleButton.setText(R.string.empty_criteria_start_title);
            titleButton.setTextColor(getResources().getColor(R.color.barcode_title_help));
        }
        else if (checkLength < 8)
        {
            titleButton.setText(R.string.empty_criteria_continue_title);
            titleButton.setTextColor(getResources().getColor(R.color.barcode_title_help));
        }
        else if (checkLength == 8)
        {
            titleButton.setText(R.string.empty_criteria_search8_title);
            titleButton.setTextColor(getResources().getColor(R.color.barcode_title_help));
        }
        else if (checkLength < 12)
        {
            titleButton.setText(R.string.empty_criteria_continue_title);
            titleButton.setTextColor(getResources().getColor(R.color.barcode_title_help));
        }
        else if (containsNonNumbers(checkString))
        {
            // Error color for text that is neither a searchable code nor a valid URL; the URL case
            // usually finishes the activity first.
            titleButton.setText(R.string.empty_criteria_scan_error_title);
            titleButton.setTextColor(getResources().getColor(R.color.barcode_title_error));
        }
        else if (checkLength == 12)
        {
            titleButton.setText(R.string.empty_criteria_search_title);
            titleButton.setTextColor(getResources().getColor(R.color.barcode_title_help));
        }
        else if (checkLength > 12)
        {
            // All-digit entries longer than 12 get the no-match title in the error color.
            titleButton.setText(R.string.empty_criteria_nomatch_title);
            titleButton.setTextColor(getResources().getColor(R.color.barcode_title_error));
        }
    }
    /**
     * beforeTextChanged and onTextChanged are empty because TextWatcher requires them; all the
     * work happens in afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    /**
     * Custom adapter for item records for network sourced items
     *
     */
    @SuppressWarnings("synthetic-access")
    private class NetworkItemAdapter extends ItemAdapter {

        public NetworkItemAdapter(final Context context, final Cursor cursor) {
            super(context, cursor);
        }

        /**
         * Each call first calls changeCursor(null, false). A non-null record is then appended to
         * mDataSet, which is created on first use, so passing null only drops the cursor.
         */
        public void addNetworkItemRecord(final NetworkItemRecord nItemRecord) {

            changeCursor(null, false);
            if (nItemRecord != null) {
                if (mDataSet == null) {
                    mDataSet = new LinkedList<ItemRecord>();
                }

                mDataSet.add(nItemRecord);
            }
        }

        /**
         * A list record built from a network response. Choosing it inserts a list item, plus a
         * package row when a size is known.
         */
        private class NetworkItemRecord extends ItemRecord  {
            public String mBrand;
            public String mLine;
            public NetworkItemRecord(long nRecordID,
                    String nDisplayTitle, String nDisplaySubTitle) {
                super(nRecordID, nDisplayTitle, nDisplaySubTitle);
            }

            public String mCategoryid;
            public String mItemName;

            /**
             * Inserts the record into mTargetUri as a list item with quantity 1, the default
             * category and the app's current store, then makes it the current row.
             */
            @Override
            protected void addToItemList() {
                // Cleared because NetworkSearchHandler already folded the description into the
                // item name.
                mDescription = ""; //Must suppress for network items because this is folded into name
                final ContentValues initialValues = new ContentValues();
                initialValues.put(
                        GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID,
                        mCategoryid);
                initialValues.put(
                        GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_QUANTITY,
                        1);
                initialValues.put(
                        GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_BRAND,
                        mBrand);

                initialValues.put(
                        GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_LINE,
                        mLine);

                initialValues.put(
                        GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_NAME,
                        mItemName);
                // The display title is built from brand, line and mName by
                // GroceryIQUtils.buildProductName.
                initialValues.put(
                        GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
                        GroceryIQUtils.buildProductName(
                                mBrand,
                                mLine,
                                mName));

                initialValues.put(
                        GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DESCRIPTION,
                        mDescription);

                initialValues.put(
                        GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID,
                        ((GroceryIQApp) getApplication()).getCurrentStoreId());
                initialValues.put(
                        GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE,
                        mDisplaySubtitle);

                // insertUri is read again below to get the new row id.
                final Uri insertUri = getContentResolver().insert(mTargetUri,
                        initialValues);
                final UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
                tracking.trackEvent("SearchSelectedOnlineBarcodeSearchResult", mItemName);
                //If the size is non trivial, we need to implicitly add a single package record to the item package
                if(mSize.length() > 0 && insertUri != null)
                {
                    // The package row is added only when a size exists and the insert returned a
                    // URI; a last path segment below 0 skips it.
                    final String id = insertUri.getLastPathSegment();
                    final long nRowID = Long.parseLong(id);
                    // The package row links to the new item id, holds the size as units and is
                    // marked selected.
                    if (nRowID >= 0) {
                        final ContentValues packageValues = new ContentValues();
                        packageValues.put(
                                GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ITEMID,
                                nRowID);
                        packageValues.put(
                                GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UNITS,
                                mSize);
                        packageValues.put(
                                GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_SELECTED,
                                1);
                        getContentResolver().insert( GroceryIQUserDataOperations.OpItemPackageList.CONTENT_URI,
                                packageValues);
                    }
                }

                // Shows the insert outcome to the user before the row id is read again for the
                // current-row update.
                GroceryIQUtils.displayItemInsertStatus(GroceryIQItemUPCSearchActivity.this,
                        insertUri);
                final String id = insertUri.getLastPathSegment();
                // Parses the id from the last path segment, so a segment of "-1" gives row id -1.
                final long nRowID = Long.parseLong(id);
                //Make the inserted item the current row
                ((GroceryIQApp) getApplication()).setCurrentRowId(0, nRowID);
                // A last segment of "-1" is tracked as an item skipped because it was a duplicate.
                if (id.equals("-1"))
                    tracking.trackEvent("ItemsNotAddedBecauseOfDuplicate");
            }
        }
    }
    /**
     * Created in onCreate, so its messages run on the thread that created the activity and may
     * update views directly.
     */
    private class NetworkSearchHandler extends Handler {
        private String getMapValue(
                final HashMap<String, String> nValueMap,
                final String nKey) {

            // Missing keys give "", so the string checks and concatenation in handleMessage never
            // receive null.
            final String returnValue = nValueMap.get(nKey);
            return (returnValue == null ? "" : returnValue); //$NON-NLS-1$
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void handleMessage(final Message msg) {

            // Handles network errors and completed network searches; other message ids are
            // ignored.
            switch (msg.what) {
                case R.id.msg_network_interrupted:
                case R.id.msg_show_network_error: {
                    // Advancing the token makes any later network response for the old query fail
                    // the arg1 comparison.
                    synchronized (QUERY_TOKEN) {
                        QUERY_TOKEN.getNextToken();
                    }
                    // Hides progress, drops the cursor, reattaches the adapter and shows the help
                    // text with the network error message.
                    mSearchProgress.setVisibility(View.INVISIBLE);
                    ((NetworkItemAdapter) mQueryAdapter).addNetworkItemRecord(null);
                    getListView().setAdapter(mQueryAdapter);
                    final TextView helpButton = (TextView)findViewById(R.id.help_message_text);
                    helpButton.setVisibility(View.VISIBLE);

                    // For 8-character codes the title uses the 8-digit no-match string; the help
                    // text is the same network error in both branches.
                    if (mCurrentUPCResult.length() == 8)
                    {
                        TextView titleButton = (TextView)findViewById(R.id.help_message_title);
                        titleButton.setText(R.string.empty_criteria_nomatch8_title);
                        titleButton.setTextColor(getResources().getColor(R.color.barcode_title_error));
                        helpButton.setText(getString(R.string.search_error_message_upc_network));
                    }
                    else
                    {
                        TextView titleButton = (TextView)findViewById(R.id.help_message_title);
                        titleButton.setText(R.string.empty_criteria_nomatch_title);
                        titleButton.setTextColor(getResources().getColor(R.color.barcode_title_error));
                        helpButton.setText(getString(R.string.search_error_message_upc_network));
                    }
                }
                break;

                case R.id.msg_network_search_complete: {
                        // The search end is recorded and tracked before the token check, so a
                        // stale response is tracked too.
                        mSearchEndTime = System.currentTimeMillis();
                        final UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
                        tracking.trackEvent("SearchBarcodeSearch",
                                            tracking.getSessionId(),
                                            mCurrentUPCResult,
                                            null,
                                            mSearchStartTime,
                                            mSearchEndTime);
                        // The map is the response values that UPCQueryThread placed in obj.
                        final HashMap<String, String> valueMap = (HashMap<String, String>) msg.obj;
                        // The token sent in arg1 is compared with the current token value under
                        // the lock.
                        synchronized (QUERY_TOKEN) {
                            final int returnID = msg.arg1;
                            // On a mismatch, this break leaves the whole switch, so the adapter
                            // and progress view are left for the newer query to update.
                            if (returnID != QUERY_TOKEN.mCurrentTokenValue) {
                                break;
                            }
                        }

                        // An empty map or a "Status" of "FAIL" counts as no match. The cursor is
                        // dropped and an error title is shown; only the non-8-character branch
                        // replaces the help text with the formatted message.
                        if (valueMap.isEmpty() || getMapValue(valueMap, "Status").equals("FAIL")) {

                            ((NetworkItemAdapter) mQueryAdapter).addNetworkItemRecord(null);
                            final String errorString = String.format(
                                    getResources().getString(R.string.search_error_message_upc),
                                    mCurrentUPCResult);
                            final TextView helpButton = (TextView)findViewById(R.id.help_message_text);
                            helpButton.setVisibility(View.VISIBLE);

                            if (mCurrentUPCResult.length() == 8)
                            {
                                TextView titleButton = (TextView)findViewById(R.id.help_message_title);
                                titleButton.setText(R.string.empty_criteria_nomatch8_title);
                                titleButton.setTextColor(getResources().getColor(R.color.barcode_title_error));
                            }
                            else
                            {
                                TextView titleButton = (TextView)findViewById(R.id.help_message_title);
                                titleButton.setText(R.string.empty_criteria_nomatch_title);
                                titleButton.setTextColor(getResources().getColor(R.color.barcode_title_error));
                                helpButton.setText(errorString);
                            }
                            tracking.trackEvent("SearchBarcodeOnlineSearchFailed", mCurrentUPCResult);
                        } else {
                            // The brand fills the display title, and the description is shortened
                            // by any leading copy of the brand.
                            final String name = getMapValue(valueMap, "Brand"); //$NON-NLS-1$
                            String description = getMapValue(valueMap, "Description"); //$NON-NLS-1$
                            // Example: Brand "Acme" and Description "Acme Corn Flakes" give "Corn
                            // Flakes", the brand prefix and then one leading space being removed.
                            if (description.startsWith(name)) {
                                description = description.substring(name.length());
                                if (description.startsWith(" ")) {
                                    description = description.substring(1);
                                }
                            }

                            // Row id -1 marks a record that exists only in the network result, not
                            // in a local table.
                            final NetworkItemAdapter.NetworkItemRecord itemRecord = ((NetworkItemAdapter) mQueryAdapter).new NetworkItemRecord(
                                    -1, name, description);

                            // The description is appended to any name the record already has, with
                            // a space: "Acme" and "Corn Flakes" become "Acme Corn Flakes"; with an
                            // empty name only the description is used.
                            itemRecord.mName = (TextUtils.isEmpty(itemRecord.mName) ? itemRecord.mDescription
                                    : itemRecord.mName + " " + itemRecord.mDescription); //$NON-NLS-1$

                            // The description is cleared first, so the subtitle on the next lines
                            // is the size alone.
                            itemRecord.mDescription = "";
                            // Size comes from the response's "Size" value and decides in
                            // addToItemList whether a package row is added.
                            itemRecord.mSize = getMapValue(valueMap, "Size"); //$NON-NLS-1$
                            // With the description cleared, subtitle and description both equal
                            // the size, for example "12 oz".
                            itemRecord.mDisplaySubtitle = itemRecord.mDescription + itemRecord.mSize;
                            itemRecord.mDescription = itemRecord.mDisplaySubtitle;
                            // mItemName keeps the combined name that is stored as the list item's
                            // name when the record is chosen.
                            itemRecord.mItemName = itemRecord.mName;
                            itemRecord.mBrand = getMapValue(valueMap, "Brand"); //$NON-NLS-1$

                            // Network items have no category in the response, so the provider's
                            // default category id is stored as a string.
                            itemRecord.mCategoryid = Long
                                    .toString(GroceryIQItemProvider.getDefaultCategoryId());
                            ((NetworkItemAdapter) mQueryAdapter)
                                    .addNetworkItemRecord(itemRecord);

                            if (mCurrentUPCResult.length() == 8)
                            {
                                TextView titleButton = (TextView)findViewById(R.id.help_message_title);
                                titleButton.setText(R.string.empty_criteria_match8_title);
                                titleButton.setTextColor(getResources().getColor(R.color.barcode_title_help));
                                TextView helpButton = (TextView)findViewById(R.id.help_message_text);
                                helpButton.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                TextView titleButton = (TextView)findViewById(R.id.help_message_title);
                                titleButton.setText(R.string.empty_criteria_match_title);
                                titleButton.setTextColor(getResources().getColor(R.color.barcode_title_help));
                                TextView helpButton = (TextView)findViewById(R.id.help_message_text);
                                helpButton.setVisibility((View.GONE));
                            }
                            tracking.trackEvent("SearchBarcodeOnlineResultFound", mCurrentUPCResult);
                        }
                    }
                    // Reached after a matching token, with or without a record: the adapter is
                    // reattached and progress is hidden.
                    getListView().setAdapter(mQueryAdapter);
                    mSearchProgress.setVisibility(View.INVISIBLE);
                    break;

                default: {
                }
            }
        }
    }
}
