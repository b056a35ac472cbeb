package com.obletix.mobile.productsearch;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

/**
 * Provides and manages access to a GroceryIQ full text search database.
 */
public class GroceryIQItemProvider extends ContentProvider {
    /**
     * Shared by all provider instances and opened lazily by getDatabase; null or closed means it
     * must be reopened.
     */
    private static SQLiteDatabase mDatabase;

    private static UriMatcher sUriMatcher;

    /* Database used by the current query */
    private static SQLiteDatabase mDb = null;

    private static ItemProviderConfiguration sItemConfiguration = null;

    /** Cached default category ID value **/
    private static long sDefaultCategoryId = -1;

    private static long sMinCategoryId = -1;

    private static long sMaxCategoryId = -1;

    private static GroceryIQItemProvider sInstance = null;

    /** The MIME type of a directory of items. */
    public static final String ITEM_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.item";

    /** The MIME type of a single item. */
    public static final String ITEM_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.item";

    /** The MIME type of a directory of categories. */
    public static final String CATEGORY_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.category";

    /**
     * The MIME type of a single category.
     */
    public static final String CATEGORY_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.category";

    /**
     * The MIME type of a directory of packages.
     */
    public static final String PACKAGES_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.package";

    /**
     * The MIME type of a single package.
     */
    public static final String PACKAGES_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.package";
    
    // Define intent string to inform that db is unavailable
    public static final String INTENT_ACTION_DATABASE_UNAVAILABLE = "com.obletix.mobile.productsearch.DATABASE_AVAILABLE";

    public static final String TAG = "giq_items";

    /**
     * mDb holds the same object that getDatabase caches, so closing it here also closes the shared
     * handle. The next getDatabase call then reopens it.
     */
    public static void closeDb() {
    	if (mDb != null) {
    		mDb.close();
    		mDb = null;
    	}
    }
    
    /**
     * Initializes the URI Matcher to match the specific URIs we define for our
     * content provider.
     */
    private static void initializeUriMatcher() {
        // Paths are registered under the configured authority; URIs under any other authority get
        // NO_MATCH.
        String authority = sItemConfiguration.getAuthority();
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(authority, OpBrandSearch.DIR_PATH,
                OpBrandSearch.DIR_CODE);
        sUriMatcher.addURI(authority, OpBrandSearch.ITEM_PATH,
                OpBrandSearch.ITEM_CODE);
        sUriMatcher.addURI(authority, OpCategorySearch.DIR_PATH,
                OpCategorySearch.DIR_CODE);
        sUriMatcher.addURI(authority, OpCategorySearch.ITEM_PATH,
                OpCategorySearch.ITEM_CODE);
        sUriMatcher.addURI(authority, OpUPCSearch.DIR_PATH,
                OpUPCSearch.DIR_CODE);
        sUriMatcher.addURI(authority, OpUPCSearch.ITEM_PATH,
                OpUPCSearch.ITEM_CODE);
        sUriMatcher.addURI(authority, OpItemDetailSearch.DIR_PATH,
                OpItemDetailSearch.DIR_CODE);
        sUriMatcher.addURI(authority, OpItemDetailSearch.ITEM_PATH,
                OpItemDetailSearch.ITEM_CODE);
        sUriMatcher.addURI(authority, OpPackagesByItem.DIR_PATH,
                OpPackagesByItem.DIR_CODE);
        sUriMatcher.addURI(authority, OpPackagesByItem.ITEM_PATH,
                OpPackagesByItem.ITEM_CODE);
        // versionnumber is registered only as a directory path; it has no item form.
        sUriMatcher.addURI(authority, OpVersionNumber.DIR_PATH,
                OpVersionNumber.DIR_CODE);
    }

    /**
     * Checks whether the database file exists and can be opened
     * 
     * @return {@code true} if it exists; {@code false} otherwise
     */
    public static boolean existsDatabase() {
      boolean existsDB = true; 
      SQLiteDatabase testDB = null;
      
      try {
         testDB = SQLiteDatabase.openDatabase( sItemConfiguration.getDatabaseFileLocation(), null, SQLiteDatabase.OPEN_READONLY );
         
         if (testDB == null) {
        	 // can't open 
        	 existsDB = false;
         }
      } catch (SQLiteException e) { 
    	 existsDB = false;
    	  
         //database doesn't exist yet. 
         return false;
      } finally {
    	  
    	  if (testDB != null){
    		  // done with testDB
    		  testDB.close();
    	  }
      }
      
      return existsDB;
      
    }
    
