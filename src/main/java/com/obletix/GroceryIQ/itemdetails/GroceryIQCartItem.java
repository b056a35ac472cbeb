/*
 * Shows one list item's details as a vertical stack of detail handler views, and lets the user
 * edit the item or copy it to another list. onCreate reads the item row through a managed cursor
 * built from the intent's data URI and "_id" extra. It picks the mode from the provider's URI
 * matcher, then adds the main, attribute, store, aisle, quantity, packaging, optional price,
 * description and note handlers in that order through addDetailHandler or
 * addAttributeDetailHandler. Handlers report edits back through dataChanged, which either saves an
 * attribute selection at once or requeries the shared cursor. The action buttons collect values
 * from the handlers to insert a copy into favorites or the shopping list, or they mark the row
 * cleared or deleted and close the screen.
 */
package com.obletix.GroceryIQ.itemdetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQItemCache;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations.OpCurrentListItemSearch;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations.OpFavoritesListItemSearch;
import com.obletix.mobile.userdata.GroceryIQUserDataProvider;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.ListItemsTableDef;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item detail display and edit
 *
 */
public class GroceryIQCartItem extends Activity implements View.OnClickListener, GroceryIQItemDetailHandler.DataChangeListener, DialogInterface.OnClickListener
{
    
    //======================================================
    // PUBLIC MEMBERS
    //======================================================
    /** Standard code for updating after an attribute changes */
    public static final int ATTRIBUTE_CHANGED = 1;
    /**
     * Response codes passed to dataChanged: description and packaging changes only requery the
     * shared cursor, while ATTRIBUTE_CHANGED also saves the new selection to the row.
     */
    public static final int DESCRIPTION_CHANGED = 2;
    public static final int PACKAGING_CHANGED = 3;
    
    /**
     * Dialog ids built by onCreateDialog; the Activity keeps a created dialog per id, so the
     * static view and listener in place when an id is first shown stay with that dialog.
     */
    public static final int DIALOG_CATEGORY_RESET = 100;
    public static final int DIALOG_DETAIL_DESCRIPTION = 101;
    public static final int DIALOG_DETAIL_MAIN = 102;
    public static final int DIALOG_DETAIL_NOTE = 103;
    public static final int DIALOG_DETAIL_PRICE = 104;

    public static final int DIALOG_PRICE_ERROR = 105;
    public static final int DIALOG_DETAIL_QUANTITY = 106;
    public static final int DIALOG_QUANTITY_ERROR = 107;

    /**
     * Title resource id read when the quantity dialog is built; it is public and static, and this
     * class never assigns it beyond the initial 0.
     */
    public static int mTitle = 0;


    //======================================================
    // PRIVATE CONSTANTS
    //======================================================
    
    /** Log cat id */
    private static final String TAG = "giq_cart_item";
    
    /** Margin for the "major" items to be spaced out */
    private static final int MAJOR_TOP_MARGIN = 10;
    
    /** Margin for the "minor" items to be stick together */
    private static final int MINOR_TOP_MARGIN = 0;
    
    /**
     * Application preferences, fetched in onCreate; setupPackaging and the pricing block read the
     * weight unit and the pricing switch from it, so it has to be assigned before they run.
     */
    private static GroceryIQPreferences sPrefs = null;
    
    /** Projection for the item cursor */
    private static final String[] PROJECTION = {
        "_id",
        ListItemsTableDef.QUALIFIED_ROWID,
        ListItemsTableDef.QUALIFIED_BRAND,
        ListItemsTableDef.QUALIFIED_CATEGORYID,
        ListItemsTableDef.QUALIFIED_DESCRIPTION,
        ListItemsTableDef.QUALIFIED_LINE,
        ListItemsTableDef.QUALIFIED_NAME,
        ListItemsTableDef.QUALIFIED_ATTRCHOICES,
        ListItemsTableDef.QUALIFIED_ATTRVALUES,
        ListItemsTableDef.QUALIFIED_WEIGHT,
        ListItemsTableDef.QUALIFIED_USINGWEIGHT,
        ListItemsTableDef.QUALIFIED_STOREID,
        ListItemsTableDef.QUALIFIED_QUANTITY,
        ListItemsTableDef.QUALIFIED_PRICEPERQTY,
        ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT,
        ListItemsTableDef.QUALIFIED_USERCOUPON,
        ListItemsTableDef.QUALIFIED_FAVORITE,
        ListItemsTableDef.QUALIFIED_NOTE,
        ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
        ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE,

    };
    /**
     * View placed inside the description, name, note, price and quantity dialogs; it is public and
     * static, and this class only reads it.
     */
    public static View mTextDialogView = null;

    /** Button listener for the detail dialogs, set by the detail handlers */
    public static DialogInterface.OnClickListener mOnClickListener = null;

    //======================================================
    // PRIVATE MEMBERS
    //======================================================
    /** Layout inflater */
    private LayoutInflater mLayoutInflator;
    
    /**
     * Vertical container that receives every handler view in the order it is added, so the call
     * order in onCreate is the on-screen order.
     */
    private LinearLayout mDisplayArea;
    
