/*
 * Groups, for each user-data table or joined view served by the content provider, a nested
 * Operation subclass that holds its content URIs, path and integer code pairs, SQL table or join
 * expression, row selection and default sort order. Most concrete classes keep a private singleton
 * so that their static applyProjectionMap and getIdColumnName can reach the virtual
 * _getIdColumnName, which the shared projection rewriting in Operation uses to turn "_id" into
 * that table's qualified row-id column. updateContentValues moves values from table-qualified
 * ContentValues keys to bare column names, using a map of ContentValues.put overloads found by
 * reflection when Operation loads. Every CONTENT_URI is built in a static initializer, so the
 * provider configuration must be ready before any of these classes is first touched.
 */
package com.obletix.mobile.userdata;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.AisleDetailTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.AisleNamesTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.FeaturedProgramsTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.ListItemPackageTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.ListItemsTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.ListOffersTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.OffersTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.StoresTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.UserEmailTableDef;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Content provider schema definition for user data
 * 
 */
public class GroceryIQUserDataOperations {

    /**
     * Log tag for the ambiguous-column and value re-insertion errors reported below.
     */
    private static final String TAG = "giq_userdata_ops"; //$NON-NLS-1$
    private static final boolean DBG = false;

    /**
     * Shared base: subclasses supply only _getIdColumnName, and the projection and ContentValues
     * rewriting here is common to all of them.
     */
    abstract static class Operation {
        /**
         * Return the content uri for the given path
         * 
         * @param path
         */
        public static Uri buildContentUri(String path) {
            return Uri.parse("content://" + GroceryIQUserDataProvider.getUserDataConfiguration().getAuthority() + "/" + path); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /**
         * Adjust the column names to accommodate the uniqueness
         * requirements of SQLite joins: columns whose unqualified names
         * collide are aliased with AS (dots replaced by '$'), and the "_id"
         * column is mapped to the id column of the target table.
         */
        protected void _applyProjectionMap(String[] projection) {
            // The array is rewritten in place and keeps its length; a null projection is returned
            // untouched.
            if (projection != null) {
                // Trim off duplicate columns by building a map of the
                // requested column names.
                HashMap<String,Integer> rawColumnNames = new HashMap<String,Integer>();
                // Each name becomes a map key, so repeated entries collapse into one; the stored 0
                // is only a placeholder.
                for (String columnName : projection) {
                    rawColumnNames.put(columnName, 0);
                }

                // Recycle the projection array to minimize allocations, then just
                // restuff it through the map
                rawColumnNames.keySet().toArray(projection);
                // Slots left over after removing duplicates are cleared to null
                Arrays.fill(projection, rawColumnNames.size(), projection.length, null);
                // The map is reused below to track collisions, so it must be emptied here. After
                // the copy-back, the surviving names sit in the map's iteration order rather than
                // the order the caller gave, and the freed trailing slots are null.
                rawColumnNames.clear();

                // Make each internally used column unambiguous by replacing it
                // with a uniquely qualified column $ alias name
                for (int pp = 0; pp < projection.length; pp++) {
                    // Null slots come from the duplicate removal above and carry no column.
                    if (projection[pp] == null) {
                        continue;
                    }
                    // If the caller requested "_id", make sure we return
                    // the right one for our target(s)
                    if (projection[pp].equals(BaseColumns._ID)) {
                    	// return "_id" named column alias
                        projection[pp] = _getIdColumnName() + " AS " + BaseColumns._ID; //$NON-NLS-1$            	
                    } else {
                        // Find the most unqualified column name
                        int decodexloc = projection[pp].lastIndexOf('.');
                        // The raw name is the text after the last dot, e.g. "aislenames.name"
                        // gives "name"; an unqualified column is its own raw name.
                        String rawColumnName;
                        if (decodexloc == -1) {
                            rawColumnName = projection[pp];
                        } else {
                            rawColumnName = projection[pp].substring(decodexloc + 1);
                        }

                        // Do we already have a column with same name?
                        Integer collision = rawColumnNames.get(rawColumnName);
                        // The map holds, per raw name, the array index of the first column seen
                        // with it, or -1 once that first column has already been aliased.
                        if (collision == null) {
                            // Nope, remember the name and move on
                            rawColumnNames.put(rawColumnName, pp);

                        } else {
	                            // An unqualified name cannot be told apart from its twin, so the
	                            // clash is only logged; with no dot the alias below renames it to
	                            // itself, e.g. "name AS name".
	                            if (decodexloc == -1) {
	                                Log.e(TAG, "Ambiguous column name '" + rawColumnName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
	                            }
	                            // Aliasing replaces the dot with '$' so the result column name
	                            // stays unique, e.g. "aislenames.name" becomes "aislenames.name AS
	                            // aislenames$name".
	                            projection[pp] += " AS " + projection[pp].replace('.', '$'); //$NON-NLS-1$;

                            // creating an AS alias column renames it in SQLite.
                            // Now we need to rename them as well...
                            if (collision >= 0) {
                                decodexloc = projection[collision].lastIndexOf('.');
                                projection[collision] += " AS " + projection[collision].replace('.', '$'); //$NON-NLS-1$;

                                // Don't handle the same collision twice
                                rawColumnNames.put(rawColumnName, -1);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Move values stored under qualified column names to their
         * unqualified column names.
         * 
         * @param inValues
         */
        public static ContentValues updateContentValues(ContentValues inValues) {
            // Works on a copy, so the caller's ContentValues keeps its qualified keys.
            ContentValues values = new ContentValues(inValues);
            // remember the keys
            ArrayList<String> keyList = new ArrayList<String>(values.size());
            // Keys are snapshotted first because the loop below removes and adds entries in the
            // map it would otherwise be iterating.
            for (Map.Entry<String,Object> valueSet : values.valueSet()) {
                keyList.add(valueSet.getKey());
            }

            // move the values to the unqualified names
            Iterator<String> keyScan = keyList.iterator();
            while (keyScan.hasNext()) {
                String key = keyScan.next();
                // The value is read before any removal so it survives the key change.
                Object value = values.get(key);

                // move the value to its correct name (AFTER we got the value)
                int decodexloc = key.lastIndexOf('.');
                // Keys with no dot are already bare column names and stay as they are.
                if (decodexloc == -1) {
                    continue;
                }
                String rawColumnName = key.substring(decodexloc + 1);

                // Look up the put method for the value's type
                Method setMethod = null;
                if (value != null) {
                    // Lookup is by the value's exact runtime class, e.g. an Integer finds
                    // put(String, Integer). A class with no matching overload is logged and left
                    // under its qualified key.
                    setMethod = sContentValues_put_MethodMap.get(value.getClass());
                    if (setMethod == null) {
                        Log.e(TAG, "Cannot find appropriate method to invoke for put ('" + key + "', '" //$NON-NLS-1$ //$NON-NLS-2$
                                + value.toString() + " as <" + value.getClass().getName() + ">'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        continue;
                    }
                }

                // We don't want to delete the raw name if it's used
                if (!values.containsKey(rawColumnName)) {
                    // Remove the old entry
                    values.remove(key);
                }

                // Add the value
                if (setMethod == null) {
                    // The qualified key was removed above only when the bare name was not already
                    // present: {stores.name=A} becomes {name=A}, while {stores.name=A, name=B}
                    // becomes {stores.name=A, name=A}. A null value has no class to look up, so
                    // putNull is used instead.
                    values.putNull(rawColumnName);
                } else {
                    try {
                        // If the reflective call throws, the error is logged and the loop moves
                        // on; when the qualified key was already removed, that value no longer
                        // appears in the result.
                        setMethod.invoke(values, rawColumnName, value);
                    } catch (Exception e) {
                        Log.e(TAG, "Error re-inserting content values for '" + key + "', '" + value.toString() //$NON-NLS-1$ //$NON-NLS-2$ // $ALLOW $
                                + " as <" + value.getClass().getName() + ">'", //$NON-NLS-1$ //$NON-NLS-2$ // $ALLOW $
                                e);
                    }
                }
            }
            // Returns the copy with every convertible qualified key moved to its bare name.
            return values;
        }

        /**
         * Build the map of ContentValues.put methods, keyed by value type.
         */
        private static java.util.HashMap<Object, Method> sContentValues_put_MethodMap = new java.util.HashMap<Object, Method>();
        static {
            // The static block runs when Operation is initialized, which happens before
            // updateContentValues can be called, so the map is filled by then.
            for (Method method : ContentValues.class.getMethods()) {
                if (method.getName().equals("put")) {
                    // ContentValues.put overloads take (String key, X value), so parameter 1 is
                    // the value type and becomes the lookup key used in updateContentValues.
                    sContentValues_put_MethodMap.put(method.getParameterTypes()[1], method);
                }
            }
        }

        /**
         * Qualified row-id column of the target table; _applyProjectionMap aliases it to "_id".
         */
        protected abstract String _getIdColumnName();

        /**
         * column count operation
         */
        public static final String OP_COUNT = "count (*)";

        /** Constants for specifying the source of a union in a result */
        public static final int SRC_GLADSON = 0;
        /**
         * The two union source tags are distinct ints (0 and 1), so rows from either source can be
         * told apart in a combined result.
         */
        public static final int SRC_USERDATA = 1;
    }

    /**
     * This class represents the possible operations on the user email table.
     */
    public static class OpUserEmail extends Operation {
        /**
         * Each Operation pairs integer codes with path patterns: DIR_CODE/DIR_PATH cover the whole
         * table and ITEM_CODE/ITEM_PATH append a "/#" segment. Codes sit in a per-class block of
         * 100, and every class here uses a different block.
         */
        public static final int DIR_CODE = 1100;
        public static final String DIR_PATH = "user"; //$NON-NLS-1$
        public static final int ITEM_CODE = 1101;
        public static final String ITEM_PATH = DIR_PATH + "/#"; //$NON-NLS-1$

        public static final String TABLES = "users"; //$NON-NLS-1$

        /**
         * Built once at class load from DIR_PATH through buildContentUri.
         */
        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);

        /**
         * Singleton that lets the static wrappers below dispatch to this class's _getIdColumnName
         * override.
         */
        static OpUserEmail sInstance = new OpUserEmail();

        /**
         * Sorts users by the qualified name column.
         */
        public static final String DEFAULT_ORDER = UserEmailTableDef.QUALIFIED_NAME;

        private OpUserEmail() {}

        /**
         * Static entry point; returns UserEmailTableDef.QUALIFIED_ROWID through the singleton.
         */
        public static String getIdColumnName() {
            return sInstance._getIdColumnName();
        }

        /**
         * Rewrites the projection in place, so a requested "_id" becomes
         * UserEmailTableDef.QUALIFIED_ROWID + " AS _id".
         */
        public static void applyProjectionMap(String[] projection) {
            sInstance._applyProjectionMap(projection);
        }

        /**
         * Qualified row id of the users table.
         */
        public String _getIdColumnName() {
            return UserEmailTableDef.QUALIFIED_ROWID;
        }
    }

    /**
     * Operations for an aisle detail
     */
    public static class OpAisleDetail extends Operation {
        /**
         * ITEM_CODE is derived as DIR_CODE + 1, i.e. 1201 for this table.
         */
        public static final int DIR_CODE = 1200;
        public static final String DIR_PATH = "aisledetail"; //$NON-NLS-1$

        public static final int ITEM_CODE = DIR_CODE + 1;
        public static final String ITEM_PATH = DIR_PATH + "/#"; //$NON-NLS-1$

        public static final String TABLES = "aisledetail"; //$NON-NLS-1$

        /**
         * Content URI for the aisledetail path.
         */
        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);

        /**
         * Singleton for the static wrappers of this class.
         */
        static OpAisleDetail sInstance = new OpAisleDetail();

        /**
         * Aisle detail rows are ordered by their aisle name id.
         */
        public static final String DEFAULT_ORDER = AisleDetailTableDef.QUALIFIED_AISLENAMEID;

        private OpAisleDetail() {}

        public static String getIdColumnName() {
            return sInstance._getIdColumnName();
        }

        /**
         * With this class, "_id" is aliased to AisleDetailTableDef.QUALIFIED_ROWID.
         */
        public static void applyProjectionMap(String[] projection) {
            sInstance._applyProjectionMap(projection);
        }

        @Override
        protected String _getIdColumnName() {
            // Qualified row id of the aisledetail table.
            return AisleDetailTableDef.QUALIFIED_ROWID;
        }
    }

    /**
     * Operations for aisle names
     */
    public static class OpAisleNames extends Operation {
        /**
         * Codes 1400 and 1401 for the aislenames table.
         */
        public static final int DIR_CODE = 1400;
        public static final String DIR_PATH = "aislenames"; //$NON-NLS-1$

        public static final int ITEM_CODE = DIR_CODE + 1;
        public static final String ITEM_PATH = DIR_PATH + "/#"; //$NON-NLS-1$

        public static final String TABLES = "aislenames"; //$NON-NLS-1$

        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);

        /**
         * Aisle names sort alphabetically by the qualified name column.
         */
        public static final String DEFAULT_ORDER = AisleNamesTableDef.QUALIFIED_NAME;

        /**
         * Singleton for the static wrappers of this class.
         */
        static OpAisleNames sInstance = new OpAisleNames();

        private OpAisleNames() {}

        public static String getIdColumnName() {
            return sInstance._getIdColumnName();
        }

        /**
         * With this class, "_id" is aliased to AisleNamesTableDef.QUALIFIED_ROWID.
         */
        public static void applyProjectionMap(String[] projection) {
            sInstance._applyProjectionMap(projection);
        }

        @Override
        protected String _getIdColumnName() {
            // Qualified row id of the aislenames table.
            return AisleNamesTableDef.QUALIFIED_ROWID;
        }
    }

    /**
     * Operations for items List.
     */
    public static class OpItemsList extends Operation {

        /**
         * Codes 1500 to 1502: whole list, single item, and the dedup path.
         */
        public static final int DIR_CODE = 1500;
        public static final String DIR_PATH = "itemslist"; //$NON-NLS-1$

        public static final int ITEM_CODE = DIR_CODE + 1;
        /**
         * DIR_CODE + 2, paired with ITEM_PATH_DEDUP below.
         */
        public static final int ITEM_CODE_DEDUP = DIR_CODE + 2;
        public static final String ITEM_PATH = DIR_PATH + "/#"; //$NON-NLS-1$
        /**
         * A fixed "dedup" segment rather than a numeric one, so it does not take an item id.
         */
        public static final String ITEM_PATH_DEDUP = DIR_PATH + "/dedup"; //$NON-NLS-1$

        public static final String TABLES = "listitems"; //$NON-NLS-1$

        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
        /**
         * Separate URI built from the dedup path itself.
         */
        public static final Uri CONTENT_URI_DEDUP = buildContentUri(ITEM_PATH_DEDUP);

        /**
         * List items sort by their qualified name column.
         */
        public static final String DEFAULT_ORDER = ListItemsTableDef.QUALIFIED_NAME;

        /**
         * Singleton for the static wrappers of this class.
         */
        static OpItemsList sInstance = new OpItemsList();

        private OpItemsList() {}

        public static String getIdColumnName() {
            return sInstance._getIdColumnName();
        }

        /**
         * With this class, "_id" is aliased to ListItemsTableDef.QUALIFIED_ROWID.
         */
        public static void applyProjectionMap(String[] projection) {
            sInstance._applyProjectionMap(projection);
        }

        @Override
        protected String _getIdColumnName() {
            // Qualified row id of the listitems table.
            return ListItemsTableDef.QUALIFIED_ROWID;
        }

    }

    /**
     * Base for searches over list items joined with their aisles and offers.
     */
    private static abstract class OpListItemSearch extends Operation {
        /**
         * Join shared by the list-item searches: an item appears only if aisledetail has a row for
         * both its category and its store, and an aisle name for that row; the LEFT OUTER JOIN
         * keeps items without a listoffers row (offer columns then come back null) and repeats an
         * item once per matching offer row.
         */
        public static final String TABLES = "listitems INNER JOIN " //$NON-NLS-1$
                + "aisledetail ON (" //$NON-NLS-1$
                + ListItemsTableDef.QUALIFIED_CATEGORYID + " = " + AisleDetailTableDef.QUALIFIED_CATEGORYID + " AND " //$NON-NLS-1$ //$NON-NLS-2$
                + ListItemsTableDef.QUALIFIED_STOREID + " = " + AisleDetailTableDef.QUALIFIED_STOREID + ") " //$NON-NLS-1$ //$NON-NLS-2$
                + " INNER JOIN aislenames ON (" //$NON-NLS-1$
                + AisleDetailTableDef.QUALIFIED_AISLENAMEID + " = " + AisleNamesTableDef.QUALIFIED_ROWID + ") " //$NON-NLS-1$ //$NON-NLS-2$
                + " LEFT OUTER JOIN listoffers ON (" //$NON-NLS-1$
                + ListItemsTableDef.QUALIFIED_UUID + " = " + ListOffersTableDef.QUALIFIED_UUID + ")"; //$NON-NLS-1$ //$NON-NLS-2$

        /**
         * Variant join that matches aisledetail rows with store id 0 for the item's category, or
         * rows for the item's own store when the category id is above 34; an item meeting both
         * conditions can join to more than one aisle row.
         */
        public static final String ANY_STORE_TABLES = "listitems INNER JOIN " //$NON-NLS-1$
                + "aisledetail ON (" //$NON-NLS-1$
                + ListItemsTableDef.QUALIFIED_CATEGORYID + " = " + AisleDetailTableDef.QUALIFIED_CATEGORYID + " AND (" //$NON-NLS-1$ //$NON-NLS-2$
                + AisleDetailTableDef.QUALIFIED_STOREID + " = 0 OR " //$NON-NLS-1$
                + "(" + AisleDetailTableDef.QUALIFIED_STOREID + " = " + ListItemsTableDef.QUALIFIED_STOREID + " AND " //$NON-NLS-1$ //$NON-NLS-2$
                + AisleDetailTableDef.QUALIFIED_CATEGORYID + " > 34)))" //$NON-NLS-1$
                + " INNER JOIN aislenames ON (" //$NON-NLS-1$
                + AisleDetailTableDef.QUALIFIED_AISLENAMEID + " = " + AisleNamesTableDef.QUALIFIED_ROWID + ") " //$NON-NLS-1$ //$NON-NLS-2$
                + " LEFT OUTER JOIN listoffers ON (" //$NON-NLS-1$
                + ListItemsTableDef.QUALIFIED_UUID + " = " + ListOffersTableDef.QUALIFIED_UUID + ")"; //$NON-NLS-1$ //$NON-NLS-2$

        /**
         * All list-item searches return the list item's row id as "_id", even though several
         * tables are joined.
         */
        @Override
        protected String _getIdColumnName() {
            return ListItemsTableDef.QUALIFIED_ROWID;
        }
    }

    /**
     * Current shopping list view over the shared join, with codes 100 to 102.
     */
    public static final class OpCurrentListItemSearch extends OpListItemSearch {

        public static final int DIR_CODE = 100;
        public static final String DIR_PATH = "listitemsearch"; //$NON-NLS-1$

        public static final int ITEM_CODE = DIR_CODE + 1;
        public static final String ITEM_PATH = DIR_PATH + "/#"; //$NON-NLS-1$

        public static final int PARENT_CODE = DIR_CODE + 2;
        /**
         * Two numeric segments after DIR_PATH, paired with PARENT_CODE.
         */
        public static final String PARENT_PATH = DIR_PATH + "/#/#"; //$NON-NLS-1$

        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);

        /**
         * Keeps rows that are not deleted, not cleared and not favorites, whether checked or not.
         */
        public static final String SELECTION = ListItemsTableDef.QUALIFIED_DELETED + " = 0" //$NON-NLS-1$
                + " AND " + ListItemsTableDef.QUALIFIED_CLEARED + " = 0" //$NON-NLS-1$ //$NON-NLS-2$
                + " AND " + ListItemsTableDef.QUALIFIED_FAVORITE + " = 0"; //$NON-NLS-1$ //$NON-NLS-2$

        /**
         * With SQL's default ascending order, unchecked items (0) come before checked ones (1),
         * then rows follow aisle sequence, store, offer id, title and subtitle.
         */
        public static final String DEFAULT_ORDER = ListItemsTableDef.QUALIFIED_CHECKED
                + ", " + AisleDetailTableDef.QUALIFIED_SEQUENCE //$NON-NLS-1$
                + ", " + ListItemsTableDef.QUALIFIED_STOREID //$NON-NLS-1$
                + ", " + ListOffersTableDef.QUALIFIED_OFFERID //$NON-NLS-1$
                + ", " + ListItemsTableDef.QUALIFIED_DISPLAYTITLE //$NON-NLS-1$
                + ", " + ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE; //$NON-NLS-1$

        /**
         * Singleton for the static wrappers of this class.
         */
        static OpCurrentListItemSearch sInstance = new OpCurrentListItemSearch();

        private OpCurrentListItemSearch() {}

        public static String getIdColumnName() {
            return sInstance._getIdColumnName();
        }

        /**
         * Because many columns exist in several joined tables, this aliasing is what keeps their
         * result names unique.
         */
        public static void applyProjectionMap(String[] projection) {
            sInstance._applyProjectionMap(projection);
        }

    }

    /**
     * Represents the unselected list items
     */
    public static final class OpUnselectedListItemSearch extends OpListItemSearch {

        /**
         * Codes 200 and 201 for this search.
         */
        public static final int DIR_CODE = 200;
        public static final String DIR_PATH = "selectedlistitemsearch"; //$NON-NLS-1$

        public static final int ITEM_CODE = DIR_CODE + 1;
        public static final String ITEM_PATH = DIR_PATH + "/#"; //$NON-NLS-1$

        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);

        /**
         * Same filter as the current list plus checked = 0.
         */
        public static final String SELECTION = ListItemsTableDef.QUALIFIED_DELETED + " = 0" //$NON-NLS-1$
                + " AND " + ListItemsTableDef.QUALIFIED_CLEARED + " = 0" //$NON-NLS-1$ //$NON-NLS-2$
                + " AND " + ListItemsTableDef.QUALIFIED_FAVORITE + " = 0" //$NON-NLS-1$ //$NON-NLS-2$
                + " AND " + ListItemsTableDef.QUALIFIED_CHECKED + " = 0"; //$NON-NLS-1$ //$NON-NLS-2$

        /**
         * Ordered by display title only.
         */
        public static final String DEFAULT_ORDER = ListItemsTableDef.QUALIFIED_DISPLAYTITLE;

        /**
         * Singleton for the static wrappers of this class.
         */
        static OpUnselectedListItemSearch sInstance = new OpUnselectedListItemSearch();

        private OpUnselectedListItemSearch() {}

        public static String getIdColumnName() {
            return sInstance._getIdColumnName();
        }

        /**
         * Aliases duplicate bare names across the joined tables and maps "_id" to the list item
         * row id.
         */
        public static void applyProjectionMap(String[] projection) {
            sInstance._applyProjectionMap(projection);
        }

    }

    /**
     * Represents the selected list items
     */
    public static final class OpSelectedListItemSearch extends OpListItemSearch {

        /**
         * Codes 300 and 301 for this search.
         */
        public static final int DIR_CODE = 300;
        public static final String DIR_PATH = "unselectedlistitemsearch"; //$NON-NLS-1$

        public static final int ITEM_CODE = DIR_CODE + 1;
        public static final String ITEM_PATH = DIR_PATH + "/#"; //$NON-NLS-1$

        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);

        /**
         * Same filter as the current list plus checked = 1.
         */
        public static final String SELECTION = ListItemsTableDef.QUALIFIED_DELETED + " = 0" //$NON-NLS-1$
                + " AND " + ListItemsTableDef.QUALIFIED_CLEARED + " = 0" //$NON-NLS-1$ //$NON-NLS-2$
                + " AND " + ListItemsTableDef.QUALIFIED_FAVORITE + " = 0" //$NON-NLS-1$ //$NON-NLS-2$
                + " AND " + ListItemsTableDef.QUALIFIED_CHECKED + " = 1"; //$NON-NLS-1$ //$NON-NLS-2$

        /**
         * Ordered by display title only.
         */
        public static final String DEFAULT_ORDER = ListItemsTableDef.QUALIFIED_DISPLAYTITLE;

        /**
         * Singleton for the static wrappers of this class.
         */
        static OpSelectedListItemSearch sInstance = new OpSelectedListItemSearch();

        private OpSelectedListItemSearch() {}

        public static String getIdColumnName() {
            return sInstance._getIdColumnName();
        }

        /**
         * Aliases duplicate bare names across the joined tables and maps "_id" to the list item
         * row id.
         */
        public static void applyProjectionMap(String[] projection) {
            sInstance._applyProjectionMap(projection);
        }

    }

    /**
     * Represents the favorite list items
     */
    public static final class OpFavoritesListItemSearch extends OpListItemSearch {

        /**
         * Favorites view with codes 400 to 403.
         */
        public static final int DIR_CODE = 400;
        public static final String DIR_PATH = "favoriteslistitemsearch"; //$NON-NLS-1$

        public static final int ITEM_CODE = DIR_CODE + 1;
        public static final String ITEM_PATH = DIR_PATH + "/#"; //$NON-NLS-1$

        /**
         * Two numeric segments after DIR_PATH, paired with PARENT_CODE.
         */
        public static final int PARENT_CODE = DIR_CODE + 2;
        public static final String PARENT_PATH = DIR_PATH + "/#/#"; //$NON-NLS-1$

        /**
         * DIR_CODE + 3, paired with the literal dedup path that also ends in two numeric segments.
         */
        public static final int DEDUP_PARENT_CODE = DIR_CODE + 3;
        public static final String DEDUP_PARENT_PATH = "favoriteslistitemsearch/dedup/#/#"; //$NON-NLS-1$

        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
        public static final Uri CONTENT_URI_DEDUP = buildContentUri(DEDUP_PARENT_PATH);

        /**
         * Keeps rows that are not deleted and not cleared and are marked favorite = 1.
         */
        public static final String SELECTION = ListItemsTableDef.QUALIFIED_DELETED + " = 0" //$NON-NLS-1$
                + " AND " + ListItemsTableDef.QUALIFIED_CLEARED + " = 0" //$NON-NLS-1$ //$NON-NLS-2$
                + " AND " + ListItemsTableDef.QUALIFIED_FAVORITE + " = 1"; //$NON-NLS-1$ //$NON-NLS-2$

        /**
         * Groups favorites by aisle sequence, then aisle name, then title and subtitle.
         */
        public static final String DEFAULT_ORDER = AisleDetailTableDef.QUALIFIED_SEQUENCE
                + ", " + AisleNamesTableDef.QUALIFIED_NAME
                + ", " + ListItemsTableDef.QUALIFIED_DISPLAYTITLE
                + ", " + ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE; //$NON-NLS-1$

        /**
         * Singleton for the static wrappers of this class.
         */
        static OpFavoritesListItemSearch sInstance = new OpFavoritesListItemSearch();

        private OpFavoritesListItemSearch() {}

        public static String getIdColumnName() {
            return sInstance._getIdColumnName();
        }

        /**
         * Aliases duplicate bare names across the joined tables and maps "_id" to the list item
         * row id.
         */
        public static void applyProjectionMap(String[] projection) {
            sInstance._applyProjectionMap(projection);
        }

    }

    /**
     * Represents the history (cleared) list items
     */
    public static final class OpHistoryListItemSearch extends OpListItemSearch {

        /**
         * History view of cleared items, codes 500 to 502.
         */
        public static final int DIR_CODE = 500;
        public static final String DIR_PATH = "historylistitemsearch"; //$NON-NLS-1$

        public static final int ITEM_CODE = DIR_CODE + 1;
        public static final String ITEM_PATH = DIR_PATH + "/#"; //$NON-NLS-1$

        /**
         * DIR_CODE + 2 for the dedup path; DEDUP_ITEM_PATH adds one numeric segment to it.
         */
        public static final int DEDUP_CODE = DIR_CODE + 2;
        public static final String DEDUP_PATH = DIR_PATH + "/dedup"; //$NON-NLS-1$
        public static final String DEDUP_ITEM_PATH = DEDUP_PATH + "/#"; //$NON-NLS-1$

        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
        /**
         * Built from DEDUP_PATH without the trailing numeric segment.
         */
        public static final Uri CONTENT_URI_DEDUP = buildContentUri(DEDUP_PATH);

        /**
         * Keeps rows that are not deleted, are cleared and are not favorites.
         */
        public static final String SELECTION = ListItemsTableDef.QUALIFIED_DELETED + " = 0" //$NON-NLS-1$
                + " AND " + ListItemsTableDef.QUALIFIED_CLEARED + " = 1" //$NON-NLS-1$ //$NON-NLS-2$
                + " AND " + ListItemsTableDef.QUALIFIED_FAVORITE + " = 0"; //$NON-NLS-1$ //$NON-NLS-2$

        /**
         * Same aisle-then-title ordering as the favorites view.
         */
        public static final String DEFAULT_ORDER = AisleDetailTableDef.QUALIFIED_SEQUENCE
                + ", " + AisleNamesTableDef.QUALIFIED_NAME
                + ", " + ListItemsTableDef.QUALIFIED_DISPLAYTITLE
                + ", " + ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE; //$NON-NLS-1$

        /**
         * Singleton for the static wrappers of this class.
         */
        static OpHistoryListItemSearch sInstance = new OpHistoryListItemSearch();

        private OpHistoryListItemSearch() {}

        public static String getIdColumnName() {
            return sInstance._getIdColumnName();
        }

        /**
         * Aliases duplicate bare names across the joined tables and maps "_id" to the list item
         * row id.
         */
        public static void applyProjectionMap(String[] projection) {
            sInstance._applyProjectionMap(projection);
        }

    }

    /**
     * Operations for stores List.
     */
    public static class OpStoresList extends OpVisibleStoresList {

        /**
         * These fields hide the parent's same-named constants; the inherited static
         * getIdColumnName and applyProjectionMap still run on OpVisibleStoresList's singleton, so
         * "_id" maps to the stores row id here too.
         */
        public static final int DIR_CODE = 600;
        public static final String DIR_PATH = "storelist"; //$NON-NLS-1$
        public static final int ITEM_CODE = DIR_CODE + 1;
        public static final String ITEM_PATH = DIR_PATH + "/#"; //$NON-NLS-1$
        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);

        /**
         * Excludes row id 0 (the ANYSTORE_ID row) as well as stores marked deleted.
         */
        public static final String SELECTION =
                StoresTableDef.QUALIFIED_ROWID + " != 0"
                        + " AND " + StoresTableDef.QUALIFIED_DELETED + " != 1";

        /**
         * No singleton of its own; only the constants above differ from the parent.
         */
        private OpStoresList() {}

    }

    /**
     * Operations for stores list that could be visible (excluding stores set to
     * be deleted).
     */
    public static class OpVisibleStoresList extends Operation {
        /**
         * Codes 1600 and 1601 for the stores table.
         */
        public static final int DIR_CODE = 1600;
        public static final String DIR_PATH = "visibilestorelist"; //$NON-NLS-1$

        public static final int ITEM_CODE = DIR_CODE + 1;
        public static final String ITEM_PATH = DIR_PATH + "/#"; //$NON-NLS-1$

        public static final String TABLES = "stores"; //$NON-NLS-1$

        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);

        public static final String DEFAULT_ORDER = StoresTableDef.QUALIFIED_NAME;

        /**
         * Keeps every store not marked deleted, including row 0.
         */
        public static final String SELECTION = StoresTableDef.QUALIFIED_DELETED + " != 1"; //$NON-NLS-1$
        /**
         * Row id of the store entry that the stricter selections in the subclasses filter out.
         */
        public static final String ANYSTORE_ID = "0"; //$NON-NLS-1$

        /**
         * Singleton shared by this class and, through inherited static methods, by its two
         * subclasses.
         */
        static OpVisibleStoresList sInstance = new OpVisibleStoresList();

        private OpVisibleStoresList() {}

        public static String getIdColumnName() {
            return sInstance._getIdColumnName();
        }

        /**
         * With this class, "_id" is aliased to StoresTableDef.QUALIFIED_ROWID.
         */
        public static void applyProjectionMap(String[] projection) {
            sInstance._applyProjectionMap(projection);
        }

        @Override
        protected String _getIdColumnName() {
            // Qualified row id of the stores table.
            return StoresTableDef.QUALIFIED_ROWID;
        }
    }

