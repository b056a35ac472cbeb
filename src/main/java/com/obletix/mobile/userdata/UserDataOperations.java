/*
 * Describes the queries behind the user data content provider. Each nested operation holds a URI
 * match code and path, a table or join expression, a default sort order, and for some a row
 * filter. Most also hold a singleton sInstance whose static applyProjectionMap and getIdColumnName
 * delegate to the shared Operation logic. _applyProjectionMap rewrites a caller's projection in
 * place so that _id and duplicate column names from joined tables stay distinct in the cursor.
 * updateContentValues goes the other way: it strips table qualifiers from ContentValues keys,
 * using a put-method table filled once when the class is initialised.
 */
package com.obletix.mobile.userdata;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.obletix.mobile.userdata.UserDataTableDefs.AisleDetailTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.AisleNamesTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.EnhancedSearchTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemPackageTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemsTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.ListOffersTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.OffersForListItemsTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.StoresTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.UserEmailTableDef;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * represents content provider operations on the user data provider
 * 
 */
public class UserDataOperations {

	/**
	 * Log tag for the internal errors reported by _applyProjectionMap and updateContentValues.
	 */
	private static final String TAG = "giq_userdata_ops";
	private static final boolean DBG = false;
	
	/**
	 * base class for all operations
	 *
	 */
	abstract static class Operation {
		/**
		 * Key under which a row limit is passed; OpEnhancedSearch and OpOffersForListItems define
		 * a DEFAULT_LIMIT of "50" to go with it.
		 */
		public static final String LIMIT = "limit";
		/**
		 * A projection holding this SQL expression makes the query return one row with the row
		 * count instead of table columns.
		 */
		public static final String OP_COUNT = "count (*)";
		
		/**
		 * data sources
		 */
		public static final int SRC_GLADSON = 0;
		public static final int SRC_USERDATA = 1;
		
		/**
		 * build a content uri for the given provider path
		 * 
		 * @param path the path into the userdata content provider
		 * 
		 * @return a {@link Uri}
		 */
		public static Uri buildContentUri(String path) {
			// Every operation URI shares this authority and differs only by path, so "aislelist"
			// gives the aisle list URI under the same provider.
			return Uri.parse("content://com.obletix.GroceryIQ.provider.userdata/" + path);
		}

		/**
		 * generate the column name for the id requested in the projection map
		 * 
		 * @return the qualified id column name
		 */
		abstract protected String _getIdColumnName();
		
		/**
		 * apply a projection map to convert multiple duplicate column names in a table to unique names
		 * 
		 * @param projection [INOUT] the columns to generate a projection map for.
		 */
		protected void _applyProjectionMap(String[] projection) {
			// A null projection is returned untouched, so nothing gets aliased and _id is not
			// rewritten.
			if (projection == null)
				return;
			
			// Maps each bare column name to the index where it first appeared. The caller's array
			// keeps its entries in the caller's order, and the entries are rewritten in place below.
			HashMap<String, Integer> rawColumnNames = new HashMap<String, Integer>();
			
			// Entries are rewritten where they stand, so the caller's array keeps its order and
			// length and can go straight to the query builder.
			for (int i = 0, sz = projection.length; i < sz; i++) {
				// A bare _id becomes "<qualified row id> AS _id", so the cursor column keeps the
				// name _id while the SQL says which joined table's row id it reads; it is not
				// added to the map, so a later qualified "table._id" is not treated as its
				// duplicate.
				if (projection[i].equals(BaseColumns._ID)) {
					projection[i] = _getIdColumnName() + " AS " + BaseColumns._ID;
				}
				else {
					// The bare name is the text after the last dot, for example "aislenames.name"
					// gives "name" and an unqualified "name" stays "name".
					int pos = projection[i].lastIndexOf('.');
					String columnName;
					if (pos == -1) {
						columnName = projection[i];
					}
					else {
						columnName = projection[i].substring(pos + 1);
					}
					// The map value is the index of the first entry with this bare name, or -1
					// once that first entry has been given an alias.
					Integer foundAt = rawColumnNames.get(columnName);
					if (foundAt == null) {
						// First sighting only records the position; the entry is aliased later
						// only if a second column with the same bare name turns up.
						rawColumnNames.put(columnName, i);
					}
					else {
						// duplicate found. Create an alias.
						if (pos == -1) {
							// log the internal error
							Log.e(TAG, "Ambiguous column name '" + columnName + "'");
						}
						
						// first as an alias
						projection[i] += (" AS " + projection[i].replace('.', '$'));

						// Traced with {"aislenames.name", "stores.name"}: i=1 finds 0, aliases
						// itself, then aliases entry 0 as "aislenames.name AS aislenames$name" and
						// stores -1, so a third "x.name" aliases only itself and entry 0 never
						// gets a second AS.
						if (foundAt >= 0) {
							// second as an alias
							pos = projection[foundAt].lastIndexOf('.');
							projection[foundAt] += (" AS " + projection[foundAt].replace('.', '$'));
							
							// mark as an alias
							rawColumnNames.put(columnName, -1);
						}
					}
				}
			}
		}
		
		/**
		 * Maps the value type of the second parameter of each ContentValues.put overload to that
		 * overload, for example String.class to put(String, String); filled once by the static
		 * block below.
		 */
		private static HashMap<Object, Method> contentValuesPutMethods = new HashMap<Object, Method>();
		
