package com.obletix.GroceryIQ.core;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.obletix.mobile.couponing.Offer;
import com.obletix.mobile.listsharing.ListSyncService;
import com.obletix.mobile.userdata.UserDataOperations.OpItemsList;
import com.obletix.mobile.userdata.UserDataOperations.OpOffersForListItems;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemsTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.OffersForListItemsTableDef;

import java.util.ArrayList;
import java.util.Collection;

/**
 * OfferMatcher class is responsible for matching newly added or
 * modified coupons to items in the user's lists or item being added to them.
 *
 */
public class OfferMatcher
{
	/** Static Members */
	private static final String TAG = "ListOfferMatchingObserver";
	private static OfferMatcher mInstance = null;
	static final Object sLock = new Object();
	public static final String[] LIST_ITEMS_PROJECTION = new String[] {
		ListItemsTableDef.QUALIFIED_ROWID,						// 0
		ListItemsTableDef.QUALIFIED_CATEGORYID,					// 1
		ListItemsTableDef.QUALIFIED_BRAND,						// 2
		ListItemsTableDef.QUALIFIED_MODTIME					// 3
	};
	
	/** Members */
	private Context mContext;
	private BroadcastReceiver mReceiver;

	/*
	 * Get singleton instance of object
	 */
	public static OfferMatcher getInstance(Application app)
	{
		// The instance is created once under sLock. Later calls return it no matter which
		// Application they pass.
		synchronized(sLock) {
		    if (mInstance == null) {
		        mInstance = new OfferMatcher(app);
		    }
		    return mInstance;
		}
	}

	/*
	 * Register application receiver for list sync results.
	 */
	public void startObservingSyncChanges()
	{
		// This action must match the one checked in ListSyncChangeReceiver.onReceive.
		IntentFilter filter = new IntentFilter("com.obletix.mobile.listsharing.ListSyncService.SyncChangesReceived");
		mContext.registerReceiver(mReceiver, filter);	
	}

	/*
	 * Unregister application receiver for list sync results.
	 */
	public void stopObservingSyncChanges()
	{
		// Calls must be paired with startObservingSyncChanges. Android throws
		// IllegalArgumentException when unregistering a receiver that is not registered.
		mContext.unregisterReceiver(mReceiver);	
	}

	/**
	 * When the offers update process module has completed updating our offer database
	 * this call back is received with data about the update.
	 * @param added the in Collection of Offer type that were newly added to database.
	 * @param updated the in Collection of Offer types that were modified in the database
	 * @param removedIdString the in String containing list of offer id's that were removed from the database. 
	 * @param context the Context used to access the content resolver
	 */
	public static void onCouponLoadCompleted(Collection<Offer> added, ArrayList<Offer> updated,
			String removedIdString, Context context)
	{
		// match this added data to what's now in the list items database, and issue update events.
		Thread couponLoadCompleteThread = new CouponChangeThread(added, updated, removedIdString, context);
		// Matching runs on a new thread per call, so this returns at once. Overlapping calls run
		// concurrently.
		couponLoadCompleteThread.start();
	}

	/**
	 * When the list item sync observer has completed processing added/updated items,
	 * this method is called.
	 * @param listTypeIds the ArrayList type of row ids to list items that need to be matched with offers.
	 * @param context the Context of this application where we get a ContentResolver from to execute transactions
	 */
	public static void onListItemsModified(ArrayList<Long> listTypeIds, Context context)
	{
		// Each call starts its own thread. The list is not copied, so callers should not change it
		// afterwards.
		Thread makeListItemMatchThread = new ItemsModifiedMatchThread(listTypeIds, context);
		makeListItemMatchThread.start();
	}