    /**
     * Operations for the list of all stores.
     */
    public static class OpAllStoresList extends OpVisibleStoresList {

        /**
         * Codes 2000 and 2001; hides the parent's constants like OpStoresList does.
         */
        public static final int DIR_CODE = 2000;
        public static final String DIR_PATH = "allstorelist"; //$NON-NLS-1$
        public static final int ITEM_CODE = DIR_CODE + 1;
        public static final String ITEM_PATH = DIR_PATH + "/#"; //$NON-NLS-1$
        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);

        /**
         * Excludes only row id 0, so stores marked deleted are still returned.
         */
        public static final String SELECTION =
                StoresTableDef.QUALIFIED_ROWID + " != 0";

        private OpAllStoresList() {}

    }

    /**
     * Operations for aisle List.
     */
    public static class OpAislesList extends Operation {

        /**
         * Codes 700 and 701 for the joined aisle list.
         */
        public static final int DIR_CODE = 700;
        public static final String DIR_PATH = "aislelist"; //$NON-NLS-1$

        public static final int ITEM_CODE = DIR_CODE + 1;
        public static final String ITEM_PATH = DIR_PATH + "/#"; //$NON-NLS-1$

        /**
         * An aisle name appears once per aisledetail row that points to it.
         */
        public static final String TABLES = "aislenames INNER JOIN " //$NON-NLS-1$
                + "aisledetail" //$NON-NLS-1$
                + " ON (" //$NON-NLS-1$
                + AisleNamesTableDef.QUALIFIED_ROWID
                + " = " //$NON-NLS-1$
                + AisleDetailTableDef.QUALIFIED_AISLENAMEID + ")"; //$NON-NLS-1$

        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);

