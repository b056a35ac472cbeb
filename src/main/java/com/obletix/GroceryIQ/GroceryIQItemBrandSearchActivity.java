/*
 * Searches products by brand as the user types, and turns typed text into a new list item when the
 * editor action fires. Each text change cancels the pending query. Once the text has at least
 * three characters, it starts a BrandQuery thread. That thread takes a fresh token from the shared
 * QUERY_TOKEN and asks the async handler for an FTS MATCH query. Results arrive in
 * onQueryComplete, which logs timing and result count before passing them to the superclass. The
 * target list comes from the search intent's app data and is sent back on new searches, and clicks
 * or the D-pad can switch the parent tab host to another tab.
 */
package com.obletix.GroceryIQ;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obletix.mobile.productsearch.GroceryIQItemProvider;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

import java.util.StringTokenizer;

public class GroceryIQItemBrandSearchActivity extends GroceryIQItemSearchActivity implements TextWatcher, TextView.OnEditorActionListener, View.OnClickListener  {
	private static final String TAG = "SEARCH";
	/**
	 * Shorter text clears the results instead of querying; for example "ap" clears the list, while
	 * "app" starts a search.
	 */
	private static final int QUERY_TERM_MIN_LENGTH = 3;
	/**
	 * Set when a query starts in afterTextChanged and again when it completes. Both are reported
	 * with mSearchStr by onQueryComplete.
	 */
	private long mSearchStartTime;
	private long mSearchEndTime;
	private String mSearchStr;
	/**
	 * Set in onCreate from android.R.id.empty. startBrandQuery hides it while a new query runs, so
	 * startBrandQuery must not run before onCreate.
	 */
	private View emptyView = null;
 
	//////////////////////////////////////////
	// Method : startBrandQuery
	//////////////////////////////////////////
	protected void startBrandQuery(String nQueryString) {
		Log.v(TAG, "Clear list");

		// Detaching the adapter drops the previous results before the new query is launched.
		getListView().setAdapter(null);
		
		emptyView.setVisibility(View.INVISIBLE);
		
		// The constructor starts the worker thread itself, so no reference is kept. The result
		// comes back to this activity as the completion listener.
		new BrandQuery(nQueryString, mQueryHandler, QUERY_TOKEN, this);
		
		// Start the progress dialog
		mSearchProgress.setVisibility(View.VISIBLE);
	}

	// TextWatcher Interface

	//////////////////////////////////////////
	// Method : afterTextChanged
	//////////////////////////////////////////
	public void afterTextChanged(Editable s) {
		int currentToken;
		// Read under the lock on QUERY_TOKEN, which BrandQuery.run also holds while taking its
		// token.
		synchronized(QUERY_TOKEN) {
			currentToken = QUERY_TOKEN.mCurrentTokenValue;
		}

		Log.v(TAG, "Cancel current query");
		
		// Cancel any pending queries
		mQueryHandler.cancelOperation(currentToken);
		
		// hide the 'no matches found' text.
		LinearLayout noMatchMsg = (LinearLayout) (LinearLayout)findViewById(R.id.no_match_message);

		// With enough text, the no-match message is rewritten with the current text but not made
		// visible here. Only the short-text branch changes its visibility.
		if (s.length() >= QUERY_TERM_MIN_LENGTH) {
			
			// replace the search string in the message.
			String formatString = getResources().getString(R.string.search_error_message);
			String valueString = String.format(formatString, s);

			TextView msg = (TextView)noMatchMsg.findViewById(R.id.search_error);
			msg.setText(valueString);

			String srchStr = s.toString();
			// Stored before the query starts so onQueryComplete can log the text and start time.
			mSearchStr = srchStr;
			
			mSearchStartTime = System.currentTimeMillis();

			startBrandQuery(srchStr);
		} else {
			// Hide 'no match' message if search string is changed to a shorter length.
			noMatchMsg.setVisibility(View.INVISIBLE);

			// Clear out the UI
			getListView().setAdapter(null);
			
			// Hide the progress indicator.
			mSearchProgress.setVisibility(View.INVISIBLE);
		}
	}
	
	//////////////////////////////////////////
	// Method : beforeTextChanged
	//////////////////////////////////////////
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	//////////////////////////////////////////
	// Method : onTextChanged
	//////////////////////////////////////////
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	/**************************************************/
	/*                 Event Callbacks                */
	/**************************************************/

