/*
 * Serves a shopping-list user database through a ContentProvider: every caller addresses rows by
 * URI, and sUriMatcher turns each URI into a numeric code that getType, query, insert, update and
 * delete switch on. setUserDataConfiguration must run before any of those calls, because it builds
 * the matcher from the configured authority. The inner DatabaseHelper builds the schema from raw
 * SQL resources and seeds stores and their aisles, pulling category and package rows from the item
 * provider through the content resolver. Successful writes notify observers of the request URI and
 * broadcast a widget-refresh intent. They also either rebuild the cached shopping and favorites
 * lists or, while a counter holds cache updates off, mark those lists dirty for a later rebuild.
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
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obletix.mobile.productsearch.GroceryIQItemProvider;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.AisleDetailTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.AisleNamesTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.FeaturedProgramsTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.ListItemPackageTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.ListItemsTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.ListOffersTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.OffersTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.StoresTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.UserEmailTableDef;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GroceryIQUserDataProvider extends ContentProvider {

    public static final String TAG = "giq_userdata";

    /**
     * getType pairs each matcher code with one of these MIME strings; the dir forms go with the
     * codes that can return many rows and the item forms with the codes whose path ends in a row
     * id.
     */
    public static final String USERDATA_ITEM_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.userdataitem";
    public static final String USERDATA_ITEM_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.userdataitem";
    public static final String USERDATA_STORES_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.userdatastores";
    public static final String USERDATA_STORES_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.userdatastores";
    public static final String USERDATA_AISLES_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.userdataaisles";
    public static final String USERDATA_AISLES_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.userdataaisles";
    public static final String USERDATA_PACKAGES_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.userdatapackages";
    public static final String USERDATA_PACKAGES_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.userdatapackages";
    public static final String USERDATA_EMAIL_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.useremail";
    public static final String USERDATA_EMAIL_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.useremail";
    public static final String USERDATA_AISLE_DETAIL_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.userdataaisledetail";
    public static final String USERDATA_AISLE_DETAIL_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.userdataaisledetail";
    public static final String USERDATA_AISLE_NAMES_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.userdataaislenames";
    public static final String USERDATA_AISLE_NAMES_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.userdataaislenames";
    public static final String USERDATA_OFFERS_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.offers";
    public static final String USERDATA_OFFERS_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.offers";
    public static final String USERDATA_SELECTED_OFFERS_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.selectedoffers";
    public static final String USERDATA_SELECTED_OFFERS_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.selectedoffers";
    public static final String USERDATA_FEATUREDPROGRAMS_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.featuredprograms";
    public static final String USERDATA_FEATUREDPROGRAMS_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.featuredprograms";

    /**
     * Action of the bare broadcast sent by sendIntentToRefreshWidget after each insert, update or
     * delete that reaches its notification step.
     */
    public static final String INTENT_ACTION_REFRESH_WIDGET = "com.obletix.GroceryIQ.Tablet.action.REFRESH_WIDGET";

    /**
     * Name and version are handed to SQLiteOpenHelper; VERSION has to equal the target of the last
     * upgrade script, because onUpgrade chains the scripts up to 1103 and the helper then records
     * VERSION as the stored version.
     */
    public static final class Database {
        public static final String NAME = "userdata.db";
        public static final int VERSION = 1103;
        public static final int INITIAL_SQL_RESOURCE = R.raw.userdata_create;
        public static final int UPGRADE_6_1101_SQL_RESOURCE = R.raw.userdata_upgrade_6_1101;
        public static final int UPGRADE_1101_1102_SQL_RESOURCE = R.raw.userdata_upgrade_1101_1102;
        public static final int UPGRADE_1102_1103_SQL_RESOURCE = R.raw.userdata_upgrade_1102_1103;
    }

    /**
     * Static, so it is shared by every provider instance and by the static helpers; it stays null
     * until setUserDataConfiguration is called.
     */
    private static UserDataConfiguration sUserDataConfiguration = null;

    /**
     * Synchronized on the class, so the configuration and the matcher built from it are replaced
     * together; each call rebuilds the matcher from scratch, and passing null makes
     * initializeUriMatcher throw NullPointerException when it reads the authority.
     */
    public static synchronized void setUserDataConfiguration(UserDataConfiguration configData)
    {
        sUserDataConfiguration = configData;
        initializeUriMatcher();
    }

    public static synchronized UserDataConfiguration getUserDataConfiguration()
    {
        return sUserDataConfiguration;
    }

    /**
     * Null until setUserDataConfiguration runs, and getType, query, insert, update and delete all
     * dereference it, so the configuration must be set before the provider takes its first
     * request.
     */
    public static UriMatcher sUriMatcher;

    /**
     * Indexed by the integer uom and c_uom values stored on package rows. createPackagingString
     * only reads indexes 1 to 33, so 0 and anything out of range add nothing, and the empty
     * entries add nothing either because addToPackageString skips empty text. For example, index
     * 19 gives "lb." and index 24 gives "oz.".
     */
    private static final String[] UNITS_OF_MEASURE_ABBR =
        { "", "", "box", "case", "cc", "cl", "cm", "ct.", "cubic in.", "c.", "ct.", "fl. oz.", "ft.", "g", "gal.", "", "in.", "kg", "kit",
                "lb.", "liter", "m", "mg", "ml", "oz.", "pc.", "pkg.", "pr.", "pt.", "qt.", "set", "sq. ft.", "yd", "bag" };

    // Bit positions in the list refresh mask
    private static final int REFRESH_SHOPPING_LIST   = 0;
    /**
     * As mask values the shopping list is 1 << 0 = 1 and favorites is 1 << 1 = 2, so a mask of 3
     * asks for both lists to be rebuilt.
     */
    private static final int REFRESH_FAVORITES_LIST  = 1;

    /**
     * Codes follow one scheme: the hundreds pick the resource, +1 adds a trailing row id, and +2
     * or +3 mark two-id or dedup forms. "#" matches only a numeric segment, so the literal "dedup"
     * paths never collide with the numeric ones, and "*" matches any single segment.
     */
    private static void initializeUriMatcher()
    {
        String authority = sUserDataConfiguration.getAuthority();
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Bare list paths; in query each code only selects the table set, the list's SELECTION and
        // the default sort, with no row filter.
        sUriMatcher.addURI(authority, "listitemsearch", 100);
        sUriMatcher.addURI(authority, "selectedlistitemsearch", 200);
        sUriMatcher.addURI(authority, "unselectedlistitemsearch", 300);
        sUriMatcher.addURI(authority, "favoriteslistitemsearch", 400);
        sUriMatcher.addURI(authority, "historylistitemsearch", 500);

        // Single-row forms: query, update and delete read the row id from path segment 1 and AND
        // it with that list's SELECTION.
        sUriMatcher.addURI(authority, "listitemsearch/#", 101);
        sUriMatcher.addURI(authority, "selectedlistitemsearch/#", 201);
        sUriMatcher.addURI(authority, "unselectedlistitemsearch/#", 301);
        sUriMatcher.addURI(authority, "favoriteslistitemsearch/#", 401);
        sUriMatcher.addURI(authority, "historylistitemsearch/#", 501);

        // itemslist/dedup is accepted only by insert, which stamps the new row's dedupid from the
        // table's autoincrement counter.
        sUriMatcher.addURI(authority, "itemslist", 1500);
        sUriMatcher.addURI(authority, "itemslist/#", 1501);
        sUriMatcher.addURI(authority, "itemslist/dedup", 1502);

        sUriMatcher.addURI(authority, "storelist", 600);
        sUriMatcher.addURI(authority, "storelist/#", 601);

        // The path text is matched literally, so clients must send the spelling
        // "visibilestorelist" exactly as registered here.
        sUriMatcher.addURI(authority, "visibilestorelist", 1600);
        sUriMatcher.addURI(authority, "visibilestorelist/#", 1601);

        sUriMatcher.addURI(authority, "allstorelist", 2000);
        sUriMatcher.addURI(authority, "allstorelist/#", 2001);

        sUriMatcher.addURI(authority, "aislelist", 700);
        sUriMatcher.addURI(authority, "aislelist/#", 701);

        sUriMatcher.addURI(authority, "aislenames", 1400);
        sUriMatcher.addURI(authority, "aislenames/#", 1401);

        sUriMatcher.addURI(authority, "aisledetail", 1200);
        sUriMatcher.addURI(authority, "aisledetail/#", 1201);

        // Segment 1 is the store id and constrains every query on these paths; in the two-id form,
        // segment 2 is the aisle-name row id that update 801 keys both of its tables on.
        sUriMatcher.addURI(authority, "aislelistbystore/#", 800);
        sUriMatcher.addURI(authority, "aislelistbystore/#/#", 801);

        sUriMatcher.addURI(authority, "itempackage", 900);
        sUriMatcher.addURI(authority, "itempackage/#", 901);
        // Segment 1 is the list item id whose packages are wanted; the two-id form adds the
        // package row id in segment 2.
        sUriMatcher.addURI(authority, "itempackagebyitem/#", 1000);
        sUriMatcher.addURI(authority, "itempackagebyitem/#/#", 1001);

        sUriMatcher.addURI(authority, "user", 1100);
        sUriMatcher.addURI(authority, "user/#", 1101);

        // Insert-only paths: segment 1 is the package source kind (0 reads the item provider,
        // anything else this provider) and segment 2 is the source row id whose packages get
        // copied to the new item. query has no case for them and throws.
        sUriMatcher.addURI(authority, "listitemsearch/#/#", 102);
        sUriMatcher.addURI(authority, "favoriteslistitemsearch/#/#", 402);

        sUriMatcher.addURI(authority, "offerslist", 1700);
        sUriMatcher.addURI(authority, "offerslist/#", 1701);
        sUriMatcher.addURI(authority, "offerslist/category/#", 1702);
        sUriMatcher.addURI(authority, "offerslist/sponsored_category/#/*", 1703);

        sUriMatcher.addURI(authority, "featuredprograms", 1900);
        sUriMatcher.addURI(authority, "featuredprograms/#", 1901);

        sUriMatcher.addURI(authority, "selectedofferslist", 1800);
        sUriMatcher.addURI(authority, "selectedofferslist/#", 1801);

        // Dedup forms: insert 403 behaves like 402 and also sets dedupid, and update 502 gives an
        // existing item a fresh dedupid.
        sUriMatcher.addURI(authority, "favoriteslistitemsearch/dedup/#/#", 403);
        sUriMatcher.addURI(authority, "historylistitemsearch/dedup/#", 502);
    }

    /**
     * A random UUID string is 36 characters, four of them dashes, so this returns 32 hex
     * characters. It fills the uuid column of every seeded row and of inserts that arrive without
     * one.
     */
    private String getUUID() {
        String uuid = UUID.randomUUID().toString();
        uuid = uuid.replace("-","");
        return uuid;
    }

    /**
     * Set by onCreate to the most recently created provider instance; static code reaches the
     * database through it.
     */
    private static GroceryIQUserDataProvider sInstance = null;

    /**
     * Returns null until a provider instance exists. Otherwise it opens the database writable,
     * which may run onCreate or onUpgrade if this is the first open.
     */
    public static final synchronized SQLiteDatabase getDBInstance() {
        return (sInstance == null) ? null : sInstance.mDBHelper.getWritableDatabase();
    }

    private DatabaseHelper mDBHelper;

    /**
     * An inner, non-static class, so its helpers can call the provider's getContext() and
     * getUUID().
     */
    class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Chunk size in bytes used by executeSQLFile when reading a raw SQL resource.
         */
        private static final int BUFFER_SZ = 1024;

        /**
         * SQLiteOpenHelper calls onCreate when the file does not exist and onUpgrade when the
         * stored version is lower than Database.VERSION; neither runs until a database is first
         * requested.
         */
        DatabaseHelper(Context context) {
            super(context, Database.NAME, null, Database.VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            executeSQLFile(db, Database.INITIAL_SQL_RESOURCE);
            initializeDatabase(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
            if (oldVersion == 6) {
                executeSQLFile(db, Database.UPGRADE_6_1101_SQL_RESOURCE);
                executeSQLFile(db, Database.UPGRADE_1101_1102_SQL_RESOURCE);
                executeSQLFile(db, Database.UPGRADE_1102_1103_SQL_RESOURCE);
            } else if (oldVersion == 1101) {
                executeSQLFile(db, Database.UPGRADE_1101_1102_SQL_RESOURCE);
                executeSQLFile(db, Database.UPGRADE_1102_1103_SQL_RESOURCE);
            } else if (oldVersion == 1102) {
                executeSQLFile(db, Database.UPGRADE_1102_1103_SQL_RESOURCE);
            }
        }

        /**
         * Reads the whole raw resource into one string, splits it on ';', and executes each
         * non-empty trimmed statement with its ';' put back. A ';' inside a string literal or a
         * trigger body would therefore split that statement in two. A SQLiteException is logged
         * and rethrown, while an IOException is only logged.
         */
        private void executeSQLFile(SQLiteDatabase db, int res) {
            byte[] buffer = new byte[BUFFER_SZ];
            String createStatements = "";
            InputStream inStream = getContext().getResources().openRawResource(res);
            try {
                // Zeroing the buffer after each chunk means a short last read leaves NUL
                // characters after the data, not bytes left over from the previous chunk. trim()
                // later strips those NULs, because it removes every character at or below U+0020.
                while (inStream.read(buffer) > 0) {
                    createStatements = createStatements + new String(buffer);
                    Arrays.fill(buffer, (byte) 0);
                }
                StringTokenizer statements = new StringTokenizer(createStatements, ";");
                while (statements.hasMoreTokens()) {
                    String nextStatement = statements.nextToken().trim() + ";";
                    // A token that trimmed down to nothing becomes just ";" (length 1) and is
                    // skipped, which covers the text after the final ';'.
                    if (nextStatement.length() > 1) {
                        db.execSQL(nextStatement);
                    }
                }
            } catch (SQLiteException e) {
                Log.e(TAG, "Error installing item database.");
                e.printStackTrace();
                // Rethrowing lets SQLiteOpenHelper abandon the open, so a failed script does not
                // leave the new version number recorded.
                throw e;
            } catch (IOException e) {
                Log.e(TAG,"Error installing item database.");
                // A read failure happens before any statement is parsed, so no statement from this
                // file runs, and the caller carries on as if the script had succeeded.
                e.printStackTrace();
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        Log.e(TAG,"Error closing database install source file.");
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Store id 0 is the row that moveItemToAnyStore moves items to, and the row that the store
         * URIs refuse to address. Here it is only stamped with a modtime and uuid and given
         * aisles. A second, visible store named "Grocery Store" is then inserted and seeded with
         * aisles of its own.
         */
        private void initializeDatabase(SQLiteDatabase db) {
            ContentValues storeValues = new ContentValues();
            storeValues.put("modtime", System.currentTimeMillis());
            storeValues.put("uuid", getUUID());
            long storeId = 0;
            db.update("stores", storeValues, "id = ?", new String[] { Long.toString(storeId) });
            initializeAislesForStore(db, storeId);
            storeValues = new ContentValues();
            storeValues.put("modtime", System.currentTimeMillis());
            storeValues.put("deleted", 0);
            storeValues.put("name", "Grocery Store");
            storeValues.put("storeitemsonly", 0);
            storeValues.put("uuid", getUUID());
            // insert returns the new row id, and that id becomes the storeid of every aisledetail
            // row created in the next call.
            storeId = db.insert("stores", "name", storeValues);
            initializeAislesForStore(db, storeId);
        }

        /**
         * Queries the item provider's categories, ordered by category name, through the content
         * resolver. For each category it inserts a new aislenames row and one aisledetail row
         * tying that name to storeId. Every call creates fresh name rows, so two stores never
         * share an aislenames row. A null cursor seeds nothing, and the item database is closed on
         * both paths.
         */
        private void initializeAislesForStore(SQLiteDatabase db, long storeId) {
            String[] projection = { "_id", "category" };
            Cursor catCursor = getContext().getContentResolver().query(GroceryIQItemProvider.OpCategorySearch.CONTENT_URI, projection, null, null,
                    "itemcategory.category");
            if (catCursor == null) {
                GroceryIQItemProvider.closeDb();
            } else {
                int colIdIndex = catCursor.getColumnIndexOrThrow("_id");
                int colCategoryIndex = catCursor.getColumnIndexOrThrow("category");
                int sequence = 0;

                // sequence moves forward with the cursor, so categories A, B and C seeded in that
                // order get aisle sequences 0, 1 and 2.
                for (boolean hasItem = catCursor.moveToFirst(); hasItem; hasItem = catCursor.moveToNext(), ++sequence) {
                    long categoryId = catCursor.getLong(colIdIndex);
                    String category = catCursor.getString(colCategoryIndex);
                    ContentValues aisleNamesValues = new ContentValues();
                    aisleNamesValues.put("categoryid", categoryId);
                    aisleNamesValues.put("name", category);
                    aisleNamesValues.put("uuid", getUUID());
                    // The id returned for the new name row links the aisledetail row to it.
                    long aisleNamesId = db.insert("aislenames", "categoryid", aisleNamesValues);

                    ContentValues aisleDetailValues = new ContentValues();
                    aisleDetailValues.put("aislenameid", aisleNamesId);
                    aisleDetailValues.put("categoryid", categoryId);
                    aisleDetailValues.put("storeid", storeId);
                    aisleDetailValues.put("sequence", sequence);
                    aisleDetailValues.put("uuid", getUUID());
                    aisleDetailValues.put("modtime", System.currentTimeMillis());
                    db.insert("aisledetail", "aislenameid", aisleDetailValues);
                }
                catCursor.close();
                GroceryIQItemProvider.closeDb();
            }

        }

        /**
         * Copies package rows onto list item destId. When src is 0 they come from the item
         * provider's packages for item srcId and are stored unselected. For any other src they
         * come from this provider's own listitempackage rows for list item srcId, read through the
         * resolver and so through query code 1000, and keep their selected flag. A null or empty
         * cursor copies nothing.
         */
        private void initializePackagesForItem(SQLiteDatabase db, long destId, int src, long srcId) {
            Cursor packageCursor = null;
            if (src == 0) {
                String[] projection = { "upc", "units", "uom", "container", "c_units", "c_uom", "c_container" };
                Uri contentUri = ContentUris.withAppendedId(GroceryIQItemProvider.OpPackagesByItem.CONTENT_URI, srcId);
                packageCursor = getContext().getContentResolver().query(contentUri, projection, null, null,
                        "itempackage.container");
            } else {
                String[] projection = { ListItemPackageTableDef.QUALIFIED_UPC, ListItemPackageTableDef.QUALIFIED_UNITS,
                        ListItemPackageTableDef.QUALIFIED_UOM, ListItemPackageTableDef.QUALIFIED_CONTAINER, ListItemPackageTableDef.QUALIFIED_C_UNITS,
                        ListItemPackageTableDef.QUALIFIED_C_UOM, ListItemPackageTableDef.QUALIFIED_C_CONTAINER, ListItemPackageTableDef.QUALIFIED_SELECTED };
                Uri contentUri = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpItemPackageListByItem.CONTENT_URI, srcId);
                packageCursor = getContext().getContentResolver().query(contentUri, projection, null, null,
                        GroceryIQUserDataOperations.OpItemPackageListByItem.DEFAULT_ORDER);
            }
            if (packageCursor == null || packageCursor.getCount() == 0) {
                if (packageCursor != null) {
                    packageCursor.close();
                }
                GroceryIQItemProvider.closeDb();
                return;
            }
            int colUPCIndex;
            int colUnitsIndex;
            int colUOMIndex;
            int colContainerIndex;
            int colC_UnitsIndex;
            int colC_UOMIndex;
            int colC_ContainerIndex;
            int colC_SelectedIndex;
            // The item provider's cursor exposes plain column names, while this provider's
            // projection uses qualified names, so the lookups differ. getColumnIndexOrThrow throws
            // IllegalArgumentException if a name is missing. The selected index stays -1 for src 0
            // because that column is never read there.
            if (src == 0) {
                colUPCIndex = packageCursor.getColumnIndexOrThrow("upc");
                colUnitsIndex = packageCursor.getColumnIndexOrThrow("units");
                colUOMIndex = packageCursor.getColumnIndexOrThrow("uom");
                colContainerIndex = packageCursor.getColumnIndexOrThrow("container");
                colC_UnitsIndex = packageCursor.getColumnIndexOrThrow("c_units");
                colC_UOMIndex = packageCursor.getColumnIndexOrThrow("c_uom");
                colC_ContainerIndex = packageCursor.getColumnIndexOrThrow("c_container");
                colC_SelectedIndex = -1;
            } else {
                colUPCIndex = packageCursor.getColumnIndexOrThrow(ListItemPackageTableDef.QUALIFIED_UPC);
                colUnitsIndex = packageCursor.getColumnIndexOrThrow(ListItemPackageTableDef.QUALIFIED_UNITS);
                colUOMIndex = packageCursor.getColumnIndexOrThrow(ListItemPackageTableDef.QUALIFIED_UOM);
                colContainerIndex = packageCursor.getColumnIndexOrThrow(ListItemPackageTableDef.QUALIFIED_CONTAINER);
                colC_UnitsIndex = packageCursor.getColumnIndexOrThrow(ListItemPackageTableDef.QUALIFIED_C_UNITS);
                colC_UOMIndex = packageCursor.getColumnIndexOrThrow(ListItemPackageTableDef.QUALIFIED_C_UOM);
                colC_ContainerIndex = packageCursor.getColumnIndexOrThrow(ListItemPackageTableDef.QUALIFIED_C_CONTAINER);
                colC_SelectedIndex = packageCursor.getColumnIndexOrThrow(ListItemPackageTableDef.QUALIFIED_SELECTED);
            }

            for (boolean hasPackage = packageCursor.moveToFirst(); hasPackage; hasPackage = packageCursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("itemid", destId);
                values.put("upc", packageCursor.getString(colUPCIndex));
                values.put("units", packageCursor.getString(colUnitsIndex));
                // uom and c_uom are kept as integers; createPackagingString later turns them into
                // abbreviations through UNITS_OF_MEASURE_ABBR.
                values.put("uom", packageCursor.getInt(colUOMIndex));
                values.put("container", packageCursor.getString(colContainerIndex));
                values.put("c_units", packageCursor.getString(colC_UnitsIndex));
                values.put("c_uom", packageCursor.getInt(colC_UOMIndex));
                values.put("c_container", packageCursor.getString(colC_ContainerIndex));
                values.put("uuid", getUUID());
                // Packages copied from the item provider all start unselected; copies from another
                // list item keep that item's chosen package.
                if (src == 0) {
                    values.put("selected", 0);
                } else {
                    values.put("selected", packageCursor.getInt(colC_SelectedIndex));
                }

                db.insert("listitempackage", "itemid", values);
            }
            packageCursor.close();
            GroceryIQItemProvider.closeDb();
        }

        /**
         * Finds a store id through aisledetail and stamps that store's modtime. Codes 801 and 1400
         * match on aislenameid and 1200 on the detail row id; for any other code the selection
         * stays null and the first aisledetail row of the whole table is used. With no matching
         * row, getLong on the empty cursor throws.
         */
        private void updateStoreModTime(SQLiteDatabase db, int uriId, long id) {
            String[] projection = { "storeid" };
            String selection = null;
            long storeId;
            switch (uriId) {
            case 801:
            case 1400:
                selection = "aislenameid = " + id;
                break;
            case 1200:
                selection = "id = " + id;
                break;
            }
            Cursor aislecursor = db.query("aisledetail", projection, selection, null, null, null, null);
            aislecursor.moveToFirst();
            storeId = aislecursor.getLong(0);
            selection = "id = " + storeId;
            ContentValues values = new ContentValues();
            values.put("modtime", System.currentTimeMillis());
            db.update("stores", values, selection, null);
        }
    }

    @Override
    public synchronized boolean onCreate() {
        mDBHelper = new DatabaseHelper(getContext());
        sInstance = this;
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch (sUriMatcher.match(uri)) {
        case 100:
        case 200:
        case 300:
        case 400:
        case 403:
        case 500:
        case 1500:
            type = USERDATA_ITEM_LIST_CONTENT_TYPE;
            break;
        case 101:
        case 201:
        case 301:
        case 401:
        case 501:
        case 502:
        case 1501:
        case 1502:
            type = USERDATA_ITEM_CONTENT_TYPE;
            break;
        case 600:
        case 1600:
        case 2000:
            type = USERDATA_STORES_LIST_CONTENT_TYPE;
            break;
        case 601:
        case 1601:
        case 2001:
            type = USERDATA_STORES_CONTENT_TYPE;
            break;
        case 700:
        case 800:
            type = USERDATA_AISLES_LIST_CONTENT_TYPE;
            break;
        case 701:
        case 801:
            type = USERDATA_AISLES_CONTENT_TYPE;
            break;
        case 1400:
            type = USERDATA_AISLE_NAMES_LIST_CONTENT_TYPE;
            break;
        case 1401:
            type = USERDATA_AISLE_NAMES_CONTENT_TYPE;
            break;
        case 901:
        case 1001:
            type = USERDATA_PACKAGES_CONTENT_TYPE;
            break;
        case 900:
        case 1000:
        case 402:
        case 102:
            type = USERDATA_PACKAGES_LIST_CONTENT_TYPE;
            break;
        case 1100:
            type = USERDATA_EMAIL_LIST_CONTENT_TYPE;
            break;
        case 1101:
            type = USERDATA_EMAIL_CONTENT_TYPE;
            break;
        case 1200:
            type = USERDATA_AISLE_DETAIL_LIST_CONTENT_TYPE;
            break;
        case 1201:
            type = USERDATA_AISLE_DETAIL_CONTENT_TYPE;
            break;
        case 1700:
        case 1702:
        case 1703:
            type = USERDATA_OFFERS_LIST_CONTENT_TYPE;
            break;
        case 1701:
            type = USERDATA_OFFERS_CONTENT_TYPE;
            break;
        case 1800:
            type = USERDATA_SELECTED_OFFERS_LIST_CONTENT_TYPE;
            break;
        case 1801:
            type = USERDATA_SELECTED_OFFERS_CONTENT_TYPE;
            break;
        case 1900:
            type = USERDATA_FEATUREDPROGRAMS_LIST_CONTENT_TYPE;
            break;
        case 1901:
            type = USERDATA_FEATUREDPROGRAMS_CONTENT_TYPE;
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String sCacheId;
        String sOfferIdList = null;
        // With one segment, sCacheId is that segment. Otherwise the last two segments are taken:
        // offerslist/category/42 gives "category" and "42", which case 1702 swaps so the category
        // is "42", and offerslist/sponsored_category/42/7,9 gives category "42" and list "7,9". A
        // URI with no path segments makes get(-1) throw.
        List<String> segments = uri.getPathSegments();
        int segmentSz = segments.size();
        if (segmentSz < 2) {
            sCacheId = segments.get(segmentSz - 1);
        } else {
            sCacheId = segments.get(segmentSz - 2);
            sOfferIdList = segments.get(segmentSz - 1);
        }
        int uriCode = sUriMatcher.match(uri);

        switch (uriCode) {
        case 100:
        case 101:
            qb.setTables(GroceryIQUserDataOperations.OpCurrentListItemSearch.ANY_STORE_TABLES);
            GroceryIQUserDataOperations.OpCurrentListItemSearch.applyProjectionMap(projection);
            qb.appendWhere(GroceryIQUserDataOperations.OpCurrentListItemSearch.SELECTION);
            // Every case appends its default order after any caller order, so "name DESC" becomes
            // "name DESC, <default>" and the default only breaks ties.
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GroceryIQUserDataOperations.OpCurrentListItemSearch.DEFAULT_ORDER;
            } else {
                sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpCurrentListItemSearch.DEFAULT_ORDER;
            }
            // The id from segment 1 is joined with " AND " because SELECTION was already appended.
            // For code 100, a selection that names the qualified store id column swaps in the
            // store-specific table set with the first argument substituted as an escaped literal;
            // selectionArgs are still passed unchanged to the final query.
            if (uriCode == 101) {
                // If querying a particular item, add that to the where clause.
                qb.appendWhere(" AND " + GroceryIQUserDataOperations.OpCurrentListItemSearch.getIdColumnName() + " = "
                        + uri.getPathSegments().get(1));
            } else if ((!TextUtils.isEmpty(selection)) && (selection.contains(ListItemsTableDef.QUALIFIED_STOREID)) && (selectionArgs != null) && (selectionArgs.length > 0)) {
                // This requires that any query on a particular store id must be
                // the first where clause...
                qb.setTables(GroceryIQUserDataOperations.OpCurrentListItemSearch.TABLES.replace(ListItemsTableDef.QUALIFIED_STOREID,
                        DatabaseUtils.sqlEscapeString(selectionArgs[0])));
            }
            break;
        case 200:
        case 201:
            qb.setTables(GroceryIQUserDataOperations.OpUnselectedListItemSearch.ANY_STORE_TABLES);
            GroceryIQUserDataOperations.OpUnselectedListItemSearch.applyProjectionMap(projection);
            qb.appendWhere(GroceryIQUserDataOperations.OpUnselectedListItemSearch.SELECTION);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GroceryIQUserDataOperations.OpUnselectedListItemSearch.DEFAULT_ORDER;
            } else {
                sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpUnselectedListItemSearch.DEFAULT_ORDER;
            }
            if (uriCode == 201) {
                // If querying a particular item, add that to the where clause.
                qb.appendWhere(" AND " + GroceryIQUserDataOperations.OpUnselectedListItemSearch.getIdColumnName() + " = "
                        + uri.getPathSegments().get(1));
            }
            break;
        case 300:
        case 301:
            qb.setTables(GroceryIQUserDataOperations.OpSelectedListItemSearch.ANY_STORE_TABLES);
            GroceryIQUserDataOperations.OpSelectedListItemSearch.applyProjectionMap(projection);
            qb.appendWhere(GroceryIQUserDataOperations.OpSelectedListItemSearch.SELECTION);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GroceryIQUserDataOperations.OpSelectedListItemSearch.DEFAULT_ORDER;
            } else {
                sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpSelectedListItemSearch.DEFAULT_ORDER;
            }
            if (uriCode == 301) {
                // If querying a particular item, add that to the where clause.
                qb.appendWhere(" AND " + GroceryIQUserDataOperations.OpSelectedListItemSearch.getIdColumnName() + " = "
                        + uri.getPathSegments().get(1));
            }
            break;
        case 400:
        case 401:
            qb.setTables(GroceryIQUserDataOperations.OpFavoritesListItemSearch.ANY_STORE_TABLES);
            GroceryIQUserDataOperations.OpFavoritesListItemSearch.applyProjectionMap(projection);
            qb.appendWhere(GroceryIQUserDataOperations.OpFavoritesListItemSearch.SELECTION);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GroceryIQUserDataOperations.OpFavoritesListItemSearch.DEFAULT_ORDER;
            } else {
                sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpFavoritesListItemSearch.DEFAULT_ORDER;
            }
            if (uriCode == 401) {
                // If querying a particular item, add that to the where clause.
                qb.appendWhere(" AND " + GroceryIQUserDataOperations.OpFavoritesListItemSearch.getIdColumnName() + " = "
                        + uri.getPathSegments().get(1));
            }
            break;
        case 500:
        case 501:
            qb.setTables(GroceryIQUserDataOperations.OpHistoryListItemSearch.ANY_STORE_TABLES);
            GroceryIQUserDataOperations.OpHistoryListItemSearch.applyProjectionMap(projection);
            qb.appendWhere(GroceryIQUserDataOperations.OpHistoryListItemSearch.SELECTION);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GroceryIQUserDataOperations.OpHistoryListItemSearch.DEFAULT_ORDER;
            } else {
                sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpHistoryListItemSearch.DEFAULT_ORDER;
            }
            if (uriCode == 501) {
                // If querying a particular item, add that to the where clause.
                qb.appendWhere(" AND " + GroceryIQUserDataOperations.OpHistoryListItemSearch.getIdColumnName() + " = "
                        + uri.getPathSegments().get(1));
            }
            break;
        case 600:
        case 601:
            qb.setTables("stores");
            GroceryIQUserDataOperations.OpStoresList.applyProjectionMap(projection);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GroceryIQUserDataOperations.OpStoresList.DEFAULT_ORDER;
            } else {
                sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpStoresList.DEFAULT_ORDER;
            }
            // A single-store lookup filters only by id, so it returns a row that the list form's
            // SELECTION would leave out.
            if (uriCode == 601) {
                // If querying a particular item, add that to the where clause.
                if (uri.getPathSegments().get(1).equals("0")) {
                    // Always throw IllegalArgumentException for invalid URI's.
                    throw new IllegalArgumentException("Query aborted, " + "cannot specify row id 0 in this query." + uri);
                }
                qb.appendWhere(GroceryIQUserDataOperations.OpStoresList.getIdColumnName() + " = " + uri.getPathSegments().get(1));
            } else {
                qb.appendWhere(GroceryIQUserDataOperations.OpStoresList.SELECTION);
            }
            break;
        case 1600:
        case 1601:
            qb.setTables("stores");
            GroceryIQUserDataOperations.OpVisibleStoresList.applyProjectionMap(projection);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GroceryIQUserDataOperations.OpVisibleStoresList.DEFAULT_ORDER;
            } else {
                sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpVisibleStoresList.DEFAULT_ORDER;
            }
            // Unlike 601 and 2001, this single-row form accepts row id 0.
            if (uriCode == 1601) {
                // If querying a particular item, add that to the where clause.
                qb.appendWhere(GroceryIQUserDataOperations.OpVisibleStoresList.getIdColumnName() + " = " + uri.getPathSegments().get(1));
            } else {
                qb.appendWhere(GroceryIQUserDataOperations.OpVisibleStoresList.SELECTION);
            }
            break;
        case 2000:
        case 2001:
            qb.setTables("stores");
            GroceryIQUserDataOperations.OpAllStoresList.applyProjectionMap(projection);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GroceryIQUserDataOperations.OpAllStoresList.DEFAULT_ORDER;
            } else {
                sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpAllStoresList.DEFAULT_ORDER;
            }
            if (uriCode == 2001) {
                // If querying a particular item, add that to the where clause.
                if (uri.getPathSegments().get(1).equals("0")) {
                    // Always throw IllegalArgumentException for invalid URI's.
                    throw new IllegalArgumentException("Query aborted, " + "cannot specify row id 0 in this query." + uri);
                }
                qb.appendWhere(GroceryIQUserDataOperations.OpAllStoresList.getIdColumnName() + " = " + uri.getPathSegments().get(1));
            } else {
                qb.appendWhere(GroceryIQUserDataOperations.OpAllStoresList.SELECTION);
            }
            break;
        case 700:
        case 701:
            qb.setTables(GroceryIQUserDataOperations.OpAislesList.TABLES);
            GroceryIQUserDataOperations.OpAislesList.applyProjectionMap(projection);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GroceryIQUserDataOperations.OpAislesList.DEFAULT_ORDER;
            } else {
                sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpAislesList.DEFAULT_ORDER;
            }
            if (uriCode == 701) {
                // If querying a particular item, add that to the where clause.
                qb.appendWhere(GroceryIQUserDataOperations.OpAislesList.getIdColumnName() + " = " + uri.getPathSegments().get(1));
            }
            break;
        case 1400:
        case 1401:
            qb.setTables("aislenames");
            GroceryIQUserDataOperations.OpAisleNames.applyProjectionMap(projection);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GroceryIQUserDataOperations.OpAisleNames.DEFAULT_ORDER;
            } else {
                sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpAisleNames.DEFAULT_ORDER;
            }
            if (uriCode == 1401) {
                // If querying a particular item, add that to the where clause.
                qb.appendWhere(GroceryIQUserDataOperations.OpAisleNames.getIdColumnName() + " = " + uri.getPathSegments().get(1));
            }
            break;
        case 800:
        case 801:
            qb.setTables(GroceryIQUserDataOperations.OpAislesListByStore.TABLES);
            GroceryIQUserDataOperations.OpAislesListByStore.applyProjectionMap(projection);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GroceryIQUserDataOperations.OpAislesListByStore.DEFAULT_ORDER;
            } else {
                sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpAislesListByStore.DEFAULT_ORDER;
            }
            // The store id from segment 1 filters every aisle query on this path; code 801 further
            // narrows it to the row id taken from segment 2.
            qb.appendWhere(AisleDetailTableDef.QUALIFIED_STOREID + " = " + uri.getPathSegments().get(1));
            if (uriCode == 801) {
                // If querying a particular item, add that to the where clause.
                qb.appendWhere(" AND " + GroceryIQUserDataOperations.OpAislesListByStore.getIdColumnName() + " = " + uri.getPathSegments().get(2));
            }
            break;
        case 900:
        case 901:
            qb.setTables("listitempackage");
            GroceryIQUserDataOperations.OpItemPackageList.applyProjectionMap(projection);
            if (TextUtils.isEmpty(sortOrder)) {
                // Package rows default to sorting by container, appended after any caller order.
                sortOrder = "container";
            } else {
                sortOrder = sortOrder + ", " + "container";
            }
            if (uriCode == 901) {
                // If querying a particular item, add that to the where clause.
                qb.appendWhere(GroceryIQUserDataOperations.OpItemPackageList.getIdColumnName() + " = " + uri.getPathSegments().get(1));
            }
            break;
        case 1000:
        case 1001:
            qb.setTables("listitempackage");
            GroceryIQUserDataOperations.OpItemPackageListByItem.applyProjectionMap(projection);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GroceryIQUserDataOperations.OpItemPackageListByItem.DEFAULT_ORDER;
            } else {
                sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpItemPackageListByItem.DEFAULT_ORDER;
            }
            // The item id in segment 1 always restricts the package rows; the two-id form also
            // pins the package row id from segment 2.
            qb.appendWhere(ListItemPackageTableDef.QUALIFIED_ITEMID + " = " + uri.getPathSegments().get(1));
            if (uriCode == 1001) {
                // If querying a particular item, add that to the where clause.
                qb.appendWhere(" AND " + GroceryIQUserDataOperations.OpItemPackageListByItem.getIdColumnName() + " = " + uri.getPathSegments().get(2));
            }
            break;
        case 1100:
        case 1101:
            qb.setTables("users");
            GroceryIQUserDataOperations.OpUserEmail.applyProjectionMap(projection);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GroceryIQUserDataOperations.OpUserEmail.DEFAULT_ORDER;
            } else {
                sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpUserEmail.DEFAULT_ORDER;
            }
            if (uriCode == 1101) {
                // If querying a particular item, add that to the where clause.
                qb.appendWhere(GroceryIQUserDataOperations.OpUserEmail.getIdColumnName() + " = " + uri.getPathSegments().get(1));
            }
            break;
        case 1200:
        case 1201:
            qb.setTables("aisledetail");
            GroceryIQUserDataOperations.OpAisleDetail.applyProjectionMap(projection);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GroceryIQUserDataOperations.OpAisleDetail.DEFAULT_ORDER;
            } else {
                sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpAisleDetail.DEFAULT_ORDER;
            }
            if (uriCode == 1201) {
                // If querying a particular item, add that to the where clause.
                qb.appendWhere(GroceryIQUserDataOperations.OpAisleDetail.getIdColumnName() + " = " + uri.getPathSegments().get(1));
            }
            break;
        case 1500:
        case 1501:
            qb.setTables("listitems");
            GroceryIQUserDataOperations.OpItemsList.applyProjectionMap(projection);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GroceryIQUserDataOperations.OpItemsList.DEFAULT_ORDER;
            } else {
                sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpItemsList.DEFAULT_ORDER;
            }
            if (uriCode == 1501) {
                // If querying a particular item, add that to the where clause.
                qb.appendWhere(GroceryIQUserDataOperations.OpItemsList.getIdColumnName() + " = " + uri.getPathSegments().get(1));
            }
            break;
        case 1700:
        case 1701:
            qb.setTables("offers");
            GroceryIQUserDataOperations.OpOffersList.applyProjectionMap(projection);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GroceryIQUserDataOperations.OpOffersList.DEFAULT_ORDER;
            } else {
                sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpOffersList.DEFAULT_ORDER;
            }
            if (uriCode == 1701) {
                // If querying a particular item, add that to the where clause.
                qb.appendWhere(GroceryIQUserDataOperations.OpOffersList.getIdColumnName() + " = " + uri.getPathSegments().get(1));
            }
            break;
        // There is no break here: 1702 falls into the 1703 code once it has replaced sCacheId with
        // the category id from the last segment. Both codes then share the offers table, and a
        // category of "0" means a plain unranked offers query with no where.
        case 1702:
            if (!TextUtils.isEmpty(sOfferIdList)) {
                sCacheId = sOfferIdList;
            }
        case 1703:
            qb.setTables("offers");
            if (sCacheId.equals("0")) {
                GroceryIQUserDataOperations.OpOffersList.applyProjectionMap(projection);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = GroceryIQUserDataOperations.OpOffersList.DEFAULT_ORDER;
                } else {
                    sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpOffersList.DEFAULT_ORDER;
                }
            } else {
                // A non-zero category switches to the union projection map and order, and the
                // union itself is built after the switch.
                GroceryIQUserDataOperations.OpOffersList.applyUnionProjectionMap(projection);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = GroceryIQUserDataOperations.OpOffersList.CATEGORY_UNION_ORDER;
                } else {
                    sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpOffersList.CATEGORY_UNION_ORDER;
                }
            }
            break;
        case 1800:
        case 1801:
            qb.setTables("listoffers");
            GroceryIQUserDataOperations.OpSelectedOffersList.applyProjectionMap(projection);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GroceryIQUserDataOperations.OpSelectedOffersList.DEFAULT_ORDER;
            } else {
                sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpSelectedOffersList.DEFAULT_ORDER;
            }
            if (uriCode == 1801) {
                // If querying a particular item, add that to the where clause.
                qb.appendWhere(GroceryIQUserDataOperations.OpSelectedOffersList.getIdColumnName() + " = " + uri.getPathSegments().get(1));
            }
            break;
        case 1900:
        case 1901:
            qb.setTables("featuredprograms");
            GroceryIQUserDataOperations.OpFeaturedPrograms.applyProjectionMap(projection);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GroceryIQUserDataOperations.OpFeaturedPrograms.DEFAULT_ORDER;
            } else {
                sortOrder = sortOrder + ", " + GroceryIQUserDataOperations.OpFeaturedPrograms.DEFAULT_ORDER;
            }
            if (uriCode == 1901) {
                // If querying a particular item, add that to the where clause.
                qb.appendWhere(GroceryIQUserDataOperations.OpFeaturedPrograms.getIdColumnName() + " = " + uri.getPathSegments().get(1));
            }
            break;

        default:
            throw new IllegalArgumentException("Query aborted, " + "Unknown URI " + uri);
        }

        // A readable handle is enough here, because query never writes.
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        Cursor c = null;
        if (((uriCode == 1702) || (uriCode == 1703)) && (!sCacheId.equals("0")))  {
            // Category offers are returned as a union, ranked by "resultsource"
            if (projection == null) {
                // A LIMIT "0" query returns no rows but still reports every column name, so the
                // union projection matches the table when the caller passed null.
                Cursor columnsCursor = db.query("offers", null, null, null, null, null, null, "0");
                projection = columnsCursor.getColumnNames();
                columnsCursor.close();
            }
            // The requested columns plus a trailing "resultsource". Each sub-query fills
            // resultsource with its own index, so every row records which ranking group it came
            // from.
            String[] unionProjection = new String[projection.length + 1];
            HashSet<String> columnsPresentInTable = new HashSet<String>();
            int i;
            for (i = 0; i < projection.length; ++i) {
                unionProjection[i] = projection[i];
                columnsPresentInTable.add(projection[i]);
            }
            unionProjection[projection.length] = "resultsource";
            // 1702 splits offers into two groups, those in the category and all others. 1703
            // splits them into three. With category 42 and list "7,9": group 0 is offerid IN
            // ('7','9'), group 1 is NOT IN that list with categoryid = 42, and group 2 is NOT IN
            // that list with categoryid != 42.
            String[] unionqueries = new String[(uriCode == 1702) ? 2 : 3];
            StringBuilder stringHelper = new StringBuilder();
            if (uriCode == 1702) {
                unionqueries[0] = stringHelper.append(OffersTableDef.QUALIFIED_CATEGORYID).append(" = ").append(sCacheId).toString();
                stringHelper.setLength(0);
                unionqueries[1] = stringHelper.append(OffersTableDef.QUALIFIED_CATEGORYID).append(" != ").append(sCacheId).toString();
                stringHelper.setLength(0);
            } else {
                // The offer ids are quoted as SQL literals, so an id list that looks numeric still
                // compares as text.
                String offerIdList = toSqlValueList(sOfferIdList);
                unionqueries[0] = stringHelper.append(OffersTableDef.QUALIFIED_OFFERID).append(" IN (")
                        .append(offerIdList).append(")").toString();
                stringHelper.setLength(0);
                unionqueries[1] = stringHelper.append("(").append(OffersTableDef.QUALIFIED_OFFERID).append
                        (" NOT IN (").append(offerIdList).append("))")
                        .append(" AND (").append(OffersTableDef.QUALIFIED_CATEGORYID).append(" = ")
                        .append(sCacheId).append(")").toString();
                stringHelper.setLength(0);
                unionqueries[2] = stringHelper.append("(").append(OffersTableDef.QUALIFIED_OFFERID).append
                        (" NOT IN (").append(offerIdList).append("))")
                        .append(" AND (").append(OffersTableDef.QUALIFIED_CATEGORYID).append(" != ")
                        .append(sCacheId).append(")").toString();
                stringHelper.setLength(0);

            }
            // The caller's selection is wrapped in parentheses and ANDed into every group, so an
            // OR inside it cannot escape the group condition.
            if (!TextUtils.isEmpty(selection)) {
                for (i = 0; i < unionqueries.length; ++i) {
                    stringHelper.setLength(0);
                    unionqueries[i] = stringHelper.append("(").append(selection).append(") AND (")
                            .append(unionqueries[i]).append(")").toString();
                }
            }
            for (i = 0; i < unionqueries.length; ++i) {
                SQLiteQueryBuilder unionSubQueryBuilder = new SQLiteQueryBuilder();
                unionSubQueryBuilder.setTables("offers");
                // Each group becomes its own SELECT over offers with the group index as the
                // resultsource value; the sort order is applied once to the whole union, with no
                // limit.
                unionqueries[i] = unionSubQueryBuilder.buildUnionSubQuery("resultsource", unionProjection, columnsPresentInTable,
                        projection.length - 1, Integer.toString(i),
                        unionqueries[i], selectionArgs, null, null);
            }
            String unionQuery = qb.buildUnionQuery(unionqueries, sortOrder, null);
            String[] unionArgs = null;
            // The caller's selection now appears once per group, so its arguments are repeated in
            // order: two arguments a and b with three groups bind as a, b, a, b, a, b.
            if (!TextUtils.isEmpty(selection) && (selectionArgs != null) && (selectionArgs.length > 0)) {
                unionArgs = new String[selectionArgs.length * unionqueries.length];
                for (i = 0; i < unionqueries.length; ++i) {
                    System.arraycopy(selectionArgs, 0, unionArgs, i * selectionArgs.length, selectionArgs.length);
                }
            }
            c = db.rawQuery(unionQuery, unionArgs);
        } else {
            // Plain path: the builder combines its appended where with the caller's selection and
            // sort, with no grouping or limit.
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
        }
        // The cursor is wrapped on both paths, so callers always receive the wrapper type.
        return new GroceryIQCursorWrapper(c);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        long rowId = -1;
        int uriCode = sUriMatcher.match(uri);
        // The converted values, not initialValues, are what gets written; the defaults below are
        // added after the conversion.
        ContentValues values = GroceryIQUserDataOperations.Operation.updateContentValues(initialValues);

        String srcTableDesc = "";
        String srcRowIdStr = "";
        boolean dedupItem = false;
        String dedupItemTable = "";
        String dedupItemColumn = "";
        String tableName;
        String nullColumnHack;

        // Validate the requested uri
        switch (uriCode) {
        // There is no break: 403 sets the dedup flags, falls into the 102/402 block to read the
        // source segments, and then into the list-item block for flags and defaults.
        // favoriteslistitemsearch/dedup/1/57 gives source kind "1" and source row "57".
        case 403:
            dedupItem = true;
            dedupItemTable = "listitems";
            dedupItemColumn = "dedupid";
        case 102:
        case 402: {
            int dedupUriLength = uri.getPathSegments().size();
            // The source kind and source row id are always the last two segments, so fewer than
            // three segments cannot hold them.
            if (dedupUriLength < 3) {
                throw new IllegalArgumentException("Insertion for uri " + uri + " requires a valid source and source id");
            }
            srcTableDesc = uri.getPathSegments().get(dedupUriLength - 2);
            srcRowIdStr = uri.getPathSegments().get(dedupUriLength - 1);
        }
        case 100:
        case 200:
        case 300:
        case 400:
        case 500: {
            // The flags come only from the code: 500 marks the row cleared, 400, 402 and 403 mark
            // it favorite, 300 marks it checked, and all of these are inserted undeleted.
            boolean clearedItem = (uriCode == 500);
            boolean favoriteItem = ((uriCode == 400) || (uriCode == 402) || (uriCode == 403));
            boolean checkedItem = (uriCode == 300);
            values.put("deleted", 0);
            values.put("cleared", (clearedItem ? 1 : 0));
            values.put("favorite", (favoriteItem ? 1 : 0));
            values.put("checked", (checkedItem ? 1 : 0));
            // modtime and uuid are filled only when absent, so a caller such as a sync can keep
            // its own values.
            if (values.get("modtime") == null) {
                values.put("modtime", System.currentTimeMillis());
            }
            if (values.get("uuid") == null) {
                values.put("uuid", getUUID());
            }
            tableName = "listitems";
            // nullColumnHack names the column SQLite sets to NULL when values is empty, so an
            // insert with no values still yields a row.
            nullColumnHack = "brand";
            break;
        }
        case 600:
        case 2000:
            tableName = "stores";
            nullColumnHack = "name";
            if (values.get("modtime") == null) {
                values.put("modtime", System.currentTimeMillis());
            }
            if (values.get("uuid") == null) {
                values.put("uuid", getUUID());
            }

            break;
        case 900:
            tableName = "listitempackage";
            nullColumnHack = "container";
            if (values.get("uuid") == null) {
                values.put("uuid", getUUID());
            }
            break;
        case 1100:
            tableName = "users";
            nullColumnHack = "id";
            break;
        case 1200:
            tableName = "aisledetail";
            nullColumnHack = "id";
            if (values.get("modtime") == null) {
                values.put("modtime", System.currentTimeMillis());
            }

            break;
        case 1400:
            tableName = "aislenames";
            nullColumnHack = "id";
            if (values.get("uuid") == null) {
                values.put("uuid", getUUID());
            }

            break;
        // 1502 sets the dedup flags and falls into 1500's plain listitems insert.
        case 1502:
            dedupItem = true;
            dedupItemTable = "listitems";
            dedupItemColumn = "dedupid";
        case 1500:
            tableName = "listitems";
            nullColumnHack = "id";
            break;
        case 1700:
            tableName = "offers";
            nullColumnHack = "id";

            break;
        case 1800:
            tableName = "listoffers";
            nullColumnHack = "id";

            break;
        case 1900:
            tableName = "featuredprograms";
            nullColumnHack = "id";

            break;

        default:
            throw new IllegalArgumentException("Insert aborted, Unknown URI " + uri);
        }

        // Insert into database.
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // Reads listitems' AUTOINCREMENT counter from SQLITE_SEQUENCE and stores counter + 1 as
        // dedupid, the id the next insert should receive; a counter of 120 gives dedupid 121. If
        // the sequence table has no row for the table, moveToFirst finds nothing and getInt
        // throws.
        if (dedupItem) {
            Cursor c  = db.query(
                    "SQLITE_SEQUENCE",
                    new String[] {"seq"},
                    "name = ?",
                    new String[] {dedupItemTable},
                    null,
                    null,
                    null);
            c.moveToFirst();
            // get next row id, then increment for next insert
            int nextRowId = c.getInt(0);
            ++nextRowId;
            values.put(dedupItemColumn, nextRowId);
            c.close();
        }
        try {
            // db.insert returns -1 on failure. A SQLiteException such as a locked database is only
            // logged, which also leaves rowId at -1.
            rowId = db.insert(tableName, nullColumnHack, values);
        } catch (SQLiteException e) {
            // This could be SQLiteDatabaseLockedException.
            Log.e(TAG, "SQLiteException, perhaps database is locked.", e);
        }
        // Dependent rows are seeded only after the item or store exists, because they are keyed on
        // the new rowId. The source kind is parsed from its path segment and passed to
        // initializePackagesForItem.
        if (rowId > 0) {
            switch (uriCode) {
                case 102:
                case 402:
                case 403:
                    mDBHelper.initializePackagesForItem(db, rowId, Integer.parseInt(srcTableDesc), Long.parseLong(srcRowIdStr));
                    break;
                case 600:
                case 2000:
                    mDBHelper.initializeAislesForStore(db, rowId);
                    break;
            }
            // Insert codes 100 and 102 rebuild the current list and 400, 402 and 403 rebuild
            // favorites. While cache updates are disabled, the matching dirty flag is set instead
            // so that enableItemCacheUpdate rebuilds that list later.
            GroceryIQItemCache cache = GroceryIQItemCache.getInstance(getContext());
            switch (uriCode) {
                case 100:
                case 102:
                    // Holding the class lock, which the static synchronized cache methods also
                    // use, keeps the enabled check and the dirty-flag write together relative to
                    // disable and enable calls.
                    synchronized (GroceryIQUserDataProvider.class) {
                        if (updateItemCacheEnabled()) {
                            cache.initializeList(GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
                        } else {
                            sItemListDirty = true;
                        }
                    }
                    break;
                case 400:
                case 402:
                case 403:
                    if (updateItemCacheEnabled()) {
                        cache.initializeList(GroceryIQUserDataOperations.OpFavoritesListItemSearch.CONTENT_URI);
                    } else {
                        sFavoritesListDirty = true;
                    }
                    break;
            }
            // The new row's URI is the request URI with the row id appended, while observers are
            // notified on the request URI itself.
            Uri rowURI = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(uri, null);
            sendIntentToRefreshWidget();

            return rowURI;
        }
        // A non-positive id other than -1 raises SQLException. A failure reported as -1 returns
        // the request URI with "/-1" appended, and no notification or broadcast is sent.
        if (rowId != -1) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        return ContentUris.withAppendedId(uri, rowId);
    }
    /**
     * The intent carries only the action, with no component or extras, so any receiver registered
     * for INTENT_ACTION_REFRESH_WIDGET gets it.
     */
    public void sendIntentToRefreshWidget() {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_REFRESH_WIDGET);
        getContext().sendBroadcast(intent);
    }

    /**
     * Moves every listitems row of store nStoreId to store 0 and stamps its modtime. Rows whose
     * category id is above the item provider's maximum category id are also reset to its default
     * category. Rows are updated one at a time so that a constraint failure on one row can be
     * retried with a new dedupid. delete runs this inside its own transaction.
     */
    public static void moveItemToAnyStore(String nStoreId, SQLiteDatabase db) {
        // Move the items to the right categories
        ContentValues itemStoreValue = new ContentValues();
        itemStoreValue.put("storeid", "0");
        itemStoreValue.put("modtime", System.currentTimeMillis());

        ContentValues itemStoreOtherValue = new ContentValues();
        itemStoreOtherValue.put("storeid", "0");
        itemStoreOtherValue.put("categoryid", GroceryIQItemProvider.getDefaultCategoryId());
        itemStoreOtherValue.put("modtime", System.currentTimeMillis());

        // First pass: collect the row ids whose category id lies above the maximum, so the second
        // pass knows which rows also need the default category.
        Cursor itemstoMoveCategory = db.query("listitems", new String[]
               {GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID},
                "storeid = ? AND " +
                GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID + " > ?",
                new String[] {nStoreId, Long.toString(GroceryIQItemProvider.getMaxCategoryId())}, null, null, null);

        HashSet <String>otherItemList = new HashSet <String>();
        for (boolean hasItem = itemstoMoveCategory.moveToFirst(); hasItem;hasItem = itemstoMoveCategory.moveToNext()) {
            otherItemList.add(itemstoMoveCategory.getString(0));
        }
        itemstoMoveCategory.close();
        // Second pass over every row of the store; each row gets one of the two shared value sets,
        // chosen by whether its id is in otherItemList.
        Cursor itemsToChange = db.query("listitems", new String[]
                {GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID},
                 "storeid = ?",
                 new String[] {nStoreId}, null, null, null);
        String   STD_WHERE_CLAUSE = GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID + " = ?";
        int lastDedupId = 0;
        for (boolean hasItem = itemsToChange.moveToFirst();hasItem;hasItem = itemsToChange.moveToNext()) {
            String nRow = itemsToChange.getString(0);
            String [] STD_WHERE_ARGS = new String[]{nRow};
            ContentValues values;
            if (otherItemList.contains(nRow)) {
                values = itemStoreOtherValue;
            } else {
                values = itemStoreValue;
            }
            try {
                db.update("listitems", values, STD_WHERE_CLAUSE, STD_WHERE_ARGS);
            } catch (SQLiteConstraintException e) {
                // This is most likely a collision of dedup so we need to change this
                ContentValues dedupValue = new ContentValues(values);

                // get next row id, then increment for next insert
                Cursor c  = db.query(
                        "SQLITE_SEQUENCE",
                        new String[] {"seq"},
                        "name = ?",
                        new String[] {"listitems"},
                        null,
                        null,
                        null);
                c.moveToFirst();

                // Updates do not advance SQLITE_SEQUENCE, so repeated collisions would keep
                // reading the same counter. Taking the max with lastDedupId keeps the new ids
                // rising: with seq 120, the first retry uses 121 and the next uses max(120, 121) +
                // 1 = 122.
                int nextRowId = Math.max(c.getInt(0), lastDedupId);
                ++nextRowId;
                lastDedupId = nextRowId;
                dedupValue.put("dedupid",  nextRowId);
                c.close();
                try {
                    db.update("listitems", dedupValue, STD_WHERE_CLAUSE, STD_WHERE_ARGS);
                } catch (SQLiteConstraintException e1) {
                    // A second constraint failure leaves that row in its old store and moves on to
                    // the next row.
                    Log.e(TAG, "SQLiteConstraintException, error moving item to Any Store.  Skipping.", e1);
                }
            }
        }
        itemsToChange.close();
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        String itemId = "";
        String constraint = "";
        int uriCode = sUriMatcher.match(uri);
        switch (uriCode) {
        case 101:
            // The list SELECTION limits the delete to rows that the list view would show; deleting
            // through a favorites id leaves the row in place unless it matches the favorites
            // selection.
            constraint = " AND (" + GroceryIQUserDataOperations.OpCurrentListItemSearch.SELECTION + ")";
            break;
        case 201:
            constraint = " AND (" + GroceryIQUserDataOperations.OpUnselectedListItemSearch.SELECTION + ")";
            break;
        case 301:
            constraint = " AND (" + GroceryIQUserDataOperations.OpSelectedListItemSearch.SELECTION + ")";
            break;
        case 401:
            constraint = " AND (" + GroceryIQUserDataOperations.OpFavoritesListItemSearch.SELECTION + ")";
            break;
        case 501:
            constraint = " AND (" + GroceryIQUserDataOperations.OpHistoryListItemSearch.SELECTION + ")";
            break;
        case 601:
        case 901:
        case 1101:
        case 1201:
        case 1401:
        case 1501:
        case 1701:
        case 1801:
        case 1901:
        case 2001:
            break;
        default:
            throw new IllegalArgumentException("Delete aborted, " + "Unknown URI " + uri);
        }

        // Every accepted code carries its row id in segment 1, so a single read serves them all.
        itemId = uri.getPathSegments().get(1);
        String tableName = "";
        String whereClause = "";
        switch (uriCode) {
        case 101:
        case 201:
        case 301:
        case 401:
        case 501:
        case 1501:
            tableName = "listitems";
            whereClause = "(" + ListItemsTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        case 601:
        case 2001:
            tableName = "stores";
            if (itemId.equals("0")) {
                // Always throw IllegalArgumentException for invalid URI's.
                throw new IllegalArgumentException("Update aborted, " + "cannot specify row id 0 in this statement." + uri);
            }
            whereClause = "(" + StoresTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        case 901:
            tableName = "listitempackage";
            whereClause = "(" + ListItemPackageTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        case 1101:
            tableName = "users";
            whereClause = "(" + UserEmailTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        case 1201:
            tableName = "aisledetail";
            whereClause = "(" + AisleDetailTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        case 1401:
            tableName = "aislenames";
            whereClause = "(" + AisleNamesTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        case 1701:
            tableName = "offers";
            whereClause = "(" + OffersTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        case 1801:
            tableName = "listoffers";
            whereClause = "(" + ListOffersTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        case 1901:
            tableName = "featuredprograms";
            whereClause = "(" + FeaturedProgramsTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        default:
            throw new IllegalArgumentException("Delete aborted, " + "Unknown URI " + uri);
        }
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count = 0;
        try {
            db.beginTransaction();
            count = db.delete(tableName, whereClause, whereArgs);

            switch (uriCode) {
            case 101:
            case 201:
            case 301:
            case 401:
            case 501:
                // delete the packages belonging to the deleted item
                db.delete("listitempackage", "itemid = ?", new String[] {itemId});
                break;
            case 601:
            case 2001:
                // need to first cascade store, aisledetail to aislenames
                db.delete("aislenames", AisleNamesTableDef.QUALIFIED_ROWID + " IN (SELECT aislenameid FROM aisledetail WHERE storeid = ?)",
                        new String [] {itemId});
                db.delete("aisledetail", "storeid = ?", new String [] {itemId});
                moveItemToAnyStore(itemId, db);
                break;
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // This could be SQLiteDatabaseLockedException.
            Log.e(TAG, "SQLiteException, perhaps database is locked.", e);
            // Without setTransactionSuccessful, endTransaction rolls back the main delete and
            // every cascade, and the count reported is 0.
            count = 0;
        } finally {
            // The inTransaction check means endTransaction is only called when a transaction is
            // open, for example if beginTransaction itself threw.
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
        // count is 0 or the number of deleted rows at this point, so this block runs after every
        // delete that gets this far. Only codes 101 and 401 touch the item cache.
        if (count >= 0) {
            GroceryIQItemCache cache = GroceryIQItemCache.getInstance(getContext());
            switch (uriCode) {
            case 101:
                if (updateItemCacheEnabled()) {
                    cache.initializeList(GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
                } else {
                    sItemListDirty = true;
                }
                break;
            case 401:
                if (updateItemCacheEnabled()) {
                    cache.initializeList(GroceryIQUserDataOperations.OpFavoritesListItemSearch.CONTENT_URI);
                } else {
                    sFavoritesListDirty = true;
                }
                break;
            }
            getContext().getContentResolver().notifyChange(uri, null);
            sendIntentToRefreshWidget();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        String itemId = "";

        int uriCode = sUriMatcher.match(uri);

        // The literal where "sync" is a flag, not SQL: it is cleared to null and turns off the
        // subtitle rebuild for this call.
        boolean sync = (where != null) && where.equals("sync");
        if (sync) {
            where = null;
        }

        boolean dedupItem = false;
        String dedupItemTable = "";
        String dedupItemColumn = "";
        // These checks use the caller's original keys, before conversion. The subtitle is rebuilt
        // when attributes or description change, or when a package is marked selected = 1.
        boolean updateDisplaySubtitle = (!sync && (values.containsKey(ListItemsTableDef.QUALIFIED_ATTRVALUES) || values.containsKey(ListItemsTableDef.QUALIFIED_DESCRIPTION) || (values
                .containsKey(ListItemPackageTableDef.QUALIFIED_SELECTED) && values.getAsInteger(ListItemPackageTableDef.QUALIFIED_SELECTED) == 1)));
        // Setting deleted = 1 on a store through 601 or 2001 is a soft delete; after the update
        // succeeds, its items move to store 0.
        boolean deleteStore = (values.containsKey(StoresTableDef.QUALIFIED_DELETED) && values.getAsInteger(StoresTableDef.QUALIFIED_DELETED) == 1);

        // The refresh mask is worked out from the original values before updateContentValues
        // converts them.
        byte refreshList = refreshAppListsOnUpdate(values.containsKey(ListItemsTableDef.QUALIFIED_DISPLAYTITLE), updateDisplaySubtitle, uriCode, uri,
                values);
        values = GroceryIQUserDataOperations.Operation.updateContentValues(values);

        String constraint = "";

        // itemIdLoc is the path segment that holds the row id, or -1 for the whole-list codes 300,
        // 400, 500 and 1700. historylistitemsearch/dedup/57 is code 502 with location 2, giving
        // "57".
        int itemIdLoc = -1;
        switch (uriCode) {
        case 101:
            constraint = " AND (" + GroceryIQUserDataOperations.OpCurrentListItemSearch.SELECTION + ")";
            itemIdLoc = 1;
            break;
        case 201:
            constraint = " AND (" + GroceryIQUserDataOperations.OpUnselectedListItemSearch.SELECTION + ")";
            itemIdLoc = 1;
            break;
        case 300:
            // Whole-list constraints start the where clause on their own, so they have no leading
            // " AND ".
            constraint = "(" + GroceryIQUserDataOperations.OpSelectedListItemSearch.SELECTION + ")";
            break;
        case 301:
            constraint = " AND (" + GroceryIQUserDataOperations.OpSelectedListItemSearch.SELECTION + ")";
            itemIdLoc = 1;
            break;
        case 400:
            constraint = "(" + GroceryIQUserDataOperations.OpFavoritesListItemSearch.SELECTION + ")";
            break;
        case 401:
            constraint = " AND (" + GroceryIQUserDataOperations.OpFavoritesListItemSearch.SELECTION + ")";
            itemIdLoc = 1;
            break;
        case 500:
            constraint = "(" + GroceryIQUserDataOperations.OpHistoryListItemSearch.SELECTION + ")";
            break;
        case 501:
            constraint = " AND (" + GroceryIQUserDataOperations.OpHistoryListItemSearch.SELECTION + ")";
            itemIdLoc = 1;
            break;
        // 502 stamps a fresh dedupid on the item and constrains the update with the current-list
        // SELECTION.
        case 502:
            dedupItem = true;
            dedupItemTable = "listitems";
            dedupItemColumn = "dedupid";
            constraint = " AND (" + GroceryIQUserDataOperations.OpCurrentListItemSearch.SELECTION + ")";
            itemIdLoc = 2;
            break;
        case 601:
        case 1101:
        case 1201:
        case 1401:
        case 1501:
        case 1701:
        case 1801:
        case 1901:
        case 2001:
            itemIdLoc = 1;
            break;

        case 801:
        case 1001:
            itemIdLoc = 2;
            break;
        case 1700:
            break;
        default:
            throw new IllegalArgumentException("Update aborted, " + "Unknown URI " + uri);
        }

        itemId = "";
        if (itemIdLoc != -1) {
            if (uri.getPathSegments().size() > itemIdLoc) {
                itemId = uri.getPathSegments().get(itemIdLoc);
            } else {
                throw new IllegalArgumentException("Update for this URI requires a row id: " + uri);
            }
        }

        String tableName = "";
        ContentValues aislenames = null;
        ContentValues aisledetail = null;
        String whereClause = "";
        switch (uriCode) {
        case 101:
        case 201:
        case 301:
        case 401:
        case 501:
        case 502:
            tableName = "listitems";
            if (values.get("modtime") == null) {
                values.put("modtime", System.currentTimeMillis());
            }
            whereClause = "(" + ListItemsTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        // Whole lists: no row id in the where clause, all items in the list change
        case 300:
        case 400:
        case 500:
            tableName = "listitems";
            if (values.get("modtime") == null) {
                values.put("modtime", System.currentTimeMillis());
            }
            // With no row id, every row matching the list SELECTION and the caller's where is
            // updated.
            whereClause = "" + constraint + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        case 601:
        case 2001:
            tableName = "stores";
            if (values.get("modtime") == null) {
                values.put("modtime", System.currentTimeMillis());
            }
            if (itemId.equals("0")) {
                // Always throw IllegalArgumentException for invalid URI's.
                throw new IllegalArgumentException("Update aborted, " + "cannot specify row id 0 in this statement." + uri);
            }
            // Store 0 was rejected just above, so these updates only reach stores addressed by a
            // non-zero id.
            whereClause = "(" + StoresTableDef.QUALIFIED_ROWID + " = " + itemId + ")"
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        case 801:
            aislenames = new ContentValues();
            aisledetail = new ContentValues();
            // The values are split between the aislenames and aisledetail columns. Both updates
            // key on the aisle-name id from segment 2; the store in segment 1 is not part of
            // either where. Rows seeded by initializeAislesForStore give each aisle-name row a
            // single detail row.
            GroceryIQUserDataOperations.OpAislesListByStore.seperateContenValues(aislenames, aisledetail, values);
            tableName = "aislenames";
            whereClause = "(" + GroceryIQUserDataOperations.OpAislesListByStore.getIdColumnName() + " = " + itemId + ")"
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        case 1001: {
            tableName = "listitempackage";
            // The parent list item in segment 1 gets a modtime through a nested update call,
            // before this package row changes; that nested call runs its own notification and
            // widget broadcast.
            long listItemId = Long.parseLong(uri.getPathSegments().get(1));
            ContentValues listValues = new ContentValues();
            if (listValues.get("modtime") == null) {
                listValues.put("modtime", System.currentTimeMillis());
            }
            Uri rowURI = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI, listItemId);
            update(rowURI, listValues, null, null);
            whereClause = "(" + GroceryIQUserDataOperations.OpItemPackageListByItem.getIdColumnName() + " = " + itemId + ")"
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        }
        case 1101:
            tableName = "users";
            whereClause = "(" + UserEmailTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        case 1201:
            tableName = "aisledetail";
            if (values.get("modtime") == null) {
                values.put("modtime", System.currentTimeMillis());
            }
            whereClause = "(" + AisleDetailTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        case 1401:
            tableName = "aislenames";
            whereClause = "(" + AisleNamesTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        case 1501:
            tableName = "listitems";
            whereClause = "(" + ListItemsTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        case 1700:
            tableName = "offers";
            // The caller's where is used unchanged; a null where updates every offers row.
            whereClause = where;
            break;
        case 1701:
            tableName = "offers";
            whereClause = "(" + OffersTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        case 1801:
            tableName = "listoffers";
            whereClause = "(" + ListOffersTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        case 1901:
            tableName = "featuredprograms";
            whereClause = "(" + FeaturedProgramsTableDef.QUALIFIED_ROWID + " = " + itemId + ")" + constraint
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;

        default:
            throw new IllegalArgumentException("Update aborted, " + "Unknown URI " + uri);
        }

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count = 0;
        // Same counter read as in insert: the listitems sequence value + 1 becomes the item's new
        // dedupid.
        if (dedupItem) {
            Cursor c  = db.query(
                    "SQLITE_SEQUENCE",
                    new String[] {"seq"},
                    "name = ?",
                    new String[] {dedupItemTable},
                    null,
                    null,
                    null);
            c.moveToFirst();
            // get next row id, then increment for next insert
            int nextRowId = c.getInt(0);
            ++nextRowId;
            values.put(dedupItemColumn, nextRowId);
            c.close();
        }

        try {
            // For 801, count reflects the last update that ran, and stays 0 if the values split
            // into two empty sets.
            if (uriCode == 801) {
                if (aislenames.size() != 0) {
                    count = db.update(tableName, aislenames, whereClause, whereArgs);
                }

                if (aisledetail.size() != 0) {
                    tableName = "aisledetail";
                    whereClause = "(" + AisleDetailTableDef.QUALIFIED_AISLENAMEID + " = " + itemId + ")"
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                    count = db.update(tableName, aisledetail, whereClause, whereArgs);
                }
            } else {
                count = db.update(tableName, values, whereClause, whereArgs);
            }
        } catch (SQLiteConstraintException e) {
            // if this is a dedup, we may have had an error which prevented
            // creation of the unique id, need to mark that no change was done
            count = -1;
        } catch (SQLiteException e) {
            // This could be SQLiteDatabaseLockedException.
            Log.e(TAG, "SQLiteException, perhaps database is locked.", e);
            // Both failure kinds report -1, which skips every follow-up step below, so no
            // subtitle, cache refresh or notification happens.
            count = -1;
        }
        if (count >= 0) {
            // Additional updates need to be made if changes were successful.
            switch (uriCode) {
            case 601:
            case 2001:
                // Unlike delete, the soft-delete path leaves the store's aisle rows in place and
                // only moves its items.
                if (deleteStore) {
                    moveItemToAnyStore(itemId, db);
                }
                break;
            }

            // A whole-list update has no item id to rebuild a subtitle for.
            if (updateDisplaySubtitle && !TextUtils.isEmpty(itemId)) {
                String displaySubtitleTables;
                String[] displaySubtitleColumns;
                String displaySubtitleCursorWhere;

                // For a package update (1001) the package row is joined to its item so the item id
                // can be read back. Otherwise the item is LEFT OUTER joined to its selected
                // package, so an item with none still returns a row whose package columns are
                // NULL.
                if (uriCode == 1001) {
                    displaySubtitleTables = "listitempackage INNER JOIN listitems ON ("
                            + ListItemsTableDef.QUALIFIED_ROWID + " = " + ListItemPackageTableDef.QUALIFIED_ITEMID + ")";
                    displaySubtitleColumns = new String[] {"selected", "c_container", "container", "c_units", "units",
                            "c_uom", "uom", "itemid", "attrvalues", "description"};
                    displaySubtitleCursorWhere = "(" + ListItemPackageTableDef.QUALIFIED_ROWID + " = " + itemId + ")";
                } else {
                    displaySubtitleTables = "listitems LEFT OUTER JOIN listitempackage ON ("
                            + ListItemsTableDef.QUALIFIED_ROWID + " = " + ListItemPackageTableDef.QUALIFIED_ITEMID + " AND "
                            + ListItemPackageTableDef.QUALIFIED_SELECTED + " = 1)";
                    displaySubtitleColumns = new String[] {"selected", "c_container", "container", "c_units", "units",
                            "c_uom", "uom", "attrvalues", "description"};
                    displaySubtitleCursorWhere = "(" + ListItemsTableDef.QUALIFIED_ROWID + " = " + itemId + ")";
                }

                Cursor displaySubtitleCursor = db.query(displaySubtitleTables, displaySubtitleColumns, displaySubtitleCursorWhere, null, null, null, null);
                // No row for this id: there is no subtitle to rebuild.
                if (!displaySubtitleCursor.moveToFirst()) {
                    displaySubtitleCursor.close();
                } else {
                    String displaySubtitleDescription = displaySubtitleCursor.getString(displaySubtitleCursor.getColumnIndex("description"));
                    String displaySubtitleAttributes = displaySubtitleCursor.getString(displaySubtitleCursor.getColumnIndex("attrvalues"));
                    String displaySubtitlePackaging = null;
                    // A NULL selected reads as 0, so an item with no selected package gets no
                    // packaging text. For example, units "12", uom 24 and container "can" give "12
                    // oz. can".
                    if (displaySubtitleCursor.getInt(displaySubtitleCursor.getColumnIndex("selected"))==1){
                        displaySubtitlePackaging = createPackagingString(displaySubtitleCursor.getString(displaySubtitleCursor.getColumnIndex("units")),
                                                                         displaySubtitleCursor.getInt(displaySubtitleCursor.getColumnIndex("uom")),
                                                                         displaySubtitleCursor.getString(displaySubtitleCursor.getColumnIndex("container")),
                                                                         displaySubtitleCursor.getString(displaySubtitleCursor.getColumnIndex("c_units")),
                                                                         displaySubtitleCursor.getInt(displaySubtitleCursor.getColumnIndex("c_uom")),
                                                                         displaySubtitleCursor.getString(displaySubtitleCursor.getColumnIndex("c_container")));
                    }
                    String displaySubtitleListItemsWhere;
                    // For a package update the subtitle goes on the owning item found through
                    // itemid; otherwise the item's own id where is reused.
                    if(uriCode == 1001) {
                        long displaySubtitleId = displaySubtitleCursor.getLong(displaySubtitleCursor.getColumnIndex("itemid"));
                        displaySubtitleListItemsWhere = "(" + ListItemsTableDef.QUALIFIED_ROWID + " = " + displaySubtitleId + ")";
                    } else {
                        displaySubtitleListItemsWhere = displaySubtitleCursorWhere;
                    }
                    displaySubtitleCursor.close();
                    ContentValues displaySubtitleValues = new ContentValues();
                    displaySubtitleValues.put("displaysubtitle", buildSubText(displaySubtitleDescription, displaySubtitleAttributes, displaySubtitlePackaging));
                    db.update("listitems", displaySubtitleValues, displaySubtitleListItemsWhere, null);
                }

            }
            GroceryIQItemCache cache = GroceryIQItemCache.getInstance(getContext());
            // Each set bit in the mask rebuilds its list right away, or marks it dirty while cache
            // updates are disabled.
            if ((refreshList & (1 << REFRESH_SHOPPING_LIST)) > 0) {
                if (updateItemCacheEnabled()) {
                    cache.initializeList(GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
                } else {
                    sItemListDirty = true;
                }
            }
            if ((refreshList & (1 << REFRESH_FAVORITES_LIST)) > 0) {
                if (updateItemCacheEnabled()) {
                    cache.initializeList(GroceryIQUserDataOperations.OpFavoritesListItemSearch.CONTENT_URI);
                } else {
                    sFavoritesListDirty = true;
                }
            }
            getContext().getContentResolver().notifyChange(uri, null);
            sendIntentToRefreshWidget();
        }
        return count;
    }

    /**
     * Splits on commas, trims each value and quotes it as a SQL literal: " 7, 9" becomes
     * "'7','9'", ready to place inside IN (...).
     */
    private static String toSqlValueList(String commaSeparated) {
        StringBuilder list = new StringBuilder();
        for (String value : TextUtils.split(commaSeparated, ",")) {
            if (list.length() > 0) {
                list.append(",");
            }
            list.append(DatabaseUtils.sqlEscapeString(value.trim()));
        }
        return list.toString();
    }

    /**
     * Appends a value with a single space before it when the buffer is not empty; null and empty
     * values are skipped, so no double spaces appear.
     */
    private static final void addToPackageString(StringBuffer str, String buffValue) {
        if (!TextUtils.isEmpty(buffValue)) {
            if (str.length() != 0) {
                str.append(" ");
            }
            str.append(buffValue);
        }
    }

    /**
     * The order is units, unit abbreviation, container, then the same three for the c_ fields.
     * ("12", 24, "can", "6", 0, "pack") gives "12 oz. can 6 pack", because uom index 0 adds
     * nothing.
     */
    public static final String createPackagingString(String unitString, int uomIndex, String containerString, String c_unitString, int c_uomIndex,
            String c_containerString) {
        StringBuffer pkgStr = new StringBuffer(128);
        addToPackageString(pkgStr, unitString);
        if (uomIndex > 0 && uomIndex < UNITS_OF_MEASURE_ABBR.length) {
            addToPackageString(pkgStr, UNITS_OF_MEASURE_ABBR[uomIndex]);
        }
        addToPackageString(pkgStr, containerString);
        addToPackageString(pkgStr, c_unitString);
        if (c_uomIndex > 0 && c_uomIndex < UNITS_OF_MEASURE_ABBR.length) {
            addToPackageString(pkgStr, UNITS_OF_MEASURE_ABBR[c_uomIndex]);
        }
        addToPackageString(pkgStr, c_containerString);
        return pkgStr.toString();
    }

    /**
     * Joins the description, each attribute value in JSONObject key order, and the packaging with
     * ", ". "Organic", {"flavor":"Vanilla"} and "32 oz." give "Organic, Vanilla, 32 oz.".
     * Attributes that fail to parse are ignored, and with no description, no attributes and no
     * packaging the result is null.
     */
    public static final String buildSubText(String description, String attributes, String packaging) {
        String returnValue = description;
        if (!(TextUtils.isEmpty(attributes))) {
            try {
                JSONObject jsonObj = new JSONObject(attributes);
                Iterator<String> i = jsonObj.keys();
                while (i.hasNext()) {
                    Object tempObj = i.next();
                    if (tempObj instanceof String) {
                        try {
                            String value = jsonObj.getString((String) tempObj);
                            if (TextUtils.isEmpty(returnValue)) {
                                returnValue = value;
                            } else {
                                returnValue = returnValue + ", ";
                                returnValue = returnValue + value;
                            }
                        } catch (JSONException e) {
                            // ignore this case
                            continue;
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }
        if (!TextUtils.isEmpty(packaging)) {
            if (TextUtils.isEmpty(returnValue)) {
                returnValue = packaging;
            } else {
                returnValue = returnValue + ", " + packaging;
            }
        }
        return returnValue;
    }

    /**
     * For item codes, a change to favorite, cleared, deleted, the title or the subtitle sets both
     * bits (mask 3). Otherwise only the URI's own list bit is set, and only when a changed key is
     * one of that list's cached projection columns. Favorites codes map to bit 1, while the other
     * item codes, 1001 included, use bit 0; any other code gives 0.
     */
    private byte refreshAppListsOnUpdate(boolean updateTitle, boolean updateSubtitle, int uriCode, Uri uri, ContentValues values) {
        byte retVal = 0;
        switch (uriCode) {
        case 100:
        case 101:
        case 400:
        case 401:
        case 403:
        case 502:
        case 1001:
            if (values.containsKey(ListItemsTableDef.QUALIFIED_FAVORITE) || values.containsKey(ListItemsTableDef.QUALIFIED_CLEARED)
                    || values.containsKey(ListItemsTableDef.QUALIFIED_DELETED) || updateTitle || updateSubtitle) {
                retVal = (byte) (retVal | (1 << REFRESH_SHOPPING_LIST));
                retVal = (byte) (retVal | (1 << REFRESH_FAVORITES_LIST));
            } else {
                int listBitOffset = 0;
                GroceryIQItemCache cache = GroceryIQItemCache.getInstance(getContext());
                switch (uriCode) {
                case 100:
                case 101:
                case 502:
                    listBitOffset = REFRESH_SHOPPING_LIST;
                    break;
                case 400:
                case 401:
                case 403:
                    listBitOffset = REFRESH_FAVORITES_LIST;
                    break;
                }
                String[] projection = cache.getItemListProjectionFromUri(uri);
                if (projection != null) {
                    for (String col : projection) {
                        if (values.containsKey(col)) {
                            retVal = (byte) (retVal | (1 << listBitOffset));
                            break;
                        }
                    }
                }
            }
            break;
        default:
            retVal = 0;
            break;
        }
        return retVal;
    }

    /**
     * Set by writes made while cache updates are disabled; enableItemCacheUpdate reads them when
     * the counter returns to 0.
     */
    private static boolean sItemListDirty = false;
    private static boolean sFavoritesListDirty = false;
    /**
     * Nesting depth of disableItemCacheUpdate calls; the cache is updated directly only while this
     * is 0.
     */
    private static int sEnableUpdateItemCache = 0;

    /**
     * The outermost disable clears both dirty flags, so they record only changes made inside this
     * disabled span; nested disables only raise the depth. Each call must be matched by one
     * enableItemCacheUpdate.
     */
    public static final synchronized void disableItemCacheUpdate() {
        if (sEnableUpdateItemCache == 0) {
            sFavoritesListDirty = false;
            sItemListDirty = false;
        }
        ++sEnableUpdateItemCache;
    }

    /**
     * When the depth reaches 0, only the lists marked dirty are rebuilt, favorites first. The
     * flags stay set until the next outermost disable. Going below 0 only logs, and
     * updateItemCacheEnabled stays false until the count is back at 0.
     */
    public static final synchronized void enableItemCacheUpdate(Context context) {
        --sEnableUpdateItemCache;
        if (sEnableUpdateItemCache < 0) {
            Log.e(TAG, "EnableUpdateItemCache value is incorrectly set.");
        } else if (sEnableUpdateItemCache == 0) {
            GroceryIQItemCache cache = GroceryIQItemCache.getInstance(context);
            if (sFavoritesListDirty) {
                cache.initializeList(GroceryIQUserDataOperations.OpFavoritesListItemSearch.CONTENT_URI);
            }
            if (sItemListDirty) {
                cache.initializeList(GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
            }
        }
    }
    /**
     * True only while no disableItemCacheUpdate call is still waiting for its matching enable.
     */
    public static final synchronized boolean updateItemCacheEnabled() {
        return (sEnableUpdateItemCache == 0);
    }
}
