/*
 * Abstract base activity for a saved-item list (its subclasses include FavoritesListActivity and
 * HistoryListActivity) that shows rows from a content URI with checkboxes, category headers,
 * prices and in-place full-text search. onCreate gets the URI, cursor and adapter from subclass
 * hooks. GIQAncillaryAdapter binds each row and caches column indices, and GIQAncillaryObserver
 * recounts the checked rows to show or hide the add-to-list control. Search runs through either an
 * action-bar SearchView or a SearchEdit field, and every text change goes through setSearchTerm,
 * which swaps mCursor between a full-text query and the list query. Whenever mCursor is replaced,
 * the code also passes it to the adapter's changeCursor, so the cached column indices always match
 * the bound cursor.
 */
package com.obletix.GroceryIQ.listbuilding;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.GroceryList;
import com.obletix.GroceryIQ.MainTabActivity;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.app.ActionBarUtils;
import com.obletix.GroceryIQ.app.ActionSearchViewEventListener;
import com.obletix.GroceryIQ.app.ActionSearchViewListener;
import com.obletix.GroceryIQ.core.FTSQuery;
import com.obletix.GroceryIQ.core.FixedPointMath;
import com.obletix.GroceryIQ.core.HideKeyboardOnListScroll;
import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.GroceryIQ.core.Query;
import com.obletix.GroceryIQ.itemdetails.ItemDetailActivity;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.GroceryIQ.widget.SearchEdit;
import com.obletix.mobile.listsharing.AutoSync;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataOperations.OpFavoritesListItemSearch;
import com.obletix.mobile.userdata.UserDataTableDefs.AisleNamesTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemsTableDef;

import java.util.HashMap;

/*
 * Abstract parent for activities that provide access to ancillary lists of items (History and Favorites)
 */