		/**
		 * static initializer for putMethods map
		 */
		static {
			// getMethods returns the public methods, inherited ones included, and only those named
			// exactly "put" are kept, so putNull and putAll are left out.
			Method[] methods = ContentValues.class.getMethods();
			for (Method method: methods) {
				if (method.getName().equals("put")) {
					// Keys are exact classes, and the boxed types and String are final, so an
					// exact lookup by value.getClass() is enough to find the overload.
					contentValuesPutMethods.put(method.getParameterTypes()[1], method);
				}
			}
		}
		
		/**
		 * update content values to use un-aliased column names
		 * 
		 * @param inValues the inbound {@link ContentValues} that contain column names to convert
		 * 
		 * @return a new {@code ContentValues} object containing the valid values for a query
		 */
		public static ContentValues updateContentValues(ContentValues inValues) {
			// Works on a copy, so the caller's ContentValues keeps its qualified keys.
			ContentValues newValues = new ContentValues(inValues);
			// Keys are collected before the second loop, which removes and adds entries of
			// newValues and so cannot walk its live value set.
			ArrayList<String> keyList = new ArrayList<String>(newValues.size());
			
			// can't be certain that we won't be iterating the key list after
			// deleting some keys
			for (Map.Entry<String, Object> entry: newValues.valueSet())
				keyList.add(entry.getKey());

			// Traced with {"listitems.name": "milk", "count": 2}: "count" has no dot and stays;
			// "listitems.name" is removed and "milk" is stored under "name".
			for (String key: keyList) {
				Object value = newValues.get(key);
				int pos = key.lastIndexOf('.');
				// Keys with no qualifier are already bare and stay as they are.
				if (pos == -1)
					continue;
				
				// remove alias prefix
				String newKey = key.substring(pos + 1);
						
				// A null putMethod is later taken to mean the value is null and goes in through
				// putNull.
				Method putMethod = null;
				
				// look for the appropriate put method to invoke if not
				// a null value
				if (value != null) {
					// The lookup is by the value's own class, so an Integer finds put(String,
					// Integer).
					putMethod = contentValuesPutMethods.get(value.getClass());
					// A value type with no put overload is logged and skipped before the remove,
					// so its qualified key stays in the result.
					if (putMethod == null) {
						Log.e(TAG, "Cannot find appropriate method to invoke for put ('" + key + "', '" 
								+ value.toString() + " as <" + value.getClass().getName() + ">'");
						continue;
					}
				}
				
				// The qualified key goes before the bare key is checked, so a bare key already
				// present wins: {"name": "a", "aislenames.name": "b"} ends as {"name": "a"}.
				newValues.remove(key);
				if (newValues.containsKey(newKey)) {
					continue;
				}

			// put the value to newKey
				
				if (putMethod == null) {
					// A null value has no class to look up an overload by, so putNull stores the
					// bare key with SQL NULL.
					newValues.putNull(newKey);
				}
				else {
					try {
						// Reflection picks the overload that matches the value's type at run time.
						// If the call throws, the qualified key has already been removed and the
						// value does not appear in the result.
						putMethod.invoke(newValues, newKey, value);
					} 
					catch (Exception e) {
						Log.e(TAG, "Error re-inserting content values for '" + key + "', '" + value.toString() + " as <" + value.getClass().getName() + ">'", e);
					}
				}
			}
			
			// The result holds every unqualified key, the bare form of each qualified key whose
			// type had an overload, and any qualified key that was skipped.
			return newValues;
		}
	}

	/**
	 * user emails
	 *
	 */
	public static class OpUserEmail extends Operation {
		/**
		 * DIR_CODE matches the collection path and ITEM_CODE = DIR_CODE + 1 the "/#" path with one
		 * numeric segment. The operations' base codes are 100 apart and offsets go up to +3, so
		 * codes from different operations never overlap.
		 */
		public static final int DIR_CODE = 1100;
		public static final int ITEM_CODE = DIR_CODE + 1;
		
		public static final String DIR_PATH = "user";
		public static final String ITEM_PATH = DIR_PATH + "/#";
		
		public static final String TABLES = "users";
		
		/**
		 * sorts by name
		 */
		public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
		public static final String DEFAULT_ORDER = UserEmailTableDef.QUALIFIED_NAME;

		/**
		 * Singleton that lets the static wrappers reach the instance method _getIdColumnName,
		 * which each subclass overrides.
		 */
		static OpUserEmail sInstance = new OpUserEmail();

		public static String getIdColumnName() { return sInstance._getIdColumnName(); }
		
		public static void applyProjectionMap(String[] projection) { sInstance._applyProjectionMap(projection); }
		
		private OpUserEmail() { }

		@Override
		public String _getIdColumnName() {
			// A projected _id becomes the users table row id.
			return UserEmailTableDef.QUALIFIED_ROWID;
		}
	}
	

	/**
	 * aisle detail operation
	 * 
	 * <p>aisle detail references an aisle name and a store</p>
	 * 
	 *
	 */
	public static class OpAisleDetail extends Operation {
		public static final int DIR_CODE = 1200;
		public static final int ITEM_CODE = DIR_CODE + 1;
		
