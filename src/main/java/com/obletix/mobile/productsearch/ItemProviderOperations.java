/*
 * Lists the queries a content provider over the product database can answer, with one nested
 * holder class per query. Each holder bundles what is needed to run its query: the URI it is
 * reached by, integer codes for its list and single-row forms, the SQL table or join expression, a
 * default sort, row limits, and a map from exposed column names to qualified, aliased SQL columns.
 * Every URI is built from the authority in ItemProviderConfiguration when its holder class is
 * first initialised. Table and column names come from ItemProviderTableDefs, so the joins here
 * must stay in step with those definitions.
 */
package com.obletix.mobile.productsearch;

import android.net.Uri;
import android.provider.BaseColumns;

import com.obletix.mobile.productsearch.ItemProviderTableDefs.ItemAttributeTableDef;
import com.obletix.mobile.productsearch.ItemProviderTableDefs.ItemCategoryTableDef;
import com.obletix.mobile.productsearch.ItemProviderTableDefs.ItemDetailTableDef;
import com.obletix.mobile.productsearch.ItemProviderTableDefs.ItemFTSTableDef;
import com.obletix.mobile.productsearch.ItemProviderTableDefs.ItemPackageTableDef;

import java.util.HashMap;

public class ItemProviderOperations {
	
	/**
	 * Common base of the holders below; the private constructor still lets the nested subclasses
	 * call it, since they share the enclosing class, but nothing outside can extend it.
	 */
	private static abstract class Operation {
		private Operation() {}
		public static Uri buildContentUri(String path) {
			return Uri.parse("content://" + ItemProviderConfiguration.getAuthority() + "/" + path);
		}
	}
	
	/**
	 * Execute FTS search over name, description, line and brand
	 * 
	 * URI is built as following:
	 * 
	 * content://com.obletix.GroceryIQ.provider.items/brandsearch
	 * 
	 * Result fields
	 * 
	 *   _id (number)
	 *   name (string)
	 *   brand (string)
	 *   generic (number, 0, 1, -1)
	 *   keywords (string)
	 * 
	 */
	public static final class OpBrandSearch extends Operation {
		
		/**
		 * Joins each full-text row to its detail row on rowid = itemid; an item with no detail row
		 * is dropped, and one with several detail rows appears once per detail row.
		 */
		public final static String TABLES = "item" + 
			" INNER JOIN itemdetail ON " + 
			"(item.rowid = itemdetail.itemid)";
		
		public final static String DIR_PATH = "brandsearch";
		/**
		 * Built in the static initialiser of this class, so it captures whatever authority is set
		 * when the class is first used; reading only the int or String constants does not trigger
		 * that, because they are compile-time constants.
		 */
		public final static Uri CONTENT_URI = buildContentUri(DIR_PATH);
		
		/**
		 * Codes across all holders here take the distinct values 0 to 14, so one matcher can tell
		 * every operation and form apart; a new operation needs codes not yet taken.
		 */
		public final static int DIR_CODE = 0;
		public final static int ITEM_CODE = 1;
		
		/**
		 * In UriMatcher pattern syntax the # matches one all-digit segment, so brandsearch/42
		 * matches and brandsearch/abc does not.
		 */
		public final static String ITEM_PATH = DIR_PATH + "/#";
	    
	    /**
	     * generic DESC puts 1 first, then 0, then -1; ties then sort by the first character of
	     * offsets(item), which in SQLite FTS is the column index of the first match, so a hit in
	     * column 0 gives '0' and sorts ahead of a hit in column 2; brand breaks remaining ties.
	     * offsets() needs a full-text MATCH on item in the same query.
	     */
	    public final static String DEFAULT_ORDER = "itemdetail.generic DESC, " +
	    		"substr(offsets(item),1,1), item.brand";
	    
    	/**
    	 * Kept as text because SQLite query helpers take the LIMIT clause as a string; its value
    	 * is 10, set apart from TARGET_NUM_RESULT, which is 50.
    	 */
    	public final static String RESULT_LIMIT = "10";
    	public final static int TARGET_NUM_RESULT = 50;
	    