    /** The item ID */
    private long mId;
    
    /** The item Title */
    private TextView mEditTitle;
    
    /**
     * Category id of the item, read at the end of onCreate and passed to the favorites
     * deduplication step when the item is added to favorites.
     */
    private int mCatagoryId;
    
    /** JSON selections */
    private JSONObject mSelections = null;
    
    /** Packaging Data Handler */
    private GroceryIQItemDetailPackaging mPackagingDetail = null;
    
    /** Item cursor */
    private Cursor mCursor = null;
    
    /** Item handler list, for operations that we want to perform on all */
    private ArrayList<GroceryIQItemDetailHandler> mHandlerList = new ArrayList<GroceryIQItemDetailHandler>();
    
    /** Same as above, but used for attributes so saving and restoring is easier */
    private ArrayList<GroceryIQItemDetailAttributes> mAttributeHandlerList = new ArrayList<GroceryIQItemDetailAttributes>();
    
    /** The URI of the item */
    private Uri mCurrentUri;
    
    /** View start time, for tracking */
    private long mStartTime;
    
    /** Mode - determines the buttons*/
    private int mMode;

    /**
     * Action buttons; the mode switch in onCreate makes the add buttons visible and enables each
     * only when the item is not already in that button's target list.
     */
    private Button mButtonAddShoppingList;

    private Button mButtonAddFavorites;

    private Button mButtonDelete;
    