    /**
     * Creates the database file.
     */
    public static void initializeDatabase() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
        		sItemConfiguration.getDatabaseFileLocation(), null);
        db.close();
    }

    /**
     * Hands out one static read-only handle shared by every caller. It reopens the handle whenever
     * it is null or has been closed, for example by onLowMemory, closeDb or the category lookups.
     */
    private synchronized SQLiteDatabase getDatabase() {
        boolean dbExists = true;

        // Existence is checked only for a local database. Otherwise openDatabase is attempted
        // directly and may throw instead of returning null.
        if (sItemConfiguration.isDatabaseLocal()) {
            // Check if we have a DB file
            File dbFile = new File(
                    sItemConfiguration.getDatabaseFileLocation());
            dbExists = dbFile.exists();
        }

        
        SQLiteDatabase result;
        if (dbExists) {
            if (GroceryIQItemProvider.mDatabase == null
                    || !GroceryIQItemProvider.mDatabase.isOpen()) {
                // 0x00000001 is the value of SQLiteDatabase.OPEN_READONLY.
                GroceryIQItemProvider.mDatabase = SQLiteDatabase.openDatabase(
                        sItemConfiguration.getDatabaseFileLocation(), null,
                        0x00000001);
            }
            result = GroceryIQItemProvider.mDatabase;
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        // Keep the instance for the static category lookups
    	sInstance = this;
        return true;
    }

    /**
     * Sets the configuration with settings specific to the local database. The
     * matcherURI is dependent on this configuration (it depends on the
     * authority).
     * 
     * @param configuration the provider configuration
     */
    public static synchronized void setItemProviderConfiguration(
            ItemProviderConfiguration configuration) {
        sItemConfiguration = configuration;
        initializeUriMatcher();
    }

    /**
     * Closing here is harmless for later queries because getDatabase reopens the handle on demand.
     */
    @Override
    public void onLowMemory() {
        if (GroceryIQItemProvider.mDatabase != null
                && GroceryIQItemProvider.mDatabase.isOpen()) {
            GroceryIQItemProvider.mDatabase.close();
            GroceryIQItemProvider.mDatabase = null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Use the URI Matcher to determine what kind of URI this is so we can
        // return the proper MIME type.
        String mimeType;
        // versionnumber has no case here, so getType throws IllegalArgumentException for it.
        switch (sUriMatcher.match(uri)) {
            case OpBrandSearch.DIR_CODE:
            case OpUPCSearch.DIR_CODE:
            case OpItemDetailSearch.DIR_CODE:
                mimeType = ITEM_LIST_CONTENT_TYPE;
                break;
            case OpBrandSearch.ITEM_CODE:
            case OpUPCSearch.ITEM_CODE:
            case OpItemDetailSearch.ITEM_CODE:
                mimeType = ITEM_CONTENT_TYPE;
                break;
            case OpCategorySearch.DIR_CODE:
                mimeType = CATEGORY_LIST_CONTENT_TYPE;
                break;
            case OpCategorySearch.ITEM_CODE:
                mimeType = CATEGORY_CONTENT_TYPE;
                break;
            case OpPackagesByItem.DIR_CODE:
                mimeType = PACKAGES_LIST_CONTENT_TYPE;
                break;
            case OpPackagesByItem.ITEM_CODE:
                mimeType = PACKAGES_CONTENT_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mimeType;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Constructs a new query builder
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // get result cursor for the query
        Cursor cursor = null;

        // Decide what type of query we want to perform
        int ucode = sUriMatcher.match(uri);
        switch (ucode) {
            case OpBrandSearch.DIR_CODE:
            case OpBrandSearch.ITEM_CODE:
                qb.setTables(OpBrandSearch.TABLES);
                qb.setProjectionMap(OpBrandSearch.PROJECTION_MAP);
                if (ucode == OpBrandSearch.ITEM_CODE) {
                    // The "#" wildcard in ITEM_PATH lets only a numeric segment reach this point.
                    // That is what allows the raw segment to be appended unquoted into the WHERE
                    // clause.
                    qb.appendWhere(ItemFTSTableDef.TABLE_NAME + "."
                            + ItemFTSTableDef.COL_ROWID + " = "
                            + uri.getPathSegments().get(1));
                }
                break;
            case OpCategorySearch.DIR_CODE:
            case OpCategorySearch.ITEM_CODE:
                qb.setTables(OpCategorySearch.TABLES);
                qb.setProjectionMap(OpCategorySearch.PROJECTION_MAP);
                if (ucode == OpCategorySearch.ITEM_CODE) {
                    qb.appendWhere(ItemCategoryTableDef.TABLE_NAME + "."
                            + ItemCategoryTableDef.COL_ROWID + " = "
                            + uri.getPathSegments().get(1));
                }
                break;
            case OpUPCSearch.DIR_CODE:
            case OpUPCSearch.ITEM_CODE:
                qb.setTables(OpUPCSearch.TABLES);
                qb.setProjectionMap(OpUPCSearch.PROJECTION_MAP);
                // The second path segment is appended as an escaped string literal, so the UPC
                // compares as text and leading zeros are kept.
                if (ucode == OpUPCSearch.ITEM_CODE) {
                    qb.appendWhere(ItemPackageTableDef.TABLE_NAME + "."
                            + ItemPackageTableDef.COL_UPC + " = ");
                    qb.appendWhereEscapeString(uri.getPathSegments().get(1));
                }
                break;
            case OpItemDetailSearch.DIR_CODE:
            case OpItemDetailSearch.ITEM_CODE:
                qb.setTables(OpItemDetailSearch.TABLES);
                qb.setProjectionMap(OpItemDetailSearch.PROJECTION_MAP);
                if (ucode == OpItemDetailSearch.ITEM_CODE) {
                    qb.appendWhere(ItemFTSTableDef.TABLE_NAME + "."
                            + ItemFTSTableDef.COL_ROWID + " = ");
                    // The item id from the path is compared as a quoted literal, so SQLite's type
                    // affinity on rowid decides the match.
                    qb.appendWhereEscapeString(uri.getPathSegments().get(1));
                }
                break;
            case OpPackagesByItem.DIR_CODE:
            case OpPackagesByItem.ITEM_CODE:
                qb.setTables(OpPackagesByItem.TABLES);
                qb.setProjectionMap(OpPackagesByItem.PROJECTION_MAP);
                if (ucode == OpPackagesByItem.ITEM_CODE) {
                    qb.appendWhere(ItemPackageTableDef.TABLE_NAME + "."
                            + ItemPackageTableDef.COL_ITEMID + " = ");
                    // Packages are filtered by the owning item's id, taken from the second path
                    // segment.
                    qb.appendWhereEscapeString(uri.getPathSegments().get(1));
                }
                break;
            case OpVersionNumber.DIR_CODE:
                mDb = this.getDatabase();
                boolean isDbAvailable = mDb != null;
                if (!isDbAvailable) {
                    // A null return from query() is paired with this broadcast, so listeners learn
                    // that no database file was available.
                    this.getContext()
                            .sendBroadcast(
                                    new Intent(
                                            GroceryIQItemProvider.INTENT_ACTION_DATABASE_UNAVAILABLE));
                    return null;
                }
                
                cursor = mDb.rawQuery("pragma USER_VERSION", null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int version = cursor.getInt(0);
                    Log.d(TAG,"Product Db USER_VERSION = "+version);
                } else {
                	Log.e(TAG,"Unable to get Product Db USER_VERSION");
                }
                
                closeDb();
                return cursor;
            default:
                throw new IllegalArgumentException("Query aborted, Unknown URI "
                        + uri);
        }

        // The database is opened only after the URI is matched, so an unknown URI throws before
        // any file access.
        mDb = this.getDatabase();
        boolean isDbAvailable = mDb != null;
        if (!isDbAvailable) {
            this.getContext()
                    .sendBroadcast(
                            new Intent(
                                    GroceryIQItemProvider.INTENT_ACTION_DATABASE_UNAVAILABLE));
            return null;
        }

        // Every URI type is capped at OpBrandSearch.TARGET_NUM_RESULT (50) rows, not only brand
        // searches. The caller's selection and selectionArgs are passed through unchanged on this
        // first pass.
        Cursor preQueryCursor = qb.query(mDb, projection, selection,
                selectionArgs, null, null, sortOrder,
                Integer.toString(OpBrandSearch.TARGET_NUM_RESULT));

        // if we DIDN'T get enough results, then we want to append additional
        // results
        if (sUriMatcher.match(uri) == OpBrandSearch.DIR_CODE
                && preQueryCursor.getCount() < OpBrandSearch.TARGET_NUM_RESULT) {
            // build a new query
            SQLiteQueryBuilder supplementalQueryBuilder = new SQLiteQueryBuilder();
            supplementalQueryBuilder.setTables(OpBrandSearch.TABLES);
            supplementalQueryBuilder
                    .setProjectionMap(OpBrandSearch.PROJECTION_MAP);

            // The supplemental pass drops the caller's selection and reuses the caller's
            // selectionArgs for its single placeholder. A brand directory search therefore expects
            // selectionArgs to hold exactly one value, the full text MATCH expression.
            String newSelection = ItemFTSTableDef.TABLE_NAME + " MATCH ?";
            // Ranks supplemental rows by the offsets() text of the item FTS table, not by the
            // caller's sortOrder.
            String newSortOrder = "offsets("
                    + ItemFTSTableDef.TABLE_NAME + ")";
            // The exclusion list is built only when the first pass returned rows, because "NOT IN
            // ()" with no ids is not valid here. With ids 12, 40 and 7 the list is "(12, 40, 7)"
            // and the selection becomes "(item MATCH ?) AND (item.rowid NOT IN (12, 40, 7))".
            if (preQueryCursor.getCount() != 0) {
                String docIdWhereClause = "";
                // Requires the caller's projection to include _id, or be null so the whole
                // projection map is used. Otherwise this throws as soon as the first pass returns
                // any row.
                final int idIndex = preQueryCursor
                        .getColumnIndexOrThrow(BaseColumns._ID);
                // collect the ids of the results we already have
                for (boolean result = preQueryCursor.moveToFirst(); result; result = preQueryCursor
                        .moveToNext()) {
                    // add the head
                    docIdWhereClause = docIdWhereClause
                            + (docIdWhereClause.length() == 0 ? "(" : ", ");
                    docIdWhereClause = docIdWhereClause
                            + preQueryCursor.getLong(idIndex);
                }
                docIdWhereClause = docIdWhereClause + ")";
                // effectively exclude the results we have already obtained
                // from the first query
                newSelection = "(" + newSelection + ") AND ("
                        + ItemFTSTableDef.TABLE_NAME + "."
                        + ItemFTSTableDef.COL_ROWID + " NOT IN "
                        + docIdWhereClause + ")";

                // The id loop leaves the cursor past its last row, so it is rewound before being
                // handed to the MergeCursor.
                preQueryCursor.moveToFirst();
            }
            // Limit result to target - result count from first search
            Cursor supplementalQueryCursor = supplementalQueryBuilder
                    .query(mDb, projection, newSelection, selectionArgs, null,
                            null, newSortOrder,
                            Integer.toString((int) (OpBrandSearch.TARGET_NUM_RESULT - preQueryCursor
                                    .getCount())));
            // Example: 3 rows from the first pass gives a supplemental LIMIT of 50 - 3 = 47, so
            // the merged result never exceeds 50 rows. When the first pass is empty, its cursor is
            // closed and only the supplemental cursor is returned.
            if (preQueryCursor.getCount() == 0) {
                preQueryCursor.close();
                // Only the supplemental cursor is returned here; the closed first-pass cursor must
                // not be touched again.
                cursor = supplementalQueryCursor;
            } else {
                // merge the results into a temporary cursor
                cursor = new MergeCursor(
                        new Cursor[] { preQueryCursor,
                                supplementalQueryCursor });
            }

        } else {
        	// Every query type except a brand directory search takes this path, as does a brand
        	// search that already reached 50 rows.
        	cursor = preQueryCursor;
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, final ContentValues initialValues) {
        // Not used.
        return null;
    }

    @Override
    public int delete(Uri uri, String where, final String[] whereArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, final ContentValues values, String where,
            final String[] whereArgs) {
        // Not used.
        return 0;
    }

    /**
     * @return category ID associated with a catch-all category called "Other"
     */
    public static long getDefaultCategoryId() {
        // cache the query result
        if (sDefaultCategoryId == -1) {
            SQLiteDatabase mDb = sInstance.getDatabase();
            // if no db, just return default value, by default, this is -1
            if (mDb == null) {
                return sDefaultCategoryId;
            }

            // Expects exactly one category row named "Other"; only the first matching row is read.
            Cursor cursor = mDb.query(ItemCategoryTableDef.TABLE_NAME,
                    new String[] { ItemCategoryTableDef.COL_ROWID },
                    ItemCategoryTableDef.COL_CATEGORY + " = ?",
                    new String[] { "Other" }, null, null, null);
            cursor.moveToFirst();
            sDefaultCategoryId = cursor.getLong(0);
            cursor.close();
            // This closes the shared handle from getDatabase; the next getDatabase call reopens
            // it.
            mDb.close();
        }
        return sDefaultCategoryId;
    }
    
    /**
     * Loads min and max together in one query, so both caches are filled whenever either getter
     * triggers a refresh. When no database is available, the cached values stay as they were.
     */
    private static void refreshCategoryLimits() {
        SQLiteDatabase mDb = sInstance.getDatabase();
        // if no db, keep the current values
        if (mDb == null) {
            return;
        }
        
        Cursor cursor = mDb.query(ItemCategoryTableDef.TABLE_NAME,
               new String[] { "max("+ItemCategoryTableDef.COL_ROWID+")", "min("+ItemCategoryTableDef.COL_ROWID+")" },
               null,
               null, null, null, null);
        cursor.moveToFirst();
        sMaxCategoryId = cursor.getLong(0);
        sMinCategoryId = cursor.getLong(1);
        // The swap keeps sMinCategoryId <= sMaxCategoryId.
        if (sMaxCategoryId < sMinCategoryId) {
        	// swap
        	long tmp = sMaxCategoryId;
        	sMaxCategoryId = sMinCategoryId;
        	sMinCategoryId = tmp;
        }
        cursor.close();
        mDb.close();
    }
    
    /**
     * -1 means not loaded; a refresh fills both limits.
     */
    public static long getMinCategoryId() {
    	if (sMinCategoryId == -1) {
    		refreshCategoryLimits();
    	}
    	
    	return sMinCategoryId;
    }
    
    public static long getMaxCategoryId() {
    	if (sMaxCategoryId == -1) {
    		refreshCategoryLimits();
    	}
    	
    	return sMaxCategoryId;
    }    

    /**
     * This DB is defined.
     */
    public static final class Database {
        /** The Database name */
        public static final String NAME = "gd.db";

        /** The Database Version */
        public static final int VERSION = 0x00000001;
    }

    /**
     * The item table is where the item's properties, like item name, brand
     * name, etc. are stored. Since it is a full text search table, all items
     * recorded in this table are indexed.
     */
    public static final class ItemFTSTableDef implements BaseColumns {

        /** The Table Name */
        public static final String TABLE_NAME = "item";

        /** The column for _id - PRIMARY KEY */
        public static final String COL_ROWID = "rowid";

        /** The column for item's brand name */
        public static final String COL_BRAND = "brand";

        /** The column for item's description */
        public static final String COL_DESCRIPTION = "description";

        /** The column for item's keywords */
        public static final String COL_KEYWORDS = "keywords";

        /** The column for item's line */
        public static final String COL_LINE = "line";

        /** The column for item's name */
        public static final String COL_NAME = "name";

        /**
         * Constant holder; not instantiated.
         */
        private ItemFTSTableDef() {
        }
    }

    /**
     * The content table is used by the full text search for its internal
     * content tracking.
     */
    public static final class ItemContentTableDef implements BaseColumns {

        /** The Table Name */
        public static final String TABLE_NAME = "item_content";

        /** The column for _id - PRIMARY KEY */
        public static final String COL_ROWID = "rowid";

        /** The column for the document id */
        public static final String COL_DOCID = "docid";

        /**
         * Content table columns follow the FTS naming scheme "c" + column index + column name, in
         * the column order of the item table.
         */
        public static final String COL_C0BRAND = "c0brand";

        public static final String COL_C1LINE = "c1line";

        public static final String COL_C2NAME = "c2name";

        public static final String COL_C3DESCRIPTION = "c3description";

        public static final String COL_C4KEYWORDS = "c4keywords";

        public static final String COL_C5TOKENIZER = "c4tokenizer";

        private ItemContentTableDef() {
        }
    }

    /**
     * The attribute table stores an item's attributes.
     */
    public static final class ItemAttributeTableDef implements BaseColumns {

        public static final String TABLE_NAME = "itemattribute";

        /** The column for _id - PRIMARY KEY */
        public static final String COL_ROWID = "rowid";

        /**
         * The column for item's attributes
         */
        public static final String COL_ATTRIBUTES = "attributes";

        private ItemAttributeTableDef() {
        }
    }

    /**
     * The category table stores the category of an item and the
     * canonical name.
     */
    public static final class ItemCategoryTableDef implements BaseColumns {

        public static final String TABLE_NAME = "itemcategory";

        /** The column for _id - PRIMARY KEY */
        public static final String COL_ROWID = "rowid";

        /** The category name (canonical name) */
        public static final String COL_CATEGORY = "category";

        private ItemCategoryTableDef() {
        }
    }

    /**
     * The detail table contains meta data about our items.
     */
    public static final class ItemDetailTableDef implements BaseColumns {

        /**
         * The column for _id - PRIMARY KEY
         */
        public static final String COL_ROWID = "rowid";

        /** The column for the item's ID (common key with item table) */
        public static final String COL_ITEMID = "itemid";

        /**
         * The column for the item's Generic Status (is this item a generic
         * product?)
         */
        public static final String COL_GENERIC = "generic";

        /** The column for the item's category id */
        public static final String COL_CATEGORYID = "categoryid";

        /** The column for the item's attribute id */
        public static final String COL_ATTRIBUTEID = "attributeid";

        public static final String TABLE_NAME = "itemdetail";

        private ItemDetailTableDef() {
        }
    }

    /**
     * The itemPackage table stores packaging info for an item, such as its
     * UPC code, number of units, etc.
     */
    public static final class ItemPackageTableDef implements BaseColumns {

        public static final String TABLE_NAME = "itempackage";

        /** The column for _id - PRIMARY KEY */
        public static final String COL_ROWID = "rowid";

        /** The column for the item's ID (common key with item table) */
        public static final String COL_ITEMID = "itemid";

        /**
         * The column for the item's UPC i.e. barcode ID, in string form
         */
        public static final String COL_UPC = "upc";

        /**
         * The column for the number of units included in the whole item package
         */
        public static final String COL_UNITS = "units";

        /**
         * The column for the units of measurement used
         */
        public static final String COL_UOM = "uom";

        /**
         * The column for the containers (i.e bottle) included with the item package
         */
        public static final String COL_CONTAINER = "container";

        /**
         * The column for the number of units included within an item's
         * container
         */
        public static final String COL_C_UNITS = "c_units";

        /**
         * The column for the units of measurement used within the item's
         * container
         */
        public static final String COL_C_UOM = "c_uom";

        public static final String COL_C_CONTAINER = "c_container";

        private ItemPackageTableDef() {
        }
    }

    /**
     * The operation to get the packaging data of an item based on its ID.
     */
    public static final class OpPackagesByItem extends Operation {

        public static final String DEFAULT_ORDER = ItemPackageTableDef.TABLE_NAME
                + "." + ItemPackageTableDef.COL_CONTAINER;

        public static final String RESULT_LIMIT = "10";

        public static final int TARGET_NUM_RESULT = 50;

        public static final String TABLES = ItemPackageTableDef.TABLE_NAME;

        public static final String DIR_PATH = "packagesbyitem";

        /**
         * "#" matches only a numeric segment, for example packagesbyitem/42.
         */
        public static final String ITEM_PATH = "packagesbyitem/#";

        /**
         * Match codes must stay distinct across all operations because query() and getType()
         * switch on them. In use are 0 to 9 and 10 for versionnumber.
         */
        public static final int DIR_CODE = 0x00000008;

        public static final int ITEM_CODE = 0x00000009;

        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);

        /**
         * Keys are the column names a client may request. With a projection map set,
         * SQLiteQueryBuilder rewrites each key to its "table.column AS name" value. Every map
         * aliases the table's rowid to _id.
         */
        public static final HashMap<String, String> PROJECTION_MAP;

        static {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(BaseColumns._ID, ItemPackageTableDef.TABLE_NAME + "."
                    + ItemPackageTableDef.COL_ROWID + " AS "
                    + BaseColumns._ID);
            map.put(ItemPackageTableDef.COL_UPC, ItemPackageTableDef.TABLE_NAME
                    + "." + ItemPackageTableDef.COL_UPC + " AS "
                    + ItemPackageTableDef.COL_UPC);
            map.put(ItemPackageTableDef.COL_UNITS,
                    ItemPackageTableDef.TABLE_NAME + "."
                            + ItemPackageTableDef.COL_UNITS + " AS "
                            + ItemPackageTableDef.COL_UNITS);
            map.put(ItemPackageTableDef.COL_UOM,
                    ItemPackageTableDef.TABLE_NAME + "."
                            + ItemPackageTableDef.COL_UOM + " AS "
                            + ItemPackageTableDef.COL_UOM);
            map.put(ItemPackageTableDef.COL_CONTAINER,
                    ItemPackageTableDef.TABLE_NAME + "."
                            + ItemPackageTableDef.COL_CONTAINER + " AS "
                            + ItemPackageTableDef.COL_CONTAINER);
            map.put(ItemPackageTableDef.COL_C_UNITS,
                    ItemPackageTableDef.TABLE_NAME + "."
                            + ItemPackageTableDef.COL_C_UNITS + " AS "
                            + ItemPackageTableDef.COL_C_UNITS);
            map.put(ItemPackageTableDef.COL_C_UOM,
                    ItemPackageTableDef.TABLE_NAME + "."
                            + ItemPackageTableDef.COL_C_UOM + " AS "
                            + ItemPackageTableDef.COL_C_UOM);
            map.put(ItemPackageTableDef.COL_C_CONTAINER,
                    ItemPackageTableDef.TABLE_NAME + "."
                            + ItemPackageTableDef.COL_C_CONTAINER + " AS "
                            + ItemPackageTableDef.COL_C_CONTAINER);
            PROJECTION_MAP = map;
        }

        public OpPackagesByItem() {
        }
    }

    public static final class OpItemDetailSearch extends Operation {

        /*
         * Define the sorting order by which results are obtained: grouped by
         * genericity, specificity of match and lastly brand name
         */
        public static final String DEFAULT_ORDER = ItemDetailTableDef.TABLE_NAME
                + "."
                + ItemDetailTableDef.COL_GENERIC
                + ", "
                + "substr(offsets("
                + ItemFTSTableDef.TABLE_NAME
                + "),0,1)"
                + ", " + ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_BRAND;

        public static final String RESULT_LIMIT = "10";

        public static final int TARGET_NUM_RESULT = 50;

        /*
         * Tables used by this operation, both item table and itemdetail are
         * joined using a columns common to each table. Note that not all
         * itemdetail has entry in the itemattributes table resulting in NULL
         * fields as necessary
         */
        public static final String TABLES = ItemFTSTableDef.TABLE_NAME
                + " INNER JOIN " + ItemDetailTableDef.TABLE_NAME + " ON ("
                + ItemFTSTableDef.TABLE_NAME + "."
                + ItemFTSTableDef.COL_ROWID + " = "
                + ItemDetailTableDef.TABLE_NAME + "."
                + ItemDetailTableDef.COL_ITEMID + ")"
                + " LEFT OUTER JOIN "
                + ItemAttributeTableDef.TABLE_NAME + " ON ("
                + ItemAttributeTableDef.TABLE_NAME + "."
                + ItemAttributeTableDef.COL_ROWID + " = "
                + ItemDetailTableDef.TABLE_NAME + "."
                + ItemDetailTableDef.COL_ATTRIBUTEID + ")";

        public static final String DIR_PATH = "itemdetail";

        public static final String ITEM_PATH = "itemdetail/#";

        public static final int DIR_CODE = 0x000000006;

        public static final int ITEM_CODE = 0x0000000007;

        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);

        /*
         * This operation returns a conglomerate of fields from the item,
         * itemdetail, itemattribute table.
         */
        public static final HashMap<String, String> PROJECTION_MAP;

        static {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(BaseColumns._ID, ItemFTSTableDef.TABLE_NAME + "."
                    + ItemFTSTableDef.COL_ROWID + " AS "
                    + BaseColumns._ID);
            map.put(ItemFTSTableDef.COL_BRAND, ItemFTSTableDef.TABLE_NAME
                    + "." + ItemFTSTableDef.COL_BRAND + " AS "
                    + ItemFTSTableDef.COL_BRAND);
            map.put(ItemFTSTableDef.COL_DESCRIPTION,
                    ItemFTSTableDef.TABLE_NAME + "."
                            + ItemFTSTableDef.COL_DESCRIPTION + " AS "
                            + ItemFTSTableDef.COL_DESCRIPTION);
            map.put(ItemFTSTableDef.COL_KEYWORDS, ItemFTSTableDef.TABLE_NAME
                    + "." + ItemFTSTableDef.COL_KEYWORDS + " AS "
                    + ItemFTSTableDef.COL_KEYWORDS);
            map.put(ItemFTSTableDef.COL_LINE, ItemFTSTableDef.TABLE_NAME
                    + "." + ItemFTSTableDef.COL_LINE + " AS "
                    + ItemFTSTableDef.COL_LINE);
            map.put(ItemFTSTableDef.COL_NAME, ItemFTSTableDef.TABLE_NAME
                    + "." + ItemFTSTableDef.COL_NAME + " AS "
                    + ItemFTSTableDef.COL_NAME);
            map.put(ItemDetailTableDef.COL_CATEGORYID,
                    ItemDetailTableDef.TABLE_NAME + "."
                            + ItemDetailTableDef.COL_CATEGORYID + " AS "
                            + ItemDetailTableDef.COL_CATEGORYID);
            map.put(ItemDetailTableDef.COL_GENERIC,
                    ItemDetailTableDef.TABLE_NAME + "."
                            + ItemDetailTableDef.COL_GENERIC + " AS "
                            + ItemDetailTableDef.COL_GENERIC);
            map.put(ItemAttributeTableDef.COL_ATTRIBUTES,
                    ItemAttributeTableDef.TABLE_NAME + "."
                            + ItemAttributeTableDef.COL_ATTRIBUTES + " AS "
                            + ItemAttributeTableDef.COL_ATTRIBUTES);
            PROJECTION_MAP = map;
        }

        public OpItemDetailSearch() {
        }
    }

    /**
     * Define attributes of the operation that searches for a specific item by its UPC
     */
    public static final class OpUPCSearch extends Operation {

        /**
         * No default order for this operation
         */
        public static final String DEFAULT_ORDER = "";

        /**
         * This is the number of results to target
         */
        public static final int TARGET_NUM_RESULT = 50;

        /*
         * Define the tables involved in this operation, this requires that both
         * the itemdetail and item table are joined on their common key column
         * and the similar join is used on the itempackage table
         */

        public static final String TABLES = ItemFTSTableDef.TABLE_NAME
                + " INNER JOIN " + ItemDetailTableDef.TABLE_NAME + " ON ("
                + ItemFTSTableDef.TABLE_NAME + "."
                + ItemFTSTableDef.COL_ROWID + " = "
                + ItemDetailTableDef.TABLE_NAME + "."
                + ItemDetailTableDef.COL_ITEMID + ")"
                + " INNER JOIN " + ItemPackageTableDef.TABLE_NAME + " ON ("
                + ItemFTSTableDef.TABLE_NAME + "."
                + ItemFTSTableDef.COL_ROWID + " = "
                + ItemPackageTableDef.TABLE_NAME + "."
                + ItemPackageTableDef.COL_ITEMID + ")";

        public static final String DIR_PATH = "upcsearch";

        /**
         * "#" admits only digits, so a UPC containing any other character does not match this
         * path.
         */
        public static final String ITEM_PATH = "upcsearch/#";

        public static final int DIR_CODE = 0x000000004;

        public static final int ITEM_CODE = 0x000000005;

        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);

        /**
         * The projection map: item fields plus the packaging fields
         */
        public static final HashMap<String, String> PROJECTION_MAP;

        static {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(BaseColumns._ID, ItemFTSTableDef.TABLE_NAME + "."
                    + ItemFTSTableDef.COL_ROWID + " AS "
                    + BaseColumns._ID);
            map.put(ItemFTSTableDef.COL_BRAND, ItemFTSTableDef.TABLE_NAME
                    + "." + ItemFTSTableDef.COL_BRAND + " AS "
                    + ItemFTSTableDef.COL_BRAND);
            map.put(ItemFTSTableDef.COL_DESCRIPTION,
                    ItemFTSTableDef.TABLE_NAME + "."
                            + ItemFTSTableDef.COL_DESCRIPTION + " AS "
                            + ItemFTSTableDef.COL_DESCRIPTION);
            map.put(ItemFTSTableDef.COL_KEYWORDS, ItemFTSTableDef.TABLE_NAME
                    + "." + ItemFTSTableDef.COL_KEYWORDS + " AS "
                    + ItemFTSTableDef.COL_KEYWORDS);
            map.put(ItemFTSTableDef.COL_LINE, ItemFTSTableDef.TABLE_NAME
                    + "." + ItemFTSTableDef.COL_LINE + " AS "
                    + ItemFTSTableDef.COL_LINE);
            map.put(ItemFTSTableDef.COL_NAME, ItemFTSTableDef.TABLE_NAME
                    + "." + ItemFTSTableDef.COL_NAME + " AS "
                    + ItemFTSTableDef.COL_NAME);
            map.put(ItemPackageTableDef.COL_UNITS,
                    ItemPackageTableDef.TABLE_NAME + "."
                            + ItemPackageTableDef.COL_UNITS + " AS "
                            + ItemPackageTableDef.COL_UNITS);
            map.put(ItemPackageTableDef.COL_UOM,
                    ItemPackageTableDef.TABLE_NAME + "."
                            + ItemPackageTableDef.COL_UOM + " AS "
                            + ItemPackageTableDef.COL_UOM);
            map.put(ItemPackageTableDef.COL_CONTAINER,
                    ItemPackageTableDef.TABLE_NAME + "."
                            + ItemPackageTableDef.COL_CONTAINER + " AS "
                            + ItemPackageTableDef.COL_CONTAINER);
            map.put(ItemPackageTableDef.COL_C_UNITS,
                    ItemPackageTableDef.TABLE_NAME + "."
                            + ItemPackageTableDef.COL_C_UNITS + " AS "
                            + ItemPackageTableDef.COL_C_UNITS);
            map.put(ItemPackageTableDef.COL_C_UOM,
                    ItemPackageTableDef.TABLE_NAME + "."
                            + ItemPackageTableDef.COL_C_UOM + " AS "
                            + ItemPackageTableDef.COL_C_UOM);
            map.put(ItemPackageTableDef.COL_C_CONTAINER,
                    ItemPackageTableDef.TABLE_NAME + "."
                            + ItemPackageTableDef.COL_C_CONTAINER + " AS "
                            + ItemPackageTableDef.COL_C_CONTAINER);
            PROJECTION_MAP = map;
        }

        public OpUPCSearch() {
        }
    }

    /**
     * Define attributes of the operation that searches for a directory of
     * categories
     */
    public static final class OpCategorySearch extends Operation {

        public static final String DEFAULT_ORDER = ItemCategoryTableDef.TABLE_NAME
                + "." + ItemCategoryTableDef.COL_CATEGORY;

        public static final String RESULT_LIMIT = "10";
        
        public static final String TABLES = ItemCategoryTableDef.TABLE_NAME;

        public static final String DIR_PATH = "categorysearch";

        public static final String ITEM_PATH = "categorysearch/#";

        public static final int DIR_CODE = 0x000000002;

        public static final int ITEM_CODE = 0x000000003;

        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);

        public static final HashMap<String, String> PROJECTION_MAP;

        static {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(BaseColumns._ID, ItemCategoryTableDef.TABLE_NAME + "."
                    + ItemCategoryTableDef.COL_ROWID + " AS "
                    + BaseColumns._ID);
            map.put(ItemCategoryTableDef.COL_CATEGORY, ItemCategoryTableDef.TABLE_NAME + "."
                    + ItemCategoryTableDef.COL_CATEGORY + " AS "
                    + ItemCategoryTableDef.COL_CATEGORY);
            PROJECTION_MAP = map;
        }

        public OpCategorySearch() {
        }
    }

    /**
     * Define attributes of the operation that searches for a specific item
     */
    public static final class OpBrandSearch extends Operation {

        /**
         * Define the sorting order by which results are obtained: grouped by
         * genericity, specificity of match and lastly brand name
         */
        public static final String DEFAULT_ORDER = ItemDetailTableDef.TABLE_NAME
                + "."
                + ItemDetailTableDef.COL_GENERIC
                + ", "
                + "substr("
                + "offsets("
                + ItemFTSTableDef.TABLE_NAME
                + "),0,1)"
                + ", "
                + ItemFTSTableDef.TABLE_NAME
                + "."
                + ItemFTSTableDef.COL_BRAND;

        public static final String RESULT_LIMIT = "10";

        public static final int TARGET_NUM_RESULT = 50;

        /*
         * Define the tables involved in this operation, both item table and
         * itemdetail are joined on the item's id
         */
        public static final String TABLES = ItemFTSTableDef.TABLE_NAME
                + " INNER JOIN " + ItemDetailTableDef.TABLE_NAME + " ON ("
                + ItemFTSTableDef.TABLE_NAME + "."
                + ItemFTSTableDef.COL_ROWID + " = "
                + ItemDetailTableDef.TABLE_NAME + "."
                + ItemDetailTableDef.COL_ITEMID + ")";

        public static final String DIR_PATH = "brandsearch";

        public static final String ITEM_PATH = "brandsearch/#";

        public static final int DIR_CODE = 0x000000000;

        public static final int ITEM_CODE = 0x000000001;

        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);

        public static final HashMap<String, String> PROJECTION_MAP;

        static {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(BaseColumns._ID, ItemFTSTableDef.TABLE_NAME + "."
                    + ItemFTSTableDef.COL_ROWID + " AS "
                    + BaseColumns._ID);
            map.put(ItemFTSTableDef.COL_BRAND, ItemFTSTableDef.TABLE_NAME
                    + "." + ItemFTSTableDef.COL_BRAND + " AS "
                    + ItemFTSTableDef.COL_BRAND);
            map.put(ItemFTSTableDef.COL_DESCRIPTION,
                    ItemFTSTableDef.TABLE_NAME + "."
                            + ItemFTSTableDef.COL_DESCRIPTION + " AS "
                            + ItemFTSTableDef.COL_DESCRIPTION);
            map.put(ItemFTSTableDef.COL_KEYWORDS, ItemFTSTableDef.TABLE_NAME
                    + "." + ItemFTSTableDef.COL_KEYWORDS + " AS "
                    + ItemFTSTableDef.COL_KEYWORDS);
            map.put(ItemFTSTableDef.COL_LINE, ItemFTSTableDef.TABLE_NAME
                    + "." + ItemFTSTableDef.COL_LINE + " AS "
                    + ItemFTSTableDef.COL_LINE);
            map.put(ItemFTSTableDef.COL_NAME, ItemFTSTableDef.TABLE_NAME
                    + "." + ItemFTSTableDef.COL_NAME + " AS "
                    + ItemFTSTableDef.COL_NAME);
            map.put(ItemDetailTableDef.COL_CATEGORYID,
                    ItemDetailTableDef.TABLE_NAME + "."
                            + ItemDetailTableDef.COL_CATEGORYID + " AS "
                            + ItemDetailTableDef.COL_CATEGORYID);
            PROJECTION_MAP = map;
        }

        public OpBrandSearch() {
        }
    }
    
    /**
     * Define attributes of the operation that returns the database's version number
     */
    public static final class OpVersionNumber extends Operation {
        public static final String DIR_PATH = "versionnumber";
        
        /**
         * 0x00000000A is 10, after the ten codes 0 to 9 used by the other operations.
         */
        public static final int DIR_CODE = 0x00000000A;
        
        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
        
        public OpVersionNumber() {
        }
    }
    
    /**
     * Base class of the provider's operations
     */
    private static abstract class Operation {
        /**
         * Trivial helper method to construct the URI for this operation
         */
        public static Uri buildContentUri(String iEndPoint) {
            return Uri.parse("content://" + sItemConfiguration.getAuthority()
                    + "/" + iEndPoint);
        }
    }

}
