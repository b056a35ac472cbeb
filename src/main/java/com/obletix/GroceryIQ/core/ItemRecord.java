package com.obletix.GroceryIQ.core;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.R;
import com.obletix.mobile.productsearch.ItemProvider;
import com.obletix.mobile.productsearch.ItemProviderOperations.OpItemDetailSearch;
import com.obletix.mobile.productsearch.ProductItem;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataOperations.OpCurrentListItemSearch;
import com.obletix.mobile.userdata.UserDataOperations.OpEnhancedSearch;
import com.obletix.mobile.userdata.UserDataOperations.OpFavoritesListItemSearch;
import com.obletix.mobile.userdata.UserDataOperations.OpHistoryListItemSearch;
import com.obletix.mobile.userdata.UserDataOperations.OpItemsList;
import com.obletix.mobile.userdata.UserDataOperations.OpOffersForListItems;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemsTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.OffersForListItemsTableDef;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * An instance of this class represents an item on a shopping list, in the
 * favorites or in the history list. It provides not only one or more item
 * fields, but also convenience methods to: 1. add the record to the shopping
 * list, favorites or history list. 2. move the record to the history list.
 * 3. trim and clean up after an item record that is deleted.
 */
public class ItemRecord implements Parcelable{
	public static final String TAG = "ItemRecord";
	
	public static final int DEFAULT_QUANTITY = 1;

	public static final int TYPE_LIST_ITEM		= 2;	// the record represents a shopping list item
	public static final int TYPE_FAVORITE_ITEM	= 3;	// ... a favorite item
	public static final int TYPE_HISTORY_ITEM	= 4;	// ... a shopping list item from the History list.
	
	protected String mName;
	protected String mBrand;
	protected String mLine;
	public String mDescription;
	protected String mDisplaySubtitle;
	protected String mUpc;
	protected String mAttrChoices;
	protected long mItemId;
	protected long mCategoryId;
	protected long mSearchId;
	protected boolean mGeneric;
	protected int mItemType;
	protected String mUUID;
	
	/**
	 * An id of -1 makes this a custom item for addToItemList and leaves it with no item URI.
	 */
	public ItemRecord(String itemName) {
		mName = itemName;
		mCategoryId = ItemProvider.getDefaultCategoryId();
		mDescription = "";
		mDisplaySubtitle = "";
		mItemId = -1;
		mSearchId = -1;
		mItemType = TYPE_LIST_ITEM;
	}

	public ItemRecord(long itemId) {
		mItemId = itemId;
		mSearchId = -1;
		mItemType = TYPE_LIST_ITEM;
	}

	public ItemRecord(long itemId, int itemType) {
		this(itemId);
		mItemType = itemType;
	}

	/**
	 * Create a new record with the given id, name and description
	 * 
	 * @param id
	 * @param name
	 * @param description
	 */
	public ItemRecord(long id, String name, String description) {
		mItemId = id;
		mName = name;
		mDescription = description;
		mDisplaySubtitle = description;
		mSearchId = -1;
		mItemType = TYPE_LIST_ITEM;
	}

	/**
	 * Init the object from the product item object
	 * 
	 * @param item
	 */
	public ItemRecord(ProductItem item) {
		mName = buildProductName(item.getBrand(), item.getLine(), item.getName());
		mItemId = item.getId();
		mDescription = item.getDescription();
		mDisplaySubtitle = TextUtils.isEmpty(item.getDescription()) ? "" : item.getDescription();
		mGeneric = item.getIsGeneric();
		mUpc = item.getUPC();
		mItemType = TYPE_LIST_ITEM;
	}
	
