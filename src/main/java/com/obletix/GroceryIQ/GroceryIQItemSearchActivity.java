/*
 * Searches a product catalog, shows the matches in a list and adds the tapped match to the list
 * named by the launching intent's data URI. Query results arrive through onQueryComplete with the
 * token they were started under, and only a token equal to the shared QUERY_TOKEN value reaches
 * ItemAdapter. ItemAdapter turns each cursor row into an ItemRecord, looks up a UPC for each row
 * and sorts the records; getView asks the product image cache for each UPC, and
 * ItemSearchImageLoadRequest later pushes loaded bitmaps into the visible rows. A tap passes the
 * static SELECTION_LOCK once, then the record's addToItemList inserts it into the target list, and
 * finish closes the adapter cursor and the item provider database. Voice recognition, started by
 * startVoiceRecognition, returns its top result into the search field.
 */
package com.obletix.GroceryIQ;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obletix.GroceryIQ.itemdetails.GroceryIQItemDetailPackaging;
import com.obletix.mobile.productsearch.GroceryIQItemProvider;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * Implements the query-complete callback so the async handler built in doOnCreate can deliver
 * search cursors back here; the activity owns the footer, the progress bar and the adapter that
 * those cursors feed.
 */
public abstract class GroceryIQItemSearchActivity extends GroceryIQBaseListActivity implements
        GroceryIQAsyncQueryHandler.OnQueryCompleteListener {

    /**
     * Request code passed to startActivityForResult for speech input; onActivityResult reacts only
     * to this code, so it must stay distinct from UPDATE_CART_ITEM_REQUEST (0).
     */
    public static final int START_VOICERECOG_REQUEST = 1;
    /**
     * Counter that tags each query so late results can be told apart from the latest one.
     */
    protected static class QueryToken {
        protected int mCurrentTokenValue = 0;
        /**
         * Wraps to 0 after Integer.MAX_VALUE instead of overflowing to a negative value: at
         * MAX_VALUE the next token is 0. The method takes no lock itself; privateOnQueryComplete
         * reads the value while synchronized on the QUERY_TOKEN instance, so advancing it under
         * that same lock keeps the comparison consistent.
         */
        protected int getNextToken() {
            mCurrentTokenValue = (mCurrentTokenValue == Integer.MAX_VALUE) ?
                    0 : mCurrentTokenValue + 1;
            return mCurrentTokenValue;
        }
    }
    /**
     * Static, so it is shared by every instance of this activity and its subclasses: advancing it
     * makes all earlier tokens stale, whichever instance started them.
     */
    protected static QueryToken QUERY_TOKEN = new QueryToken();

    /**
     * Mutable boolean holder that doubles as the monitor for the selection check; the constructor
     * argument overrides the field's initial true.
     */
    private static class SelectionState {
        private boolean mSelected = true;

        private SelectionState(boolean value) {
            mSelected = value;
        }
    }
    /**
     * Static and shared across instances, starting unselected. doOnCreate resets it to false and
     * onListItemClick sets it to true on the first tap, so any tap after that is dropped until a
     * new instance is created.
     */
    private static SelectionState SELECTION_LOCK =
            new SelectionState(false);

    protected static final String[] CATEGORY_PROJECTION = new String[] {
            GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID
    };
    
    /**
     * Columns read by addToItemList from the item detail query; each one is fetched with
     * getColumnIndexOrThrow, so every name here must exist in that provider's result or the lookup
     * throws.
     */
    private static final String[] ITEM_SEARCH_PROJECTION = new String[] {
        "_id",
        "brand",
        "description",
        "line",
        "name",
        "categoryid",
        "generic",
        "attributes"
    };
    
    /**
     * Holds exactly the five columns ItemAdapter.changeCursor looks up with getColumnIndexOrThrow,
     * so a cursor built with this projection satisfies the adapter when packaging columns are not
     * needed.
     */
    protected static final String[] VIEW_PROJECTION = new String[] {
        "_id",
        "brand",
        "line",
        "name",
        "description"
    };

    /**
     * Sentinel default for the first-character intent extra; any other value is treated as a
     * Unicode code point to prefill the search field.
     */
    public static final int EMPTY_FIRST_CHAR = -1;
    /**
     * Dialog id handled by onCreateDialog and shown when no speech recognizer activity can be
     * started.
     */
    public static final int DIALOG_NO_VOICE = 100;
    public static final int UPDATE_CART_ITEM_REQUEST = 0;
    public static final String TARGET_URI_BUNDLE_EXTRA = "TARGET_URI";
    /**
     * Intent extra holding an int code point; doOnCreate turns it into the initial one-character
     * search text.
     */
    public static final String FIRST_CHAR_INTENT_EXTRA = "FIRST_CHARACTER";

    protected GroceryIQAutodisplayIMEEditText mSearchCriteria;
    protected ProgressBar mSearchProgress;
    /**
     * Created in doOnCreate with this activity as its completion listener.
     */
    protected GroceryIQAsyncQueryHandler mQueryHandler;
    /**
     * Owns the current result cursor; finish calls closeCursor on it, so it must be set before the
     * activity finishes.
     */
    protected ItemAdapter mQueryAdapter;
    /**
     * List URI taken from the intent data; inserts go to this URI with /0/<catalog row id>
     * appended, and it is compared with the favorites URI to decide whether duplicate handling
     * runs.
     */
    protected Uri mTargetUri;
    /**
     * Footer row styled as a limit notice; changeCursor switches it between divider mode and the
     * full message depending on the result count.
     */
    protected GroceryIQItemTextLayout mFooterView;
    protected boolean mShouldCacheSecondBlack = false;

    /**
     * Drops results whose token is no longer current and otherwise hands the cursor to the
     * adapter; bUsePackage tells the adapter to read packaging columns and build
     * QuantityItemRecord entries.
     */
    protected void privateOnQueryComplete(int token, Object cookie,
            Cursor cursor, boolean bUsePackage)
    {
        boolean skipResults = false;
        
        // Same monitor that guards the token value, so the read here is not interleaved with an
        // update made under that lock.
        synchronized (QUERY_TOKEN)
        {
            if (token != QUERY_TOKEN.mCurrentTokenValue) {
                skipResults = true;
            }
        }
        
        if (skipResults)
        {
            // A stale cursor never reaches the adapter, which would otherwise own and close it, so
            // it is closed here to release it.
            if (cursor != null)
                cursor.close();
        }
        else
        {
            // changeCursor closes the previous cursor and rebuilds the sorted record list from
            // this one.
            mQueryAdapter.changeCursor(cursor, bUsePackage);
            // Setting the adapter again makes the list rebuild its rows from the new record list.
            getListView().setAdapter(mQueryAdapter);

            // display the 'no match' message
            View nomatch = findViewById(R.id.no_match_message);
            if (nomatch != null) {
                nomatch.setVisibility(View.VISIBLE);
            }
            
            // hide the 'searching' progress bar
            mSearchProgress.setVisibility(View.INVISIBLE);
        }
    }

    public void onQueryComplete(int token, Object cookie, Cursor cursor)
    {
        privateOnQueryComplete(token, cookie, cursor, false);
    }

    /**
     * Overridable lookup of the search field; doOnCreate casts the result to
     * GroceryIQAutodisplayIMEEditText, so an override must return a view of that type.
     */
    protected EditText getSearchCriteria()
    {
        return (EditText) findViewById(R.id.search_criteria);
    }

    /**
     * Shared setup for subclasses, which pass their own layout; onCreate here uses brand_search.
     * The order matters: super.onCreate first, then the window feature request, then
     * setContentView, then the views that the layout provides.
     */
    protected void doOnCreate(Bundle savedInstanceState, int nContentViewResourceID)
    {
        super.onCreate(savedInstanceState);

        // enable a progress bar in the title bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Window features must be requested before content is set, so this call follows the
        // progress feature request above.
        setContentView(nContentViewResourceID);
        
        //create footer for text view below the list on reaching the end.
        LayoutInflater mInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer reuses the result row layout and is then restyled as a centered notice in the
        // limit color.
        mFooterView = (GroceryIQItemTextLayout) mInflator.inflate(R.layout.item_search_result, null);
        mFooterView.setItemName(getString(R.string.limit_exceeded_message));
        mFooterView.setDescriptionText(getString(R.string.limit_exceeded_description));
        int color = getResources().getColor(R.color.results_exceeded_limit);
        mFooterView.setItemTextColor(color);        
        mFooterView.centerItemName();
        mFooterView.centerDescription();        
        mFooterView.setMinimumHeight(2); 
        // Starts in divider mode; changeCursor switches it to the full message when a non-empty
        // result set has 50 or more rows.
        mFooterView.showFooterAsDivider(true);
        
        // Added as not selectable, so tapping it never reaches onListItemClick and list positions
        // there map straight to record indexes.
        getListView().addFooterView(mFooterView, null, false);
        
        // get reference to the progress bar used when searching
        mSearchProgress = (ProgressBar) findViewById(R.id.search_progress);
        
        mSearchCriteria =
                (GroceryIQAutodisplayIMEEditText) getSearchCriteria();

        // A one-element int array lets String(int[], int, int) build text from a Unicode code
        // point, including code points outside the basic plane; for example 65 becomes "A".
        final int[] nFirstChar = new int[1];
        nFirstChar[0] = getIntent().getIntExtra(FIRST_CHAR_INTENT_EXTRA, EMPTY_FIRST_CHAR);
        // An initial character from the intent takes precedence; saved field state is read only
        // when the extra is absent.
        if (nFirstChar[0] != EMPTY_FIRST_CHAR) {
            mSearchCriteria.setText(new String(nFirstChar, 0, 1));
        }
        else {
            mSearchCriteria.readState(savedInstanceState, false);
        }

        mTargetUri = getIntent().getData();

        mQueryHandler = new GroceryIQAsyncQueryHandler(this);

        // The voice button gets the platform speak-now icon on its left side, drawn at the icon's
        // own size.
        Button b = (Button) findViewById(R.id.search_voice);
        Drawable d =
                (Drawable) getResources().getDrawable(android.R.drawable.ic_btn_speak_now);
        b.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        
        // Kept hidden until a search is running; privateOnQueryComplete hides it again when
        // current results arrive.
        mSearchProgress.setVisibility(View.INVISIBLE);
        
        // The lock is static, so a previous instance may have left it selected; resetting it here
        // lets this instance accept its first tap.
        synchronized (SELECTION_LOCK)
        {
            SELECTION_LOCK.mSelected = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        doOnCreate(savedInstanceState, R.layout.brand_search);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The search field writes its own state into the bundle that onRestoreInstanceState and
        // doOnCreate later read back.
        mSearchCriteria.writeState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        // Restores the field's state with the flag set to true, whereas doOnCreate passes false
        // for the same bundle.
        mSearchCriteria.readState(state, true);
    }

    /**
     * Hides the soft keyboard using the search field's window token, so it works only while that
     * field is attached to a window.
     */
    protected void hideKeyboard()
    {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow((mSearchCriteria).getWindowToken(), 0);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // as we are closing the search form, hide the keyboard
        hideKeyboard();
    }

    /**
     * Runs on every finish, including the one that follows a selection: the adapter's current
     * cursor is closed and the item provider's database is closed through its static closeDb.
     */
    @Override
    public void finish()
    {
        super.finish();
        
        // close the adapter
        mQueryAdapter.closeCursor();
        
        GroceryIQItemProvider.closeDb();
    }

    /**
     * The synchronized check-and-set makes the first tap win; a second tap arriving before finish
     * completes sees mSelected true and returns without inserting anything.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        synchronized (SELECTION_LOCK)
        {
            // if a selection has already been made, ignore any subsequent
            // events until the Uri processing has been completed
            if (SELECTION_LOCK.mSelected)
            {
                return;
            }
            
            // otherwise update the state to "selected" and process the one
            // that has been selected
            SELECTION_LOCK.mSelected = true;
        }

        // Virtual dispatch on the record picks the plain or the packaging-aware addToItemList,
        // depending on which record type changeCursor built.
        ItemAdapter.ItemRecord ir =
                (ItemAdapter.ItemRecord) mQueryAdapter.getItem(position);
        // The insert runs to completion on this thread before the activity finishes.
        ir.addToItemList();
        finish();
    }
    
    /**
     * Overridable string id for the prompt shown by the recognizer.
     */
    protected int getVoicePromptResource()
    {
    	return R.string.voice_prompt_item_name;
    }

    /**
     * Starts free-form speech recognition with the result returned under START_VOICERECOG_REQUEST.
     * If no activity handles the intent, ActivityNotFoundException is thrown and the no-voice
     * dialog is shown instead; the start event is tracked only when the launch succeeded, because
     * the tracking call comes after it.
     */
    protected void startVoiceRecognition()
    {
        try
        {
            // set up a intent for starting voice recognition
            Intent speechRecogIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

            speechRecogIntent.putExtra(
                     RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                     RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

            speechRecogIntent.putExtra(
                    RecognizerIntent.EXTRA_PROMPT,
                    getString(getVoicePromptResource()));

            startActivityForResult(speechRecogIntent, START_VOICERECOG_REQUEST);

            UserActionTracking.getInstance(this.getApplicationContext()).trackEvent
            ("VoiceSearchStarted");
        }
        catch(ActivityNotFoundException e)
        {
            showDialog(DIALOG_NO_VOICE);
        }
    }

    /**
     * Builds the managed no-voice dialog. It is not cancelable, so only the OK button closes it;
     * the button's listener does nothing, and the alert dismisses itself when the button is
     * pressed. Other ids fall through to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case DIALOG_NO_VOICE:
            dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.voice_prompt_no_voice_recognition)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                }
                            })
                    .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Only the voice request code is handled; any other request code is ignored here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        switch (requestCode)
        {
        case START_VOICERECOG_REQUEST:
            if (resultCode == RESULT_OK)
            {
                // The recognizer returns its candidates best first, so the first entry is the one
                // used below.
                ArrayList<String> results =
                        data.getStringArrayListExtra(
                                RecognizerIntent.EXTRA_RESULTS);

                // An empty result list leaves the field unchanged and tracks nothing.
                if (results.size() > 0)
                {
                    // get the first result
                    String value = (String) results.get(0);
                    // use this value to populate the item editor
                    mSearchCriteria.setUnderlinedSpan(value);
                    
                    UserActionTracking tracking = UserActionTracking.getInstance(this.getApplicationContext());
        			tracking.trackEvent("VoiceSearchResults", results.get(0));
                }
            }
            else if (resultCode == RESULT_CANCELED){
            	UserActionTracking tracking = UserActionTracking.getInstance(this.getApplicationContext());
    			tracking.trackEvent("VoiceSearchCanceled", null);
            }
            break;
        }
    }

    /**
     * Adapter that copies a cursor into an in-memory list of records, sorted by its own compare
     * method. It owns the cursor it is given: changeCursor closes the previous one and closeCursor
     * closes the current one.
     */
    public class ItemAdapter extends BaseAdapter implements Comparator<ItemAdapter.ItemRecord>
    {
        private LayoutInflater mInflator;
        // Remember our context so we can use it when constructing views.
        private Context mContext;
        
        /**
         * Null until the first non-empty cursor arrives; after that an empty cursor clears it
         * instead of replacing it, so getCount returns 0 in both cases.
         */
        protected LinkedList<ItemRecord> mDataSet;
        private Cursor mCursor;
        
        public ItemAdapter(Context context, Cursor result)
        {
            mContext = context;
            mInflator = (LayoutInflater) mContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Builds the first record list from the constructor's cursor, without packaging
            // columns.
            changeCursor(result, false);
        }
        
        /**
         * Rebuilds the records from a new cursor. A null or empty cursor only clears the old
         * records and leaves the footer mode unchanged. Each row's description is merged with its
         * package size: description "Low fat" with size "1 gal" gives "Low fat, 1 gal", and an
         * empty description gives just "1 gal".
         */
        public void changeCursor(Cursor cursor, boolean bUsePackage) 
        {
            if (mCursor != null) 
            {
                mCursor.close();
            }
            mCursor = cursor;
            if (mDataSet != null) 
            {
                mDataSet.clear();
            }
            ItemRecord nNewItem;
            // Column indexes are resolved once and reused for every row.
            if (cursor != null && cursor.getCount() != 0) {
                int braInd =
                        mCursor.getColumnIndexOrThrow("brand");
                int linInd =
                        mCursor.getColumnIndexOrThrow("line");
                int namInd =
                        mCursor.getColumnIndexOrThrow("name");
                int desInd =
                        mCursor.getColumnIndexOrThrow("description");

                int idInd =
                        mCursor.getColumnIndexOrThrow("_id");
                // A fresh list replaces the old one for each non-empty cursor.
                mDataSet = new LinkedList<ItemRecord>();
                // mCursor and cursor are the same object here, so the loop moves the cursor whose
                // columns it reads.
                for (boolean ret = mCursor.moveToFirst();
                        ret;
                        ret = cursor.moveToNext()) {
                    // Stays empty for non-packaging results, so the merge below leaves the
                    // description as it is.
                    String sizeString = "";
                    String itemDispText =
                            GroceryIQUtils.buildProductName(mCursor.getString(braInd),
                                    mCursor.getString(linInd),
                                    mCursor.getString(namInd));
                    // Packaging columns are found by their qualified names, so the cursor must
                    // come from a query that includes them whenever bUsePackage is true.
                    if (bUsePackage) {
                        cursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ROWID);
                        String units = cursor.getString(cursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UNITS));
                        int uom = cursor.getInt(cursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UOM));
                        String container = cursor.getString(cursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_CONTAINER));
                        String c_units = cursor.getString(cursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UNITS));
                        int c_uom = cursor.getInt(cursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UOM));
                        String c_container = cursor.getString(cursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_CONTAINER));
                        sizeString = GroceryIQUtils.createPackagingString(units, uom, container, c_units, c_uom, c_container);
                    }

                    String itemDescription = mCursor.getString(desInd);
                    // Size is appended with ", " only when both parts are non-empty.
                    if (TextUtils.isEmpty(itemDescription)) {
                        itemDescription = sizeString;
                    }
                    else if (!TextUtils.isEmpty(sizeString)) {
                        itemDescription += ", " + sizeString;
                    }

                    long id = mCursor.getLong(idInd);

                    if (bUsePackage) {
                        // The packaging record keeps the size separately so addToItemList can
                        // match it against the item's package options later.
                        nNewItem = new QuantityItemRecord(id, itemDispText, itemDescription, sizeString);
                    }
                    else {
                        nNewItem = new ItemRecord(id, itemDispText, itemDescription);
                    }
                    // Runs one extra provider query per row, inside this loop, to attach a UPC for
                    // image loading.
                    nNewItem.mUpc = getUPCForItem(nNewItem.mRowId);
                    mDataSet.add(nNewItem);    
                }

                // Collections.sort is stable, so records that compare equal keep their cursor
                // order. The footer then shows the full limit message when the raw cursor count is
                // 50 or more (50 shows the message, 49 keeps the divider).
                Collections.sort(mDataSet, this);
                
                //determine if to show "cannot display>50 results" footer view
                if (cursor.getCount() >= 50)
                    mFooterView.showFooterAsDivider(false);
                else
                    mFooterView.showFooterAsDivider(true);
            }
        }

        public int getCount() {
            // Zero before any non-empty cursor has been loaded.
            return (mDataSet != null) ? mDataSet.size() : 0;
        }

        public Object getItem(int pos) {
            return (mDataSet != null) ? mDataSet.get(pos) : null;
        }

        public long getItemId(int pos) {
            // Returns the catalog row id, or -1 when no records exist.
            return (mDataSet != null) ? mDataSet.get(pos).mRowId : -1;
        }

        /**
         * Returns the UPC of the first package, ordered by container, that has a non-null UPC; for
         * example, if the first package has no UPC and the second has one, the second's UPC is
         * returned. A negative id skips the query and yields null, as does an item whose packages
         * all lack a UPC.
         */
        public String getUPCForItem(long id) {
            final String PACKAGES_ORDER = "itempackage.container";

            String ret_upc = null;

            final String[] packageProjection = new String[] {
                    "upc"
            };

            if (id >= 0) {
                Uri packageUri = ContentUris.withAppendedId(
                        GroceryIQItemProvider.OpPackagesByItem.CONTENT_URI,
                        id);
                Cursor packageCursor = getContentResolver().query(
                        packageUri,
                        packageProjection,
                        null,
                        null,
                        PACKAGES_ORDER);

                int colInd =
                        packageCursor.getColumnIndexOrThrow("upc");
                // The loop runs getCount times and breaks on the first non-null value, so the
                // cursor never moves past its last row.
                packageCursor.moveToFirst();
                for (int i = 0; i < packageCursor.getCount(); ++i) {
                    ret_upc = packageCursor.getString(colInd);
                    if(ret_upc != null){
                        break;
                    }
                    packageCursor.moveToNext();
                }
                packageCursor.close();
            }
            return ret_upc;
        }
        
        /**
         * Reuses a recycled row view when given one. The image is cleared both while a load is
         * pending and when there is no UPC, so a recycled row never keeps the previous item's
         * picture. Cache misses queue a load at priority 5 that fills the row when it completes.
         */
        public View getView(int pos, View cv, ViewGroup par) {
            GroceryIQItemTextLayout ret = null;
            ItemRecord ir = (ItemRecord) getItem(pos);
            if (ir != null)
            {
                ret = (cv != null) ? (GroceryIQItemTextLayout) cv :
                    (GroceryIQItemTextLayout) mInflator.inflate(R.layout.item_search_result, null);
                if (ret != null)
                {
                    ret.setItemName(ir.mName);
                    ret.setDescriptionText(ir.mDescription);

                    if (ir.mUpc != null) {
                        GroceryIQProductImageCache imageCache = GroceryIQProductImageCache.getInstance(getApplicationContext());
                        Bitmap productImage = imageCache.getProductImageForUPC(ir.mUpc);
                        if (productImage == null) {
                            // Load the image for this UPC
                            GroceryIQItemSearchActivity.ItemSearchImageLoadRequest imageLoadRequest =
                            		new GroceryIQItemSearchActivity.ItemSearchImageLoadRequest(pos, 5, ir.mUpc);
                            // The request carries the UPC, and its success callback finds the
                            // matching visible rows by UPC rather than by this position, since
                            // rows may have scrolled by then.
                            imageCache.requestImageLoad(imageLoadRequest);
                            ret.mItemImage.setImageBitmap(null);
                        }
                        else {
                            ret.setItemImage(productImage);
                        }
                    }
                    else {
                        ret.mItemImage.setImageBitmap(null);
                    }
                }
            }
            return ret;
        }
        
        /**
         * Checks isClosed so calling it after the cursor has already been closed does not close it
         * again.
         */
        public void closeCursor(){
            if (mCursor != null && !mCursor.isClosed())
                mCursor.close();
        }

        // empty names sort first, then fewer words, then alphabetical order
        public int compare(ItemRecord rec1, ItemRecord rec2) {
            // Within the same word count, String.compareTo decides, which is case-sensitive, so
            // uppercase letters sort before lowercase ones. Example: "Apple" against "Apple Juice"
            // gives 1 - 2 = -1, so "Apple" comes first; "Skim Milk" against "Soy Milk" both have
            // two words and fall back to compareTo.
            boolean isName1Empty = TextUtils.isEmpty(rec1.mName);
            boolean isName2Empty = TextUtils.isEmpty(rec2.mName);
            int nResult;
            if ((isName1Empty && isName2Empty) || (!isName1Empty && rec1.mName.equals(rec2.mName))) {
                nResult = 0;
            }
            else if (isName1Empty && !isName2Empty) {
                nResult = -1;
            }
            else if (!isName1Empty && isName2Empty) {
                nResult = 1;
            }
            else {
                // Splitting on runs of whitespace counts words; a leading space yields an empty
                // first token, which also adds one to the count.
                int nWords1 = rec1.mName.split("\\s+").length;
                int nWords2 = rec2.mName.split("\\s+").length;
                int nDiff = nWords1 - nWords2;
                nResult = (nDiff != 0) ? nDiff : rec1.mName.compareTo(rec2.mName);
            }
            return nResult;
        }

        /**
         * Treats any two ItemAdapter instances as equal, whatever data they hold.
         */
        public boolean equals(Object obj){
        	boolean isEqual = false;
        	if (obj instanceof ItemAdapter){
        		isEqual = true;
        	}
        	return isEqual;
        }
        
        /**
         * One displayed result. mRowId is the catalog row id, mName is the built product name
         * shown as the title, and mDescription is the merged description shown below it. mUpc is
         * filled in by changeCursor after construction, and mSize is set only by
         * QuantityItemRecord.
         */
        public class ItemRecord
        {
            public long mRowId;
            public String mName;
            public String mSize;
            public String mUpc;
            public String mDescription;
            public String mDisplaySubtitle;
            
            public ItemRecord(long rowid, String name, String description)
            {
                mRowId = rowid;
                mName = name;
                mDescription = description;
                mDisplaySubtitle = description;
            }

            /**
             * Compares mName by reference, not by content. mDataSet.indexOf(this) in addToItemList
             * relies on this method, so the position it reports is that of the first record whose
             * mName is the same String object.
             */
            @Override
            public boolean equals(Object o){
                boolean bEqual = false;
                if (!(o instanceof ItemRecord)){
                	bEqual = false;
                }
                else {
                	ItemRecord ir = (ItemRecord) o;
                	bEqual = (mName == ir.mName);
                }
                return bEqual;
            }
            
            /**
             * Second insert attempt for favorites. It runs only when the target is the favorites
             * URI and the first insert returned row id "-1", which the callers track as a
             * duplicate. If no non-deleted favorite shares the title, subtitle and category, the
             * item is inserted through the dedup URI; otherwise the "-1" URI is returned
             * unchanged.
             */
            protected Uri insertToFavoritesDedup(Uri nonDedupUri, String brand, String line,
                    String name, String desc, String categoryID, ContentValues cvItem){
                Uri nRet = nonDedupUri;
                if (mTargetUri.equals(GroceryIQUserDataOperations.OpFavoritesListItemSearch.CONTENT_URI)
                        &&  nRet.getLastPathSegment().equals("-1")){
                    final String [] PROJECTION = new String [] {
                            GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID
                    };
                    final String nWhereClause = GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE + " = ? AND "
                            + GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE + " = ? AND "
                            + GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID + " = ? AND "
                            + GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DELETED + " = 0";

                    // Values bound to the three ? placeholders in the same order: title built like
                    // the stored display title, then subtitle, then category.
                    final String [] args = new String [] {
                            GroceryIQUtils.buildProductName(brand, line, name),
                            desc,
                            categoryID
                    };

                    Cursor nCursor = getContentResolver().query(
                            GroceryIQUserDataOperations.OpFavoritesListItemSearch.CONTENT_URI,
                            PROJECTION,
                            nWhereClause,
                            args,
                            null);
                    // Inserts only when no matching favorite exists; the dedup URI follows the
                    // same /0/<row id> shape as normal inserts.
                    if (nCursor.getCount() == 0) {
                    	Uri targetUri = ContentUris.withAppendedId(
                                GroceryIQUserDataOperations.OpFavoritesListItemSearch.CONTENT_URI_DEDUP,
                                0);
                    	targetUri = ContentUris.withAppendedId(targetUri, mRowId);
                        nRet = getContentResolver().insert(targetUri, cvItem);
                    }
                    nCursor.close();
                }

                return nRet;
            }

            /**
             * Reads the full catalog row for this record, inserts it into the target list with
             * quantity 1 and the current store, tracks the selection, and for favorites applies
             * duplicate handling. It then shows the insert status and stores the new list row id
             * in the application as the current row.
             */
            protected void addToItemList()
            {
                Uri itemUri = ContentUris.withAppendedId(
                        GroceryIQItemProvider.OpItemDetailSearch.CONTENT_URI,
                        mRowId);

                Cursor itemCursor = getContentResolver().query(itemUri,
                        ITEM_SEARCH_PROJECTION, null, null, null);

                String brand = null, catID = null,
                        description = null, line = null, name = null, attrChoices = null;
                int generic = 0;

                // With no detail cursor nothing is inserted or tracked, but onListItemClick still
                // finishes the activity.
                if (itemCursor != null)
                {
                    itemCursor.moveToFirst();
                    brand =
                        itemCursor.getString(
                            itemCursor.getColumnIndexOrThrow("brand"));
                    description = itemCursor.getString(
                            itemCursor.getColumnIndexOrThrow("description"));

                    // A null description becomes empty so the stored subtitle and the tracking
                    // message below never contain null.
                    if (description == null) {
                        description = new String("");
                    }

                    line =
                        itemCursor.getString(
                            itemCursor.getColumnIndexOrThrow("line"));
                    name =
                        itemCursor.getString(
                            itemCursor.getColumnIndexOrThrow("name"));

                    catID =
                            itemCursor.getString(
                                    itemCursor.getColumnIndexOrThrow("categoryid"));
                    attrChoices =
                            itemCursor.getString(
                                    itemCursor.getColumnIndexOrThrow("attributes"));
                    generic = itemCursor.getInt(
                            itemCursor.getColumnIndexOrThrow("generic"));
                    // The detail cursor is closed before any insert, once every value has been
                    // copied out.
                    itemCursor.close();

                    ContentValues cvItem = new ContentValues();

                    // populate categoryid
                    cvItem.put(
                            GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID,
                            catID);

                    // seed the quantity with 1 item
                    cvItem.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_QUANTITY,
                            1);
                    
                    cvItem.put(
                            GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_BRAND,
                            brand);
                    
                    cvItem.put(
                    		GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DESCRIPTION,
                            description);
                    
                    cvItem.put(
                    		GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_LINE,
                            line);
                    
                    cvItem.put(
                    		GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_NAME,
                            name);
                    
                    cvItem.put(
                    		GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_ATTRCHOICES,
                            attrChoices);

                    // save the item record text
                    cvItem.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
                            GroceryIQUtils.buildProductName(
                                brand,
                                line,
                                name));

                    cvItem.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE, description);
                    cvItem.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID,
                            ((GroceryIQApp) getApplication()).getCurrentStoreId());

                    // Builds <target>/0/<catalog row id>, for example .../0/42 for row 42; the
                    // target list's provider receives the catalog id through this path.
                    Uri targetUri = ContentUris.withAppendedId(mTargetUri, 0);
                    targetUri = ContentUris.withAppendedId(targetUri, mRowId);

                    Uri nItemUri = getContentResolver().insert(targetUri, cvItem);
                    
                    String trackEventName;
    				String trackEventMessage;
    				String trackEventStatusCode = null;
    				UserActionTracking tracking = UserActionTracking.getInstance(mContext);
    				// The outer activity's type picks the event: barcode searches log only the
    				// brand, while text searches also log the description and the position.
    				if (GroceryIQItemSearchActivity.this instanceof GroceryIQItemUPCSearchActivity){
    					trackEventName = "SearchSelectedLocalBarcodeSearchResult";
    					trackEventMessage = brand;
    				}
    				else {
    					int nPosition = mDataSet.indexOf(this);
    					trackEventName = "SearchSelectedTextSearchResult";
    					// For example, brand "BrandA" with description "Organic" gives
    					// "BrandA^^Organic", and an empty description gives just "BrandA".
    					trackEventMessage = brand + (TextUtils.isEmpty(description) ? "" : "^^" + description);
    					// Status code is "<generic flag>,<list index>": a generic item at index 3
    					// gives "1,3", a non-generic one "0,3".
    					trackEventStatusCode = (generic == 1) ? "1," + String.valueOf(nPosition) : "0," + String.valueOf(nPosition);
    				}
    				tracking.trackEvent(trackEventName, trackEventMessage, trackEventStatusCode);

                    // check if we are saving this to favorites.
                    if (mTargetUri.equals(GroceryIQUserDataOperations.OpFavoritesListItemSearch.CONTENT_URI)){
                        nItemUri = insertToFavoritesDedup(nItemUri, brand, line, name, description, catID, cvItem);
                    }

                    GroceryIQUtils.displayItemInsertStatus(GroceryIQItemSearchActivity.this, nItemUri);

                    // The last path segment of the returned URI is the new list row id, with "-1"
                    // meaning the item was not added.
                    String id = nItemUri.getLastPathSegment();
                    long nRowID = Long.parseLong(id);

                    GroceryIQApp app = (GroceryIQApp) getApplication();
                    app.setCurrentRowValue(nRowID);

                    if (id.equals("-1")){
                    	tracking.trackEvent("ItemsNotAddedBecauseOfDuplicate");
                    }
                }
            }
        }
        
        /**
         * Record built when packaging columns are present. It differs from the base in three ways:
         * its subtitle is the merged description plus size from changeCursor, favorites duplicate
         * checks compare against that merged text, and after insertion the package option matching
         * mSize is marked selected.
         */
        public class QuantityItemRecord extends ItemRecord {
            public QuantityItemRecord(long rowid, String name, String description) {
                super(rowid, name, description);
                mDisplaySubtitle = description;
            }

            public QuantityItemRecord(long rowid, String name, 
                    String description, String sizekey) {
                super(rowid, name, description);
                mDisplaySubtitle = description;
                mSize = sizekey;
            }

            @Override
            protected void addToItemList()
            {
                Uri itemUri = ContentUris.withAppendedId(
                        GroceryIQItemProvider.OpItemDetailSearch.CONTENT_URI,
                        mRowId);

                Cursor itemCursor = getContentResolver().query(itemUri,
                        ITEM_SEARCH_PROJECTION, null, null, null);

                String brand = null, catID = null,
                        description = null, line = null, name = null, attrChoices = null;
                int generic = 0;

                if (itemCursor != null)
                {
                    itemCursor.moveToFirst();
                    brand =
                        itemCursor.getString(
                            itemCursor.getColumnIndexOrThrow("brand"));
                    description = itemCursor.getString(
                            itemCursor.getColumnIndexOrThrow("description"));

                    if (description == null) {
                        description = new String("");
                    }

                    line =
                        itemCursor.getString(
                            itemCursor.getColumnIndexOrThrow("line"));
                    name =
                        itemCursor.getString(
                            itemCursor.getColumnIndexOrThrow("name"));

                    catID =
                            itemCursor.getString(
                                    itemCursor.getColumnIndexOrThrow("categoryid"));
                    generic = itemCursor.getInt(
                            itemCursor.getColumnIndexOrThrow("generic"));
                    attrChoices =
                            itemCursor.getString(
                                    itemCursor.getColumnIndexOrThrow("attributes"));
                    itemCursor.close();

                    ContentValues cvItem = new ContentValues();

                    // populate categoryid
                    cvItem.put(
                            GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID,
                            catID);

                    // seed the quantity with 1 item
                    cvItem.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_QUANTITY,
                            1);
                    cvItem.put(
                            GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_BRAND,
                            brand);
                    cvItem.put(
                            GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DESCRIPTION,
                            description);
                    cvItem.put(
                            GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_LINE,
                            line);
                    cvItem.put(
                            GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_NAME,
                            name);
                    cvItem.put(
                            GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_ATTRCHOICES,
                            attrChoices);
                    
                    // save the item record text
                    cvItem.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
                            GroceryIQUtils.buildProductName(
                                brand,
                                line,
                                name));
                    
                    // insert size information into displaysubtitle 
                    cvItem.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE, mDisplaySubtitle);
                    cvItem.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID,
                            ((GroceryIQApp) getApplication()).getCurrentStoreId());
                    
                    Uri targetUri = ContentUris.withAppendedId(mTargetUri, 0);
                    targetUri = ContentUris.withAppendedId(targetUri, mRowId);
                    
                    Uri nItemUri = getContentResolver().insert(targetUri, cvItem);
                   
                    String trackEventName;
    				String trackEventMessage;
    				String trackEventStatusCode = null;
    				UserActionTracking tracking = UserActionTracking.getInstance(mContext);
    				if (GroceryIQItemSearchActivity.this instanceof GroceryIQItemUPCSearchActivity){
    					trackEventName = "SearchSelectedLocalBarcodeSearchResult";
    					trackEventMessage = brand;
    				}
    				else {
    					int nPosition = mDataSet.indexOf(this); 
    					trackEventName = "SearchSelectedTextSearchResult";
    					trackEventMessage = brand + (TextUtils.isEmpty(description) ? "" : "^^" + description);
    					trackEventStatusCode = (generic == 1) ? "1," + String.valueOf(nPosition) : "0," + String.valueOf(nPosition);
    				}
    				tracking.trackEvent(trackEventName, trackEventMessage, trackEventStatusCode);

                    // check if we are saving this to favorites.
                    if(mTargetUri.equals(GroceryIQUserDataOperations.OpFavoritesListItemSearch.CONTENT_URI)){
                        // The dedup subtitle is rebuilt with the same rule changeCursor used, so
                        // it compares against the stored text: "Low fat" and "1 gal" give "Low
                        // fat, 1 gal"; an empty description gives "1 gal"; an empty size leaves
                        // the description alone.
                        if(mSize.length() ==0){
                            nItemUri = insertToFavoritesDedup(nItemUri,
                                    brand, line,
                                    name, description, catID, cvItem);
                        }
                        else {
                            nItemUri = insertToFavoritesDedup(nItemUri,
                                    brand, line,
                                    name, TextUtils.isEmpty(description) ? mSize : description + ", " + mSize,
                                    catID, cvItem);
                        }
                    }

                    // Runs only when a size was shown and the insert produced a non-negative row
                    // id; it then lists the new item's package options and marks the one matching
                    // mSize as selected.
                    if (mSize.length() > 0) { //we have a current size just populated.
                        if(nItemUri != null){
                            String id = nItemUri.getLastPathSegment();
                            long nRowID = Long.parseLong(id);
                            if(nRowID >= 0) {
                                final String [] PROJECTION = GroceryIQItemDetailPackaging.PROJECTION;

                                int nSelectedIndex = 0;
                                Uri packageListUri = ContentUris.withAppendedId(
                                        GroceryIQUserDataOperations.OpItemPackageListByItem.CONTENT_URI,
                                        nRowID);
                                Cursor nNewCursor = getContentResolver().query(
                                        packageListUri,
                                        PROJECTION,
                                        null,
                                        null,
                                        null);
                                if(nNewCursor != null){
                                    nNewCursor.moveToFirst();

                                    int unitsIndex = -1, uomIndex = -1,containerIndex = -1;
                                    int cUnitsIndex = -1, cUOMIndex = -1, cContainerIndex = -1;

                                    uomIndex = nNewCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UOM);
                                    unitsIndex = nNewCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UNITS);
                                    containerIndex = nNewCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_CONTAINER);
                                    cUOMIndex = nNewCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UOM);
                                    cUnitsIndex = nNewCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UNITS);
                                    cContainerIndex = nNewCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_CONTAINER);
                                    // Each option's packaging string is rebuilt and compared with
                                    // mSize ignoring case; a later match overwrites an earlier
                                    // one, and with no match the first option (index 0) is
                                    // selected.
                                    for(int x=0; x < nNewCursor.getCount(); x++){
                                        String packageString;

                                        String units = nNewCursor.getString(unitsIndex);
                                        int uom = nNewCursor.getInt(uomIndex);
                                        String container = nNewCursor.getString(containerIndex);
                                        String c_units = nNewCursor.getString(cUnitsIndex);
                                        int cUOM = nNewCursor.getInt(cUOMIndex);
                                        String c_container = nNewCursor.getString(cContainerIndex);
                                        packageString = GroceryIQUtils.createPackagingString(
                                                units, uom, container,
                                                c_units, cUOM, c_container);

                                        if(packageString.equalsIgnoreCase(mSize)){
                                            nSelectedIndex = x;
                                        }
                                        nNewCursor.moveToNext();
                                    }
                                    // Returns to the chosen row to read its package row id, which
                                    // is appended to the item's package URI as /<list row
                                    // id>/<package id> for the update.
                                    nNewCursor.moveToPosition(nSelectedIndex);
                                    int rowIdIndex =
                                            nNewCursor.getColumnIndex(
                                                    GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ROWID);
                                    long newSelectedId = nNewCursor.getLong(rowIdIndex);
                                    ContentValues cvPackage = new ContentValues();
                                    cvPackage.put(
                                            GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_SELECTED,
                                            1);
                                    Uri target = ContentUris.withAppendedId(
                                            GroceryIQUserDataOperations.OpItemPackageListByItem.CONTENT_URI,
                                            nRowID);
                                    target = ContentUris.withAppendedId(target, newSelectedId);
                                    getContentResolver().update(
                                            target,
                                            cvPackage,
                                            null,
                                            null);
                                    nNewCursor.close();
                                }
                            }
                        }

                    }

                    // Runs whether or not a package was selected, using the URI after any
                    // favorites duplicate handling.
                    GroceryIQUtils.displayItemInsertStatus(
                            GroceryIQItemSearchActivity.this,
                            nItemUri);

                    String id = nItemUri.getLastPathSegment();
                    long nRowID = Long.parseLong(id);

                    GroceryIQApp app = (GroceryIQApp) getApplication();
                    app.setCurrentRowValue(nRowID);

                    if (id.equals("-1")){
                    	tracking.trackEvent("ItemsNotAddedBecauseOfDuplicate");
                    }
                }
            }
        }
    }

    /**
     * Inner, not static, so its callbacks can reach this activity's list view and adapter. The
     * image cache calls back after trying to load the image for mUpc, and the priority is the
     * value getView passed (5).
     */
    class ItemSearchImageLoadRequest implements GroceryIQProductImageCache.ProductImageLoadRequest {
        public static final String TAG = "ImageLoadRequest";
        private String mUpc;
        private int mPosition;
        private int mPriority;

        public ItemSearchImageLoadRequest(int position, int priority, String upc) {
            mPosition = position;
            mPriority = priority;
            mUpc = upc;
        }

        public int getPriority() {
            return mPriority;
        }

        public String getRequestedUPC() {
            return mUpc;
        }

        /**
         * A failed load is only logged; the row keeps its blank image until getView runs for it
         * again.
         */
        public void onImageLoadFailed() {
            Log.w(TAG, "onImageLoadFailed called for position, file: " + mPosition + " , " + mUpc);
        }

        /**
         * Scans the currently visible positions instead of using mPosition, because rows may have
         * scrolled or been recycled since the request was made. Every visible record with the same
         * UPC gets the image, so duplicates of one product all update.
         */
        public void onImageLoadSuccessful() {
        	int firstVisiblePosition = getListView().getFirstVisiblePosition();
        	int lastVisiblePosition = getListView().getLastVisiblePosition();
            int numVisibleRows = lastVisiblePosition - firstVisiblePosition + 1;

            // Scan the visible rows for the ones that match this UPC
            for (int i=0; i<numVisibleRows && firstVisiblePosition + i < mQueryAdapter.getCount(); i++) {
                int queryAdapterPosition = firstVisiblePosition + i;
                ItemAdapter.ItemRecord record = (ItemAdapter.ItemRecord) mQueryAdapter.getItem(queryAdapterPosition);
                if (record != null && record.mUpc != null && record.mUpc.equals(mUpc)) {
                    // Found an item that matches this UPC. Now translate the query adapter position to the view group position
                    int viewGroupPosition = queryAdapterPosition - firstVisiblePosition;
                    View view = getListView().getChildAt(viewGroupPosition);
                    if (view == null) {
                        Log.w(TAG, "Got a null view for calculated view group position " + viewGroupPosition + " that should be visible");
                    }
                    else {
                        GroceryIQProductImageCache imageCache = GroceryIQProductImageCache.getInstance(getApplicationContext());
                        // The bitmap is read back from the cache, since the callback itself
                        // carries no image.
                        Bitmap productImage = imageCache.getProductImageForUPC(mUpc);
                        if (productImage == null) {
                            Log.w(TAG, "Unable to find product image for a load request that returned successfully");
                        }
                        else {
                            GroceryIQItemTextLayout itemView = (GroceryIQItemTextLayout) view;
                            itemView.setItemImage(productImage);
                        }
                    }
                }
            }
        }
    }
}
