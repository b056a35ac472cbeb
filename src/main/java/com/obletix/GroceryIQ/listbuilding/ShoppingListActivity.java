/*
 * Shows the current shopping list as a scrolling cart view by querying list rows from the
 * user-data content provider and handing the cursor to ShoppingListAdapter, which lays out items,
 * offers and a checkout bar. A checkbox change is posted to ShoppingListHandler with a 100 ms
 * delay; the handler then writes the checked state, re-queries and flashes the checkout bars, and
 * checkout moves every checked row to history. Refresh and featured-program broadcasts reach
 * refresh() through the base class's receiver, while sync-completed broadcasts reach
 * ShoppingListListener, and both paths end in a re-query or in resetting the sync indicator.
 * onCreate must run first because it wires the list view, its CartListFrame parent, the adapter
 * and the handler to one another. The sync receiver is registered in onResume and unregistered in
 * onPause, and the cursor is closed in onPause and rebuilt in onResume.
 */
package com.obletix.GroceryIQ.listbuilding;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obletix.GroceryIQ.AppMenu;
import com.obletix.GroceryIQ.EmailListActivity;
import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.GroceryList;
import com.obletix.GroceryIQ.InterstitialViewActivity;
import com.obletix.GroceryIQ.ItemSearchActivity;
import com.obletix.GroceryIQ.MainTabActivity;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.Shutdown;
import com.obletix.GroceryIQ.ads.AdManager;
import com.obletix.GroceryIQ.analytics.AnalyticsManager;
import com.obletix.GroceryIQ.app.ActionBarUtils;
import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.GroceryIQ.core.ListOfferItemRecord;
import com.obletix.GroceryIQ.core.OfferItemRecord;
import com.obletix.GroceryIQ.couponing.CouponGalleryActivity;
import com.obletix.GroceryIQ.couponing.OfferDetailsActivity;
import com.obletix.GroceryIQ.itemdetails.ItemDetailActivity;
import com.obletix.GroceryIQ.pebble.PebbleService;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.GroceryIQ.utils.DeviceInfo;
import com.obletix.mobile.couponing.OffersProviderOperations;
import com.obletix.mobile.couponing.OffersProviderTableDefs;
import com.obletix.mobile.listsharing.AutoSync;
import com.obletix.mobile.listsharing.ListSyncService;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.couponing.Offer;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataProvider;
import com.obletix.mobile.userdata.UserDataTableDefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShoppingListActivity extends SwitchableListActivity implements
    View.OnClickListener, CompoundButton.OnCheckedChangeListener, AbsListView.OnScrollListener,
    AbsListView.RecyclerListener, Shutdown.Callback,
    CheckoutBar.Manager, AdManager.InterstitialViewListener
{
    /**
     * Columns requested by every query in refreshListItemsCursor. They are table-qualified because
     * the query spans list items, aisle names and list offers, and two of those tables each have a
     * name column.
     */
    private static final String PROJECTION[] = new String[] {
        "_id",
        UserDataTableDefs.ListItemsTableDef.QUALIFIED_BRAND,
        UserDataTableDefs.ListItemsTableDef.QUALIFIED_LINE,
        UserDataTableDefs.ListItemsTableDef.QUALIFIED_NAME,
        UserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED,
        UserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME,
        UserDataTableDefs.ListItemsTableDef.QUALIFIED_DESCRIPTION,
        UserDataTableDefs.ListItemsTableDef.QUALIFIED_ATTRVALUES,
        UserDataTableDefs.ListItemsTableDef.QUALIFIED_USINGWEIGHT,
        UserDataTableDefs.ListItemsTableDef.QUALIFIED_QUANTITY,
        UserDataTableDefs.ListItemsTableDef.QUALIFIED_WEIGHT,
        UserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERQTY,
        UserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT,
        UserDataTableDefs.ListItemsTableDef.QUALIFIED_USERCOUPON,
        UserDataTableDefs.ListOffersTableDef.QUALIFIED_OFFERID,
        UserDataTableDefs.ListOffersTableDef.QUALIFIED_TYPE,
        UserDataTableDefs.ListOffersTableDef.QUALIFIED_CPN_STATE,
        UserDataTableDefs.ListOffersTableDef.QUALIFIED_SC_STATE,
        UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
        UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE,
        UserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID,
        UserDataTableDefs.ListItemsTableDef.QUALIFIED_OFFERSAVAILABLE
    };

    /**
     * Added to the broadcast filter in addBroadcastReceiverIntentFilters. Any broadcast with this
     * action makes onBroadcastReceived call refresh, which re-queries the list.
     */
    public static final String ACTION_REFRESH_CART_LIST = "com.obletix.GroceryIQ.GroceryIQCartList.REFRESH";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. That method
     * handles a code only when the result is RESULT_OK.
     */
    private static final int REQUEST_ITEM_SEARCH = 103;
    private static final int REQUEST_OFFER_DETAILS = 104;
    private static final int REQUEST_FEATURED_CATEGORY = 105;

    /**
     * Menu item id for the single entry that onCreateContextMenu adds to item rows, handled in
     * onContextItemSelected.
     */
    private static final int CONTEXT_DELETE_ID = 1;

    /**
     * Dialog ids passed to showDialog and built in onCreateDialog. Any other id is left to the
     * base class.
     */
    private static final int DIALOG_EXIT = 100;
    private static final int DIALOG_CHECKOUT_CONFIRMATION = 101;

    public static final String LOG_TAG = "ShoppingListActivity";

    /**
     * Message codes that ShoppingListHandler dispatches. They are public so that refresh,
     * onShutdownRequirementsComplete and onCheckedChanged can post them.
     */
    public static final int MSG_REFRESH_STATUS = 100;
    public static final int MSG_FINISH = 101;
    public static final int MSG_MANUAL_SYNC_COMPLETE = 102;
    public static final int MSG_DO_CHECK_ACTION = 103;

    /**
     * Sits two past the count of AppMenu option ids. For example, a count of 5 gives id 7. It is
     * only added to the menu when no action bar is supported.
     */
    private static final int OPTIONS_MENU_EDITLIST_ID = AppMenu.eOptionId.getCount() + 1 + 1;

    /**
     * Records whether mShoppingListListener is registered right now, so onResume registers it once
     * and onPause unregisters it only when it is registered. Android throws if an unregistered
     * receiver is unregistered.
     */
    private boolean mShoppingListListenerRegistered;
    /**
     * Set by enableCheckout and disableCheckout. dispatchPrepareOptionsMenu reads it to show or
     * hide the checkout action.
     */
    private boolean mCheckoutEnabled;

    /**
     * Built lazily for DIALOG_EXIT. onShutdownRequirementsComplete dismisses it and resets it to
     * null.
     */
    private ProgressDialog exitDialog = null;
    /**
     * Row id read from the application's current-row slot 0 in onResume. A negative value means
     * there is no row to scroll to.
     */
    private long mLastSelected = -1;
    ShoppingListAdapter mAdapter = null;
    private Cursor mCursor;
    private View mSyncContainer = null;
    private ImageButton mSyncButton = null;
    private ProgressBar mSyncProgress = null;
    private ImageButton mButtonCart = null;
    private ImageButton mEmailButton = null;

    private TextView mListEmptyTextView = null;

    /**
     * The comma-separated id string for which interstitials were last requested.
     * requestLoadInterstitials compares against it, so a repeated identical string loads nothing.
     */
    private String mFeaturedCategies;
    /**
     * Only filled when an action bar is supported. It then decides whether onResume invalidates
     * the options menu.
     */
    private boolean mHasPermanentMenuKey;

    private CartListView mListView = null;
    private CartListFrame mListViewFrame = null;
    private ShoppingListHandler mShoppingListHandler;

    private ShoppingListListener mShoppingListListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ActionBarUtils.isActionBarSupported()) {
            ViewConfiguration config = ViewConfiguration.get(this);
            mHasPermanentMenuKey = config.hasPermanentMenuKey();
        }
        // Get the last selected list id
        mListId = GroceryList.getLastSelectedList(this, 1);

        // These views come from the layout named by getContentView. The sync button can be missing
        // from that layout, so it is null-checked before a listener is attached.
        mButtonCart = (ImageButton) findViewById(R.id.list_add_button);
        mEmailButton = (ImageButton) findViewById(R.id.list_email_button);
        mSyncContainer = findViewById(R.id.list_sync_container);
        mSyncButton = (ImageButton) findViewById(R.id.list_sync_button);
        mSyncProgress = (ProgressBar) findViewById(R.id.list_sync_progress);

        mListEmptyTextView = (TextView) findViewById(android.R.id.empty);

        mButtonCart.setOnClickListener(this);
        mEmailButton.setOnClickListener(this);
        if (mSyncButton != null) {
            mSyncButton.setOnClickListener(this);
        }
        // The layout must supply a CartListView whose parent is a CartListFrame. Both casts fail
        // otherwise.
        mListView = (CartListView) getListView();
        mListView.setCheckoutBarManager(this);
        mListViewFrame = (CartListFrame) mListView.getParent();
        mListViewFrame.setCheckoutBarManager(this);
        // The adapter starts without a cursor. onResume calls refreshListItemsCursor, which
        // supplies one through changeCursor.
        mAdapter = new ShoppingListAdapter(this, null, mListView, mListViewFrame);
        mAdapter.setOnCheckChangeListener(this);
        mListViewFrame.setAdapter(mAdapter);

        setListAdapter(mAdapter);

        mListView.setOnScrollListener(this);
        mListView.setRecyclerListener(this);

        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mListView.setDivider(null);

        ListView listView = getListView();
        registerForContextMenu(listView);

        // Bound to the main looper so that delayed check actions, refreshes and finish requests
        // all run on the UI thread.
        mShoppingListHandler = new ShoppingListHandler(this, getMainLooper());

        // Pass the application context to the ListSyncService
        ListSyncService.setContext(getApplicationContext());

        // Register for checkout bar clicks
        mListViewFrame.getCheckoutBar(true).setOnClickListener(this);
        // The frame has two checkout bars and the adapter has a third one inside the list. All
        // three send clicks to onClick, which tells them apart by object identity.
        mListViewFrame.getCheckoutBar(false).setOnClickListener(this);
        mAdapter.setCheckoutBarManager(this);
        mAdapter.mCheckoutBar.setCheckoutBarManager(this);

        // Register for list sync completion
        mShoppingListListenerRegistered = false;
        // Created here but not registered. Registration waits for onResume, and onPause undoes it.
        mShoppingListListener = new ShoppingListListener(this);
    }

    @Override
    protected void addBroadcastReceiverIntentFilters(IntentFilter intentFilter) {
        super.addBroadcastReceiverIntentFilters(intentFilter);
        // The refresh action and the featured-programs action are added on top of whatever the
        // base class listens for.
        intentFilter.addAction(ACTION_REFRESH_CART_LIST);
        intentFilter.addAction("com.obletix.GroceryIQ.action.REFRESH_FEATURED_PROGRAMS");
    }

    @Override
    protected void onBroadcastReceived(Activity activity, Context context, Intent intent) {
        // Every broadcast this receiver gets, including the base class's own actions, triggers a
        // list refresh. Only then is the featured-programs case singled out.
        super.onBroadcastReceived(activity, context, intent);
        ((ShoppingListActivity) activity).refresh();

        if (intent.getAction().equals("com.obletix.GroceryIQ.action.REFRESH_FEATURED_PROGRAMS")) {
            // Only the featured-programs broadcast carries the program id list. A missing extra
            // gives null, which requestLoadInterstitials ignores.
            requestLoadInterstitials(intent.getStringExtra("FEATURED_PROGRAM_IDS"));
        }
    }

	/**
	 * Loads an interstitial view for each featured category id. For example, "12, 34" is split on
	 * commas, each part is trimmed and parsed to give 12 and 34, and each gets a view in the
	 * hidden ad container. An entry of -1 is skipped. Null, empty, or the same string as the last
	 * call returns at once.
	 */
	private void requestLoadInterstitials(String featuredProgramIds) {
        if (TextUtils.isEmpty(featuredProgramIds) || TextUtils.equals(featuredProgramIds, mFeaturedCategies)) {
            return;
        }
        // Stored before loading so that a broadcast and onResume both delivering the same ids only
        // create the views once.
        mFeaturedCategies = featuredProgramIds;

        AdManager adManager = ((GroceryIQApp) getApplication()).getAdManager();
        List<String> featuredProgramCategories = new ArrayList<String>(Arrays.asList(mFeaturedCategies.split(",")));
        for (String categoryId : featuredProgramCategories) {
            int id = Integer.valueOf(categoryId.trim());
            if (id != -1) {
                adManager.createInterstitialView((RelativeLayout) findViewById(R.id.hidden_ad_container), id, this);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!ActionBarUtils.isActionBarSupported()) {
            setListSpinnerItem(mListId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

		// Recorded on every resume, so returning from a child activity counts as another visit.
		AnalyticsManager.getInstance().recordEvent("list.Visit.shop");

        if (ActionBarUtils.isActionBarSupported() && mHasPermanentMenuKey) {
            invalidateOptionsMenu();
        }

        // The re-query has to come before ScrollToSelection, because scrolling searches the
        // adapter's current rows for the stored id.
        refreshListItemsCursor();

        // If a row ID is stored, attempt to scroll to it and clear it
        GroceryIQApp application = (GroceryIQApp) getApplication();
        mLastSelected = application.getCurrentRowId(0);
        // The stored row id is cleared only when the row was found. If the row is not yet in the
        // list, a later resume tries again.
        if (mLastSelected >= 0) {
            if (ScrollToSelection(mLastSelected)) {
                application.setCurrentRowId(0, -1);
            }
        }

        requestLoadInterstitials(application.getFeaturedCategoryIds());
        // The sync control is shown only while the key store holds a user id.
        showSyncButton(isLoggedIn());

        // Registration is paired with the unregister in onPause, and the flag keeps a second
        // resume from registering twice.
        if (!mShoppingListListenerRegistered) {
            registerReceiver(mShoppingListListener,
                    new IntentFilter("com.obletix.mobile.listsharing.ListSyncService.SyncCompleted"));
            mShoppingListListenerRegistered = true;
        }

        setupPebbleIfSupported();
    }

    /**
     * Logged in means the key store has a user id. This assumes getKeyStore returns non-null,
     * which syncList checks separately.
     */
    private boolean isLoggedIn() {
        return GroceryIQApp.getKeyStore().getUserId() != null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // OPTIONS_MENU_EDITLIST_ID only exists in the menu built by onPrepareOptionsMenu when no
        // action bar is supported. Every other item goes to the base class.
        if (!isActionBarSupported() && item.getItemId() == OPTIONS_MENU_EDITLIST_ID) {
            editListDetail();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        // The cursor is closed here and replaced by the next refreshListItemsCursor, which
        // onResume calls.
        super.onPause();
        if (mCursor != null) {
            mCursor.close();
        }

        if (mShoppingListListenerRegistered) {
            unregisterReceiver(mShoppingListListener);
            mShoppingListListenerRegistered = false;
        }

        // Writes a memory dump tagged with this point in the lifecycle.
        GroceryIQUtils.memoryDump("End of cart onPause");
    }



    @Override
    public void onDestroy() {
        // Listeners and checkout bar managers are detached so that the views and bars no longer
        // hold callbacks into this activity after it is destroyed.
        if ( mListView != null ) {
            mListView.setOnScrollListener(null);
            mListView.setOnCreateContextMenuListener(null);
            mListView.setRecyclerListener(null);
            mListView.clearCheckoutBarManager();
            mListView = null;
        }
        // This must come before mAdapter is set to null a few lines below, because it reaches the
        // in-list bar through the adapter.
        mAdapter.mCheckoutBar.clearCheckoutBarManager();
        mListViewFrame = null;
        mButtonCart = null;
        mEmailButton = null;
        mAdapter = null;
        mCursor = null;
        mShoppingListHandler = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_EXIT:
                // The exit dialog cannot be cancelled and shows indeterminate progress. It stays
                // up until onShutdownRequirementsComplete dismisses it.
                exitDialog = new ProgressDialog(this);
                exitDialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                exitDialog.setCancelable(false); // not cancelable
                exitDialog.setMessage("Exiting Grocery iQ");
                exitDialog.setIndeterminate(true); // indeterminate progress
                dialog = exitDialog;
                break;

            case DIALOG_CHECKOUT_CONFIRMATION:
                // Yes runs doCheckout. No only records a cancelled checkout event and leaves the
                // list unchanged.
                dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.message_checkout_confirm)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            doCheckout();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            UserActionTracking.getInstance(getApplicationContext()).trackEvent("ListCheckedOut", "canceled");
                        }
                    }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Only item rows built as CartCategoryItemLayout get a header and a delete entry. Other
        // row views get nothing from this method.
        if (info.targetView instanceof CartCategoryItemLayout) {
            CartCategoryItemLayout item = (CartCategoryItemLayout) info.targetView;
            menu.setHeaderTitle(item.getItemName());
            menu.add(0, CONTEXT_DELETE_ID, 0, R.string.delete_text);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        if (!isActionBarSupported()) {
            MenuItem editList = menu.findItem(OPTIONS_MENU_EDITLIST_ID);
            // Show the edit list option if we are on a list
            if (mListId != Long.valueOf("0").longValue()) {
                // The item is added only when it is not already there, so repeated prepare calls
                // do not stack duplicates. It is removed again when mListId is 0.
                if (editList == null) {
                    menu.add(0, OPTIONS_MENU_EDITLIST_ID, 0, R.string.edit_list_title).setIcon(R.drawable.menu_button_edit_list_no_ics);
                    result = true;
                }
            } else if (editList != null) {
                menu.removeItem(editList.getItemId());
            }
        }

        return result;
    }

    /**
     * Linear search of the navigation adapter for the position whose id is listId. When nothing
     * matches, the spinner keeps its current selection.
     */
    protected void setListSpinnerItem(long listId) {
        int adapterCount = mNavigationAdapter.getCount();
        for (int adapterPosition = 0; adapterPosition < adapterCount; adapterPosition++) {
            if (mNavigationAdapter.getItemId(adapterPosition) == listId) {
                mListSwitcher.setSelection(adapterPosition);
                break;
            }
        }
    }

    /**
     * Offers and plain items go through different record classes to move the row into history.
     * Then two item-count cache entries for this list are dropped so they are recounted.
     */
    private void moveToHistory(ShoppingListAdapter.CartItemRecord itemRecord, boolean isOffer) {
        if (isOffer) {
            new ListOfferItemRecord(itemRecord.mItemRowId, this).moveToHistory(this);
        } else {
            new ItemRecord(itemRecord.mItemRowId).moveToHistory(this);
        }

        GroceryList.ItemCountCache.remove(mListId, 1);
        GroceryList.ItemCountCache.remove(mListId, 4);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case CONTEXT_DELETE_ID:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                boolean isOffer = true;

                // Rows whose adapter view type is 4 are plain items. Every other view type is
                // moved as an offer, so for example a row of type 2 goes through
                // ListOfferItemRecord.
                if (mAdapter.getItemViewType(info.position) == 4) {
                    isOffer = false;
                }

                moveToHistory((ShoppingListAdapter.CartItemRecord)mAdapter.getItem(info.position), isOffer);
                UserActionTracking.getInstance(getApplicationContext()).trackEvent("ListItemDeletedWithLongPress");

                // No message is shown for offers
                if (isOffer == false) {
                    Toast.makeText(ShoppingListActivity.this, R.string.message_history, Toast.LENGTH_SHORT).show();
                }
                // The re-query makes the deleted row disappear from the list right away.
                refreshListItemsCursor();
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Item cache updates are turned off for the whole loop and turned back on afterwards, with the
     * application passed in. A row with item type 0 moves as a plain item, and any other type
     * moves as an offer. The loop reads the adapter's item list as it stands, and the re-query at
     * the end rebuilds it.
     */
    private void doCheckout() {

        UserDataProvider.disableItemCacheUpdate();
        for (ShoppingListAdapter.CartItemRecord itemRecord : mAdapter.mItemList) {
            if (itemRecord.mChecked) {
                moveToHistory(itemRecord, itemRecord.mItemType != 0);
            }
        }
        UserDataProvider.enableItemCacheUpdate((GroceryIQApp) getApplication());
        UserActionTracking.getInstance(getApplicationContext()).trackEvent("ListCheckedOut");
        Toast.makeText(ShoppingListActivity.this, R.string.message_checkout, Toast.LENGTH_SHORT).show();
        refreshListItemsCursor();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK go to the base class. OK results are handled here and never
        // reach the base class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {

            case REQUEST_ITEM_SEARCH:
                // The chosen record is added to the current list with mListId, and one item-count
                // cache entry for the list is dropped.
                ItemRecord item = data.getParcelableExtra("extra.item.record.chosen");
                item.addToItemList(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, mListId, this, (GroceryIQApp) getApplication());
                GroceryList.ItemCountCache.remove(mListId, 1);

                // Display clipped coupon toast with added list item search
                if (item instanceof OfferItemRecord) {
                    OfferItemRecord offer = (OfferItemRecord) item;
                    String searchTerm = data.getStringExtra("extra.search.term");
                    UserActionTracking uat = UserActionTracking.getInstance(this);
                    uat.trackEvent("CouponItemSearchClippedCoupon", offer.getOfferId(), searchTerm);
                    // Joins the offer's brand and the clipped string with a single space, for
                    // example a brand followed by that word.
                    String couponClippedMessage = String.format("%s %s", offer.getBrand(), getString(R.string.clipped));
                    Toast.makeText(this, couponClippedMessage, Toast.LENGTH_SHORT).show();
                }
                break;

            case REQUEST_FEATURED_CATEGORY:
                Intent i = new Intent("com.obletix.GroceryIQ.couponing.SHOW_CATEGORY");
                // Every extra from the featured-category result is forwarded to the coupons tab in
                // a show-category intent.
                i.putExtras(data);
                getMainTabActivity().replaceTabActivity(MainTabActivity.TabIdentifier.TAB_COUPONS, 0, i);
                break;

            case REQUEST_OFFER_DETAILS:
                // The cart flag defaults to false. Only when it is set does the coupons tab switch
                // to the clipped gallery.
                boolean cartClicked = data.getBooleanExtra("CartClicked", false);
                if (cartClicked) {
                    Intent i2 = new Intent("com.obletix.GroceryIQ.couponing.SWITCH_GALLERY_TYPE");
                    i2.putExtra("INTENT_EXTRA_COUPON_GALLERY_TYPE", CouponGalleryActivity.GalleryType.CLIPPED.toString());
                    getMainTabActivity().replaceTabActivity(MainTabActivity.TabIdentifier.TAB_COUPONS, 0, i2);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Fixed buttons are matched by view id. Checkout bars have no fixed id here, so the
        // default branch matches them by identity instead.
        int id = v.getId();
        UserActionTracking tracking = UserActionTracking.getInstance(this);

        switch (id) {
            case R.id.list_add_button:
                addItemToList(null);
                break;

            case R.id.list_sync_button:
                syncList();
                break;

            case R.id.list_email_button:
                emailList();
                break;

            default:
                if (mListViewFrame != null) {
                    if (v == mListViewFrame.getCheckoutBar(true)) {
                        // Backs the selection off by the visible window so the in-list bar lands
                        // near the bottom of the screen. For example, a bar index of 40 with rows
                        // 10 to 17 visible gives a window of 7 and selects row 33.
                        int windowSz = mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition();
                        tracking.trackEvent("CartBarTapped");
                        mListView.setSelection(mAdapter.mCheckoutBarItemIndex - windowSz);
                    } else if ((v == mListViewFrame.getCheckoutBar(false)) || (v == mAdapter.mCheckoutBar)) {
                        tracking.trackEvent("CartBarTapped");
                        // These bars select the bar's own index, which puts it at the top of the
                        // visible rows.
                        mListView.setSelection(mAdapter.mCheckoutBarItemIndex);
                    }
                }
                break;
        }
    }

    /**
     * Opens item details by the row id in the standard _ID extra, with the current-list search URI
     * as data.
     */
    public void showItemDetails(ShoppingListAdapter.CartItemRecord viewItemRecord) {
        Intent cartItemIntent = new Intent(this, ItemDetailActivity.class);
        cartItemIntent.putExtra(BaseColumns._ID, viewItemRecord.mItemRowId);
        cartItemIntent.setData(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
        startActivity(cartItemIntent);
    }

    /**
     * The offer id is sent as a string. Loyalty card offers do not get ShowGoToCart, and clipping
     * is always hidden. A result with CartClicked set is handled under REQUEST_OFFER_DETAILS.
     */
    public void showOfferDetails(ShoppingListAdapter.CartItemRecord viewItemRecord) {
        Intent offerDetailsIntent = new Intent(this, OfferDetailsActivity.class);
        offerDetailsIntent.putExtra("CouponId", String.valueOf(viewItemRecord.mOfferId));
        if (viewItemRecord.mOfferType != Offer.OfferType.LoyaltyCard.type()) {
            offerDetailsIntent.putExtra("ShowGoToCart", true);
        }
        offerDetailsIntent.putExtra("ShowClip", false);
        startActivityForResult(offerDetailsIntent, REQUEST_OFFER_DETAILS);
    }

    public void showFeaturedOffers(ShoppingListAdapter.CartItemRecord viewItemRecord) {
        String[] FEATURED_PROJECTION = new String[] { OffersProviderTableDefs.FeaturedProgramsTableDef.QUALIFIED_ROWID };
        String FEATURED_SELECTION = OffersProviderTableDefs.FeaturedProgramsTableDef.QUALIFIED_CATEGORYID + " = ?";
        String[] selectionArgs = { Integer.toString(viewItemRecord.mCategoryId) };

        // Looks up the first featured program row for the row's category only to record which
        // program logo was tapped. No row means nothing is tracked.
        Cursor cursor = getContentResolver().query(OffersProviderOperations.OpFeaturedPrograms.CONTENT_URI,
                FEATURED_PROJECTION, FEATURED_SELECTION, selectionArgs, null);

        try {
            if (cursor.moveToFirst()) {
                String programId = cursor.getString(0);
                UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
                tracking.trackEvent("FeaturedProgramLogoSelected", programId, viewItemRecord.mName);
            }
        } finally {
            cursor.close();
        }

        AdManager adManager = ((GroceryIQApp) getApplication()).getAdManager();
        boolean adPresent = adManager.isInterstitialViewAvailable(viewItemRecord.mCategoryId);

        // The interstitial screen opens only when the row carries featured offer ids and the ad
        // manager already has a view for the category. Otherwise the coupons tab shows the
        // category directly.
        if (viewItemRecord.mFeaturedOfferIds != null && adPresent) {
            Intent intent = new Intent(this, InterstitialViewActivity.class);
            intent.putExtra("com.obletix.GroceryIQ.CATEGORY_ID", viewItemRecord.mCategoryId);
            intent.putExtra("com.obletix.GroceryIQ.CATEGORY_NAME", viewItemRecord.mName);
            intent.putExtra("INTENT_EXTRA_SPONSORED_OFFERS", viewItemRecord.mFeaturedOfferIds);
            startActivityForResult(intent, REQUEST_FEATURED_CATEGORY);
        } else {
            Intent intent = new Intent("com.obletix.GroceryIQ.couponing.SHOW_CATEGORY");
            intent.putExtra("com.obletix.GroceryIQ.CATEGORY_NAME", viewItemRecord.mName);
            intent.putExtra("INTENT_EXTRA_SPONSORED_OFFERS", viewItemRecord.mFeaturedOfferIds);
            getMainTabActivity().replaceTabActivity(MainTabActivity.TabIdentifier.TAB_COUPONS, 0, intent);
        }
    }

    /**
     * Starts a manual sync only when the key store exists and holds a user id. The progress
     * display set up here is undone by MSG_MANUAL_SYNC_COMPLETE or by ShoppingListListener when a
     * sync-completed broadcast arrives.
     */
    public void syncList() {
        UserActionTracking tracking = UserActionTracking.getInstance(this);
        boolean isLoggedIn = false;
        GroceryIQKeyStore keyStore = GroceryIQApp.getKeyStore();
        if ((keyStore != null) && (keyStore.getUserId() != null)) {
            isLoggedIn = true;
        }

        if (isLoggedIn) {
            // Initiate a sync
            AutoSync.syncNow();
            if (isActionBarSupported()) {
                // Show progress in the sync action item
                MenuItem item = getOptionsMenuItem(R.id.menu_button_sync);
                item.setActionView(R.layout.actionbar_progress_action_item_view);
                item.setVisible(false);
                item.setVisible(true);
            } else {
                mSyncButton.setVisibility(View.GONE);
                mSyncProgress.setVisibility(View.VISIBLE);
            }

            String userID = new String(keyStore.getUserId());
            tracking.trackEvent("ListSharingManualSyncSelected", userID);
        }
        else {
            Log.w(LOG_TAG, "GroceryIQApp.getKeyStore() returned null");
        }
    }

    /**
     * A non-empty action such as "launch.barcode.scan" or "launch.voice.search" is set on the
     * search intent. The chosen item comes back under REQUEST_ITEM_SEARCH.
     */
    public void addItemToList(String action) {
        Intent displayProductListIntent = new Intent(this, ItemSearchActivity.class);
        displayProductListIntent.setData(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
        if (!TextUtils.isEmpty(action)) {
            displayProductListIntent.setAction(action);
        }
        startActivityForResult(displayProductListIntent, REQUEST_ITEM_SEARCH);
    }

    public void editListDetail() {
        Intent editListDetailIntent = new Intent(this, EditListDetailActivity.class);
        editListDetailIntent.putExtra(BaseColumns._ID, mListId);
        startActivity(editListDetailIntent);
    }

    public void emailList() {
        Intent displayEmailListIntent = new Intent(this, EmailListActivity.class);
        displayEmailListIntent.putExtra("intent.extra.list.id", mListId);
        startActivity(displayEmailListIntent);
    }

    /**
     * When mListId is 0, there is no selection and every row is returned. When the navigation
     * adapter is missing or reports list items only, rows must match mListId. Otherwise rows match
     * mListId or store id "0", so for example list 7 gives the arguments "7" and "0". The old
     * cursor is closed before the new query, and the adapter is given the new cursor unless
     * onDestroy has cleared it.
     */
    protected void refreshListItemsCursor() {
        String whereClause = null;
        String whereArgs[] = null;
        if (mListId != Long.valueOf("0").longValue()) {
            // Return results for a specific list
            boolean isListItemsOnly = false;
            if ((mNavigationAdapter == null) || (mNavigationAdapter.getIsListItemsOnly(mListId))) {
                isListItemsOnly = true;
            }

            if (isListItemsOnly) {
                // Return only list items
                whereClause = UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID + " = ?";
            } else {
                // List items and cart items should be returned
                whereClause = UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID + " = ? OR " + UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID + " = ?";
            }
            whereArgs = isListItemsOnly ?
                new String[]{Long.toString(mListId)} :
                new String[]{Long.toString(mListId), "0"};
        }

        if (mCursor != null) {
            mCursor.close();
        }

        mCursor = getContentResolver().query(
            UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, PROJECTION,
            whereClause, whereArgs, null);
        if (mAdapter != null) {
            mAdapter.changeCursor(mCursor);
        }
    }

    /**
     * Writes 1 or 0 to the checked column of the single row addressed by appending rowID to the
     * URI. It then records the event and re-queries so the row moves to its new section.
     */
    public void doCheckAction(long rowID, boolean isChecked) {
        Uri uri = ContentUris.withAppendedId(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, rowID);

        ContentValues values = new ContentValues();
        values.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED, isChecked ? 1 : 0);
        getContentResolver().update(uri, values, null, null);

        UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
        tracking.trackEvent(isChecked ? "ListItemCheckedOff" : "ListItemUnchecked");
        refreshListItemsCursor();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean cbIsChecked) {
        // The checkbox's parent is assumed to be a CartCategoryItemLayout that carries the row id
        // and the last known checked state.
        CartCategoryItemLayout itemLayout = (CartCategoryItemLayout) buttonView.getParent();

        // A callback that matches the stored state does nothing. The stored flag changes at once,
        // so each toggle within the delay queues its own message with the state it had at that
        // moment.
        if (itemLayout.mChecked != cbIsChecked) {
            itemLayout.mChecked = cbIsChecked;

            GroceryList.ItemCountCache.remove(mListId, 1);

            // The check action is handled after a short delay via the handler
            CheckActionInfo checkActionInfo = new CheckActionInfo(itemLayout.mRowId, itemLayout.mChecked);
            Message msg = mShoppingListHandler.obtainMessage(ShoppingListActivity.MSG_DO_CHECK_ACTION, checkActionInfo);
            // The database write happens 100 ms later on the handler, as MSG_DO_CHECK_ACTION,
            // followed by the feedback flash.
            mShoppingListHandler.sendMessageDelayed(msg, 100);
        }
    }

    /**
     * Does nothing for a null bar. A checked item flashes the cart view and an unchecked item
     * flashes the list view.
     */
    private static void doFlashBar(CheckoutBar bar, boolean isChecked) {
        if (bar != null) {
            if (isChecked) {
                bar.flashCartView();
            } else {
                bar.flashListView();
            }
        }
    }

    /**
     * Flashes both frame bars and the adapter's in-list bar, but only while the frame and adapter
     * still exist.
     */
    protected void flashIconForFeedback(boolean isChecked) {
        if ((mListViewFrame != null) && (mAdapter != null)) {
            doFlashBar(mListViewFrame.getCheckoutBar(true), isChecked);
            doFlashBar(mListViewFrame.getCheckoutBar(false), isChecked);
            doFlashBar(mAdapter.mCheckoutBar, isChecked);
        }
    }
    //
    // Checkout bar manager
    //
    public void clearCheckoutBarAnimations() {
        mAdapter.mCheckoutBar.clearBarAnimations();
        mListViewFrame.clearCheckoutBarAnimations();
    }

    /**
     * Runs on every scroll callback. The adapter's answer places the frame bar: -1 makes it a
     * header, 0 sets it to normal and 1 makes it a footer. Any other value leaves it unchanged.
     */
    public void manageCheckoutBar() {
        switch (mAdapter.placeCheckoutBar()) {
            case -1:
                mListViewFrame.setCheckoutBarAsHeader();
                break;

            case 0:
                mListViewFrame.setCheckoutBarNormal();
                break;

            case 1:
                mListViewFrame.setCheckoutBarAsFooter();
                break;

            default:
                break;
        }
    }

    /**
     * Uses the same mapping as manageCheckoutBar but takes its answer from the adapter's
     * in-transition placement.
     */
    public void manageCheckoutBarInTransition() {
        switch (mAdapter.placeCheckoutBarInTransition()) {
            case -1:
                mListViewFrame.setCheckoutBarAsHeader();
                break;

            case 0:
                mListViewFrame.setCheckoutBarNormal();
                break;

            case 1:
                mListViewFrame.setCheckoutBarAsFooter();
                break;

            default:
                break;
        }
    }

    public void enableCheckout() {
        // Both calls store the state and ask for the action bar menu to be rebuilt, so
        // dispatchPrepareOptionsMenu can show or hide checkout.
        mCheckoutEnabled = true;
        invalidateActionBarMenu();
    }

    public void disableCheckout() {
        mCheckoutEnabled = false;
        invalidateActionBarMenu();
    }

    /**
     * The options menu belongs to the main tab activity, so invalidation goes there. It only
     * happens when an action bar is supported and that activity is present.
     */
    private void invalidateActionBarMenu() {
        if (ActionBarUtils.isActionBarSupported() && (getMainTabActivity() != null)) {
            getMainTabActivity().invalidateOptionsMenu();
        }
    }

    public void onCheckoutButtonClicked() {
        showDialog(DIALOG_CHECKOUT_CONFIRMATION);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Placement is recomputed on every scroll, whatever the scroll values are.
        manageCheckoutBar();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // Each recycled row view goes to the adapter so it can check whether the in-list checkout
        // bar left the screen.
        mAdapter.checkForCheckoutBarRecycle(view);
    }

    /**
     * The re-query is posted as a message, so it runs on the main looper. After onDestroy clears
     * the handler, this does nothing.
     */
    public void refresh() {
        if (mShoppingListHandler != null) {
            mShoppingListHandler.sendEmptyMessage(ShoppingListActivity.MSG_REFRESH_STATUS);
        }
    }

    // Implements Shutdown Callback
    public void onShutdownRequirementsComplete() {
        // The exit dialog is dismissed only if it is showing. Then the activity is finished
        // through the handler instead of directly.
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        if (mShoppingListHandler != null) {
            mShoppingListHandler.sendEmptyMessage(ShoppingListActivity.MSG_FINISH);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // A non-system letter or digit key opens item search with its Unicode character as
        // FIRST_CHARACTER. Back returns to the list of lists. Both cases report the key as
        // handled.
        if (!event.isSystem() && ((keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) || (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9))) {
            Intent displayProductListIntent = new Intent(this, ItemSearchActivity.class)
                .setData(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI)
                .putExtra("FIRST_CHARACTER", event.getUnicodeChar());

            startActivity(displayProductListIntent);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToListOfLists();
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Routing depends on item type. Type 0 opens item details, type -1 opens featured offers
        // only when couponable, and type -4 opens offer details. Any other row ignores the click.
        ShoppingListAdapter.CartItemRecord viewItemRecord = (ShoppingListAdapter.CartItemRecord) mAdapter.getItem(position);
        if (viewItemRecord.mItemType == 0) {
            showItemDetails(viewItemRecord);
        } else if ( viewItemRecord.mItemType == -1
                && viewItemRecord.mCouponable ) {
            showFeaturedOffers(viewItemRecord);
        } else if (viewItemRecord.mItemType == -4) {
            showOfferDetails(viewItemRecord);
        }
    }

    /**
     * Linear scan comparing each adapter row id with newSelectionID. The first match is selected
     * and gives true. With no match the selection stays unchanged and the result is false.
     */
    public boolean ScrollToSelection (long newSelectionID) {
        boolean bSuccess = false;

        for (int nCount = 0; nCount < mAdapter.getCount(); nCount++) {
            long nID = mAdapter.getItemId(nCount);

            if (nID == newSelectionID) {
                setSelection(nCount);
                bSuccess = true;
                break;
            }
        }

        return bSuccess;
    }


    @Override
    public boolean dispatchOptionsItemSelected(MenuItem item) {

        // Only items in this activity's menu group are handled by id. Scan and voice differ from
        // add only in the action passed to addItemToList.
        if (item.getGroupId() == R.id.menugroup_shopping_list_activity) {
            switch (item.getItemId()) {
                case R.id.menu_button_add:
                    addItemToList(null);
                    return true;

                case R.id.menu_button_scan:
                    addItemToList("launch.barcode.scan");
                    return true;

                case R.id.menu_button_voicescan:
                    addItemToList("launch.voice.search");
                    return true;

                case R.id.menu_button_sync:
                    syncList();
                    return true;

                case R.id.menu_button_edit:
                    editListDetail();
                    return true;

                case R.id.menu_button_email:
                    emailList();
                    return true;

                case R.id.menu_button_checkout:
                    showDialog(DIALOG_CHECKOUT_CONFIRMATION);
                    return true;

                case R.id.menu_button_send_to_watch:
                    sendListToWatch();
                    return true;

                default:
                    break;
            }
        }

        // The home button returns to the list of lists. Any other item is reported as unhandled so
        // another handler can take it.
        if (item.getItemId() == android.R.id.home) {
            returnToListOfLists();
        } else {
            return false;
        }

        return true;
    }

    /**
     * With an action bar, the sync menu item is shown or hidden if it exists. Without one, the
     * on-screen sync container is toggled between VISIBLE and GONE instead.
     */
    private void showSyncButton(boolean showMenuItem){
        if (isActionBarSupported()) {
            // Show Sync menu option
            MenuItem sync = getOptionsMenuItem(R.id.menu_button_sync);
            if (sync != null) {
                sync.setVisible(showMenuItem);
            }
        } else {
            if (showMenuItem) {
                mSyncContainer.setVisibility(View.VISIBLE);
            } else {
                mSyncContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public String getActionBarTitle() {
        return "";
    }

    @Override
    public int getActionBarMenuLayout() {
        return R.menu.shopping_list_activity_menu;
    }

    @Override
    public int getActionBarMenuGroup() {
        return R.id.menugroup_shopping_list_activity;
    }

    @Override
    public void dispatchPrepareOptionsMenu(Menu menu) {
        // Barcode scan is shown only with an autofocus camera, and voice scan only with a
        // microphone plus speech recognition. Checkout follows mCheckoutEnabled, and edit is
        // hidden when mListId is 0.
        MenuItem item = menu.findItem(R.id.menu_button_scan);
        if (item != null) {
            boolean rearCamera = DeviceInfo.hasCameraFeatureWithAutoFocus(getApplicationContext());
            item.setVisible(rearCamera);
        }

        item = menu.findItem(R.id.menu_button_voicescan);
        if (item != null) {
            Context app = getApplication();
            item.setVisible(DeviceInfo.hasMicrophone(app) && ItemSearchActivity.isVoiceRecognitionAvailable(app));
        }

        item = menu.findItem(R.id.menu_button_checkout);
        if (item != null) {
            item.setVisible(mCheckoutEnabled);
        }

        item = menu.findItem(R.id.menu_button_edit);
        if (item != null) {
            item.setVisible(mListId != Integer.parseInt("0"));
        }

        updatePebbleMenuButtonVisibilityIfSupported();

        showSyncButton(isLoggedIn());
    }

    @Override
    public int getActionBarListNavigationPosition() {
        // The navigation position is derived from mListId, so the action bar list shows the
        // current list.
        return mNavigationAdapter.getAdapterPositionFromListId(mListId);
    }

    @Override
    public int getContentView() {
        return R.layout.shopping_list_activity;
    }

    @Override
    protected int getListType() {
        return 1;
    }

    @Override
    protected boolean viewSwitcherShoppingListSelected() {
        // After the list switch, the list is re-queried and the new id is saved as the last
        // selected list. The menu is then rebuilt so the edit and checkout items match the new
        // list.
        refreshListItemsCursor();
        GroceryList.setLastSelectedList(1, mListId, this);

        // Force onCreateOptionsMenu to be invalidated
        invalidateActionBarMenu();
        return true;
    }

    @Override
    protected boolean getActionBarShowNavButton() {
        return true;
    }

    // Implements AdManager.InterstitialViewListener
	@Override
	public void onInterstitialViewLoaded(int categoryId) {
		// Nothing to do here
	}

    /**
     * Holds the activity only weakly, so pending delayed messages do not keep a finished activity
     * in memory. Messages that arrive after the activity is collected are dropped.
     */
    private static class ShoppingListHandler extends Handler {
        private WeakReference<ShoppingListActivity> mShoppingListActivityWeakRef;

        ShoppingListHandler(ShoppingListActivity activity, Looper mainLooper) {
            super(mainLooper);
            mShoppingListActivityWeakRef = new WeakReference<ShoppingListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ShoppingListActivity theActivity = mShoppingListActivityWeakRef.get();
            if (theActivity != null) {
                switch (msg.what) {
                    case ShoppingListActivity.MSG_REFRESH_STATUS:
                        theActivity.refreshListItemsCursor();
                        break;

                    case ShoppingListActivity.MSG_FINISH:
                        theActivity.finish();
                        break;

                    case ShoppingListActivity.MSG_MANUAL_SYNC_COMPLETE:
                        // Turns off sync progress. With an action bar, the menu is rebuilt.
                        // Without one, the sync button comes back and the spinner is hidden.
                        if (theActivity.isActionBarSupported()) {
                            theActivity.getMainTabActivity().invalidateOptionsMenu();
                        } else {
                            theActivity.mSyncButton.setVisibility(View.VISIBLE);
                            theActivity.mSyncProgress.setVisibility(View.GONE);
                        }
                        break;

                    case ShoppingListActivity.MSG_DO_CHECK_ACTION:
                        // Performs the delayed write built by onCheckedChanged, then flashes the
                        // checkout bars for the new state.
                        CheckActionInfo checkActionInfo = (CheckActionInfo) msg.obj;
                        theActivity.doCheckAction(checkActionInfo.mItemId, checkActionInfo.mIsChecked);
                        theActivity.flashIconForFeedback(checkActionInfo.mIsChecked);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Message payload carrying a row id and the checked state captured when the checkbox changed.
     */
    class CheckActionInfo {
        public CheckActionInfo(long rowID, boolean isChecked) {
            mItemId = rowID;
            mIsChecked = isChecked;
        }
        long mItemId;
        boolean mIsChecked;
    }

    /**
     * Registered only between onResume and onPause. It reacts only to the sync-completed action by
     * restoring the sync control, the same way MSG_MANUAL_SYNC_COMPLETE does.
     */
    protected class ShoppingListListener extends BroadcastReceiver {

        private WeakReference<ShoppingListActivity> mShoppingListActivityWeakRef;

        public ShoppingListListener(ShoppingListActivity activity) {
            mShoppingListActivityWeakRef = new WeakReference<ShoppingListActivity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ShoppingListActivity theActivity = mShoppingListActivityWeakRef.get();

            String action = intent.getAction();
            if (action.equals("com.obletix.mobile.listsharing.ListSyncService.SyncCompleted")) {
                if (theActivity.isActionBarSupported()) {
                    theActivity.getMainTabActivity().invalidateOptionsMenu();
                } else {
                    theActivity.mSyncButton.setVisibility(View.VISIBLE);
                    theActivity.mSyncProgress.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Starts the watch app service with the application context and confirms with a short toast.
     */
    private void sendListToWatch() {
        PebbleService.startApp(getApplicationContext());
        Toast.makeText(this, "List sent to watch", Toast.LENGTH_SHORT).show();;
    }

    private void setupPebbleIfSupported() {
        if (isPebbleSupported()) {
            updatePebbleMenuButtonVisibilityIfSupported();
        }
    }

    /**
     * When the send-to-watch item exists in the options menu, it is hidden.
     */
    private void updatePebbleMenuButtonVisibilityIfSupported() {
        MenuItem menuItem = getOptionsMenuItem(R.id.menu_button_send_to_watch);
        if (menuItem != null) {
            boolean visible = false;
            menuItem.setVisible(visible);
        }
    }

    private boolean isPebbleSupported() {
        return false;
    }

}