public abstract class AncillaryListActivity extends SwitchableListActivity
    implements View.OnClickListener, ActionSearchViewListener, SearchEdit.OnTextChangeListener, SearchEdit.OnCloseListener, SearchEdit.OnSubmitActionListener {
    /**
     * Menu id of the only action added in onCreateContextMenu; onContextItemSelected matches on it
     * to delete the long-pressed row.
     */
    static final int CONTEXT_DELETE_ID = 100;
    private static final String TAG = "AncilliaryListActivity";

    /**
     * Comes from getCursorInstanceUri. It is the base for per-row checkbox updates and for
     * clearCheckedItems, and showDetailsActivity passes it as the detail intent's data.
     */
    protected Uri mCursorUri;                                                           // provides access to items in list
    /**
     * The cursor the adapter is bound to. refreshListItemsCursor and searchForItems replace it,
     * and each passes the new cursor to mAdapter.changeCursor so the column indices stay in step.
     */
    protected Cursor mCursor;                                                           // Provides databound access to items in list
    protected GIQAncillaryAdapter mAdapter;                                             // Provides data binding from the item table to the list items
    protected ListView mListView;
    protected long mStartTime;
    /**
     * Row id read from application slot 1 in onResume; -1 means no pending row to scroll to.
     */
    protected long mLastSelected = -1;
    protected TextView mEmptyListTextView;
    protected ImageView mAddToListButton;
    protected MenuItem mAddToListMenuItem;
    protected SearchView mSearchView;
    protected ImageButton mAddItemButton;
    protected ImageButton mSearchButton;
    /**
     * Set by initSearch and cleared by cancelSearch; onResume and dispatchCreateOptionsMenu read
     * it to restore a search after the activity pauses.
     */
    protected boolean mSearchMode;
    protected GIQAncillaryObserver mDataObserver;
    /**
     * Last term applied by setSearchTerm, which compares against it to skip repeat queries;
     * initSearch puts it back into the search widget.
     */
    private String mSearchTerm;
    protected MenuItem mSearchActionItem;
    /**
     * Created only when the action bar is supported; initSearch installs it on mSearchView as both
     * query-text and close listener.
     */
    private ActionSearchViewEventListener mSearchViewListener;
    /**
     * Looked up only when the action bar is not supported; on that path it takes the SearchView's
     * role.
     */
    protected SearchEdit mSearchEdit;

    /**
     * Sync views are looked up in onCreate; showSyncButton and syncList use them only on the path
     * without an action bar.
     */
    protected View mSyncContainer = null;
    protected ImageButton mSyncButton = null;
    protected ProgressBar mSyncProgress = null;

    /**
     * setAddToListButtonState uses this to decide whether the add-to-list control is visible.
     * updateCheckedItemCount recomputes it with a full scan, and onCheckedChanged adjusts it by
     * one.
     */
    private int mCheckedItemCount;

    // Layout used for this activity.
    @Override
    public int getContentView() {
        return R.layout.ancillary_activity;
    }

    /**
     * The order of steps matters. The cursor is built before the adapter binds it. changeCursor
     * then reads every column it needs from that cursor and throws if one is missing. The observer
     * is registered after the first changeCursor, so the initial cursor swap does not trigger a
     * recount.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAddToListButton = (ImageView)findViewById(R.id.add_selected_to_list_button);
        mAddToListButton.setOnClickListener(this);
        // Hidden until a row is checked; setAddToListButtonState shows it.
        mAddToListButton.setVisibility(View.GONE);

        mAddItemButton = (ImageButton) findViewById(R.id.list_add_button);
        // Stays hidden here; setAddToListButtonState shows it later only for subclasses where
        // canAddItemsToList is true.
        mAddItemButton.setVisibility(View.GONE);

        mSyncContainer = (View)findViewById(R.id.list_sync_container);
        mSyncButton = (ImageButton)findViewById(R.id.list_sync_button);
        mSyncProgress = (ProgressBar)findViewById(R.id.list_sync_progress);

        mCursor = createCursorInstance();
        mAdapter = createAdapterInstance();
        mCursorUri = getCursorInstanceUri();
        mDataObserver = new GIQAncillaryObserver();
        // The adapter's changeCursor override also fills the column-index fields that
        // addCurrentItemToList and bindView read.
        mAdapter.changeCursor(mCursor);
        mAdapter.registerDataSetObserver(mDataObserver);
        setListAdapter(mAdapter);
        mListView = getListView();

        mListView.setDivider(null);

        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(mListView);

        mEmptyListTextView = (TextView)findViewById(android.R.id.empty);
        // The text comes from the subclass; initSearch swaps it for a no-match message and
        // cancelSearch restores it.
        mEmptyListTextView.setText(getListEmptyTextId());

        // The choice made here fixes which search UI the activity uses for its whole life. Later
        // code branches on the same check and relies on mSearchEdit and mSearchButton being set
        // only on the path without an action bar.
        if (isActionBarSupported()) {
            // register callback object to handle search inside the action bar
            mSearchViewListener = new ActionSearchViewEventListener(this);
        } else {
            // set up edit field and search button for search mode
            mSearchEdit = (SearchEdit) findViewById(R.id.search_edit);
            mSearchEdit.setHint(getResources().getString(getSearchHintTextId()));
            mSearchButton = (ImageButton) findViewById(R.id.search_button);
            mSearchButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Both the legacy search button and the menu search id start search mode; clicks on any
        // other view are ignored.
        switch (v.getId()) {
		case R.id.search_button:
		case R.id.menu_button_search:
            initSearch();
			break;
        }
    }

    /**
     * Puts the screen into search mode. On the action-bar path it dereferences mSearchView, so the
     * options menu must already have supplied it; resumeSearch checks this before calling.
     */
    protected void initSearch() {
        // set this as touch listener so we can hide keyboard on scroll
        mListView.setOnTouchListener(new HideKeyboardOnListScroll(mListView));

        // empty text view should show search no match message
        mListView.setEmptyView(null);
        mEmptyListTextView.setText(getString(R.string.search_no_match));

        if (isActionBarSupported()) {
            // Pad the SearchView's right side when the action bar is split and there is no permanent menu key.
            if (ActionBarUtils.isActionBarSplit(this) && !ViewConfiguration.get(this).hasPermanentMenuKey()) {
                mSearchView.setPadding(0, 0, ActionBarUtils.getSearchViewPaddingRight(this), 0);
            }

            // Restores the previous term without submitting it; the query itself is re-run
            // separately by resumeSearch.
            mSearchView.setQuery(mSearchTerm, false);
            mSearchView.setOnQueryTextListener(mSearchViewListener);
            mSearchView.setOnCloseListener(mSearchViewListener);
        } else {
            // hide view switcher
            mListSwitcher.setVisibility(View.GONE);

            // hide search button, display search edit
            mSearchButton.setVisibility(View.GONE);
            mSearchEdit.setVisibility(View.VISIBLE);

            mSearchEdit.setText(mSearchTerm);

            mSearchEdit.setOnCloseListener(this);
            mSearchEdit.setOnTextChangedListener(this);
            mSearchEdit.setOnSubmitActionListener(this);

            // Opens the keyboard only on the SearchEdit path; the action-bar SearchView handles
            // its own focus.
            mSearchEdit.showKeyboard();
        }

        // The sync control's visibility is refreshed on entering search, based on whether a user
        // id is stored.
        if (mSyncContainer != null) {
            showSyncButton(isLoggedIn());
        }

        // Set last, after the search UI is in place.
        mSearchMode = true;
    }

    @Override
    public void onPause() {
        // The SearchView reference is dropped while paused. After resume, resumeSearch returns
        // early until dispatchCreateOptionsMenu fetches the view again and resumes the search
        // itself.
        GroceryIQUtils.hideKeyboard(mListView);
        mSearchView = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the list so changes made elsewhere, such as in the detail activity, appear, and
        // reattaches the adapter.
        refreshListItemsCursor();
        setListAdapter(mAdapter);
        mStartTime = System.currentTimeMillis();

        // Scroll to the last selected row, then clear it once it has been shown
        mLastSelected = ((GroceryIQApp) getApplication()).getCurrentRowId(1);
        if (mLastSelected >= 0 && ScrollToSelection(mLastSelected)) {
            ((GroceryIQApp) getApplication()).setCurrentRowId(1, -1);
        }

        // In search mode the list cursor just loaded is replaced by the search results again.
        // Otherwise only the search button is updated for the reloaded row count.
        if (mSearchMode) {
            resumeSearch();
        } else {
            updateSearchButtonState();
        }
    }

    /**
     * Returns early on the action-bar path until the SearchView exists. Otherwise it expands the
     * view, re-enters search mode and re-runs the stored term, because onResume reloaded the plain
     * list cursor. The caret goes to the end of the restored text, or to 0 for a null term.
     */
    private void resumeSearch() {
        if (isActionBarSupported()) {
            if (mSearchView == null) {
                return;
            }
            mSearchView.setIconified(false);
        }
        initSearch();
        searchForItems(mSearchTerm);
        if (mSearchEdit != null) {
            mSearchEdit.setSelection(mSearchTerm != null ? mSearchTerm.length() : 0);
        }
    }

    // Overrides default action performed when an item is clicked. Override to supply a different action.
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A tap on a row opens the detail screen for that row's id.
        showDetailsActivity(id);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: collapse an expanded SearchView, then close a visible
        // SearchEdit, then switch to the lists tab when hosted by MainTabActivity, and only then
        // fall back to default back handling.
        if (mSearchView != null && !mSearchView.isIconified()) {
            cancelSearch();
        } else if (!isActionBarSupported() && mSearchEdit.getVisibility() == View.VISIBLE) {
            cancelSearch();
        } else if (getParent() instanceof MainTabActivity) {
            MainTabActivity mainTabActivity = (MainTabActivity) getParent();
            mainTabActivity.replaceTabActivity(MainTabActivity.TabIdentifier.TAB_LISTS, 0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The detail activity receives the row id as the _id extra and the list URI as data, so it can
     * look up the row in the same table.
     */
    public void showDetailsActivity(long itemId) {
        Intent cartItemIntent = new Intent(this, ItemDetailActivity.class);
        cartItemIntent.putExtra(BaseColumns._ID, itemId);
        cartItemIntent.setData(mCursorUri);
        startActivity(cartItemIntent);
    }

    // Override the following methods to adapt to whatever list you are working with
    // ListActivity's adapter is used to data bind this list instance to its rows. Override to supply a custom adapter.
    protected abstract GIQAncillaryAdapter createAdapterInstance();
    // Set the URI for the cursor that will iterate the ancillary list. Override to supply your own cursor URI.
    abstract protected Uri getCursorInstanceUri();
    // Set the query cursor used to supply the data to fill the list. Override to supply your own query cursor.
    protected Cursor createCursorInstance() {
        // Uses no selection, so the first cursor covers every row at the URI;
        // refreshListItemsCursor later narrows it to the selected list.
        return managedQuery(getCursorInstanceUri(), ANCILLARY_PROJECTION, null, null, null);
    }


    /**
     * Copies the row at mCursor's current position into the destination, so the caller must
     * position the cursor first. The insert URI is destUri followed by 1 and the source row id;
     * for row 42 that is destUri/1/42. The method returns the id in the last path segment of the
     * resulting URI, and -1 is tracked as a duplicate that was not added.
     */
    protected long addCurrentItemToList(Uri destUri, long listId) {

        ContentValues values = new ContentValues();
        values.put(ListItemsTableDef.QUALIFIED_CATEGORYID, mCursor.getLong(mAdapter.mCategoryIdColumnIdx));

        values.put(ListItemsTableDef.QUALIFIED_QUANTITY, mCursor.getInt(mAdapter.mQuantityColumnIdx));
        values.put(ListItemsTableDef.QUALIFIED_BRAND, mCursor.getString(mAdapter.mBrandColumnIdx));
        values.put(ListItemsTableDef.QUALIFIED_DESCRIPTION, mCursor.getString(mAdapter.mDescColumnIdx));
        values.put(ListItemsTableDef.QUALIFIED_LINE, mCursor.getString(mAdapter.mLineColumnIdx));
        values.put(ListItemsTableDef.QUALIFIED_NAME, mCursor.getString(mAdapter.mNameColumnIdx));

        values.put(ListItemsTableDef.QUALIFIED_PRICEPERQTY, mCursor.getInt(mAdapter.mPricePerQtyColumnIdx));
        values.put(ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT, mCursor.getInt(mAdapter.mPricePerWeightColumnIdx));
        values.put(ListItemsTableDef.QUALIFIED_WEIGHT, mCursor.getString(mAdapter.mWeightColumnIdx));
        values.put(ListItemsTableDef.QUALIFIED_USINGWEIGHT, mCursor.getInt(mAdapter.mUsingWeightColumnIdx));
        values.put(ListItemsTableDef.QUALIFIED_DISPLAYTITLE, mCursor.getString(mAdapter.mDisplayTitleColumnIdx));
        values.put(ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE, mCursor.getString(mAdapter.mDisplaySubtitleColumnIdx));
        // The target list id is written into the store id column of the new row.
        values.put(ListItemsTableDef.QUALIFIED_STOREID, listId);
        values.put(ListItemsTableDef.QUALIFIED_ATTRCHOICES, mCursor.getString(mAdapter.mQualifiedAttrChoicesIdx));
        values.put(ListItemsTableDef.QUALIFIED_ATTRVALUES, mCursor.getString(mAdapter.mQualifiedAttrValuesIdx));

        long nRowID = mCursor.getLong(mAdapter.mIdColumnIdx);
        Uri uri = ContentUris.withAppendedId(destUri, 1L);
        uri = ContentUris.withAppendedId(uri, nRowID);

        uri = getContentResolver().insert(uri, values);

        // For the favorites search URI, the insert result is passed to insertToFavoritesDedup with
        // the title, subtitle, category and source row, and its returned URI replaces the insert
        // result.
        if (destUri.equals(OpFavoritesListItemSearch.CONTENT_URI)) {
            uri = GroceryIQUtils.insertToFavoritesDedup(this,
                    uri,
                    mCursor.getString(mAdapter.mDisplayTitleColumnIdx),
                    mCursor.getString(mAdapter.mDisplaySubtitleColumnIdx),
                    mCursor.getLong(mAdapter.mCategoryIdColumnIdx),
                    nRowID,
                    values);
        }

        // Parses the last path segment as a long; a non-numeric segment throws
        // NumberFormatException.
        long itemId = Long.valueOf(uri.getLastPathSegment());

        if (itemId == -1) {
            UserActionTracking.getInstance(getApplicationContext()).trackEvent("ItemsNotAddedBecauseOfDuplicate");
        }

        return itemId;
    }

    /**
     * Clears the checked flag on every row at mCursorUri that currently has it set. The requery
     * then notifies the registered observer, which recounts to 0 and hides the add-to-list
     * control.
     */
    protected void clearCheckedItems() {
        ContentValues values = new ContentValues();
        values.put(ListItemsTableDef.QUALIFIED_CHECKED, 0);

        String whereClause = ListItemsTableDef.QUALIFIED_CHECKED + " = ?";
        String[] whereArgs = {"1"};

        getContentResolver().update(mCursorUri, values, whereClause, whereArgs);

        mCursor.requery();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The menu header shows the text of the long-pressed row's name view, which bindView fills
        // with the display title.
        TextView displayName = (TextView)info.targetView.findViewById(GIQAncillaryAdapter.NAME_ID);
        menu.setHeaderTitle(displayName.getText());
        menu.add(0, CONTEXT_DELETE_ID, 0, R.string.delete_text);
        
    }
    
    protected abstract ItemRecord createItemRecord(long itemId);
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean handled;
    	
    	switch (item.getItemId()) {
    	case CONTEXT_DELETE_ID: {
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            
            // The subclass builds the record for the pressed row id, and the record deletes
            // itself.
            ItemRecord itemRecord = createItemRecord(info.id);
            itemRecord.delete(this, false);
            
            // Adjust item count for the store id in this item
            mCursor.moveToPosition(info.position);
            int colIndex = mCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_STOREID);
            long listId = mCursor.getLong(colIndex);
            // Drops the cached item count for the list the deleted row belonged to, under this
            // activity's list type.
            GroceryList.ItemCountCache.remove(listId, this.getListType());
            
            UserActionTracking tacking = UserActionTracking.getInstance(getApplicationContext());
            if (this instanceof FavoritesListActivity) {
            	tacking.trackEvent("FavItemDeletedWithLongPress");
            } else if (this instanceof HistoryListActivity){
            	tacking.trackEvent("HistoryItemDeletedWithLongPress");
            }
            
            // Requery drops the deleted row. The search button is then updated because the list
            // may now be empty.
            mCursor.requery();
            updateSearchButtonState();
            handled = true;
    		break;
    	}
    	default:
    		// Any other menu id goes to the superclass.
    		handled = super.onContextItemSelected(item);
    		break;
    	}
    	
    	return handled;
    }
    
    // Attempt to scroll to the given ID. Returns true if successful, false if not
    public boolean ScrollToSelection(long nNewSelectionID) {
        boolean bSucceeded = false;
        int nCount = 0;
        for (nCount = 0; nCount < mAdapter.getCount(); nCount++) {

            long nID = mAdapter.getItemId(nCount);
            if (nID == nNewSelectionID) {
                setSelection(nCount);
                bSucceeded = true;
                break;
            }
        }

        return bSucceeded;
    }
    
    @Override
    public void returnToListOfLists() {
        // Acts only when hosted by MainTabActivity; otherwise nothing happens.
        if (getParent() instanceof MainTabActivity) {
            MainTabActivity mainTabActivity = (MainTabActivity) getParent();
            mainTabActivity.replaceTabActivity(MainTabActivity.TabIdentifier.TAB_LISTS, 0);
        }
    }

    @Override
    public void dispatchCreateOptionsMenu(Menu optionsMenu) {

        // Nothing below runs when the menu has no search item, so the add-to-list item and the
        // search button state are also left untouched.
        mSearchActionItem = optionsMenu.findItem(R.id.menu_button_search);
        if (mSearchActionItem != null) {
            mSearchView = (SearchView) mSearchActionItem.getActionView();
            if (mSearchView != null) {
                mSearchView.setQueryHint(getResources().getString(getSearchHintTextId()));
                // Expanding the SearchView calls onClick, which enters search mode.
                mSearchView.setOnSearchClickListener(this);

                // set the keyboard input type to capitalize words.
                mSearchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

                // Resume a search that was in progress.
                if (mSearchMode) {
                    resumeSearch();
                }
            }
            mAddToListMenuItem = optionsMenu.findItem(R.id.menu_button_addtolist);
            if (mAddToListMenuItem != null) {
                // The add-to-list menu item reflects the checked count kept from earlier binds.
                mAddToListMenuItem.setVisible(mCheckedItemCount > 0);
            }
            updateSearchButtonState();
        }
    }

    @Override
    public boolean onSearchViewQueryTextSubmit(String query) {
        // The view collapses only when there are results and the menu item exists. Listeners are
        // removed first so that clearing the query does not reach setSearchTerm or cancelSearch,
        // which would replace the result cursor with the full list. Returning false leaves the
        // SearchView's own submit handling in place.
        if (mCursor.getCount() > 0 && mSearchActionItem != null) {
            mSearchView.setOnCloseListener(null);
            mSearchView.setOnQueryTextListener(null);
            mSearchView.setQuery("", false);
            mSearchView.setIconified(true);
            mSearchActionItem.collapseActionView();
        }
        return false;
    }

    /**
     * Queries again only when the term actually changes, so typing the same text twice costs
     * nothing. A non-empty term runs the full-text search and an empty one reloads the list. A
     * null stored term and an empty new term count as different, so the first clear reloads.
     * Empty-view visibility is recomputed on every call because the ListView no longer manages it
     * while searching.
     */
    private void setSearchTerm(String searchTerm) {
        if (!TextUtils.equals(searchTerm, mSearchTerm)) {
            mSearchTerm = searchTerm;
            if (!TextUtils.isEmpty(searchTerm)) {
                searchForItems(searchTerm);
            } else {
                refreshListItemsCursor();
            }
        }
        mEmptyListTextView.setVisibility(mAdapter.getCursor().getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onSearchViewQueryTextChange(String newText) {
        setSearchTerm(newText);
        return false;
    }

    @Override
    public boolean onSearchViewClose() {
        cancelSearch();
        return false;
    }

    @Override
    public void OnSearchEditTextChanged(SearchEdit searchEdit, Editable text) {
        setSearchTerm(text.toString());
    }

    @Override
    public void onSearchEditClose(SearchEdit searchEdit) {
        cancelSearch();
    }

    /**
     * Submitting only hides the keyboard; results are already shown from the text changes.
     */
    @Override
    public void OnSearchEditSubmitAction(SearchEdit searchEdit, String text) {
        mSearchEdit.hideKeyboard();
    }

    /**
     * The term is cleared while the listeners are still set, which reloads the full list, and then
     * the default empty view and message are restored. On the action-bar path it needs both
     * mSearchView and mSearchActionItem to be set.
     */
    protected void cancelSearch() {
        mSearchMode = false;
        setSearchTerm("");
        mListView.setOnTouchListener(null);
        mListView.setEmptyView(mEmptyListTextView);
        mEmptyListTextView.setText(getString(getListEmptyTextId()));

        if (isActionBarSupported()) {
            mSearchView.setPadding(0, 0, 0, 0);
            mSearchView.setOnCloseListener(null);
            mSearchView.setOnQueryTextListener(null);
            mSearchView.setQuery("", false);
            mSearchView.setIconified(true);
            mSearchActionItem.collapseActionView();
        } else {
            // show list switcher
            mListSwitcher.setVisibility(View.VISIBLE);

            // hide search edit field, display search button
            mSearchButton.setVisibility(View.VISIBLE);

            mSearchEdit.setOnCloseListener(null);
            mSearchEdit.setOnTextChangedListener(null);
            mSearchEdit.setOnSubmitActionListener(null);

            mSearchEdit.hideKeyboard();
            mSearchEdit.setVisibility(View.GONE);
        }

        // The sync control comes back according to login state once search mode ends.
        if (mSyncContainer != null) {
            showSyncButton(isLoggedIn());
        }
    }

    @Override
    public boolean dispatchOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                returnToListOfLists();
                handled = true;
                break;
            case R.id.menu_button_search:
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * The term is escaped with sqlEscapeString before the subclass builds its query. The result
     * replaces mCursor and goes through changeCursor, so the search cursor must expose every
     * column the adapter looks up. The term and the result count are tracked as one event.
     */
    protected void searchForItems(String searchTerm) {
        if (TextUtils.isEmpty(searchTerm)) {
            refreshListItemsCursor();
        } else {
            Query queryObject = getSearchQuery(GroceryIQUtils.sqlEscapeString(searchTerm));
            Cursor searchResults = queryObject.runQueryForCursor();

            mCursor = searchResults;
            mAdapter.changeCursor(mCursor);

            // Log the search key word with results
            UserActionTracking uat = UserActionTracking.getInstance(this);
            uat.trackEvent(getSearchTrackingEventName(), searchTerm, String.valueOf(searchResults.getCount()));
        }
    }

    // Called when a broadcast is received. Refreshes the list when sync changes have been received.
    @Override
    protected void onBroadcastReceived(Activity activity, Context context, Intent intent) {
        super.onBroadcastReceived(activity, context, intent);
        // Only the sync-changes broadcast reloads the list; other actions are left to the
        // superclass.
        if (intent.getAction().equals("com.obletix.mobile.listsharing.ListSyncService.SyncChangesReceived")) {
            refreshListItemsCursor();
        }
    }

    /**
     * List id 0 stands for all lists, so no store-id filter is applied.
     */
    protected boolean showingAllListItems() {
        return mListId == Long.valueOf("0");
    }

    /**
     * Each column that GIQAncillaryAdapter.changeCursor looks up with getColumnIndexOrThrow must
     * appear here, or binding this cursor throws. SEARCH_PROJECTION mirrors it for search results.
     */
    protected static final String[] ANCILLARY_PROJECTION = {
            BaseColumns._ID,
            ListItemsTableDef.QUALIFIED_CHECKED,
            ListItemsTableDef.QUALIFIED_BRAND,
            ListItemsTableDef.QUALIFIED_LINE,
            ListItemsTableDef.QUALIFIED_DESCRIPTION,
            ListItemsTableDef.QUALIFIED_CATEGORYID,
            ListItemsTableDef.QUALIFIED_NAME,
            ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
            ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE,
            ListItemsTableDef.QUALIFIED_QUANTITY,
            ListItemsTableDef.QUALIFIED_PRICEPERQTY,
            ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT,
            ListItemsTableDef.QUALIFIED_WEIGHT,
            ListItemsTableDef.QUALIFIED_USINGWEIGHT,
            ListItemsTableDef.QUALIFIED_ATTRCHOICES,
            ListItemsTableDef.QUALIFIED_ATTRVALUES,
            ListItemsTableDef.QUALIFIED_OFFERSAVAILABLE,
            ListItemsTableDef.QUALIFIED_STOREID,
            AisleNamesTableDef.QUALIFIED_NAME
    };


    /**
     * Builds the store-id filter for the selected list and then swaps in a new managed cursor. For
     * example, mListId 7 on a list that does not hold only list items gives store id = 7 OR store
     * id = 0 with args "7" and "0". When all lists are shown there is no selection.
     */
    protected void refreshListItemsCursor() {


        String selectionStatement = null;
        String[] selectionArgs= null;

        if (!showingAllListItems()) {
            selectionStatement = ListItemsTableDef.QUALIFIED_STOREID + " = ?";

            // Unless the list holds only list items, also include items with store id 0.
            if (mNavigationAdapter != null && !mNavigationAdapter.getIsListItemsOnly(mListId)) {
                selectionStatement += " OR " + ListItemsTableDef.QUALIFIED_STOREID + " =?";
                selectionArgs = new String[] { Long.toString(mListId), Long.toString(0L)};
            } else {
                selectionArgs = new String[] { Long.toString(mListId) };
            }
        }

        // The old cursor is unmanaged before closing, so the activity will not later requery or
        // close it again.
        if (mCursor != null) {
            stopManagingCursor(mCursor);
            mCursor.close();
        }

        mCursor = managedQuery(getCursorInstanceUri(), ANCILLARY_PROJECTION, selectionStatement, selectionArgs, null);
        mAdapter.changeCursor(mCursor);
        updateSearchButtonState();
    }

    /**
     * With the action bar, the search item shows whenever the list has rows. Without it, the
     * button is also hidden in search mode, because the SearchEdit takes its place.
     */
    private void updateSearchButtonState() {
        if (isActionBarSupported()) {
            if (mSearchActionItem != null) {
                mSearchActionItem.setVisible(mCursor.getCount() != 0);
            }
        } else {
            mSearchButton.setVisibility(mCursor.getCount() != 0 && !mSearchMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Counts rows whose checked column is non-zero by walking the whole cursor, then restores the
     * cursor's position because the adapter and addCurrentItemToList read from the current row.
     * For example, checked values 1, 0, 1 give 2 and show the control. An empty cursor gives 0,
     * because moveToFirst returns false.
     */
    private void updateCheckedItemCount(Cursor cursor) {
        mCheckedItemCount = 0;
        // record the cursor's current position so we can restore it when finished
        int currentCursorPos = cursor.getPosition();
        // iterate the cursor and count all the checked items
        int checkedRowIndex = cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_CHECKED);
        for(boolean hasMore = cursor.moveToFirst(); hasMore; hasMore = cursor.moveToNext()) {
            mCheckedItemCount += (cursor.getInt(checkedRowIndex) != 0) ? 1 : 0;
        }
        // restore the previously saved cursor position
        cursor.moveToPosition(currentCursorPos);

        setAddToListButtonState(mCheckedItemCount > 0);
    }

    /**
     * With the action bar and an existing menu item, only that item is toggled. Otherwise the
     * add-to-list button and the sync control swap: checked rows hide sync, and no checked rows
     * show it according to login state. The add-item button takes the opposite state only for
     * subclasses that can add items.
     */
    private void setAddToListButtonState(boolean visible) {
        if (isActionBarSupported() && mAddToListMenuItem != null) {
            mAddToListMenuItem.setVisible(visible);
        } else {
            mAddToListButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                showSyncButton(false);
            } else {
                showSyncButton(isLoggedIn());
            }
            if (canAddItemsToList()) {
                mAddItemButton.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    protected boolean viewSwitcherShoppingListSelected() {
        // if a user switches lists in our ancillary view, we need to kick them out of search mode.
        if (mSearchMode) {
            cancelSearch();
        }
        refreshListItemsCursor();
        GroceryList.setLastSelectedList(getListType(), mListId, this);
        return true;
    }

	@Override
    protected boolean getActionBarShowNavButton() {
		// Ancillary lists always report false here.
		return false;
    }
	
	abstract protected String getTag();
	abstract protected Query getSearchQuery(String searchTerm);

    /**
     * The selection combines a full-text MATCH on the enhancedsearch column with the subclass
     * field equal to 1. When one list is shown, it also filters by store id; for list 7 that gives
     * enhancedsearch MATCH ? AND field = 1 AND store id = 7. The list id is formatted into the
     * string with %d, while the match term stays a bound argument.
     */
    protected abstract class AncillaryFTSQuery extends FTSQuery {
        /**
         * The rowid is aliased as _id so that the adapter's getColumnIndexOrThrow lookup of
         * BaseColumns._ID succeeds on search cursors.
         */
        private String _ID = String.format("%s as _id", ListItemsTableDef.QUALIFIED_ROWID);

        protected final String[] SEARCH_PROJECTION = {
                _ID,
                ListItemsTableDef.QUALIFIED_CHECKED,
                ListItemsTableDef.QUALIFIED_BRAND,
                ListItemsTableDef.QUALIFIED_LINE,
                ListItemsTableDef.QUALIFIED_DESCRIPTION,
                ListItemsTableDef.QUALIFIED_CATEGORYID,
                ListItemsTableDef.QUALIFIED_NAME,
                ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
                ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE,
                ListItemsTableDef.QUALIFIED_QUANTITY,
                ListItemsTableDef.QUALIFIED_PRICEPERQTY,
                ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT,
                ListItemsTableDef.QUALIFIED_WEIGHT,
                ListItemsTableDef.QUALIFIED_USINGWEIGHT,
                ListItemsTableDef.QUALIFIED_ATTRCHOICES,
                ListItemsTableDef.QUALIFIED_ATTRVALUES,
                ListItemsTableDef.QUALIFIED_OFFERSAVAILABLE,
                ListItemsTableDef.QUALIFIED_STOREID,
                AisleNamesTableDef.QUALIFIED_NAME
        };

        /**
         * The three-clause format is used for a single list and the two-clause format when
         * showingAllListItems is true.
         */
        protected static final String QUERY_SELECTION_FORMAT_ONE_LIST = "%s MATCH ? AND %s = 1 AND %s = %d";
        protected static final String QUERY_SELECTION_FORMAT_ALL_LISTS = "%s MATCH ? AND %s = 1";

        public AncillaryFTSQuery(String query, Context applicationContext) {
            super(query, applicationContext);
        }

        @Override
        public String getSelection() {
            String format = showingAllListItems() ? QUERY_SELECTION_FORMAT_ALL_LISTS : QUERY_SELECTION_FORMAT_ONE_LIST;
            return String.format(format,
                    "enhancedsearch",
                    getSelectionMatchFieldName(),
                    ListItemsTableDef.QUALIFIED_STOREID,
                    mListId
            );
        }

        @Override
        public Cursor runQueryForCursor() {
            // Runs through the enclosing activity's managedQuery, so the activity manages the
            // result cursor's lifecycle.
            Cursor cursor = managedQuery(getUri(), SEARCH_PROJECTION, getSelection(), getSelectionArgs(), getSortOrder());
            return cursor;
        }

        /**
         * Returns the column that must equal 1 for a row to match the search.
         */
        protected abstract String getSelectionMatchFieldName();
    }

    protected abstract String getSearchTrackingEventName();
    protected abstract int getSearchHintTextId();

    protected abstract int getListEmptyTextId();

    protected enum eSelectionState {
        SHOPPING_LIST_EXISTING,                     // Item is in shopping list
        SHOPPING_LIST_PENDING_ADD,                  // Item is pending addition to the shopping list
        FAVORITES_LIST_EXISTING,                    // Item is in favorites list
        HISTORY_EXISTING
    }

    /**
     * When true, setAddToListButtonState shows the add-item button whenever the add-to-list button
     * is hidden, and the reverse.
     */
    protected abstract boolean canAddItemsToList();

    // Adapts from a cursor to a ListActivity
    protected class GIQAncillaryAdapter extends ResourceCursorAdapter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        protected static final int NAME_ID = R.id.itemName;
        protected static final int DESCRIPTION_ID = R.id.itemDescription;
        protected static final int CATEGORY_ID = R.id.category_name;
        protected static final int SHOPPINGLIST_INDICATOR_ID = R.id.shopping_list_indicator;
        protected static final int FAVORITES_INDICATOR = R.drawable.ind_favorites;
        protected static final int SHOPPING_FAVORITES_INDICATOR = R.drawable.ind_shopping_favorites;
        protected static final int SHOPPINGLIST_INDICATOR = R.drawable.ind_shopping;

        protected int mCheckedColumnIdx = -1;
        protected int mBrandColumnIdx = -1;
        protected int mDescColumnIdx = -1;
        protected int mLineColumnIdx = -1;
        protected int mNameColumnIdx = -1;
        protected int mIdColumnIdx = -1;
        protected int mCategoryIdColumnIdx = -1;
        protected int mCategoryNameColumnIdx = -1;
        protected int mDisplayTitleColumnIdx = -1;
        protected int mDisplaySubtitleColumnIdx = -1;
        protected int mUsingWeightColumnIdx = -1;
        protected int mQuantityColumnIdx = -1;
        protected int mWeightColumnIdx = -1;
        protected int mPricePerQtyColumnIdx = -1;
        protected int mPricePerWeightColumnIdx = -1;
        protected int mQualifiedAttrValuesIdx = -1;
        protected int mQualifiedAttrChoicesIdx = -1;
        protected int mOffersAvailableIdx = -1;

		/**
		 * Keyed by row id; the records are reused across rebinds of the same row.
		 */
		protected HashMap<Long, GIQAncillaryRecord> mItemMap;

        public GIQAncillaryAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
        }

        protected class GIQAncillaryRecord {
            public eSelectionState mSelectionState;
            public String mName;
            public String mDescription;
            public long mCategoryId;

            public GIQAncillaryRecord(String name, String description) {
                mName = name;
                mDescription = description;
            }
        }

        /**
         * bindView stores the row id on the CartItemTextLayout that holds the clicked view, and
         * this reads it back. It returns -1 when the view has no parent, and the cast fails if the
         * parent is another type.
         */
        private long viewToRowId(View view) {
            long returnValue = (long) -1;

            ViewParent housingView = view.getParent();

            if (housingView != null) {
                CartItemTextLayout item = (CartItemTextLayout) housingView;
                returnValue = item.mRowId;
            }
            return returnValue;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Writes the new checked flag for that row to the database right away.
            long id = viewToRowId(buttonView);
            Uri itemUri = ContentUris.withAppendedId(mCursorUri, id);

            ContentValues values = new ContentValues();
            values.put(ListItemsTableDef.QUALIFIED_CHECKED, isChecked ? 1 : 0);

            getContentResolver().update(itemUri, values, null, null);

            // The observer is detached during requery so that no full recount runs. Instead the
            // count moves by one: from 2, unchecking gives 1 and the control stays, and unchecking
            // again gives 0 and hides it. The finally block re-registers the observer even if
            // requery throws.
            unregisterDataSetObserver(mDataObserver);
            try {
                mCursor.requery();
                mCheckedItemCount = isChecked ? ++mCheckedItemCount : --mCheckedItemCount;
                setAddToListButtonState(mCheckedItemCount > 0);
            } finally {
                registerDataSetObserver(mDataObserver);
            }

            // The tracking label depends on the concrete subclass; other subclasses track nothing
            // here.
            UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
            String event = isChecked ? "ItemMarkedForAdd" : "ItemClearedForAdd";
            if (AncillaryListActivity.this instanceof FavoritesListActivity) {
            	tracking.trackEvent(event, "favorite");
            } else if (AncillaryListActivity.this instanceof HistoryListActivity){
            	tracking.trackEvent(event, "history");
            }
        }

        @Override
        public void onClick(View v) {
            long id = viewToRowId(v);
            showDetailsActivity(id);
        }

        /**
         * The adapter's current cursor is unmanaged before the superclass swaps it out, so the
         * activity does not later requery or close it. The indices are read again because list and
         * search cursors come from different projections. c must be non-null and have every listed
         * column, or this throws.
         */
        @Override
        public void changeCursor(Cursor c) {
        	if (this.getCursor() != null) {
        		stopManagingCursor(getCursor());
        	}
            super.changeCursor(c);
            mCheckedColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_CHECKED);
            mBrandColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_BRAND);
            mDescColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_DESCRIPTION);
            mLineColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_LINE);
            mNameColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_NAME);
            mIdColumnIdx = c.getColumnIndexOrThrow(BaseColumns._ID);
            mCategoryIdColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_CATEGORYID);
            mCategoryNameColumnIdx = c.getColumnIndexOrThrow(AisleNamesTableDef.QUALIFIED_NAME);
            mDisplayTitleColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_DISPLAYTITLE);
            mDisplaySubtitleColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE);
            mUsingWeightColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_USINGWEIGHT);
            mQuantityColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_QUANTITY);
            mWeightColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_WEIGHT);
            mPricePerQtyColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_PRICEPERQTY);
            mPricePerWeightColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT);
            mQualifiedAttrValuesIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_ATTRVALUES);
            mQualifiedAttrChoicesIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_ATTRCHOICES);
            mOffersAvailableIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_OFFERSAVAILABLE);

			if (mItemMap != null) {
                mItemMap.clear();
            } else {
                mItemMap = new HashMap<Long, GIQAncillaryRecord>();
            }
        }

        // A category header is shown for the first row and whenever the category differs from the previous row's
        private boolean showCategoryHeader(int position, String catName, Cursor cursor) {
            // Expects the cursor to already sit on the previous row when position is above 0. For
            // example, categories A, A, B give headers at positions 0 and 2. A null category never
            // gets a header.
            return catName != null && (position == 0
                    || !catName.equals(cursor.getString(mCategoryNameColumnIdx)));
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            TextView catName = (TextView) view.findViewById(CATEGORY_ID);
            ImageView offerIndicator = (ImageView) view.findViewById(R.id.offers_available_badge);

            // The current row's category is read before the cursor moves back to compare with the
            // previous row.
            String currentCat = cursor.getString(mCategoryNameColumnIdx);
            int nPosition = cursor.getPosition();
            if (nPosition > 0) {
                cursor.moveToPrevious();
            }
            View headerLayout = view.findViewById(R.id.category_header_view);

            if (showCategoryHeader(nPosition, currentCat, cursor)) {
                headerLayout.setVisibility(View.VISIBLE);
                catName.setText(currentCat);
            } else {
                headerLayout.setVisibility(View.GONE);
            }

            // Avoid old data by resetting cursor now back to the current.
            cursor.moveToPosition(nPosition);

            long itemId = cursor.getLong(mIdColumnIdx);
            GIQAncillaryRecord record = mItemMap.get(itemId);
            // Keep one record per item id in the map
            if (record == null) {
                record = new GIQAncillaryRecord(null, null);
                mItemMap.put(itemId, record);
            }

            CartItemTextLayout textLayout = (CartItemTextLayout) view.findViewById(R.id.item_layout);

            // Huck the ID into the item layout
            textLayout.mRowId = itemId;
            record.mName = cursor.getString(mDisplayTitleColumnIdx);
            textLayout.setItemName(record.mName);
            record.mDescription = cursor.getString(mDisplaySubtitleColumnIdx);
            textLayout.setDescriptionText(record.mDescription);
            record.mCategoryId = cursor.getLong(mCategoryIdColumnIdx);

            // The badge shows only when the offers flag is exactly 1. INVISIBLE keeps its space,
            // so rows stay aligned.
            offerIndicator.setVisibility((cursor.getInt(mOffersAvailableIdx) == 1) ? View.VISIBLE : View.INVISIBLE);

            CheckBox cb = (CheckBox) view.findViewById(R.id.itemCheckBox);
            // The listener is removed while setting the checked state, so that reusing a row view
            // does not fire onCheckedChanged and write a stale flag to the database.
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(cursor.getInt(mCheckedColumnIdx) == 1);
            cb.setOnCheckedChangeListener(this);

            bindPriceView(view, context, cursor);
        }

        /**
         * Chooses per-unit or per-weight pricing from the using-weight flag. The stored price
         * integer is set with a scale of 2. Quantity is an integer with scale 0 for per-unit rows,
         * or the weight string for per-weight rows. The resulting text is placed on the row's
         * layout.
         */
        protected void bindPriceView(View view, Context context, Cursor cursor) {
            CartItemTextLayout textLayout = (CartItemTextLayout) view.findViewById(R.id.item_layout);

            int nUsingWeight = cursor.getInt(mUsingWeightColumnIdx);
            FixedPointMath.Number nQuantity = new FixedPointMath.Number(1, 0);
            FixedPointMath.Number nPrice = new FixedPointMath.Number(1, 0);
            if (nUsingWeight == 0) {
                nPrice.setValue(cursor.getInt(mPricePerQtyColumnIdx), 2);
                nQuantity.setValue(cursor.getInt(mQuantityColumnIdx), 0);
            } else {
                nPrice.setValue(cursor.getInt(mPricePerWeightColumnIdx), 2);
                nQuantity.setValue(cursor.getString(mWeightColumnIdx));
            }
            String nValString = GroceryIQUtils.calculatePriceText(context, nQuantity, nPrice, nUsingWeight);
            textLayout.setPriceText(nValString);
        }
    }

    // Used to refresh screen when cursor data changes

    protected class GIQAncillaryObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            updateCheckedItemCount(mAdapter.getCursor());
        }

        @Override
        public void onInvalidated() {
            // intentional NOOP
        }
    }

    /**
     * Sync starts only when the key store exists and holds a user id. It then triggers AutoSync,
     * swaps the sync control for a progress indicator and tracks the event with the user id.
     * Otherwise it only logs a warning.
     */
    public void syncList() {
        UserActionTracking tracking = UserActionTracking.getInstance(this);

        GroceryIQKeyStore keyStore = GroceryIQApp.getKeyStore();
        boolean isLoggedIn = (keyStore != null) && (keyStore.getUserId() != null);
        if (isLoggedIn) {
            AutoSync.syncNow();
            if (isActionBarSupported()) {
                // On the action-bar path, the sync menu item gets a progress layout as its action
                // view.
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
        } else {
            Log.w(TAG, "GroceryIQApp.getKeyStore() returned null");
        }
    }

    /**
     * initSearch, cancelSearch and setAddToListButtonState use this to decide whether the sync
     * control should show.
     */
    protected boolean isLoggedIn() {
        return GroceryIQApp.getKeyStore().getUserId() != null;
    }

    /**
     * On the action-bar path the sync menu item is toggled only if it exists; otherwise the sync
     * container's visibility is set directly.
     */
    protected void showSyncButton(boolean show) {
        if (isActionBarSupported()) {
            MenuItem item = getOptionsMenuItem(R.id.menu_button_sync);
            if (item != null) {
                item.setVisible(show);
            }
        } else {
            if (show) {
                mSyncContainer.setVisibility(View.VISIBLE);
            } else {
                mSyncContainer.setVisibility(View.GONE);
            }
        }
    }
}