	    /**
	     * Keys are the column names a client may ask for; each value is the qualified SQL
	     * expression aliased back to the key, the form SQLiteQueryBuilder.setProjectionMap
	     * expects, e.g. brand maps to item.brand AS brand.
	     */
	    public final static HashMap<String,String> PROJECTION_MAP;
	    static {
	    	PROJECTION_MAP = new HashMap<String,String>();
	    	// The table name must qualify rowid because both joined tables have a rowid, so a bare
	    	// rowid would be ambiguous; the alias exposes it as _id.
	    	PROJECTION_MAP.put(BaseColumns._ID, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_ROWID + 
	    			" AS " + BaseColumns._ID);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_BRAND, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_BRAND + 
	    			" AS " + ItemFTSTableDef.COL_BRAND);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_DESCRIPTION, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_DESCRIPTION + 
	    			" AS " + ItemFTSTableDef.COL_DESCRIPTION);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_KEYWORDS, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_KEYWORDS + 
	    			" AS " + ItemFTSTableDef.COL_KEYWORDS);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_LINE, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_LINE + 
	    			" AS " + ItemFTSTableDef.COL_LINE);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_NAME, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_NAME + 
	    			" AS " + ItemFTSTableDef.COL_NAME);
	    	// Columns from itemdetail come through the join, so they resolve only while TABLES
	    	// includes itemdetail.
	    	PROJECTION_MAP.put(ItemDetailTableDef.COL_CATEGORYID, ItemDetailTableDef.TABLE_NAME + "." + ItemDetailTableDef.COL_CATEGORYID + 
	    			" AS " + ItemDetailTableDef.COL_CATEGORYID);
	    	PROJECTION_MAP.put(ItemDetailTableDef.COL_GENERIC, ItemDetailTableDef.TABLE_NAME + "." + ItemDetailTableDef.COL_GENERIC + 
	    			" AS " + ItemDetailTableDef.COL_GENERIC);
	    }
		
		public OpBrandSearch() {}
		
	}
	
	/**
	 * Execute FTS search over name, description, line and brand
	 * 
	 * URI is built as following:
	 * 
	 * content://com.obletix.GroceryIQ.provider.items/productitemsearch
	 * 
	 * Result fields
	 * 
	 *   _id (number)
	 * 
	 */
	public static final class OpProductItemSearch extends Operation {
		
		/**
		 * Same join, ordering, limits and projection as OpBrandSearch, with only the path and
		 * codes differing; a change to one definition does not carry over to the other.
		 */
		public final static String TABLES = "item" + 
			" INNER JOIN itemdetail ON " + 
			"(item.rowid = itemdetail.itemid)";
		
		public final static String DIR_PATH = "productitemsearch";
		public final static Uri CONTENT_URI = buildContentUri(DIR_PATH);
		
		public final static int DIR_CODE = 11;
		public final static int ITEM_CODE = 12;
		
		public final static String ITEM_PATH = DIR_PATH + "/#";
	    
	    public final static String DEFAULT_ORDER = "itemdetail.generic DESC, " +
	    		"substr(offsets(item),1,1), item.brand";
	    
    	public final static String RESULT_LIMIT = "10";
    	public final static int TARGET_NUM_RESULT = 50;
	    
	    public final static HashMap<String,String> PROJECTION_MAP;
	    static {
	    	PROJECTION_MAP = new HashMap<String,String>();
	    	PROJECTION_MAP.put(BaseColumns._ID, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_ROWID + 
	    			" AS " + BaseColumns._ID);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_BRAND, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_BRAND + 
	    			" AS " + ItemFTSTableDef.COL_BRAND);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_DESCRIPTION, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_DESCRIPTION + 
	    			" AS " + ItemFTSTableDef.COL_DESCRIPTION);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_KEYWORDS, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_KEYWORDS + 
	    			" AS " + ItemFTSTableDef.COL_KEYWORDS);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_LINE, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_LINE + 
	    			" AS " + ItemFTSTableDef.COL_LINE);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_NAME, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_NAME + 
	    			" AS " + ItemFTSTableDef.COL_NAME);
	    	PROJECTION_MAP.put(ItemDetailTableDef.COL_CATEGORYID, ItemDetailTableDef.TABLE_NAME + "." + ItemDetailTableDef.COL_CATEGORYID + 
	    			" AS " + ItemDetailTableDef.COL_CATEGORYID);
	    	PROJECTION_MAP.put(ItemDetailTableDef.COL_GENERIC, ItemDetailTableDef.TABLE_NAME + "." + ItemDetailTableDef.COL_GENERIC + 
	    			" AS " + ItemDetailTableDef.COL_GENERIC);
	    }
		
		public OpProductItemSearch() {}
		
	}
	
	/**
	 * Database version number
	 * 
	 * URI is built as following:
	 * 
	 * content://com.obletix.GroceryIQ.provider.items/versionnumber
	 * 
	 */
	public static final class OpVersionNumber extends Operation {
		
		/**
		 * Only a list-form path and code exist here, so there is no ITEM_PATH or ITEM_CODE to
		 * match a numeric suffix.
		 */
		public final static String DIR_PATH = "versionnumber";
		public final static Uri CONTENT_URI = buildContentUri(DIR_PATH);
		
		public final static int DIR_CODE = 10;
		
		public OpVersionNumber() {}
		
	}
	
	/**
	 * Execute a packages search for given item
	 * 
	 * URI is built as following:
	 * 
	 * content://com.obletix.GroceryIQ.provider.items/packagesbyitem/#item_id
	 * 
	 * Result fields
	 * 
	 *   _id (number)
	 *   upc (string)
	 *   units (number)
	 *   uom (string)
	 *   container (string)
	 *   c_units (number)
	 *   c_uom (string)
	 *   c_container (string)
	 * 
	 */
	public final static class OpPackagesByItem extends Operation {
		
		/**
		 * Reads the package table on its own, with no join, so every mapped column is qualified
		 * with itempackage.
		 */
		public final static String TABLES = "itempackage";
		
		public final static String DIR_PATH = "packagesbyitem";
		public final static Uri CONTENT_URI = buildContentUri(DIR_PATH);
		
		public final static int DIR_CODE = 8;
		public final static int ITEM_CODE = 9;
		
		public final static String ITEM_PATH = DIR_PATH + "/#";
		
		/**
		 * Orders by itempackage.container, so packages come back grouped by container name in text
		 * order.
		 */
		public final static String DEFAULT_ORDER = TABLES + "." + ItemPackageTableDef.COL_CONTAINER;
		
		public final static String RESULT_LIMIT = "10";
		public final static int TARGET_NUM_RESULT = 50;
		
		public final static HashMap<String,String> PROJECTION_MAP;
	    static {
	    	PROJECTION_MAP = new HashMap<String,String>();
	    	// Unlike the item searches, _id here is the package rowid, not the item rowid.
	    	PROJECTION_MAP.put(BaseColumns._ID, TABLES + "." + ItemPackageTableDef.COL_ROWID + 
	    			" AS " + BaseColumns._ID);
	    	PROJECTION_MAP.put(ItemPackageTableDef.COL_UPC, TABLES + "." + ItemPackageTableDef.COL_UPC + 
	    			" AS " + ItemPackageTableDef.COL_UPC);
	    	PROJECTION_MAP.put(ItemPackageTableDef.COL_UNITS, TABLES + "." + ItemPackageTableDef.COL_UNITS + 
	    			" AS " + ItemPackageTableDef.COL_UNITS);
	    	PROJECTION_MAP.put(ItemPackageTableDef.COL_UOM, TABLES + "." + ItemPackageTableDef.COL_UOM + 
	    			" AS " + ItemPackageTableDef.COL_UOM);
	    	PROJECTION_MAP.put(ItemPackageTableDef.COL_CONTAINER, TABLES + "." + ItemPackageTableDef.COL_CONTAINER + 
	    			" AS " + ItemPackageTableDef.COL_CONTAINER);
	    	PROJECTION_MAP.put(ItemPackageTableDef.COL_C_UNITS, TABLES + "." + ItemPackageTableDef.COL_C_UNITS + 
	    			" AS " + ItemPackageTableDef.COL_C_UNITS);
	    	PROJECTION_MAP.put(ItemPackageTableDef.COL_C_UOM, TABLES + "." + ItemPackageTableDef.COL_C_UOM + 
	    			" AS " + ItemPackageTableDef.COL_C_UOM);
	    	PROJECTION_MAP.put(ItemPackageTableDef.COL_C_CONTAINER, TABLES + "." + ItemPackageTableDef.COL_C_CONTAINER + 
	    			" AS " + ItemPackageTableDef.COL_C_CONTAINER);
	    }
		
		public OpPackagesByItem() {}
		
	}
	
	/**
	 * Execute FTS search over name, description, line and brand and return extended detail
	 * 
	 * URI is built as following:
	 * 
	 * content://com.obletix.GroceryIQ.provider.items/itemdetail
	 * 
	 * Result fields
	 * 
	 *   _id (number)
	 *   name (string)
	 *   brand (string)
	 *   generic (number, 0, 1, -1)
	 *   categoryid (number)
	 *   attributes (string)
	 * 
	 */
	public static final class OpItemDetailSearch extends Operation {
		
		/**
		 * The left outer join keeps items whose attributeid matches no itemattribute row; for
		 * those, the attributes column comes back NULL and the row is kept.
		 */
		public final static String TABLES = "item" + 
			" INNER JOIN itemdetail ON " + 
			"(item.rowid = itemdetail.itemid)" + 
			" LEFT OUTER JOIN itemattribute ON " +
			"(itemattribute.rowid = itemdetail.attributeid)";
		
		public final static String DIR_PATH = "itemdetail";
		public final static Uri CONTENT_URI = buildContentUri(DIR_PATH);
		
		public final static int DIR_CODE = 6;
		public final static int ITEM_CODE = 7;
		
		public final static String ITEM_PATH = DIR_PATH + "/#";
	    
	    /**
	     * Unlike OpBrandSearch, generic sorts ascending here, so -1 comes before 0 and 0 before 1;
	     * the offsets() and brand keys then break ties as there.
	     */
	    public final static String DEFAULT_ORDER = "itemdetail.generic, " +
	    		"substr(offsets(item),1,1), item.brand";
	    
    	public final static String RESULT_LIMIT = "10";
    	public final static int TARGET_NUM_RESULT = 50;
	    
	    public final static HashMap<String,String> PROJECTION_MAP;
	    static {
	    	PROJECTION_MAP = new HashMap<String,String>();
	    	PROJECTION_MAP.put(BaseColumns._ID, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_ROWID + 
	    			" AS " + BaseColumns._ID);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_BRAND, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_BRAND + 
	    			" AS " + ItemFTSTableDef.COL_BRAND);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_DESCRIPTION, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_DESCRIPTION + 
	    			" AS " + ItemFTSTableDef.COL_DESCRIPTION);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_KEYWORDS, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_KEYWORDS + 
	    			" AS " + ItemFTSTableDef.COL_KEYWORDS);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_LINE, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_LINE + 
	    			" AS " + ItemFTSTableDef.COL_LINE);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_NAME, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_NAME + 
	    			" AS " + ItemFTSTableDef.COL_NAME);
	    	PROJECTION_MAP.put(ItemDetailTableDef.COL_CATEGORYID, ItemDetailTableDef.TABLE_NAME + "." + ItemDetailTableDef.COL_CATEGORYID + 
	    			" AS " + ItemDetailTableDef.COL_CATEGORYID);
	    	PROJECTION_MAP.put(ItemDetailTableDef.COL_GENERIC, ItemDetailTableDef.TABLE_NAME + "." + ItemDetailTableDef.COL_GENERIC + 
	    			" AS " + ItemDetailTableDef.COL_GENERIC);
	    	// The only column taken from itemattribute; it may be NULL through the outer join.
	    	PROJECTION_MAP.put(ItemAttributeTableDef.COL_ATTRIBUTES, ItemAttributeTableDef.TABLE_NAME + "." + ItemAttributeTableDef.COL_ATTRIBUTES + 
	    			" AS " + ItemAttributeTableDef.COL_ATTRIBUTES);
	    }
		
		public OpItemDetailSearch() {}
		
	}
	
	/**
	 * Execute Exact UPC search
	 * 
	 * URI is built as following:
	 * 
	 * content://com.obletix.GroceryIQ.provider.items/upcsearch/TARGET_UPC
	 * 
	 * Result fields
	 * 
	 *   _id (number)
	 *   units (number)
	 *   uom (string)
	 *   container (string)
	 *   c_units (number)
	 *   c_uom (string)
	 *   c_container (string)
	 *   name (string)
	 *   brand (string)
	 *   description (string)
	 *   line (string)
	 * 
	 */
	public static final class OpUPCSearch extends Operation {
		
		/**
		 * Both joins are inner: an item with three packages yields three rows, one per package,
		 * and an item with no package or no detail row yields none.
		 */
		public final static String TABLES = "item" + 
			" INNER JOIN itemdetail ON " + 
			"(item.rowid = itemdetail.itemid)" + 
			" INNER JOIN itempackage ON " + 
			"(item.rowid = itempackage.itemid)";
		
		public final static String DIR_PATH = "upcsearch";
		public final static Uri CONTENT_URI = buildContentUri(DIR_PATH);
		
		public final static int DIR_CODE = 4;
		public final static int ITEM_CODE = 5;
		
		/**
		 * In UriMatcher syntax # matches digits only, so the UPC segment must be all digits to
		 * match ITEM_CODE.
		 */
		public final static String ITEM_PATH = DIR_PATH + "/#";
	    	    
	    public final static String DEFAULT_ORDER = "";
	    
    	/**
    	 * This holder defines no RESULT_LIMIT, only this count of 50.
    	 */
    	public final static int TARGET_NUM_RESULT = 50;
	    
	    public final static HashMap<String,String> PROJECTION_MAP;
	    static {
	    	PROJECTION_MAP = new HashMap<String,String>();
	    	// Although the join includes itemdetail, none of its columns is mapped here, while the
	    	// package columns are, except upc and the package rowid and itemid.
	    	PROJECTION_MAP.put(BaseColumns._ID, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_ROWID + 
	    			" AS " + BaseColumns._ID);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_BRAND, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_BRAND + 
	    			" AS " + ItemFTSTableDef.COL_BRAND);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_DESCRIPTION, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_DESCRIPTION + 
	    			" AS " + ItemFTSTableDef.COL_DESCRIPTION);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_KEYWORDS, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_KEYWORDS + 
	    			" AS " + ItemFTSTableDef.COL_KEYWORDS);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_LINE, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_LINE + 
	    			" AS " + ItemFTSTableDef.COL_LINE);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_NAME, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_NAME + 
	    			" AS " + ItemFTSTableDef.COL_NAME);
	    	PROJECTION_MAP.put(ItemPackageTableDef.COL_UNITS, ItemPackageTableDef.TABLE_NAME + "." + ItemPackageTableDef.COL_UNITS + 
	    			" AS " + ItemPackageTableDef.COL_UNITS);
	    	PROJECTION_MAP.put(ItemPackageTableDef.COL_UOM, ItemPackageTableDef.TABLE_NAME + "." + ItemPackageTableDef.COL_UOM + 
	    			" AS " + ItemPackageTableDef.COL_UOM);
	    	PROJECTION_MAP.put(ItemPackageTableDef.COL_CONTAINER, ItemPackageTableDef.TABLE_NAME + "." + ItemPackageTableDef.COL_CONTAINER + 
	    			" AS " + ItemPackageTableDef.COL_CONTAINER);
	    	PROJECTION_MAP.put(ItemPackageTableDef.COL_C_UNITS, ItemPackageTableDef.TABLE_NAME + "." + ItemPackageTableDef.COL_C_UNITS + 
	    			" AS " + ItemPackageTableDef.COL_C_UNITS);
	    	PROJECTION_MAP.put(ItemPackageTableDef.COL_C_UOM, ItemPackageTableDef.TABLE_NAME + "." + ItemPackageTableDef.COL_C_UOM + 
	    			" AS " + ItemPackageTableDef.COL_C_UOM);
	    	PROJECTION_MAP.put(ItemPackageTableDef.COL_C_CONTAINER, ItemPackageTableDef.TABLE_NAME + "." + ItemPackageTableDef.COL_C_CONTAINER + 
	    			" AS " + ItemPackageTableDef.COL_C_CONTAINER);
	    }
		
		public OpUPCSearch() {}
		
	}
	
	/**
	 * Retrieve item detail for the given product id
	 * 
	 * URI is built as following:
	 * 
	 * content://com.obletix.GroceryIQ.provider.items/itembyproductid/PRODUCT_ID
	 * 
	 * Result fields
	 * 
	 *   _id (number)
	 *   name (string)
	 *   brand (string)
	 *   description (string)
	 *   line (string)
	 *   
	 */
	public static final class OpItemByProductId extends Operation {
		
		/**
		 * Same join and same projection as OpBrandSearch, but with no limit or count constants.
		 */
		public final static String TABLES = "item" + 
			" INNER JOIN itemdetail ON " + 
			"(item.rowid = itemdetail.itemid)";
		
		public final static String DIR_PATH = "itembyproductid";
		public final static Uri CONTENT_URI = buildContentUri(DIR_PATH);
		
		public final static int DIR_CODE = 13;
		public final static int ITEM_CODE = 14;
		
		public final static String ITEM_PATH = DIR_PATH + "/#";
	    
	    /**
	     * A null order means no ORDER BY clause when passed to SQLite query helpers, so rows come
	     * back in whatever order SQLite produces.
	     */
	    public final static String DEFAULT_ORDER = null;
	    
	    public final static HashMap<String,String> PROJECTION_MAP;
	    static {
	    	PROJECTION_MAP = new HashMap<String,String>();
	    	PROJECTION_MAP.put(BaseColumns._ID, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_ROWID + 
	    			" AS " + BaseColumns._ID);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_BRAND, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_BRAND + 
	    			" AS " + ItemFTSTableDef.COL_BRAND);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_DESCRIPTION, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_DESCRIPTION + 
	    			" AS " + ItemFTSTableDef.COL_DESCRIPTION);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_KEYWORDS, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_KEYWORDS + 
	    			" AS " + ItemFTSTableDef.COL_KEYWORDS);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_LINE, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_LINE + 
	    			" AS " + ItemFTSTableDef.COL_LINE);
	    	PROJECTION_MAP.put(ItemFTSTableDef.COL_NAME, ItemFTSTableDef.TABLE_NAME + "." + ItemFTSTableDef.COL_NAME + 
	    			" AS " + ItemFTSTableDef.COL_NAME);
	    	PROJECTION_MAP.put(ItemDetailTableDef.COL_CATEGORYID, ItemDetailTableDef.TABLE_NAME + "." + ItemDetailTableDef.COL_CATEGORYID + 
	    			" AS " + ItemDetailTableDef.COL_CATEGORYID);
	    	PROJECTION_MAP.put(ItemDetailTableDef.COL_GENERIC, ItemDetailTableDef.TABLE_NAME + "." + ItemDetailTableDef.COL_GENERIC + 
	    			" AS " + ItemDetailTableDef.COL_GENERIC);
	    }
		
		public OpItemByProductId() {}
		
	}
	
	/**
	 * Execute category search
	 * 
	 * URI is built as following:
	 * 
	 * content://com.obletix.GroceryIQ.provider.items/categorysearch
	 * 
	 * Result fields
	 * 
	 *   _id (number)
	 *   category (string)
	 * 
	 */
	public static final class OpCategorySearch extends Operation {
		
		/**
		 * Reads the category table alone; DEFAULT_ORDER sorts by category text and RESULT_LIMIT
		 * gives a limit string of 10.
		 */
		public final static String TABLES = "itemcategory";
		
		public final static String DIR_PATH = "categorysearch";
		public final static Uri CONTENT_URI = buildContentUri(DIR_PATH);
		
		public final static int DIR_CODE = 2;
		public final static int ITEM_CODE = 3;
		
		public final static String ITEM_PATH = DIR_PATH + "/#";
		
		public static final String DEFAULT_ORDER = TABLES + "." + ItemCategoryTableDef.COL_CATEGORY;
		
		public final static String RESULT_LIMIT = "10";
		
		public final static HashMap<String,String> PROJECTION_MAP;
	    static {
	    	PROJECTION_MAP = new HashMap<String,String>();
	    	// Only two columns are exposed: the category rowid as _id and the category name.
	    	PROJECTION_MAP.put(BaseColumns._ID, ItemCategoryTableDef.TABLE_NAME + "." + ItemCategoryTableDef.COL_ROWID + 
	    			" AS " + BaseColumns._ID);
	    	PROJECTION_MAP.put(ItemCategoryTableDef.COL_CATEGORY, ItemCategoryTableDef.TABLE_NAME + "." + ItemCategoryTableDef.COL_CATEGORY + 
	    			" AS " + ItemCategoryTableDef.COL_CATEGORY);
	    }
		
		public OpCategorySearch() {}
		
	}
	
}