		public static final String DIR_PATH = "aisledetail";
		public static final String ITEM_PATH = DIR_PATH + "/#";
		
		public static final String TABLES = "aisledetail";
		
		/**
		 * sorts by aisle name id
		 */
		public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
		/**
		 * Rows come back in aisle name id order unless the caller gives a sort order.
		 */
		public static final String DEFAULT_ORDER = AisleDetailTableDef.QUALIFIED_AISLENAMEID;

		static OpAisleDetail sInstance = new OpAisleDetail();

		public static String getIdColumnName() { return sInstance._getIdColumnName(); }
		
		public static void applyProjectionMap(String[] projection) { sInstance._applyProjectionMap(projection); }
		
		private OpAisleDetail() { }

		@Override
		protected String _getIdColumnName() {
			// A projected _id becomes the aisle detail row id.
			return AisleDetailTableDef.QUALIFIED_ROWID;
		}
	}
	
	/**
	 * aisle names operation
	 * 
	 *
	 */
	public static class OpAisleNames extends Operation {
		public static final int DIR_CODE = 1400;
		public static final int ITEM_CODE = DIR_CODE + 1;
		
		public static final String DIR_PATH = "aislenames";
		public static final String ITEM_PATH = DIR_PATH + "/#";
		
		public static final String TABLES = "aislenames";
		
		/**
		 * sorts by name
		 */
		public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
		public static final String DEFAULT_ORDER = AisleNamesTableDef.QUALIFIED_NAME;

		static OpAisleNames sInstance = new OpAisleNames();

		public static String getIdColumnName() { return sInstance._getIdColumnName(); }
		
		public static void applyProjectionMap(String[] projection) { sInstance._applyProjectionMap(projection); }
		
		private OpAisleNames() { }

		@Override
		protected String _getIdColumnName() {
			// A projected _id becomes the aisle names row id.
			return AisleNamesTableDef.QUALIFIED_ROWID;
		}
	}

	/**
	 * list items list operation
	 * 
	 * <p>orders by name</p>
	 * 
	 *
	 */
	public static class OpItemsList extends Operation {
		public static final int DIR_CODE = 1500;
		public static final int ITEM_CODE = DIR_CODE + 1;
		/**
		 * ITEM_CODE_DEDUP goes with the literal "/dedup" path; "dedup" is not numeric, so it does
		 * not collide with the "/#" item path.
		 */
		public static final int ITEM_CODE_DEDUP = DIR_CODE + 2;
		
		public static final String DIR_PATH = "itemslist";
		public static final String ITEM_PATH = DIR_PATH + "/#";
		public static final String ITEM_PATH_DEDUP = DIR_PATH + "/dedup";
		
		public static final String TABLES = "listitems";
		
		/**
		 * sorts by name
		 */
		public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
		public static final Uri CONTENT_URI_DEDUP = buildContentUri(ITEM_PATH_DEDUP);
		public static final String DEFAULT_ORDER = ListItemsTableDef.QUALIFIED_NAME;

		static OpItemsList sInstance = new OpItemsList();

		public static String getIdColumnName() { return sInstance._getIdColumnName(); }
		
		public static void applyProjectionMap(String[] projection) { sInstance._applyProjectionMap(projection); }
		
		private OpItemsList() { }

		@Override
		protected String _getIdColumnName() {
			// A projected _id becomes the list items row id.
			return ListItemsTableDef.QUALIFIED_ROWID;
		}
	}

	/**
	 * aisles list operation 
	 * 
	 * <p>joins on {@link AisleNamesTableDef} and {@link AisleDetailTableDef}</p>
	 * 
	 *
	 */
	public static class OpAislesList extends Operation {
		public static final int DIR_CODE = 700;
		public static final int ITEM_CODE = DIR_CODE + 1;
		
		public static final String DIR_PATH = "aislelist";
		public static final String ITEM_PATH = DIR_PATH + "/#";
		
		/**
		 * With the inner join only aisle names that have at least one detail row appear, one
		 * result row per matching detail row.
		 */
		public static final String TABLES = "aislenames INNER JOIN aisledetail ON (" + AisleNamesTableDef.QUALIFIED_ROWID + " = " + AisleDetailTableDef.QUALIFIED_AISLENAMEID + ")";
		
		/**
		 * sorts by aisle detail sequence first and aisle name second
		 */
		public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
		/**
		 * Sequence is compared first and name only breaks ties between details with equal
		 * sequence.
		 */
		public static final String DEFAULT_ORDER = AisleDetailTableDef.QUALIFIED_SEQUENCE + ", " + AisleNamesTableDef.QUALIFIED_NAME;

		static OpAislesList sInstance = new OpAislesList();

		public static String getIdColumnName() { return sInstance._getIdColumnName(); }
		
		private OpAislesList() { }

		@Override
		protected String _getIdColumnName() {
			// _id here is the aisle name's row id, so rows from different detail rows of the same
			// aisle name carry the same _id.
			return AisleNamesTableDef.QUALIFIED_ROWID;
		}

		public static void applyProjectionMap(String[] projection) {
			sInstance._applyProjectionMap(projection);
		}
	}
	