        /**
         * Orders by aisle sequence, with name breaking ties.
         */
        public static final String DEFAULT_ORDER = AisleDetailTableDef.QUALIFIED_SEQUENCE + ", " + AisleNamesTableDef.QUALIFIED_NAME; //$NON-NLS-1$

        /**
         * Singleton for the static wrappers of this class.
         */
        static OpAislesList sInstance = new OpAislesList();

        private OpAislesList() {}

        public static String getIdColumnName() {
            return sInstance._getIdColumnName();
        }

        /**
         * Both joined tables can share bare column names, which this aliasing disambiguates.
         */
        public static void applyProjectionMap(String[] projection) {
            sInstance._applyProjectionMap(projection);
        }

        @Override
        protected String _getIdColumnName() {
            // "_id" is the aisle name's row id, so an aisle name joined to several detail rows
            // repeats the same "_id".
            return AisleNamesTableDef.QUALIFIED_ROWID;
        }
    }

    /**
     * Operations for aisle list by store.
     */
    public static class OpAislesListByStore extends Operation {

        /**
         * Codes 800 and 801 for the per-store aisle list.
         */
        public static final int DIR_CODE = 800;
        public static final String ROOT_PATH = "aislelistbystore"; //$NON-NLS-1$
        /**
         * DIR_PATH adds one numeric segment to ROOT_PATH and ITEM_PATH adds a second.
         */
        public static final String DIR_PATH = ROOT_PATH + "/#"; //$NON-NLS-1$

        public static final int ITEM_CODE = DIR_CODE + 1;
        public static final String ITEM_PATH = DIR_PATH + "/#"; //$NON-NLS-1$

        public static final String TABLES = "aislenames INNER JOIN " //$NON-NLS-1$
                + "aisledetail" //$NON-NLS-1$
                + " ON (" //$NON-NLS-1$
                + AisleNamesTableDef.QUALIFIED_ROWID
                + " = " //$NON-NLS-1$
                + AisleDetailTableDef.QUALIFIED_AISLENAMEID + ")"; //$NON-NLS-1$

        /**
         * Built from ROOT_PATH alone, so a URI matching DIR_PATH needs its numeric segment
         * appended.
         */
        public static final Uri CONTENT_URI = buildContentUri(ROOT_PATH);

        /**
         * Ordered by aisle sequence only.
         */
        public static final String DEFAULT_ORDER = AisleDetailTableDef.QUALIFIED_SEQUENCE;

        /**
         * Singleton for the static wrappers of this class.
         */
        static OpAislesListByStore sInstance = new OpAislesListByStore();

        private OpAislesListByStore() {}

        public static String getIdColumnName() {
            return sInstance._getIdColumnName();
        }

        /**
         * Aliases duplicate bare names across aislenames and aisledetail and maps "_id" to the
         * aisle name row id.
         */
        public static void applyProjectionMap(String[] projection) {
            sInstance._applyProjectionMap(projection);
        }

        @Override
        protected String _getIdColumnName() {
            // Same id column as OpAislesList: the aisle name row id.
            return AisleNamesTableDef.QUALIFIED_ROWID;
        }

        /**
         * Seperate out the ContentValues that need to go into the aislenames
         * table as well as values that go into the aisledetail table.
         * 
         * @param aisleNameValues
         *            aisle names values.
         * @param aisleDetailValues
         *            aisle detail values
         * @param originalValues
         *            original contentValue containing all values.
         */
        public static void seperateContenValues(
                final ContentValues aisleNameValues,
                final ContentValues aisleDetailValues,
                final ContentValues originalValues) {
            // All three maps are required; the first two are filled in place and originalValues is
            // only read.
            if (aisleNameValues == null || aisleDetailValues == null || originalValues == null) {
                throw new IllegalArgumentException("null parameter values are not permitted."); //$NON-NLS-1$
            }
            for (Map.Entry<String, Object> value : originalValues.valueSet()) {
                String valueKey = value.getKey();
                // Bare "categoryid", bare "name" and the qualified aisle-name uuid go only to the
                // names table, e.g. {name=Dairy, x=3} puts name into aisleNameValues and x into
                // aisleDetailValues.
                if (valueKey.equals("categoryid") || //$NON-NLS-1$
                        valueKey.equals("name") || //$NON-NLS-1$
                        valueKey.equals(AisleNamesTableDef.QUALIFIED_UUID)) {
                    // Every value is stored as its toString() text, so each value must be non-null
                    // and numbers arrive as strings, e.g. 3 becomes "3".
                    aisleNameValues.put(valueKey, value.getValue().toString());
                } else if (valueKey.equals(AisleNamesTableDef.QUALIFIED_CATEGORYID)) {
                    // The qualified categoryid goes into both tables.
                    aisleDetailValues.put(valueKey, value.getValue().toString());
                    // Only the qualified aisle-names categoryid key is copied into both maps; the
                    // bare key goes to the names map alone.
                    aisleNameValues.put(valueKey, value.getValue().toString());
                } else {
                    // Any key not matched above, qualified or not, goes to the detail table.
                    aisleDetailValues.put(valueKey, value.getValue().toString());
                }
            }
        }
    }

    /**
     * This class represents the possible operations on the ItemPackage Table.
     */
    public static class OpItemPackageList extends Operation {
        /**
         * Codes 900 and 901 for the listitempackage table.
         */
        public static final int DIR_CODE = 900;
        public static final String DIR_PATH = "itempackage"; //$NON-NLS-1$

        public static final int ITEM_CODE = DIR_CODE + 1;
        public static final String ITEM_PATH = DIR_PATH + "/#"; //$NON-NLS-1$

        public static final String TABLES = "listitempackage"; //$NON-NLS-1$

        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);

        /**
         * Bare column name; it is unambiguous here because the query reads a single table.
         */
        public static final String DEFAULT_ORDER = "container"; //$NON-NLS-1$

        /**
         * Singleton for the static wrappers of this class.
         */
        static OpItemPackageList sInstance = new OpItemPackageList();

        private OpItemPackageList() {}

        public static String getIdColumnName() {
            return sInstance._getIdColumnName();
        }

        /**
         * With this class, "_id" is aliased to ListItemPackageTableDef.QUALIFIED_ROWID.
         */
        public static void applyProjectionMap(String[] projection) {
            sInstance._applyProjectionMap(projection);
        }

        @Override
        protected String _getIdColumnName() {
            // Qualified row id of the listitempackage table.
            return ListItemPackageTableDef.QUALIFIED_ROWID;
        }
    }

    /**
     * This class represents the possible operations on the ItemPackage Table,
     * parameterized by item.
     */
    public static class OpItemPackageListByItem extends Operation {
        /**
         * Codes 1000 and 1001 for packages addressed under a parent path.
         */
        public static final int DIR_CODE = 1000;
        public static final String ROOT_PATH = "itempackagebyitem"; //$NON-NLS-1$
        /**
         * DIR_PATH adds one numeric segment to ROOT_PATH and ITEM_PATH adds a second.
         */
        public static final String DIR_PATH = ROOT_PATH + "/#"; //$NON-NLS-1$

        public static final int ITEM_CODE = DIR_CODE + 1;
        public static final String ITEM_PATH = DIR_PATH + "/#"; //$NON-NLS-1$

        public static final String TABLES = "listitempackage"; //$NON-NLS-1$

        /**
         * Built from ROOT_PATH, so a URI matching DIR_PATH needs its numeric segment appended.
         */
        public static final Uri CONTENT_URI = buildContentUri(ROOT_PATH);

        /**
         * Same sort as OpItemPackageList but with the qualified column name.
         */
        public static final String DEFAULT_ORDER = ListItemPackageTableDef.QUALIFIED_CONTAINER;

        /**
         * Singleton for the static wrappers of this class.
         */
        static OpItemPackageListByItem sInstance = new OpItemPackageListByItem();

        private OpItemPackageListByItem() {}

        public static String getIdColumnName() {
            return sInstance._getIdColumnName();
        }

        /**
         * With this class, "_id" is aliased to ListItemPackageTableDef.QUALIFIED_ROWID.
         */
        public static void applyProjectionMap(String[] projection) {
            sInstance._applyProjectionMap(projection);
        }

        @Override
        protected String _getIdColumnName() {
            // Qualified row id of the listitempackage table.
            return ListItemPackageTableDef.QUALIFIED_ROWID;
        }
    }

    /**
     * This class represents the possible operations on the offers list table.
     */
    public static class OpOffersList extends Operation {
        /**
         * Offers table with codes 1700 to 1703; the category paths use fixed segments instead of
         * ids.
         */
        public static final int DIR_CODE = 1700;
        public static final String DIR_PATH = "offerslist"; //$NON-NLS-1$
        public static final int ITEM_CODE = 1701;
        public static final String ITEM_PATH = DIR_PATH + "/#"; //$NON-NLS-1$
        public static final int CATEGORY_CODE = 1702;
        public static final String CATEGORY_PATH = DIR_PATH + "/category"; //$NON-NLS-1$
        /**
         * Column name used in CATEGORY_UNION_ORDER.
         */
        public static final String CATEGORY_UNION_TYPE = "resultsource"; //$NON-NLS-1$
        public static final int SPONSORED_CATEGORY_CODE = 1703;
        public static final String SPONSORED_CATEGORY_PATH = DIR_PATH + "/sponsored_category"; //$NON-NLS-1$
        

        public static final String TABLES = "offers"; //$NON-NLS-1$

        /**
         * Three URIs share the offerslist prefix, one per path pattern.
         */
        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
        public static final Uri CATEGORY_CONTENT_URI = buildContentUri(CATEGORY_PATH);
        public static final Uri SPONSORED_CATEGORY_CONTENT_URI = buildContentUri(SPONSORED_CATEGORY_PATH);
        

        /**
         * Offers are ordered by their slot column.
         */
        public static final String DEFAULT_ORDER = OffersTableDef.QUALIFIED_SLOT;
        /**
         * Sorts union results by the resultsource column first, then by slot within each source.
         */
        public static final String CATEGORY_UNION_ORDER =
                OpOffersList.CATEGORY_UNION_TYPE
                        + ", " + DEFAULT_ORDER; //$NON-NLS-1$

        /**
         * Singleton for the static wrappers of this class.
         */
        static OpOffersList sInstance = new OpOffersList();

        private OpOffersList() {}

        public static String getIdColumnName() {
            return sInstance._getIdColumnName();
        }

        public static void applyProjectionMap(String[] projection) {
            sInstance._applyProjectionMap(projection);
        }

        /**
         * Entry point for union queries; plain queries use applyProjectionMap instead.
         */
        public static void applyUnionProjectionMap(String[] projection) {
            sInstance._applyUnionProjectionMap(projection);
        }

        @Override
        protected String _getIdColumnName() {
            // Qualified row id of the offers table.
            return OffersTableDef.QUALIFIED_ROWID;
        }

        /**
         * Strip the table qualifiers from projection columns that are not
         * aliased, for use in a union.
         */
        protected void _applyUnionProjectionMap(String[] projection) {
            // Aliasing and "_id" mapping run first, so any column they rewrite contains " AS " and
            // is skipped below.
            super._applyProjectionMap(projection);

            for (int pp = 0; pp < projection.length; pp++) {
                // don't handle projections transformed to " AS "
                if (projection[pp].contains(" AS ")) { //$NON-NLS-1$
                    // Aliased columns keep their qualifier, since the alias already gives them a
                    // unique bare name.
                    continue;
                }

                // Remaining qualified columns lose their table prefix, e.g. "offers.slot" becomes
                // "slot", so the union's columns carry bare names.
                int decodexloc = projection[pp].lastIndexOf('.');
                if (decodexloc != -1) {
                    projection[pp] = projection[pp].substring(decodexloc + 1);
                }
            }
        }
    }

    /**
     * This class represents the possible operations on the list offers table.
     */
    public static class OpSelectedOffersList extends Operation {

        /**
         * Codes 1800 and 1801 for the listoffers table.
         */
        public static final int DIR_CODE = 1800;
        public static final String DIR_PATH = "selectedofferslist"; //$NON-NLS-1$
        public static final int ITEM_CODE = 1801;
        public static final String ITEM_PATH = DIR_PATH + "/#"; //$NON-NLS-1$

        public static final String TABLES = "listoffers"; //$NON-NLS-1$

        /**
         * Content URI for the selectedofferslist path.
         */
        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);

        /**
         * Selected offers sort by their slot column.
         */
        public static final String DEFAULT_ORDER = ListOffersTableDef.QUALIFIED_SLOT;

        /**
         * Singleton for the static wrappers of this class.
         */
        static OpSelectedOffersList sInstance = new OpSelectedOffersList();

        private OpSelectedOffersList() {}

        public static String getIdColumnName() {
            return sInstance._getIdColumnName();
        }

        @Override
        protected String _getIdColumnName() {
            // Qualified row id of the listoffers table.
            return ListOffersTableDef.QUALIFIED_ROWID;
        }

        /**
         * With this class, "_id" is aliased to ListOffersTableDef.QUALIFIED_ROWID.
         */
        public static void applyProjectionMap(String[] projection) {
            sInstance._applyProjectionMap(projection);
        }

    }
    
    /**
     * Operations for the featuredprograms table, codes 1900 and 1901.
     */
    public static class OpFeaturedPrograms extends Operation {
        public static final int DIR_CODE = 1900;
        public static final String DIR_PATH = "featuredprograms"; //$NON-NLS-1$
        public static final int ITEM_CODE = 1901;
        public static final String ITEM_PATH = DIR_PATH + "/#"; //$NON-NLS-1$
       

        public static final String TABLES = "featuredprograms"; //$NON-NLS-1$

        public static final Uri CONTENT_URI = buildContentUri(DIR_PATH);
       

        /**
         * Programs sort by their start date column.
         */
        public static final String DEFAULT_ORDER = FeaturedProgramsTableDef.QUALIFIED_STARTDATE;
       
        /**
         * Singleton for the static wrappers of this class.
         */
        static OpFeaturedPrograms sInstance = new OpFeaturedPrograms();

        private OpFeaturedPrograms() {}

        public static String getIdColumnName() {
            return sInstance._getIdColumnName();
        }

        /**
         * With this class, "_id" is aliased to FeaturedProgramsTableDef.QUALIFIED_ROWID.
         */
        public static void applyProjectionMap(String[] projection) {
            sInstance._applyProjectionMap(projection);
        }

        /**
         * Qualified row id of the featuredprograms table.
         */
        public String _getIdColumnName() {
            return FeaturedProgramsTableDef.QUALIFIED_ROWID;
        }
      
       
    }
}
