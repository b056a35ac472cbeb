/*
 * Shows the history list (list type 4) and lets the user check items and copy them into the
 * shopping list, favorites, or both. A sync button or menu item starts a list sync. A broadcast
 * receiver, registered in onResume and unregistered in onPause, restores the sync controls when a
 * sync-completed broadcast arrives. The add dialog's three buttons share one handler. It walks the
 * cursor and inserts each checked row inside a database transaction with item-cache updates
 * paused. It then reports a toast or a duplicate notice. The adapter marks each row with whether
 * its item is already in the shopping list, favorites or both.
 */
package com.obletix.GroceryIQ.listbuilding;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryList;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.analytics.AnalyticsManager;
import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.GroceryIQ.core.OfferMatcher;
import com.obletix.GroceryIQ.core.Query;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.ItemCache;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataProvider;
import com.obletix.mobile.userdata.UserDataTableDefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HistoryListActivity extends AncillaryListActivity implements View.OnClickListener, DialogInterface.OnClickListener {
	private static final String TAG = "HistoryListActivity";
	
    /**
     * Kept as a field so the same instance can be unregistered. The flag below guards against
     * registering twice or unregistering when not registered, which Android rejects with an
     * exception.
     */
    private HistoryListListener mHistoryListListener;
    private boolean mHistoryListListenerRegistered;
	
    /**
     * Dialog ids: one three-button add chooser and one duplicate notice per destination.
     */
    private static final int DIALOG_ADD_SELECTED = 100;
    private static final int DIALOG_LIST_DUPES = 101;
    private static final int DIALOG_SELECTED_DUPES = 102;
    private static final int DIALOG_FAVORITES_DUPES = 103;
    
	@Override
	protected String getTag() {
		return TAG;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if (mSyncButton != null) {
        	mSyncButton.setOnClickListener(this);
        }
        
        // Restores the last list selected for list type 4, the same type returned by getListType
        // and used in createItemRecord.
        mListId = GroceryList.getLastSelectedList(this, 4);
        
        mHistoryListListener = new HistoryListListener(this);
        mHistoryListListenerRegistered = false;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

    	AnalyticsManager.getInstance().recordEvent("list.Visit.hist");

    	// Registers at most once per resume; onPause clears the flag after unregistering.
    	if (!mHistoryListListenerRegistered) {
    		registerReceiver(mHistoryListListener, new IntentFilter("com.obletix.mobile.listsharing.ListSyncService.SyncCompleted"));
    		mHistoryListListenerRegistered = true;
    	}

    	// The sync button is shown only when a user is logged in.
    	showSyncButton(isLoggedIn());
    }
    
	@Override
	protected GIQAncillaryAdapter createAdapterInstance() {
		return new GIQHistoryAdapter(this, R.layout.ancillary_list_item, null);
	}

	@Override
	protected Uri getCursorInstanceUri() {
		return UserDataOperations.OpHistoryListItemSearch.CONTENT_URI;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;

		switch (id) {
		case DIALOG_ADD_SELECTED:
			// Positive adds to the shopping list, neutral to favorites, negative to both; all
			// three are handled by onClick(DialogInterface, int).
			dialog = new AlertDialog.Builder(this).setMessage(R.string.add_dialog_msg)
					.setPositiveButton(R.string.add_dialog_list, this)
					.setNeutralButton(R.string.add_dialog_favorites, this)
					.setNegativeButton(R.string.add_dialog_both, this)
					.create();
			break;
			
		case DIALOG_LIST_DUPES:
			// The duplicate notices only inform; their OK buttons do nothing beyond closing.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.message_shopping_list_duplicate)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	// no-op
                        }
                    }).create();
			break;

		case DIALOG_SELECTED_DUPES:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.message_selected_list_duplicate)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	// no-op
                        }
                    }).create();
			break;

		case DIALOG_FAVORITES_DUPES:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.message_favorites_duplicate)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	// no-op
                        }
                    }).create();
			break;
			
		default:
			dialog = null;
			break;
		}
		
		return dialog;
	}

	@Override
	public void onClick(View view) {
		// Sync and add-selected buttons are handled here; any other view goes to the base class.
		switch (view.getId()) {
                case R.id.list_sync_button:
                        syncList();
                        break;

		case R.id.add_selected_to_list_button:
			showDialog(DIALOG_ADD_SELECTED);
			break;
			
		default:
			super.onClick(view);
			break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case Dialog.BUTTON_POSITIVE:
		case Dialog.BUTTON_NEUTRAL:
		case Dialog.BUTTON_NEGATIVE:
			// The cursor position is saved because the loop below moves the cursor across every
			// row; it is restored before the checks are cleared.
			int pos = mCursor.getPosition();
			int cColumn = mCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED);
			long listId = -1;

			boolean allAddedSuccessfully = true;
			int addedCount = 0;
			ArrayList<Long> addedItemIds = new ArrayList<Long>();
			SQLiteDatabase db = UserDataProvider.getDBInstance();
			// Item-cache updates are paused for the batch and resumed, with the application passed
			// in, after the transaction ends, so the cache isn't refreshed per insert.
			UserDataProvider.disableItemCacheUpdate();
			db.beginTransaction();

			// find the index of the list column
			int listIdColumnIndex = mCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID);
			
			// Only rows whose checked column equals 1 are added; the destination list id is read
			// from each row's STOREID column.
			for (boolean more = mCursor.moveToFirst(); more; more = mCursor.moveToNext()) {
				listId = mCursor.getLong(listIdColumnIndex);				
				if (mCursor.getInt(cColumn) == 1) {
					// addedCount counts checked rows, not inserts, so a row added to both lists
					// counts once.
					++addedCount;
					long addResult;
					if (which == Dialog.BUTTON_NEGATIVE) {
						addResult = addCurrentItemToList(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, listId);
						// A result of -1 from addCurrentItemToList clears allAddedSuccessfully
						// without stopping the loop. Other results are collected as inserted ids
						// for the offer matcher.
						allAddedSuccessfully &= (addResult != -1);
						if (addResult != -1) {
							addedItemIds.add(addResult);
						}
						addResult = addCurrentItemToList(UserDataOperations.OpFavoritesListItemSearch.CONTENT_URI, listId);
						allAddedSuccessfully &= (addResult != -1);
						if (addResult != -1) {
							addedItemIds.add(addResult);
						}
						// Cached item counts for the row's list are dropped per destination: key 1
						// alongside the shopping-list insert, key 2 alongside the favorites
						// insert.
						GroceryList.ItemCountCache.remove(listId, 1);
						GroceryList.ItemCountCache.remove(listId, 2);
					} else if (which == Dialog.BUTTON_POSITIVE) {
						addResult = addCurrentItemToList(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, listId);
						allAddedSuccessfully &= (addResult != -1);
						if (addResult != -1) {
							addedItemIds.add(addResult);
						}
						GroceryList.ItemCountCache.remove(listId, 1);
					} else if (which == Dialog.BUTTON_NEUTRAL) {
						addResult = addCurrentItemToList(UserDataOperations.OpFavoritesListItemSearch.CONTENT_URI, listId);
						allAddedSuccessfully &= (addResult != -1);
						if (addResult != -1) {
							addedItemIds.add(addResult);
						}
						GroceryList.ItemCountCache.remove(listId, 2);
					}
				}
			}
			
			// The transaction is always marked successful, so the inserts that worked are
			// committed even if another returned -1.
			db.setTransactionSuccessful();
			db.endTransaction();
			UserDataProvider.enableItemCacheUpdate((GroceryIQApp)getApplication());	
			// Offer matching receives only the ids that were actually inserted.
			OfferMatcher.onListItemsModified(addedItemIds, this);
			
			// Each button gets a singular or plural toast and a tracking event when every insert
			// worked, otherwise the duplicate dialog for that destination. Example: three checked
			// rows sent to favorites with one insert returning -1 shows DIALOG_FAVORITES_DUPES,
			// while the other two stay added.
			if (which == Dialog.BUTTON_NEGATIVE) {
				if (allAddedSuccessfully) {
					if (addedCount > 1) {
						Toast.makeText(HistoryListActivity.this, R.string.message_selected_list_plural, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(HistoryListActivity.this, R.string.message_selected_list_singular, Toast.LENGTH_SHORT).show();
					}
					UserActionTracking uat = UserActionTracking.getInstance(getApplicationContext());
					String countStr = Integer.toString(addedCount);
					uat.trackEvent("BulkAddToBothFromHistory", countStr, countStr); // Count is both label and value
				} else {
					showDialog(DIALOG_SELECTED_DUPES);
				}
			} else if (which == Dialog.BUTTON_POSITIVE) {
				if (allAddedSuccessfully) {
					if (addedCount > 1) {
						Toast.makeText(HistoryListActivity.this, R.string.message_shopping_list_plural, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(HistoryListActivity.this, R.string.message_shopping_list_singular, Toast.LENGTH_SHORT).show();
					}
					UserActionTracking uat = UserActionTracking.getInstance(getApplicationContext());
					uat.trackEvent("BulkAddToListFromHistory", Integer.toString(addedCount));
				} else {
					showDialog(DIALOG_LIST_DUPES);
				}
			} else if (which == Dialog.BUTTON_NEUTRAL) {
				if (allAddedSuccessfully) {
					if (addedCount > 1) {
						Toast.makeText(HistoryListActivity.this, R.string.message_favorites_plural, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(HistoryListActivity.this, R.string.message_favorites_singular, Toast.LENGTH_SHORT).show();
					}
					UserActionTracking uat = UserActionTracking.getInstance(getApplicationContext());
					uat.trackEvent("BulkAddToFavFromHistory", Integer.toString(addedCount));
				} else {
					showDialog(DIALOG_FAVORITES_DUPES);
				}
			}
			
			// Puts the cursor back where it was, then unchecks all rows.
			mCursor.moveToPosition(pos);
			clearCheckedItems();
			break;
		}
	}
	
    @Override
    protected boolean canAddItemsToList() {
    	return false;
    }

	@Override
	public String getActionBarTitle() {
		return this.getResources().getString(R.string.history_items);
	}

	@Override
	public int getActionBarMenuLayout() {
		return R.menu.history_list_activity_menu;
	}

	@Override
	public int getActionBarMenuGroup() {
		return R.id.menugroup_history_list_activity;
	}

	@Override
	public int getActionBarListNavigationPosition() {
		return mNavigationAdapter.getAdapterPositionFromListId(mListId);
	}

	@Override
	protected int getListType() {
		return 4;
	}
	
    @Override
	public void dispatchPrepareOptionsMenu(Menu menu) {
    	super.dispatchPrepareOptionsMenu(menu);
    	// Menu preparation re-evaluates the sync button against the login state each time.
    	showSyncButton(isLoggedIn());
	}
    
    @Override
	public boolean dispatchOptionsItemSelected(MenuItem item) {

		// Add and sync menu items reuse the same actions as the buttons; anything else is passed
		// to the base class, whose result is returned.
		boolean handled = true;

		switch (item.getItemId()) {
		
		case R.id.menu_button_addtolist:
			showDialog(DIALOG_ADD_SELECTED);
			break;
			
		case R.id.menu_button_sync:
			syncList();
			break;
			
		default:
			handled = super.dispatchOptionsItemSelected(item);
			break;
		}

		return handled;
	}
    
    @Override
    public void onPause() {
        // Logs the time spent on this view, from mStartTime to now, before unregistering the
        // receiver and calling super.
        UserActionTracking uat = UserActionTracking.getInstance(this);
        uat.trackEvent("ShowedView", uat.getSessionId(), "History", null, mStartTime, System.currentTimeMillis());
    	if (mHistoryListListenerRegistered) {
    		unregisterReceiver(mHistoryListListener);
    		mHistoryListListenerRegistered = false;
    	}

    	super.onPause();
    }
    
    @Override
    protected ItemRecord createItemRecord(long id) {
    	return new ItemRecord(id, 4);
    }

	protected class GIQHistoryAdapter extends GIQAncillaryAdapter {

		public GIQHistoryAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}
		
		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ImageView ancillaryIndicator = (ImageView)view.findViewById(R.id.shopping_list_indicator);
			ItemCache ic = ItemCache.getInstance(HistoryListActivity.this.getApplicationContext());

			// ItemCache reports whether the row's item is already in the shopping list and in
			// favorites. The pair picks one of three drawables, and neither leaves resource at -1.
			boolean inShopping = ic.isItemInList(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, cursor);
			boolean inFavorites = ic.isItemInList(UserDataOperations.OpFavoritesListItemSearch.CONTENT_URI, cursor);
			int resource = -1;
			
			if (inShopping) {
				if (inFavorites) {
					resource = R.drawable.ind_shopping_favorites;
				} else {
					resource = R.drawable.ind_shopping;
				}
			} else if (inFavorites) {
				resource = R.drawable.ind_favorites;
			}
			
			if (resource != -1) {
				ancillaryIndicator.setImageDrawable(HistoryListActivity.this.getResources().getDrawable(resource));
			}
			// Rows are recycled, so visibility is set on every bind, hiding the indicator when
			// neither list holds the item.
			ancillaryIndicator.setVisibility((resource != -1) ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	protected Query getSearchQuery(String query) {
		return new HistoryQuery(query, this);
	}

	@Override
	protected int getSearchHintTextId() {
		return R.string.search_history_items;
	}

	@Override
	protected int getListEmptyTextId() {
		return R.string.history_empty_list;
	}
	
	public class HistoryQuery extends AncillaryFTSQuery {
        public HistoryQuery(String queryStr, Context context) {
            super(queryStr, context);
        }

		@Override
		protected String getSelectionMatchFieldName() {
            return UserDataTableDefs.ListItemsTableDef.QUALIFIED_CLEARED;
		}
	}

	@Override
	protected String getSearchTrackingEventName() {
		return "HistorySearchResultsCount";
	}
	
	
    protected class HistoryListListener extends BroadcastReceiver {
    	
    	/**
    	 * Weak reference so the registered receiver doesn't keep the activity alive.
    	 */
    	private WeakReference<HistoryListActivity> mHistoryListActivityWeakRef;
    	
    	public HistoryListListener(HistoryListActivity historyListActivity) {
			mHistoryListActivityWeakRef = new WeakReference<HistoryListActivity>(historyListActivity);
		}

		@Override
    	public void onReceive(Context context, Intent intent) {
    		
    		HistoryListActivity historyListActivity = mHistoryListActivityWeakRef.get();
    		
    		// On sync completion, action-bar devices rebuild the hosting tab activity's options
    		// menu; otherwise the sync button is shown again and its progress indicator hidden.
    		if (intent.getAction().equals("com.obletix.mobile.listsharing.ListSyncService.SyncCompleted")) {
                  if(historyListActivity.isActionBarSupported())
                  {
                      historyListActivity.getMainTabActivity().invalidateOptionsMenu();
                  }
                  else
                  {
                      historyListActivity.mSyncButton.setVisibility(View.VISIBLE);
                      historyListActivity.mSyncProgress.setVisibility(View.GONE);
                  }
    		}
    	}
    }
}