	/**
	 * aisles list by store operation 
	 * 
	 * <p>joins on {@link AisleNamesTableDef} and {@link AisleDetailTableDef}</p>
	 * 
	 *
	 */
	public static class OpAislesListByStore extends Operation {
		public static final int DIR_CODE = 800;
		public static final int ITEM_CODE = DIR_CODE + 1;
		
		public static final String ROOT_PATH = "aislelistbystore";
		
		/**
		 * DIR_PATH takes one numeric segment and ITEM_PATH two; CONTENT_URI is built from
		 * ROOT_PATH alone, so callers append the segments themselves.
		 */
		public static final String DIR_PATH = ROOT_PATH + "/#";
		public static final String ITEM_PATH = ROOT_PATH + "/#/#";
		
		public static final String TABLES = "aislenames INNER JOIN " + 
				"aisledetail ON (" + 
				AisleNamesTableDef.QUALIFIED_ROWID + " = " + 
				AisleDetailTableDef.QUALIFIED_AISLENAMEID + ")";
	
		/**
		 * sorts by aisle detail sequence
		 */
		public static final Uri CONTENT_URI = buildContentUri(ROOT_PATH);
		/**
		 * Sorts by sequence alone, so aisles with equal sequence come back in no set order.
		 */
		public static final String DEFAULT_ORDER = AisleDetailTableDef.QUALIFIED_SEQUENCE;

		static OpAislesListByStore sInstance = new OpAislesListByStore();

		public static String getIdColumnName() { return sInstance._getIdColumnName(); }
		
		public static void applyProjectionMap(String[] projection) { sInstance._applyProjectionMap(projection); }
		
		private OpAislesListByStore() { }

		@Override
		protected String _getIdColumnName() {
			// A projected _id becomes the aisle names row id, as in OpAislesList.
			return AisleNamesTableDef.QUALIFIED_ROWID;
		}

		/**
		 * split {@code values} into separate content value sets for each table being inserted into.
		 * 
		 * @param aisleNameValues [OUT] the content values that go into the aisle name table
		 * @param aisleDetailValues [OUT] the content values that go into the aisle detail table
		 * @param values the content values that we are splitting up 
		 */
		public static void seperateContentValues(ContentValues aisleNameValues,
				ContentValues aisleDetailValues, ContentValues values) {
			
			// All three arguments are required; the two output sets are filled in place and
			// nothing is returned.
			if (aisleNameValues == null 
					|| aisleDetailValues == null 
					|| values == null) {
				throw new IllegalArgumentException("null parameter values are not permitted.");
			}
			
			// Each value is stored with toString, so an Integer 3 arrives as "3" and a null value
			// throws NullPointerException.
			for (Map.Entry<String, Object> entry: values.valueSet()) {
				String key = entry.getKey();
				// The bare keys "categoryid" and "name" and the qualified uuid go only to the
				// aisle name set.
				if (key.equals("categoryid")
						|| key.equals("name")
						|| key.equals(AisleNamesTableDef.QUALIFIED_UUID)) {
					aisleNameValues.put(key, entry.getValue().toString());
				}
				else if (key.equals(AisleNamesTableDef.QUALIFIED_CATEGORYID)) {
					aisleDetailValues.put(key, entry.getValue().toString());
					aisleNameValues.put(key, entry.getValue().toString());
				}
				else {
					aisleDetailValues.put(key, entry.getValue().toString());
				}
			}			
		}
	}
	
	/**
	 * stores list operation 
	 * 
	 * <p>excludes the all list items entry and deleted stores</p>
	 * 
	 *
	 */
	public static class OpStoresList extends OpVisibleStoresList {
		/**
		 * These fields hide the parent's, giving this list its own codes, path and filter; TABLES,
		 * DEFAULT_ORDER and the static wrappers come from OpVisibleStoresList and work through its
		 * sInstance.
		 */
		public static final int DIR_CODE = 600;
		public static final int ITEM_CODE = DIR_CODE + 1;
		
		public static final String DIR_PATH = "storelist";
		public static final String ITEM_PATH = DIR_PATH + "/#";
		
		public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
		/**
		 * The filter reads "<store row id> != 0 AND <deleted> != 1", so it drops the reserved row
		 * with id "0" and stores marked deleted.
		 */
		public static final String SELECTION = StoresTableDef.QUALIFIED_ROWID + " != " 
			+ ALL_LIST_ITEMS_ID + " AND " + StoresTableDef.QUALIFIED_DELETED + " != 1";
		
		private OpStoresList() { }
	}
	
	/**
	 * stores list operation 
	 * 
	 * <p>returns all stores except the all list items entry, deleted ones included</p>
	 * 
	 *
	 */
	public static class OpAllStoresList extends OpVisibleStoresList {
		public static final int DIR_CODE = 2000;
		public static final int ITEM_CODE = DIR_CODE + 1;
		
		public static final String DIR_PATH = "allstorelist";
		public static final String ITEM_PATH = DIR_PATH + "/#";
		
		public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
		/**
		 * Only the reserved row "0" is filtered out, so stores marked deleted still appear.
		 */
		public static final String SELECTION = StoresTableDef.QUALIFIED_ROWID + " != " 
			+ ALL_LIST_ITEMS_ID;
		