    /**
     * On Create.
     *
     * {@inheritDoc}
     */
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetch the layout inflator
        mLayoutInflator = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE));

        // The layout must supply detail_layout, the three buttons and edit_title, which are looked
        // up below by id.
        setContentView(R.layout.cart_item_detail_2);
        
        mDisplayArea = (LinearLayout)findViewById(R.id.detail_layout);
        mButtonDelete = (Button)findViewById(R.id.button_delete);
        mButtonAddFavorites = (Button)findViewById(R.id.button_favorites);
        mButtonAddShoppingList = (Button)findViewById(R.id.button_list);
        
        // Set up button listeners
        mButtonDelete.setOnClickListener(this);
        mButtonAddFavorites.setOnClickListener(this);
        mButtonAddShoppingList.setOnClickListener(this);
        
        // General info
        Intent intent = getIntent();
        // A missing "_id" extra gives -1, which is still appended to the URI; the query must then
        // return a row or onCreate throws below.
        mId = intent.getLongExtra("_id", -1);
        mCurrentUri = intent.getData();
        // withAppendedId adds the id as a last path segment, e.g. id 42 turns the list URI into
        // the same URI ending in /42; every handler and every update here uses this row URI.
        Uri itemUri = ContentUris.withAppendedId(mCurrentUri, mId);

        // Fetch the item data.
        mCursor = managedQuery(itemUri, PROJECTION, null, null, null);

        // Do a first move to start the reading
        boolean hasItem = mCursor.moveToFirst();
        // An empty result aborts creation with an exception, so the rest of onCreate may assume
        // the cursor sits on a valid row.
        if (!hasItem)
        {
            throw new IllegalStateException("No cursor data retrieved for uri: " + itemUri);
        }

        // What are we?
        mMode = GroceryIQUserDataProvider.sUriMatcher.match(mCurrentUri);
        // The cache is used only to check whether this row already exists in favorites or in the
        // current list, which decides whether the matching add button is enabled.
        GroceryIQItemCache cache = GroceryIQItemCache.getInstance(getApplicationContext());
		
        // Resource id for the delete button label, chosen per mode below.
        int deleteStr = 0;
        // Mode 100 offers favorites, 400 offers the shopping list and 500 offers both; the title
        // view is only looked up and set in these three cases, so mEditTitle stays null in any
        // other mode.
        switch(mMode)
        {
        case 100: // shopping list items
            // Show add-to-favorites button
            deleteStr = R.string.btn_delete_from_list;
            // disable favorites button if the item exists in favorites
            mButtonAddFavorites.setVisibility(Button.VISIBLE);
            // Enabled only when the cache reports the row is not yet in favorites, which prevents
            // a second add from this screen.
            mButtonAddFavorites.setEnabled(!cache.isItemInList(OpFavoritesListItemSearch.CONTENT_URI, mCursor));
            mEditTitle = (TextView)findViewById(R.id.edit_title);
            mEditTitle.setText(getString(R.string.edit_title_item));
            break;
            
        case 400: // favorites items
            // Show add-to-list button
            deleteStr = R.string.btn_delete_from_favorites;
            // Disable Shopping-list Add button if the item exists in Shopping-list
            mButtonAddShoppingList.setVisibility(Button.VISIBLE);
            mButtonAddShoppingList.setEnabled(!cache.isItemInList(OpCurrentListItemSearch.CONTENT_URI, mCursor));
            mEditTitle = (TextView)findViewById(R.id.edit_title);
            mEditTitle.setText(getString(R.string.edit_title_favorite));
            break;

        case 500: // history items
            // Show all possible buttons
            deleteStr = R.string.btn_delete_from_history;
            // Disable Favorites Add button if the item exists in Favorites
            mButtonAddFavorites.setVisibility(Button.VISIBLE);
            mButtonAddFavorites.setEnabled(!cache.isItemInList(OpFavoritesListItemSearch.CONTENT_URI, mCursor));

            mButtonAddShoppingList.setVisibility(Button.VISIBLE);
            mButtonAddShoppingList.setEnabled(!cache.isItemInList(OpCurrentListItemSearch.CONTENT_URI, mCursor));
            mEditTitle = (TextView)findViewById(R.id.edit_title);
            mEditTitle.setText(getString(R.string.edit_title_history));
            break;
        default:
            break;
        }
        mButtonDelete.setText(deleteStr);
        
        // Add display handlers
        GroceryIQItemDetailMain nameTag = (GroceryIQItemDetailMain)mLayoutInflator.inflate(R.layout.item_main_layout, null);
        nameTag.setData(itemUri, mCursor, true);
        // The main handler is added first with the major top margin, so it heads the stack.
        addDetailHandler(nameTag, MAJOR_TOP_MARGIN);
        // Both a top and a bottom place
        nameTag.setPlace(true, true);
        
        // firstDetail records whether any attribute handler was added; when none was, the store
        // handler must open its own group with a top place and the major margin.
        boolean firstDetail = true;
        boolean anyAttrs;
        boolean anyPackaging = false;
        
        //Setup pricing
        GroceryIQApp mAppRef = (GroceryIQApp) getApplication();
        // Must run before setupAttributes and setupPackaging, since setupPackaging reads the
        // weight unit from these preferences.
        sPrefs = mAppRef.getPreferences();

        // Setup attribute handlers
        anyAttrs = setupAttributes(mCursor);
        if (anyAttrs)
        {
            firstDetail = false;
        }
        
        //if the user didn't have attributes on the item
        //we need to make sure that the store control gets a top.
        if (firstDetail)
        {
            // anyPackaging only marks that the store handler starts a new group, with the major
            // margin and a top place.
            anyPackaging = true;
        }
        
        // Setup store handler
        GroceryIQItemDetailStore storeDetail = (GroceryIQItemDetailStore)mLayoutInflator.inflate(R.layout.item_store_layout, null);
        storeDetail.setData(itemUri, mCursor);
        // Example: with no attributes the store gets a top margin of 10 and setPlace(true, false);
        // after attributes it gets 0 and no top place, so it joins their group.
        addDetailHandler(storeDetail, anyPackaging ? MAJOR_TOP_MARGIN : MINOR_TOP_MARGIN);
        storeDetail.setPlace(anyPackaging ? true : false, false);

        // Setup Aisle handler
        GroceryIQItemDetailAisle aisleDetail = (GroceryIQItemDetailAisle)mLayoutInflator.inflate(R.layout.item_aisle_layout, null);
        aisleDetail.setData(itemUri, mCursor);
        addDetailHandler(aisleDetail, MINOR_TOP_MARGIN);
        // Links the aisle handler to the store handler; the aisle view has to be created first.
        storeDetail.setAisleDependency(aisleDetail);

        //Setup Quantity
       
        String weight = (String) sPrefs.getPreference(GroceryIQPreferences.ePreferenceId.WEIGHT_UNIT);
        // The weight unit is passed before setData, the same order used for the packaging and
        // price handlers.
        GroceryIQItemDetailQuantity quantityDetail = (GroceryIQItemDetailQuantity)mLayoutInflator.inflate(R.layout.item_quantity_layout, null);
        quantityDetail.setWeightString(weight);
        quantityDetail.setData(itemUri, mCursor);
        addDetailHandler(quantityDetail, MINOR_TOP_MARGIN);
        
        //Setup Packaging with the new pricing info
        setupPackaging(itemUri, mCursor, quantityDetail);
        
        // If our user has allowed it
        // Setup price handler
        if(sPrefs != null)
        {
        	// The preference value is cast to Boolean and unboxed, so it has to be present. When
        	// pricing is on, a price handler tied to the quantity handler closes the group with a
        	// bottom place; when off, packaging just refreshes its layouts.
        	if (Boolean.valueOf((Boolean) sPrefs.getPreference(GroceryIQPreferences.ePreferenceId.SHOW_PRICING)))
        	{
        		GroceryIQItemDetailPrice priceDetail = (GroceryIQItemDetailPrice)mLayoutInflator.inflate(R.layout.item_price_layout, null);
        		// The price handler gets the quantity handler and weight unit before its own
        		// setData.
        		priceDetail.setQuantity(quantityDetail);
        		weight = (String) sPrefs.getPreference(GroceryIQPreferences.ePreferenceId.WEIGHT_UNIT);
        		priceDetail.setWeightString(weight);
        		priceDetail.setData(itemUri, mCursor);
        		addDetailHandler(priceDetail, MINOR_TOP_MARGIN);
        		priceDetail.setPlace(false, true);
        	}
        	else
        	{
        		//do not show pricing info only refresh the layout
        		mPackagingDetail.refreshLayouts();
        	}
        }

        // Kept in a field because the favorites insert reads its text for deduplication; its top
        // place opens a new group that the note handler closes with a bottom place.
        mDescription = (GroceryIQItemDetailDescription)mLayoutInflator.inflate(R.layout.item_description_layout, null);
        mDescription.setData(itemUri, mCursor);
		mDescription.setDataChangeListener(this);
		addDetailHandler(mDescription, MAJOR_TOP_MARGIN);
		mDescription.setPlace(true, false);

        // Add notes handler
        GroceryIQItemDetailNote noteHandler = (GroceryIQItemDetailNote)mLayoutInflator.inflate(R.layout.item_note_layout, null);
        noteHandler.setData(itemUri, mCursor);
        addDetailHandler(noteHandler, MINOR_TOP_MARGIN);
        noteHandler.setPlace(false, true);

        // Backup extra data in case someone needs it
        mCatagoryId = mCursor.getInt(mCursor.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_CATEGORYID));
    }

	/**
	 * Description handler, assigned in onCreate; onClick(View) reads its text when adding to
	 * favorites.
	 */
	GroceryIQItemDetailDescription mDescription;
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Start of the visible period; onPause sends it together with the current time as one
        // view-shown event.
        mStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Hide the on-screen keyboard if it's up
        GroceryIQUtils.hideKeyboard(this);
        
        // Track showing of the view
        UserActionTracking tr = UserActionTracking.getInstance(this);
        // Each pause logs one ShowedView event spanning from the last onResume to now.
        tr.trackEvent("ShowedView", tr.getSessionId(), "Item", null, mStartTime, Long.valueOf(System.currentTimeMillis()));
    }

    /**
     * Add a detail handler onto the layout
     * @param detailView
     */
    private void addDetailHandler(GroceryIQItemDetailHandler detailView, int topMargin)
    {
        // If viewing history then we're in read only mode
        if ((mMode == 500) ||
            (mMode == 501)) 
        {
            // Modes 500 and 501 mark the handler read-only before it is shown.
            detailView.mCanEdit = false;
        }
        
        // Order in mHandlerList matches the add order, and that order drives the favorites and
        // list inserts and the back-key dialog check.
        mHandlerList.add(detailView);
        mDisplayArea.addView(detailView);
        
        // The view was inflated with a null parent, so its layout params exist only after addView
        // gives it defaults, and they are LinearLayout params because mDisplayArea is the parent.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)detailView.getLayoutParams();
        
        // Sides always use the major margin of 10 pixels and the top uses the caller's value, so
        // handlers within a group sit flush at 0 while a new group starts 10 pixels down.
        params.setMargins(MAJOR_TOP_MARGIN, topMargin, MAJOR_TOP_MARGIN, 0);
        
        // Every added handler reports its edits back to dataChanged.
        detailView.setDataChangeListener(this);
    }
    
    /**
     * Add a detail handler onto the layout
     * @param detailView
     */
    private void addAttributeDetailHandler(GroceryIQItemDetailAttributes detailView, int topMargin)
    {
        // If viewing history then we're in read only mode
        if ((mMode == 500) ||
            (mMode == 501)) 
        {
            detailView.mCanEdit = false;
        }
        
        // Same as addDetailHandler, but the view goes only into mAttributeHandlerList, so
        // attribute handlers are left out of the writeDataForFavorites loops and are read instead
        // by createAttributeStringForFavorites.
        mAttributeHandlerList.add(detailView);
        mDisplayArea.addView(detailView);
        
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)detailView.getLayoutParams();
        
        params.setMargins(MAJOR_TOP_MARGIN, topMargin, MAJOR_TOP_MARGIN, 0);
        
        detailView.setDataChangeListener(this);
    }

    /**
     * Handler button clicks.
     */
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.button_favorites:
            {
            	// Add to favorites
                ContentValues values = new ContentValues();
                // Each handler, in add order, writes its fields into one ContentValues; a later
                // handler overwrites any key that an earlier one wrote.
                int max = mHandlerList.size();
                for (int i = 0; i < max; i++)
                {
                    mHandlerList.get(i).writeDataForFavorites(values);
                }
                
                // Attribute columns are written only when the source row had attribute choices;
                // the values string holds just the currently selected values, or null when none is
                // selected.
                if (mAttrChoicesJSON != null)
                {
        			String strAttributes = createAttributeStringForFavorites();
        			values.put(ListItemsTableDef.QUALIFIED_ATTRCHOICES, mAttrChoicesJSON);
        			values.put(ListItemsTableDef.QUALIFIED_ATTRVALUES, strAttributes);
                }

                // build uri for insert
                Uri uri = ContentUris.withAppendedId(OpFavoritesListItemSearch.CONTENT_URI, 1);
                uri = ContentUris.withAppendedId(uri, mId);
                // The raw insert result is then passed through insertToFavoritesDedup with the
                // screen title text, description text, category and source id, and the URI it
                // returns replaces the insert result.
                Uri resultUri = getContentResolver().insert(uri, values);

                // Remove any duplicate rows from favorites
                resultUri = GroceryIQUtils.insertToFavoritesDedup(this, 
                							   resultUri, 
                							   mEditTitle.getText().toString(), 
                							   mDescription.getText().toString(), 
                							   mCatagoryId, 
                							   mId, 
										       values);
                // The new row id is the last path segment of the returned URI, e.g. a URI ending
                // in /57 gives 57; it is recorded through setCurrentRowId with first argument 1,
                // where the list insert uses 0.
                String newId = resultUri.getLastPathSegment();
                long rowId = Long.parseLong(newId);
                GroceryIQApp appState = ((GroceryIQApp)getApplication());
                appState.setCurrentRowId(1, rowId);

                // Only for a non-negative id do the handlers get writeExtraDataForFavorites and
                // the event get tracked; modes other than 100 and 500 track nothing here.
                if (rowId > -1)
                {
                	//now call additional data handlers for extra data.
                	for(int i = 0; i<max; i++)
                	{
                		mHandlerList.get(i).writeExtraDataForFavorites(rowId);
                	}
                    // Track this
                    UserActionTracking tr = UserActionTracking.getInstance(getApplicationContext());
                    switch (mMode) {
                    case 100:
                        tr.trackEvent("AddFromListItemDetailsToFav");
                        break;

                    case 500:
                        tr.trackEvent("AddFromHistoryItemDetailsToFav");
                        break;
                    }
                }
                 
                // The status toast and the disabled button follow whatever the resulting id is, so
                // each screen allows one favorites add.
                GroceryIQUtils.displayItemInsertStatus(this, resultUri);
                mButtonAddFavorites.setEnabled(false);
                
                break;
            }

            case R.id.button_list:
            {
                // Add to shopping-list
                ContentValues values = new ContentValues();
                int max = mHandlerList.size();
                for (int i = 0; i < max; i++)
                {
                    // The shopping-list path reuses writeDataForFavorites and
                    // writeExtraDataForFavorites; it differs in the target URI, the 0 passed to
                    // setCurrentRowId, the events tracked for modes 400 and 500, and the lack of a
                    // dedup step.
                    mHandlerList.get(i).writeDataForFavorites(values);
                }
                
                if (mAttrChoicesJSON != null)
                {
        			String strAttributes = createAttributeStringForFavorites();
        			values.put(ListItemsTableDef.QUALIFIED_ATTRCHOICES, mAttrChoicesJSON);
        			values.put(ListItemsTableDef.QUALIFIED_ATTRVALUES, strAttributes);
                }
                // build uri for insert
                Uri uri = ContentUris.withAppendedId(OpCurrentListItemSearch.CONTENT_URI, 1);
                uri = ContentUris.withAppendedId(uri, mId);
                Uri resultUri = getContentResolver().insert(uri, values);
                String newId = resultUri.getLastPathSegment();
                long rowId = Long.parseLong(newId);
                GroceryIQApp appState = ((GroceryIQApp)getApplication());
                appState.setCurrentRowId(0, rowId);

                if (rowId > -1)
                {
                	//now call additional data handlers for extra data.
                	for(int i = 0; i<max; i++)
                	{
                		mHandlerList.get(i).writeExtraDataForFavorites(rowId);
                	}
                	
                    // Track this
                    UserActionTracking tr = UserActionTracking.getInstance(getApplicationContext());
                    switch (mMode) {
                    case 400:
                        tr.trackEvent("AddFromFavItemDetailsToList");
                        break;

                    case 500:
                        tr.trackEvent("AddFromHistoryItemDetailsToList");
                        break;
                    }
                }
                // Display toast saying the item has been added
                GroceryIQUtils.displayItemInsertStatus(this, resultUri);
                mButtonAddShoppingList.setEnabled(false);

                break;
            }

            case R.id.button_delete:
            {
            	// Create the URI
                Uri rowURI = ContentUris.withAppendedId(mCurrentUri, mId);
                UserActionTracking tr = UserActionTracking.getInstance(getApplicationContext());

                switch (mMode) {
                // A shopping-list row is not removed: it is marked unchecked and cleared, and the
                // toast reports it as moved to history.
                case 100:
                {
                	//Update Checked = false and cleared = true
                	ContentValues values = new ContentValues();
                	values.put(ListItemsTableDef.QUALIFIED_CHECKED, 0);
                	values.put(ListItemsTableDef.QUALIFIED_CLEARED, 1);
                	int rows_affected = getContentResolver().update(rowURI, values, null, null);
                	if (rows_affected < 0)
                	{
                		//Something bad, try to delete
                		getContentResolver().delete(rowURI, null, null);
                	}
                    // Remove from check-list
                    tr.trackEvent("ListItemDeletedFromItemDetails");
                    Toast.makeText(this, R.string.message_history, Toast.LENGTH_SHORT).show();
                    break;
                }

                // History and favorites rows are marked with the deleted flag rather than removed;
                // the tracked event depends on which of the two modes is active.
                case 500:
                case 400:
            	{
                	// Delete from History or Favorites
                	ContentValues values = new ContentValues();
                	values.put(ListItemsTableDef.QUALIFIED_DELETED, 1);
                	getContentResolver().update(rowURI, values, null, null);
                	
                    // Track this
                    if (mMode == 400)
                    {
                        tr.trackEvent("FavItemDeletedFromItemDetails");
                    }
                    else if (mMode == 500)
                    {
                        tr.trackEvent("HistoryItemDeletedFromItemDetails");
                    }
                    
                    Toast.makeText(this, R.string.message_delete, Toast.LENGTH_SHORT).show();
                	break;
            	}
                }
                // The screen closes after any delete click, including an unmatched mode where no
                // update was made.
                finish();
                break;
            }
        }
    }
    
    /**
     * Creates the packaging handler and keeps it in mPackagingDetail for the later refreshLayouts
     * call. It sets the weight unit on the quantity handler again, gives packaging both the cursor
     * row and mId, and adds it right after the quantity handler. It shows the packaging only when
     * the row's usingweight column is 0, and copies the pricing switch into the handler.
     */
    private void setupPackaging(Uri itemUri, Cursor cursor, GroceryIQItemDetailQuantity quantityDetail)
    {
    	mPackagingDetail = (GroceryIQItemDetailPackaging)mLayoutInflator.inflate(R.layout.item_packaging_layout, null);
    	String weight = (String) sPrefs.getPreference(GroceryIQPreferences.ePreferenceId.WEIGHT_UNIT);
    	quantityDetail.setWeightString(weight);
    	mPackagingDetail.setQuantity(quantityDetail);
    	mPackagingDetail.setData(itemUri, cursor);
    	mPackagingDetail.setData(mId);
    	addDetailHandler(mPackagingDetail, MINOR_TOP_MARGIN);
    	// Example: usingweight 0 shows the packaging part; any other value, such as 1, hides it.
    	mPackagingDetail.showPackaging(cursor.getInt(cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_USINGWEIGHT)) == 0);
    	if (sPrefs != null)
    	{
    		//Turn pricing info on or off
    		if (Boolean.valueOf((Boolean) sPrefs.getPreference(GroceryIQPreferences.ePreferenceId.SHOW_PRICING)))
    		{
    			mPackagingDetail.resetPricingInfoFlag(true);
    		}else
    		{
    			mPackagingDetail.resetPricingInfoFlag(false);
    		}
    	}
    }
    // JSON Attributes
    private String mAttrChoicesJSON = null;
    
    /**
     * Read the attributes.
     * @param cursor
     */
    private boolean setupAttributes(Cursor cursor)
    {
        // Returns true once at least one attribute handler is added; onCreate uses that to decide
        // whether the store handler starts a new group.
        boolean anyAttrs = false;

        // First fetch the attributes
        mAttrChoicesJSON = cursor.getString(cursor.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_ATTRCHOICES));
        
        // mAttrChoicesJSON stays set even when it is empty or unparsable, and any non-null value
        // makes the add buttons write it back with the selections.
        if (!TextUtils.isEmpty(mAttrChoicesJSON))
        {
            JSONArray array;
            
            // Text starting with '{' is a single attribute set and is wrapped in a one-element
            // array; anything else must parse as an array, e.g. [{...},{...}] yields two sets.
            try
            {
                // Record this
                if (mAttrChoicesJSON.charAt(0) == '{')
                {
                    array = new JSONArray();
                    JSONObject json = new JSONObject(mAttrChoicesJSON);
                    array.put(json);
                }
                else
                {
                    array = new JSONArray(mAttrChoicesJSON);
                }
            }
            catch (JSONException e)
            {
                // Weird, bad JSON
                Log.e(TAG, "JSON Error reading attribute values");
                e.printStackTrace();
                
                // Unparsable choices produce no attribute handlers at all.
                return false;
            }

            // Fetch selections
            String json = cursor.getString(cursor.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_ATTRVALUES));
            
            // Empty or unparsable selections leave mSelections null, so handlers start with no
            // selection and the first change builds a new object.
            mSelections = null;
            
            if (!TextUtils.isEmpty(json))
            {
                try
                {
                    // Read selections in to a JSON object
                    mSelections = new JSONObject(json);
                }
                catch (JSONException e)
                {
                    // Weird, bad JSON
                    Log.e(TAG, "JSON Error reading attribute values");
                    e.printStackTrace();
                    mSelections = null;
                }
            }

            // Now iterate over the list of attributes, and create handlers for these.
            int max = array.length();
            
            // Each set is handled on its own: a JSON error, or a handler whose succeeded() is
            // false, skips only that set.
            for (int i = 0; i < max; i++)
            {
                try
                {
                    // Fetch an attribute set
                    JSONObject jSet = array.getJSONObject(i);
                    
                    // Create
                    GroceryIQItemDetailAttributes attrDetail = (GroceryIQItemDetailAttributes)mLayoutInflator.inflate(R.layout.item_attributes_layout, null);
                    
                    // Configure
                    attrDetail.setChoices(jSet, mSelections);
                    
                    // Backup extra data in case someone needs it
                    attrDetail.mItemUri = mCurrentUri;
    
                    // Add if we have successfully read the attribute
                    if (attrDetail.succeeded())
                    {
                        // Add
                        addAttributeDetailHandler(attrDetail, (anyAttrs) ? MINOR_TOP_MARGIN : MAJOR_TOP_MARGIN);
                        
                        // Place
                        attrDetail.setPlace(!anyAttrs, false);
                        // The first added attribute gets the major margin and a top place, and
                        // later ones sit flush, e.g. three sets give top margins 10, 0, 0.
                        anyAttrs = true;
                    }
                }
                catch (JSONException e)
                {
                    // Weird, bad JSON
                    Log.e(TAG, "JSON Error reading attribute values");
                    e.printStackTrace();
                }
            }
        }

        return anyAttrs;
    }

    /**
     * People expect attribute changes to be saved instantly, so do that here
     */
    private void recordChangedAttribute(GroceryIQItemDetailAttributes changedAttr)
    {
        // The handler's current value is compared with the stored selection under the same name,
        // and ATTRVALUES is written to the row at once only when they differ.
        String name = changedAttr.getAttributeName();
        String value = changedAttr.getCurrentValue();
        boolean updated = true;
        String old = null;

        // Check if that's different from the current value
        if (mSelections != null)
        {
            try
            {
                // getString throws when the name is absent; the catch then treats it as having no
                // old value.
                old = mSelections.getString(name);
            }
            catch (JSONException e)
            {
                // Weird, bad JSON
                Log.e(TAG, "JSON Error reading attribute values");
                e.printStackTrace();
                old = null;
            }
        }
        
        // Outcomes: old and new equal gives no update; old set and new different or null gives an
        // update; no old and new set gives an update; both null gives none.
        if (old != null)
        {
            // A cleared value (null) still counts as an update
            if (value != null)
            {
                if (!value.equals(old))
                {
                    updated = true;
                }
                else
                {
                    updated = false;
                }
            }
        }
        else
        {
            if (value != null)
            {
                updated = true;
            }
            else
            {
                updated = false;
            }
        }
        
        // Update?
        if (updated)
        {
            String strNewJSON = null;
            
            // Selected a new value, overwrite that, else remove it
            if (value != null)
            {
                // If any selections create a new object
                if (mSelections == null)
                {
                    mSelections = new JSONObject();
                }

                // Now add the new / updated value
                try
                {
                    // Example: {"size":"large"} with color set to red becomes
                    // {"size":"large","color":"red"}.
                    mSelections.put(name, value);
                    strNewJSON = mSelections.toString();
                }
                catch (JSONException e)
                {
                    // Weird, bad JSON
                    Log.e(TAG, "JSON Error creating values");
                    e.printStackTrace();
                    strNewJSON = null;
                }
            }
            else if (old != null)
            {
                // Remove the old value
                mSelections.remove(name);
                
                // Only create a new string if there is still an item left
                Iterator<String> iter = mSelections.keys();
                
                // Removing the last key leaves strNewJSON null, so the column is written as null
                // rather than as an empty object.
                if (iter.hasNext())
                {
                    strNewJSON = mSelections.toString();
                }
            }
            
            // Create the update value
            ContentValues values = new ContentValues();
            
            // A JSON error on put also leaves strNewJSON null here, which clears the column.
            values.put(ListItemsTableDef.QUALIFIED_ATTRVALUES, strNewJSON);
            
            // Create the URI
            Uri rowURI = ContentUris.withAppendedId(mCurrentUri, mId);
            
            // Now update
            getContentResolver().update(rowURI, values, null, null);

            // Track the selection (or clearing)
            UserActionTracking tr = UserActionTracking.getInstance(getApplicationContext());
            
            String event = (value == null) ? "ItemDetailsClearedAttributeValue" : "ItemDetailsSelectedAttributeValue";
            // The cursor is moved back to its row before the title is read for the tracking event.
            mCursor.moveToFirst();
            String eventInfo1 = mCursor.getString(mCursor.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_DISPLAYTITLE));
            // Example: name size with value large gives size=large; a cleared value gives just
            // size.
            String eventInfo2 = name + ((value == null) ? "" : ("=" + value)); 
            
            tr.trackEvent(event, eventInfo1, eventInfo2);

            // Requery
            mCursor.requery();
        }
    }

    /**
     * Called from our detail handlers when data has been changed.
     */
    public void dataChanged(View responder, int responce)
    {
        // An ATTRIBUTE_CHANGED responder must be an attribute handler for the cast to succeed;
        // codes other than the three listed are ignored.
        switch (responce)
        {
            case ATTRIBUTE_CHANGED:
                // Update attribute
                recordChangedAttribute((GroceryIQItemDetailAttributes)responder);
                break;

            case PACKAGING_CHANGED:
            case DESCRIPTION_CHANGED:
            	//Refresh the cursor
            	mCursor.requery();
            	break;
        }
    }

    /**
     * Create a attributes JSON string for the Favorites table
     * @return
     */
    private String createAttributeStringForFavorites()
    {
        // Collects each attribute handler's non-null value under its attribute name and returns
        // null when none is selected, e.g. only color red selected gives {"color":"red"}.
        String favAttrs = null;
        
        // Build a selection list
        int max = mAttributeHandlerList.size();
        
        JSONObject json = new JSONObject();
        
        for (int i = 0; i < max; i++)
        {
            GroceryIQItemDetailAttributes handler = mAttributeHandlerList.get(i);
            String value = handler.getCurrentValue();
            
            if (value != null)
            {
                String attrName = handler.getAttributeName();
                
                try
                {
                    json.put(attrName, value);
                }
                catch (JSONException e)
                {
                    // Weird, bad JSON
                    Log.e(TAG, "JSON Error creating values");
                    e.printStackTrace();
                }
            }
        }
        
        // JSON object -> string
        if (json.keys().hasNext())
        {
            favAttrs = json.toString();
        }
        
        return favAttrs;
    }

    /**
     * Called createDialog() or showDialog().
     *
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Returns null for any id not listed below.
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (id)
        {
            case DIALOG_CATEGORY_RESET:
                builder = new AlertDialog.Builder(GroceryIQCartItem.this);

                // The reset dialog's OK button goes to this activity's onClick(DialogInterface,
                // int); the other dialogs use the static listener.
                dialog = builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(
                        R.string.aisle_err_title).setMessage(R.string.aisle_err_msg)
                        .setPositiveButton(R.string.ok, this).create();
                break;

            case DIALOG_DETAIL_DESCRIPTION:
            	builder = new AlertDialog.Builder(GroceryIQCartItem.this);
                // The description dialog, like the two error dialogs, cannot be dismissed with the
                // back key.
                dialog = builder.setIcon(android.R.drawable.ic_menu_more).setTitle(
                        R.string.desc_dialog_title).setView(mTextDialogView).setNegativeButton(
                        R.string.dialog_cancel, mOnClickListener).setPositiveButton(
                        R.string.dialog_update, mOnClickListener).setCancelable(false).create();
                break;

            case DIALOG_DETAIL_MAIN:
            	builder = new AlertDialog.Builder(GroceryIQCartItem.this);
                dialog = builder.setIcon(android.R.drawable.ic_menu_more).setTitle(
                        R.string.name_dialog_title).setView(mTextDialogView).setNegativeButton(
                        R.string.dialog_cancel, mOnClickListener).setPositiveButton(
                        R.string.dialog_update, mOnClickListener).create();
                break;
                
            case DIALOG_DETAIL_NOTE:
            	builder = new AlertDialog.Builder(GroceryIQCartItem.this);
                dialog = builder.setIcon(android.R.drawable.ic_menu_more).setTitle(
                        R.string.note_dialog_title).setView(mTextDialogView).setNegativeButton(
                        R.string.dialog_cancel, mOnClickListener).setPositiveButton(
                        R.string.dialog_update, mOnClickListener).create();
                break;
            
            case DIALOG_DETAIL_PRICE:
            	builder = new AlertDialog.Builder(GroceryIQCartItem.this);
                dialog = builder.setIcon(android.R.drawable.ic_menu_more).setTitle(
                        R.string.price_dlg_title).setView(mTextDialogView).setNegativeButton(
                        R.string.dialog_cancel, mOnClickListener).setPositiveButton(
                        R.string.dialog_update, mOnClickListener).create();
                break;
            
            case DIALOG_PRICE_ERROR:
            	builder = new AlertDialog.Builder(GroceryIQCartItem.this);
                // The error dialogs have only a neutral Close button, sent to the static listener.
                dialog = builder.setMessage(R.string.price_err_msg)
                .setCancelable(false)
                .setNeutralButton("Close", mOnClickListener).create();
            	break;
            	
            case DIALOG_DETAIL_QUANTITY:
            	builder = new AlertDialog.Builder(GroceryIQCartItem.this);
                // The title comes from the static mTitle rather than a fixed resource.
                dialog = builder.setIcon(android.R.drawable.ic_menu_more).setTitle(
                        mTitle).setView(mTextDialogView).setNegativeButton(
                        R.string.dialog_cancel, mOnClickListener).setPositiveButton(
                        R.string.dialog_update, mOnClickListener).create();
            	break;
    		
    		case DIALOG_QUANTITY_ERROR:
        		builder = new AlertDialog.Builder(GroceryIQCartItem.this);
                dialog = builder.setMessage(R.string.quantity_err_msg)
                .setCancelable(false)
                .setNeutralButton("Close", mOnClickListener).create();
            	break;
        }

        return dialog;
    }
    
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first asks each handler, in add order, to dismiss its dialog; the first that
		// reports a dismissal consumes the key, so later handlers are not asked and the screen
		// stays open.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			for(int i = 0; i<mHandlerList.size(); i++)
			{
				if(mHandlerList.get(i).dismissDialog())
				{
					//We dismissed 1 or more dialogs we do not want to navigate yet.
					return true;
				}
			}
		}
		
		// With no dialog dismissed, the key gets the default handling, which for back closes the
		// screen.
		return super.onKeyDown(keyCode, event);
	}

	/**
     * Called by our dialogs when someone presses a button.
     *
     * {@inheritDoc}
     */
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            default:
                break;
        }
    }
    
    @Override
    public void finish()
    {
        super.finish();
    }
}