	//////////////////////////////////////////
	// Method : onQueryComplete
	//////////////////////////////////////////
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// Dispatch the result to the appropriate activity
        Log.v(TAG, "Query complete " + token);
        // Timing runs from the last qualifying text change to this completion. The result count is
        // logged only when the cursor is not null.
        mSearchEndTime = System.currentTimeMillis();
		UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
		tracking.trackEvent("SearchTextSearch", tracking.getSessionId(), mSearchStr, null, mSearchStartTime, Long.valueOf(mSearchEndTime)); // epoch time recorded
		if (cursor != null) {
			tracking.trackEvent("SearchTextSearchResultCount", mSearchStr, Integer.toString(cursor.getCount()));
		}
		super.onQueryComplete(token, cookie, cursor);
	}

	
	//////////////////////////////////////////
	// Method : onEditorAction
	//////////////////////////////////////////
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		boolean processed = false;

		// If we just have spaces, then do nothing.
		String brand = v.getText().toString();
		// Whitespace-only text returns false, so nothing is inserted and the event is left to
		// default handling.
		if (brand.trim().equals("")) {
		    return processed;
		} else {
			// A null event comes from an IME action such as Done. For a key event only the
			// key-down acts, so the key-up that follows returns false instead of inserting a
			// second item.
			if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {

                String empty_str = new String("");
                ContentValues values = new ContentValues();
                values.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID, Long.valueOf(GroceryIQItemProvider.getDefaultCategoryId())); // default category 
                values.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_QUANTITY, Integer.valueOf(1)); // default quantity
                // The raw, untrimmed text becomes both the name and the display title. The
                // description and subtitle are empty strings, quantity is 1, the category is the
                // provider default, and the store is the app's current one.
                values.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_NAME, v.getText().toString());
                values.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DESCRIPTION, empty_str);
                values.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE, v.getText().toString());
                values.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE, empty_str);
                values.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID, Long.valueOf(((GroceryIQApp)getApplication()).getCurrentStoreId())); 
                
                // The insert result is passed as is to displayItemInsertStatus, and the activity
                // finishes whatever the outcome.
                Uri insertUri = getContentResolver().insert(mTargetUri, values);
                GroceryIQUtils.displayItemInsertStatus(this, insertUri);
            	UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
            	tracking.trackEvent("SearchSelectedDone", v.getText().toString());
                finish();
                processed = true;
			}
		}		
		return processed;
	}
	//////////////////////////////////////////
	// Method : getProgressDialogMessage
	//////////////////////////////////////////
	@Override
	public int getProgressDialogMessage() {
		return 0;
	}
	
	//////////////////////////////////////////
	// Method : getLogTag
	//////////////////////////////////////////
	@Override
	public String getLogTag(){
		return "GroceryIQItemBrandSearchActivity";
	}
	//////////////////////////////////////////
	// Method : onCreate
	//////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViewById(R.id.scan_upc).setOnClickListener(this);
		
		emptyView = findViewById(android.R.id.empty);
		mQueryAdapter = new ItemAdapter(this, null);
		setListAdapter(mQueryAdapter);
		
		// Add a text change listener to the search box.
		mSearchCriteria.addTextChangedListener(this);
		// Both listeners are attached before onNewIntent(getIntent()) below, so a launching search
		// intent's text fires afterTextChanged and starts a query right away.
		mSearchCriteria.setOnEditorActionListener(this);

		findViewById(R.id.search_voice).setOnClickListener(this);
		
		// Look about the search intent
		onNewIntent(getIntent());
		
	    // Capitalize words typed into the search box.
		mSearchCriteria.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

	    // Handle clicks on the right toggle button.
		findViewById(R.id.toggle_right).setOnClickListener(this);

	}
	
	//////////////////////////////////////////
	// Method : onResume
	//////////////////////////////////////////
	@Override
	public void onResume() {
		super.onResume();
        // Logged on every resume, including each return to this tab.
        UserActionTracking.getInstance(getApplicationContext()).trackEvent("SearchSwitchedToTextSearchTab");
	}

	//////////////////////////////////////////
	// Method : onNewIntent
	//////////////////////////////////////////
    @Override
    protected void onNewIntent(Intent intent) {
    	// Only ACTION_SEARCH intents are handled; any other intent leaves the search text and
    	// mTargetUri unchanged.
    	if (intent != null) {
            if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEARCH)) {
                // Setting the text triggers afterTextChanged, so a query of three or more
                // characters starts at once.
                mSearchCriteria.setText(intent.getStringExtra(SearchManager.QUERY));
                Bundle searchData = intent.getBundleExtra(SearchManager.APP_DATA);
                if (searchData != null){
                	// The app data bundle carries the target list under "TARGET_URI", as
                	// onSearchRequested builds it. Without a bundle, the current shopping list
                	// becomes the target.
                	mTargetUri = (Uri)searchData.get("TARGET_URI");
                } else {
                	mTargetUri = GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI;
                }
            } 
    	}
    }
	//////////////////////////////////////////
	// Method : onSearchRequested
	//////////////////////////////////////////
    @Override
    public boolean onSearchRequested() {
		// Sends the current target back as app data, so the search intent that returns through
		// onNewIntent keeps the same list.
		Bundle bundle = new Bundle();
		bundle.putParcelable("TARGET_URI", mTargetUri);    		

	    // Starts with no initial query and no text selection, as a local rather than global
	    // search.
	    startSearch(null, false, bundle, false);
        return true;
    }
	//////////////////////////////////////////
	// Method : onClick
	//////////////////////////////////////////
	public void onClick(View which) {
		switch (which.getId()) {
		// Perform a scan selected
		case R.id.scan_upc:
			// A scan click first tells the parent tabs to start scanning, then falls through to
			// toggleSearch. The parent must be a GroceryIQItemSearchTabs for the cast to succeed.
			Activity parent = getParent();
            if (parent != null) {
	    		GroceryIQItemSearchTabs searchTabs = 
	    			(GroceryIQItemSearchTabs) getParent();
	    			searchTabs.setStartScanOnBarcodeStart();
            }	
			// falls through to switch to the other search tab

		// The mode toggle button was clicked. Switch to the other search tab.
		case R.id.toggle_right:
			toggleSearch();
			break;
			
		// Last case of the switch, so no break is needed.
		case R.id.search_voice:
			
			startVoiceRecognition();
		}



	}

	//////////////////////////////////////////
	// Method : onKeyDown
	//////////////////////////////////////////
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Process DPAD center button a little differently if one
		// of the two buttons is selected.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && 
				event.getRepeatCount() == 0) {
			// Only the first D-pad center press toggles, not auto-repeats, and only when the
			// focused view is toggle_button. Everything else goes to the superclass.
			View v = getWindow().getCurrentFocus();
			if (v != null && v.getId() == R.id.toggle_button) {
				toggleSearch();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	//////////////////////////////////////////
	// Method : toggleSearch
	//////////////////////////////////////////
	private void toggleSearch() {

		// Switch the parent tab host to the other search tab.
		Activity parent = getParent();
		if (parent != null) {
			GroceryIQItemSearchTabs tabs = (GroceryIQItemSearchTabs) parent;
			// Switches the parent tab host to tab index 1; with no parent, nothing happens.
			tabs.getTabHost().setCurrentTab(1);		
		}
	}
	////////////////////////////////////////////
	//              Protected Classes         //
	////////////////////////////////////////////
	//////////////////////////////////////////
	// class : BrandQuery
	//////////////////////////////////////////
	protected class BrandQuery implements Runnable {

		/**
		 * These fields shadow the activity's QUERY_TOKEN and mQueryHandler and hold the values
		 * passed to the constructor.
		 */
		protected QueryToken QUERY_TOKEN = null;
		protected Thread mThread = null;
		GroceryIQAsyncQueryHandler.OnQueryCompleteListener mListener = null;
		
		protected GroceryIQAsyncQueryHandler mQueryHandler;
		protected String mSearchString;

		BrandQuery(String nSearch, GroceryIQAsyncQueryHandler nQueryHandler, QueryToken nQUERY_TOKEN, GroceryIQAsyncQueryHandler.OnQueryCompleteListener nListener) {
			mQueryHandler = nQueryHandler;
			QUERY_TOKEN = nQUERY_TOKEN;
			mSearchString = nSearch;
			mListener = nListener;
			
			// The thread starts as the last constructor step, after every field is assigned, so
			// run always sees them set.
			mThread = new Thread(this, "BrandQuery");
			mThread.start();
		}
		//////////////////////////////////////////
		// Method : run
		//////////////////////////////////////////
		@Override
		public void run() {
			
			int nextToken = 0;
			// The token is taken on the worker thread, under the lock on the shared QUERY_TOKEN
			// object.
			synchronized(QUERY_TOKEN) {
				nextToken = QUERY_TOKEN.getNextToken(); 
			}
			
			// Build search string
			// Split into the individual terms and append a * to each for partial match
			StringTokenizer tok = new StringTokenizer(mSearchString);
			// Each whitespace-separated term gets a trailing * for prefix matching, and terms are
			// joined by single spaces. For example "  green  giant " becomes "green* giant*", and
			// text of only spaces gives an empty spec.
			String searchSpec = "";
			String term;
			while (tok.hasMoreTokens()) {
			    term = tok.nextToken();
			    if (term.length() > 0) {
				if (searchSpec.length() > 0) {
					searchSpec += " ";
				}
			    	searchSpec += term+"*";
			    }
			}
			
			String[] selectionArgs = { searchSpec };
			// The spec is bound as the parameter of an FTS MATCH on item.brand. Results sort by
			// itemdetail.generic, then by the first character of offsets(item), then by brand;
			// SQLite FTS begins that offsets text with the column number of the first match.
			String selection = "item.brand MATCH ?";
			// sort by the generic flag, then by match offset, then by brand.
			mQueryHandler.startQuery(nextToken, mListener, 
					GroceryIQItemProvider.OpBrandSearch.CONTENT_URI, VIEW_PROJECTION,
					selection, selectionArgs, "itemdetail.generic, substr(offsets(item),1,1), item.brand");
		}


	}

}