		private OpAllStoresList() { }
	}

	
	/**
	 * stores list operation 
	 * 
	 * <p>returns all stores that are not deleted</p>
	 * 
	 *
	 */
	public static class OpVisibleStoresList extends Operation {
		public static final int DIR_CODE = 1600;
		public static final int ITEM_CODE = DIR_CODE + 1;
		
		/**
		 * Row id kept by the store filters for the all list items entry; it is a string because it
		 * is pasted into SQL text.
		 */
		public static final String ALL_LIST_ITEMS_ID = "0";
		
		public static final String DIR_PATH = "visibilestorelist";
		public static final String ITEM_PATH = DIR_PATH + "/#";
		
		public static final String TABLES = "stores";
		
		/**
		 * sorts by store sequence
		 */
		public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
		/**
		 * A filter of "!= 1" keeps every stored value other than 1, not just 0.
		 */
		public static final String SELECTION = StoresTableDef.QUALIFIED_DELETED + " != 1";
		/**
		 * Stores come back in sequence order unless the caller gives a sort order.
		 */
		public static final String DEFAULT_ORDER = StoresTableDef.QUALIFIED_SEQUENCE;

		static OpVisibleStoresList sInstance = new OpVisibleStoresList();

		public static String getIdColumnName() { return sInstance._getIdColumnName(); }
		
		private OpVisibleStoresList() { }

		@Override
		protected String _getIdColumnName() {
			return StoresTableDef.QUALIFIED_ROWID;
		}

		public static void applyProjectionMap(String[] projection) {
			sInstance._applyProjectionMap(projection);
		}
	}

	/**
	 * list offers by list item; queries by list item uuid
	 *
	 */
	public static class OpListOffers extends Operation {
		public static final int DIR_CODE = 1800;
		public static final int ITEM_CODE = DIR_CODE + 1;
		/**
		 * LIST_ITEM_PATH puts the literal "listitem" before the number, so it does not clash with
		 * the plain "/#" item path.
		 */
		public static final int LIST_ITEM_CODE = DIR_CODE + 2;
		
		public static final String DIR_PATH = "listoffers";
		public static final String ITEM_PATH = DIR_PATH + "/#";
		public static final String LIST_ITEM_PATH = DIR_PATH + "/listitem/#";
		
		public static final String TABLES = "listoffers"; 
		
		/**
		 * The format yields "listitems INNER JOIN listoffers ON <item uuid> = <offer uuid>", so an
		 * item appears once per offer and items without offers drop out.
		 */
		public static final String LIST_ITEM_TABLES = String.format("%s INNER JOIN %s ON %s = %s", "listitems", "listoffers",
				ListItemsTableDef.QUALIFIED_UUID, ListOffersTableDef.QUALIFIED_UUID);
		
		/**
		 * sorts by offer slot
		 */
		public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
		public static final Uri LIST_ITEM_URI = buildContentUri(LIST_ITEM_PATH);
		
		/**
		 * Offers are listed by slot unless the caller gives a sort order.
		 */
		public static final String DEFAULT_ORDER = ListOffersTableDef.QUALIFIED_SLOT;

		static OpListOffers sInstance = new OpListOffers();

		public static String getIdColumnName() { return sInstance._getIdColumnName(); } 

		private OpListOffers() { }

		@Override
		protected String _getIdColumnName() {
			return ListOffersTableDef.QUALIFIED_ROWID;
		}

		public static void applyProjectionMap(String[] projection) {
			sInstance._applyProjectionMap(projection);
		}
	}

	/**
	 * base for list item searches joined with aisles and offers
	 *
	 */
	abstract private static class OpListItemSearch extends Operation {
		/**
		 * Items must match an aisle detail on both category and store, so an item whose store has
		 * no detail row for its category is left out. The outer join keeps items without offers,
		 * with null offer columns, and repeats an item once per offer.
		 */
		public static final String TABLES = 
			"listitems INNER JOIN " + 
			"aisledetail ON (" +
			ListItemsTableDef.QUALIFIED_CATEGORYID + 
			" = " +
			AisleDetailTableDef.QUALIFIED_CATEGORYID + " AND " + 
			ListItemsTableDef.QUALIFIED_STOREID +
			" = " +
			AisleDetailTableDef.QUALIFIED_STOREID + 
			")  INNER JOIN " + 
			"aislenames ON (" +
			AisleDetailTableDef.QUALIFIED_AISLENAMEID + " = " + 
			AisleNamesTableDef.QUALIFIED_ROWID + ")" +
			"  LEFT OUTER JOIN listoffers ON (" +
			ListItemsTableDef.QUALIFIED_UUID + " = " + ListOffersTableDef.QUALIFIED_UUID + ")";