	/**
	 * Missing brand, line or name columns count as "". A missing generic column makes the item
	 * generic. A missing _id gives an id of -1. The description column is required, since
	 * getDescription throws without it.
	 */
	public ItemRecord(Cursor cursor, Context context) {
		int brandCol = cursor.getColumnIndex("brand");
		int lineCol  = cursor.getColumnIndex("line");
		int nameCol  = cursor.getColumnIndex("name");
		int idCol    = cursor.getColumnIndex("_id");
		int generic	 = cursor.getColumnIndex("generic");
		
		String brand;
		String line;
		String name;
		int isGroupItem;
		if (brandCol == -1) {
			brand = "";
		} else {
			brand = cursor.getString(brandCol);
		}
		if (lineCol == -1) {
			line = "";
		} else {
			line = cursor.getString(lineCol);
		}
		if (nameCol == -1) {
			name = "";
		} else {
			name = cursor.getString(nameCol);
		}
		if (generic == -1) {
			isGroupItem = 1;
		} else {
			isGroupItem = cursor.getInt(generic);
		}
		
		mName = buildProductName(brand, line, name);
		mItemId = (idCol == -1) ? -1 : cursor.getLong(idCol);
		
		mDescription = getDescription(cursor);
		mDisplaySubtitle = getDescription(cursor);
		mGeneric = isGroupItem == 0 ? false : true;
		mUpc = Long.toString(ItemProvider.getUPCForItem(mItemId, context));
		mItemType = TYPE_LIST_ITEM;
	}

	/**
	 * Reads must follow writeToParcel's order exactly, one read per write. mName is written and
	 * read twice, so the second read is the value kept. mUpc and mAttrChoices are not carried, so
	 * after unparceling they hold Java defaults; mSearchId is reset to -1 so it is looked up again.
	 */
	public ItemRecord(Parcel source) {
		mName = source.readString();
		mItemId = source.readLong();
		mBrand =source.readString();
		mLine = source.readString();
		mName = source.readString();
		mDisplaySubtitle = source.readString();
		mDescription = source.readString();
		mCategoryId = source.readLong();
		mItemType = source.readInt();
		mUUID = source.readString();
		mGeneric = source.readInt() != 0;
		mSearchId = -1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeLong(mItemId);
		dest.writeString(mBrand);
		dest.writeString(mLine);
		dest.writeString(mName);
		dest.writeString(mDisplaySubtitle);
		dest.writeString(mDescription);
		dest.writeLong(mCategoryId);
		dest.writeInt(mItemType);
		dest.writeString(mUUID);
		dest.writeInt(mGeneric ? 1 : 0);
	}
	
	public static final Parcelable.Creator<ItemRecord> CREATOR = new Parcelable.Creator<ItemRecord>() {
		@Override
		public ItemRecord createFromParcel(Parcel source) {
			return new ItemRecord(source);
		}

		@Override
		public ItemRecord[] newArray(int size) {
			return new ItemRecord[size];
		}

	};
	
	public String getName() {
		return mName;
	}
	
	public String getSubtitle() {
		return mDisplaySubtitle;
	}
	
	public String getBrand() {
		return mBrand;
	}

	public long getCategoryId() {
		return mCategoryId;
	}
	
	public boolean isGeneric() {
		return mGeneric;
	}

	public void setUUID(String uuid) {
		mUUID = uuid;
	}
	
	@Override
	public boolean equals(Object object) {
		
		// Equality compares only the built display name, so records with different ids but the
		// same name are equal.
		if (object instanceof ItemRecord) {
			ItemRecord objRecord = (ItemRecord)object;
            return TextUtils.equals(getName(), objRecord.getName());
		}
		
		return false;
	}
	
