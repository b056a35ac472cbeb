/*
 * Exposes the app's user database (list items, their packages, stores, aisles, user emails, offers
 * and a full-text search table) as a ContentProvider, with the static UriMatcher turning each URI
 * into an integer code. query, insert, delete and update each switch on that code to pick a table,
 * a projection map, where the row id sits in the path and any extra selection, then run the SQL on
 * the helper's writable database. After a write they keep related rows in step (packages, aisles,
 * enhancedsearch rows, store sequences, item subtitles), rebuild the ItemCache lists or mark them
 * dirty, notify observers of the URI and broadcast a widget refresh. The static counter behind
 * disableItemCacheUpdate and enableItemCacheUpdate lets callers batch writes so each dirty cache
 * list is rebuilt once, when the outermost enable runs. onCreate records the instance so the
 * static getDBInstance can hand the same database to other classes.
 */
package com.obletix.mobile.userdata;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.obletix.mobile.productsearch.ItemProvider;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataProvider extends ContentProvider {

    public static final String TAG = "giq_userdata";

    /**
     * Abbreviations indexed by a package's uom or c_uom column value; createPackagingString skips
     * index 0 and any index at or past the array length, and empty entries add no text.
     */
    private static final String[] UNITS_OF_MEASURE_ABBR = {
        "",
        "",
        "box",
        "case",
        "cc",
        "cl",
        "cm",
        "ct.",
        "cubic in.",
        "c.",
        "ct.",
        "fl. oz.",
        "ft.",
        "g",
        "gal.",
        "",
        "in.",
        "kg",
        "kit",
        "lb.",
        "liter",
        "m",
        "mg",
        "ml",
        "oz.",
        "pc.",
        "pkg.",
        "pr.",
        "pt.",
        "qt.",
        "set",
        "sq. ft.",
        "yd",
        "bag"
    };

    /**
     * MIME types that getType returns; the "dir" forms are for URIs that match a set of rows and
     * the "item" forms are for URIs that end in a row id.
     */
    public static final String USERDATA_ITEM_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.userdataitem";
    public static final String USERDATA_ITEM_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.userdataitem";

    public static final String USERDATA_PACKAGES_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.userdatapackages";
    public static final String USERDATA_PACKAGES_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.userdatapackages";

    public static final String USERDATA_AISLES_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.userdataaisles";
    public static final String USERDATA_AISLES_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.userdataaisles";

    public static final String USERDATA_STORES_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.userdatastores";
    public static final String USERDATA_STORES_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.userdatastores";

    public static final String USERDATA_AISLE_DETAIL_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.userdataaisledetail";
    public static final String USERDATA_AISLE_DETAIL_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.userdataaisledetail";

    public static final String USERDATA_AISLE_NAMES_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.userdataaislenames";
    public static final String USERDATA_AISLE_NAMES_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.userdataaislenames";

    public static final String USERDATA_EMAIL_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.useremail";
    public static final String USERDATA_EMAIL_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.useremail";

    public static final String USERDATA_OFFERS_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.offers";
    public static final String USERDATA_OFFERS_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.offers";

    public static final String USERDATA_FEATUREDPROGRAMS_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.featuredprograms";
    public static final String USERDATA_FEATUREDPROGRAMS_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.featuredprograms";

    public static final String USERDATA_SELECTED_OFFERS_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.selectedoffers";
    public static final String USERDATA_SELECTED_OFFERS_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.selectedoffers";

    // Bit positions in the refresh mask returned by refreshAppListsOnUpdate
    private static final int REFRESH_SHOPPING_LIST = 0;
    private static final int REFRESH_FAVORITES_LIST = 1;

    /**
     * Action of the broadcast sent by sendIntentToRefreshWidget after each successful insert,
     * delete or update.
     */
    public static final String INTENT_ACTION_REFRESH_WIDGET = "com.obletix.mobile.userdata.action.REFRESH_WIDGET";

    /**
     * Set in onCreate and read by getDBInstance; it stays null until the platform has created the
     * provider.
     */
    private static UserDataProvider sInstance = null;
    /**
     * Nesting depth of disableItemCacheUpdate calls; cache updates run right away only while this
     * is zero, and updateItemCacheEnabled reports exactly that.
     */
    private static int sEnableUpdateItemCache = 0;
    /**
     * Set instead of rebuilding the favorites cache while updates are disabled;
     * enableItemCacheUpdate reads it when the depth returns to zero.
     */
    private static boolean sFavoritesListDirty = false;
    /**
     * Same role as sFavoritesListDirty, but for the current shopping list cache.
     */
    private static boolean sItemListDirty = false;
    /**
     * Filled once by the static block below and shared by getType, query, insert, delete and
     * update.
     */
    public static UriMatcher sUriMatcher;

    /*
     * Helper method to generate Id's for locally inserted rows
     */
    protected static String getUUID() {
        // Simple 32 chars without dashes
        return UUID.randomUUID().toString().replace("-", "");
    }

    /*
     * Helper method so others can use the db.
     */
    public final static synchronized SQLiteDatabase getDBInstance() {
        // Returns null until onCreate has run, so callers must handle a null database this early
        // in startup.
        return (sInstance == null) ? null : sInstance.mDBHelper.getWritableDatabase();
    }

    /*
     * Helper method to execute a SQL script
     */
    public static void executeSQLScript(int scriptResouce, Context context) {
        // Runs the script on the provider's shared database, so the provider must already be
        // created.
        SQLiteDatabase db = getDBInstance();
        UserDatabaseHelper.executeSQLFile(db, scriptResouce, context);
    }

    static {
        // Codes come in families: a base code for a set of rows, base+1 for one row by id, and a
        // few higher variants for paths with extra segments.
        String authority = "com.obletix.GroceryIQ.provider.userdata";
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(authority, "listitemsearch", 100);
        sUriMatcher.addURI(authority, "selectedlistitemsearch", 200);
        sUriMatcher.addURI(authority, "unselectedlistitemsearch", 300);
        sUriMatcher.addURI(authority, "favoriteslistitemsearch", 400);      // favorite is true
        sUriMatcher.addURI(authority, "historylistitemsearch", 500);        // cleared is true
        // The "#" wildcard matches one numeric segment, so these single-row paths carry the row id
        // at path segment index 1.
        sUriMatcher.addURI(authority, "listitemsearch/#", 101);                 // for single listitems
        sUriMatcher.addURI(authority, "selectedlistitemsearch/#", 201);         // for single listitems
        sUriMatcher.addURI(authority, "unselectedlistitemsearch/#", 301);       // for single listitems
        sUriMatcher.addURI(authority, "favoriteslistitemsearch/#", 401);        // for single listitems
        sUriMatcher.addURI(authority, "historylistitemsearch/#", 501);          // for single listitems
        sUriMatcher.addURI(authority, "itemslist", 1500);
        sUriMatcher.addURI(authority, "itemslist/#", 1501);                    // for single listitems
        sUriMatcher.addURI(authority, "itemslist/dedup", 1502);
        sUriMatcher.addURI(authority, "storelist", 600);
        sUriMatcher.addURI(authority, "storelist/#", 601);                     // for single stores
        sUriMatcher.addURI(authority, "visibilestorelist", 1600);
        sUriMatcher.addURI(authority, "visibilestorelist/#", 1601);            // for single visible stores
        sUriMatcher.addURI(authority, "allstorelist", 2000);
        sUriMatcher.addURI(authority, "allstorelist/#", 2001);                 // for single stores of all stores
        sUriMatcher.addURI(authority, "aislelist", 700);
        sUriMatcher.addURI(authority, "aislelist/#", 701);                     // for single aisles
        sUriMatcher.addURI(authority, "aislenames", 1400);
        sUriMatcher.addURI(authority, "aislenames/#", 1401);                    // for single aisle names
        sUriMatcher.addURI(authority, "aisledetail", 1200);
        sUriMatcher.addURI(authority, "aisledetail/#", 1201);                    // for single aisle details
        sUriMatcher.addURI(authority, "aislelistbystore/#", 800);             // aisles with parameter of storeid
        sUriMatcher.addURI(authority, "aislelistbystore/#/#", 801);            // for single aisle of a store
        sUriMatcher.addURI(authority, "listitempackage", 900);
        sUriMatcher.addURI(authority, "listitempackage/#", 901);          // for single packages
        sUriMatcher.addURI(authority, "listitempackagesbyitem/#", 1000);             // packages with parameter of item id
        sUriMatcher.addURI(authority, "listitempackagesbyitem/#/#", 1001);            // for single package of an item
        sUriMatcher.addURI(authority, "user", 1100);
        sUriMatcher.addURI(authority, "user/#", 1101);                 // for user emails
        // Paths with two numeric segments carry a package source then a source row id; insert
        // reads them as the last two segments.
        sUriMatcher.addURI(authority, "listitemsearch/#/#", 102);   // insert with package source and source row id
        sUriMatcher.addURI(authority, "favoriteslistitemsearch/#/#", 402);   // favorites insert with package source and source row id
        sUriMatcher.addURI(authority, "listoffers", 1800);
        sUriMatcher.addURI(authority, "listoffers/#", 1801);
        sUriMatcher.addURI(authority, "listoffers/listitem/#", 1802);   // offers for a single list item
        // The "dedup" paths make insert or update assign a fresh dedupid taken from the listitems
        // autoincrement sequence.
        sUriMatcher.addURI(authority, "favoriteslistitemsearch/dedup/#/#", 403); // support deduplication of list items in the favorite tab
        sUriMatcher.addURI(authority, "historylistitemsearch/dedup/#", 502); // support deduplication of list item records
        sUriMatcher.addURI(authority, "enhancedsearch", 1900);  // for enhanced search
        sUriMatcher.addURI(authority, "enhancedsearch/#", 1901);
        sUriMatcher.addURI(authority, "offersforlistitems", 2100);
        sUriMatcher.addURI(authority, "offersforlistitems/#", 2101);
    }

    /**
     * Name, schema version and raw SQL resource ids for the user database; VERSION is the target
     * version of the last upgrade script listed, 1105.
     */
    public static final class Database {
        public static final String NAME = "userdata.db";
        public static final int VERSION = 1105;

        public static final int INITIAL_SQL_RESOURCE = R.raw.userdata_create;
        public static final int UPGRADE_6_1101_SQL_RESOURCE = R.raw.userdata_upgrade_6_1101;
        public static final int UPGRADE_1101_1102_SQL_RESOURCE = R.raw.userdata_upgrade_1101_1102;
        public static final int UPGRADE_1102_1103_SQL_RESOURCE = R.raw.userdata_upgrade_1102_1103;
        public static final int UPGRADE_1103_1104_SQL_RESOURCE = R.raw.userdata_upgrade_1103_1104;
        public static final int UPGRADE_1104_1105_SQL_RESOURCE = R.raw.userdata_upgrade_1104_1105;
    }

    /**
     * Created in onCreate; every provider method opens its writable database through it.
     */
    private UserDatabaseHelper mDBHelper;

    @Override
    public synchronized boolean onCreate() {
        // Trigger DB create
        mDBHelper = new UserDatabaseHelper(getContext());
        // Published only after the helper exists, so getDBInstance never sees an instance without
        // a helper.
        sInstance = this;
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Maps each matched code to one of the MIME type constants; codes with no case here, such
        // as 1802, 1900 and 2100, and unmatched URIs fall to the default and throw.
        String contentType = null;
        switch (sUriMatcher.match(uri)) {
            case 500:
            case 400:
            case 300:
            case 200:
            case 100:
            case 403:
            case 1500:
                contentType = USERDATA_ITEM_LIST_CONTENT_TYPE;
                break;
            case 501:
            case 401:
            case 301:
            case 201:
            case 101:
            case 502:
            case 1501:
            case 1502:
                contentType = USERDATA_ITEM_CONTENT_TYPE;
                break;
            case 901:
            case 402:
            case 102:
            case 1001:
                contentType = USERDATA_PACKAGES_LIST_CONTENT_TYPE;
                break;
            case 900:
            case 1000:
                contentType = USERDATA_PACKAGES_CONTENT_TYPE;
                break;
            case 600:
            case 1600:
            case 2000:
                contentType = USERDATA_STORES_LIST_CONTENT_TYPE;
                break;
            case 601:
            case 1601:
            case 2001:
                contentType = USERDATA_STORES_CONTENT_TYPE;
                break;
            case 800:
            case 700:
                contentType = USERDATA_AISLES_LIST_CONTENT_TYPE;
                break;
            case 801:
            case 701:
                contentType = USERDATA_AISLES_CONTENT_TYPE;
                break;
            case 1200:
                contentType = USERDATA_AISLE_DETAIL_LIST_CONTENT_TYPE;
                break;
            case 1201:
                contentType = USERDATA_AISLE_DETAIL_CONTENT_TYPE;
                break;
            case 1400:
                contentType = USERDATA_AISLE_NAMES_LIST_CONTENT_TYPE;
                break;
            case 1401:
                contentType = USERDATA_AISLE_NAMES_CONTENT_TYPE;
                break;
            case 1100:
                contentType = USERDATA_EMAIL_LIST_CONTENT_TYPE;
                break;
            case 1101:
                contentType = USERDATA_EMAIL_CONTENT_TYPE;
                break;
            case 1800:
                contentType = USERDATA_SELECTED_OFFERS_LIST_CONTENT_TYPE;
                break;
            case 1801:
                contentType = USERDATA_SELECTED_OFFERS_CONTENT_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }// end of switch

        return contentType;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Each case sets the table or join, applies a projection map, adds a fixed selection and
        // appends a default sort; the caller's selection and arguments are then applied by
        // qb.query.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String limit = null;

        List<String> pathSegment = uri.getPathSegments();
        int pathSz = pathSegment.size();
        if (pathSz < 2) {
            String singlePath = pathSegment.get(pathSz - 1);
        } else { // pathsegment.size() >=2
            String rootPath = pathSegment.get(pathSz - 2);
            String parentPath = pathSegment.get(pathSz - 1);
        }

        int URICode = sUriMatcher.match(uri);
        // For each pair, the single-row code shares the set case and only adds an id term at the
        // end, so any new constraint must go before that step.
        switch (URICode) {
            case 101:
            case 100:
                qb.setTables(UserDataOperations.OpCurrentListItemSearch.ANY_STORE_TABLES);
                UserDataOperations.OpCurrentListItemSearch.applyProjectionMap(projection);

                // Constrain all results based on our defined selection fields
                qb.appendWhere(UserDataOperations.OpCurrentListItemSearch.SELECTION);

                // The caller's order comes first and the default order is appended as a
                // tie-breaker; for example a sortOrder of "name" becomes "name, " followed by
                // DEFAULT_ORDER.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = UserDataOperations.OpCurrentListItemSearch.DEFAULT_ORDER;
                } else {
                    sortOrder = sortOrder + ", " + UserDataOperations.OpCurrentListItemSearch.DEFAULT_ORDER;
                }
                // 101 is for single item, must be the last item to be processed in this "case"!
                if (URICode == 101) {
                    // URI pattern is operation/listitemsearch/item_id, extract the id # from uri
                    qb.appendWhere(" AND " + UserDataOperations.OpCurrentListItemSearch.getIdColumnName() + " = "
                            + uri.getPathSegments().get(1));
                } else {
                    // Handling for the ANY_STORE special case
                    if (!TextUtils.isEmpty(selection)
                            && selection.contains(UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID)
                            && selectionArgs.length > 0) {
                        // When the caller filters by store, the store id column in TABLES is
                        // replaced by the quoted first argument, so a selectionArgs[0] of "5"
                        // becomes the literal '5' inside the join; otherwise the any-store join
                        // stays.
                        qb.setTables(
                                UserDataOperations.OpCurrentListItemSearch.TABLES.replace(
                                        UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID,
                                        DatabaseUtils.sqlEscapeString(String.valueOf(selectionArgs[0]))));
                    }
                }
                break;

            case 201:
            case 200:
                qb.setTables(UserDataOperations.OpUnselectedListItemSearch.ANY_STORE_TABLES);
                UserDataOperations.OpUnselectedListItemSearch.applyProjectionMap(projection);

                // Constrain all results based on our defined selection fields
                qb.appendWhere(UserDataOperations.OpUnselectedListItemSearch.SELECTION);

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = UserDataOperations.OpUnselectedListItemSearch.DEFAULT_ORDER;
                } else {
                    sortOrder = sortOrder + ", " + UserDataOperations.OpUnselectedListItemSearch.DEFAULT_ORDER;
                }
                // 201 is for single item, must be the last item to be processed in this "case"!
                if (URICode == 201) {
                    qb.appendWhere(" AND " + UserDataOperations.OpUnselectedListItemSearch.getIdColumnName() + " = "
                            + uri.getPathSegments().get(1));
                }
                break;

            case 301:
            case 300:
                qb.setTables(UserDataOperations.OpSelectedListItemSearch.ANY_STORE_TABLES);
                UserDataOperations.OpSelectedListItemSearch.applyProjectionMap(projection);

                // Constrain all results based on our defined selection fields
                qb.appendWhere(UserDataOperations.OpSelectedListItemSearch.SELECTION);

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = UserDataOperations.OpSelectedListItemSearch.DEFAULT_ORDER;
                } else {
                    sortOrder = sortOrder + ", " + UserDataOperations.OpSelectedListItemSearch.DEFAULT_ORDER;
                }
                // 301 is for single item, must be the last item to be processed in this "case"!
                if (URICode == 301) {
                    qb.appendWhere(" AND " + UserDataOperations.OpSelectedListItemSearch.getIdColumnName() + " = "
                            + uri.getPathSegments().get(1));
                }
                break;

            case 401:
            case 400:
                qb.setTables(UserDataOperations.OpFavoritesListItemSearch.ANY_STORE_TABLES);
                UserDataOperations.OpFavoritesListItemSearch.applyProjectionMap(projection);

                // Constrain all results based on our defined selection fields
                qb.appendWhere(UserDataOperations.OpFavoritesListItemSearch.SELECTION);

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = UserDataOperations.OpFavoritesListItemSearch.DEFAULT_ORDER;
                } else {
                    sortOrder = sortOrder + ", " + UserDataOperations.OpFavoritesListItemSearch.DEFAULT_ORDER;
                }
                // 401 is for single item, must be the last item to be processed in this "case"!
                if (URICode == 401) {
                    qb.appendWhere(" AND " + UserDataOperations.OpFavoritesListItemSearch.getIdColumnName() + " = "
                            + uri.getPathSegments().get(1));
                }
                break;

            case 501:
            case 500:
                qb.setTables(UserDataOperations.OpHistoryListItemSearch.ANY_STORE_TABLES);
                UserDataOperations.OpHistoryListItemSearch.applyProjectionMap(projection);

                // Constrain all results based on our defined selection fields
                qb.appendWhere(UserDataOperations.OpHistoryListItemSearch.SELECTION);

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = UserDataOperations.OpHistoryListItemSearch.DEFAULT_ORDER;
                } else {
                    sortOrder = sortOrder + ", " + UserDataOperations.OpHistoryListItemSearch.DEFAULT_ORDER;
                }
                // 501 is for single item, must be the last item to be processed in this "case"!
                if (URICode == 501) {
                    qb.appendWhere(" AND " + UserDataOperations.OpHistoryListItemSearch.getIdColumnName() + " = "
                            + uri.getPathSegments().get(1));
                }

                // History is the only list search here that takes a row limit from the URI, as the
                // "limit" query parameter; without it limit stays null and all rows return.
                limit = uri.getQueryParameter("limit");
                break;

            case 601:
            case 600:
                qb.setTables("stores");
                UserDataOperations.OpStoresList.applyProjectionMap(projection);

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = UserDataOperations.OpStoresList.DEFAULT_ORDER;
                } else {
                    sortOrder = sortOrder + ", " + UserDataOperations.OpStoresList.DEFAULT_ORDER;
                }
                // 601 is for single item, must be the last item to be processed in this "case"!
                if (URICode == 601) {
                    // URI pattern is operation/storelist/#, extract the id # from uri
                    // The "Any Store" store item has a row id of zero
                    if (uri.getPathSegments().get(1).equals("0")) {
                        // Row id 0 is held by the "Any Store" entry, so it cannot be fetched
                        // through the single-store path.
                        throw new IllegalArgumentException("Query aborted, cannot specify row id 0 in this query." + uri);
                    }
                    // This is the first where term for 601, so it has no leading AND; the list
                    // SELECTION is only applied to the set form.
                    qb.appendWhere(UserDataOperations.OpStoresList.getIdColumnName() + " = " + uri.getPathSegments().get(1));
                } else {
                    // Constrain all results based on our defined selection fields
                    qb.appendWhere(UserDataOperations.OpStoresList.SELECTION);
                }
                break;

            case 701:
            case 700:
                qb.setTables(UserDataOperations.OpAislesList.TABLES);
                UserDataOperations.OpAislesList.applyProjectionMap(projection);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = UserDataOperations.OpAislesList.DEFAULT_ORDER;
                } else {
                    sortOrder = sortOrder + ", " + UserDataOperations.OpAislesList.DEFAULT_ORDER;
                }
                if (URICode == 701) {
                    qb.appendWhere(UserDataOperations.OpAislesList.getIdColumnName() + " = " + uri.getPathSegments().get(1));
                }
                break;
            case 801:
            case 800:
                qb.setTables(UserDataOperations.OpAislesListByStore.TABLES);
                UserDataOperations.OpAislesListByStore.applyProjectionMap(projection);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = UserDataOperations.OpAislesListByStore.DEFAULT_ORDER;
                } else {
                    sortOrder = sortOrder + ", " + UserDataOperations.OpAislesListByStore.DEFAULT_ORDER;
                }

                // URI pattern is operation/aislelistbystore/store id, extract the id # from uri
                qb.appendWhere(UserDataTableDefs.AisleDetailTableDef.QUALIFIED_STOREID + " = " + uri.getPathSegments().get(1));

                // 801 is for a single aisle of the store, must be the last item to be processed in this "case"!
                if (URICode == 801) {
                    // For aislelistbystore/4/9 the store id is segment 1 ("4") and the aisle id is
                    // segment 2 ("9"), giving both terms joined by AND.
                    qb.appendWhere(" AND " + UserDataOperations.OpAislesListByStore.getIdColumnName() + " = " + uri.getPathSegments().get(2));
                }
                break;

            case 901:
            case 900:
                qb.setTables("listitempackage");
                UserDataOperations.OpListItemPackages.applyProjectionMap(projection);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "container";
                } else {
                    sortOrder = sortOrder + ", container";
                }

                // 901 is for single item, must be the last item to be processed in this "case"!
                if (URICode == 901) {
                    // URI pattern is operation/listitempackage/pkg id, extract the id # from uri
                    qb.appendWhere(UserDataOperations.OpListItemPackages.getIdColumnName() + " = " + uri.getPathSegments().get(1));
                }
                break;

            case 1001:
            case 1000:
                qb.setTables("listitempackage");
                UserDataOperations.OpListItemPackagesByItem.applyProjectionMap(projection);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = UserDataOperations.OpListItemPackagesByItem.DEFAULT_ORDER;
                } else {
                    sortOrder = sortOrder + ", " + UserDataOperations.OpListItemPackagesByItem.DEFAULT_ORDER;
                }

                // The item id at segment 1 always limits the packages; 1001 adds the package id
                // from segment 2.
                qb.appendWhere(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ITEMID + " = " + uri.getPathSegments().get(1));
                // 1001 is for single item, must be the last item to be processed in this "case"!
                if (URICode == 1001) {
                    qb.appendWhere(" AND " + UserDataOperations.OpListItemPackagesByItem.getIdColumnName() + " = " + uri.getPathSegments().get(2));
                }
                break;

            case 1101:
            case 1100:
                qb.setTables("users");
                UserDataOperations.OpUserEmail.applyProjectionMap(projection);

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = UserDataOperations.OpUserEmail.DEFAULT_ORDER;
                } else {
                    sortOrder = sortOrder + ", " + UserDataOperations.OpUserEmail.DEFAULT_ORDER;
                }
                // 1101 is for single email record
                if (URICode == 1101) {
                    // URI pattern is operation/user/user id, extract the id # from uri
                    qb.appendWhere(UserDataOperations.OpUserEmail.getIdColumnName() + " = " + uri.getPathSegments().get(1));
                }
                break;

            case 1201:
            case 1200:
                qb.setTables("aisledetail");
                UserDataOperations.OpAisleDetail.applyProjectionMap(projection);

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = UserDataOperations.OpAisleDetail.DEFAULT_ORDER;
                } else {
                    sortOrder = sortOrder + ", " + UserDataOperations.OpAisleDetail.DEFAULT_ORDER;
                }
                // 1201 is for single aisle detail record
                if (URICode == 1201) {
                    // URI pattern is operation/aisledetail/aisledetail id, extract the id # from uri
                    qb.appendWhere(UserDataOperations.OpAisleDetail.getIdColumnName() + " = " + uri.getPathSegments().get(1));
                }
                break;

            case 1401:
            case 1400:
                qb.setTables("aislenames");
                UserDataOperations.OpAisleNames.applyProjectionMap(projection);

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = UserDataOperations.OpAisleNames.DEFAULT_ORDER;
                } else {
                    sortOrder = sortOrder + ", " + UserDataOperations.OpAisleNames.DEFAULT_ORDER;
                }
                // 1401 is for single aisle name record
                if (URICode == 1401) {
                    // URI pattern is operation/aislenames/aislename id, extract the id # from uri
                    qb.appendWhere(UserDataOperations.OpAisleNames.getIdColumnName() + " = " + uri.getPathSegments().get(1));
                }
                break;

            case 1501:
            case 1500:
                qb.setTables("listitems");
                UserDataOperations.OpItemsList.applyProjectionMap(projection);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = UserDataOperations.OpItemsList.DEFAULT_ORDER;
                } else {
                    sortOrder = sortOrder + ", " + UserDataOperations.OpItemsList.DEFAULT_ORDER;
                }

                // 1501 is for single item, must be the last item to be processed in this "case"!
                if (URICode == 1501) {
                    // URI pattern is operation/itemslist/itemslist id, extract the id # from uri
                    qb.appendWhere(UserDataOperations.OpItemsList.getIdColumnName() + " = " + uri.getPathSegments().get(1));
                }
                break;

            case 1601:
            case 1600:
                qb.setTables("stores");
                UserDataOperations.OpVisibleStoresList.applyProjectionMap(projection);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = UserDataOperations.OpVisibleStoresList.DEFAULT_ORDER;
                } else {
                    sortOrder = sortOrder + ", " + UserDataOperations.OpVisibleStoresList.DEFAULT_ORDER;
                }
                // 1601 is for single item, must be the last item to be processed in this "case"!
                if (URICode == 1601) {
                    // URI pattern is operation/visibilestorelist/#, extract the id # from uri
                    qb.appendWhere(UserDataOperations.OpVisibleStoresList.getIdColumnName() + " = " + uri.getPathSegments().get(1));
                } else {
                    // Constrain all results based on our defined selection fields
                    qb.appendWhere(UserDataOperations.OpVisibleStoresList.SELECTION);
                }
                break;

            case 1801:
            case 1800:
                qb.setTables("listoffers");
                UserDataOperations.OpListOffers.applyProjectionMap(projection);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = UserDataOperations.OpListOffers.DEFAULT_ORDER;
                } else {
                    sortOrder = sortOrder + ", "
                            + UserDataOperations.OpListOffers.DEFAULT_ORDER;
                }
                // 1801 is for single item, must be the last item to be
                // processed in this "case"!
                if (URICode == 1801) {
                    qb.appendWhere(
                            UserDataOperations.OpListOffers.getIdColumnName()
                                    + " = " + uri.getPathSegments().get(1));
                }
                break;

            case 1802:
                qb.setTables(UserDataOperations.OpListOffers.LIST_ITEM_TABLES);
                UserDataOperations.OpListOffers.applyProjectionMap(projection);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = UserDataOperations.OpListOffers.DEFAULT_ORDER;
                } else {
                    sortOrder = sortOrder + ", "
                            + UserDataOperations.OpListOffers.DEFAULT_ORDER;
                }
                // 1802 is for getting offers for a single listitem, must be the
                // last item to be processed in this "case"!
                if (URICode == 1802) {
                    // For listoffers/listitem/7 the segments are listoffers, listitem and 7, so
                    // the list item id is at index 2 and the join is limited to that list item
                    // row.
                    int listItemId = Integer.parseInt(uri.getPathSegments().get(2));
                    qb.appendWhere(UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID + " = " + listItemId);
                }
                break;

            // UserDataOperations.OpEnhancedSearch
            case 1901:
            case 1900:
                qb.setTables(UserDataOperations.OpEnhancedSearch.TABLES);
                UserDataOperations.OpEnhancedSearch.applyProjectionMap(projection);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = UserDataOperations.OpEnhancedSearch.DEFAULT_ORDER;
                } else {
                    sortOrder = sortOrder + ", "
                            + UserDataOperations.OpEnhancedSearch.DEFAULT_ORDER;
                }
                // Enhanced search results are capped at 50 rows whatever the caller asks for.
                limit = "50";
                break;

            case 2001:
            case 2000:
                qb.setTables("stores");
                UserDataOperations.OpAllStoresList.applyProjectionMap(projection);

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = UserDataOperations.OpAllStoresList.DEFAULT_ORDER;
                } else {
                    sortOrder = sortOrder + ", " + UserDataOperations.OpAllStoresList.DEFAULT_ORDER;
                }
                // 2001 is for single item, must be the last item to be processed in this "case"!
                if (URICode == 2001) {
                    // URI pattern is operation/allstorelist/#, extract the id # from uri
                    // The "Any Store" store item has a row id of zero
                    if (uri.getPathSegments().get(1).equals("0")) {
                        throw new IllegalArgumentException("Query aborted, cannot specify row id 0 in this query." + uri);
                    }
                    qb.appendWhere(UserDataOperations.OpAllStoresList.getIdColumnName() + " = " + uri.getPathSegments().get(1));
                } else {
                    // Constrain all results based on our defined selection fields
                    qb.appendWhere(UserDataOperations.OpAllStoresList.SELECTION);
                }
                break;

            // Offers for list items
            case 2101:
            case 2100:
                // No projection map or default order is set here, so the caller's projection and
                // sort go straight to the table, capped at 50 rows.
                qb.setTables("offersforlistitems");
                limit = "50";
                break;
            default:
                throw new IllegalArgumentException("Query aborted, Unknown URI " + uri);
        }// end of switch

        // Reads also go through the writable database handle that every other method uses.
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        // groupBy and having are always null; limit is null unless a case above set it.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);
        // Registers the URI so later notifyChange calls from insert, delete and update refresh any
        // loader on this cursor.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // The raw cursor is returned inside this package's CursorWrapper class.
        return new CursorWrapper(c);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int URICode = sUriMatcher.match(uri);
        // The values actually written come from updateContentValues, so columns added below go
        // into this copy.
        ContentValues values = UserDataOperations.Operation.updateContentValues(initialValues);
        long rowId;
        String tableName = "";
        String columnHack = "";
        String srcRowId = "";
        String src = "";
        // Only the dedup paths set this; the insert then stores the next listitems sequence value
        // in dedupid.
        boolean needsDedup = false;
        String dedupTableName = "";
        String dedupColumnName = "";

        switch (URICode) {

            // Items / packages
            case 403:
                // Falls through to the 102/402 case to read the source segments, then on to the
                // item case that fills in the flags.
                needsDedup = true;
                dedupTableName = "listitems";
                dedupColumnName = "dedupid";
            case 102:
            case 402: {
                // For favoriteslistitemsearch/dedup/3/77 there are four segments, so src is "3"
                // and srcRowId is "77"; listitemsearch/3/77 gives the same values from three
                // segments.
                int numSegments = uri.getPathSegments().size();
                if (numSegments < 3) {
                    throw new IllegalArgumentException(
                            "Insertion for uri " + uri +
                                    " requires a valid source and source id");
                }
                src = uri.getPathSegments().get(numSegments - 2);
                srcRowId = uri.getPathSegments().get(numSegments - 1);
            }
            // Items
            case 100:
            case 200:
            case 300:
            case 400:
            case 500: {
                tableName = "listitems";
                columnHack = "brand"; // null column hack
                // The code decides the state flags: 500 marks cleared, 300 marks checked, and 400,
                // 402 and 403 mark favorite, while deleted is always reset to 0.
                boolean isHistory = URICode == 500;
                boolean isChecked = URICode == 300;
                boolean isFavorite = URICode == 400 || URICode == 402 || URICode == 403;
                values.put("deleted", 0);
                values.put("cleared", isHistory ? 1 : 0);
                values.put("favorite", isFavorite ? 1 : 0);
                values.put("checked", isChecked ? 1 : 0);
                // modtime and uuid are filled in only when absent, so a caller such as a sync can
                // keep its own values.
                if (values.get("modtime") == null) {
                    values.put("modtime", System.currentTimeMillis());
                }
                if (values.get("uuid") == null) {
                    values.put("uuid", getUUID());
                }
                break;
            }
            // Items packages
            case 900: {
                tableName = "listitempackage";
                columnHack = "container"; // null column hack
                if (values.get("uuid") == null) {
                    values.put("uuid", getUUID());
                }
                break;
            }

            // Aisle names
            case 1400: {
                tableName = "aislenames";
                columnHack = "id"; // null column hack
                if (values.get("uuid") == null) {
                    values.put("uuid", getUUID());
                }
                break;
            }

            // Aisle detail
            case 1200: {
                tableName = "aisledetail";
                columnHack = "id"; // null column hack
                if (values.get("modtime") == null) {
                    values.put("modtime", System.currentTimeMillis());
                }
                break;
            }

            // Store
            case 2000:
            case 600: {
                tableName = "stores";
                columnHack = "name"; // null column hack

                if (values.get("modtime") == null)
                    values.put("modtime", System.currentTimeMillis());
                if (values.get("uuid") == null)
                    values.put("uuid", getUUID());
                // A new store goes after the current highest sequence, so with stores at 1, 2 and
                // 3 it gets 4.
                if (values.get("sequence") == null)
                    values.put("sequence", getNextStoreSequence(getDBInstance()));

                break;
            }
            // User mapping
            case 1100: {
                tableName = "users";
                columnHack = "id"; // null column hack
                break;
            }
            // Falls through into 1500 after turning on dedup, so both codes write the listitems
            // table.
            case 1502:
                needsDedup = true;
                dedupTableName = "listitems";
                dedupColumnName = "dedupid";
            case 1500: {
                tableName = "listitems";
                columnHack = "id"; // null column hack
                break;
            }
            // Offers for list items
            case 1800: {
                tableName = "listoffers";
                columnHack = "id"; // null column hack
                break;
            }
            // Enhanced Search
            case 1900: {
                tableName = "enhancedsearch";
                columnHack = "brand"; // null column hack
                break;
            }
            case 2100: {
            	tableName = "offersforlistitems";
            	columnHack = "listitemid";
            	break;
            }
            default: {
                throw new IllegalArgumentException("Insert aborted, Unknown URI " + uri);
            }
        }

        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        // Reads the listitems row in SQLITE_SEQUENCE and uses its seq plus one, so if seq is 41
        // the new row gets dedupid 42.
        if (needsDedup) {
            Cursor c = db.query("SQLITE_SEQUENCE",
                    new String[] { "seq" }, "name = ?", new String[] { dedupTableName },
                    null, null, null);
            c.moveToFirst();
            values.put(dedupColumnName, c.getInt(0) + 1);
            c.close();
        }

        // Stays -1 if the insert throws, so a failed insert is reported the same way as insert
        // returning -1.
        rowId = -1;

        try {
            // The column hack names a column the insert may set to NULL when values is empty.
            rowId = db.insert(tableName, columnHack, values);
        } catch (SQLiteException e) {
            Log.e(UserDataProvider.TAG, "SQLiteException, perhaps database is locked.", e);
        }

        // If we were successful at inserting, exit early
        if (rowId > 0) {
            // Follow-up writes run only after the row exists, because they need its new id.
            switch (URICode) {
                case 102:
                case 402:
                case 403:
                    // An item created from a source copies its packages from that source row, then
                    // gets an enhancedsearch row built from its display title and subtitle.
                    mDBHelper.initializePackagesForItem(db, rowId, Integer.parseInt(src), Long.parseLong(srcRowId));
                    UserDataProvider.insertIntoEnhancedSearch(db,
                            Long.toString(rowId),
                            (String)values.get("displaytitle"),
                            (String)values.get("displaysubtitle"));
                    break;

                case 600:
                case 2000: {
                    // A new store gets its aisle rows set up from its new row id.
                    mDBHelper.initializeAislesForStore(db, rowId);
                    break;
                }
            }
            // Need to signal a change to item cache.
            ItemCache itemCache = ItemCache.getInstance(getContext());
            // Only inserts into the current list or favorites touch the cache; when cache updates
            // are disabled the matching dirty flag defers the rebuild to enableItemCacheUpdate.
            switch (URICode) {
                 case 102:
                 case 100:
                    if (UserDataProvider.updateItemCacheEnabled()) {
                        itemCache.initializeList(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
                    } else {
                        UserDataProvider.sItemListDirty = true;
                    }
                    break;
                 case 403:
                 case 402:
                 case 400:
                      if (UserDataProvider.updateItemCacheEnabled()) {
                          itemCache.initializeList(UserDataOperations.OpFavoritesListItemSearch.CONTENT_URI);
                      } else {
                           UserDataProvider.sFavoritesListDirty = true;
                      }
                      break;
            }

            // Build a new URI based on an item added (1 row)
            Uri NewItemListUri = ContentUris.withAppendedId(uri, rowId);

            // Notify the content resolver of the insert
            getContext().getContentResolver().notifyChange(uri, null);
            // Observers and widgets are told only on a successful insert; a -1 result returns
            // without either.
            sendIntentToRefreshWidget(); // item is added or deleted is also a list content change
            return NewItemListUri;
        }
        else if (rowId != -1) {
            // Insert failure other than the -1 failure value
            throw new SQLException("Failed to insert row into " + uri);
        }
        // Reached only when rowId is -1, so the returned URI ends in -1, for example
        // listitemsearch/-1.
        return ContentUris.withAppendedId(uri, rowId);
    }
    /**
     * Returns one more than the highest store sequence, using a MAX query that yields a single
     * row.
     */
    public static long getNextStoreSequence(SQLiteDatabase db)
    {
        String maxSequenceSelect = String.format("MAX(%s)", "sequence");
        String[] projection = { maxSequenceSelect };
        Cursor  cursor = db.query("stores",
                projection, null, null, null, null, null);
        cursor.moveToFirst();
        long sequence = cursor.getLong(0) + 1L;
        cursor.close();
        return sequence;
    }

    /**
     * Adds a brand and description row to enhancedsearch, then stores its id in the list item's
     * searchid so updateEnhancedSearch and deleteEnhancedSearch can find it later.
     */
    public static void insertIntoEnhancedSearch(SQLiteDatabase db, String listItemId, String brand, String description) {

        // Start by saving the record to perform such a search
        ContentValues values = new ContentValues();
        values.put("brand", brand);
        values.put("description", description);
        // Returns the new row id or -1 when the insert fails.
        long searchId = db.insert("enhancedsearch", "brand", values);

        Log.d(UserDataProvider.TAG, "inserted: " +
                "listItemId " + listItemId + " " +
                "brand " + brand + " " +
                "description " + description + " " +
                "into enhanced search at row " + searchId);

        // On failure the list item keeps its old searchid and only a warning is logged.
        if (searchId == -1) {
            Log.w(UserDataProvider.TAG, "Failed to insert list item data into search table, listitemid = " + listItemId);
        } else {
            /* Workaround for Android <= 2.3 fts3 insert issue: use the max docid as the search id */
            if (isEnhancedSearchDocIDHackRequired()) {
                // On API level 10 and below the id comes from the largest docid in the table; a
                // result of -1, meaning no row came back, leaves the insert's id in place.
                long maxDocID = UserDataProvider.getMaxEnhancedSearchDocID(db);
                if (maxDocID > -1) {
                    searchId = maxDocID;
                    Log.w(UserDataProvider.TAG, "enhanced search docid workaround required: Android<=2.3 sqlite fts3 insert issue, enhanced search searchId fixed to " + searchId);
                }
            }
            /* Update the list item data with the insert searchId, so it can be deleted or updated if the list item changes */
            values.clear();
            // values is cleared and reused, so only searchid is written to the list item.
            values.put("searchid", searchId);
            String [] whereArgs = new String [] { listItemId };
            if (db.update("listitems",
                    values, "id =? ", whereArgs) != 1) {
                Log.w(UserDataProvider.TAG, "Failed to update list item's search id, list item = " + listItemId + ", search id = " + searchId);
            }
        }
    }
    /**
     * True on API level 10 and lower, where insertIntoEnhancedSearch takes the largest docid
     * instead of the insert result.
     */
    public static boolean isEnhancedSearchDocIDHackRequired() {
        return (Build.VERSION.SDK_INT <= 10);
    }
    /**
     * Largest docid in enhancedsearch, or -1 when the query returns no row.
     */
    public static long getMaxEnhancedSearchDocID(SQLiteDatabase db) {
        long maxDocID = UserDataProvider.getTableColumnMax(db,
                "enhancedsearch",
                "docid");
        return maxDocID;
    }
    /**
     * Returns MAX of the column, or -1 when the cursor has no first row; the cursor is closed in
     * finally after the query call.
     */
    private static long getTableColumnMax(SQLiteDatabase db, String table, String column)
    {
        long max = -1;
        String maxColumnSelect = String.format("MAX(%s)", column);
        String[] projection = { maxColumnSelect };
        Cursor  cursor = null;
        try {
            cursor = db.query(table, projection, null, null, null, null, null);
            // An aggregate query returns one row even on an empty table, in which case MAX is
            // NULL.
            if (cursor.moveToFirst()) {
                max = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return max;
    }

    /**
     * Only non-empty brand and description values are written, so an empty value keeps what the
     * search row already holds.
     */
    public static void updateEnhancedSearch(SQLiteDatabase db, String listItemId, String brand, String description) {
        ContentValues values = new ContentValues();

        // Brand and description are only updated when present
        if (!TextUtils.isEmpty(brand)) {
            values.put("brand", brand);
        }
        if (!TextUtils.isEmpty(description)) {
            values.put("description", description);
        }
        // With nothing to change, no lookup or update is done.
        if (values.size() > 0) {
            // The list item's searchid is the docid of its enhancedsearch row; the update must
            // touch exactly one row or a warning is logged.
            String searchid = UserDataProvider.getSearchIdForListId(db, listItemId);
            String [] selectionArgs = new String [] { searchid };
            int rowsUpdated = db.update("enhancedsearch",
                    values,
                    "docid = ?",
                    selectionArgs);
            if (rowsUpdated != 1) {
                Log.w(UserDataProvider.TAG, "Failed to update search record with updated list item info, list id = " + listItemId + ", searchid = " + searchid);
            }
        }
    }
    /**
     * Deletes the enhancedsearch row whose docid equals the list item's searchid, and logs when
     * the count is not exactly 1.
     */
    public static void deleteEnhancedSearch(SQLiteDatabase db, String listItemId) {
        // Get the searchId for the list item
        String searchid = UserDataProvider.getSearchIdForListId(db, listItemId);
        String [] whereArgs = new String [] { searchid };
        int rowsDeleted = db.delete("enhancedsearch",
            "docid =? ",
            whereArgs);
        if (rowsDeleted != 1) {
            Log.w(UserDataProvider.TAG, "Failed to delete search record for list item marked deleted, listitem id = " + listItemId);
        }
    }
    /**
     * Returns the searchid column of the listitems row with this id as text, or null after a
     * warning when no such row exists.
     */
    protected static String getSearchIdForListId(SQLiteDatabase db, String listItemId) {
        String searchid = null;
        String [] columns = new String [] { "searchid" };
        String selection = "id =? ";
        String [] selectionArgs = new String [] { listItemId }; // list item row id
        Cursor cursor = db.query("listitems",
                columns,
                selection,
                selectionArgs,
                null, null, null);
        if (!cursor.moveToFirst()) {
            Log.w(UserDataProvider.TAG, "Failed to get search id for recently updated list item, id = " + listItemId);
            cursor.close();
        }
        else {
            searchid = cursor.getString(0);
            cursor.close();
        }
        return searchid;
    }

    /**
     * Sends system wide broadcast update to refresh the gadgets & widgets.
     */
    public void sendIntentToRefreshWidget() {
        // The intent carries only the action, with no extras, and goes to every receiver
        // registered for it.
        Intent i = new Intent();
        i.setAction(INTENT_ACTION_REFRESH_WIDGET);
        getContext().sendBroadcast(i);
    }

    // If a store is deleted, sequence numbers must be adjusted
    static void shiftStoreSequenceOnDelete(int deletedSequence, SQLiteDatabase db)
    {
        // -1 means the sequence was not found, as returned by getStoreSequence, so nothing is
        // shifted; otherwise each later store moves down one, so deleting sequence 3 of 5 turns 4
        // and 5 into 3 and 4.
        if (deletedSequence != -1)
        {
            String sql = String.format("UPDATE %s SET %s=%s-1 where %s > %d",
                    "stores",
                    "sequence",
                    "sequence",
                    "sequence",
                    deletedSequence);
            db.execSQL(sql);
        }
    }
    /**
     * Moves every list item of the given store to store id 0, resetting the category of those
     * whose category id lies above ItemProvider's maximum, and updates modtime on each.
     */
    public static void moveItemToAnyStore(String nStoreId, SQLiteDatabase db)
    {
        ContentValues itemStoreValue = new ContentValues();
        itemStoreValue.put("storeid", "0");
        itemStoreValue.put("modtime", System.currentTimeMillis());

        ContentValues itemStoreOtherValue = new ContentValues();
        itemStoreOtherValue.put("storeid", "0");
        // This second value set also resets categoryid to the default, for items whose category is
        // above the maximum.
        itemStoreOtherValue.put("categoryid", ItemProvider.getDefaultCategoryId());
        itemStoreOtherValue.put("modtime", System.currentTimeMillis());

        // The first query only collects the ids of items needing a category reset, so the second
        // loop can choose the value set for each row.
        Cursor itemstoMoveCategory = db.query("listitems",
                new String[] { UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID },
                "storeid = ? AND " +
                        UserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID + " > ?",
                new String[] { nStoreId, Long.toString(ItemProvider.getMaxCategoryId()) }, null, null, null);

        // Collect the ids of items whose category must also be reset
        final HashSet<String> otherItemList = new HashSet<String>();
        for (boolean hasMore = itemstoMoveCategory.moveToFirst(); hasMore; hasMore = itemstoMoveCategory.moveToNext())
        {
            otherItemList.add(itemstoMoveCategory.getString(0));
        }// for all records
        itemstoMoveCategory.close();

        // Items are updated one row at a time, so a constraint failure on one row does not stop
        // the others.
        Cursor itemsToChange = db.query("listitems",
                new String[] { UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID },
                "storeid = ?",
                new String[] { nStoreId }, null, null, null);

        String STD_WHERE_CLAUSE = UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID + " = ?";

        for (boolean hasMore = itemsToChange.moveToFirst(); hasMore; hasMore = itemsToChange.moveToNext())
        {
            ContentValues values;

            // Where do we move the item to ?
            final String nRow = itemsToChange.getString(0);
            final String[] STD_WHERE_ARGS = { nRow };
            // For example, if rows 12 and 15 belong to the store and only 15 has a category above
            // the maximum, row 12 gets the store reset and row 15 gets the store and category
            // reset.
            if (otherItemList.contains(nRow))
            {
                values = itemStoreOtherValue;
            }
            else
            {
                values = itemStoreValue;
            }

            try
            {
                // Moving to store 0 can collide with a row already there and raise a constraint
                // exception.
                db.update("listitems", values, STD_WHERE_CLAUSE, STD_WHERE_ARGS);
            }
            catch (SQLiteConstraintException e)
            {
                // A copy is made so the dedupid for this row does not leak into the shared value
                // sets used for the rows that follow.
                ContentValues values2 = new ContentValues(values);
                Cursor c = db.query("SQLITE_SEQUENCE",
                        new String[] { "seq" }, "name = ?", new String[] { "listitems" },
                        null, null, null);
                c.moveToFirst();
                values2.put("dedupid", c.getInt(0) + 1);
                c.close();

                try
                {
                    db.update("listitems", values2, STD_WHERE_CLAUSE, STD_WHERE_ARGS);
                }
                catch (SQLiteConstraintException e2)
                {
                    // If the retry also hits a constraint, the item stays in its old store and the
                    // loop goes on to the next row.
                    Log.e(UserDataProvider.TAG, "SQLiteConstraintException, error moving item to Any Store.  Skipping.", e2);
                }
            }
        }// for all records
        itemsToChange.close();
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // The first switch checks the code and, for single list-item URIs, sets the list's
        // selection so only rows visible in that list can be deleted.
        int URICode = sUriMatcher.match(uri);
        String tablename = "";
        String constraint = "";

        switch (URICode) {
            case 101:
                constraint = " AND (" + UserDataOperations.OpCurrentListItemSearch.SELECTION + ")";
                break;
            case 201:
                constraint = " AND (" + UserDataOperations.OpUnselectedListItemSearch.SELECTION + ")";
                break;
            case 301:
                constraint = " AND (" + UserDataOperations.OpSelectedListItemSearch.SELECTION + ")";
                break;
            case 401:
                constraint = " AND (" + UserDataOperations.OpFavoritesListItemSearch.SELECTION + ")";
                break;
            case 501:
                constraint = " AND (" + UserDataOperations.OpHistoryListItemSearch.SELECTION + ")";
                break;
            // These codes add no list constraint; single-row ones still get an id term in the next
            // switch.
            case 1501:
            case 1500:
            case 900:
            case 1101:
            case 601:// stores
            case 2001: // allstores
            case 1401: // aislenames
            case 1201: // aisledetail
            case 1901:
            case 1900:
            case 1801:
            case 1800:
            case 901: // listitempackages
            case 600:
            case 1200:
            case 2100:
                break;
            default:
                throw new IllegalArgumentException("Delete aborted, Unknown URI " + uri);
        }

        String itemId = "";
        // The id is path segment 1, for example "12" in favoriteslistitemsearch/12; set URIs have
        // one segment and keep an empty id.
        if (uri.getPathSegments().size() > 1)
            itemId = uri.getPathSegments().get(1);

        String whereClause = "";
        switch (URICode) {
            case 101:// DELETE FROM listitems WHERE (listitemid = itemid) AND
            // (selection) AND (where)
            case 201:// DELETE FROM listitems WHERE (listitemid = itemid) AND
            // (selection) AND (where)
            case 301:// DELETE FROM listitems WHERE (listitemid = itemid) AND
            // (selection) AND (where)
            case 401:// DELETE FROM listitems WHERE (listitemid = itemid) AND
            // (selection) AND (where)
            case 501:// DELETE FROM listitems WHERE (listitemid = itemid) AND
            // (selection) AND (where)
                tablename = "listitems";
                // For favoriteslistitemsearch/12 and a caller where of "checked=1" this gives
                // "(row id = 12) AND (favorites selection) AND (checked=1)".
                whereClause = "(" + UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case 601:
            case 2001: // Delete a store from stores table ...
                tablename = "stores";
                // The "Any Store" store item has a row id of zero
                if (itemId.equals("0")) {
                    // Row id 0 is the "Any Store" entry and cannot be deleted through a
                    // single-store URI.
                    throw new IllegalArgumentException("Update aborted, cannot specify row id 0 in this statement." + uri);
                }
                whereClause = "(" + UserDataTableDefs.StoresTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case 600: // Delete stores from stores table ...
                tablename = "stores";
                // Set deletes use the caller's where clause as is, so a null or empty where
                // deletes every row of the table.
                whereClause = where;
                break;
            case 901: // Delete a list itempackage from listitempackages table ...
                tablename = "listitempackage";
                whereClause = "(" + UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case 900: // Delete listitempackage from listitempackage table ...
                tablename = "listitempackage";
                whereClause = where;
                break;
            case 1101:// Delete a user email from user table ...
                tablename = "users";
                whereClause = "(" + UserDataTableDefs.UserEmailTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case 1201: // Delete a aisle detail from aisledetail table ...
                tablename = "aisledetail";
                whereClause = "(" + UserDataTableDefs.AisleDetailTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case 1200: // Delete aisledetail from aisledetail table ...
                tablename = "aisledetail";
                whereClause = where;
                break;
            case 1401: // Delete a aisle name from aislenames table ...
                tablename = "aislenames";
                whereClause = "(" + UserDataTableDefs.AisleNamesTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case 1501:// Delete a list item from ListItems table ...
                tablename = "listitems";
                // URI pattern is operation/itemslist/# , extract the id # from uri
                whereClause = "(" + UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case 1500:// Delete list items from ListItems table ...
                tablename = "listitems";
                whereClause = where;
                break;
            // UserDataOperations.OpEnhancedSearch
            case 1901:// Delete a single entry
                tablename = "enhancedsearch";
                // URI pattern is operation/enhancedsearch/docid , extract the id # from uri
                whereClause = UserDataTableDefs.EnhancedSearchTableDef.QUALIFIED_DOCID + " =" + itemId;
                break;
            case 1900:// Delete entries from enhancedsearch table ...
                tablename = "enhancedsearch";
                whereClause = where;
                break; 
            case 2100: // Offers for list items
                tablename = "offersforlistitems";
                whereClause = where;
                break;
            default:
                throw new IllegalArgumentException("Delete aborted, Unknown URI " + uri);
        }// end of switch

        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        int count = 0;
        boolean itemsOpen = false;
        Cursor itemsToChange = null;
        boolean cOpen = false;
        Cursor c = null;
        try {

            // The main delete runs first; the cascades below use the itemId from the URI, not the
            // deleted rows.
            count = db.delete(tablename, whereClause, whereArgs);

            switch (URICode)
            {
                case 2001:
                case 601:
                {
                    // Aisle names are removed first because their subquery reads aisledetail;
                    // deleting aisledetail first would leave that subquery empty.
                    db.delete("aislenames",
                            UserDataTableDefs.AisleNamesTableDef.QUALIFIED_ROWID
                            + " IN (SELECT aislenameid FROM aisledetail WHERE storeid = ?)",
                             new String[]{itemId});
                    db.delete("aisledetail",
                            "storeid = ?",
                            new String[] { itemId });
                    // Items of the deleted store are then moved to store 0 rather than deleted.
                    moveItemToAnyStore(itemId, db);
                    break;
                }

                case 201: // Unselected items
                case 101: // All items
                case 301: // Selected items
                case 401: // Favorites
                case 501: // History
                {
                    // Deleting one list item also deletes its packages, matched by itemid.
                    db.delete("listitempackage",
                            "itemid = ?",
                            new String[] { itemId });

                    break;
                }
            }

        } catch (SQLiteException e) {
            // A SQLiteException is logged; count keeps the value it had, so the notifications
            // below still run.
            Log.e(UserDataProvider.TAG, "SQLiteException, perhaps database is locked.", e);
        } finally {
            if (itemsOpen && itemsToChange != null) {
                itemsToChange.close();
                itemsToChange = null;
            }
            if (cOpen && c != null) {
                c.close();
                c = null;
            }
        }

        // Deletes by single current list or favorites id, or by itemslist, rebuild the matching
        // cache list now, or mark it dirty while cache updates are disabled.
        if (count >= 0) {
            // Notify the content resolver of the delete
            ItemCache itemCache = ItemCache.getInstance(getContext());

            switch (URICode) {
                case 101:
                    if (UserDataProvider.updateItemCacheEnabled()) {
                        itemCache.initializeList(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
                    } else {
                        UserDataProvider.sItemListDirty = true;
                    }
                    break;
                case 401:
                    if (UserDataProvider.updateItemCacheEnabled()) {
                        itemCache.initializeList(UserDataOperations.OpFavoritesListItemSearch.CONTENT_URI);
                    } else {
                        UserDataProvider.sFavoritesListDirty = true;
                    }
                    break;
                case 1501:
                case 1500:
                case 1502:
                    if (UserDataProvider.updateItemCacheEnabled()) {
                        itemCache.initializeList(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
                    } else {                        
                        UserDataProvider.sItemListDirty = true;
                    }
                    break;
            }

            // Observers of the exact delete URI and widgets are told of the change whatever the
            // count.
            getContext().getContentResolver().notifyChange(uri, null);
            sendIntentToRefreshWidget(); // item is added or deleted is also a list content change
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues paramValues, String where,
                      String[] whereArgs) {

        // Update runs in stages: work out which cached lists need a refresh, find the row id and
        // the list constraint for the code, build the table and where clause, write the row, then
        // do the follow-up work.
        int URICode = sUriMatcher.match(uri);

        // A where of exactly "sync" is a marker, not SQL; it is cleared so the caller's where adds
        // nothing, and it also turns off the subtitle rebuild below.
        final boolean isSync = (where != null) && where.equals("sync");
        if (isSync)
        {
            // sync updates ignore the where clause
            where = null;
        }

        String tablename = "";
        String constraint = "";
        boolean subtitleUpdate = false;
        boolean titleChanged = false;
        boolean needsDedup = false;
        String dedupTableName = "";
        String dedupColumnName = "";
        if (!isSync)
        {
            // A change to attributes, description or package selection means the stored subtitle
            // must be rebuilt after the write.
            subtitleUpdate = paramValues.containsKey(UserDataTableDefs.ListItemsTableDef.QUALIFIED_ATTRVALUES)
                || paramValues.containsKey(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DESCRIPTION)
                || paramValues.containsKey(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_SELECTED);
        }
        // The display title is tracked even on sync, because refreshAppListsOnUpdate uses it to
        // refresh both cached lists.
        titleChanged = paramValues.containsKey(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE);

        String itemId = "";
        int idIdx = -1;
        boolean idRequired = true;
        boolean isStoreDeleted = false;
        // A deleted value of 1 marks a soft delete of a store, which later moves its items to
        // store 0 and shifts store sequences.
        if (paramValues.containsKey(UserDataTableDefs.StoresTableDef.QUALIFIED_DELETED)) {
            boolean deleted = paramValues.getAsInteger(UserDataTableDefs.StoresTableDef.QUALIFIED_DELETED) == 1;
            if (deleted) {
                isStoreDeleted = true;
            }
        }

        int deletedStoreSequence = -1;
        // Handle item cache updates before modifying the parameters - do prep work for cache update if needed
        byte refreshList = refreshAppListsOnUpdate(titleChanged, subtitleUpdate, URICode, uri, paramValues);

        // The values written are built only after the refresh mask, which looks at the caller's
        // keys as given.
        ContentValues values = UserDataOperations.Operation.updateContentValues(paramValues);

        // Selection constraint and position of the row id in the uri
        switch (URICode) {
            // idIdx is the path segment that holds the row id; single list URIs use index 1 and
            // add their list selection after the id term.
            case 101:
                constraint = " AND (" + UserDataOperations.OpCurrentListItemSearch.SELECTION + ")";
                idIdx = 1;
                break;

            case 201:
                constraint = " AND (" + UserDataOperations.OpUnselectedListItemSearch.SELECTION + ")";
                idIdx = 1;
                break;

            // Set updates on list URIs have no id term, so this constraint starts without AND and
            // becomes the whole where clause.
            case 300:
                constraint = "(" + UserDataOperations.OpSelectedListItemSearch.SELECTION + ")";
                break;

            case 301:
                constraint = " AND (" + UserDataOperations.OpSelectedListItemSearch.SELECTION + ")";
                idIdx = 1;
                break;

            case 400:
                constraint = "(" + UserDataOperations.OpFavoritesListItemSearch.SELECTION + ")";
                break;

            case 401:
                constraint = " AND (" + UserDataOperations.OpFavoritesListItemSearch.SELECTION + ")";
                idIdx = 1;
                break;

            case 500:
                constraint = "(" + UserDataOperations.OpHistoryListItemSearch.SELECTION + ")";
                break;

            case 501:
                constraint = " AND (" + UserDataOperations.OpHistoryListItemSearch.SELECTION + ")";
                idIdx = 1;
                break;

            // For historylistitemsearch/dedup/15 the segments are historylistitemsearch, dedup and
            // 15, so the id is at index 2; the current list selection limits the row and a new
            // dedupid is assigned.
            case 502:
                needsDedup = true;
                dedupTableName = "listitems";
                dedupColumnName = "dedupid";
                constraint = " AND (" + UserDataOperations.OpCurrentListItemSearch.SELECTION + ")";
                idIdx = 2;
                break;

            case 601:
            case 1101:
            case 1201:
            case 1401:
            case 1501:
            case 1801:
            case 1901:
            case 2001:
                idIdx = 1;
                break;

            case 801:
            case 1001:
                idIdx = 2;
                break;

            // These codes update by the caller's where only, so no id is read.
            case 1500:
            case 1800:
            case 2100:
                idRequired = false;
                break;

            default:
                throw new IllegalArgumentException("Update aborted, Unknown URI " + uri);
        }

        // A path too short for idIdx throws, since every code that sets idIdx also needs an id.
        if (idIdx != -1) {
            if (uri.getPathSegments().size() > idIdx) {
                itemId = uri.getPathSegments().get(idIdx);
            } else if (idRequired) {
                throw new IllegalArgumentException("Update for this URI requires a row id: " + uri);
            }
        }

        ContentValues aisleNameValues = null;
        ContentValues aisleDetailValues = null;
        String whereClause;
        switch (URICode) {
            case 101:// UPDATE listitems SET (values) WHERE (listitemid = itemid) AND (selection) AND (where)
            case 201:
            case 301:
            case 401:
            case 501:
            case 502:
                tablename = "listitems";
                if (values.get("modtime") == null) {
                    values.put("modtime", System.currentTimeMillis());
                }
                // For selectedlistitemsearch/8 this gives "(row id = 8) AND (selected selection)",
                // plus "AND (where)" when the caller passes one.
                whereClause = "(" + UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;

            case 300:
            case 400:
            case 500:// UPDATE listitems SET (values) WHERE (selection) AND (where)
                tablename = "listitems";
                if (values.get("modtime") == null) {
                    values.put("modtime", System.currentTimeMillis());
                }
                // Bulk list updates touch every row that matches the list selection and the
                // caller's where, and all of them get the same modtime.
                whereClause = constraint + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;

            case 2001:
            case 601:// update a store: UPDATE stores SET (values) WHERE (rowid = itemid)
                tablename = "stores";
                if (values.get("modtime") == null) {
                    values.put("modtime", System.currentTimeMillis());
                }
                // The "Any Store" store item has a row id of zero
                if (itemId.equals("0")) {
                    throw new IllegalArgumentException("Update aborted, cannot specify row id 0 in this statement." + uri);
                }

                whereClause = "(" + UserDataTableDefs.StoresTableDef.QUALIFIED_ROWID + " = " + itemId + ")"
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");

                // The old sequence is saved before the update overwrites it with -1, so later
                // stores can be shifted down by one.
                if (isStoreDeleted == true) {
                    // Save the current sequence for this store
                    deletedStoreSequence = getStoreSequence(itemId, mDBHelper.getWritableDatabase());
                    // Put, sequence = -1 in the update values
                    values.put("sequence", -1);
                }
                break;

            case 801:// update aislenames and aisledetail entries.
                aisleNameValues = new ContentValues();
                aisleDetailValues = new ContentValues();
                // Values are split between aislenames and aisledetail columns because an aisle of
                // a store spans both tables.
                UserDataOperations.OpAislesListByStore.seperateContentValues(aisleNameValues, aisleDetailValues, values);
                tablename = "aislenames";
                whereClause = "(" + UserDataOperations.OpAislesListByStore.getIdColumnName() + " = "
                        + itemId + ")"  + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;

            case 1001:
            {
                tablename = "listitempackage";

                // For listitempackagesbyitem/6/21, 6 is the list item and 21 the package; the
                // item's row gets a new modtime through a nested update on the current list URI.
                long id = Long.parseLong(uri.getPathSegments().get(1));
                ContentValues itemValues = new ContentValues();
                if (itemValues.get("modtime") == null) {
                    itemValues.put("modtime", System.currentTimeMillis());
                }
                Uri rowURI = ContentUris.withAppendedId(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, id);
                // The nested update runs its own follow-up work, notify and broadcast for the item
                // URI before this package row is written.
                update(rowURI, itemValues, null, null);

                // URI pattern is operation/listitempackagesbyitem/#/# extract the id # from uri
                whereClause = "(" + UserDataOperations.OpListItemPackagesByItem.getIdColumnName() + " = "
                        + itemId + ")" + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            }

            case 1101:// update a useremail record: UPDATE users SET (values) WHERE (rowid = itemid)
                tablename = "users";
                whereClause = "(" + UserDataTableDefs.UserEmailTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;

            case 1201:// Update a single aisle detail: UPDATE aisledetail SET (values) WHERE (rowid = itemid)
                tablename = "aisledetail";
                if (values.get("modtime") == null) {
                    values.put("modtime", System.currentTimeMillis());
                }
                whereClause = "(" + UserDataTableDefs.AisleDetailTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;

            case 1401:// Update a single aisle name: UPDATE aislenames SET (values) WHERE (rowid = itemid)
                tablename = "aislenames";
                whereClause = "(" + UserDataTableDefs.AisleNamesTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;

            case 1500:// update all list items entries. UPDATE listitems SET (values) WHERE (where)
                tablename = "listitems";
                if (values.get("modtime") == null) {
                    values.put("modtime", System.currentTimeMillis());
                }
                whereClause = where;
                break;

            case 1501:// Update a single list item
                tablename = "listitems";
                if (values.get("modtime") == null) {
                    values.put("modtime", System.currentTimeMillis());
                }
                whereClause = "(" + UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;

            case 1800:
                // update list item offers records: UPDATE listoffers SET (values) WHERE (where)
                tablename = "listoffers";
                whereClause = where;
                break;

            case 1801:
                // update a list item offers record: UPDATE listoffers SET (values) WHERE (rowid = itemid)
                tablename = "listoffers";
                whereClause = "(" + UserDataTableDefs.ListOffersTableDef.QUALIFIED_ROWID + " = " + itemId + ")"
                        + constraint + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;

            // UserDataOperations.OpEnhancedSearch
            case 1901:
                tablename = "enhancedsearch";
                whereClause = "(docid = " + itemId + ")" + constraint
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case 2100: // offers for list items
                tablename = "offersforlistitems";
                whereClause = where;
                break;

            default:
                throw new IllegalArgumentException("Update aborted, Unknown URI " + uri);
        }

        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        int count = 0;
        // Same dedup step as in insert: the row gets the listitems sequence plus one as its
        // dedupid.
        if (needsDedup) {
            Cursor c = db.query("SQLITE_SEQUENCE",
                    new String[] { "seq" }, "name = ?", new String[] { dedupTableName },
                    null, null, null);
            c.moveToFirst();
            values.put(dedupColumnName, c.getInt(0) + 1);
            c.close();
        }

        try {
            // The aisle code needs up to two updates; the other codes do one.
            if (URICode != 801) {
                count = db.update(tablename, values, whereClause, whereArgs);
            } else {
                if (aisleNameValues.size() != 0) {
                    count = db.update(tablename, aisleNameValues, whereClause, whereArgs);
                }
                if (aisleDetailValues.size() != 0) {
                    tablename = "aisledetail";
                    // For aislelistbystore/4/9 this matches aisle name 9 within store 4; count
                    // ends up as the result of the last update run.
                    whereClause = "(" + UserDataTableDefs.AisleDetailTableDef.QUALIFIED_AISLENAMEID + " = "
                            + itemId + ") AND (" + UserDataTableDefs.AisleDetailTableDef.QUALIFIED_STOREID + " = "
                            + uri.getPathSegments().get(1) + ")" + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                    count = db.update(tablename, aisleDetailValues, whereClause, whereArgs);
                }
            }
        } catch (SQLiteConstraintException e) {
            // A constraint failure sets count to -1, which skips all follow-up work, notifications
            // and the widget broadcast.
            count = -1;
        } catch (SQLiteException e) {
            // Other SQLite errors leave count at 0, so the follow-up work still runs.
            Log.e(UserDataProvider.TAG, "SQLiteException, perhaps database is locked.", e);
        }

        // Follow-up work runs for any non-negative count, including zero rows changed.
        if (count >= 0) {
            switch (URICode) {
                // Just updated a single item in the shopping list (item cache)
                case 101:
                case 102:
                case 501:
                case 502:

                    // Favorites list
                case 401:
                case 402:
                case 403:

                    // Enhanced search update
                {
                    String brand = null;
                    String desc = null;
                    String deleted = null;
                    if (values.containsKey("displaytitle")) {
                        brand = values.getAsString("displaytitle");
                    }
                    if (values.containsKey("description")) {
                        desc = values.getAsString("description");
                    }
                    if (values.containsKey("deleted")) {
                        deleted = values.getAsString("deleted");
                    }
                    // A deleted value of "1" removes the item's search row; any other update
                    // copies displaytitle as brand and description into it, skipping empty ones.
                    boolean isDeleted = (deleted != null && TextUtils.equals(deleted, "1")) ? true : false;
                    if (isDeleted) {
                        UserDataProvider.deleteEnhancedSearch(db, itemId);
                    } else {
                        UserDataProvider.updateEnhancedSearch(db, itemId, brand, desc);
                    }
                    break;
                }

                case 601: //Update stores list
                case 2001: //Update all stores list
                {
                    // A store soft delete moves its items to store 0, then closes the gap left by
                    // its old sequence.
                    if (isStoreDeleted) {
                        UserDataProvider.moveItemToAnyStore(itemId, db);
                        UserDataProvider.shiftStoreSequenceOnDelete(deletedStoreSequence, db);
                    }
                    break;
                }
            }

            // Update the item's subtitle, or the item's package's subtitle ...
            if (subtitleUpdate) {
                // For package updates the subtitle belongs to the owning list item at segment 1,
                // and a constraint clash may be resolved through dedupid.
                String listItemId = itemId;
                boolean allowDedup = false;
                if (URICode == 1001) {
                    listItemId = String.valueOf(Long.parseLong(uri.getPathSegments().get(1)));
                    allowDedup = true;
                }
                UserDataProvider.updateItemSubtitle(URICode, listItemId, db, allowDedup);
            }

            ItemCache itemCache = ItemCache.getInstance(getContext());
            
            // Bit 0 asks for a shopping list refresh and bit 1 for a favorites refresh, so a mask
            // of 3 refreshes both.
            if ((refreshList&(1 << REFRESH_SHOPPING_LIST)) > 0) {
                if (UserDataProvider.updateItemCacheEnabled()) {
                    itemCache.initializeList(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
                } else {
                    UserDataProvider.sItemListDirty = true;
                }
            }

            if ((refreshList&(1 << REFRESH_FAVORITES_LIST)) > 0) {
                if (UserDataProvider.updateItemCacheEnabled()) {
                    itemCache.initializeList(UserDataOperations.OpFavoritesListItemSearch.CONTENT_URI);
                } else {                        
                    UserDataProvider.sFavoritesListDirty = true;
                }
            }

            // Notify the content resolver of the change to the list
            getContext().getContentResolver().notifyChange(uri, null);
            sendIntentToRefreshWidget(); // list content change
        }
        return count;
    }

    // Returns the sequence of the given store, or -1 if it is not found
    public static int getStoreSequence(String itemId, SQLiteDatabase db)
    {
        // Reads the sequence of the store with this row id, returning -1 when no row matches.
        String[] projection = { UserDataTableDefs.StoresTableDef.QUALIFIED_SEQUENCE };
        String selection = String.format("%s=?", UserDataTableDefs.StoresTableDef.QUALIFIED_ROWID);
        String[] selectionArgs = { itemId };
        int sequence = -1;
        Cursor cursor = db.query("stores", projection, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst())
        {
            sequence = cursor.getInt(0);
        }
        cursor.close();
        return sequence;
    }
    /**
     * Rebuilds the subtitle without the dedupid fallback.
     */
    public static void updateItemSubtitle(int URICode, String itemId, SQLiteDatabase db) {
        updateItemSubtitle(URICode, itemId, db, false);
    }

    /**
     * Rebuilds a list item's displaysubtitle from its description, merged note, attributes and its
     * one selected package, then writes it back with a new modtime.
     */
    public static void updateItemSubtitle(int URICode, String itemId, SQLiteDatabase db, boolean isDedupAllowed) {
        if (db == null) {
            Log.w(UserDataProvider.TAG, "Could not get UserData db instance");
            return;
        }
        String displaySubtitleTables = null;
        String[] displaySubtitleColumns = null;
        String displaySubtitleWhereClause = null;
        String[] displaySubtitleWhereArgs = null;
        // The join keeps only the item's selected package, so the first row carries the packaging
        // to show, if any.
        if (URICode == 1001) {//operation/listitempackagesbyitem/#/#
            displaySubtitleTables = "listitems LEFT OUTER JOIN listitempackage ON ("
                    + UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID + " = "
                    + UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ITEMID + " AND "
                    + UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_SELECTED + " =1 )";
            displaySubtitleColumns = new String[] { UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_SELECTED,
                    UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_CONTAINER,
                    UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_CONTAINER,
                    UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UNITS,
                    UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UNITS,
                    UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UOM,
                    UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UOM,
                    UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ITEMID,
                    UserDataTableDefs.ListItemsTableDef.QUALIFIED_ATTRVALUES,
                    UserDataTableDefs.ListItemsTableDef.QUALIFIED_DESCRIPTION,
                    UserDataTableDefs.ListItemsTableDef.QUALIFIED_NOTE };
            displaySubtitleWhereClause = "(" + UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID  + " =?  )";
            displaySubtitleWhereArgs = new String[] { itemId };
        } else {
            displaySubtitleTables = "listitems LEFT OUTER JOIN listitempackage ON ("
                    + UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID + " = "
                    + UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ITEMID + " AND "
                    + UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_SELECTED + " = 1)";
            displaySubtitleColumns = new String[] { "selected",
                    "c_container",
                    "container",
                    "c_units",
                    "units",
                    "c_uom",
                    "uom",
                    "attrvalues",
                    "description",
                    "note" };
            displaySubtitleWhereClause = "(" + UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID + " =? )";
            displaySubtitleWhereArgs = new String[] { itemId };
        }

        Cursor displaySubtitleCursor = db.query(displaySubtitleTables, displaySubtitleColumns,
                displaySubtitleWhereClause, displaySubtitleWhereArgs, null, null, null);
        String displaySubtitleDescription = null;
        String displaySubtitleAttributes = null;
        String displayNote = null;
        String displaySubtitlePackaging = null;

        // When the list item does not exist there is nothing to rebuild.
        if (!displaySubtitleCursor.moveToFirst()) {
            displaySubtitleCursor.close();
            return;
        }

        displaySubtitleDescription = displaySubtitleCursor.getString(displaySubtitleCursor.getColumnIndex("description"));
        displaySubtitleAttributes = displaySubtitleCursor.getString(displaySubtitleCursor.getColumnIndex("attrvalues"));
        displayNote = displaySubtitleCursor.getString(displaySubtitleCursor.getColumnIndex("note"));

        // Packaging text is built only when the joined package row is selected; otherwise the
        // subtitle leaves it out.
        if (displaySubtitleCursor.getInt(displaySubtitleCursor.getColumnIndex("selected")) == 1) {
            displaySubtitlePackaging = UserDataProvider.createPackagingString(
                    displaySubtitleCursor.getString(displaySubtitleCursor.getColumnIndex("units")),
                    displaySubtitleCursor.getInt(displaySubtitleCursor.getColumnIndex("uom")),
                    displaySubtitleCursor.getString(displaySubtitleCursor.getColumnIndex("container")),
                    displaySubtitleCursor.getString(displaySubtitleCursor.getColumnIndex("c_units")),
                    displaySubtitleCursor.getInt(displaySubtitleCursor.getColumnIndex("c_uom")),
                    displaySubtitleCursor.getString(displaySubtitleCursor.getColumnIndex("c_container")));
        }

        if (URICode == 1001) {//operation/listitempackagesbyitem/#/#
            displaySubtitleWhereClause = "(" + UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID + " =? )";
        }
        displaySubtitleCursor.close();

        ContentValues displaySubtitleValues = new ContentValues();
        // A note is folded into the description and cleared: description "Organic" with note
        // "ripe" becomes "Organic, ripe", and a description already ending in the note is kept as
        // is.
        if (!TextUtils.isEmpty(displayNote)) {
            if (TextUtils.isEmpty(displaySubtitleDescription)) 
            {
                displaySubtitleDescription = displayNote;
                displaySubtitleValues.put("description", displaySubtitleDescription);
            }
            else if (!displaySubtitleDescription.endsWith(displayNote))
            {
                displaySubtitleDescription = displaySubtitleDescription + ", " + displayNote;
                displaySubtitleValues.put("description", displaySubtitleDescription);
            }
            displaySubtitleValues.put("note", "");
        }
        // The built subtitle is written even if empty, and modtime is always updated.
        String displaySubtitle = UserDataProvider.buildSubText(displaySubtitleDescription, displaySubtitleAttributes, displaySubtitlePackaging);
        displaySubtitleValues.put("displaysubtitle", displaySubtitle);
        displaySubtitleValues.put("modtime", System.currentTimeMillis());

        try {
            db.update("listitems", displaySubtitleValues, displaySubtitleWhereClause, displaySubtitleWhereArgs);
        } catch (SQLiteConstraintException e) {
            Log.w(UserDataProvider.TAG, "Failed to update item subtitle due to constraint exception", e);

            // With dedup allowed the retry sets dedupid to the list item's own id, making the row
            // distinct; the retry is not caught.
            if (isDedupAllowed) {

                displaySubtitleValues.put("dedupid", itemId);
                db.update("listitems", displaySubtitleValues, displaySubtitleWhereClause, displaySubtitleWhereArgs);
            }
        }
    }

    /**
     * Appends s after a single space, or with no space when the buffer is empty; null or empty
     * strings add nothing.
     */
    private static final void addToPackageString(StringBuffer buffer, String s) {
        if (!TextUtils.isEmpty(s)) {
            if (buffer.length() != 0)
                buffer.append(" ");
            buffer.append(s);
        }
    }

    /**
     * Joins units, unit abbreviation, container, container units, their abbreviation and container
     * name with single spaces; for example "12", index 24, "can", "6", 0, "pack" gives "12 oz. can
     * 6 pack".
     */
    public static final String createPackagingString(String unitString, int uomIndex, String containerString, String c_unitString, int c_uomIndex,
                                                     String c_containerString) {
        StringBuffer pkgStr = new StringBuffer(128);

        // do not insert a separator on first item added
        // units
        addToPackageString(pkgStr, unitString);
        // Index 0 and indexes outside the table add no unit text.
        if ((uomIndex > 0) && (uomIndex < UNITS_OF_MEASURE_ABBR.length))
            addToPackageString(pkgStr, UNITS_OF_MEASURE_ABBR[uomIndex]);

        // container
        addToPackageString(pkgStr, containerString);

        // container units
        addToPackageString(pkgStr, c_unitString);
        if ((c_uomIndex > 0) && (c_uomIndex < UNITS_OF_MEASURE_ABBR.length))
            addToPackageString(pkgStr, UNITS_OF_MEASURE_ABBR[c_uomIndex]);

        // container name added last
        addToPackageString(pkgStr, c_containerString);

        return pkgStr.toString();
    }

    /**
     * Joins description, each string attribute value and packaging with ", ", skipping empty
     * parts; description "Milk", attributes {"fat":"2%"} and packaging "1 gal." give "Milk, 2%, 1
     * gal.".
     */
    public static final String buildSubText(String description, String attributes, String packaging) {
        String returnValue = description;

        if (!TextUtils.isEmpty(attributes)) {
            try {
                // Attribute text that is not a JSON object is logged and skipped, leaving the
                // description as it was.
                JSONObject obj = new JSONObject(attributes);
                final Iterator<?> attributeKeys = obj.keys();

                while (attributeKeys.hasNext()) {
                    final Object key = attributeKeys.next();
                    if (key instanceof String) {
                        try {
                            String value = obj.getString((String) key);
                            if (TextUtils.isEmpty(returnValue)) {
                                returnValue = value;
                            } else {
                                returnValue += ", ";
                                returnValue += value;
                            }// end else
                        }// end try getting attribute value, JSONException
                        catch (JSONException e) {
                            Log.w(TAG, "Exception while trying to parse attributes", e);
                        }
                    } // end if the attribute is a String
                }// end for all attribute keys, those that are strings.
            }// end try getting to basic attributes (JSON structure), JSONException
            catch (JSONException e) {
                Log.w(TAG, "Exception while trying to parse attributes", e);
            }
        }// end if we have attributes JSON String to evaluate

        // With no description and no attributes, the packaging alone becomes the subtitle; if
        // every part is empty the description is returned unchanged, which may be null.
        if (!TextUtils.isEmpty(packaging)) {
            if (TextUtils.isEmpty(returnValue)) {
                returnValue = packaging;
            } else {
                String tempString = returnValue + ", ";
                returnValue = tempString + packaging;
            }
        }

        return returnValue;
    }

    /**
     * Returns a bit mask of the cached lists this update should refresh, built from the caller's
     * keys before update transforms them; codes not listed return 0.
     */
    private byte refreshAppListsOnUpdate(boolean titleChanged, boolean subtitleChanged, int URICode, Uri contentUri, ContentValues values) {

        byte refreshList = 0;
        switch (URICode) {
            // 400 - Favorites list
            case 400:
            case 403:
                // 401 - A single favorites listitem
            case 401:
                // 101 - A single shoppinglist item
            case 101:
                // 100 - Entire ShoppingList
            case 100:
            case 1001: // refresh shopping list if packages are selected or deselected
            case 502:
                // Changes to favorite, cleared or deleted, or to title or subtitle, can move an
                // item between lists or change its text, so both lists are refreshed.
                if (values.containsKey(UserDataTableDefs.ListItemsTableDef.QUALIFIED_FAVORITE)
                        || values.containsKey(UserDataTableDefs.ListItemsTableDef.QUALIFIED_CLEARED)
                        || values.containsKey(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DELETED) || titleChanged || subtitleChanged) {
                    refreshList |= ((1 << UserDataProvider.REFRESH_FAVORITES_LIST) | (1 << UserDataProvider.REFRESH_SHOPPING_LIST));
                } else {

                    // Otherwise one list is refreshed: favorites for 400, 401 and 403, and the
                    // shopping list for the rest, including 1001, where shiftVal stays 0.
                    int shiftVal = 0;
                    ItemCache itemCache = ItemCache.getInstance(this.getContext());
                    switch (URICode) {
                        // A single shopping list item, or the entire shopping list
                        case 100:
                        case 101:
                        case 502:
                            shiftVal = UserDataProvider.REFRESH_SHOPPING_LIST;
                            break;

                        case 400:
                        case 401:
                        case 403:
                            shiftVal = UserDataProvider.REFRESH_FAVORITES_LIST;
                            break;
                    }

                    // Refresh only if a column shown in the cached list changes
                    String[] projection = itemCache.getItemListProjectionFromUri(contentUri);
                    // The bit is set only if some updated key is a column of the cached projection
                    // for this URI; a null projection sets nothing.
                    if (projection != null) {
                        for (String column : projection) {
                            if (values.containsKey(column)) {
                                refreshList = (byte) (refreshList | (1 << shiftVal));
                                break;
                            }
                        }
                    }
                }
        }
        return refreshList;
    }

    /**
     * Calls nest: the dirty flags are reset only on the outermost call, so writes at any depth
     * collect into a single rebuild.
     */
    public synchronized static void disableItemCacheUpdate() {
        if (sEnableUpdateItemCache == 0) {
            sFavoritesListDirty = false;
            sItemListDirty = false;
        }
        sEnableUpdateItemCache += 1;
    }

    /**
     * Each call undoes one disable; when the depth returns to zero each list marked dirty
     * meanwhile is rebuilt once, and going below zero only logs an error. For example, two
     * disables then two enables rebuild only on the second enable.
     */
    public synchronized static void enableItemCacheUpdate(Context context) {
        sEnableUpdateItemCache -= 1;
        if (sEnableUpdateItemCache < 0) {
            Log.e(UserDataProvider.TAG, "EnableUpdateItemCache value is incorrectly set.");
        } else if (sEnableUpdateItemCache == 0) {
            ItemCache itemCache = ItemCache.getInstance(context);
            if (sFavoritesListDirty) {
                itemCache.initializeList(UserDataOperations.OpFavoritesListItemSearch.CONTENT_URI);
            }
            if (sItemListDirty) {
                itemCache.initializeList(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
            }
        }
    }

    /**
     * True only when no disable call is outstanding, letting writes rebuild the cache right away.
     */
    synchronized public static boolean updateItemCacheEnabled() {
        return sEnableUpdateItemCache == 0;
    }
}// End UserDataProvider class