		/**
		 * A detail row matches an item's category if its store is 0, or if it is the item's own
		 * store and the category is above 34. An item in category 40 at store 5, with detail rows
		 * for stores 0 and 5, comes back twice; in category 10 only the store 0 row can match.
		 */
		public static final String ANY_STORE_TABLES = 
			"listitems INNER JOIN " + 
			"aisledetail ON (" +
			ListItemsTableDef.QUALIFIED_CATEGORYID + 
			" = " +
			AisleDetailTableDef.QUALIFIED_CATEGORYID + " AND (" + 
			AisleDetailTableDef.QUALIFIED_STOREID + " = 0" +
			" OR " + "(" + AisleDetailTableDef.QUALIFIED_STOREID + " = " +
			ListItemsTableDef.QUALIFIED_STOREID + " AND " +
			AisleDetailTableDef.QUALIFIED_CATEGORYID + " > 34" +
			")))" + // closes the store match, the OR group and the ON clause
			" INNER JOIN " + 
			"aislenames ON (" +
			AisleDetailTableDef.QUALIFIED_AISLENAMEID + " = " + 
			AisleNamesTableDef.QUALIFIED_ROWID + ")" +
			"  LEFT OUTER JOIN listoffers ON (" +
			ListItemsTableDef.QUALIFIED_UUID + " = " + ListOffersTableDef.QUALIFIED_UUID + ")";

		@Override
		protected String _getIdColumnName() {
			// _id comes from the list item, so rows repeated for several offers share one _id.
			return ListItemsTableDef.QUALIFIED_ROWID;
		}
	}

	/**
	 * current list item search operation
	 *
	 */
	public static final class OpCurrentListItemSearch extends OpListItemSearch {
		public static final int DIR_CODE = 100;
		public static final int ITEM_CODE = DIR_CODE + 1;
		/**
		 * PARENT_CODE goes with a path of two numeric segments.
		 */
		public static final int PARENT_CODE = DIR_CODE + 2;
		
		public static final String DIR_PATH = "listitemsearch";
		public static final String ITEM_PATH = DIR_PATH + "/#";
		public static final String PARENT_PATH = DIR_PATH + "/#/#";
		
		/**
		 * sorts by checked state, aisle sequence, store, offer,
		 * then display title and subtitle
		 */
		public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
		/**
		 * Keeps items that are not deleted, not cleared and not favourites, checked or not.
		 */
		public static final String SELECTION = ListItemsTableDef.QUALIFIED_DELETED + " = 0 AND " + ListItemsTableDef.QUALIFIED_CLEARED + " = 0 AND " +
				ListItemsTableDef.QUALIFIED_FAVORITE + " = 0";
		/**
		 * Checked is the first key, so in the default ascending order items with checked 0 come
		 * before those with 1; offer id groups an item's repeated offer rows.
		 */
		public static final String DEFAULT_ORDER = ListItemsTableDef.QUALIFIED_CHECKED + ", " + AisleDetailTableDef.QUALIFIED_SEQUENCE + ", " + 
				ListItemsTableDef.QUALIFIED_STOREID + ", " + ListOffersTableDef.QUALIFIED_OFFERID + ", " + 
				ListItemsTableDef.QUALIFIED_DISPLAYTITLE + ", " + ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE;

		static OpCurrentListItemSearch sInstance = new OpCurrentListItemSearch();

		public static String getIdColumnName() { return sInstance._getIdColumnName(); } 

		private OpCurrentListItemSearch() { }

		public static void applyProjectionMap(String[] projection) {
			sInstance._applyProjectionMap(projection);
		}
	}

	/**
	 * unselected list items list operation
	 *
	 */
	public static final class OpUnselectedListItemSearch extends OpListItemSearch {
		public static final int DIR_CODE = 200;
		public static final int ITEM_CODE = DIR_CODE + 1;
		
		/**
		 * Whatever the path says, the SELECTION below keeps only rows with checked = 0.
		 */
		public static final String DIR_PATH = "selectedlistitemsearch";
		public static final String ITEM_PATH = DIR_PATH + "/#";
		
		/**
		 * sorts by display title
		 */
		public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
		public static final String SELECTION = ListItemsTableDef.QUALIFIED_DELETED + " = 0 AND " + ListItemsTableDef.QUALIFIED_CLEARED + " = 0 AND " +
		ListItemsTableDef.QUALIFIED_FAVORITE + " = 0 AND " + ListItemsTableDef.QUALIFIED_CHECKED + " = 0";
		public static final String DEFAULT_ORDER = ListItemsTableDef.QUALIFIED_DISPLAYTITLE;

		static OpUnselectedListItemSearch sInstance = new OpUnselectedListItemSearch();

		public static String getIdColumnName() { return sInstance._getIdColumnName(); } 

		private OpUnselectedListItemSearch() { }

		public static void applyProjectionMap(String[] projection) {
			sInstance._applyProjectionMap(projection);
		}
	}

	/**
	 * selected list items list operation
	 *
	 */
	public static final class OpSelectedListItemSearch extends OpListItemSearch {
		public static final int DIR_CODE = 300;
		public static final int ITEM_CODE = DIR_CODE + 1;
		
		/**
		 * Whatever the path says, the SELECTION below keeps only rows with checked = 1.
		 */
		public static final String DIR_PATH = "unselectedlistitemsearch";
		public static final String ITEM_PATH = DIR_PATH + "/#";
		
		/**
		 * sorts by display title
		 */
		public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
		public static final String SELECTION = ListItemsTableDef.QUALIFIED_DELETED + " = 0 AND " + ListItemsTableDef.QUALIFIED_CLEARED + " = 0 AND " +
		ListItemsTableDef.QUALIFIED_FAVORITE + " = 0 AND " + ListItemsTableDef.QUALIFIED_CHECKED + " = 1";
		public static final String DEFAULT_ORDER = ListItemsTableDef.QUALIFIED_DISPLAYTITLE;

