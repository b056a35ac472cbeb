/*
 * Lets the user find a grocery item by typing, by voice or by barcode scan, and returns the chosen
 * ItemRecord to the caller as an activity result. Each text change, from the layout's edit field
 * or from the action-bar SearchView, goes through doSearch. doSearch cancels the running
 * BackgroundItemQuery and, for terms of three or more characters, builds either a network UPC
 * query (all digits, 8, 12 or 13 long) or a composite of full-text, optional offer and product
 * queries. The background task merges and trims the composite results, then onQueryComplete hands
 * them to ItemAdapter, which loads offer and product images asynchronously. Multi-word voice input
 * and multi-barcode scans are resolved in background tasks and shown in SearchResultsActivity,
 * while a static SELECTION_LOCK lets only the first list tap return a result.
 */
package com.obletix.GroceryIQ;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.obletix.GroceryIQ.app.ActionBarBaseNetworkListActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.core.CompositeQuery;
import com.obletix.GroceryIQ.core.FTSItemRecord;
import com.obletix.GroceryIQ.core.FTSQuery;
import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.GroceryIQ.core.NetworkUPCQuery;
import com.obletix.GroceryIQ.core.OfferItemRecord;
import com.obletix.GroceryIQ.core.ProductQueryProxy;
import com.obletix.GroceryIQ.core.Query;
import com.obletix.GroceryIQ.core.SearchOfferQuery;
import com.obletix.GroceryIQ.core.UPCNoMatchItemRecord;
import com.obletix.GroceryIQ.core.UPCQuery;
import com.obletix.GroceryIQ.utils.DeviceInfo;
import com.obletix.GroceryIQ.widget.AutodisplayIMEEditText;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own text watcher, editor-action, click and scroll listener, so the edit
 * field, the voice and scan buttons and the list all call back into the methods below.
 */
