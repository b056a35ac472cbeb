/*
 * Runs SQLite reads, inserts and updates for the app's user data behind content-style URIs. It
 * picks the table and row filter from the integer code that GroceryIQUserDataProvider.sUriMatcher
 * returns, and works on one shared database handle. A single instance comes from getInstance, and
 * its synchronized transaction methods expect this order: beginTransaction, then optional
 * yieldTransaction and setTransactionSuccessful calls, then endTransaction. Offer batches given to
 * bulkOfferUpdate go straight to GroceryIQBulkOfferUpdater when no transaction is open; inside one
 * they are merged into static queues that endTransaction flushes after the transaction closes.
 * Closing a transaction also reloads the cached item lists and broadcasts a widget refresh intent.
 */
package com.obletix.mobile.userdata;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GroceryIQUserDataBulkProvider {
    private static final String TAG = "giq_bulk_provider";

    /**
     * Created lazily by getInstance and keeps the Context from the first call.
     */
    private static GroceryIQUserDataBulkProvider sInstance = null;
    /**
     * Gates the extra Log.d output in update.
     */
    private static boolean DBG = false;

    /**
     * Only read when building the SQLiteException messages thrown when getDBInstance returns null.
     */
    private static String sDatabaseLoc = null;

    // Holds the offers when a transaction may be going on; when the transaction is done, the offers
    // will be updated.
    private static Collection<GroceryIQOffer> sOfferListInsert = null;
    /**
     * Queued offer updates. Like the insert queue, null means nothing is queued, and
     * notifyEndTransaction resets all three queues to null after passing them on.
     */
    private static ArrayList<GroceryIQOffer> sOfferListUpdate = null;
    /**
     * Queued offer deletions kept as one string. Successive calls inside a transaction join theirs
     * with ", ", so "a" then "b" becomes "a, b".
     */
    private static String sOfferListDelete =  null;

    /**
     * Context from the first getInstance call, used for content resolver notifications, the item
     * cache and the widget broadcast.
     */
    private Context mContext = null;

    /**
     * Action of the broadcast sent by sendIntentToRefreshWidget, which endTransaction also
     * triggers.
     */
    public static final String INTENT_ACTION_REFRESH_WIDGET =
            "com.obletix.GroceryIQ.Tablet.action.REFRESH_WIDGET";

    private GroceryIQUserDataBulkProvider(Context context) {
        mContext = context;
    }

    /**
     * Later calls return the first instance unchanged, so the context passed then is ignored.
     * Being synchronized, two threads cannot both create an instance.
     */
    public static synchronized GroceryIQUserDataBulkProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GroceryIQUserDataBulkProvider(context);
        }
        return sInstance;
    }

    /* Transaction for database operations */
    public final synchronized void beginTransaction() {
        // Every database method starts with this null check. A null handle from
        // GroceryIQUserDataProvider aborts at once with SQLiteException instead of a
        // NullPointerException further in.
        SQLiteDatabase db = GroceryIQUserDataProvider.getDBInstance();
        if (db == null) {
            throw new SQLiteException("Database not found (perhaps uninitialized): " + sDatabaseLoc);
        }
        // A second begin while a transaction is open is logged and ignored instead of nesting, so
        // the matching endTransaction closes the one transaction opened here.
        if (!db.inTransaction()) {
            db.beginTransaction();
        }else {
            Log.e(TAG, "Begin transaction called when already in transaction.");
        }
    }

    /**
     * Closes the open transaction and then runs the follow-up work. Under SQLiteDatabase rules the
     * changes are committed only if setTransactionSuccessful was called first; otherwise they are
     * rolled back.
     */
    public final synchronized void endTransaction() {
        SQLiteDatabase db = GroceryIQUserDataProvider.getDBInstance();
        if (db == null) {
            throw new SQLiteException("Database not found (perhaps uninitialized): " + sDatabaseLoc);
        }

        if (db.inTransaction()) {
            // The transaction ends before the cache reload, widget refresh and offer flush. Those
            // steps therefore read the committed or rolled-back state, and the offer updater runs
            // outside the transaction.
            db.endTransaction();

            // Reload the cached current and favorites lists.
            GroceryIQItemCache itemCache = GroceryIQItemCache.getInstance(mContext);
            itemCache.initializeList(GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
            itemCache.initializeList(GroceryIQUserDataOperations.OpFavoritesListItemSearch.CONTENT_URI);

            sendIntentToRefreshWidget();

            // Applies any offer batches that bulkOfferUpdate queued while the transaction was
            // open.
            notifyEndTransaction();
        } else {
            Log.e(TAG, "End transaction called when not in transaction.");
        }
    }

    /**
     * Lets threads waiting on the database run in the middle of a transaction.
     * yieldIfContendedSafely may commit the work done so far and begin a new transaction, so call
     * it only where a partial commit is acceptable.
     */
    public final synchronized void yieldTransaction() {
        SQLiteDatabase db = GroceryIQUserDataProvider.getDBInstance();
        if (db == null) {
            throw new SQLiteException("Database not found (perhaps uninitialized): " + sDatabaseLoc);
        }
        if (db.inTransaction()) {
            db.yieldIfContendedSafely();
        } else {
            Log.e(TAG, "Yield transaction called when not in transaction.");
        }
    }

    /**
     * Marks the current transaction for commit. endTransaction must still be called, and errors
     * raised between the two calls do not stop the commit.
     */
    public final synchronized void setTransactionSuccessful() {
        SQLiteDatabase db = GroceryIQUserDataProvider.getDBInstance();
        if (db == null) {
            throw new SQLiteException("Database not found (perhaps uninitialized): " + sDatabaseLoc);
        }
        if (db.inTransaction()) {
            db.setTransactionSuccessful();
        } else {
            Log.e(TAG, "Set transaction successful called when not in transaction.");
        }
    }

    // Unique item id
    private String getUUID() {
        // A random UUID with its hyphens removed, giving 32 hex characters. It is the default uuid
        // column value on insert.
        return UUID.randomUUID().toString().replace("-", "");
    }

    // Row ids taken from a URI path segment are numeric.
    private static String toRowId(String segment) {
        try {
            // Parsing and reprinting puts only a canonical number into the SQL text built by query
            // and update. "007" becomes "7", while "abc" or an empty segment throws
            // IllegalArgumentException.
            return String.valueOf(Long.parseLong(segment));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid row id: " + segment);
        }
    }

    /* end of Transaction */

    /* Database Operations */

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
        SQLiteDatabase db = GroceryIQUserDataProvider.getDBInstance();
        if (db == null) {
            throw new SQLiteException("Database not found (perhaps uninitialized): " + sDatabaseLoc);
        }
        // Each case below sets the table, applies that operation's projection map, builds the
        // ORDER BY and appends the row filter to the builder's WHERE. The caller's selection is
        // added on top by qb.query.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy;
        Cursor c;
        // Codes come in pairs. The even code (e.g. 1100) addresses the whole table, and the code
        // one higher (1101) a single row whose id is the URI's second path segment. The package
        // and aisle pairs instead take a parent id there and the row id from the third segment.
        int uriType = GroceryIQUserDataProvider.sUriMatcher.match(uri);
        switch (uriType) {
        case 1101:
        case 1100:
            qb.setTables("users");
            GroceryIQUserDataOperations.OpUserEmail.applyProjectionMap(projection);

            // The caller's sort order comes first and the default is appended as a tie-breaker, so
            // "name DESC" becomes "name DESC, " followed by DEFAULT_ORDER. Every case below builds
            // orderBy this way.
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = GroceryIQUserDataOperations.OpUserEmail.DEFAULT_ORDER;
            } else {
                orderBy = sortOrder + ", " + GroceryIQUserDataOperations.OpUserEmail.DEFAULT_ORDER;
            }

            // Without a row code, the query returns every row the caller's selection allows.
            if (uriType == 1101)
                // Restrict to the requested row
                qb.appendWhere(GroceryIQUserDataOperations.OpUserEmail.getIdColumnName() + " = "
                        + toRowId(uri.getPathSegments().get(1)));
            break;
        case 1501:
        case 1500:
            qb.setTables("listitems");
            GroceryIQUserDataOperations.OpItemsList.applyProjectionMap(projection);

            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = GroceryIQUserDataOperations.OpItemsList.DEFAULT_ORDER;
            } else {
                orderBy = sortOrder + ", " + GroceryIQUserDataOperations.OpItemsList.DEFAULT_ORDER;
            }

            if (uriType == 1501)
                // Restrict to the requested row
                qb.appendWhere(GroceryIQUserDataOperations.OpItemsList.getIdColumnName() + " = "
                        + toRowId(uri.getPathSegments().get(1)));
            break;
        case 901:
        case 900:
            qb.setTables("listitempackage");
            GroceryIQUserDataOperations.OpItemPackageList.applyProjectionMap(projection);

            // This case orders by the container column instead of an operation's DEFAULT_ORDER.
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "container";
            } else {
                orderBy = sortOrder + ", " + "container";
            }

            if (uriType == 901)
                // Restrict to the requested row
                qb.appendWhere(GroceryIQUserDataOperations.OpItemPackageList.getIdColumnName() + " = "
                        + toRowId(uri.getPathSegments().get(1)));
            break;
        case 1001:
        case 1000:
            qb.setTables("listitempackage");
            GroceryIQUserDataOperations.OpItemPackageListByItem.applyProjectionMap(projection);

            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = GroceryIQUserDataOperations.OpItemPackageListByItem.DEFAULT_ORDER;
            } else {
                orderBy = sortOrder + ", " + GroceryIQUserDataOperations.OpItemPackageListByItem.DEFAULT_ORDER;
            }

            // Both package cases filter by the owning item id from the second segment. 1001 then
            // narrows with AND to the package row id in the third, so both segments must be
            // numeric.
            qb.appendWhere(GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ITEMID + " = "
                    + toRowId(uri.getPathSegments().get(1)));
            if (uriType == 1001)
                // Restrict to the requested row
                qb.appendWhere(" AND " + GroceryIQUserDataOperations.OpItemPackageListByItem.getIdColumnName() + " = "
                        + toRowId(uri.getPathSegments().get(2)));
            break;
        case 601:
        case 600:
            qb.setTables("stores");
            GroceryIQUserDataOperations.OpStoresList.applyProjectionMap(projection);

            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = GroceryIQUserDataOperations.OpStoresList.DEFAULT_ORDER;
            } else {
                orderBy = sortOrder + ", " + GroceryIQUserDataOperations.OpStoresList.DEFAULT_ORDER;
            }

            // The single-store form refuses row id 0. The whole-table form filters with
            // OpStoresList.SELECTION instead.
            if (uriType == 601) {
                // Restrict to the requested store; row id 0 is rejected
                if (uri.getPathSegments().get(1).equals("0")) {
                    throw new IllegalArgumentException("Query aborted, cannot specify row id 0 in this query." +
                            uri);
                }
                qb.appendWhere(GroceryIQUserDataOperations.OpStoresList.getIdColumnName() + " = "
                        + toRowId(uri.getPathSegments().get(1)));
            } else {
                qb.appendWhere(GroceryIQUserDataOperations.OpStoresList.SELECTION);
            }
            break;
        case 1401:
        case 1400:
            qb.setTables("aislenames");
            GroceryIQUserDataOperations.OpAisleNames.applyProjectionMap(projection);

            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = GroceryIQUserDataOperations.OpAisleNames.DEFAULT_ORDER;
            } else {
                orderBy = sortOrder + ", " + GroceryIQUserDataOperations.OpAisleNames.DEFAULT_ORDER;
            }

            if (uriType == 1401)
                // Restrict to the requested row
                qb.appendWhere(GroceryIQUserDataOperations.OpAisleNames.getIdColumnName() + " = "
                        + toRowId(uri.getPathSegments().get(1)));
            break;
        case 1701:
        case 1700:
            qb.setTables("offers");
            GroceryIQUserDataOperations.OpOffersList.applyProjectionMap(projection);

            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = GroceryIQUserDataOperations.OpOffersList.DEFAULT_ORDER;
            } else {
                orderBy = sortOrder + ", " + GroceryIQUserDataOperations.OpOffersList.DEFAULT_ORDER;
            }

            if (uriType == 1701)
                // Restrict to the requested row
                qb.appendWhere(GroceryIQUserDataOperations.OpOffersList.getIdColumnName() + " = "
                        + toRowId(uri.getPathSegments().get(1)));
            break;
        case 1801:
        case 1800:
            qb.setTables("listoffers");
            GroceryIQUserDataOperations.OpSelectedOffersList.applyProjectionMap(projection);

            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = GroceryIQUserDataOperations.OpSelectedOffersList.DEFAULT_ORDER;
            } else {
                orderBy = sortOrder + ", " + GroceryIQUserDataOperations.OpSelectedOffersList.DEFAULT_ORDER;
            }

            if (uriType == 1801)
                // Restrict to the requested row
                qb.appendWhere(GroceryIQUserDataOperations.OpSelectedOffersList.getIdColumnName() + " = "
                        + toRowId(uri.getPathSegments().get(1)));
            break;
        case 801:
        case 800:
            qb.setTables(GroceryIQUserDataOperations.OpAislesListByStore.TABLES);
            GroceryIQUserDataOperations.OpAislesListByStore.applyProjectionMap(projection);

            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = GroceryIQUserDataOperations.OpAislesListByStore.DEFAULT_ORDER;
            } else {
                orderBy = sortOrder + ", " + GroceryIQUserDataOperations.OpAislesListByStore.DEFAULT_ORDER;
            }

            // All queries related to Aisles must specify a store id.
            qb.appendWhere(GroceryIQUserDataTableDefs.AisleDetailTableDef.QUALIFIED_STOREID + " = "
                    + toRowId(uri.getPathSegments().get(1)));

            // 801 adds the aisle row id from the third segment with AND, after the store filter
            // taken from the second.
            if (uriType == 801) {
                // Restrict to the requested row
                qb.appendWhere(" AND " + GroceryIQUserDataOperations.OpAislesListByStore.getIdColumnName() + " = "
                        + toRowId(uri.getPathSegments().get(2)));
            }
            break;
        case 2001:
        case 2000:
            // Same stores table as 600/601, but with OpAllStoresList's projection, order and
            // SELECTION.
            qb.setTables("stores");
            GroceryIQUserDataOperations.OpAllStoresList.applyProjectionMap(projection);

            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = GroceryIQUserDataOperations.OpAllStoresList.DEFAULT_ORDER;
            } else {
                orderBy = sortOrder + ", " + GroceryIQUserDataOperations.OpAllStoresList.DEFAULT_ORDER;
            }

            if (uriType == 2001) {
                // Restrict to the requested store; row id 0 is rejected
                if (uri.getPathSegments().get(1).equals("0")) {
                    throw new IllegalArgumentException("Query aborted, cannot specify row id 0 in this query." +
                            uri);
                }
                qb.appendWhere(GroceryIQUserDataOperations.OpAllStoresList.getIdColumnName() + " = "
                        + toRowId(uri.getPathSegments().get(1)));
            } else {
                qb.appendWhere(GroceryIQUserDataOperations.OpAllStoresList.SELECTION);
            }
            break;
        // An unmatched code throws before any SQL runs.
        default:
            throw new IllegalArgumentException("Query aborted, Unknown URI " + uri);
        }

        // No GROUP BY, HAVING or LIMIT is used. The builder combines the appended WHERE parts with
        // the caller's selection.
        c = qb.query(db, projection, selection,
                selectionArgs, null, null, orderBy, null);

        // The raw cursor is returned inside GroceryIQCursorWrapper.
        return new GroceryIQCursorWrapper(c);
    }

    /**
     * Inserts one row into the table chosen by the collection URI code, filling defaults for some
     * tables, and returns the URI with the new row id appended.
     */
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = GroceryIQUserDataProvider.getDBInstance();
        if (db == null) {
            throw new SQLiteException("Database not found (perhaps uninitialized): " + sDatabaseLoc);
        }
        long rowId = 0;
        int uriType = GroceryIQUserDataProvider.sUriMatcher.match(uri);
        String tableName = "";
        // Passed as SQLiteDatabase.insert's nullColumnHack: the column that gets an explicit NULL
        // when the values set is empty, so the SQL stays valid.
        String columnHack = "";
        Uri updateListItemUri = null;
        // Every default below is put into the values returned by updateContentValues, not into
        // initialValues directly.
        ContentValues values = GroceryIQUserDataOperations.Operation.updateContentValues(initialValues);

        // Only collection codes are accepted. A row URI such as 1101 falls to default and throws.
        switch (uriType) {
        case 1100:
            tableName = "users";
            columnHack = "id";
            break;
        case 1500:
            tableName = "listitems";
            columnHack = "id";
            break;
        case 1800:
            tableName = "listoffers";
            columnHack = "id";
            break;
        case 900:
            tableName = "listitempackage";
            columnHack = "container";
            // A uuid the caller supplied is kept; only a missing one gets a fresh value from
            // getUUID.
            if (values.get("uuid") == null) {
                values.put("uuid",
                        getUUID());
            }
            break;
        case 600:
        // Both store codes insert into the same stores table.
        case 2000:
            tableName = "stores";
            columnHack = "name";
            // Default the modtime and uuid when the caller did not supply them.
            if (values.get("modtime") == null) {
                values.put("modtime",
                        System.currentTimeMillis());
            }
            if (values.get("uuid") == null) {
                values.put("uuid",
                        getUUID());
            }
            break;
        case 1400:
            tableName = "aislenames";
            columnHack = "id";

            if (values.get("uuid") == null) {
                values.put("uuid",
                        getUUID());
            }
            break;
        case 1200:
            tableName = "aisledetail";
            columnHack = "id";
            // Default the modtime and uuid when the caller did not supply them.
            if (values.get("modtime") == null) {
               values.put("modtime",
                       System.currentTimeMillis());
            }
            if (values.get("uuid") == null) {
                values.put("uuid",
                        getUUID());
            }
            break;
        default:
            throw new IllegalArgumentException("Insert aborted, Unknown URI " + uri);
        }

        rowId = db.insert(tableName, columnHack, values);
        // There are three outcomes. A positive id returns the row URI and notifies observers of
        // the collection URI. -1, which SQLiteDatabase.insert returns on failure, still returns a
        // URI ending in /-1 but notifies no one. 0 or any other negative value throws
        // SQLException.
        if (rowId > 0) {
            updateListItemUri = ContentUris.withAppendedId(uri, rowId);
            mContext.getContentResolver().notifyChange(uri, null);
        } else {
            if (rowId != -1) {
                throw new SQLException("Failed to insert row into " + uri);
            } else {
                updateListItemUri = ContentUris.withAppendedId(uri, rowId);
            }
        }

        return updateListItemUri;
    }

    /**
     * Updates the row named by the URI's last path segment, ANDing any caller where clause onto
     * the id filter. Returns the changed row count, or -1 when a constraint error is caught.
     */
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = GroceryIQUserDataProvider.getDBInstance();
        if (db == null) {
            throw new SQLiteException("Database not found (perhaps uninitialized): " + sDatabaseLoc);
        }

        String tableName = "";
        int uriType = GroceryIQUserDataProvider.sUriMatcher.match(uri);
        String whereClause = "";
        int count = 0;

        // valuesNew is what gets written for every table except the 801 aisle case, which writes
        // the two split sets.
        ContentValues valuesNew = GroceryIQUserDataOperations.Operation.updateContentValues(values);
        // All updates must have a id on them. This is how we do updates.
        if (uri.getPathSegments().size() > 1) {
            // toRowId throws IllegalArgumentException for a non-numeric last segment before any
            // SQL is built.
            String id = toRowId(uri.getLastPathSegment());
            ContentValues valuesAisleName = null;
            ContentValues valuesAisleDetails = null;
            boolean isStoreDeleted = false;
            // Find which table that needs updating
            switch (uriType) {
            case 1501:
                tableName = "listitems";

                // For id 7 and where "x = ?", the clause becomes "(<rowid column> = 7) AND (x =
                // ?)", with whereArgs binding the caller's placeholders. Every table case builds
                // its clause this way.
                whereClause = "(" + GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID
                                + " = "
                                + id + ")"
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case 901:
                tableName = "listitempackage";
                whereClause = "(" + GroceryIQUserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ROWID
                                + " = "
                                + id + ")"
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case 601:
            case 2001:
                tableName = "stores";
                // Update modtime to the current value only if app is not sending any values.
                if (valuesNew.get("modtime") == null) {
                    valuesNew.put("modtime",
                                System.currentTimeMillis());
                }
                // Since id has passed through toRowId, a segment like "00" also ends up as "0" and
                // is refused here.
                if (id.equals("0")) {
                   throw new IllegalArgumentException(
                           "Update aborted, cannot specify row id 0 in this statement." +
                           uri);
                }
                whereClause = "(" + GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_ROWID
                                + " = "
                                + id + ")"
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                // Only a deleted value of 1 marks the store as deleted. The item move runs after
                // the update below.
                if (valuesNew.containsKey("deleted")) {
                    if (valuesNew.getAsInteger("deleted") == 1) {
                        isStoreDeleted = true;
                    }
                }
                break;
            case 1401:
                tableName = "aislenames";
                whereClause = "(" + GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_ROWID
                                + " = "
                                + id + ")"
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case 1201:
                tableName = "aisledetail";
                // Update modtime to the current value only if the caller did not supply one
                if (valuesNew.get("modtime") == null) {
                    valuesNew.put("modtime",
                            System.currentTimeMillis());
                }
                whereClause = "(" + GroceryIQUserDataTableDefs.AisleDetailTableDef.QUALIFIED_ROWID
                                + " = "
                                + id + ")"
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case 801:
                // Split the values into aisle name and aisle detail parts
                valuesAisleName = new ContentValues();
                valuesAisleDetails = new ContentValues();

                // The two empty sets are filled from valuesNew by seperateContenValues, and each
                // non-empty one later goes to its own table.
                GroceryIQUserDataOperations.OpAislesListByStore.seperateContenValues(valuesAisleName,
                        valuesAisleDetails, valuesNew);

                tableName = "aislenames";
                // The row id is the last segment; the store id earlier in the path takes no part
                // in this update.
                whereClause = "(" + GroceryIQUserDataOperations.OpAislesListByStore.getIdColumnName()
                                + " = "
                                + id + ")"
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            default:
                break;
            }

            // Builds a debug string like "name = 'Milk' qty = 2 ", quoting only String values.
            if (DBG) {
                Set<Map.Entry<String, Object>> s = valuesNew.valueSet();
                Iterator<Map.Entry<String, Object>> itr = s.iterator();
                String updateVals = "";
                while (itr.hasNext()) {
                    Map.Entry<String, Object> me = itr.next();
                    String key = me.getKey();
                    Object value = me.getValue();
                    if (value instanceof String) {
                        updateVals = updateVals + key + " = '" + value + "' ";
                    } else {
                        updateVals = updateVals + key + " = " + value + " ";
                    }
                }
                Log.d(TAG, "Update Clause " + updateVals);
            }
            try {
                switch (uriType) {
                case 801:
                    if (DBG) {
                        Log.d(TAG, "Update Aisle Name and details " + "- tableName = " +
                                tableName +
                                " Where clause = " + whereClause );
                    }
                    // The name update runs first. If detail values exist, tableName and
                    // whereClause then switch to aisledetail, and count is overwritten by that
                    // second update's result.
                    if (valuesAisleName.size() != 0) {
                        valuesAisleName = GroceryIQUserDataOperations.Operation.updateContentValues(valuesAisleName);
                        count = db.update(tableName,
                                  valuesAisleName,
                                  whereClause,
                                  whereArgs);
                    }

                    if (valuesAisleDetails.size() != 0) {
                        valuesAisleDetails = GroceryIQUserDataOperations.Operation.updateContentValues(
                                valuesAisleDetails);

                        tableName = "aisledetail";
                        // Detail rows are matched by their aisle name id, so every detail row
                        // linked to that aisle name is updated, not just one row.
                        whereClause = "(" + GroceryIQUserDataTableDefs.AisleDetailTableDef.QUALIFIED_AISLENAMEID +
                                        " = "
                                        + id + ")"
                                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                        count = db.update(tableName,
                                valuesAisleDetails,
                                whereClause,
                                whereArgs);
                    }
                    break;
                default:
                    if (DBG) {
                        Log.d(TAG, "Not Aisles - " +
                                "tableName = " +
                                tableName +
                                " Where clause = " +
                                 whereClause);
                    }

                    try {
                        count = db.update(tableName, valuesNew, whereClause, whereArgs);

                    } catch (SQLiteConstraintException e) {
                        // Retry once on the list items with the next free dedupid.
                        Log.w(TAG, "Error Updating item - " + tableName + e);
                        // Only list items are retried. For other tables the rethrown exception is
                        // caught by the outer handler, which sets count to -1.
                        if (!"listitems".equals(tableName)) {
                            throw e;
                        }
                        ContentValues dedupCV = new ContentValues(valuesNew);
                        // Reads the listitems counter from SQLITE_SEQUENCE. If it holds 42, the
                        // retry writes dedupid 43.
                        Cursor c = db.query("SQLITE_SEQUENCE", new String[] { "seq" },
                        "name = ?",
                        new String[] { "listitems" },
                        null, null, null);
                        c.moveToFirst();
                        int dedupid = c.getInt(0) + 1;
                        dedupCV.put("dedupid", dedupid);
                        c.close();
                        if (DBG) {
                            Log.d(TAG, "Update listitem again with dedupid = " + dedupid);
                        }
                        try {
                            // A second constraint failure is not retried; count becomes -1.
                            count = db.update("listitems", dedupCV,
                                  whereClause, whereArgs);
                        } catch (SQLiteConstraintException ex) {
                            Log.w(TAG, ex);
                            count = -1;
                        }
                    }

                    break;
                }
            } catch (SQLiteConstraintException e) {
                Log.w(TAG, e);
                count = -1;
            }

            // Observers are told only when at least one row changed; a count of 0 or -1 sends
            // nothing.
            if (count > 0) {
                mContext.getContentResolver().notifyChange(uri, null);
            }

            switch (uriType) {
            case 601:
            case 2001:
                // Move all items in the list from the store being deleted to ALL STORES
                if (isStoreDeleted) {
                    GroceryIQUserDataProvider.moveItemToAnyStore(id, db);
                }
                break;
            default:
                break;
            }
        } else {
            // Cannot allow update generically like this. Bail!
            throw new IllegalArgumentException(
                    "Update for this URI requires a row id: " +
                    uri);
        }

        return count;
    }

    /* End Database Operations */

    /* Offer Operations */

    private final void notifyEndTransaction() {
        // Runs only from endTransaction, after the transaction has closed, and only if at least
        // one queue is non-null. The queues are cleared only after
        // GroceryIQBulkOfferUpdater.update returns, so a throw there leaves them queued.
        if (sOfferListInsert != null || sOfferListUpdate != null || sOfferListDelete != null) {
            SQLiteDatabase db = GroceryIQUserDataProvider.getDBInstance();
            if (db == null) {
                throw new SQLiteException("Database not found (perhaps uninitialized): " + sDatabaseLoc);
            }

            GroceryIQBulkOfferUpdater.update(db, sOfferListInsert, sOfferListUpdate, sOfferListDelete);

            sOfferListInsert = null;
            sOfferListUpdate = null;
            sOfferListDelete = null;
        }
    }

    /**
     * Applies offer inserts, updates and deletes at once when no transaction is open. During a
     * transaction it queues them for endTransaction instead.
     */
    public final synchronized void bulkOfferUpdate(Collection<GroceryIQOffer> offerListInsert,
                                                   ArrayList<GroceryIQOffer> offerListUpdate,
                                                   String offerListDelete)
    {
        SQLiteDatabase db = GroceryIQUserDataProvider.getDBInstance();
        if (db == null) {
            throw new SQLiteException("Database not found (perhaps uninitialized): " + sDatabaseLoc);
        }

        if (!db.inTransaction()) {
            GroceryIQBulkOfferUpdater.update(db, offerListInsert, offerListUpdate, offerListDelete);
        } else {
            // Each call inside a transaction adds its lists to any batch queued earlier, so every
            // insert/update/delete set reaches the updater at endTransaction.
            if (sOfferListInsert != null && offerListInsert != null) {
                // A new list is built from the queued and new inserts, so neither collection
                // passed in is changed. For example, queued [A] plus [B] gives [A, B].
                ArrayList<GroceryIQOffer> inserts = new ArrayList<GroceryIQOffer>(sOfferListInsert);
                inserts.addAll(offerListInsert);
                offerListInsert = inserts;
            }
            if (sOfferListUpdate != null && offerListUpdate != null) {
                ArrayList<GroceryIQOffer> updates = new ArrayList<GroceryIQOffer>(sOfferListUpdate);
                updates.addAll(offerListUpdate);
                offerListUpdate = updates;
            }
            if (!TextUtils.isEmpty(sOfferListDelete) && !TextUtils.isEmpty(offerListDelete)) {
                offerListDelete = sOfferListDelete + ", " + offerListDelete;
            }
            // A null or empty argument keeps the queued value. When nothing was queued, the
            // caller's own collection or string is stored as is.
            sOfferListInsert = offerListInsert != null ? offerListInsert : sOfferListInsert;
            sOfferListUpdate = offerListUpdate != null ? offerListUpdate : sOfferListUpdate;
            sOfferListDelete = !TextUtils.isEmpty(offerListDelete) ? offerListDelete : sOfferListDelete;
            Log.e(TAG, "Transaction interfering with existing transaction."
                            + "  Queueing for the end of the transaction.");
            // We don't pass any transaction to the offer updater just yet - since it's already part
            // of a transaction.  Defer it to the end of the transaction.
        }
    }

    /* End Offer Operations */

    public void sendIntentToRefreshWidget() {
        // The intent carries only the action, with no component or extras, and goes to every
        // receiver registered for that action.
        Intent intent = new Intent();
        intent.setAction(
                INTENT_ACTION_REFRESH_WIDGET);
        // Send the intent
        mContext.sendBroadcast(intent);
    }
}