		static OpSelectedListItemSearch sInstance = new OpSelectedListItemSearch();

		public static String getIdColumnName() { return sInstance._getIdColumnName(); } 

		private OpSelectedListItemSearch() { }

		public static void applyProjectionMap(String[] projection) {
			sInstance._applyProjectionMap(projection);
		}
	}

	/**
	 * favorites list item list operation
	 *
	 */
	public static final class OpFavoritesListItemSearch extends OpListItemSearch {
		public static final int DIR_CODE = 400;
		public static final int ITEM_CODE = DIR_CODE + 1;
		public static final int PARENT_CODE = DIR_CODE + 2;
		/**
		 * DEDUP_PARENT_CODE goes with the path that puts a literal "dedup" before the two numeric
		 * segments.
		 */
		public static final int DEDUP_PARENT_CODE = DIR_CODE + 3;
		
		public static final String DIR_PATH = "favoriteslistitemsearch";
		public static final String ITEM_PATH = DIR_PATH + "/#";
		public static final String PARENT_PATH = DIR_PATH + "/#/#";
		public static final String DEDUP_PARENT_PATH = DIR_PATH + "/dedup/#/#";
		
		/**
		 * sorts by aisle sequence, aisle name, then display title and subtitle
		 */
		public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
		public static final Uri CONTENT_URI_DEDUP = buildContentUri(DEDUP_PARENT_PATH);
		/**
		 * Favourites are the rows with favorite = 1 that are neither deleted nor cleared.
		 */
		public static final String SELECTION = ListItemsTableDef.QUALIFIED_DELETED + " = 0 AND " + ListItemsTableDef.QUALIFIED_CLEARED + " = 0 AND " +
		ListItemsTableDef.QUALIFIED_FAVORITE + " = 1";
		public static final String DEFAULT_ORDER = AisleDetailTableDef.QUALIFIED_SEQUENCE + ", " 
			+ AisleNamesTableDef.QUALIFIED_NAME + ", " + ListItemsTableDef.QUALIFIED_DISPLAYTITLE 
			+ ", " + ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE;

		static OpFavoritesListItemSearch sInstance = new OpFavoritesListItemSearch();

		public static String getIdColumnName() { return sInstance._getIdColumnName(); } 

		private OpFavoritesListItemSearch() { }

		public static void applyProjectionMap(String[] projection) {
			sInstance._applyProjectionMap(projection);
		}
	}

	/**
	 * history list items list operation
	 *
	 */
	public static final class OpHistoryListItemSearch extends OpListItemSearch {
		public static final int DIR_CODE = 500;
		public static final int ITEM_CODE = DIR_CODE + 1;
		/**
		 * DEDUP_CODE goes with the literal "/dedup" path; DEDUP_ITEM_PATH adds a numeric segment
		 * but has no code of its own here.
		 */
		public static final int DEDUP_CODE = DIR_CODE + 2;
		
		public static final String DIR_PATH = "historylistitemsearch";
		public static final String ITEM_PATH = DIR_PATH + "/#";
		public static final String DEDUP_PATH = DIR_PATH + "/dedup";
		public static final String DEDUP_ITEM_PATH = DIR_PATH + "/dedup/#";
		
		/**
		 * sorts by aisle sequence, aisle name, then display title and subtitle
		 */
		public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
		public static final Uri CONTENT_URI_DEDUP = buildContentUri(DEDUP_PATH);
		/**
		 * History is the rows with cleared = 1 that are neither deleted nor favourites.
		 */
		public static final String SELECTION = ListItemsTableDef.QUALIFIED_DELETED + " = 0 AND " + ListItemsTableDef.QUALIFIED_CLEARED + " = 1 AND " +
		ListItemsTableDef.QUALIFIED_FAVORITE + " = 0";
		public static final String DEFAULT_ORDER = AisleDetailTableDef.QUALIFIED_SEQUENCE + ", " 
			+ AisleNamesTableDef.QUALIFIED_NAME + ", " + ListItemsTableDef.QUALIFIED_DISPLAYTITLE
			+ ", " + ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE;

		static OpHistoryListItemSearch sInstance = new OpHistoryListItemSearch();

		public static String getIdColumnName() { return sInstance._getIdColumnName(); } 

		private OpHistoryListItemSearch() { }

		public static void applyProjectionMap(String[] projection) {
			sInstance._applyProjectionMap(projection);
		}
	}

	/**
	 * list item packages operation 
	 * 
	 *
	 */
	public static class OpListItemPackages extends Operation {
		public static final int DIR_CODE = 900;
		public static final int ITEM_CODE = DIR_CODE + 1;
		
		public static final String DIR_PATH = "listitempackage";
		public static final String ITEM_PATH = DIR_PATH + "/#";
		
		public static final String TABLES = "listitempackage";
		
		/**
		 * sorts by container
		 */
		public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
		/**
		 * This sort column is left unqualified, while OpListItemPackagesByItem uses the qualified
		 * form of the same table's column.
		 */
		public static final String DEFAULT_ORDER = "container";

		static OpListItemPackages sInstance = new OpListItemPackages();

		public static String getIdColumnName() { return sInstance._getIdColumnName(); }
		