	/**
	 * Add the item to the search table using the provided url, with
	 * de-duplication. 
	 * 
	 * @param addUrl
	 * @param resultUrl
	 * @param description
	 * @param contentValues
	 * @param context
	 * @return the uri of the inserted item
	 */
	protected Uri insertToFavoritesDedup(Uri addUrl, Uri resultUrl, String description, ContentValues contentValues, Context context) {
		// This only acts for a favorites insert that the provider answered with a row id of -1.
		// Any other result is returned unchanged.
		if (!addUrl.equals(OpFavoritesListItemSearch.CONTENT_URI) ||
			!resultUrl.getLastPathSegment().equals("-1")) {
			return resultUrl;
		}

		/*
		 *  De-dup
		 *    skip adding a list item that already exists in DB, i.e.
		 *    we do not allow duplicate list items, after all
		 */
		final String[] PROJECTION = new String[] {ListItemsTableDef.QUALIFIED_ROWID };

		String nWhereClause = ListItemsTableDef.QUALIFIED_DISPLAYTITLE + " = ? AND " +
							  ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE + " = ? AND " +
							  ListItemsTableDef.QUALIFIED_CATEGORYID + " = ? AND " +
							  ListItemsTableDef.QUALIFIED_DELETED + " = 0";
		String[] args = new String[] {
			buildProductName(mBrand, mLine, mName),
			description,
			Long.toString(mCategoryId)
		};
		Cursor nCursor = context.getContentResolver().query(
				OpFavoritesListItemSearch.CONTENT_URI,
				PROJECTION, 
				nWhereClause, 
				args, 
				null);

		// A live favorite with the same title, subtitle and category already exists, so resultUrl
		// keeps its -1 ending and the caller counts a duplicate. Otherwise the insert is retried
		// through the dedup URI, shaped CONTENT_URI_DEDUP/0/<itemId>.
		if(nCursor.getCount() == 0) {
			Uri dedupUri = ContentUris.withAppendedId(
							OpFavoritesListItemSearch.CONTENT_URI_DEDUP,
							0);
			dedupUri = ContentUris.withAppendedId(
							dedupUri,
							mItemId);
			resultUrl = context.getContentResolver().insert(dedupUri, contentValues);

		}
		nCursor.close();
		return resultUrl;
	}
	
	protected Uri addToItemList(Uri addUrl, Context context, long storeId)
	{
		ContentValues cv = createContentValues(storeId);
		Uri listItemUri = context.getContentResolver().insert(addUrl, cv);
		return listItemUri;
	}

	/**
	 * Add the item to the target list.
	 * 
	 * @param addUrl
	 * @param storeId
	 * @param context
	 * @param groceryIqApp
	 * @return the uri of the inserted item
	 */
	public Uri addToItemList(Uri addUrl, long storeId, Context context, GroceryIQApp groceryIqApp) {
		Uri uri;

		// An id of -1 marks a custom item. The returned URI always ends in -1 and is built on the
		// current-list URI whatever addUrl was, so callers cannot get the new row id from it.
		if (mItemId == -1) {
			/*
			 * This is a custom item added by user, not a product item.
			 */
			addToItemList(addUrl, context, storeId);
			uri = ContentUris.withAppendedId(OpCurrentListItemSearch.CONTENT_URI, -1);

		} else {

			// This must run before createContentValues, because it fills mBrand, mLine, mName,
			// mCategoryId and mAttrChoices from the provider. Records built from a ProductItem
			// have no brand or line until then.
			getItemDetails(context);

			ContentValues contentValues = createContentValues(storeId);

			/*
			 * this is a product item, add it to the additional
			 * search table, using the given URL.
			 */
			Uri searchUrl = ContentUris.withAppendedId(addUrl, 0);
			searchUrl = ContentUris.withAppendedId(searchUrl, mItemId);
			uri = context.getContentResolver().insert(searchUrl, contentValues);
			
    		
			if (addUrl.equals(OpFavoritesListItemSearch.CONTENT_URI)) {
				uri = insertToFavoritesDedup(addUrl, uri, mDescription, contentValues, context);
			}

			/* show inserting status */                    
            GroceryIQUtils.displayItemInsertStatus(context, uri);

            /*
             * remember the row id of the inserted item
             */
         
        	String id = uri.getLastPathSegment();
            // The last path segment must be numeric, or parseLong throws. A value of "-1" means
            // the row was not added because it duplicated an existing one.
            long nRowID = Long.parseLong(id);
            groceryIqApp.setCurrentRowValue (nRowID);

			UserActionTracking tracker = UserActionTracking.getInstance(context);

			/* track concurrent inserts de-dup */
			if (id.equals("-1")) {
				tracker.trackEvent("ItemsNotAddedBecauseOfDuplicate");

			} else {
		        // Search for offers related to this item
		        long listItemId = Long.parseLong(id);
		        matchOffers(listItemId, mCategoryId, mBrand, context);
			}
		}

		return uri;
	}

