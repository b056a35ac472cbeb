/*
 * Shows item records passed in the intent as a checkable list and adds the checked ones to a
 * grocery list under the target URI. Each row's checked state lives in mCheckedItems, keyed by
 * position, and a missing key counts as checked, so every row starts selected. The checked count
 * decides whether the add control is shown. That control is the action bar menu item when an
 * action bar is supported, otherwise a button in the layout. Tapping a row opens
 * ItemSearchActivity, and the record it returns replaces that row.
 */
package com.obletix.GroceryIQ;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.obletix.GroceryIQ.app.ActionBarBaseListActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.mobile.userdata.UserDataOperations;

import java.util.ArrayList;

public class SearchResultsActivity extends ActionBarBaseListActivity implements View.OnClickListener,
        SearchResultsAdapter.Callbacks {
    public static final String EXTRA_DATA = "extra.raw.data";
    public static final String EXTRA_URI_STRING = "extra.uri.string";
    /**
     * Request code for the row replacement search, matched in onActivityResult.
     */
    public static final int REQUEST_ITEM_SEARCH = 200;

    private ArrayList<ItemRecord> mItemRecords;
    private SearchResultsAdapter mAdapter;
    private SparseBooleanArray mCheckedItems;
    private Uri mTargetUri;
    private View mAddToListButton;
    private MenuItem mAddToListActionButton;
    /**
     * Kept in step with mCheckedItems by onClick and recomputed from scratch in onResume.
     */
    private int mCheckedCount = 0;
    /**
     * Row index to overwrite when ItemSearchActivity returns a record.
     */
    private int mSelectedItem;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_results_activity);
        // Without an action bar the layout button is used instead, hidden until something is
        // checked.
        if (!isActionBarSupported()) {
            mAddToListButton = findViewById(R.id.add_selected_to_list_button);
            mAddToListButton.setOnClickListener(this);
            mAddToListButton.setVisibility(View.GONE);
        }
        mTargetUri = Uri.parse(getIntent().getStringExtra(EXTRA_URI_STRING));
        mItemRecords = getInitialData();
        resetAdapter();
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mCheckedItems = new SparseBooleanArray();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // The menu item exists only now, so visibility is applied again once it is found.
        mAddToListActionButton = getOptionsMenuItem(R.id.menu_button_addtolist);
        updateAddToListButton();
        return result;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ItemRecord record = mAdapter.getItem(position);
        Intent intent = new Intent(this, ItemSearchActivity.class);
        intent.setData(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
        intent.putExtra(SearchManager.QUERY, record.getName());
        mSelectedItem = position;
        startActivityForResult(intent, REQUEST_ITEM_SEARCH);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            case R.id.menu_button_addtolist: {
                addItemsToList();
                setResult(RESULT_OK);
                finish();
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ITEM_SEARCH && resultCode == RESULT_OK) {
            // The chosen record replaces the tapped row and the adapter is rebuilt. Checked state
            // is kept by position, so the row keeps its earlier checked state.
            ItemRecord record = (ItemRecord) data.getParcelableExtra("extra.item.record.chosen");
            mItemRecords.set(mSelectedItem, record);
            resetAdapter();
        }
    }

    /**
     * Falls back to an empty list when there is no intent or no records extra, so mItemRecords is
     * never null afterwards.
     */
    public ArrayList<ItemRecord> getInitialData() {
    	Intent intent = getIntent();
    	ArrayList<ItemRecord> recordsArrayList;
    	if (intent != null) {
	        recordsArrayList = getIntent().getParcelableArrayListExtra(EXTRA_DATA);
	        if (recordsArrayList != null) {
	        	return recordsArrayList;
	        }
    	}
        recordsArrayList = new ArrayList<ItemRecord>();
    	return recordsArrayList;
    }

    protected void resetAdapter() {
        // The adapter gets a copy as an array, so later changes to mItemRecords show only after
        // the next resetAdapter.
        ItemRecord[] dataArray = new ItemRecord[mItemRecords.size()];
        mItemRecords.toArray(dataArray);
        mAdapter = new SearchResultsAdapter(this, dataArray, this, this);
        setListAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.add_selected_to_list_button: {
                addItemsToList();
                setResult(RESULT_OK);
                finish();
                break;
            }
            case R.id.checkbox: {
                // The adapter tags each checkbox with its row position. An unset row reads as
                // checked, so the first tap unchecks it: true becomes false and the count drops by
                // one.
                int position = (Integer)v.getTag();
                boolean checked = !mCheckedItems.get(position, true);
                mCheckedItems.put(position, checked);
                mCheckedCount = checked ? mCheckedCount + 1 : mCheckedCount - 1;
                updateAddToListButton();
                break;
            }
        }
    }

    private void updateAddToListButton() {
        if (isActionBarSupported() && mAddToListActionButton != null) {
            mAddToListActionButton.setVisible(mCheckedCount > 0);
        }
        else if (mAddToListButton != null) {
            mAddToListButton.setVisibility(mCheckedCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    protected void addItemsToList() {
        String key = getIntent().getStringExtra("extra.list.destination");
        // Any key other than FAVORITES, including none, selects list type 1.
        int listType = TextUtils.equals("FAVORITES", key) ? 2 : 1;
        Long selectedList = GroceryList.getLastSelectedList(this, listType);
        for (int i = 0; i < mAdapter.getCount(); ++i) {
            // Every row not explicitly unchecked is added, including no-match rows whose checkbox
            // the adapter hides.
            if (mCheckedItems.get(i, true)) {
                ItemRecord record = mAdapter.getItem(i);
                record.addToItemList(mTargetUri, selectedList, this, (GroceryIQApp)getApplication());
            }
        }
        // Drops the cached item count for the target list so it is recounted after the additions.
        GroceryList.ItemCountCache.remove(selectedList, listType);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recounts from the adapter because rows never touched default to checked. With five rows
        // and one unchecked, the count is four.
        mCheckedCount = 0;
        for (int i = 0; i < mAdapter.getCount(); ++i) {
            boolean checked = mCheckedItems.get(i, true);
            mCheckedCount = checked ? mCheckedCount + 1 : mCheckedCount;
        }
        updateAddToListButton();
    }

    @Override
    public ActionBarInfo getActionBarInfo() {
    	boolean hidden = true;
        ActionBarInfo info = new ActionBarInfo(getResources().getString(R.string.item_search_results),
                hidden, R.menu.search_results_activity_menu);
        info.activityHeader = R.id.results_header;
        return info;
    }

    @Override
    public boolean getItemChecked(int position) {
        // Before onCreate creates the array this reports false, and afterwards untouched rows
        // report true.
        return mCheckedItems != null ? mCheckedItems.get(position, true) : false;
    }
}
