/*
 * Clips and unclips one offer for the grocery lists, keeping its coupon state in step across two
 * content providers and adding or hiding a matching list item. toggleCouponState picks clip or
 * unclip from the current state. clip writes the clipped state to both providers, then addToList
 * either revives the list item already linked to the offer or inserts a new list item and then a
 * list-offer row that carries that item's row id and uuid. unclip writes the normal state and
 * marks each linked list item deleted, but keeps the list-offer rows so a later clip can find and
 * revive the item. The offer record is loaded on first use and reused for later calls on the same
 * instance.
 */
package com.obletix.GroceryIQ.couponing;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obletix.GroceryIQ.GroceryList;
import com.obletix.GroceryIQ.core.OfferItemRecord;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.mobile.couponing.Offer;
import com.obletix.mobile.couponing.OffersProviderOperations;
import com.obletix.mobile.couponing.OffersProviderTableDefs;
import com.obletix.mobile.productsearch.ItemProvider;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataProvider;
import com.obletix.mobile.userdata.UserDataTableDefs;

public class Coupon {
	private static final String TAG = "Couponing";
	/**
	 * Row id in the offers provider, used only to address the offer row in setOfferState; every
	 * other lookup matches on mOfferId instead.
	 */
	private long mOfferRowId;
	private long mOfferId;
	private Context mContext;
	/**
	 * Filled lazily by getOfferItemRecord and kept for the life of this instance.
	 */
	private OfferItemRecord mOfferRecord;
	
	public final static String ACTION_FIRST_COUPON_CLIP = "com.obletix.mobile.action_first_clip";

	public Coupon(long offerRowId, long offerId, Context context) {
		mOfferRowId = offerRowId;
		mOfferId = offerId;
		mContext = context;
	}

	/**
	 * Returns the new state, or -1 with no provider changes when the input is neither normal nor
	 * clipped; for example, passing the clipped value runs unclip and returns the normal value.
	 */
	public int toggleCouponState(int offerState) { // normal or clipped
		int podState = -1;
		final int NORMAL = Offer.OfferState.Normal.state();
		final int CLIPPED = Offer.OfferState.Clipped.state();

		if ((offerState == NORMAL) || (offerState == CLIPPED)) {
			podState = (offerState == NORMAL) ? CLIPPED : NORMAL;

			if (podState == CLIPPED) {
				clip();
			} else {
				unclip();
			}
		}

		return podState;
	}

	/**
	 * The state is written before addToList runs, so the offer is marked clipped even when the
	 * record is invalid and no list item is added.
	 */
	public void clip() { // clip (add to lists, move to clipped state)
			setOfferState(Offer.OfferState.Clipped.state());
			addToList();
			
			GroceryIQPreferences prefs = new GroceryIQPreferences(mContext);
			Object firstClipPref = prefs.getPreference(GroceryIQPreferences.ePreferenceId.FIRST_COUPON_CLIP);
			// The preference is set to false before the broadcast, so the first-clip intent goes
			// out only once, on the first clip that still reads true.
			if (firstClipPref.equals(Boolean.TRUE)) {
				prefs.setPreference(GroceryIQPreferences.ePreferenceId.FIRST_COUPON_CLIP, Boolean.FALSE);
				
				Intent intent = new Intent(ACTION_FIRST_COUPON_CLIP);  
				mContext.sendBroadcast(intent);
			}				
	}

	public void unclip() { // un-clip (remove from lists, move to normal state)
			setOfferState(Offer.OfferState.Normal.state());
			removeFromLists();

	}

	/**
	 * Writes the same state twice: to the single offers-provider row addressed by mOfferRowId, and
	 * to every offers-for-list-items row whose offer id matches mOfferId.
	 */
	public void setOfferState(int state) {
		ContentValues values = new ContentValues();
		// This function only sets coupon state (cpnstate), never sc state
		values.put(OffersProviderTableDefs.OffersTableDef.QUALIFIED_CPN_STATE, state);

		// Update the offers provider offer
		Uri uri = ContentUris.withAppendedId(OffersProviderOperations.OpOffersList.CONTENT_URI,
				mOfferRowId);
		mContext.getContentResolver().update(uri, values, null, null); 
		
		// The ContentValues object is reused, so the offers-provider column must be cleared or it
		// would be sent to the user data provider as well.
		values.clear();
		values.put(UserDataTableDefs.OffersForListItemsTableDef.QUALIFIED_CPN_STATE, state);
		// Update the user data provider offer
		String where = String.format("%s =? ", UserDataTableDefs.OffersForListItemsTableDef.QUALIFIED_OFFERID);
		String[] selectionArgs = { String.valueOf(mOfferId) };
		mContext.getContentResolver().update(UserDataOperations.OpOffersForListItems.CONTENT_URI, values, where,  selectionArgs);
		
	}
	