	/**
	 * fetch extra field details from the provider.
	 * 
	 * @param context
	 * @return true if this item is found
	 */
	protected boolean getItemDetails(Context context) {	
		if (mItemId != -1) {
			final String[] PROJECTION = ITEM_SEARCH_PROJECTION;
			Uri productUri = ContentUris.withAppendedId(OpItemDetailSearch.CONTENT_URI, mItemId);
			Cursor cr = context.getContentResolver().query(productUri, PROJECTION, null, null, null);
			if (cr != null) {
				try {
				if (!cr.moveToFirst()) {
					return false;
				}

				mBrand = cr.getString(cr.getColumnIndexOrThrow("brand"));
				mDescription = cr.getString(cr.getColumnIndexOrThrow("description"));
				if (mDescription == null) {
					mDescription = new String("");
				}				
				mLine = cr.getString(cr.getColumnIndexOrThrow("line"));
				mName = cr.getString(cr.getColumnIndexOrThrow("name"));
				mCategoryId = cr.getLong(cr.getColumnIndexOrThrow("categoryid"));
				mAttrChoices = cr.getString(cr.getColumnIndexOrThrow("attributes"));
				mGeneric = cr.getInt(cr.getColumnIndexOrThrow("generic")) == 1;

				return true;
				} finally {
					cr.close();
				}
			}
		}

		return false;
	}

	/**
	 * Prepare the data to insert into the list that drives the
	 * CurrentList/Favorites/History, based on information provided by this class.
	 *
	 * @param storeId	the default store id for this item.
	 * @return the data to insert into the list items table
	 */
	protected ContentValues createContentValues(long storeId) {
		ContentValues contentValues = new ContentValues();

		contentValues.put(ListItemsTableDef.QUALIFIED_CATEGORYID, mCategoryId);
		contentValues.put(ListItemsTableDef.QUALIFIED_QUANTITY, DEFAULT_QUANTITY);
		contentValues.put(ListItemsTableDef.QUALIFIED_BRAND, mBrand);
		contentValues.put(ListItemsTableDef.QUALIFIED_DESCRIPTION, mDescription);
		contentValues.put(ListItemsTableDef.QUALIFIED_LINE, mLine);
		contentValues.put(ListItemsTableDef.QUALIFIED_NAME, mName);
		contentValues.put(ListItemsTableDef.QUALIFIED_ATTRCHOICES, mAttrChoices);
		contentValues.put(ListItemsTableDef.QUALIFIED_DISPLAYTITLE, buildProductName(mBrand, mLine, mName));
		contentValues.put(ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE, mDisplaySubtitle);
		contentValues.put(ListItemsTableDef.QUALIFIED_STOREID, storeId);

		// The UUID column is set only when a UUID exists. Otherwise it is left out of the insert.
		if (!TextUtils.isEmpty(mUUID)) {
			contentValues.put(ListItemsTableDef.QUALIFIED_UUID, mUUID);
		}

		return contentValues;
	}


