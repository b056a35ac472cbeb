/*
 * Shows the history list, marks rows already on the shopping or favorites list, and lets the user
 * add all checked rows to either list or both in one step. The inherited list activity calls the
 * factory methods here to get the adapter, cursor and observer. The observer shows the
 * add-selected button only while some row is checked. That button opens a three-way dialog. The
 * user's choice drives one pass over the shared mCursor that adds each checked row, with
 * item-cache updates held off until the pass ends. The result is then reported by a toast or a
 * duplicates dialog, and the checks are cleared.
 */
package com.obletix.GroceryIQ;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQItemCache;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataProvider;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

public class GroceryIQHistoryListActivity extends GroceryIQAncillaryListActivity
		implements View.OnClickListener, DialogInterface.OnClickListener  {

	/**
	 * Hidden in onCreate, then shown or hidden by GIQHistoryObserver as checked items appear or
	 * vanish. Its click opens DIALOG_ADD_SELECTED.
	 */
	Button mAddSelectedButton;

	/**
	 * Ids passed to showDialog and built in onCreateDialog. One is the choose-a-list prompt; the
	 * other three are the duplicate notices for the shopping list, both lists and favorites.
	 */
	private static final int DIALOG_ADD_SELECTED = 100;
	private static final int DIALOG_LIST_DUPES = 101;
	private static final int DIALOG_SELECTED_DUPES = 102;
	private static final int DIALOG_FAVORITES_DUPES = 103;
	
	/**************************************************/
	/*               Protected Classes                */
	/**************************************************/
	

	protected class GIQHistoryObserver extends GIQAncillaryObserver {
		protected GIQHistoryObserver(){
			super();
		}
		//////////////////////////////////////////
		// Method : onNotifyExistsCheckedItems
		//////////////////////////////////////////
		@Override
		protected void onNotifyExistsCheckedItems(boolean existsCheckedItems){
			// INVISIBLE rather than GONE keeps the button's space in the layout, so the screen
			// does not shift when the first item is checked or the last one is unchecked.
			if (existsCheckedItems == true){
				mAddSelectedButton.setVisibility(View.VISIBLE);

			} else {
				mAddSelectedButton.setVisibility(View.INVISIBLE);

			}
		}
	}
	
	/**
	 * Adds list-membership icons to each row bound by the inherited adapter.
	 */
	protected class GIQHistoryAdapter extends GIQAncillaryAdapter{
		public GIQHistoryAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}
		@Override
		public void changeCursor(Cursor c) {
			super.changeCursor(c);
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor){
			// The base binding runs first; the code below only changes icon visibility and text
			// extents.
			super.bindView(view, context, cursor);

			// Get the components within the view.
			ImageView shoppingIndicator = (ImageView) view.findViewById(R.id.shopping_list_indicator);
			ImageView favoritesIndicator = (ImageView) view.findViewById(R.id.favorites_list_indicator);
			ImageView shoppingfavoritesIndicator = (ImageView) view.findViewById(R.id.shopping_favorites_list_indicator);

			TextView itemName = (TextView) view.findViewById(R.id.itemName);
			LinearLayout description = (LinearLayout) view.findViewById(R.id.discription_layout);

			// determine if we need to set the left side icons checks
			GroceryIQItemCache itemCache = GroceryIQItemCache.getInstance(GroceryIQHistoryListActivity.this.getApplicationContext());
			// Both flags are looked up in the app-wide GroceryIQItemCache for the row the cursor
			// is on. Together they pick one of four icon states.
			boolean isInShopping = itemCache.isItemInList(GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI, cursor);
			boolean isInFavorites = itemCache.isItemInList(GroceryIQUserDataOperations.OpFavoritesListItemSearch.CONTENT_URI, cursor);			if (isInShopping) {
				// At most one indicator is visible, and the combined one is used when the item is
				// on both lists. For example, shopping only shows shopping_list_indicator, and
				// neither list shows no icon. setTextExtents gets true whenever an icon is
				// visible, and false only in the no-icon case.
				if (isInFavorites) {
					shoppingIndicator.setVisibility(View.GONE);
					favoritesIndicator.setVisibility(View.GONE);
					shoppingfavoritesIndicator.setVisibility(View.VISIBLE);	
					// Set Text Width
					GroceryIQHistoryListActivity.this.setTextExtents(true, itemName, description);
				}
				else {
					shoppingIndicator.setVisibility(View.VISIBLE);
					favoritesIndicator.setVisibility(View.GONE);
					shoppingfavoritesIndicator.setVisibility(View.GONE);	
					// Set Text Width
					GroceryIQHistoryListActivity.this.setTextExtents(true, itemName, description);
				}
			}
			else {
				if (isInFavorites) {
					shoppingIndicator.setVisibility(View.GONE);
					favoritesIndicator.setVisibility(View.VISIBLE);
					shoppingfavoritesIndicator.setVisibility(View.GONE);		
					// Set Text Width
					GroceryIQHistoryListActivity.this.setTextExtents(true, itemName, description);
				}
				else {
					shoppingIndicator.setVisibility(View.GONE);
					favoritesIndicator.setVisibility(View.GONE);
					shoppingfavoritesIndicator.setVisibility(View.GONE);	
					// Set Text Width
					GroceryIQHistoryListActivity.this.setTextExtents(false, itemName, description);
				}
			}

		}    			
	}

	/**************************************************/
	/*                Interface Overrides             */
	/**************************************************/

	//////////////////////////////////////////
	// Method : onClick
	//////////////////////////////////////////
	@Override
	public void onClick(View view){
		// Only the add-selected button is handled; any other id passes through the switch with no
		// effect.
		switch (view.getId()) {
		case R.id.add_selected_button:
			showDialog(DIALOG_ADD_SELECTED);
			break;
		}
	}		
	//////////////////////////////////////////
	// Method : onClick
	//////////////////////////////////////////
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// All three buttons of the add dialog share this path. The button pressed picks the target
		// lists inside the loop and the message afterward: positive is the shopping list, neutral
		// is favorites, negative is both.
		switch(which){
			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEUTRAL:
			case DialogInterface.BUTTON_NEGATIVE:
				// Preserve the current item position, add all the selected items, then
				// put the item back where it was.
				int currentPos = mCursor.getPosition();
				// Throws if the cursor's projection lacks the checked column. A row counts as
				// selected only when that column is exactly 1.
				int columnCheck = mCursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED);
				// Starts true and is ANDed with every add result. One failed add marks the whole
				// batch failed, but the remaining rows are still added, because &= always
				// evaluates its right side.
				boolean success = true;
				int count = 0;
				
				// Suspend cache notifications
				GroceryIQUserDataProvider.disableItemCacheUpdate();

				// add selected items to the chosen list(s).
				boolean next = mCursor.moveToFirst();
				// moveToFirst returns false on an empty cursor, so the loop body never runs and
				// count stays 0.
				while (next) {
					if (mCursor.getInt(columnCheck) == 1) {
						++count;
						// addCurrentItemToList is called while mCursor sits on the checked row.
						// For both lists it runs twice per row, so 3 checked rows give 6 add
						// calls.
						if (which == DialogInterface.BUTTON_NEGATIVE){
							success &= addCurrentItemToList(GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
							success &= addCurrentItemToList(GroceryIQUserDataOperations.OpFavoritesListItemSearch.CONTENT_URI);
						}
						else if (which == DialogInterface.BUTTON_POSITIVE) {
							success &= addCurrentItemToList(GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
						}
						else if (which == DialogInterface.BUTTON_NEUTRAL) {
							success &= addCurrentItemToList(GroceryIQUserDataOperations.OpFavoritesListItemSearch.CONTENT_URI);
						}
					}
					next = mCursor.moveToNext();
				}
				
				// Restore cache notifications
				GroceryIQUserDataProvider.enableItemCacheUpdate((GroceryIQApp) this.getApplication());
				
				// Show appropriate message, and keep track of events.
				switch(which) {
					// A count above 1 picks the plural string; otherwise the singular one is used,
					// so a pass with zero checked rows still shows the singular message. If any
					// add failed, the duplicates dialog for that target replaces the toast and no
					// event is tracked.
					case DialogInterface.BUTTON_NEGATIVE:
						if (success) {
							if (count > 1){
								Toast.makeText(this, R.string.message_selected_list_plural, Toast.LENGTH_SHORT).show();
							}
							else {
								Toast.makeText(this, R.string.message_selected_list_singular, Toast.LENGTH_SHORT).show();
							}
							UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
							String countString = Integer.toString(count);
							// The both-lists event passes the count as both trailing arguments,
							// while the single-list events pass it once.
							tracking.trackEvent("BulkAddToBothFromHistory", countString, countString);
						}
						else {
							showDialog(DIALOG_SELECTED_DUPES);
						}
						break;
					case DialogInterface.BUTTON_POSITIVE:
						if (success) {
							if (count > 1){
								Toast.makeText(this, R.string.message_shopping_list_plural, Toast.LENGTH_SHORT).show();
							}
							else {
								Toast.makeText(this, R.string.message_shopping_list_singular, Toast.LENGTH_SHORT).show();
							}
							UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
							tracking.trackEvent("BulkAddToListFromHistory", Integer.toString(count));
						}
						else {
							showDialog(DIALOG_LIST_DUPES);
						}
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						if (success) {
							if (count > 1){
								Toast.makeText(this, R.string.message_favorites_plural, Toast.LENGTH_SHORT).show();
							}
							else {
								Toast.makeText(this, R.string.message_favorites_singular, Toast.LENGTH_SHORT).show();
							}
							UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
							tracking.trackEvent("BulkAddToFavFromHistory", Integer.toString(count));
						}
						else {
							showDialog(DIALOG_FAVORITES_DUPES);
						}
						break;
				}
				// put the cursor back where we started
				mCursor.moveToPosition(currentPos);

				// clear the list of selections
				clearCheckedItems();
				
				break;
		}
	}
	//////////////////////////////////////////
	// Method : getHelpStubId
	//////////////////////////////////////////
	@Override
	public int getHelpStubId(){
		return R.id.help_content_stub_history;
	}
	//////////////////////////////////////////
	// Method : onCreateDialog
	//////////////////////////////////////////
	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns null for any unknown id. Managed dialogs are created once per id and reused on
		// later showDialog calls.
		Dialog dialog = null;		
		switch (id){
			case DIALOG_ADD_SELECTED:
				// All three buttons route to this activity's onClick(DialogInterface, int), which
				// tells them apart by the which argument.
				dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.add_dialog_msg)
				.setPositiveButton(R.string.add_dialog_list, this)
				.setNeutralButton(R.string.add_dialog_favorites, this)
				.setNegativeButton(R.string.add_dialog_both, this)
				.create();
				break;
			case DIALOG_LIST_DUPES:
				dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.message_shopping_list_duplicate)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
							// No action is needed; the AlertDialog dismisses itself when the
							// button is pressed.
							public void onClick(DialogInterface dialog, int id){
							}
					})
				.create();
				break;
			case DIALOG_FAVORITES_DUPES:
				dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.message_favorites_duplicate)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id){
							}
					})
				.create();
				break;
			case DIALOG_SELECTED_DUPES:
				dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.message_selected_list_duplicate)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id){
							}
					})
				.create();
				break;		
		}
		return dialog;	
	}
	//////////////////////////////////////////
	// Method : onCreate
	//////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		// Set the help id for this list.
		mHelpFrame.setHelpId(3);

    	// set the header string
        TextView titleText = (TextView)findViewById(R.id.list_title);
        titleText.setText(R.string.history_tab_name);

        // This activity is the click listener. The button stays hidden until the observer reports
        // checked items.
        mAddSelectedButton = (Button) findViewById(R.id.add_selected_button);
    	mAddSelectedButton.setOnClickListener(this);
    	mAddSelectedButton.setVisibility(View.INVISIBLE);

	}

    //////////////////////////////////////////
	// Method : createAdapterInstance
	//////////////////////////////////////////
	@Override
	protected GIQAncillaryAdapter createAdapterInstance() {
		// The adapter is created without a cursor; bindView above adds the history-specific icons
		// to each row.
		return new GIQHistoryAdapter(this, R.layout.ancillary_list_item, null);
	}
	
	//////////////////////////////////////////
	// Method : getCursorInstanceUri
	//////////////////////////////////////////
	@Override
	protected Uri getCursorInstanceUri() {
		return GroceryIQUserDataOperations.OpHistoryListItemSearch.CONTENT_URI;
	}
	
	//////////////////////////////////////////
	// Method : createCursorInstance
	//////////////////////////////////////////
	@Override
	protected Cursor createCursorInstance() {
		// managedQuery ties the cursor to the activity lifecycle. No selection or sort order is
		// given, so rows come in whatever order the history search URI returns.
		return managedQuery(GroceryIQUserDataOperations.OpHistoryListItemSearch.CONTENT_URI, 
				ANCILLARY_PROJECTION, null, null, 
				null);
	}
	
	//////////////////////////////////////////
	// Method : createDataObserverInstance
	//////////////////////////////////////////
	@Override
	protected GIQAncillaryObserver createDataObserverInstance() {
		return new GIQHistoryObserver();
	}

    @Override
    public void onStart() {
	    super.onStart();
	    // Paired with resetHelp in onStop, so the help frame is set up each time the activity
	    // becomes visible.
	    mHelpFrame.initializeHelp();
    }

    @Override
    public void onStop() {
        super.onStop();
        mHelpFrame.resetHelp();
    }
    
	@Override
	public void onPause() {
		// Logs how long the history view was shown, from mStartTime to now, before the superclass
		// pause runs.
		UserActionTracking tracking = UserActionTracking.getInstance(this);
		tracking.trackEvent("ShowedView", tracking.getSessionId(), "History", null, mStartTime, Long.valueOf(System.currentTimeMillis()));
		super.onPause();
	}
    
}