	public void addToList() {
		final OfferItemRecord record = getOfferItemRecord();
		
		// Every path through this branch that has disabled the item cache update turns it back on:
		// after a successful undelete, after a failed insert, after a failed uuid lookup, and
		// after the list-offer insert.
		if ( record.isValid() ) {
			// Disable updating the item cache for the duration of the clip process
			UserDataProvider.disableItemCacheUpdate();

			// Get the last selected list id
			// If no selection, default to list id 0
			GroceryIQPreferences prefs = new GroceryIQPreferences(mContext);
			// A stored value of -1 means no list was selected and becomes list 0; any other value
			// is used as is as the new item's store id.
			long listId = (Long)prefs.getPreference(GroceryIQPreferences.ePreferenceId.LAST_SELECTED_LIST);
			if (listId == -1) {
				listId = Long.valueOf("0");
			}
			
			// Check if already clipped... try to un-delete list item if possible
			long listItemId = getListItemId();
			// If a linked item exists but the undelete does not update exactly one row, control
			// falls through and a fresh list item is inserted.
			if (listItemId != -1) {
				if ( undeleteListItem(listItemId, listId, record)) {
					UserDataProvider.enableItemCacheUpdate(mContext);
					return;
				}
			}
				
			// Clip the offer and add as a list item 
			// List item fields
			// 1. Categoryid
			// 2. Storeid
			// 3. Displaytitle: offer summary + offer brand. If no summary, brand only
			// 4. Displaysubtitle: l2text, or l1text if l2text is empty
			// 
			String displayTitle = "";
			String summary = record.getSummary();
			String brand = record.getBrand();
			
			// Example: summary "2 for 1" and brand "Acme" give "2 for 1 Acme"; an empty summary
			// gives just "Acme", with no leading space.
			if ( !TextUtils.isEmpty(summary) )
				displayTitle += summary;
			
			if ( !TextUtils.isEmpty(brand))  {
				if ( displayTitle.length() > 0 )
					displayTitle += " ";
				
				displayTitle += brand;
			}

			assert(displayTitle.length()>0) : "should always have a non-empty display title for list item offer";
			
			String displaySubtitle = null;
			// The subtitle prefers l2 text, falls back to l1 text, and stays null when both are
			// empty.
			if (TextUtils.isEmpty(record.getL2Text())) {
				if (!TextUtils.isEmpty(record.getL1Text()))
					displaySubtitle = record.getL1Text();
			} else {
				displaySubtitle = record.getL2Text();
			}
			
			// Use category, if possible, to categorize the item
			long categoryId = record.getCategoryId();
			// Categories that are not built in are replaced by the default category, and that same
			// id is also stored on the list-offer row below.
			if (ItemProvider.isBuiltInCategoryId(categoryId) == false) {
				categoryId = ItemProvider.getDefaultCategoryId();
			}

			// Insert the offer list item 
			ContentValues values = new ContentValues();
			values.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID, categoryId);
			values.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID, listId);
			values.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE, displayTitle);
			values.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE, displaySubtitle);					

			Uri listItemUri = mContext.getContentResolver().insert(
					UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, values);

			// A last path segment of "-1" signals a failed insert; any other segment is the new
			// list item's row id, which is reused below as the list-offer row id to link the two
			// rows.
			String listRowId = listItemUri.getLastPathSegment();
			if (listRowId.equals("-1")) {
				Log.w(TAG, "Failed to insert row");
				UserDataProvider.enableItemCacheUpdate(mContext);
			} else {
				// The uuid is only assigned by the provider on insert, so the new row is read back
				// to copy it onto the list-offer record.
				final Cursor listItemCursor = mContext.getContentResolver()
						.query(listItemUri,
								new String[] { UserDataTableDefs.ListItemsTableDef.QUALIFIED_UUID },
								null, null, null);

				if (listItemCursor == null) {
					Log.w(TAG, "Failed to retrieve list item uuid");
					UserDataProvider.enableItemCacheUpdate(mContext);
				} else if (!listItemCursor.moveToFirst()) {
					listItemCursor.close();
					Log.w(TAG, "Failed to retrieve list item uuid");
					UserDataProvider.enableItemCacheUpdate(mContext);
				} else {

					// Saved fulluuid from list item record insertion
					final String fulluuid = listItemCursor.getString(0);
					listItemCursor.close();

					// Insert list offer record
					ContentValues listOfferValues = new ContentValues();
					// Uses the same row id as the list item, which is how getListItemId and
					// removeFromLists later find the item from the offer id.
					listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_ROWID, listRowId);
					listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_OFFERID, mOfferId);
					listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_VALUE, record.getValue());
					listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_TYPE, record.getOfferType());
					listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_BRAND, brand);
					listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_SUMMARY, summary);
					listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_L1TEXT, record.getL1Text());
					listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_L2TEXT, record.getL2Text());
					listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_CATEGORYID, categoryId);
					listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_CATEGORYDESC, record.getCategoryDescription());
					listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_EXPIRATIONDATE, record.getExpirationDate());
					listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_ACTIVEDATE, record.getActiveDate());
					listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_SLOT, record.getSlot());
					listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_UUID, fulluuid);
					listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_REDEMPTION_LIMIT_TEXT, record.getRedemptionLimitText());
					listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_STC_DISCLAIMER, record.getSTCDisclaimer());	
					listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_IMAGE_URL, record.getImageUrl());
					
					listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_CPN_STATE, record.getCpnState());
					listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_SC_STATE, record.getSCState());
					
					
					mContext.getContentResolver().insert(
							UserDataOperations.OpListOffers.CONTENT_URI, listOfferValues);

					// Let content provider update the item cache 
 					UserDataProvider.enableItemCacheUpdate(mContext);	
 					
					// Invalidate the item count cache 
 					GroceryList.ItemCountCache.remove(listId, 1);
 					
 					// Track add to list
					UserActionTracking tracker = UserActionTracking.getInstance(mContext);
					tracker.trackEvent("CouponsAddedToList", String.valueOf(mOfferId), "any store"); 	
				}
			}
		} else {
			Log.w(TAG, "Could not add offer to list because it is not valid");
		}
	}
	
	// Looks up the list item row id linked to this offer, or -1 if none
	protected long getListItemId() {
		// Only the first matching row is read; if several list items link to the offer, the rest
		// are ignored.
		long result = -1;
		Cursor cursor = mContext.getContentResolver().query(UserDataOperations.OpListOffers.CONTENT_URI,
				 new String[] { UserDataTableDefs.ListOffersTableDef.QUALIFIED_ROWID }, 
				 UserDataTableDefs.ListOffersTableDef.QUALIFIED_OFFERID + " =? ", 
				 new String[] {String.valueOf(mOfferId) }, null);

		if (cursor.moveToFirst()) {
			result = cursor.getLong(cursor.getColumnIndex(UserDataTableDefs.ListOffersTableDef.QUALIFIED_ROWID));
		}
		
		cursor.close();
		return result;
	}
	
	/**
	 * Clears the deleted and cleared flags and moves the item onto listId. Only when exactly one
	 * row changes are the coupon and sc states copied to every list-offer row for the offer. The
	 * result tells addToList whether it may skip inserting a new item.
	 */
	protected boolean undeleteListItem(long listItemId, long listId, OfferItemRecord record) {
		Uri listItemUri = ContentUris.withAppendedId(UserDataOperations.OpItemsList.CONTENT_URI, listItemId);
		
		ContentValues listItemValues = new ContentValues();
		listItemValues.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DELETED, 0);
		listItemValues.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_CLEARED, 0);
		listItemValues.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID, listId);
		
		int updateRowCount = mContext.getContentResolver().update(listItemUri, listItemValues, null, null);
		
		if ( updateRowCount == 1 ) {
			ContentValues listOfferValues = new ContentValues();
			listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_CPN_STATE, record.getCpnState());
			listOfferValues.put(UserDataTableDefs.ListOffersTableDef.QUALIFIED_SC_STATE, record.getSCState());
			
			mContext.getContentResolver().update(UserDataOperations.OpListOffers.CONTENT_URI, listOfferValues, 
												 UserDataTableDefs.ListOffersTableDef.QUALIFIED_OFFERID + " =? ", 
												 new String[] { String.valueOf(record.getOfferId()) });
		}
		
		return (updateRowCount == 1);
	}
	
	/**
	 * Every list item linked to the offer is marked deleted one row at a time. The list-offer rows
	 * stay, so a later clip can revive the item through getListItemId and undeleteListItem.
	 */
	public void removeFromLists() {
		// First lookup list item id for offer
		Cursor cursor = mContext.getContentResolver().query(UserDataOperations.OpListOffers.CONTENT_URI,
				 new String[] { UserDataTableDefs.ListOffersTableDef.QUALIFIED_ROWID }, 
				 UserDataTableDefs.ListOffersTableDef.QUALIFIED_OFFERID + " =? ", 
				 new String[] {String.valueOf(mOfferId) }, null);

		if (cursor == null) {
			Log.w(TAG, "Failed to get list item ids for clipped offer: " + mOfferId);
		} else {
			// Simply mark the item as deleted, don't remove offer metadata 
			ContentValues values = new ContentValues();
			while (cursor.moveToNext()) {
				long listItemId = cursor.getLong(cursor.getColumnIndex(UserDataTableDefs.ListOffersTableDef.QUALIFIED_ROWID));				
				Uri uri = ContentUris.withAppendedId(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, listItemId);
				
				values.clear();
				values.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DELETED, 1);
				
				mContext.getContentResolver().update(uri, values, null, null);
			}
			
			cursor.close();
		}
	}
	
	/**
	 * Returns the cached record when there is one, so the offer is loaded at most once per
	 * instance.
	 */
	protected OfferItemRecord getOfferItemRecord() {
		if ( mOfferRecord != null )
			return mOfferRecord;
		
		mOfferRecord = new OfferItemRecord(mOfferId, mContext);
		return mOfferRecord;
	}
}
