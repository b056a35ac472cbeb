/*
 * Serves read-only queries over a prebuilt SQLite product database. Each content URI is matched to
 * a code, and that code picks the joined tables, projection map and filter given to an
 * SQLiteQueryBuilder. One database handle is shared by all instances: it is opened lazily, closed
 * on low memory or invalidation, and reopened on the next query. When the database cannot be
 * opened, queries broadcast an intent and return null. Static helpers cache category ids and look
 * up UPCs through the same provider, so they need onCreate to have run first.
 */
package com.obletix.mobile.productsearch;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class ItemProvider extends ContentProvider {
	/**
	 * The shared read-only handle is null until loadDatabase succeeds and again after invalidation
	 * or low memory, so every reader goes through getDatabase.
	 */
	private static SQLiteDatabase sDatabase;
	private static UriMatcher sUriMatcher;
	/**
	 * Leaves sDatabase untouched when the configured path is null, or when the database is local
	 * and the file is absent, so getDatabase then returns null; it only opens a new handle when
	 * none exists or the old one is closed.
	 */
	private static synchronized void loadDatabase(Context callingContext) {
		String dbPath = ItemProviderConfiguration.getDbFileLocation(callingContext);
		if (dbPath == null) {
			Log.w(TAG, "getDatabase(), database location provided is null");
			return;
		}
		File dbLocation = new File(dbPath);
		if (ItemProviderConfiguration.isDatabaseLocal(callingContext)) {
			if (!dbLocation.exists())
				return;
		}
		if (sDatabase == null || !sDatabase.isOpen()) {
			sDatabase = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
		}
	}

	/**
	 * Closes and drops the current handle, then reopens from the configured path, so later queries
	 * see a replaced file.
	 */
	public static synchronized void invalidateDatabase(Context context) {
		if (sDatabase != null) {
			sDatabase.close();
			sDatabase = null;
		}
		loadDatabase(context);
	}

	/**
	 * Returns null when loadDatabase could not open anything; query() turns that into the
	 * unavailable broadcast.
	 */
	private synchronized SQLiteDatabase getDatabase() {
		if (sDatabase == null)
			loadDatabase(getContext());
		return sDatabase;
	}

	public static final String TAG = "ItemProvider";

	private static final int BRAND_SEARCH_RESULTS = 0;
	private static final int BRAND_SEARCH = 1;
	private static final int CATEGORY_SEARCH_RESULTS = 2;
	private static final int CATEGORY_SEARCH = 3;
	private static final int UPC_SEARCH_RESULTS = 4;
	private static final int UPC_SEARCH = 5;
	private static final int ITEM_DETAIL_SEARCH_RESULTS = 6;
	private static final int ITEM_DETAIL_SEARCH = 7;
	private static final int PACKAGES_BY_ITEM_SEARCH_RESULTS = 8;
	private static final int PACKAGES_BY_ITEM_SEARCH = 9;
	private static final int VERSION = 10;
	private static final int PRODUCT_ITEM_SEARCH_RESULTS = 11;
	private static final int PRODUCT_ITEM_SEARCH = 12;
	private static final int ITEM_BY_PRODUCTID = 14;

	/**
	 * query() broadcasts this action whenever getDatabase returns null; receivers match on the
	 * string value.
	 */
	public static final String INTENT_ACTION_DATABASE_UNAVAILABLE = "com.obletix.mobile.productsearch.DATABASE_AVAILABLE";

	public static final String ITEM_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.item";
	public static final String ITEM_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.item";

	public static final String CATEGORY_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.category";
	public static final String CATEGORY_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.category";

	public static final String PACKAGES_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.package";
	public static final String PACKAGES_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.package";

	/**
	 * Cached category ids; -1 means not read yet, and it stays -1 while the database is
	 * unavailable.
	 */
	private static long sDefaultCategoryId = -1;
	private static long sMinCategoryId = -1;
	private static long sMaxCategoryId = -1;

	/**
	 * Set in onCreate; the static category helpers reach the database through it.
	 */
	private static ItemProvider sInstance = null;

	@Override
	public boolean onCreate() {
		sInstance = this;
		return true;
	}

	@Override
	public void onLowMemory() {
		synchronized (ItemProvider.class) {
			if (sDatabase != null && sDatabase.isOpen()) {
				sDatabase.close();
				sDatabase = null;
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		// The bare paths map to list types and the "/#" paths to single-row types, except
		// itembyproductid/#, which returns the list type.
		switch (sUriMatcher.match(uri)) {
		case BRAND_SEARCH_RESULTS:
		case UPC_SEARCH_RESULTS:
		case ITEM_DETAIL_SEARCH_RESULTS:
		case PRODUCT_ITEM_SEARCH_RESULTS:
		case ITEM_BY_PRODUCTID:
			return ITEM_LIST_CONTENT_TYPE;

		case BRAND_SEARCH:
		case UPC_SEARCH:
		case ITEM_DETAIL_SEARCH:
		case PRODUCT_ITEM_SEARCH:
			return ITEM_CONTENT_TYPE;

		case VERSION:
			return null;

		case CATEGORY_SEARCH_RESULTS:
			return CATEGORY_LIST_CONTENT_TYPE;

		case CATEGORY_SEARCH:
			return CATEGORY_CONTENT_TYPE;

		case PACKAGES_BY_ITEM_SEARCH_RESULTS:
			return PACKAGES_LIST_CONTENT_TYPE;

		case PACKAGES_BY_ITEM_SEARCH:
			return PACKAGES_CONTENT_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Caps rows at 50 unless the URI carries a limit parameter; ITEM_BY_PRODUCTID clears the
		// cap entirely.
		String limit = uri.getQueryParameter("limit");
	    if (limit == null) {
	    	limit = Integer.toString(50);
	    }

		switch (sUriMatcher.match(uri)) {
		case BRAND_SEARCH:
		case BRAND_SEARCH_RESULTS:
			qb.setTables("item INNER JOIN itemdetail ON (item.rowid = itemdetail.itemid)");
			qb.setProjectionMap(ItemProviderOperations.OpBrandSearch.PROJECTION_MAP);
			// Segment 0 is the path name and segment 1 the numeric id, so brandsearch/42 adds
			// "item.rowid = 42".
			if (sUriMatcher.match(uri) == BRAND_SEARCH)
				qb.appendWhere("item.rowid = " + uri.getPathSegments().get(1));

			// Replaces any caller sort order: generic items come first, then rows are ordered by
			// the first character of the full-text offsets() string, then by brand.
			sortOrder = "itemdetail.generic DESC, substr(offsets(item),1,1), item.brand";
			break;
		case CATEGORY_SEARCH:
		case CATEGORY_SEARCH_RESULTS:
			qb.setTables("itemcategory");
			qb.setProjectionMap(ItemProviderOperations.OpCategorySearch.PROJECTION_MAP);
			if (sUriMatcher.match(uri) == CATEGORY_SEARCH)
				qb.appendWhere("itemcategory.rowid = " + uri.getPathSegments().get(1));

			break;
		case UPC_SEARCH:
		case UPC_SEARCH_RESULTS:
			qb.setTables("item INNER JOIN itemdetail ON (item.rowid = itemdetail.itemid) INNER JOIN itempackage ON (item.rowid = itempackage.itemid)");
			qb.setProjectionMap(ItemProviderOperations.OpUPCSearch.PROJECTION_MAP);
			if (sUriMatcher.match(uri) == UPC_SEARCH)
				qb.appendWhere("itempackage.upc = '" + uri.getPathSegments().get(1) + "'");
			break;
		case ITEM_DETAIL_SEARCH:
		case ITEM_DETAIL_SEARCH_RESULTS:
			qb.setTables("item INNER JOIN itemdetail ON (item.rowid = itemdetail.itemid) LEFT OUTER JOIN itemattribute ON (itemattribute.rowid = itemdetail.attributeid)");
			qb.setProjectionMap(ItemProviderOperations.OpItemDetailSearch.PROJECTION_MAP);
			if (sUriMatcher.match(uri) == ITEM_DETAIL_SEARCH)
				qb.appendWhere("item.rowid = '" + uri.getPathSegments().get(1) + "'");
			break;
		case PACKAGES_BY_ITEM_SEARCH_RESULTS:
		case PACKAGES_BY_ITEM_SEARCH:
			qb.setTables("itempackage");
			qb.setProjectionMap(ItemProviderOperations.OpPackagesByItem.PROJECTION_MAP);
			if (sUriMatcher.match(uri) == PACKAGES_BY_ITEM_SEARCH)
				qb.appendWhere("itempackage.itemid = '" + uri.getPathSegments().get(1) + "'");
			break;
		case VERSION:
		{
			SQLiteDatabase mDb = getDatabase();
			if (mDb == null) {
				getContext().sendBroadcast(new Intent(INTENT_ACTION_DATABASE_UNAVAILABLE));
				return null;
			}
			Cursor c = mDb.rawQuery("pragma USER_VERSION", null);
			if (c != null) {
				c.moveToFirst();
				int version = c.getInt(0);
				Log.d(TAG, "Product Db USER_VERSION = " + version);
			} else {
				Log.e(TAG, "Unable to get Product Db USER_VERSION");
			}

			return c;
		} //no break
		case PRODUCT_ITEM_SEARCH:
		case PRODUCT_ITEM_SEARCH_RESULTS:
			qb.setTables("item INNER JOIN itemdetail ON (item.rowid = itemdetail.itemid)");
			qb.setProjectionMap(ItemProviderOperations.OpBrandSearch.PROJECTION_MAP);
			if (sUriMatcher.match(uri) == PRODUCT_ITEM_SEARCH)
				qb.appendWhere("item.rowid = " + uri.getPathSegments().get(1));

			break;
		case ITEM_BY_PRODUCTID:
			qb.setTables("item INNER JOIN itemdetail ON (item.rowid = itemdetail.itemid)");
			qb.setProjectionMap(ItemProviderOperations.OpItemByProductId.PROJECTION_MAP);
			// Filters on the full-text docid and returns every match, with no row limit.
			qb.appendWhere("docid = " + uri.getPathSegments().get(1));
			limit = null;
			break;
		default:
			throw new IllegalArgumentException("Query aborted, Unknown URI " + uri);
		}

		Cursor c;

		// Callers must handle a null cursor here, since the broadcast is the only other signal.
		SQLiteDatabase mDb = getDatabase();
		if (mDb == null) {
			getContext().sendBroadcast(new Intent(INTENT_ACTION_DATABASE_UNAVAILABLE));
			return null;
		}

		c = qb.query(mDb, projection, selection, selectionArgs,
				null, null, sortOrder, limit);

		// Too few brand matches: fill up to 50 with full-text matches not already returned.
		if ((sUriMatcher.match(uri) == BRAND_SEARCH_RESULTS) && c.getCount() < 50) {
			SQLiteQueryBuilder augmentingQB = new SQLiteQueryBuilder();
			augmentingQB.setTables("item INNER JOIN itemdetail ON (item.rowid = itemdetail.itemid)");
			augmentingQB.setProjectionMap(ItemProviderOperations.OpBrandSearch.PROJECTION_MAP);

			String augmentingSelection = "item MATCH ?";
			String augmentingSortOrder = "offsets(item)";
			// Excludes ids already returned, so ids 3 and 7 give "(item MATCH ?) AND (item.rowid
			// NOT IN (3, 7))". The caller's selection is dropped here, while selectionArgs is
			// reused for the single MATCH placeholder.
			if (c.getCount() != 0) {
				String where = "";
				int index = c.getColumnIndexOrThrow("_id");
				for (boolean bHasData = c.moveToFirst(); bHasData; bHasData = c.moveToNext())
					where += (where.length() == 0 ? "(" : ", ") + c.getLong(index);

				where += ")";
				// Rewinds the first cursor after the id scan, so the merged result starts at its
				// first row.
				c.moveToFirst();

				augmentingSelection = "(" + augmentingSelection + ") AND (item.rowid NOT IN " + where + ")";
			}
			// Asks only for the shortfall, so 12 brand matches allow up to 38 more; the URI limit
			// parameter is not applied here.
			Cursor augmentingCursor = augmentingQB.query(mDb, projection, augmentingSelection, selectionArgs,
					null, null, augmentingSortOrder, Integer.toString(50 - c.getCount()));
			// An empty first cursor is closed and replaced outright; otherwise MergeCursor lists
			// the brand rows before the full-text rows.
			if (c.getCount() == 0) {
				c.close();
				c = augmentingCursor;
			} else {
				c = new MergeCursor(new Cursor[] { c, augmentingCursor });
			}
		}

		return c;
	}

	/**
	 * Writes are not supported: insert returns null, and delete and update report zero affected
	 * rows.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Caches the rowid of the category named "Other". While the database is unavailable it returns
	 * -1 and retries on the next call.
	 */
	public static long getDefaultCategoryId() {
		if (sDefaultCategoryId == -1) {
			SQLiteDatabase db = sInstance.getDatabase();
			if (db == null) // database is unavailable, return -1 for now.
				return sDefaultCategoryId;

			Cursor c = db.query("itemcategory", new String[] { "rowid" }, "category = ?", new String[] { "Other" }, null, null, null);
			c.moveToFirst();
			sDefaultCategoryId = c.getLong(0);
			c.close();
		}

		return sDefaultCategoryId;
	}

	/**
	 * Reads max and min rowid in one query. The swap keeps min at or below max before both are
	 * cached.
	 */
	private static void refreshCategoryLimits() {
		SQLiteDatabase db = sInstance.getDatabase();
		if (db == null)
			return;

		Cursor c = db.query("itemcategory", new String[] { "max(rowid)", "min(rowid)" }, null, null, null, null, null);
		c.moveToFirst();
		sMaxCategoryId = c.getLong(0);
		sMinCategoryId = c.getLong(1);

		if (sMaxCategoryId < sMinCategoryId) {
			long temp = sMaxCategoryId;
			sMaxCategoryId = sMinCategoryId;
			sMinCategoryId = temp;
		}
		c.close();
	}
	/**
	 * The -1 sentinel triggers a refresh, so the value stays -1 until the database opens.
	 */
	public static long getMinCategoryId() {
		if (sMinCategoryId == -1)
			refreshCategoryLimits();

		return sMinCategoryId;
	}

	public static long getMaxCategoryId() {
		if (sMaxCategoryId == -1)
			refreshCategoryLimits();

		return sMaxCategoryId;
	}

	/**
	 * Treats any id within the cached range as built-in, so with a minimum of 1 and a maximum of
	 * 20, id 5 is built-in and id 25 is not.
	 */
	public static boolean isBuiltInCategoryId(long categoryId) {
		return getMinCategoryId() <= categoryId && categoryId <= getMaxCategoryId();
	}

	/**
	 * Queries packagesbyitem/<itemId> through the content resolver, sorted by container, and
	 * returns the first UPC that is not -1. It returns -1 for a negative id, a null cursor, or no
	 * package rows, because the loop then never runs.
	 */
	public static long getUPCForItem(long itemId, Context context)
	{
		long upc = -1;
		String[] projection=new String[]{
			"upc"
		};
		if(itemId>=0)
		{
			Uri packageUri = ContentUris.withAppendedId(ItemProviderOperations.OpPackagesByItem.CONTENT_URI, itemId);
			ContentResolver resolver = context.getContentResolver();
			Cursor packageCursor = resolver.query(packageUri, projection, null, null, "itempackage.container");
			if (packageCursor == null)
				return upc;
			int colIndex = packageCursor.getColumnIndexOrThrow("upc");
			packageCursor.moveToFirst();
			for(int i = 0; i < packageCursor.getCount(); i++)
			{
				upc = packageCursor.getLong(colIndex);
				if (upc != -1)
					break;
				packageCursor.moveToNext();
			}
			packageCursor.close();
			return upc;
		}
		return upc;
	}
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		String authority = ItemProviderConfiguration.getAuthority();
		sUriMatcher.addURI(authority, "brandsearch", BRAND_SEARCH_RESULTS);
		sUriMatcher.addURI(authority, "brandsearch/#", BRAND_SEARCH);

		sUriMatcher.addURI(authority, "categorysearch",	CATEGORY_SEARCH_RESULTS);
		sUriMatcher.addURI(authority, "categorysearch/#", CATEGORY_SEARCH);

		sUriMatcher.addURI(authority, "upcsearch", UPC_SEARCH_RESULTS);
		sUriMatcher.addURI(authority, "upcsearch/#", UPC_SEARCH);

		sUriMatcher.addURI(authority, "itemdetail",	ITEM_DETAIL_SEARCH_RESULTS);
		sUriMatcher.addURI(authority, "itemdetail/#", ITEM_DETAIL_SEARCH);

		sUriMatcher.addURI(authority, "packagesbyitem", PACKAGES_BY_ITEM_SEARCH_RESULTS);
		sUriMatcher.addURI(authority, "packagesbyitem/#", PACKAGES_BY_ITEM_SEARCH);

		sUriMatcher.addURI(authority, "versionnumber", VERSION);

		sUriMatcher.addURI(authority, "productitemsearch", PRODUCT_ITEM_SEARCH_RESULTS);
		sUriMatcher.addURI(authority, "productitemsearch/#", PRODUCT_ITEM_SEARCH);

		sUriMatcher.addURI(authority, "itembyproductid/#", ITEM_BY_PRODUCTID);
	}
}
