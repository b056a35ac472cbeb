/*
 * Shows the favorites list through AncillaryListActivity, which supplies the cursor, adapter,
 * search and checked-item handling that this class fills in through overrides. New favorites come
 * from ItemSearchActivity, started for a result and saved to the favorites URI in
 * onActivityResult. Checked favorites are added to shopping lists by addSelectedToList in one
 * database transaction. A BroadcastReceiver, registered in onResume and unregistered in onPause,
 * restores the sync controls when a sync-completed broadcast arrives. Buttons, options menu items
 * and the search key lead into the same few methods.
 */
package com.obletix.GroceryIQ.listbuilding;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryList;
import com.obletix.GroceryIQ.ItemSearchActivity;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.analytics.AnalyticsManager;
import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.GroceryIQ.core.OfferMatcher;
import com.obletix.GroceryIQ.core.Query;
import com.obletix.GroceryIQ.utils.DeviceInfo;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.ItemCache;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataProvider;
import com.obletix.mobile.userdata.UserDataTableDefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FavoritesListActivity extends AncillaryListActivity implements
        View.OnClickListener, DialogInterface.OnClickListener {

    private static final String TAG = "FavoritesListActivity";

    private static final int DIALOG_LISTS_SELECTION = 101;
    /**
     * Id of the message dialog shown when any checked item could not be added.
     */
    private static final int DIALOG_LIST_DUPES = 100;

    private static final String[] LISTS_PROJECTION = new String[] {
        "_id", // 0
        UserDataTableDefs.StoresTableDef.QUALIFIED_NAME, // 1
    };

    /**
     * Request code that onActivityResult matches to recognise the ItemSearchActivity result.
     */
    private static final int REQUEST_ITEM_SEARCH = 200;

    private FavoritesListListener mFavoritesListListener;
    /**
     * Tracks registration, so onResume never registers the receiver twice and onPause unregisters
     * only a registered receiver; unregistering one that is not registered throws.
     */
    private boolean mFavoritesListListenerRegistered;

    /**********************************************************************************
     *
     * Overrides
     *
     *********************************************************************************/

    @Override
    protected String getTag() {

        return TAG;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mAddItemButton and mSyncButton are inherited and set up by super.onCreate; the sync
        // button can be null, hence the check.
        mAddItemButton.setOnClickListener(this);
        if (mSyncButton != null) {
            mSyncButton.setOnClickListener(this);
        }
        // Reads the last selected list for list type 2, the same value getListType returns and
        // ItemCountCache is keyed with here.
        mListId = GroceryList.getLastSelectedList(this, 2);

        // Created once and reused across each onResume/onPause pair.
        mFavoritesListListener = new FavoritesListListener(this);
        mFavoritesListListenerRegistered = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Tracking
        final AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        // Records a visit event each time the screen resumes.
        analyticsManager.recordEvent("list.Visit.fav");

        if (!mFavoritesListListenerRegistered) {
            // Registered only while the screen is resumed, so sync completions that happen while
            // it is in the background do not touch its views.
            registerReceiver(mFavoritesListListener,
                    new IntentFilter("com.obletix.mobile.listsharing.ListSyncService.SyncCompleted"));
            mFavoritesListListenerRegistered = true;
        }

        // Sync button visibility
        showSyncButton(isLoggedIn());
    }

    @Override
    protected GIQAncillaryAdapter createAdapterInstance() {
        // The adapter starts with no cursor; rows appear once a cursor is set on it.
        return new GIQFavoritesAdapter(this, R.layout.ancillary_list_item, null);
    }

    @Override
    protected Uri getCursorInstanceUri() {
        return UserDataOperations.OpFavoritesListItemSearch.CONTENT_URI;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        AlertDialog dialog;

        dialog = null;
        switch (id) {
            case DIALOG_LIST_DUPES:
                // A single OK button with a null listener, so pressing it only closes the dialog.
                dialog = new android.app.AlertDialog.Builder(this)
                        .setMessage(R.string.message_shopping_list_duplicate)
                        .setPositiveButton(R.string.ok, null)
                        .create();
                break;
            default:
                break;
        }

        return dialog;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_ITEM_SEARCH && resultCode == Activity.RESULT_OK) {
            // The result intent carries the chosen item as a parcelable ItemRecord under this key.
            final ItemRecord record = (ItemRecord) data.getParcelableExtra("extra.item.record.chosen");

            record.addToItemList(
                    UserDataOperations.OpFavoritesListItemSearch.CONTENT_URI,
                    mListId,
                    this,
                    (GroceryIQApp)getApplication());

            // Drops the cached item count for this favorites list, type 2, so the next count
            // includes the new item.
            GroceryList.ItemCountCache.remove(mListId, 2);
        } else {
            // Other request codes and cancelled searches go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**********************************************************************************
     *
     * Event Handlers
     *
     *********************************************************************************/

    @Override
    public void onClick(final View v) {
        // Ids not handled here go to the superclass, so its own views keep working.
        switch (v.getId()) {
            case R.id.list_add_button:
                addItemToList(null);
                break;
            case R.id.list_sync_button:
                syncList();
                break;
            case R.id.add_selected_to_list_button:
                addSelectedToList();
                break;
            default:
                super.onClick(v);
        }
    }

    /**********************************************************************************
     *
     * Public Methods
     *
     *********************************************************************************/

    public void addItemToList(final String action) {
        // Opens item search aimed at the favorites URI with coupons excluded. A non-empty action,
        // such as the scan or voice strings the menu handler passes, is set on the intent for
        // ItemSearchActivity to read.
        final Intent displayProductListIntent = new Intent(this, ItemSearchActivity.class);

        displayProductListIntent.setData(UserDataOperations.OpFavoritesListItemSearch.CONTENT_URI);
        displayProductListIntent.putExtra("extra.include.coupons", false);
        displayProductListIntent.putExtra("extra.list.destination", "FAVORITES");
        if (!TextUtils.isEmpty(action)) {
            displayProductListIntent.setAction(action);
        }
        startActivityForResult(displayProductListIntent, REQUEST_ITEM_SEARCH);
    }

    /**
     * Walks every row of mCursor and adds each checked one to the list named by that row's
     * store-id column. All of this runs inside one transaction on the provider's database while
     * item-cache updates are paused. Afterwards it re-enables the cache, runs offer matching on
     * the new item ids, restores the cursor position and reports the result.
     */
    protected void addSelectedToList() {

        // Need to remember where we are to restore position
        final int currentPos = mCursor.getPosition();
        // getColumnIndexOrThrow throws if the cursor lacks the checked column, before the cache is
        // paused or the transaction begins.
        final int checkedColumnIdx = mCursor
                .getColumnIndexOrThrow(UserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED);

        boolean success = true;
        int count = 0;
        final ArrayList<Long> addedItemIds = new ArrayList<Long>();
        UserDataProvider.disableItemCacheUpdate();
        final SQLiteDatabase userDb = UserDataProvider
                .getDBInstance();
        // All inserts share this transaction, which is marked successful whatever the results, so
        // items that were added stay added even when another one fails.
        userDb.beginTransaction();
        final int listIdColIndex = mCursor
                .getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID);
        for (boolean hasMore = mCursor.moveToFirst(); hasMore; hasMore = mCursor.moveToNext()) {
            if (mCursor.getInt(checkedColumnIdx) == 1) {
                count++;
                final long listId = mCursor.getLong(listIdColIndex);
                // addCurrentItemToList is inherited and returns the new item id, or -1 when the
                // item was not added.
                final long itemId = addCurrentItemToList(
                        UserDataOperations.OpCurrentListItemSearch.CONTENT_URI,
                        listId);
                // A single -1 makes success false for the whole run. For example, 3 checked rows
                // with one failure give a count of 3, two ids in addedItemIds, and the duplicate
                // dialog instead of a toast.
                success &= itemId != -1;
                if(itemId != -1) {
                    addedItemIds.add(itemId);
                    // Invalidates the cached item count, under list type 1, for each list that
                    // received an item.
                    GroceryList.ItemCountCache.remove(listId, 1);
                }
            }
        }
        userDb.setTransactionSuccessful();
        userDb.endTransaction();

        // Cache updates resume only after the transaction ends; only ids that were actually added
        // reach OfferMatcher.
        UserDataProvider.enableItemCacheUpdate((GroceryIQApp) getApplication());
        // trigger offers processing for added items
        OfferMatcher.onListItemsModified(addedItemIds, this);

        // Restore the cursor position
        mCursor.moveToPosition(currentPos);

        if (success) {
            // A count of 2 or more takes the plural message; 0 or 1 takes the singular one.
            if (count > 1) {
                Toast.makeText(this, R.string.message_shopping_list_plural,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.message_shopping_list_singular,
                        Toast.LENGTH_SHORT).show();
            }
            // Tracking
            final UserActionTracking userTracking = UserActionTracking
                    .getInstance(getApplicationContext());
            // Sends the number of items added, as a string.
            userTracking.trackEvent("BulkAddToListFromFav", Integer.toString(count));

        } else {
            showDialog(DIALOG_LIST_DUPES);
        }

        // Unchecks every row whether or not the adds succeeded.
        clearCheckedItems();
    }

    @Override
    public boolean onSearchRequested() {
        // Pass the favorites URI along with the search data
        final Bundle searchData = new Bundle();

        // A search started from the search key carries the favorites URI in its app data, so the
        // search targets favorites.
        searchData.putParcelable("TARGET_URI",
                UserDataOperations.OpFavoritesListItemSearch.CONTENT_URI);
        startSearch(null, false, searchData, false);
        return true;
    }

    @Override
    public void onPause() {

        UserActionTracking tracking = UserActionTracking.getInstance(this);
        // Record how long the list was visible
        tracking.trackEvent("ShowedView", tracking.getSessionId(), "Favorites", null, mStartTime, Long.valueOf(System.currentTimeMillis()));

        // Unregisters before super.onPause, pairing with the registration in onResume.
        if (mFavoritesListListenerRegistered) {
            unregisterReceiver(mFavoritesListListener);
            mFavoritesListListenerRegistered = false;
        }

        super.onPause();


    }

    /**********************************************************************************
     *
     * Protected Methods
     *
     *********************************************************************************/

    @Override
    protected ItemRecord createItemRecord(final long id) {
        return new ItemRecord(id, 3);
    }

    @Override
    protected Query getSearchQuery(final String searchTerm) {
        // Searching within favorites uses FavoritesQuery, which supplies the favorite column as
        // its match field.
        return new FavoritesQuery(searchTerm, this);
    }

    @Override
    protected String getSearchTrackingEventName() {
        return "FavoritesSearchResultCount";
    }

    @Override
    public void dispatchPrepareOptionsMenu(final Menu optionsMenu) {
        // Menu : Scan to add
        MenuItem item = optionsMenu.findItem(R.id.menu_button_scan);
        // Each menu item may be absent, hence the null checks; scan shows only with an autofocus
        // camera, and voice only with a microphone plus voice recognition.
        if (item != null) {
            final boolean hasCameraWithAutoFocus = DeviceInfo.hasCameraFeatureWithAutoFocus(getApplicationContext());
            item.setVisible(hasCameraWithAutoFocus);
        }

        // Menu : Speak to add
        item = optionsMenu.findItem(R.id.menu_button_voicescan);
        if (item != null) {
            final Context app = getApplication();
            item.setVisible(DeviceInfo.hasMicrophone(app)
                    && ItemSearchActivity.isVoiceRecognitionAvailable(app));
        }

        // Sync button visibility
        showSyncButton(isLoggedIn());
    }

    @Override
    public boolean dispatchOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        // Only items in this activity's menu group are handled here; anything else, including an
        // unknown id inside the group, falls through to the superclass.
        if (item.getGroupId() == R.id.menugroup_favorites_list_activity) {
            result = true;

            switch (item.getItemId()) {
                case R.id.menu_button_add:
                    addItemToList(null);
                    break;
                case R.id.menu_button_addtolist:
                    addSelectedToList();
                    break;
                case R.id.menu_button_scan:
                    addItemToList("launch.barcode.scan");
                    break;
                case R.id.menu_button_voicescan:
                    addItemToList("launch.voice.search");
                    break;
                case R.id.menu_button_sync:
                    syncList();
                    break;
                default:
                    result = false;
                    break;
            }
        }

        if (!result) {
            result = super.dispatchOptionsItemSelected(item);
        }

        return result;
    }


    public class FavoritesQuery extends AncillaryFTSQuery {

        public FavoritesQuery(final String searchTerm, final Context applicationContext) {
            super(searchTerm, applicationContext);
        }

        @Override
        protected String getSelectionMatchFieldName() {
            // The column name the inherited full-text query uses for its selection match.
            return UserDataTableDefs.ListItemsTableDef.QUALIFIED_FAVORITE;
        }
    }

    protected class GIQFavoritesAdapter extends GIQAncillaryAdapter {

        public GIQFavoritesAdapter(final Context context, final int layout, final Cursor cursor) {
            super(context, layout, cursor);
        }

        @Override
        public void changeCursor(final Cursor c) {
            super.changeCursor(c);
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            super.bindView(view, context, cursor);

            // Show shopping list indicator
            final ImageView shoppingIndicator = (ImageView) view.findViewById(R.id.shopping_list_indicator);
            final ItemCache itemCache = ItemCache.getInstance(getApplicationContext());
            if (itemCache.isItemInList(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, cursor)) {
                shoppingIndicator.setVisibility(View.VISIBLE);
            } else {
                shoppingIndicator.setVisibility(View.GONE);
            }

            // Price & price saving info
            bindPriceView(view, context, cursor);

            final Long id = cursor.getLong(mIdColumnIdx);
            if (mLastSelected > -1L && mLastSelected == id) {
            }
        }
    }

    /**
     * Brings back the add button that initSearch hid.
     */
    protected void cancelSearch() {
        super.cancelSearch();
        if (mAddItemButton != null) {
            mAddItemButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initSearch() {
        super.initSearch();
        if (mAddItemButton != null) {
            mAddItemButton.setVisibility(View.GONE);
        }
    }

    protected class FavoritesListListener extends BroadcastReceiver {
        /**
         * Holds the activity weakly, so the receiver object does not keep it reachable on its own.
         */
        private WeakReference<FavoritesListActivity> mFavoritesListActivityWeakRef;

        public FavoritesListListener(final FavoritesListActivity favoritesListActivity) {
            mFavoritesListActivityWeakRef = new WeakReference<FavoritesListActivity>(favoritesListActivity);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final FavoritesListActivity favoritesListActivity = mFavoritesListActivityWeakRef.get();

            final String intentAction = intent.getAction();
            // Checks for the sync-completed action, the only action in the filter this receiver is
            // registered with.
            if (intentAction.equals("com.obletix.mobile.listsharing.ListSyncService.SyncCompleted")) {
                // With an ActionBar the menu is rebuilt so the sync item can be drawn again;
                // otherwise the sync button reappears and the progress indicator is hidden.
                if (favoritesListActivity.isActionBarSupported()) {
                    // Refresh the menu if using ActionBar
                    favoritesListActivity.getMainTabActivity().invalidateOptionsMenu();
                } else {
                    // Show the sync button again and hide the progress
                    favoritesListActivity.mSyncButton.setVisibility(View.VISIBLE);
                    favoritesListActivity.mSyncProgress.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public String getActionBarTitle() {
        return getResources().getString(R.string.favorite_items);
    }

    @Override
    public int getActionBarMenuLayout() {
        return R.menu.favorites_list_activity_menu;
    }

    @Override
    public int getActionBarMenuGroup() {
        return R.id.menugroup_favorites_list_activity;
    }

    @Override
    public int getActionBarListNavigationPosition() {
        // Maps mListId to its position in the navigation adapter so the action bar selects this
        // list.
        return mNavigationAdapter.getAdapterPositionFromListId(mListId);
    }

    @Override
    protected int getListType() {
        // The same list type 2 used with getLastSelectedList and ItemCountCache in this class.
        return 2;
    }

    @Override
    protected boolean canAddItemsToList() {
        return true;
    }

    @Override
    protected int getSearchHintTextId() {
            return R.string.search_favorite_items;
    }

    @Override
    protected int getListEmptyTextId() {
            return R.string.favorite_empty_list;
    }

}