		private OpListItemPackages() { }

		@Override
		protected String _getIdColumnName() {
			// A projected _id becomes the package row id.
			return ListItemPackageTableDef.QUALIFIED_ROWID;
		}

		public static void applyProjectionMap(String[] projection) {
			sInstance._applyProjectionMap(projection);
		}
	}

	/**
	 * list item packages by item operation 
	 * 
	 * similar to {@link OpListItemPackages}, addressed by item
	 *
	 */
	public static class OpListItemPackagesByItem extends Operation {
		public static final int DIR_CODE = 1000;
		public static final int ITEM_CODE = DIR_CODE + 1;
		
		public static final String ROOT_PATH = "listitempackagesbyitem";
		
		/**
		 * Same package table as OpListItemPackages, but addressed by a root path followed by one
		 * or two numeric segments that callers append to CONTENT_URI.
		 */
		public static final String DIR_PATH = ROOT_PATH + "/#";
		public static final String ITEM_PATH = ROOT_PATH + "/#/#";
		
		public static final String TABLES = "listitempackage";
	
		/**
		 * sorts by container
		 */
		public static final Uri CONTENT_URI = buildContentUri(ROOT_PATH);
		public static final String DEFAULT_ORDER = ListItemPackageTableDef.QUALIFIED_CONTAINER;

		static OpListItemPackagesByItem sInstance = new OpListItemPackagesByItem();

		public static String getIdColumnName() { return sInstance._getIdColumnName(); }
		
		public static void applyProjectionMap(String[] projection) { sInstance._applyProjectionMap(projection); }
		
		private OpListItemPackagesByItem() { }

		@Override
		protected String _getIdColumnName() {
			return ListItemPackageTableDef.QUALIFIED_ROWID;
		}
	}

	/**
	 * enhanced search operation
	 * 
	 * <p>joins the full text search table with list items, aisle detail and aisle names</p>
	 *
	 */
	public static final class OpEnhancedSearch extends Operation {
		/**
		 * Limit kept as a string, ready to be passed where a row limit is expected.
		 */
		public static final String DEFAULT_LIMIT = "50";
		
		public static final int DIR_CODE = 1900;
		public static final int ITEM_CODE = DIR_CODE + 1;
		public static final int PARENT_CODE = DIR_CODE + 2;
		
		public static final String DIR_PATH = "enhancedsearch";
		public static final String ITEM_PATH = DIR_PATH + "/#";
		public static final String PARENT_PATH = DIR_PATH + "/#/#";
		
		public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);

		static OpEnhancedSearch sInstance = new OpEnhancedSearch();

		/**
		 * docid is the row id of the SQLite full-text table, so each match is tied to the list
		 * item whose search id equals it. It then needs an aisle detail for the item's category
		 * and store.
		 */
		public static final String TABLES = 
			"enhancedsearch INNER JOIN listitems ON docid = " + 
			ListItemsTableDef.QUALIFIED_SEARCHID + 
			" INNER JOIN aisledetail ON (" +
			ListItemsTableDef.QUALIFIED_CATEGORYID + " = " +
			AisleDetailTableDef.QUALIFIED_CATEGORYID + " AND " + 
			ListItemsTableDef.QUALIFIED_STOREID + " = " +
			AisleDetailTableDef.QUALIFIED_STOREID + 
			")  INNER JOIN aislenames ON (" +
			AisleDetailTableDef.QUALIFIED_AISLENAMEID + " = " + 
			AisleNamesTableDef.QUALIFIED_ROWID + ") ";
		
		/**
		 * sorts by match offsets, then brand
		 */
		public static final String DEFAULT_ORDER = "offsets(enhancedsearch), " + EnhancedSearchTableDef.QUALIFIED_BRAND;

		private OpEnhancedSearch() { }

		@Override
		protected String _getIdColumnName() {
			// A projected _id becomes the list items row id.
			return ListItemsTableDef.QUALIFIED_ROWID;
		}

		public static void applyProjectionMap(String[] projection) {
			sInstance._applyProjectionMap(projection);
		}
	}

	/**
	 * offers for list items operation
	 *
	 */
	public static final class OpOffersForListItems extends Operation {
		public static final String DEFAULT_LIMIT = "50";
		
		public static final int DIR_CODE = 2100;
		public static final int ITEM_CODE = DIR_CODE + 1;
		public static final int PARENT_CODE = DIR_CODE + 2;
		
		public static final String DIR_PATH = "offersforlistitems";
		public static final String ITEM_PATH = DIR_PATH + "/#";
		public static final String PARENT_PATH = DIR_PATH + "/#/#";
		
		/**
		 * Reads a single table, so aliasing is needed only if a projection repeats a bare name.
		 */
		public static final String TABLES = "offersforlistitems";
		
		public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);

		static OpOffersForListItems sInstance = new OpOffersForListItems();

		private OpOffersForListItems() { }

		@Override
		protected String _getIdColumnName() {
			// A projected _id becomes this table's row id; unlike most operations there is no
			// static getIdColumnName wrapper.
			return OffersForListItemsTableDef.QUALIFIED_ROWID;
		}

		public static void applyProjectionMap(String[] projection) {
			sInstance._applyProjectionMap(projection);
		}
	}
}