	/**
	 * Does nothing when brand is empty. Each record returned by the offer query must be an
	 * OfferItemRecord, or the cast below throws. One offer link row is written per offer, and the
	 * item's offers-available flag is set once if any offer matched.
	 */
	public static void matchOffers(long listItemId, long catId, String brand, Context context) {
		if (!TextUtils.isEmpty(brand))
		{
		    SearchOfferQuery soQuery = new SearchOfferQuery(brand, context);
		    soQuery.setCategoryId(catId);
		    ArrayList<ItemRecord> offers = soQuery.runQueryForDataObject();
		    
		    if (offers.size() != 0) {
		        //set the offers available flag for the list item
		        ContentValues cv = new ContentValues();
		        cv.put(ListItemsTableDef.QUALIFIED_OFFERSAVAILABLE, "1");
		        Uri item = ContentUris.withAppendedId(OpItemsList.CONTENT_URI, listItemId);
		        context.getContentResolver().update(item, cv, null, null);
		        
		        // Store the offerIds of interest to display any coupons.
		        for(ItemRecord record : offers)
		        {
		        	OfferItemRecord offerRecord = (OfferItemRecord)record;
		        	
		        	cv.clear();
		        	cv.put(OffersForListItemsTableDef.QUALIFIED_LISTITEMID, listItemId);
		        	cv.put(OffersForListItemsTableDef.QUALIFIED_OFFERID, offerRecord.getOfferId());
		        	cv.put(OffersForListItemsTableDef.QUALIFIED_CPN_STATE, offerRecord.getCpnState());
		        	context.getContentResolver().insert(OpOffersForListItems.CONTENT_URI, cv);
		        }
		    }	
		}
	}
	
	public void moveToHistory(Context context) {
		moveToHistory(context, false);
	}

