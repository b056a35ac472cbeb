/*
 * Shows a shopping list as a ListFragment backed by a provider cursor. From it the user can add
 * items, check them off, delete them to history, email or sync the list, and check out. Each
 * change writes through the content resolver and then calls refreshListItemsCursor, which swaps a
 * new cursor into ShoppingListAdapter. Broadcasts and RefreshHandler messages trigger the same
 * requery on the main thread. A checkout bar can appear as the list header, as the footer or as an
 * inline row, and scroll callbacks ask the adapter where it belongs and move it in CartListFrame.
 * Views and adapter are wired in onActivityCreated, the cursor and receiver are opened in onResume
 * and released in onPause, so the adapter must exist before the first resume.
 */
package com.obletix.GroceryIQ.listbuilding;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obletix.GroceryIQ.EmailListActivity;
import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryList;
import com.obletix.GroceryIQ.ItemSearchActivity;
import com.obletix.GroceryIQ.MainTabActivity;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.app.ActionBarUtils;
import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.GroceryIQ.core.ListOfferItemRecord;
import com.obletix.GroceryIQ.core.OfferItemRecord;
import com.obletix.GroceryIQ.couponing.OfferDetailsActivity;
import com.obletix.GroceryIQ.itemdetails.ItemDetailActivity;
import com.obletix.GroceryIQ.listbuilding.ShoppingListAdapter.CartItemRecord;
import com.obletix.mobile.couponing.OffersProviderOperations;
import com.obletix.mobile.couponing.OffersProviderTableDefs;
import com.obletix.mobile.listsharing.AutoSync;
import com.obletix.mobile.listsharing.ListSyncService;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataProvider;
import com.obletix.mobile.userdata.UserDataTableDefs.AisleNamesTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemsTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.ListOffersTableDef;

import java.lang.ref.WeakReference;

/**
 * Implements the click, check-change, checkout-bar, scroll and recycler callbacks itself, so the
 * list view, the adapter and every checkout bar report back to this one object.
 */
