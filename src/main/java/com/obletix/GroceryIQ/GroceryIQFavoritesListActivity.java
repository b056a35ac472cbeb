/*
 * Shows the favorites tab as a list activity built on GroceryIQAncillaryListActivity, supplying
 * its adapter, cursor URI, query and data observer through factory overrides. Each row shows
 * whether the item is already on the current shopping list and what it costs. When rows are
 * checked, the observer swaps the add button for an add-selected button, and clicking it adds
 * every checked row to the current list, reports the result and clears the checks. The back key
 * goes to the cart tab, and onPause logs how long the view was shown.
 */
package com.obletix.GroceryIQ;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQItemCache;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataProvider;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

public class GroceryIQFavoritesListActivity extends GroceryIQAncillaryListActivity implements View.OnClickListener,
        DialogInterface.OnClickListener {
    ImageButton mAddButton;
    Button mAddToListButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHelpFrame.setHelpId(1);

        TextView titleView = (TextView) findViewById(R.id.list_title);
        titleView.setText(R.string.favorites_tab_name);
        
        mAddButton = (ImageButton) findViewById(R.id.list_add_button);
        mAddButton.setOnClickListener(this);
        mAddButton.setVisibility(View.VISIBLE);
        
        mAddToListButton = (Button) findViewById(R.id.add_selected_to_list_button);
        mAddToListButton.setOnClickListener(this);
        // Kept hidden until the observer reports checked items.
        mAddToListButton.setVisibility(View.GONE);
    }

    protected class GIQFavoritesAdapter extends GIQAncillaryAdapter {
        public GIQFavoritesAdapter(Context context, int layout, Cursor cursor) {
            super(context, layout, cursor);
        }

        @Override
        public void changeCursor(Cursor c) {
            super.changeCursor(c);
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            
            ImageView shoppingIndicator = (ImageView) view.findViewById(R.id.shopping_list_indicator);
            TextView itemName = (TextView) view.findViewById(R.id.itemName);
            LinearLayout description = (LinearLayout)view.findViewById(R.id.discription_layout);
            GroceryIQItemCache itemCache = GroceryIQItemCache.getInstance(getApplicationContext());
            // Membership is looked up in the item cache rather than by a new query, and the
            // indicator and text extents follow the result.
            if (itemCache.isItemInList(GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI, cursor)) {
                // Item is in list
                shoppingIndicator.setVisibility(View.VISIBLE);
                setTextExtents(true, itemName, description);
            } else {
                // Item is not in list
                shoppingIndicator.setVisibility(View.GONE);
                setTextExtents(false, itemName, description);
            }
            // Set the price text on this item.
            GroceryIQItemCartTextLayout textLayout =
                (GroceryIQItemCartTextLayout) view.findViewById(R.id.item_layout);
            // A value of 0 selects per-quantity pricing from integer columns; any other value
            // selects per-weight pricing with the weight read as a string.
            int nUsingWeight = cursor.getInt(mUsingWeightColumnIdx);

            // Both start at 1, and then one branch overwrites both.
            GroceryIQFixedPointMath.Number nQuantity = new GroceryIQFixedPointMath.Number(1, 0);
            GroceryIQFixedPointMath.Number nPrice =  new GroceryIQFixedPointMath.Number(1, 0);

            if (nUsingWeight == 0) {
                nPrice.setValue(cursor.getInt(mPricePerQtyColumnIdx), 2);
                nQuantity.setValue(cursor.getInt(mQuantityColumnIdx), 0);
            } else {
                nPrice.setValue(cursor.getInt(mPricePerWeightColumnIdx), 2);
                nQuantity.setValue(cursor.getString(mWeightColumnIdx));
            }

            // The weight flag is passed along so the text can be built for the pricing mode chosen
            // above.
            String nValString = GroceryIQUtils.calculatePriceText(context, nQuantity, nPrice, nUsingWeight);
            textLayout.setPriceText(nValString);

            Long id = cursor.getLong(mIdColumnIdx);
            if (mLastSelected > -1 && mLastSelected == id) {
            }
        }
    }

    protected class GIQFavoritesObserver extends GIQAncillaryObserver {
        protected GIQFavoritesObserver() {
            super();
        }

        /**
         * Exactly one of the two buttons is visible after each notification.
         */
        @Override
        protected void onNotifyExistsCheckedItems(boolean existsCheckedItems) {
            if (existsCheckedItems) {
                mAddToListButton.setVisibility(View.VISIBLE);
                mAddButton.setVisibility(View.GONE);
            }
            else {
                mAddToListButton.setVisibility(View.GONE);
                mAddButton.setVisibility(View.VISIBLE);
            }            
        }        
    }

    @Override
    protected GIQAncillaryAdapter createAdapterInstance() {
        // Created with no cursor; each row is inflated from ancillary_list_item.
        return new GIQFavoritesAdapter(this, R.layout.ancillary_list_item, null);
    }

    @Override
    protected Uri getCursorInstanceUri() {
        return GroceryIQUserDataOperations.OpFavoritesListItemSearch.CONTENT_URI;
    }

    
    @Override
    protected Cursor createCursorInstance() {
        // managedQuery ties the cursor's lifecycle to this activity; there is no selection and no
        // sort order.
        return managedQuery(GroceryIQUserDataOperations.OpFavoritesListItemSearch.CONTENT_URI,
        		            ANCILLARY_PROJECTION,
        		            null, null, null);
    }

    @Override
    protected GIQAncillaryObserver createDataObserverInstance() {
        return new GIQFavoritesObserver();
    }
    
    /**
     * Dialog id passed to showDialog when a bulk add fails; onCreateDialog builds it and returns
     * null for any other id.
     */
    private static final int DIALOG_LIST_DUPES = 100;
    
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
        case DIALOG_LIST_DUPES:
            dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.message_shopping_list_duplicate)
                .setPositiveButton(R.string.ok, this)
                .create();
            break;

        default:
            dialog = null;
            break;
        }
        return dialog;
    }

    public void onClick(DialogInterface dialog, int which) {
        // No action on clicking the 'OK' button, just dismiss.
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.list_add_button: {
            // Navigate forward to the products list
            Intent displayProductListIntent = new Intent(this, GroceryIQItemSearchTabs.class);
            displayProductListIntent.setData(GroceryIQUserDataOperations.OpFavoritesListItemSearch.CONTENT_URI);
            startActivity(displayProductListIntent);                    
        }
            break;
            
        case R.id.add_selected_to_list_button:
            // Save the cursor's position
            int currentPos = mCursor.getPosition();

            // Throws IllegalArgumentException if the projection lacks the checked column.
            int checkedColumnIdx = mCursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED);
            boolean success = true;
            int count = 0;

            //this makes sure that during the bulk add the UI is not updated after every insert
            GroceryIQUserDataProvider.disableItemCacheUpdate();
            
            // Visits every row; on an empty cursor moveToFirst is false, so nothing runs, count
            // stays 0, success stays true and the singular toast is shown.
            for (boolean hasMore = mCursor.moveToFirst(); hasMore; hasMore = mCursor.moveToNext()) {
                if (mCursor.getInt(checkedColumnIdx) == 1) {
                    ++count;
                    // Non-short-circuit & makes addCurrentItemToList run for every checked row
                    // even after a failure, while mCursor sits on that row. With three checked
                    // rows and the second failing, all three are tried, success ends false and the
                    // dialog is shown.
                    success = addCurrentItemToList(GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI) & success;
                }
            }

            // Re-enables the cache updates turned off before the loop, so the UI refreshes once
            // for the whole batch.
            GroceryIQUserDataProvider.enableItemCacheUpdate((GroceryIQApp)getApplication());
            
            // Put the cursor back
            mCursor.moveToPosition(currentPos);

            if (success) {
                // Choose the plural or singular message depending on the number of items added.
                if (count > 1) {
                    Toast.makeText(this, R.string.message_shopping_list_plural, Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, R.string.message_shopping_list_singular, Toast.LENGTH_SHORT).show();
                }
                
                UserActionTracking userTracking = UserActionTracking.getInstance(getApplicationContext());
                // The event carries the number of rows that were checked, as a string.
                userTracking.trackEvent("BulkAddToListFromFav", Integer.toString(count));
            }
            else {
                // Shown when any add returned false, even if other rows were added.
                showDialog(DIALOG_LIST_DUPES);
            }
            // Runs in both outcomes, so a new selection starts empty.
            clearCheckedItems();
            break;
        }
    }

    @Override
	public boolean onSearchRequested() {
    	// The TARGET_URI extra scopes the search to favorites; startSearch opens with no initial
    	// query and without global search.
    	Bundle searchData = new Bundle();
		searchData.putParcelable("TARGET_URI",
				GroceryIQUserDataOperations.OpFavoritesListItemSearch.CONTENT_URI);
		startSearch(null, false, searchData, false);
		return true;
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back always starts the cart navigation intent, addressed to GroceryIQTab with the parent
        // activity as its context; every other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // navigate to the cart tab
            Intent navigateIntent = new Intent(
                    "com.obletix.GroceryIQ.action.NAVIGATE_CART", null,
                    getParent(), GroceryIQTab.class);
            startActivity(navigateIntent);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    @Override
    public void onPause() {
        UserActionTracking tracking = UserActionTracking.getInstance(this);
        // Logs the span from mStartTime to now before the superclass pause runs.
        tracking.trackEvent("ShowedView", tracking.getSessionId(), "Favorites", null, mStartTime,
            Long.valueOf(System.currentTimeMillis()));
        super.onPause();
    }
    
    @Override
    public int getHelpStubId() {
        return R.id.help_content_stub_favorites;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Help is set up each time the activity starts, after the superclass start.
        mHelpFrame.initializeHelp();
    }
}