public class ItemSearchActivity extends ActionBarBaseNetworkListActivity
implements TextWatcher, TextView.OnEditorActionListener, View.OnClickListener, AbsListView.OnScrollListener {

	@Override
	public ActionBarInfo getActionBarInfo(){
		// The title is empty; the menu resource passed here is the one whose menu_button_add item
		// onCreateOptionsMenu reads the SearchView from.
		ActionBarInfo actionBarInfo = new ActionBarInfo("",true,R.menu.item_search_activity_menu);
		return actionBarInfo;
	}

	/**
	 * Cancels first so that a slower query for an earlier term cannot post its rows over the new
	 * one; with the three-character minimum, "ap" only clears the screen while "app" starts a
	 * query.
	 */
	private void doSearch(String query){
		cancelCurrentQuery();

		if (query.length() < QUERY_TERM_MIN_LENGTH){
			clearSearchResults();
		}
		else {
			// display the error message as soon as user types in a char for 3 char min length search
			prepareSearchErrorView(query);
			// The adapter is detached so the previous term's rows vanish while the new query runs;
			// onQueryComplete attaches mQueryAdapter again.
			getListView().setAdapter(null);
			findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);
			startQuery(query);
		}
	}

	/**
	 * Called after every edit, so each keystroke restarts the search with the whole current text.
	 */
	public void afterTextChanged(Editable edit){
		String searchTerm = edit.toString();
		doSearch(searchTerm);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after){}

	public void onTextChanged(CharSequence s, int start, int before, int count){}

	// Used to hide keyboard while scrolling.
	public void onScrollStateChanged(AbsListView view, int scrollState){
		// Only a touch-driven scroll of this activity's own list hides the keyboard; flings and
		// the idle state leave it alone.
		if (view.equals(getListView())){
			switch (scrollState){
			case SCROLL_STATE_TOUCH_SCROLL:
				hideKeyboard();
				break;
			default:
				break;
			}
		}
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
		//  do nothing
	}

	/**
	 * Returns the typed text itself as a free-text ItemRecord instead of a search result, and a
	 * blank or whitespace-only entry is ignored with false.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
		boolean ret = false;
		String terms = v.getText().toString();
		
		// if the keyup event is triggered by return key
		// or if 'done' is invoked from IME, return the text value to caller
		// and cancel ourselves
		if (terms.trim().equals("")){
			// do nothing for empty string
			return ret;
		}
		
		// An IME action such as Done arrives with a null event; for a hardware key only
		// ACTION_DOWN acts, so the up event of the same press returns false and the result is set
		// once.
		if (event == null || event.getAction() == KeyEvent.ACTION_DOWN){
			ItemRecord item = new ItemRecord(terms);
			
			Intent data = new Intent();
			data.putExtra(EXTRA_ITEM_CHOSEN, item);
			// When a parent activity exists the result is set on the parent; otherwise it is set
			// on this activity.
			if(getParent() !=null){
				getParent().setResult(Activity.RESULT_OK, data);
			}else{
				setResult(Activity.RESULT_OK, data);
			}
			UserActionTracking.getInstance(this).trackEvent("SearchSelectedDone");
			finish();
			ret = true;
		}

		return ret;
	}

	/** {@value} */
	public static final int UPDATE_CART_ITEM_REQUEST = 0;
	/** {@value} */
	public static final String INTENT_LAUNCH_VOICE_SEARCH = "launch.voice.search";
	/** {@value} */
	public static final String INTENT_LAUNCH_BARCODE_SCAN = "launch.barcode.scan";
	/**
	 * Passed back to caller indicating which item was chosen
	 */
	public static final String EXTRA_ITEM_CHOSEN = "extra.item.record.chosen";

	public static final String EXTRA_SEARCH_TERM = "extra.search.term";
	
	/**
	 * Dialog id handled by onCreateDialog, shown when no speech recognizer activity can be
	 * started.
	 */
	public static final int DIALOG_NO_VOICE = 100;
	/** {@value} */
	public static final int DIALOG_PROCESSING = 101;
	/**
	 * Terms shorter than this clear the results instead of being searched.
	 */
	private static final int QUERY_TERM_MIN_LENGTH = 3;
	public static final String EXTRA_INCLUDE_COUPON_RESULTS = "extra.include.coupons";
	/**
	 * Default for FIRST_CHAR_INTENT_EXTRA when the caller did not supply a character.
	 */
	public static final int EMPTY_FIRST_CHAR = -1;
	/** {@value} */
	public static final String FIRST_CHAR_INTENT_EXTRA = "FIRST_CHARACTER";
	public static final String SEARCH_TERM_INTENT_EXTRA = "SEARCH_TERM";
	/** {@value} */
	public static final String TARGET_URI_BUNDLE_EXTRA = "TARGET_URI";
	/** {@value} */
	public static final String EXTRA_LIST_DESTINATION = "extra.list.destination";
	/** {@value} */
	public static final String DESTINATION_SHOPPINGLIST = "SHOPPINGLIST";
	/** {@value} */
	public static final String DESTINATION_FAVORITES = "FAVORITES";
	
	/** {@value} */
	public static final int START_VOICERECOG_REQUEST       = 1;
	/** {@value} */
	public static final int MULTIPLE_SEARCH_RESULTS_REQUEST = 2;
	/** {@value} */
	public static final int SCAN_ACTIVITY_REQUEST          = 3;

	private static final String TAG = "ItemSearchActivity";
	
	private View mHeader = null;
	private View mSearchPlate = null;
	private View mVoiceSearch = null;
	private View mScanBarcode = null;

	/**
	 * Three-state cache for isVoiceRecognitionAvailable; the static field keeps the answer across
	 * instances so the package query runs only while it is still NOT_TESTED.
	 */
	private static final int VOICE_RECOGNITION_NOT_TESTED = -1;
	private static final int VOICE_RECOGNITION_UNAVAILABLE = 0;
	private static final int VOICE_RECOGNITION_AVAILABLE = 1;
	private static int sIsVoiceRecognitionAvailable = VOICE_RECOGNITION_NOT_TESTED;

	/**
	 * Built once in createFooterView and must exist before the first updateRecords call, which
	 * toggles it.
	 */
	protected ItemTextLayout mFooterView;
	protected AutodisplayIMEEditText mSearchCriteria;
	protected ProgressBar mSearchProgress;
	protected ItemAdapter mQueryAdapter;
	protected String mSearchString;
	protected Uri mTargetUri;
	/**
	 * Only the most recent task is kept, and cancelCurrentQuery cancels it before a new one is
	 * started.
	 */
	protected BackgroundItemQuery mBackgroundItemQuery;
	/**
	 * Kept after the query ends so trackSearchItemSelected can tell barcode results from text
	 * results.
	 */
	protected Query mCurrentQuery;
	protected long mSearchStartTime;
	protected long mSearchEndTime;
	protected boolean mShouldCacheSecondBlack = false;
	private MultipleUPCLookup mUPCLookupTask;
	private WordCountComparator mWordCountComparator;

	protected ImageLoader mImageLoader;
	protected ImageObserver mImageObserver;
	/**
	 * Keyed by offer image URL; ImageObserver writes responses in and ItemAdapter.getView reads
	 * them.
	 */
	protected HashMap<String, ImageLoader.LoaderObserverParam> mOfferImageLocationMap;
	/**
	 * Result slots of the CompositeQuery follow the order in which getQueryObject adds
	 * sub-queries: full-text first, offers second when included, products last.
	 */
	protected static final int FTS_RESULTS_INDEX = 0;
	protected static final int OFFER_RESULTS_INDEX = 1;
	protected static final int PRODUCT_RESULTS_BASE_INDEX = 2;
	protected static final int MAX_FTS_RESULTS = 2;
	protected static final int MAX_OFFER_RESULTS = 1;
	/**
	 * Caps the merged list size; updateRecords also uses it to decide how the footer is shown.
	 */
	protected static final int MAX_TOTAL_RESULTS = 50;
	
	protected SearchView mSearchView;
	
	protected ZXingScanBarcodes mScanBarcodes = new ZXingScanBarcodes();

	/**
	 * Static, so it is shared by every instance; onCreate resets it to false and the first list
	 * tap sets it to true.
	 */
	private static SelectionState SELECTION_LOCK = new SelectionState(false);
	
	private static class SelectionState {
		/**
		 * The initializer's true is always replaced by the constructor's argument.
		 */
		private boolean mSelected = true;
		private SelectionState(boolean value){
			mSelected = value;
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.brand_search);

		// create the footer view of the list that indicates that the max limit for the search results of 50 has been met.
		// Its a static view, so create it once and reuse it once the search string satisfies the criteria for a search

		createFooterView();
		// The footer is added before any adapter is set, which older ListView versions require,
		// and passing false for isSelectable makes it unclickable.
		getListView().addFooterView(mFooterView, null, false);
		//Hide the keyboard when scrolling
		getListView().setOnScrollListener(this);
		// Target list URI, later passed to SearchResultsActivity; an ACTION_SEARCH intent in
		// onNewIntent may replace it.
		mTargetUri = getIntent().getData();

		setInitialSearchCriteria(savedInstanceState);

		// Starts with a null data set, so getCount is zero until the first query completes.
		mQueryAdapter = new ItemAdapter(this, null);
		setListAdapter(mQueryAdapter);
		
		mOfferImageLocationMap = new HashMap<String, ImageLoader.LoaderObserverParam>();
		mImageObserver = new ImageObserver();
		mImageLoader = ImageLoader.getImageLoader(getApplication());
		mImageLoader.addObserver(mImageObserver);

		// Clears the static flag so that a tap in this new instance is accepted even if an earlier
		// instance had set it.
		synchronized (SELECTION_LOCK){
			  SELECTION_LOCK.mSelected = false;			  
		}
		
		mHeader = findViewById(R.id.coupons_tab_header);
		mSearchPlate = findViewById(R.id.search_plate);
		mSearchCriteria = (AutodisplayIMEEditText)findViewById(R.id.search_criteria);
		
		mSearchProgress = (ProgressBar)findViewById(R.id.search_progress);

		mVoiceSearch = findViewById(R.id.search_voice);
		if(mVoiceSearch != null){
			Context context = getApplication();
			// The voice button is wired only when the device has a microphone and some activity
			// answers the speech intent; otherwise it is removed from the layout.
			boolean voiceRecorgnitionSupported = DeviceInfo.hasMicrophone(context) &&
					isVoiceRecognitionAvailable(context);
			if(voiceRecorgnitionSupported){
				mVoiceSearch.setOnClickListener(this);
			}
			else {
				mVoiceSearch.setVisibility(View.GONE);
			}
		}

		mScanBarcode = findViewById(R.id.search_scan);
		if (mScanBarcode != null){
			 // Barcode scanning is offered only on devices with an autofocus camera.
			 boolean hasCameraWithAutoFocus = DeviceInfo.hasCameraFeatureWithAutoFocus(getApplicationContext());
			 if(hasCameraWithAutoFocus){
				 mScanBarcode.setOnClickListener(this);
			 }
			 else {
				 mScanBarcode.setVisibility(View.GONE);
			 }
		}
        
        // The layout may not contain the edit field; when it does, its edits and editor actions
        // reach afterTextChanged and onEditorAction.
        if (mSearchCriteria != null){
            mSearchCriteria.addTextChangedListener(this);
            mSearchCriteria.setOnEditorActionListener(this);
		}
         
        // Runs the launch intent through the same handling as later intents, so scan, voice and
        // search launch actions take effect on creation; mSearchView is not yet assigned here,
        // which is why onCreateOptionsMenu also copies the SearchManager.QUERY extra.
        onNewIntent(getIntent());		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		boolean isMenuInflated = super.onCreateOptionsMenu(menu);
		
		// With an action bar the SearchView takes over input, so the in-layout header and search
		// plate are hidden.
		if (isActionBarSupported()) {
			MenuItem item = menu.findItem(R.id.menu_button_add);
			
			mSearchView = (SearchView) item.getActionView();
			// SearchQueryListener routes typing to doSearch and submission to the same free-text
			// result path as onEditorAction.
			mSearchView.setOnQueryTextListener(new SearchQueryListener());

			if (mHeader != null) {
				mHeader.setVisibility(View.GONE);
			}
			if (mSearchPlate != null) {
				mSearchPlate.setVisibility(View.GONE);
			}

			Intent intent = getIntent();
			if (intent != null) {
				String query = intent.getStringExtra(SearchManager.QUERY);
				if (!TextUtils.isEmpty(query)) {
					// Setting the text without submitting fires onQueryTextChange, which starts a
					// search for the passed query.
					mSearchView.setQuery(query, false);
				}
			}

			mSearchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
			mSearchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			mSearchView.setIconifiedByDefault(false);
			mSearchView.requestFocus();
		}
		
		return isMenuInflated;
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		if (intent == null && mSearchView != null){
			mSearchView.requestFocus();
		}
		else {
			// Any SearchManager.QUERY text is copied into the SearchView when it exists, and the
			// action then decides between setting the target list, scanning and voice input.
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (!TextUtils.isEmpty(query) && mSearchView != null) {
				mSearchView.setQuery(query, false);
			}
			
			if (intent.getAction() != null){
				if (intent.getAction().equals(Intent.ACTION_SEARCH)){
					Bundle b = intent.getBundleExtra(SearchManager.APP_DATA);
					if (b != null){
						// A caller can direct results to a specific list through the APP_DATA
						// bundle; without one, the current-list item search URI is used.
						mTargetUri = (Uri)b.get(ItemSearchActivity.TARGET_URI_BUNDLE_EXTRA);
					}
					else {
						mTargetUri = UserDataOperations.OpCurrentListItemSearch.CONTENT_URI;
					}
				}
				else if (intent.getAction().equals(ItemSearchActivity.INTENT_LAUNCH_BARCODE_SCAN)){
					mScanBarcodes.startScan(this, ItemSearchActivity.SCAN_ACTIVITY_REQUEST);
				}
				else if (intent.getAction().equals(ItemSearchActivity.INTENT_LAUNCH_VOICE_SEARCH)){
					startVoiceRecognition();
				}
			}
		}
	}

	/**
	 * Records the term and start time for tracking, shows the spinner, and runs the query on a
	 * background task whose result comes back through onQueryComplete.
	 */
	protected void startQuery(String strQuery){
		mSearchString = strQuery;
		mSearchStartTime = System.currentTimeMillis();

		if (mSearchProgress != null){
			mSearchProgress.setVisibility(View.VISIBLE);
		}

		mCurrentQuery = getQueryObject(GroceryIQUtils.sqlEscapeString(strQuery));
		mBackgroundItemQuery = new BackgroundItemQuery();
		mBackgroundItemQuery.execute(mCurrentQuery);
	}

	/**
	 * Chooses the query by the shape of the term: "012345678905" (12 digits) becomes a
	 * NetworkUPCQuery, while "1234" (digits, but length 4) or "apple" becomes a composite text
	 * search.
	 */
	protected Query getQueryObject(String queryString){
		Query retQuery = null;
		boolean doUPCQuery = false;

		if (TextUtils.isDigitsOnly(queryString)){
			int length = queryString.length();
			switch (length){
			case 8:
			case 12:
			case 13:
				doUPCQuery = true;
				break;
			default:
				doUPCQuery = false;
				break;
			}
		}
		if (doUPCQuery){
			NetworkUPCQuery nq = new NetworkUPCQuery(queryString, this);
			nq.setOnItemQueryCompleteListener(new UPCQuery.OnItemQueryCompleteListener(){
				@Override
				public void onQueryComplete(UPCQuery completedQuery){
					UserActionTracking ut = UserActionTracking.getInstance(ItemSearchActivity.this.getBaseContext());
					// Tracks the length of the barcode string, not the barcode itself.
					ut.trackEvent("SearchBarcodeLocalResultFound", Integer.toString(completedQuery.getSearchString().length()));
				}
			});
			retQuery = nq;
		}
		else {
			// Sub-queries are added in the order the *_RESULTS_INDEX constants expect, and
			// filterResults relies on that order.
			CompositeQuery cq = new CompositeQuery(queryString, this);
			FTSQuery fq;
			SearchOfferQuery sq = null;

			if (includeOffersInQuery()){
				sq = new SearchOfferQuery(queryString, this);
				// Offer results are restricted to the print-at-home coupon type and exclude offers
				// already clipped.
				sq.setCouponSearchType(SearchOfferQuery.COUPONS_PRINT_AT_HOME);
				sq.setIncludeClippedOffers(false);
			}

			fq = new FTSQuery(queryString, this);
			cq.addQuery(fq);
			if (sq != null){
				cq.addQuery(sq);
			}
			
			ProductQueryProxy pc = new ProductQueryProxy(queryString, this);
			pc.setOnItemQueryCompleteListener(new ProductQueryProxy.OnItemQueryCompleteListener(){
				@Override
				public void onQueryComplete(ProductQueryProxy queryProxyObject){
					UserActionTracking ut = UserActionTracking.getInstance(ItemSearchActivity.this.getBaseContext());
					int count = queryProxyObject.getQueryResultCount();
					// Searches that return nothing send no tracking events.
					if (count > 0){
						ut.trackEvent("SearchTextSearch", ut.getSessionId(), queryProxyObject.getSearchString(), null, queryProxyObject.getSearchStartTime(), queryProxyObject.getSearchEndTime());
						ut.trackEvent("SearchTextSearchResultCount", mSearchString, Integer.toString(count));
					}
				}
			});
			// bump up the limit by 3 to account for FTS results and offers
			pc.setLimit(MAX_TOTAL_RESULTS + MAX_FTS_RESULTS + MAX_OFFER_RESULTS);
			// With the limit of 50 + 2 + 1, the product query asks for 53 records; filterResults
			// later trims the merged list back to 50.
			cq.addQuery(pc);
			retQuery = cq;
		}
		
		return retQuery;
	}

	/**
	 * Returns the screen to its idle state for terms below the minimum length: help text shown,
	 * no-match message and spinner hidden, list detached.
	 */
	protected void clearSearchResults(){
		LinearLayout noMatchMsg = (LinearLayout)findViewById(R.id.no_match_message);
		noMatchMsg.setVisibility(View.INVISIBLE);

		View helpText = findViewById(R.id.search_help_text);
		if (helpText != null){
			helpText.setVisibility(View.VISIBLE);
		}

		getListView().setAdapter(null);
		
		if (mSearchProgress != null){
			mSearchProgress.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The string resource is a format with a placeholder for the term, so for "xyz" the message
	 * names "xyz".
	 */
	protected void prepareSearchErrorView(String query){
		String formatStr = getResources().getString(R.string.search_error_message);
		String strFinal = String.format(formatStr, query);
		LinearLayout errorLayout = (LinearLayout)findViewById(R.id.no_match_message);
		TextView errorMsg = (TextView)errorLayout.findViewById(R.id.search_error);
		errorMsg.setText(strFinal);
	}

	/**
	 * Receives LoaderObserverParam responses from ImageLoader and stores them by URL; it does not
	 * redraw rows itself, so a loaded offer image appears the next time getView runs for that row.
	 */
	protected class ImageObserver implements Observer {
		@Override
		public void update(Observable observable, Object data) {
			ImageLoader.LoaderObserverParam loaderResp = (ImageLoader.LoaderObserverParam) data;

			// Map-based cache of image objects
			String imageUrl = loaderResp.getUrl();

			mOfferImageLocationMap.put(imageUrl, loaderResp);

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState){
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume(){
		super.onResume();
		Window window = getWindow();
		if (window != null){
			// Forces the keyboard open whenever the activity resumes; onPause hides it again.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);	
		}
	}
	
	
	@Override
	protected void onPause(){
		hideKeyboard();
		super.onPause();
	}

	@Override
	protected void onDestroy(){
		if (mImageLoader != null){
			// The observer is an inner class holding this activity, so it is removed from the
			// loader to stop callbacks after destruction.
			mImageLoader.deleteObserver(mImageObserver);
		}
		super.onDestroy();
	}

	protected void hideKeyboard(){
		if (mSearchCriteria != null){
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchCriteria.getWindowToken(), 0);
		}
	}

	/**
	 * Defaults to true when the caller sets no extra; getQueryObject and filterResults both read
	 * this same extra, so the result index offset matches the sub-queries that were actually
	 * added.
	 */
	public boolean includeOffersInQuery(){
		boolean retval = true;

		Intent thisIntent = getIntent();
		retval = thisIntent.getBooleanExtra(EXTRA_INCLUDE_COUPON_RESULTS, true);

		return retval;
	}

	protected void createFooterView(){

		mFooterView = (ItemTextLayout)((LayoutInflater)(getSystemService(Context.LAYOUT_INFLATER_SERVICE))).inflate(R.layout.item_search_result, null);
		mFooterView.setItemName(getString(R.string.limit_exceeded_message));
		mFooterView.setDescriptionText(getString(R.string.limit_exceeded_description));
		int exceededLimitTextColor = getResources().getColor(R.color.results_exceeded_limit);
		mFooterView.setItemTextColor(exceededLimitTextColor);
		mFooterView.centerItemName();
		mFooterView.centerDescription();
		// Starts in divider form; updateRecords switches the flag to false once a result set
		// reaches MAX_TOTAL_RESULTS.
		mFooterView.setMinimumHeight(1);
		mFooterView.showFooterAsDivider(true);
	}

	protected void setInitialSearchCriteria(Bundle savedState){
		// Reads the first-character extra and compares it with EMPTY_FIRST_CHAR; the saved state
		// argument is not read.
		Intent thisIntent = getIntent();
		int[] firstCharExtra = {thisIntent.getIntExtra(FIRST_CHAR_INTENT_EXTRA, EMPTY_FIRST_CHAR)};

		if (firstCharExtra[0] != EMPTY_FIRST_CHAR){
		}
	}

	@Override
	public void finish(){
		super.finish();
		
		if (mUPCLookupTask != null){
			Log.e(TAG, "UPC lookup query reference is active with status = " + mUPCLookupTask.getStatus().toString());
			if (mUPCLookupTask.getStatus() != AsyncTask.Status.FINISHED){
				mUPCLookupTask.cancel(true);
				mUPCLookupTask = null;
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		// if user double tapped the screen or simultaneously selected 2 diff items somehow,
		// drop the second one and cancel ourselves
		synchronized(SELECTION_LOCK){
			if (SELECTION_LOCK.mSelected){
				return;
			}
			// Set while holding the lock, so when two taps race only the first passes the check;
			// within this class only onCreate clears it again.
			SELECTION_LOCK.mSelected = true;			
		}

		ItemRecord item = (ItemRecord)mQueryAdapter.getItem(position);
		trackSearchItemSelected(position, item);

		Intent data = new Intent();
		data.putExtra(EXTRA_ITEM_CHOSEN, item);
		// The search term is returned along with the item so the caller can see what produced it.
		data.putExtra(EXTRA_SEARCH_TERM, mSearchString);
		if(getParent() !=null){
			getParent().setResult(Activity.RESULT_OK, data);
		}else{
			setResult(Activity.RESULT_OK, data);
		}
		finish();
	}
	
	/**
	 * Sends one of three events: online barcode result when the local lookup failed, local barcode
	 * result for other UPC queries, or a text-search event with item details and list position.
	 */
	private void trackSearchItemSelected(int position, ItemRecord item){
		UserActionTracking ut = UserActionTracking.getInstance(getBaseContext());
		if (mCurrentQuery instanceof NetworkUPCQuery){
			NetworkUPCQuery nq = (NetworkUPCQuery)mCurrentQuery;
			if (nq.localSearchFailed()){
				ut.trackEvent("SearchSelectedOnlineBarcodeSearchResult");
				return;
			}
		}

		if (mCurrentQuery instanceof UPCQuery){
			ut.trackEvent("SearchSelectedLocalBarcodeSearchResult");
		}
		else {
			String eventName = "SearchSelectedTextSearchResult";
			String eventValue1;
			if (TextUtils.isEmpty(item.getBrand())){
				eventValue1 = item.getName();
			}
			else {
				// For brand "Acme" and description "Oat Bar" the value is "Acme^^Oat Bar"; an
				// empty description leaves just "Acme", and an empty brand uses the item name.
				eventValue1 = item.getBrand() +
						(TextUtils.isEmpty(item.mDescription) ? "" : "^^" + item.mDescription);
			}
			// A generic item at position 4 gives "1,4"; a non-generic one gives "0,4".
			String eventValue2 = (item.isGeneric() ? "1" : "0" ) + "," + position;
			ut.trackEvent(eventName, eventValue1, eventValue2);
		}
	}

	public int getVoicePromptResource(){
		return R.string.voice_prompt_item_name;
	}

	/**
	 * Splits a multi-word voice phrase into ItemRecords with ItemParser off the UI thread, with
	 * the processing dialog shown while it runs.
	 */
	class BackgroundItemParsing extends AsyncTask<String, Integer, ArrayList<ItemRecord>> {
		String voiceSearchResults;
		
		@Override
		protected void onPreExecute(){
			showDialog(DIALOG_PROCESSING);
		}
		
		@Override
		protected ArrayList<ItemRecord> doInBackground(String... input){
			Thread.currentThread().setName("BackgroundItemParsing");
			
			voiceSearchResults = input[0];
			ItemParser parser = new ItemParser(voiceSearchResults, ItemSearchActivity.this);
			return parser.parse();
		}

		@Override
		protected void onPostExecute(ArrayList<ItemRecord> results){
			dismissDialog(DIALOG_PROCESSING);

			// Exactly one parsed item means the phrase is searched as ordinary text; zero or
			// several items, or a missing SearchView, open SearchResultsActivity with the parsed
			// list.
			if (results.size() == 1 && mSearchView != null){
				mSearchView.setQuery(voiceSearchResults, false);					
			}
			else {
				// The keyboard is suppressed before the results screen opens so it is not left
				// showing over it.
				mSearchCriteria.suppressIME();
				GroceryIQUtils.hideKeyboard(mSearchCriteria);
				
				Intent intent = new Intent(ItemSearchActivity.this.getBaseContext(), SearchResultsActivity.class);
				intent.putExtra("extra.raw.data", results);
				intent.putExtra("extra.uri.string", mTargetUri.toString());
				intent.putExtra(EXTRA_LIST_DESTINATION, getIntent().getStringExtra(EXTRA_LIST_DESTINATION));
				ItemSearchActivity.this.startActivityForResult(intent, MULTIPLE_SEARCH_RESULTS_REQUEST);
			}
		}
	}

	/**
	 * Runs on the UI thread from BackgroundItemQuery.onPostExecute; results may be null, which the
	 * adapter treats as empty.
	 */
	public void onQueryComplete(Query q, ArrayList<ItemRecord> results) {
		mSearchEndTime = System.currentTimeMillis();

		mQueryAdapter.updateRecords(results);
		// Reattaching the adapter undoes the setAdapter(null) done in doSearch.
		getListView().setAdapter(mQueryAdapter);

			View v = findViewById(R.id.no_match_message);
			if (v != null){
				v.setVisibility(View.VISIBLE);
			}

			if (!TextUtils.isEmpty(mSearchString)){
				// With a term entered but nothing found, the help text is hidden so only the
				// no-match message remains.
				if (results == null || results.size() == 0){
					View siv = findViewById(R.id.search_help_text);
					if (siv != null){
						siv.setVisibility(View.GONE);
					}
				}
			}
		
		if (mSearchProgress != null){
			mSearchProgress.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Runs the chosen Query off the UI thread; for a composite query the returned list is rebuilt
	 * from each sub-query's own results by filterResults.
	 */
	class BackgroundItemQuery extends AsyncTask<Query, Void, ArrayList<ItemRecord>> {
		private Query mQuery;
		
		@Override
		protected ArrayList<ItemRecord> doInBackground(Query... params){
			Thread.currentThread().setName("BackgroundItemQuery");
			mQuery = params[0];
			ArrayList<ItemRecord> list;
			// A composite query (FTS, optional offers, products) needs its results merged and filtered
			if (!(mQuery instanceof CompositeQuery)){
				list = mQuery.runQueryForDataObject();
			}
			else {
				// The return value is discarded; the call runs every sub-query, and filterResults
				// reads their results afterwards.
				list = mQuery.runQueryForDataObject();
				list = filterResults();
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<ItemRecord> results){
			// Not reached for a task cancelled by cancelCurrentQuery, because AsyncTask skips
			// onPostExecute after cancellation, so a stale query never replaces the list.
			onQueryComplete(mQuery, results);
		}

		// Remove duplicate FTS results and limit the dataset count
		@SuppressWarnings("unchecked")
		private ArrayList filterResults(){
			// Products sit at index 2 when offers are included and at index 1 when they are not.
			int offset = PRODUCT_RESULTS_BASE_INDEX;
			
			// without the offer query the product results come right after the FTS results
			if (!includeOffersInQuery()){
				offset--;
			}

			CompositeQuery comp = (CompositeQuery)mQuery;
			ArrayList<ItemRecord> finalResults = new ArrayList<ItemRecord>();
			ArrayList<ItemRecord> ftsResults = (ArrayList<ItemRecord>)comp.getResultsForQuery(FTS_RESULTS_INDEX);
			ArrayList<ItemRecord> prodResults = (ArrayList<ItemRecord>)comp.getResultsForQuery(offset);
			// SparseBooleanArray.get returns false for absent keys, so every full-text type other
			// than 2 contributes at most one record, including types not put here.
			SparseBooleanArray fields = new SparseBooleanArray();
			boolean alreadyAdded;

			// FTS types that may each contribute one result
			fields.put(3, false);
			fields.put(4, false);
			fields.put(1, false);
			// FTS type 2 is never added
			for (ItemRecord it: ftsResults){
				if (it instanceof FTSItemRecord){
					FTSItemRecord current = (FTSItemRecord)it;
					int type = current.getFTSType();
					if (type == 2){
						continue;
					}
					else {
						alreadyAdded = fields.get(type);
						// contains uses ItemRecord.equals, which also decides whether the same
						// record is removed from the product results, so a product already shown
						// as a full-text hit is not listed twice.
						if (!alreadyAdded && !finalResults.contains(it)){
							finalResults.add(it);
							fields.put(type, true);
							// remove duplicate result from prodResults if the same record
							// exists in finalResults
							if (prodResults.contains(it)){
								prodResults.remove(it);
							}
						}
					}
				}
			}

			// add the first offer result
			if (includeOffersInQuery()){
				ArrayList<ItemRecord> offerResults = (ArrayList<ItemRecord>)comp.getResultsForQuery(OFFER_RESULTS_INDEX);
				if (offerResults.size() > 0){
					// Only the first offer is kept, matching MAX_OFFER_RESULTS.
					finalResults.add(offerResults.get(0));
				}
			}

			// With 3 leading results and 53 products, extraResults is 6, and removing the last 6
			// products leaves 3 + 47 = 50 rows.
			int extraResults = finalResults.size() + prodResults.size() - MAX_TOTAL_RESULTS;
			while (extraResults-- > 0){
				// remove trailing elements until the result set
				// does not exceed the designated limit
				prodResults.remove(prodResults.size() - 1); 
			}
			
			// Trimming happens before sorting, so the dropped records are the last ones in query
			// order; Collections.sort is stable, so products with equal word counts keep their
			// query order.
			Collections.sort(prodResults, getWordCountComparator());
			finalResults.addAll(prodResults);
			return finalResults;
		}
	}

	/**
	 * Backs the list with the current result set and picks one of three row layouts per record,
	 * starting image loads for rows that show pictures.
	 */
	public class ItemAdapter extends BaseAdapter {

		public static final int TYPE_ITEM = 0;
		public static final int TYPE_OFFER = 1;
		public static final int TYPE_UPC_NOT_FOUND = 2;

		/**
		 * Must match the number of TYPE_ constants so ListView keeps a separate recycle pool for
		 * each row layout.
		 */
		public static final int TYPE_COUNT = 3;

		protected ArrayList<ItemRecord> mDataSet;
		private Context mContext;
		private LayoutInflater mInflator;

		public ItemAdapter(Context context, ArrayList<ItemRecord> records){
			mContext = context;
			mInflator = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			updateRecords(records);
		}

		public void updateRecords(ArrayList<ItemRecord> newRecords){
			// Keeps the given list itself; at 50 or more rows the footer leaves divider form,
			// below that it stays a divider.
			mDataSet = newRecords;
			if (mDataSet != null && mDataSet.size() >= MAX_TOTAL_RESULTS){
				mFooterView.showFooterAsDivider(false);
			}
			else {
				mFooterView.showFooterAsDivider(true);
			}
		}

		public int getCount(){
			return (mDataSet != null ? mDataSet.size() : 0);
		}

		public Object getItem(int position){
			return (mDataSet != null ? mDataSet.get(position) : null);
		}

		public long getItemId(int position){
			// Returns -1 when there is no data set, otherwise the record's own id.
			return (mDataSet != null ? mDataSet.get(position).getItemId() : -1);
		}

		@Override
		public int getItemViewType(int position){
			ItemRecord item = (ItemRecord)getItem(position);
			// Offer rows, UPC-not-found rows and plain items are kept apart so a recycled offer
			// layout is only reused for another offer.
			return ((item instanceof OfferItemRecord) ?
					TYPE_OFFER :
						((item instanceof UPCNoMatchItemRecord) ? TYPE_UPC_NOT_FOUND : TYPE_ITEM));
		}
		
		@Override
		public boolean isEnabled(int position){
			ItemRecord item = (ItemRecord)getItem(position);
			// Rows for unmatched barcodes are shown but cannot be tapped, so onListItemClick never
			// receives them.
			return !(item instanceof UPCNoMatchItemRecord);
		}

		public View getView(int position, View convertView, ViewGroup parent){
			ItemRecord item = (ItemRecord)getItem(position);

			ItemTextLayout v;

			if (item == null){
				v = null;
			}
			else {
				if (convertView != null){
					// Recycled views can be reused as is because getItemViewType keeps each pool
					// to a single layout.
					v = (ItemTextLayout)convertView;
				}
				else {
					if (getItemViewType(position) == TYPE_OFFER){
						v = (ItemTextLayout)mInflator.inflate(R.layout.offer_search_result, null);
					}
					else {
						v = (ItemTextLayout)mInflator.inflate(R.layout.item_search_result, null);
					}				
				}

				if (v != null){
					if(item instanceof UPCNoMatchItemRecord){
						// Unmatched-barcode rows always get a freshly inflated layout, even when a
						// recycled view was passed in, and show the no-match text in red.
						v = (ItemTextLayout)mInflator.inflate(R.layout.item_search_upc_not_found_result, null);
						v.setItemName(mContext.getResources().getString(R.string.no_match) + " " + item.getName());
						v.setItemTextColor(Color.RED);
					}
					else {
						v.setItemName(item.getName());
						v.setDescriptionText(item.mDescription);
						if (getItemViewType(position) == TYPE_OFFER){
							OfferItemRecord oitem = (OfferItemRecord)item;
							String iurl = oitem.getImageUrl();
							ImageLoader.LoaderObserverParam resp = mOfferImageLocationMap.get(iurl);
	
							// A missing response or one without a bitmap clears the image and asks
							// ImageLoader to load the URL; ImageObserver then stores the response
							// for a later getView.
							if (resp == null){
								v.mItemImage.setImageBitmap(null);
								mImageLoader.loadImage(iurl);
							}
							else {
								if (resp.getImageBitmap() == null){
									v.mItemImage.setImageBitmap(null);
									mImageLoader.loadImage(iurl);
								}
								else {
									v.setItemImage(resp.getImageBitmap());
								}
							}
						}
						else {
							// Product images are only looked up for a non-empty UPC whose numeric
							// value exceeds 10000; other rows get a cleared image.
							if (!TextUtils.isEmpty(item.getUPC()) && Float.parseFloat(item.getUPC()) > 10000.0f) {
								ProductImageCache cache = ProductImageCache.getInstance(getApplicationContext());
								Bitmap bitmap = cache.getProductImageForUPC(item.getUPC(), 0);
								if (bitmap == null){
									// On a cache miss a load request is queued and the row is
									// cleared; onImageLoadSuccessful fills the row in later if it
									// is still visible.
									ItemSearchImageLoadRequest request = new ItemSearchImageLoadRequest(5, item.getUPC());
									cache.requestImageLoad(request, 0);
									v.mItemImage.setImageBitmap(null);
								}
								else {
									v.setItemImage(bitmap);
								}
							}
							else {
								v.mItemImage.setImageBitmap(null);
							}
						}
					}
				}
			}

			return v;
		}
		
		  
		@Override
		public int getViewTypeCount(){
			return TYPE_COUNT;			
		}
		
		@Override
		public boolean equals(Object obj){
			return (obj instanceof ItemAdapter);
		}

	}

	
	/**
	 * Load request for one product UPC; on success it finds the visible row showing that UPC and
	 * sets the cached image directly on that row view.
	 */
	class ItemSearchImageLoadRequest implements ProductImageCache.LoadRequest{
		public static final String TAG = "ImageLoadRequest";

		private int mPriority;
		private String mUpc;

		public ItemSearchImageLoadRequest(int priority, String upc){
			mPriority = priority;
			mUpc = upc;
		}

		@Override
		public int getPriority(){
			return mPriority;
		}

		@Override
		public String getRequestedUPC(){
			return mUpc;
		}

		@Override
		public void onImageLoadFailed(){
			Log.w(TAG, "onImageLoadFailed called for UPC: " + mUpc);
		}

		@Override
		public void onImageLoadSuccessful(){
			// Find the currently visible list item that this image is for

			ListView mainListView = getListView();
			if (mainListView == null){
				return;
			}

			// Need to find the first and last visible items and iterate between them
			int firstViewPosition = mainListView.getFirstVisiblePosition();
			int lastViewPosition = mainListView.getLastVisiblePosition();

			if (mQueryAdapter == null){
				return;
			}
			// Walks every visible position from first to last inclusive, so with first 10 and last
			// 14 it checks positions 10 through 14.
			int numViewablePositions = lastViewPosition - firstViewPosition;
			for (int i = 0; i <= numViewablePositions; i++){
				int currentPosition = firstViewPosition + i;
				ItemRecord itemAtIndex = (ItemRecord)mQueryAdapter.getItem(currentPosition);
				// Can't use the adapter to get the view because we need the ViewGroup object, not the ListRow
				if (itemAtIndex != null && !TextUtils.equals(itemAtIndex.getUPC(), "")){
					if (TextUtils.equals(itemAtIndex.getUPC(), mUpc)){
						// Child views are indexed from the first visible row, so a match at
						// position 12 with first visible 10 is child 2.
						int viewGroupIndex = currentPosition - firstViewPosition;
						View itemAtPosition = getListView().getChildAt(viewGroupIndex);
						if (itemAtPosition == null){
							Log.w(TAG, "Got a null view for calculated view group position " + viewGroupIndex + " that should be visible");
						}
						else {
							// Try to load the ProductImageCache for this UPC
							ProductImageCache imageCache = ProductImageCache.getInstance(getApplicationContext());
							// The bitmap is read again from the cache rather than passed in, so it
							// is logged and skipped when the cache cannot return it.
							Bitmap productImage = imageCache.getProductImageForUPC(mUpc, 0);
							if (productImage == null){
								Log.w(TAG, "Unable to find product image for a load request that returned successfully");
							}
							else {
								((ItemTextLayout)itemAtPosition).setItemImage(productImage);
							}
						}
					}
				}
			}

		}
	}

	public int getProgressDialogMessage(){
		return 0;
	}

	public String getLogTag(){
		// Uses the runtime class name, so a subclass logs under its own name.
		String tag = this.getClass().getName();
		return tag;
	}

	/**
	 * If there is already a query in progress, cancel it.
	 * If the results have already been posted, this will have no effect
	 */
	protected void cancelCurrentQuery(){
		if (mBackgroundItemQuery != null){
			// Passing true lets the running thread be interrupted, and cancellation keeps
			// onPostExecute from posting results.
			mBackgroundItemQuery.cancel(true);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id){
		Dialog d = null;

		switch (id){
		case DIALOG_NO_VOICE:
			// The OK button does nothing beyond closing the dialog, and setCancelable(false) means
			// OK is the only way out.
			DialogInterface.OnClickListener lsnr = new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dlg, int which){
				}
			};
			d = new AlertDialog.Builder(this)
			.setMessage(R.string.voice_prompt_no_voice_recognition)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, lsnr)
			.create();
			break;

		case DIALOG_PROCESSING:
			// Shown by BackgroundItemParsing and MultipleUPCLookup in onPreExecute and dismissed
			// in their onPostExecute.
			ProgressDialog progDialog = new ProgressDialog(this, 0);
			String title = getString(R.string.processing);
			progDialog.setTitle(title);
			d = progDialog;
			break;

		default:
			d = null;
			break;
		}

		if (d == null){
			// Ids not handled here are passed to the superclass.
			d = super.onCreateDialog(id);
		}

		return d;
	}

	protected void startVoiceRecognition(){
		try {
			Intent intent = getVoiceRecognitionIntent();
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(getVoicePromptResource()));

			// The tracking event is sent only after the recognizer activity starts; if none exists
			// the exception skips it and shows DIALOG_NO_VOICE.
			startActivityForResult(intent, START_VOICERECOG_REQUEST);
			
			UserActionTracking ut = UserActionTracking.getInstance(getApplicationContext());
			ut.trackEvent("VoiceSearchStarted");

		}
		catch (ActivityNotFoundException e){
			showDialog(ItemSearchActivity.DIALOG_NO_VOICE);
		}
	}
	
	/**
	 * Shared by startVoiceRecognition and isVoiceRecognitionAvailable so the availability check
	 * queries the same intent that is later launched.
	 */
	private static Intent getVoiceRecognitionIntent(){
		return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
		.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	}

	public static boolean isVoiceRecognitionAvailable(Context context){
		// The first call asks PackageManager for activities matching the speech intent, and later
		// calls return the cached answer.
		if (sIsVoiceRecognitionAvailable == VOICE_RECOGNITION_NOT_TESTED){
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(getVoiceRecognitionIntent(), 0);
			if (activities == null || activities.size() == 0){
				sIsVoiceRecognitionAvailable = VOICE_RECOGNITION_UNAVAILABLE;
			}
			else {
				sIsVoiceRecognitionAvailable = VOICE_RECOGNITION_AVAILABLE;
			}
		}
		return sIsVoiceRecognitionAvailable == VOICE_RECOGNITION_AVAILABLE;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		// A cancelled voice or scan screen also closes this activity when it was launched only to
		// run that screen, returning the user to the caller.
		if (resultCode == RESULT_CANCELED){
			String action = getIntent().getAction();
			if (requestCode == ItemSearchActivity.START_VOICERECOG_REQUEST){
				UserActionTracking ut = UserActionTracking.getInstance(this);
				ut.trackEvent("VoiceSearchCanceled");

				if (!TextUtils.isEmpty(action) && action.equals(ItemSearchActivity.INTENT_LAUNCH_VOICE_SEARCH)){
					// close search activity 
					finish();			
				}
			}
			else if (requestCode == ItemSearchActivity.SCAN_ACTIVITY_REQUEST){
				if (!TextUtils.isEmpty(action) && action.equals(ItemSearchActivity.INTENT_LAUNCH_BARCODE_SCAN)){
					// close barcode activity
					finish();
				}
			}
		}
		else {
			if (requestCode == ItemSearchActivity.START_VOICERECOG_REQUEST){
				handleVoiceResults(intent);
			}
			else if(requestCode == ItemSearchActivity.MULTIPLE_SEARCH_RESULTS_REQUEST){
				// if the user picked an item from multiple search results found, close self
				// and return the selected item
				finish();
			}
			else if(requestCode == ItemSearchActivity.SCAN_ACTIVITY_REQUEST && resultCode == RESULT_OK){
				ArrayList<String> bcArr = mScanBarcodes.handleScanResults(intent);
				
				// A null barcode list ends the activity at once; an empty list calls finish but
				// execution continues, and neither later branch matches a size of zero.
				if(bcArr == null){
					finish();
					return;
				}
				
				if(bcArr.size() == 0){
					finish();
				}
				
				// If one barcode is returned, put it in the search field so the query starts
				if(bcArr != null && bcArr.size() == 1){
					// strip out any whitespace in the barcode string
					final String bc = bcArr.get(0);
					// Spaces are stripped, so a scan of "0 12345 67890 5" becomes "012345678905",
					// which getQueryObject treats as a 12-digit UPC; setting the edit field's text
					// starts that search through afterTextChanged.
					mSearchString = bc.replace(" ", "");
					if (mSearchCriteria != null){
                         mSearchCriteria.setText(mSearchString);
					}
					
					if(!TextUtils.isDigitsOnly(mSearchString)){
						if(mSearchView != null){
							mSearchView.setQuery(bc, false);
						}	
					} 
					else {
						// For an all-digit barcode the SearchView first gets the raw text and then
						// the stripped one, so its final text has no spaces.
						if(mSearchView != null){
							mSearchView.setQuery(bc, false);
							// update the search string
							mSearchView.setQuery(mSearchString, false);
						}	
					}
				}
				else if(bcArr.size() > 1){
					Log.d(TAG, "#Barcodes = " + bcArr.size());
					// Several barcodes are looked up together in the background, and the task
					// reference is kept so finish can cancel it.
					mUPCLookupTask = new MultipleUPCLookup(bcArr.size());
					mUPCLookupTask.execute(bcArr);
				}
			}
		}
	}

	/**
	 * Acts on the recognizer's first result only; "milk" is searched directly, while "milk and
	 * eggs" contains whitespace and goes to BackgroundItemParsing.
	 */
	protected void handleVoiceResults(Intent intent){
		ArrayList<String> matches = getRawVoiceResults(intent);

		if (matches.size() > 0){
			String voiceSearchResults = matches.get(0);
			Pattern pattern = Pattern.compile("\\s");
			Matcher matcher = pattern.matcher(voiceSearchResults);

			// If more than one word was detected, then perform parsing on the data

			if (matcher.find()){
				BackgroundItemParsing backgroundItemParser = new BackgroundItemParsing();
				backgroundItemParser.execute(voiceSearchResults);
			}
			else {// Set the single word as the string to search on
				if (mSearchView != null){
					// Setting the single word into the SearchView or edit field starts an ordinary
					// text search through their change listeners.
					mSearchView.setQuery(matches.get(0), false);					
				}
				if (mSearchCriteria != null){
					mSearchCriteria.setText(matches.get(0));
				}
			}
			UserActionTracking ut = UserActionTracking.getInstance(getApplicationContext());
			ut.trackEvent("VoiceSearchResults", matches.get(0));
		}
	}

	/**
	 * Returns an empty list, not null, when the intent or its results extra is missing, so
	 * handleVoiceResults can check the size directly.
	 */
	protected ArrayList<String> getRawVoiceResults(Intent intent){
		ArrayList<String> matches = new ArrayList<String>();
		if (intent == null){
			return matches;
		}

		ArrayList<String> intentResults = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		if (intentResults != null){
			matches = intentResults;
		}

		return matches;
	}
	
	/**
	 * Resolves each scanned barcode off the UI thread and opens SearchResultsActivity with the
	 * records found.
	 */
	class MultipleUPCLookup extends AsyncTask<ArrayList<String>, Void, ArrayList<ItemRecord>>{
        ArrayList<ItemRecord> upcLookupResults;
        int numOfUPCs;
        
        public MultipleUPCLookup(int upcs){
        	this.numOfUPCs = upcs;
        } 
        
		@Override
		protected void onPreExecute(){
			showDialog(ItemSearchActivity.DIALOG_PROCESSING);
		}

		@Override
		protected ArrayList<ItemRecord> doInBackground(ArrayList<String>... params){
			Thread.currentThread().setName("MultipleUPCLookup");
			ArrayList<String> upcArr = params[0];
			Query upcQuery;
			
			upcLookupResults = new ArrayList<ItemRecord>();
			ArrayList<ItemRecord> tmpArr;
			
			int numItemsToLookup = upcArr.size();
			for(int i = 0; i < numItemsToLookup; i++){
				// Each barcode goes through getQueryObject, so codes of 8, 12 or 13 digits get a
				// network UPC query and any other code a composite text query; only the first
				// record of each non-empty result is kept.
				upcQuery = getQueryObject(upcArr.get(i));
				tmpArr = upcQuery.runQueryForDataObject();
				if(tmpArr != null && tmpArr.size() != 0){
					upcLookupResults.add(tmpArr.get(0));
				}
				// Checked after each query so that finish, which cancels this task, stops further
				// lookups; returning null then yields no results screen.
				if(isCancelled()){
					Log.e(TAG, "UPC lookup task cancelled, abandoning further queries");
					return null;
				}
			}
			return upcLookupResults;
		}
		
		@Override
		protected void onPostExecute(ArrayList<ItemRecord> result){
			// Cleared first so finish no longer tries to cancel a task that has already completed.
			mUPCLookupTask = null;
			dismissDialog(ItemSearchActivity.DIALOG_PROCESSING);
			// When nothing was found the dialog is closed and the user stays on the search screen.
			if(result == null || result.size() == 0){
				Log.d(TAG, " No Value returned");
			}
			else {
				// Matched records are sorted ahead of no-match records before they are handed to
				// SearchResultsActivity.
				Collections.sort(result, new ItemRecordComparator());
				Intent i = new Intent(ItemSearchActivity.this.getBaseContext(), SearchResultsActivity.class);
				i.putExtra("extra.raw.data", result);
				i.putExtra("extra.uri.string", mTargetUri.toString());
				i.putExtra(EXTRA_LIST_DESTINATION, getIntent().getStringExtra(EXTRA_LIST_DESTINATION));
				ItemSearchActivity.this.startActivityForResult(i, ItemSearchActivity.MULTIPLE_SEARCH_RESULTS_REQUEST);
			}
		}

		// Orders matched items before records for UPCs that had no match
		public class ItemRecordComparator implements Comparator<ItemRecord>{
			@Override
			public int compare(ItemRecord item1, ItemRecord item2){
				int result = 0;
				
				// Two no-match records, or two matched records, compare as equal; every element is
				// an ItemRecord, so the instanceof ItemRecord tests only separate matched records
				// from no-match ones.
				if (item1 instanceof UPCNoMatchItemRecord && item2 instanceof UPCNoMatchItemRecord){
				}
				else if (item1 instanceof ItemRecord && item2 instanceof UPCNoMatchItemRecord){
					result = -1;
				}
				else if (item1 instanceof UPCNoMatchItemRecord && item2 instanceof ItemRecord){
					result = 1;
				}
				return result;
			}
		}

	}
	
	class WordCountComparator implements Comparator<ItemRecord>{
		@Override
		public int compare(ItemRecord items1, ItemRecord item2){
			// For name "Whole Milk" and description "1 gal" the sum is 4; a null or empty
			// description counts as 0, and fewer words sort first.
			int sum1 = getWordCount(items1.getName()) + getWordCount(items1.mDescription);
			int sum2 = getWordCount(item2.getName()) + getWordCount(item2.mDescription);
			
			return (sum1 == sum2 ? 0 : sum1 < sum2 ? -1 : 1);
		}
		
		int getWordCount(String input){
			if(input != null && input.length() != 0){
				// Splits on single whitespace characters, so "Whole  Milk" with a double space
				// yields three parts and counts as 3.
				return input.split("\\s").length;
			} else {
				return 0;
			}
		}
	}
	
	public WordCountComparator getWordCountComparator(){
		// Created on first use and reused for every later filterResults sort.
		if (mWordCountComparator == null){
			mWordCountComparator = new WordCountComparator();
		}
		return mWordCountComparator;
	}

	public void onClick(View v){
		// Only the voice and scan buttons register this listener, and they are registered only
		// when onCreate found them usable.
		if (v.getId() == R.id.search_voice){
			startVoiceRecognition();
		}
		else if (v.getId() == R.id.search_scan){
			mScanBarcodes.startScan(this, ItemSearchActivity.SCAN_ACTIVITY_REQUEST);
		}
	}
	

	private class SearchQueryListener implements SearchView.OnQueryTextListener{

		@Override
		public boolean onQueryTextSubmit(String terms){
			// Behaves like onEditorAction but sends no tracking event and returns no search term;
			// a blank query returns false so the SearchView keeps its default handling.
			boolean ret = false;
			
			if (terms.trim().equals("")){
				return ret;
			}
			else {
				ItemRecord item = new ItemRecord(terms);

				Intent data = new Intent();
				data.putExtra(EXTRA_ITEM_CHOSEN, item);
				if (getParent() != null){
					getParent().setResult(Activity.RESULT_OK, data);
				}
				else {
					setResult(Activity.RESULT_OK, data);
				}
				finish();

				ret = true;
			}			
			
			return ret;
		}

		@Override
		public boolean onQueryTextChange(String newText){
			// Every text change, including those made by setQuery, runs doSearch; returning false
			// leaves the SearchView's own behaviour in place.
			doSearch(newText);
			return false;
		}
		
	}

}