public class ShoppingListFragment extends ListFragment
    implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, CheckoutBar.Manager, AbsListView.OnScrollListener,
                AbsListView.RecyclerListener {

    /**
     * Fragment-manager tag under which the checkout confirmation dialog is shown.
     */
    private static final String CHECKOUT_DIALOG_TAG = "CheckoutDialog";

    /**
     * Broadcast action registered in onResume beside the couponing and list-sync actions;
     * receiving any of them makes the visible list requery.
     */
    public static final String ACTION_REFRESH_CART_LIST = "com.obletix.GroceryIQ.GroceryIQCartList.REFRESH";
    public static final String ARG_LIST_ID_KEY = "arg.list.id";


    /**
     * Message codes handled by RefreshHandler: MSG_REFRESH_STATUS requeries the list and
     * MSG_MANUAL_SYNC_COMPLETE restores the sync button.
     */
    public static final int MSG_REFRESH_STATUS = 100;
    public static final int MSG_FINISH = 101;
    public static final int MSG_MANUAL_SYNC_COMPLETE = 102;

    /**
     * Columns requested by every list query; they name fields of the list-items, aisle-names and
     * list-offers tables, so the URI queried with them must expose all three.
     */
    private static final String[] PROJECTION = new String[] {
        "_id",
        ListItemsTableDef.QUALIFIED_BRAND,
        ListItemsTableDef.QUALIFIED_LINE,
        ListItemsTableDef.QUALIFIED_NAME,
        ListItemsTableDef.QUALIFIED_CHECKED,
        AisleNamesTableDef.QUALIFIED_NAME,
        ListItemsTableDef.QUALIFIED_DESCRIPTION,
        ListItemsTableDef.QUALIFIED_ATTRVALUES,
        ListItemsTableDef.QUALIFIED_USINGWEIGHT,
        ListItemsTableDef.QUALIFIED_QUANTITY,
        ListItemsTableDef.QUALIFIED_WEIGHT,
        ListItemsTableDef.QUALIFIED_PRICEPERQTY,
        ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT,
        ListItemsTableDef.QUALIFIED_USERCOUPON,
        ListOffersTableDef.QUALIFIED_OFFERID,
        ListOffersTableDef.QUALIFIED_TYPE,
        ListOffersTableDef.QUALIFIED_CPN_STATE,
        ListOffersTableDef.QUALIFIED_SC_STATE,
        ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
        ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE,
        ListItemsTableDef.QUALIFIED_CATEGORYID,
        ListItemsTableDef.QUALIFIED_OFFERSAVAILABLE };


    /**
     * Request code for the item search started by addItemToList and matched in onActivityResult.
     */
    private static final int REQUEST_ITEM_SEARCH = 103;

    /**
     * Context menu id for delete item.
     */
    private static final int CONTEXT_DELETE_ID = Menu.FIRST;

    private CartListView mListView;
    private CartListFrame mListViewFrame;
    private ShoppingListAdapter mAdapter;

    private ImageButton mButtonCart;
    private ImageButton mEmailButton;
    private ImageButton mSyncButton;
    private View mSyncContainer;
    private ProgressBar mSyncProgress;
    private TextView mListTitle;

    /**
     * Cursor currently handed to the adapter; each refresh closes the previous one before querying
     * a new one.
     */
    private Cursor mCursor;
    private RefreshHandler mRefreshHandler;
    private CartlistBroadcastReceiver mBroadcastReceiver;

    /**
     * Row id to scroll to on resume, read from the application's slot 0; -1 means there is none.
     */
    private long mLastSelected = -1;
    /**
     * Id that filters queries on the list-items store id column and keys the item-count cache; it
     * stays 0 unless arguments were supplied.
     */
    private long mListId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The id comes from GroceryList's last selected list rather than from the arguments
        // bundle; without arguments it keeps its default of 0.
        if (getArguments()!= null){
            mListId = GroceryList.getLastSelectedList(getActivity().getApplicationContext(), 1);
        }

        // Bound to the main looper so that messages posted from any thread run the requery and
        // view updates on the UI thread.
        mRefreshHandler = new RefreshHandler(this, Looper.getMainLooper());
        mBroadcastReceiver = new CartlistBroadcastReceiver();

        ListSyncService.setContext(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the toolbar buttons are looked up here; the list view and its frame are fetched in
        // onActivityCreated.
        View shoppingListView = inflater.inflate(R.layout.shopping_list_activity, container, false);

        mButtonCart  = (ImageButton) shoppingListView.findViewById(R.id.list_add_button);
        mEmailButton = (ImageButton) shoppingListView.findViewById(R.id.list_email_button);
        mSyncContainer = shoppingListView.findViewById(R.id.list_sync_container);
        mSyncButton  = (ImageButton) shoppingListView.findViewById(R.id.list_sync_button);
        mSyncProgress = (ProgressBar) shoppingListView.findViewById(R.id.list_sync_progress);

        mButtonCart.setOnClickListener(this);
        mEmailButton.setOnClickListener(this);
        mSyncButton.setOnClickListener(this);

        return shoppingListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The layout must supply a CartListView whose parent is a CartListFrame, or these casts
        // throw.
        mListView = (CartListView) getListView();
        mListView.setCheckoutBarManager(this);

        mListViewFrame = (CartListFrame) mListView.getParent();

        // The adapter starts without a cursor; onResume supplies the first one through
        // refreshListItemsCursor.
        mAdapter = new ShoppingListAdapter(getActivity(), null, mListView, mListViewFrame);
        mAdapter.setOnCheckChangeListener(this);

        mListViewFrame.setAdapter(mAdapter);
        setListAdapter(mAdapter);

        mListView.setOnScrollListener(this);
        mListView.setRecyclerListener(this);
        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mListView.setDivider(null);
        // Long presses on rows build the delete menu in onCreateContextMenu.
        registerForContextMenu(mListView);

        // Three checkout bars route to this fragment: the frame's header and footer and the
        // adapter's inline bar. onClick and the Manager callbacks therefore handle whichever one
        // is active.
        mListViewFrame.getCheckoutBar(true).setOnClickListener(this); // Header
        mListViewFrame.getCheckoutBar(false).setOnClickListener(this); // Footer
        mAdapter.mCheckoutBar.setCheckoutBarManager(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requeries on every resume, because onPause closed the previous cursor.
        refreshListItemsCursor();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REFRESH_CART_LIST);
        filter.addAction("com.obletix.mobile.couponing.CouponingService.featured_programs_complete");
        filter.addAction("com.obletix.mobile.listsharing.ListSyncService.SyncChangesReceived");

        // onPause sets the receiver to null after unregistering it, so a fresh one is created each
        // time the fragment resumes.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new CartlistBroadcastReceiver();
        }
        getActivity().registerReceiver(mBroadcastReceiver, filter);

        // Bring us to the previously selected ID from the item detail activity if one exists
        mLastSelected = ((GroceryIQApp)(getActivity().getApplication())).getCurrentRowId(0);
        // The saved id is cleared only when its row is found, so an id that is not in the current
        // list is kept for a later resume.
        if (mLastSelected >= 0) {
            if (scrollToSelection(mLastSelected)) {
                ((GroceryIQApp)(getActivity().getApplication())).setCurrentRowId(0, -1L);
            }
        }

        // The sync container is shown only when the key store holds a user id.
        showSyncButton(isLoggedIn());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters while paused so broadcasts do not requery a list that is not visible.
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        // Releases the cursor while paused; onResume queries a new one.
        if (mCursor != null) {
            mCursor.close();
        }
    }

    @Override
    public void onDestroy() {
        // Detaches every listener and manager that points back here, so the list view and checkout
        // bars keep no reference to the destroyed fragment.
        if (mListView != null) {
            mListView.setOnScrollListener(null);
            mListView.setOnCreateContextMenuListener(null);
            mListView.setRecyclerListener(null);
            mListView.clearCheckoutBarManager();
            mListView = null;
        }

        // Normally already null because onPause ran first; this covers a receiver that is still
        // registered.
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        mAdapter.mCheckoutBar.clearCheckoutBarManager();
        mListViewFrame = null;
        mButtonCart = null;
        mEmailButton = null;
        mAdapter = null;
        mCursor = null;
        mRefreshHandler = null;
        mListTitle = null;

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful item search is handled here; every other result goes to the
        // superclass.
        if (requestCode == REQUEST_ITEM_SEARCH && resultCode == Activity.RESULT_OK) {
            // Add item id to the list (we need to pull the ID out of the intent and do the add here)
            ItemRecord record = (ItemRecord) data.getParcelableExtra("extra.item.record.chosen");
            // The chosen record adds itself to list mListId through the list-items URI.
            record.addToItemList(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, mListId,
                    getActivity(), (GroceryIQApp)getActivity().getApplication());
            // clear this stores cached item count
            GroceryList.ItemCountCache.remove(mListId, 1);
            // Offer records also log a coupon-clip event carrying the offer id and the search term
            // that found it.
            if (record instanceof OfferItemRecord) {
                OfferItemRecord offerRecord = (OfferItemRecord) record;
                String searchTerm = data.getStringExtra("extra.search.term");
                // ***************************
                // Add event tracking
                // ***************************
                UserActionTracking uat = UserActionTracking.getInstance(getActivity());
                uat.trackEvent("CouponItemSearchClippedCoupon", offerRecord.getOfferId(), searchTerm);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Item type 0 opens item details, type -4 opens offer details, and type -1 opens featured
     * offers only when mCouponable is set; any other type ignores the click.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// Do whatever is appropriate depending on the type of item that was clicked
    	CartItemRecord viewItemRecord = (CartItemRecord) mAdapter.getItem(position);
    	
    	// Show the item details
    	if (viewItemRecord.mItemType == 0) {
    		showItemDetails(viewItemRecord);
    	} 
    	// Show the featured offers
    	else if (viewItemRecord.mItemType == -1 &&
    			 viewItemRecord.mCouponable == true) {
    		showFeaturedOffers(viewItemRecord);
    	} 
    	// Show the offer details
    	else if (viewItemRecord.mItemType == -4) {
    		showOfferDetails(viewItemRecord);
    	}
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only rows drawn as CartCategoryItemLayout get a Delete entry, titled with the item name;
        // other rows add nothing to the menu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info.targetView instanceof CartCategoryItemLayout) {
            CartCategoryItemLayout item = (CartCategoryItemLayout) info.targetView;
            menu.setHeaderTitle(item.getItemName());
            menu.add(Menu.NONE, CONTEXT_DELETE_ID, Menu.NONE, R.string.delete_text);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case CONTEXT_DELETE_ID:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                // View type 4 is treated as a plain item and every other type as a coupon. This
                // choice picks the record class in moveToHistory and decides whether the history
                // toast appears.
                boolean isCoupon = (mAdapter.getItemViewType(info.position) != 4);
                moveToHistory((CartItemRecord) mAdapter.getItem(info.position), isCoupon);

                // ***************************
                // Add event tracking
                // ***************************
                UserActionTracking uat = UserActionTracking.getInstance(getActivity());
                uat.trackEvent("ListItemDeletedWithLongPress");
            	
                if (!isCoupon) {
                	Toast.makeText(getActivity(), R.string.message_history, Toast.LENGTH_SHORT).show();
                }

                // Requeries so the removed row leaves the list.
                refreshListItemsCursor();
                break;

            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * A non-empty action is passed on to the search activity, while null or empty starts it with
     * no action; the chosen item comes back in onActivityResult.
     */
    public void addItemToList(String action) {
        Intent displayProductListIntent = new Intent(getActivity(), ItemSearchActivity.class);
        displayProductListIntent.setData(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
        if (!TextUtils.isEmpty(action)) {
            displayProductListIntent.setAction(action);
        }
        startActivityForResult(displayProductListIntent,
                REQUEST_ITEM_SEARCH);
    }

    /**
     * The detail screen receives the row id under _id together with the list-items URI.
     */
    public void showItemDetails(CartItemRecord viewItemRecord) {
		Intent cartItemIntent = new Intent(getActivity(), ItemDetailActivity.class);
		cartItemIntent.putExtra("_id", viewItemRecord.mItemRowId);		
		cartItemIntent.setData(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
		startActivity(cartItemIntent);
    }
    
    public void showOfferDetails(CartItemRecord viewItemRecord) {
        // Send the offer ID to the offer details activity to display the selected offer
        Intent offerDetailsIntent =
        	new Intent(getActivity(), OfferDetailsActivity.class);
        // The offer id is sent as a string under the CouponId extra.
        offerDetailsIntent.putExtra("CouponId", String.valueOf(viewItemRecord.mOfferId));
       	startActivity(offerDetailsIntent);
    }

    /**
     * Looks up featured programs whose category id matches the row's category, records a tracking
     * event, and then opens the coupons tab filtered by the row's name and featured offer ids.
     */
    public void showFeaturedOffers(CartItemRecord viewItemRecord) {
        
        // Look for a featured program for this category
        String[] FEATURED_PROJECTION = { OffersProviderTableDefs.FeaturedProgramsTableDef.QUALIFIED_ROWID };
        String FEATURED_SELECTION = OffersProviderTableDefs.FeaturedProgramsTableDef.QUALIFIED_CATEGORYID + " = ?";
        String[] selectionArgs = new String[]{ Integer.toString(viewItemRecord.mCategoryId)};
    	Cursor featuredCursor = getActivity().getContentResolver().query(OffersProviderOperations.OpFeaturedPrograms.CONTENT_URI, FEATURED_PROJECTION, FEATURED_SELECTION, selectionArgs, null);
        
    	// Use first program found for tracking
        if (featuredCursor.moveToFirst()) {
            String programId = featuredCursor.getString(0);
            UserActionTracking tracking = UserActionTracking.getInstance(getActivity());
            tracking.trackEvent("FeaturedProgramLogoSelected", programId, viewItemRecord.mName);
        }
        // The cursor is closed before the new activity starts, so it is released on both branches.
        featuredCursor.close();
                
        Intent navigateCouponsIntent = new Intent(getActivity(), MainTabActivity.class)
        	.putExtra("start_tab", MainTabActivity.TabIdentifier.TAB_COUPONS.name())
        	.putExtra("com.obletix.GroceryIQ.CATEGORY_NAME", viewItemRecord.mName)
        	.putExtra("INTENT_EXTRA_SPONSORED_OFFERS", viewItemRecord.mFeaturedOfferIds);
        
        startActivity(navigateCouponsIntent);
    }
    
    
    public void emailList() {
        Intent displayEmailListIntent = new Intent(getActivity(), EmailListActivity.class);
        displayEmailListIntent.putExtra("intent.extra.list.id", mListId);
        startActivity(displayEmailListIntent);
    }

    /**
     * Builds an optional store-id filter, closes the old cursor, queries the list-items URI with
     * PROJECTION and hands the result to the adapter. Every write in this fragment ends by calling
     * it.
     */
    protected void refreshListItemsCursor() {
    	String whereClause = null;
    	String[] whereArgs = null;
    	
    	// List ID of 0 is used to display the all items list
    	if (mListId != Long.valueOf("0")) {
    		whereClause = ListItemsTableDef.QUALIFIED_STOREID + " = ?";
    		whereArgs = new String[]{Long.toString(mListId)};
    	}
    	
    	if (mCursor != null) {
    		mCursor.close();
    	}
    	
        mCursor = getActivity().getContentResolver().query(
            UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, PROJECTION, whereClause, whereArgs, null);
        // Passes the new cursor to the adapter, which rebinds the list from it.
        mAdapter.changeCursor(mCursor);
    }

    /**
     * Posts the requery to the handler instead of running it directly, so callers on any thread
     * get it on the main looper; after onDestroy the handler is null and the call does nothing.
     */
    public void refresh() {
        if (mRefreshHandler != null) {
            mRefreshHandler.sendEmptyMessage(MSG_REFRESH_STATUS);
        }
    }

    /**
     * Scans adapter positions in order and compares each item id with the row id. For example, row
     * id 42 found at position 5 leads to setSelection(5) and a return of true; no match, or an
     * empty adapter, returns false.
     */
    public boolean scrollToSelection(long newSelectionID) {
        boolean rc = false;
        for (int count = 0; count < mAdapter.getCount(); count++) {
            long nID = mAdapter.getItemId(count);
            if (nID == newSelectionID) {
                setSelection(count);
                rc = true;
                break;
            }

        }
        return rc;
    }

    /**
     * The inline sync container is shown or hidden only when there is no action bar support;
     * otherwise it is left as it is.
     */
    private void showSyncButton(boolean visible) {
        if (!ActionBarUtils.isActionBarSupported()) {
            if (visible) {
                mSyncContainer.setVisibility(View.VISIBLE);
            } else {
                mSyncContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Logged in means the key store holds a non-null user id.
     */
    private boolean isLoggedIn() {
        return (GroceryIQApp.getKeyStore().getUserId() != null ? true : false);
    }
    
	/*
	 * Handler, broadcast receiver, and adapter callback
	 */
    private static class RefreshHandler extends Handler {
        /**
         * Holds the fragment weakly so that a queued message does not keep a destroyed fragment
         * reachable.
         */
        private WeakReference<ShoppingListFragment> mShoppingListFragmentWeakRef;

        RefreshHandler(ShoppingListFragment shoppingListFragment, Looper looper) {
            super(looper);
            mShoppingListFragmentWeakRef = new WeakReference<ShoppingListFragment>(shoppingListFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ShoppingListFragment shoppingListFragment = mShoppingListFragmentWeakRef.get();

            // Once the fragment has been collected, queued messages are dropped.
            if (shoppingListFragment != null) {
                switch (msg.what) {
	                case MSG_REFRESH_STATUS:
	                    // refresh dataset
	                    shoppingListFragment.refreshListItemsCursor();
	                    break;
	
	                case MSG_MANUAL_SYNC_COMPLETE:
	                    // Reverses what syncList did: the sync button comes back and the progress
	                    // bar hides.
	                    if (!ActionBarUtils.isActionBarSupported()) {
	                        shoppingListFragment.mSyncButton.setVisibility(View.VISIBLE);
	                        shoppingListFragment.mSyncProgress.setVisibility(View.GONE);
	                    }
	                    break;

                } // switch
            } // if fragment is not null
        }
    }

    /**
     * Any registered action requeries through the handler; the list-sync action also ends the
     * manual sync indicator.
     */
    public class CartlistBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
            if ("com.obletix.mobile.listsharing.ListSyncService.SyncChangesReceived".equals(intent.getAction())
                    && mRefreshHandler != null) {
                mRefreshHandler.sendEmptyMessage(MSG_MANUAL_SYNC_COMPLETE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        UserActionTracking tracking = UserActionTracking.getInstance(getActivity());

        switch (id) {

            case R.id.list_add_button: {
                addItemToList(null);
                break;
            }

            case R.id.list_sync_button: {
                syncList();
                break;
            }

            case R.id.list_email_button: {
                emailList();
                break;
            }

            // Any other id is treated as a checkout bar, and the view is compared by reference
            // with the header, footer and inline bars.
            default: {
                //Get boolean telling which checkout bar was clicked
                if (view == mListViewFrame.getCheckoutBar(true)) {  //True = HEADER
                    // Number of rows spanned by the visible window, from first to last visible
                    // position.
                    int windowSz = mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition();

                    // ***************************
                    // Add event tracking
                    // ***************************
                    tracking.trackEvent("CartBarTapped");
                    // Selects the row that is windowSz rows above the bar's index, so the bar
                    // appears near the bottom of the window. For example, with positions 10 to 17
                    // visible, windowSz is 7, and a bar at index 30 selects position 23.
                    mListView.setSelection(mAdapter.mCheckoutBarItemIndex - windowSz);
                } else if (view == mListViewFrame.getCheckoutBar(false) || view == mAdapter.mCheckoutBar) {  //False = FOOTER
                    // ***************************
                    // Add event tracking
                    // ***************************
                    tracking.trackEvent("CartBarTapped");
                    // Selects the bar's own index, which puts the inline bar at the top of the
                    // list.
                    mListView.setSelection(mAdapter.mCheckoutBarItemIndex);
                }
            }
        } // switch(id)
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The check box's parent must be a CartCategoryItemLayout carrying the row id and the last
        // known check state.
        CartCategoryItemLayout itemLayout = (CartCategoryItemLayout) buttonView.getParent();
        // Acts only when the reported state differs from the stored one, so a callback that
        // repeats the recorded state writes nothing and tracks nothing.
        if (itemLayout.mChecked != isChecked) {
            itemLayout.mChecked = isChecked;
            doCheckAction(itemLayout.mRowId, itemLayout.mChecked);
            flashIconForFeedback(isChecked);
        }
    }

    public void doCheckAction(long rowID, boolean isChecked) {
        // The row id is appended to the list-items URI, for example row 42 becomes that URI
        // followed by /42, and the checked column is written as 1 or 0.
        Uri cartItemUri = ContentUris.withAppendedId(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, rowID);
        ContentValues values = new ContentValues();
        values.put(ListItemsTableDef.QUALIFIED_CHECKED, isChecked ? 1 : 0);
        getActivity().getContentResolver().update(cartItemUri, values, null, null);

        // ***************************
        // Add event tracking
        // ***************************
        UserActionTracking tracking = UserActionTracking.getInstance(getActivity());
        String action = (isChecked) ? "ListItemCheckedOff" : "ListItemUnchecked";
        tracking.trackEvent(action);

        // Requeries so the adapter rebinds from the stored check state.
        refreshListItemsCursor();
    }

    /**
     * Checking flashes the cart view and unchecking flashes the list view on each of the three
     * bars; doFlashBar skips any bar that is null.
     */
    protected void flashIconForFeedback(boolean isChecked) {
        doFlashBar(mListViewFrame.getCheckoutBar(true), isChecked);      //Header
        doFlashBar(mListViewFrame.getCheckoutBar(false), isChecked);     //Footer
        doFlashBar(mAdapter.mCheckoutBar, isChecked);                    //Floater
    }

    private static void doFlashBar(CheckoutBar bar, boolean isChecked) {
        if (bar != null) {
            if (isChecked) {
                bar.flashCartView();
            } else {
                bar.flashListView();
            }
        }
    }

    @Override
    public void manageCheckoutBar() {
        // placeCheckoutBar returns -1, 0 or 1, which selects header, inline or footer placement in
        // the frame; any other value leaves the frame unchanged.
        switch (mAdapter.placeCheckoutBar()) {
            case -1: {
                mListViewFrame.setCheckoutBarAsHeader();
                break;
            }
            case 0: {
                mListViewFrame.setCheckoutBarNormal();
                break;
            }
            case 1: {
                mListViewFrame.setCheckoutBarAsFooter();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void manageCheckoutBarInTransition() {
        // Uses the same mapping as manageCheckoutBar, but takes the adapter's in-transition
        // placement.
        switch (mAdapter.placeCheckoutBarInTransition()) {
            case -1: {
                mListViewFrame.setCheckoutBarAsHeader();
                break;
            }
            case 0: {
                mListViewFrame.setCheckoutBarNormal();
                break;
            }
            case 1: {
                mListViewFrame.setCheckoutBarAsFooter();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * CheckoutBar.Manager requires these callbacks; here enabling and disabling checkout change
     * nothing.
     */
    @Override
    public void enableCheckout() {
        // empty implementation
    }

    @Override
    public void disableCheckout() {
        // empty implementation
    }

    @Override
    public void onCheckoutButtonClicked() {
        // Setting the target fragment lets the dialog, which the fragment manager may recreate,
        // call doCheckout on this instance.
        CheckoutDialogFragment checkoutDialog = new CheckoutDialogFragment();
        checkoutDialog.setTargetFragment(this, 0);
        checkoutDialog.show(getFragmentManager(), CHECKOUT_DIALOG_TAG);
    }

    @Override
    public void clearCheckoutBarAnimations() {
        // Clears animations on the inline bar and on the frame's bars together, so no bar is left
        // running an animation.
        mAdapter.mCheckoutBar.clearBarAnimations();
        mListViewFrame.clearCheckoutBarAnimations();
    }

    /**
     * Runs after the user confirms in CheckoutDialogFragment, moving every checked record to
     * history and then requerying once.
     */
    private void doCheckout() {
        // ***************************
        // Checkout Items.
        // ***************************
        UserDataProvider.disableItemCacheUpdate();
        // Iterates the adapter's in-memory records from its last bind. Each checked record with
        // type 0 moves as a plain item, and any other type moves as a coupon; the moves happen
        // between the disable and enable calls on UserDataProvider.
        for (CartItemRecord record : mAdapter.mItemList) {
            if (record.mChecked) {
                moveToHistory(record, (record.mItemType != 0));
            }
        }
        UserDataProvider.enableItemCacheUpdate(((GroceryIQApp)getActivity().getApplication()));

        UserActionTracking tracking = UserActionTracking.getInstance(getActivity());
        tracking.trackEvent("ListCheckedOut");

        Toast.makeText(getActivity(), R.string.message_checkout, Toast.LENGTH_SHORT).show();

        refreshListItemsCursor();
    }

    private void moveToHistory(final CartItemRecord record, final boolean isCoupon) {
        // A coupon row is wrapped as a ListOfferItemRecord, which also takes the activity, while a
        // plain row becomes an ItemRecord; both are keyed by the row id and then move themselves
        // to history.
        ItemRecord item = isCoupon ? new ListOfferItemRecord(record.mItemRowId, getActivity())
                                   : new ItemRecord(record.mItemRowId);
        item.moveToHistory(getActivity());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Each scroll callback re-evaluates where the checkout bar belongs.
        manageCheckoutBar();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // empty implementation
    }

    @Override
    public void onMovedToScrapHeap(View recycledView) {
        // Lets the adapter notice when the view holding its inline checkout bar is recycled.
        mAdapter.checkForCheckoutBarRecycle(recycledView);
    }

    /**
     * Starts a manual sync. Without action bar support, the sync button is swapped for a progress
     * bar until a SyncChangesReceived broadcast posts MSG_MANUAL_SYNC_COMPLETE.
     */
    public void syncList() {
        UserActionTracking tracking = UserActionTracking.getInstance(getActivity());

        if (!ActionBarUtils.isActionBarSupported()) {
            mSyncButton.setVisibility(View.GONE);
            mSyncProgress.setVisibility(View.VISIBLE);
        }

        AutoSync.syncNow();

        String userID = new String(GroceryIQApp.getKeyStore().getUserId());
        tracking.trackEvent("ListSharingManualSyncSelected", userID);
    }

    /**
     * Static so the fragment manager can recreate it on its own; it reaches the list fragment only
     * through getTargetFragment.
     */
    public static class CheckoutDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.message_checkout_confirm)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                ((ShoppingListFragment) getTargetFragment()).doCheckout();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                UserActionTracking tracking =
                                        UserActionTracking.getInstance(getActivity());
                                // A declined checkout is tracked as ListCheckedOut with the value
                                // canceled, which sets it apart from the event doCheckout sends.
                                tracking.trackEvent("ListCheckedOut", "canceled");
                            }
                        })
                        .create();
        }
    }

}