	/**
	 * Using the passed in list items cursor, read through entries and see if offers exist
	 * to match their category and brand.
	 * @param listItemsCursor the Cursor of list item entries to use to drive offer data acquisition
	 * @param context the Context to use to commit new list items to database
	 */
	protected static void updateListItemsFromCursor(Cursor listItemsCursor, Context context)
	{
		// setup some values used across loop
		ContentValues cvOffersForAddedItems = new ContentValues();

		// loop through added items, process the ones with a valid brand
		while(listItemsCursor.moveToNext())
		{
			// The cursor must start before its first row, because rows are read with moveToNext.
			String brand = listItemsCursor.getString(listItemsCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_BRAND));
			
			// Items with an empty or null brand are skipped entirely. Their offers-available flag
			// and existing offer matches are left as they were.
			if(!TextUtils.isEmpty(brand))
			{
				long rowId = listItemsCursor.getLong(listItemsCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_ROWID));
				long categoryId = listItemsCursor.getLong(listItemsCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_CATEGORYID));
				long modTime = listItemsCursor.getLong(listItemsCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_MODTIME));
		
				// brand is not empty, lookup offers similar to entry and set flag that offers are available accordingly
				SearchOfferQuery cpnQuery = new SearchOfferQuery(brand, context);
				// Offers are searched by brand within the item's category.
				cpnQuery.setCategoryId(categoryId);
				ArrayList<ItemRecord> resultList = cpnQuery.runQueryForDataObject();
				
				// write back values to list items table.
				cvOffersForAddedItems.clear();
				cvOffersForAddedItems.put(ListItemsTableDef.QUALIFIED_OFFERSAVAILABLE, 
						(resultList.size() > 0 ? 1 : 0));
				
				// write back the current modified time so it stays unchanged
				cvOffersForAddedItems.put(ListItemsTableDef.QUALIFIED_MODTIME, modTime);
				final Uri listItemUri = ContentUris.withAppendedId(OpItemsList.CONTENT_URI, rowId);
				// The modification time is written back with its read value so that this update
				// leaves it unchanged.
				context.getContentResolver().update(listItemUri, cvOffersForAddedItems, null, null);
				
				// Condition sql to match new items in intersection table
				ArrayList<String> matchArgs = new ArrayList<String>();
				// The first argument is the list item row id. The remaining arguments are the
				// matched offer ids.
				matchArgs.add(Long.toString(rowId));
				
				// now add offers for this item into data store
				for(int j = 0; j < resultList.size(); j++)
				{
					// Every search result is cast to OfferItemRecord. Any other ItemRecord type
					// here throws ClassCastException.
					OfferItemRecord record_data = (OfferItemRecord)resultList.get(j);
					matchArgs.add(String.valueOf(record_data.getOfferId()));
					
					// The existence check stops a repeated match from adding a second row for the
					// same item and offer.
					synchronized(sLock)
					{
						if(!offerForItemRecordExists(record_data, rowId, context))
						{
							cvOffersForAddedItems.clear();
							cvOffersForAddedItems.put(OffersForListItemsTableDef.QUALIFIED_LISTITEMID, String.valueOf(rowId));
							cvOffersForAddedItems.put(OffersForListItemsTableDef.QUALIFIED_OFFERID,
									String.valueOf(record_data.getOfferId()));
							cvOffersForAddedItems.put(OffersForListItemsTableDef.QUALIFIED_CPN_STATE,
									Integer.valueOf(record_data.getCpnState()));
							context.getContentResolver().insert(OpOffersForListItems.CONTENT_URI, cvOffersForAddedItems);
						}
					}
				}
				
				// remove items not in new list
				final String whereClause = String.format("%s=? AND %s NOT IN %s",
											OffersForListItemsTableDef.QUALIFIED_LISTITEMID,
											OffersForListItemsTableDef.QUALIFIED_OFFERID,
											placeholderList(matchArgs.size() - 1));
				final String[] whereArgs = matchArgs.toArray(new String[matchArgs.size()]);
				context.getContentResolver().delete(OpOffersForListItems.CONTENT_URI, whereClause, whereArgs);
			}
		}
	}

	/**
	 * Match offers to list item as defined by passed in row id.
	 * @param listItemId the Long id value for list item that needs offer matches found.
	 * @param context the Context object that will return ContentResolver to use to do list item update. 
	 */
	public static void matchOffersToItem(Long listItemId, Context context)
	{
		// setup and run query to get the full list items entry from database.
		final String selectString = String.format("%s=?", ListItemsTableDef.QUALIFIED_ROWID);
		final String[] whereArgs = { Long.toString(listItemId) };
		// The query returns at most the one row with this id.
		Cursor listItemCursor = context.getContentResolver().query(OpItemsList.CONTENT_URI, LIST_ITEMS_PROJECTION,
				selectString, whereArgs, null);

		updateListItemsFromCursor(listItemCursor, context);
		listItemCursor.close();
	}

	/**
	 * Static method to see if we need to make duplicate entry in over lap table
	 * 	@param rec_data the IN OfferItemRecord object to make relationship for.
	 *  @param listItemId the IN long RowId of list item to make relationship with.
	 *  @see com.obletix.mobile.userdata.UserDataTableDefs.OffersForListItemsTableDef
	 */
	protected static boolean offerForItemRecordExists(OfferItemRecord rec_data, long listItemId, Context context)
	{
		int offersFoundForItemCount = 0;
		
        // This query becomes: select _id from OffersForListItems where listItemId =? AND offerId =?
        final String[] prjs = new String[] {
        		OffersForListItemsTableDef.QUALIFIED_ROWID
        };
        final String whereClause = String.format("%s = ? AND %s = ?",
        									OffersForListItemsTableDef.QUALIFIED_LISTITEMID,
        									OffersForListItemsTableDef.QUALIFIED_OFFERID);
        final String[] whereArgs = { String.valueOf(listItemId), rec_data.getOfferId() };
		Cursor offersForItemCursor = context.getContentResolver().query(OpOffersForListItems.CONTENT_URI,
				prjs, whereClause, whereArgs, null);
		offersFoundForItemCount = offersForItemCursor.getCount();
		offersForItemCursor.close();
		
		// Any row count above zero counts as an existing match.
		return (offersFoundForItemCount > 0);
	}
	
	private OfferMatcher(Context context)
	{
		mContext = context;
		mReceiver = new ListSyncChangeReceiver();
	}

	/**
	 * Builds a parenthesised list of count placeholders. For example, 3 gives "(?,?,?)" and 0
	 * gives "()".
	 */
	private static String placeholderList(int count)
	{
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		for(int i = 0; i < count; i++)
		{
			sb.append(i > 0 ? ",?" : "?");
		}
		sb.append(')');
		return sb.toString();
	}

	// Object class used to do processing in seperate thread after
	// coupon load completion occurs.
	static class CouponChangeThread extends Thread
	{
		private Collection<Offer> mNewOffers;
		private ArrayList<Offer> mUpdatedOffers;
		private String mDeletedOffers;
		private Context mContext;
		
		public CouponChangeThread(Collection<Offer> added, ArrayList<Offer> updated,
								String removedIdString, Context context)
		{
			mNewOffers = added;
			mUpdatedOffers = updated;
			mDeletedOffers = removedIdString;
			mContext = context;
		}
		
		@Override
		public void run()
		{
			// Matches are refreshed before stale entries are removed. The cart refresh broadcast
			// goes out before removeStaleOfferMatchData runs.
			updateListItemOfferMatches();
			removeStaleOfferMatchData();
		}

		protected void updateListItemOfferMatches()
		{
			// get all the current non-deleted list items and reset
			// matching offers for those items from their category and brand.
			final String selectString = String.format("%s=?", ListItemsTableDef.QUALIFIED_DELETED);
			final String[] whereArgs = { "0" };
			Cursor listItemCursor = mContext.getContentResolver().query(OpItemsList.CONTENT_URI,
					LIST_ITEMS_PROJECTION, selectString, whereArgs, null);
			
			updateListItemsFromCursor(listItemCursor, mContext);
			listItemCursor.close();
			
			// notify the cart list to refresh
			Intent fileIntent = new Intent("com.obletix.GroceryIQ.GroceryIQCartList.REFRESH");
			mContext.sendBroadcast(fileIntent); 
		}

		protected void removeStaleOfferMatchData()
		{
			// create sql clause to remove entries of deleted offers from intersection table.
			// build selectString such as offerID IN (removedIdString)
			if(TextUtils.isEmpty(mDeletedOffers))
			{
				return;
			}

			// The comma list is split, trimmed and stripped of blanks. For example, " 12, ,34"
			// gives ["12","34"], and these are bound as arguments rather than put into the SQL
			// text.
			ArrayList<String> deletedIds = new ArrayList<String>();
			for(String id : mDeletedOffers.split(","))
			{
				String trimmed = id.trim();
				if(trimmed.length() > 0)
				{
					deletedIds.add(trimmed);
				}
			}

			if(deletedIds.isEmpty())
			{
				return;
			}

			String selectString = String.format("%s IN %s", OffersForListItemsTableDef.QUALIFIED_OFFERID,
					placeholderList(deletedIds.size()));
			mContext.getContentResolver().delete(OpOffersForListItems.CONTENT_URI, selectString,
					deletedIds.toArray(new String[deletedIds.size()]));
		}
	}

	// Object class used to do list items matching with offers in seperate thread after
	// list items are modified signal is received.
	static class ItemsModifiedMatchThread extends Thread
	{
		// Member variables
		private ArrayList<Long> mAddedItemsIds;
		private Context mContext;

		public ItemsModifiedMatchThread(ArrayList<Long> addedItems, Context context)
		{
			mAddedItemsIds = addedItems;
			mContext = context;
		}

		@Override
		public void run()
		{
			// With no ids there is nothing to match, and no refresh broadcast is sent.
			if(mAddedItemsIds == null || mAddedItemsIds.size() == 0)
			{
				return;
			}

			// limit process to those items returned by observer
			StringBuilder listItemIdStringBuffer = new StringBuilder();
			// The ids are Long values, so the joined text holds only numbers and commas. For
			// example, [3,8,15] gives "_id in (3,8,15)".
			listItemIdStringBuffer.append(mAddedItemsIds.get(0));

			for(int i = 1; i < mAddedItemsIds.size(); i++)
			{
				listItemIdStringBuffer.append(',').append(mAddedItemsIds.get(i));
			}

			// create selection variables for query
			final String selectString = String.format("%s in (%s)", ListItemsTableDef.QUALIFIED_ROWID,
					listItemIdStringBuffer.toString());

			Cursor listItemCursor = mContext.getContentResolver().query(OpItemsList.CONTENT_URI,
					LIST_ITEMS_PROJECTION, selectString, null, null);

			updateListItemsFromCursor(listItemCursor, mContext);
			listItemCursor.close();
			
			// notify the cart list to refresh
			Intent fileIntent = new Intent("com.obletix.GroceryIQ.GroceryIQCartList.REFRESH");
			mContext.sendBroadcast(fileIntent); 
		}
	}

	/**
	 * This is an inner class, so each receiver holds a reference to its OfferMatcher.
	 */
	class ListSyncChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if(action.equals("com.obletix.mobile.listsharing.ListSyncService.SyncChangesReceived"))
			{
				// exit quickly if there's no added items to deal with
				final ArrayList<Long> addedItems = ListSyncService.getNewlyAddedItemIds();

				if(addedItems == null || addedItems.size() == 0)
				{
					return;
				}

				// initiate thread to do match processing
				ArrayList<Long> clonedList = (ArrayList<Long>)addedItems.clone();
				Thread makeListItemMatchThread = new ItemsModifiedMatchThread(clonedList, context);
				makeListItemMatchThread.start();
			}
		}
	}
}