	/**
	 * Clears the checked flag and sets cleared, which moves the row into history. If no row was
	 * updated, the row is physically removed. With shouldDelete it is then also soft-deleted, so
	 * both delete calls can run. History is trimmed at the end in every case where an item URI
	 * exists.
	 */
	public void moveToHistory(Context context, boolean shouldDelete) {
		Uri itemUri = getItemUri();
		if (itemUri == null) {	
			return;
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put(ListItemsTableDef.QUALIFIED_CHECKED, 0);
		contentValues.put(ListItemsTableDef.QUALIFIED_CLEARED, 1);

		int count = context.getContentResolver().update(itemUri, contentValues, null, null);
		if (count <= 0) { // move to history failed, then delete it
			delete(context, true);
		}
		if (shouldDelete) {
			delete(context, false);
		}

		trimHistory(context);
	}

	public void delete(Context context, boolean physicalRemove) {

		// First delete the entry from the enhanced search table.
		long searchId = getSearchId(context);
		if (searchId != -1) {
			Uri searchUri = ContentUris.withAppendedId(OpEnhancedSearch.CONTENT_URI, searchId);
			context.getContentResolver().delete(searchUri, null, null);
		}

		// Then delete list item to coupon relationship.
		final String WHERE_OFLI_ID = OffersForListItemsTableDef.QUALIFIED_LISTITEMID + "=?";
		String[] where_args = new String[] {Long.toString(mItemId)};
		context.getContentResolver().delete(OpOffersForListItems.CONTENT_URI, WHERE_OFLI_ID, where_args);

		// Then mark or delete the entry from the list table.
		Uri itemUri = OpItemsList.CONTENT_URI;
		final String WHERE_LI_ID = ListItemsTableDef.QUALIFIED_ROWID + "=?";
		where_args = new String[] {Long.toString(getItemId())};
		// A soft delete keeps the row but marks it deleted and clears its offers-available flag.
		// The dedup query in insertToFavoritesDedup ignores such rows.
		if (physicalRemove) {
			context.getContentResolver().delete(itemUri, WHERE_LI_ID, where_args);
		} else {
			ContentValues contentValues = new ContentValues();
			contentValues.put(ListItemsTableDef.QUALIFIED_DELETED, 1);
			contentValues.put(ListItemsTableDef.QUALIFIED_OFFERSAVAILABLE, 0);
			context.getContentResolver().update(itemUri, contentValues, WHERE_LI_ID, where_args);
		}
	}

	/**
	 * The result is cached in mSearchId once found. It stays -1 when the item has no id or the
	 * list row has no match.
	 */
	public long getSearchId(Context context) {

		if (mSearchId != -1) {
			return mSearchId;
		}

		Uri itemUri = getItemUri();
		if (itemUri == null) {
			return -1;
		}

		Cursor cr = context.getContentResolver().query(itemUri, 
							                           new String[] {ListItemsTableDef.QUALIFIED_SEARCHID}, 
							                           null, 
							                           null, 
							                           null);
		if (cr.moveToNext()) {
			int searchIdCol = cr.getColumnIndex(ListItemsTableDef.QUALIFIED_SEARCHID);
			mSearchId = cr.getLong(searchIdCol);
		}
		cr.close();

		return mSearchId;
	}

	/**
	 * Keeps at most max_history_count history rows by soft-deleting the oldest. For example, with
	 * a limit of 50 and 53 rows, trimCount is 3 and the three rows with the earliest modtime are
	 * marked deleted. Their enhanced-search entries are removed.
	 */
	public void trimHistory(Context context) {

		int count = 0;
		Cursor crHistory = context.getContentResolver().query(
				OpHistoryListItemSearch.CONTENT_URI, 
				new String[] {"COUNT(*)"},
				null, // constrain in OpHistoryListItemSearch.CONTENT_URI.
				null,
				null);
		
	    if (crHistory.moveToFirst()) {
		    count = crHistory.getInt(0);
	    }
	    crHistory.close();
	    
	    if (count <= 0) {
	    	return;
	    }
	    
		int maxCount = context.getResources().getInteger(R.integer.max_history_count);
	    if (maxCount >= count) {
	    	return;
	    }
	    
	    // delete oldest ones.
	    int trimCount = count - maxCount;

		final Uri.Builder rowBuilder = OpHistoryListItemSearch.CONTENT_URI.buildUpon();
		// The provider applies this limit, and together with the ASC sort it selects only the
		// oldest trimCount rows.
		rowBuilder.appendQueryParameter("limit", String.valueOf(trimCount));
		crHistory = context.getContentResolver().query(
				rowBuilder.build(),
				new String[] {ListItemsTableDef.QUALIFIED_ROWID, ListItemsTableDef.QUALIFIED_SEARCHID}, 
				null, // constrain in OpHistoryListItemSearch.CONTENT_URI.
				null,
				ListItemsTableDef.QUALIFIED_MODTIME + " ASC");

		ContentValues values = new ContentValues();
		values.put(ListItemsTableDef.QUALIFIED_DELETED, 1);
		
		while (crHistory.moveToNext()) {
			
			long idx = crHistory.getLong(crHistory.getColumnIndex(ListItemsTableDef.QUALIFIED_ROWID));
			long sidx = crHistory.getLong(crHistory.getColumnIndex(ListItemsTableDef.QUALIFIED_SEARCHID));

			context.getContentResolver().delete(ContentUris.withAppendedId(
					OpEnhancedSearch.CONTENT_URI,
					sidx),
					null,
					null);
			context.getContentResolver().update(ContentUris.withAppendedId(
					OpHistoryListItemSearch.CONTENT_URI, 
					idx), 
					values,
					null,
					null);
		}

		crHistory.close();
	}

	/**
	 * Throws if the cursor has no description column. A null value becomes "".
	 */
	protected String getDescription(Cursor cr) {
		int columnIndex = cr.getColumnIndexOrThrow("description");
		String value = cr.getString(columnIndex);
		if (value == null) {
			value = new String("");
		}
		return value;
	}
	
	public long getItemId() {
		return mItemId;
	}
	
	/**
	 * Unknown item types fall back to the current-list URI.
	 */
	protected Uri getBaseUri() {	
		
		Uri uri;
		
		switch (mItemType) {
		case ItemRecord.TYPE_LIST_ITEM:
			uri = OpCurrentListItemSearch.CONTENT_URI;
			break;

		case ItemRecord.TYPE_FAVORITE_ITEM:
			uri = OpFavoritesListItemSearch.CONTENT_URI;
			break;

		case ItemRecord.TYPE_HISTORY_ITEM:
			uri = OpHistoryListItemSearch.CONTENT_URI;
			break;

		default:
			uri = OpCurrentListItemSearch.CONTENT_URI;
			break;
		}

		return uri;
	}

	/**
	 * Returns null for records without an id (custom items). moveToHistory and getSearchId treat
	 * that as nothing to do.
	 */
	public Uri getItemUri() {
		if (getItemId() == -1) {	
			return null;
		}
		
		Uri baseUri = getBaseUri();
		return ContentUris.withAppendedId(baseUri, mItemId);
	}

	public String getUPC() {
		return mUpc;
	}
	
	protected final static String[] ITEM_SEARCH_PROJECTION = new String[] {
		"_id",
		"brand", 
		"description",
		"line", 
		"name",
		"categoryid",
		"generic",
		"attributes"
	};

	/**
	 * The brand is left out when it already appears as a whole word in the name. For example,
	 * brand "Sunny", line "Crisp" and name "Sunny Oats" give "Crisp Sunny Oats". Brand "Sunny"
	 * with name "Oats" gives "Sunny Oats". Brand "Sunny" with name "Sunnyside" gives "Sunny
	 * Sunnyside", since the checks need a space next to the brand. Empty parts are skipped with no
	 * extra spaces.
	 */
	protected String buildProductName(String brand, String line, String name) {
		StringBuffer namebuffer = new StringBuffer(128);

		if (!TextUtils.isEmpty(brand)) {
			if (TextUtils.isEmpty(name)) {
				namebuffer.append(brand);
			}
			else if (!name.startsWith(brand + " ") &&
					 !name.contains(" " + brand + " ") &&
					 !name.endsWith(" " + brand) &&
					 name.compareTo(brand) != 0) {
				namebuffer.append(brand);
			}
		}
		if (!TextUtils.isEmpty(line)) {
			if (namebuffer.length() != 0) {
				namebuffer.append(' ');
			}
			namebuffer.append(line);
		}
		if (!TextUtils.isEmpty(name)) {
			if (namebuffer.length() != 0) {
				namebuffer.append(' ');
			}
			namebuffer.append(name);
		}

		return namebuffer.toString();
	}


	public static final Comparator<? super ItemRecord> sItemRecordComparator = new ItemRecordComparator();

	/**
	 * Empty or null names sort first. Other names are ordered by word count, then
	 * lexicographically. For example, "Milk" (1 word) comes before "Apple Juice Box" (3 words). A
	 * leading space adds an empty first token, so " Milk" counts as 2 words.
	 */
	static class ItemRecordComparator implements Comparator<ItemRecord> {
		
		@Override
		public int compare(ItemRecord rec1, ItemRecord rec2) {
			
			boolean isName1Empty = TextUtils.isEmpty(rec1.mName);
			boolean isName2Empty = TextUtils.isEmpty(rec2.mName);
			int val;
			
			if ((isName1Empty && isName2Empty) || 
				(!isName1Empty && rec1.mName.equals(rec2.mName))){
				val =  0;
				
			} else if (isName1Empty && !isName2Empty){
				val = -1;
			
			} else if (!isName1Empty && isName2Empty){
				val = 1;
			
			} else {
				// we first compare the number of words, then
				// do string compare if the number of words are same.
				int len1 = rec1.mName.split("\\s+").length;
				int len2 = rec2.mName.split("\\s+").length;
		
				val = (len1 - len2);
				if (val == 0) {
					val = rec1.mName.compareTo(rec2.mName);
				}
			}
			
			return val;
		}
	}
}
