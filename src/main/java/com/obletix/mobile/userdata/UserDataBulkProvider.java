/*
 * Runs queries, inserts and updates against the shared database from
 * UserDataProvider.getDBInstance(), picking the table, projection and row filter from the code
 * that UserDataProvider.sUriMatcher returns for the URI. Callers can group writes in one
 * transaction: beginTransaction, then writes, then setTransactionSuccessful, then endTransaction.
 * endTransaction also reloads two ItemCache lists and broadcasts a widget refresh. insert fills in
 * missing modtime, uuid and sequence values and notifies observers of the list URI. update needs a
 * numeric row id as the last path segment and ANDs any caller where clause onto the row filter. It
 * also splits aisle updates across two tables, closes the sequence gap when a store is marked
 * deleted, and keeps enhanced search in step with list items.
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

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Process-wide singleton; the database itself is owned by UserDataProvider, and this class only
 * works on whatever instance that returns at call time.
 */
public class UserDataBulkProvider {
    /**
     * Appears only in the "Database not found" exception messages in this class.
     */
    private static String sDatabaseLoc;
    /**
     * Context from the first getInstance call; used for content resolver notifications, broadcasts
     * and ItemCache access.
     */
    private Context mContext;
    private static UserDataBulkProvider sInstance;
    private static final String TAG = "giq_bulk_provider";
    /**
     * When true, update logs the SET clause it builds and the where clause of each table it
     * writes.
     */
    private static boolean DBG = false;

    private UserDataBulkProvider(Context context) {
        mContext = context;
    }

    /**
     * Only the first call's context is kept; a later call with another context still gets the
     * instance holding the first one.
     */
    public static synchronized UserDataBulkProvider getInstance(Context context)
    {
        if (sInstance == null) {
            sInstance = new UserDataBulkProvider(context);
        }
        return sInstance;
    }

    /**
     * A nested call is logged and ignored rather than opening a nested transaction, so one
     * endTransaction closes everything the outer begin opened.
     */
    public final synchronized void beginTransaction() {
        SQLiteDatabase db = UserDataProvider.getDBInstance();
        if (db == null) {
            throw new SQLiteException("Database not found (perhaps uninitialized): " + sDatabaseLoc);
        }
        if (!db.inTransaction()) {
            db.beginTransaction();
        } else {
            Log.e(TAG, "Begin transaction called when already in transaction.");
        }
    }

    /**
     * Android commits on endTransaction only if setTransactionSuccessful was called inside the
     * transaction; otherwise every write since beginTransaction is rolled back.
     */
    public final synchronized void endTransaction() {
        SQLiteDatabase db = UserDataProvider.getDBInstance();
        if (db == null) {
            throw new SQLiteException("Database not found (perhaps uninitialized): " + sDatabaseLoc);
        }
        if (db.inTransaction()) {
            db.endTransaction();
            //Re-initialize the lists in ItemCache
            ItemCache itemCache = ItemCache.getInstance(mContext);
            // The cache lists are reloaded whether the transaction committed or rolled back, so
            // they match what is actually stored.
            itemCache.initializeList(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
            itemCache.initializeList(UserDataOperations.OpFavoritesListItemSearch.CONTENT_URI);
            sendIntentToRefreshWidget();
        } else {
            Log.e(TAG, "End transaction called when not in transaction.");
        }
    }

    /**
     * yieldIfContendedSafely may commit the work done so far and let another thread use the
     * database before a new transaction continues, so a long bulk write should only yield between
     * complete units of work.
     */
    public final synchronized void yieldTransaction() {
        SQLiteDatabase db = UserDataProvider.getDBInstance();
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
     * Must come before endTransaction for the writes to be kept; with no open transaction it only
     * logs an error.
     */
    public final synchronized void setTransactionSuccessful() {
        SQLiteDatabase db = UserDataProvider.getDBInstance();
        if (db == null) {
            throw new SQLiteException("Database not found (perhaps uninitialized): " + sDatabaseLoc);
        }
        if (db.inTransaction()) {
            db.setTransactionSuccessful();
        } else {
            Log.e(TAG, "Set transaction successful called when not in transaction.");
        }
    }

    //Query with no transaction
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Each match code maps to one table; an odd code is the single-row form of the even code
        // before it and adds a row id filter. The caller's sortOrder is placed before the default
        // order, so the default only breaks ties.
        SQLiteDatabase db = UserDataProvider.getDBInstance();
        if (db == null) {
            throw new SQLiteException("Database not found (perhaps uninitialized): " + sDatabaseLoc);
        }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int matched_uri = UserDataProvider.sUriMatcher.match(uri);

        String orderBy = null;
        switch (matched_uri) {
            case 600:
            case 601:
                qb.setTables("stores");
                UserDataOperations.OpStoresList.applyProjectionMap(projection);
                // Example: sortOrder "name DESC" gives "name DESC, " followed by the default
                // order; a null or empty sortOrder uses the default alone.
                orderBy = TextUtils.isEmpty(sortOrder) ? UserDataOperations.OpStoresList.DEFAULT_ORDER : sortOrder + ", " + UserDataOperations.OpStoresList.DEFAULT_ORDER;
                if (matched_uri == 601) {
                    // For the single-row form the row id is path segment 1; id 0 is rejected
                    // before any SQL is built.
                    if (uri.getPathSegments().get(1).equals("0")) {
                        throw new IllegalArgumentException("Query aborted, cannot specify row id 0 in this query." + uri);
                    }
                    // Passing the segment through numericSegment keeps anything but a parsed long
                    // out of the SQL text.
                    qb.appendWhere(UserDataOperations.OpStoresList.getIdColumnName() + " = " + numericSegment(uri.getPathSegments().get(1)));
                } else {
                    qb.appendWhere(UserDataOperations.OpStoresList.SELECTION);
                }
                break;
            case 2000:
            case 2001:
                qb.setTables("stores");
                UserDataOperations.OpAllStoresList.applyProjectionMap(projection);
                orderBy = TextUtils.isEmpty(sortOrder) ? UserDataOperations.OpAllStoresList.DEFAULT_ORDER : sortOrder + ", " + UserDataOperations.OpAllStoresList.DEFAULT_ORDER;
                if (matched_uri == 2001) {
                    if (uri.getPathSegments().get(1).equals("0")) {
                        throw new IllegalArgumentException("Query aborted, cannot specify row id 0 in this query." + uri);
                    }
                    qb.appendWhere(UserDataOperations.OpAllStoresList.getIdColumnName() + " = " + numericSegment(uri.getPathSegments().get(1)));
                } else {
                    qb.appendWhere(UserDataOperations.OpAllStoresList.SELECTION);
                }
                break;
            case 1100:
            case 1101:
                qb.setTables("users");
                UserDataOperations.OpUserEmail.applyProjectionMap(projection);
                orderBy = TextUtils.isEmpty(sortOrder) ? UserDataOperations.OpUserEmail.DEFAULT_ORDER : sortOrder + ", " + UserDataOperations.OpUserEmail.DEFAULT_ORDER;
                if (matched_uri == 1101) {
                    // The list form for users adds no where clause, so every row of users is
                    // eligible.
                    qb.appendWhere(UserDataOperations.OpUserEmail.getIdColumnName() + " = " + numericSegment(uri.getPathSegments().get(1)));
                }
                break;
            case 800:
            case 801:
                qb.setTables(UserDataOperations.OpAislesListByStore.TABLES);
                UserDataOperations.OpAislesListByStore.applyProjectionMap(projection);
                orderBy = TextUtils.isEmpty(sortOrder) ? UserDataOperations.OpAislesListByStore.DEFAULT_ORDER : sortOrder + ", " + UserDataOperations.OpAislesListByStore.DEFAULT_ORDER;
                // Segment 1 is the store id in this path and segment 2 the aisle id; appendWhere
                // concatenates text, so the second condition needs its own " AND ".
                qb.appendWhere(UserDataTableDefs.AisleDetailTableDef.QUALIFIED_STOREID + " = " + numericSegment(uri.getPathSegments().get(1)));
                if (matched_uri == 801) {
                    qb.appendWhere(" AND " + UserDataOperations.OpAislesListByStore.getIdColumnName() + " = " + numericSegment(uri.getPathSegments().get(2)));
                }
                break;
            case 1400:
            case 1401:
                qb.setTables("aislenames");
                UserDataOperations.OpAisleNames.applyProjectionMap(projection);
                orderBy = TextUtils.isEmpty(sortOrder) ? UserDataOperations.OpAisleNames.DEFAULT_ORDER : sortOrder + ", " + UserDataOperations.OpAisleNames.DEFAULT_ORDER;
                if (matched_uri == 1401) {
                    qb.appendWhere(UserDataOperations.OpAisleNames.getIdColumnName() + " = " + numericSegment(uri.getPathSegments().get(1)));
                }
                break;
            case 900:
            case 901:
                qb.setTables("listitempackage");
                UserDataOperations.OpListItemPackages.applyProjectionMap(projection);
                // Package rows are ordered by container, after any caller sort.
                orderBy = TextUtils.isEmpty(sortOrder) ? "container" : sortOrder + ", container";
                if (matched_uri == 901) {
                    qb.appendWhere(UserDataOperations.OpListItemPackages.getIdColumnName() + " = " + numericSegment(uri.getPathSegments().get(1)));
                }
                break;
            case 1000:
            case 1001:
                qb.setTables("listitempackage");
                UserDataOperations.OpListItemPackagesByItem.applyProjectionMap(projection);
                orderBy = TextUtils.isEmpty(sortOrder) ? UserDataOperations.OpListItemPackagesByItem.DEFAULT_ORDER : sortOrder + ", " + UserDataOperations.OpListItemPackagesByItem.DEFAULT_ORDER;
                // Segment 1 is the item id; the single-row form adds the package id from segment
                // 2.
                qb.appendWhere(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ITEMID + " = " + numericSegment(uri.getPathSegments().get(1)));
                if (matched_uri == 1001) {
                    qb.appendWhere(" AND " + UserDataOperations.OpListItemPackagesByItem.getIdColumnName() + " = " + numericSegment(uri.getPathSegments().get(2)));
                }
                break;
            case 1500:
            case 1501:
                qb.setTables("listitems");
                UserDataOperations.OpItemsList.applyProjectionMap(projection);
                orderBy = TextUtils.isEmpty(sortOrder) ? UserDataOperations.OpItemsList.DEFAULT_ORDER : sortOrder + ", " + UserDataOperations.OpItemsList.DEFAULT_ORDER;
                if (matched_uri == 1501) {
                    qb.appendWhere(UserDataOperations.OpItemsList.getIdColumnName() + " = " + numericSegment(uri.getPathSegments().get(1)));
                }
                break;
            case 1800:
            case 1801:
                qb.setTables("listoffers");
                UserDataOperations.OpListOffers.applyProjectionMap(projection);
                orderBy = TextUtils.isEmpty(sortOrder) ? UserDataOperations.OpListOffers.DEFAULT_ORDER : sortOrder + ", " + UserDataOperations.OpListOffers.DEFAULT_ORDER;
                if (matched_uri == 1801) {
                    qb.appendWhere(UserDataOperations.OpListOffers.getIdColumnName() + " = " + numericSegment(uri.getPathSegments().get(1)));
                }
                break;
            default:
                // An unmatched URI throws before any read is made.
                throw new IllegalArgumentException("Query aborted, Unknown URI " + uri);
        }

        // SQLiteQueryBuilder ANDs the caller's selection with the where text appended above; no
        // grouping, having or limit is applied.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy, null);

        return new CursorWrapper(c);
    }

    private String getUUID()
    {
        // The 36-character random UUID becomes 32 hex characters once its four dashes are removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Parses and re-renders the segment, so "007" becomes "7" and "-5" stays "-5", while "12abc"
     * or a value beyond the long range raises IllegalArgumentException.
     */
    private static String numericSegment(String segment) {
        try {
            return Long.toString(Long.parseLong(segment));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid row id: " + segment);
        }
    }

    /**
     * Only list-form codes are accepted here; a single-row URI reaches the default branch and
     * throws.
     */
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = UserDataProvider.getDBInstance();
        if (db == null) {
            throw new SQLiteException("Database not found (perhaps uninitialized): " + sDatabaseLoc);
        }

        int matched_uri = UserDataProvider.sUriMatcher.match(uri);
        // The defaults below are added to the result of updateContentValues, not to initialValues.
        ContentValues values = UserDataOperations.Operation.updateContentValues(initialValues);

        // nullColumnHack is the column SQLite writes NULL into when values is empty, so an empty
        // insert still produces a row.
        String tableName, nullColumnHack;

        switch (matched_uri) {
            case 600:
            case 2000:
                tableName = "stores";
                nullColumnHack = "name";
                // Each default is set only when the key is absent or null, so caller values are
                // kept.
                if (values.get("modtime") == null) {
                    values.put("modtime", Long.valueOf(System.currentTimeMillis()));
                }
                if (values.get("uuid") == null) {
                    values.put("uuid", getUUID());
                }
                if (values.get("sequence") == null) {
                    // New stores take the next store sequence from UserDataProvider unless one is
                    // supplied.
                    values.put("sequence", Long.valueOf(UserDataProvider.getNextStoreSequence(db)));
                }
                break;
            case 1100:
                tableName = "users";
                nullColumnHack = "id";
                break;
            case 1400:
                tableName = "aislenames";
                nullColumnHack = "id";
                if (values.get("uuid") == null) {
                    values.put("uuid", getUUID());
                }
                break;
            case 1200:
                tableName = "aisledetail";
                nullColumnHack = "id";
                if (values.get("modtime") == null) {
                    values.put("modtime", Long.valueOf(System.currentTimeMillis()));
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
            case 1500:
                tableName = "listitems";
                nullColumnHack = "id";
                break;
            case 1800:
                tableName = "listoffers";
                nullColumnHack = "id";
                break;
            default:
                throw new IllegalArgumentException("Insert aborted, Unknown URI " + uri);
        }

        // SQLiteDatabase.insert returns -1 instead of throwing when the insert fails.
        long rowID = db.insert(tableName, nullColumnHack, values);
        Uri newUri = null;
        // Example: a row inserted with id 42 returns the list URI with "/42" appended. List items
        // are also added to enhanced search with their display title and subtitle, and observers
        // of the list URI are notified.
        if (rowID > 0) {
            if (matched_uri == 1500) {
                UserDataProvider.insertIntoEnhancedSearch(db, Long.toString(rowID), (String) values.get("displaytitle"), (String) values.get("displaysubtitle"));
            }

            newUri = ContentUris.withAppendedId(uri, rowID);
            mContext.getContentResolver().notifyChange(uri, null);
        } else if (rowID == -1) {
            //Insert failed; return the uri with -1 appended.
            newUri = ContentUris.withAppendedId(uri, rowID);
        } else {
            // Reached for an id of 0 or a negative value other than -1.
            throw new SQLException("Failed to insert row into " + uri);
        }
        return newUri;
    }

    /**
     * Returns the rows changed, or -1 when a constraint violation stopped the write; the last path
     * segment must be a numeric row id.
     */
    public int update(Uri uri, ContentValues values, String where, String whereArgs[]) {
        SQLiteDatabase db = UserDataProvider.getDBInstance();
        if (db == null) {
            throw new SQLiteException("Database not found (perhaps uninitialized): " + sDatabaseLoc);
        }

        int matched_uri = UserDataProvider.sUriMatcher.match(uri);
        ContentValues mixedValues = UserDataOperations.Operation.updateContentValues(values);

        String rowId = null;
        String tableName = "";
        String whereClause = "";
        ContentValues aisleNameValues = null;
        ContentValues aisleDetailValues = null;
        boolean isStoreDeleted = false;
        int deletedStoreSequence = -1;

        // Example: ".../stores/5" has two segments and gives rowId "5"; for the aisle-by-store
        // path the last segment is the aisle id.
        if (uri.getPathSegments().size() > 1) {
            rowId = numericSegment(uri.getLastPathSegment());
        } else {
            throw new IllegalArgumentException("Update for this URI requires a row id: " + uri);
        }

        switch (matched_uri) {
            case 601:
            case 2001:
                tableName = "stores";
                if (mixedValues.get("modtime") == null) {
                    mixedValues.put("modtime", Long.valueOf(System.currentTimeMillis()));
                }
                // modtime has already been added to the values before row id 0 is rejected.
                if (rowId.equals("0")) {
                    throw new IllegalArgumentException("Update aborted, cannot specify row id 0 in this statement." + uri);
                } else {
                    // Can update everything
                    whereClause = "(" + UserDataTableDefs.StoresTableDef.QUALIFIED_ROWID + " = " + rowId + ")" + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                    if (mixedValues.containsKey("deleted") && mixedValues.getAsInteger("deleted") == 1) {
                        isStoreDeleted = true;
                    } else {
                        isStoreDeleted = false;
                    }
                    if (isStoreDeleted) {
                        // The old sequence is read before it is overwritten with -1, because the
                        // later shift of the remaining stores needs the position that was vacated.
                        deletedStoreSequence = UserDataProvider.getStoreSequence(rowId, db);
                        mixedValues.put("sequence", Integer.valueOf(-1));
                    }
                }
                break;
            case 1401:
                tableName = "aislenames";
                whereClause = "(" + UserDataTableDefs.AisleNamesTableDef.QUALIFIED_ROWID + " = " + rowId + ")" + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case 1201:
                tableName = "aisledetail";
                if (mixedValues.get("modtime") == null) {
                    mixedValues.put("modtime", Long.valueOf(System.currentTimeMillis()));
                }
                whereClause = "(" + UserDataTableDefs.AisleDetailTableDef.QUALIFIED_ROWID + " = " + rowId + ")" + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case 801:
                aisleNameValues = new ContentValues();
                aisleDetailValues = new ContentValues();
                // The mixed values are split into aisle name columns and aisle detail columns;
                // each set is written to its own table further down.
                UserDataOperations.OpAislesListByStore.seperateContentValues(aisleNameValues, aisleDetailValues, mixedValues);
                tableName = "aislenames";
                whereClause = "(" + UserDataOperations.OpAislesListByStore.getIdColumnName() + " = " + rowId + ")" +
                        (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case 901:
                tableName = "listitempackage";
                whereClause = "(" + UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ROWID + " = " + rowId + ")" + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case 1501:
                tableName = "listitems";
                whereClause = "(" + UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID + " = " + rowId + ")" + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            default:
                break;
        }

        // Builds readable "key = value" text only for the log; string values are quoted so their
        // boundaries show.
        if (DBG) {
            Set<Map.Entry<String, Object>> change = mixedValues.valueSet();
            Iterator<Map.Entry<String, Object>> itr = change.iterator();
            String updateClause = "";

            while (itr.hasNext()) {
                Map.Entry<String, Object> entry = itr.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof String) {
                    updateClause = updateClause + key + " = '" + value + "' ";
                } else {
                    updateClause = updateClause + key + " = " + value + " ";
                }
            }
            Log.d(TAG, "Update Clause " + updateClause);
        }
        int tranUpdCount = 0;
        try {
            if (matched_uri != 801) {
                if (DBG) Log.d(TAG, "Not Aisles - tableName = " + tableName + " Where clause = " + whereClause);
                try {
                    tranUpdCount = db.update(tableName, mixedValues, whereClause, whereArgs);
                } catch (SQLiteConstraintException e) {
                    Log.w(TAG, "Error Updating item - " + tableName + e);
                    if (matched_uri != 1501) {
                        throw e;
                    }
                    // Retry with a fresh dedupid taken from the list items sequence
                    ContentValues tableValues = new ContentValues(mixedValues);
                    // SQLITE_SEQUENCE holds the highest AUTOINCREMENT id issued for listitems;
                    // with seq 120 the retry uses dedupid 121.
                    Cursor getseqCursor = db.query("SQLITE_SEQUENCE", new String[]{"seq"}, "name = ?", new String[]{"listitems"}, null, null, null);
                    int dedup;
                    try {
                        getseqCursor.moveToFirst();
                        dedup = getseqCursor.getInt(0)+1;
                    } finally {
                        getseqCursor.close();
                    }
                    tableValues.put("dedupid", Integer.valueOf(dedup));
                    if (DBG)
                        Log.d(TAG, "Update listitem again with dedupid = " + dedup);
                    try {
                        tranUpdCount = db.update("listitems", tableValues, whereClause, whereArgs);
                    } catch (SQLiteConstraintException deddupexc) {
                        Log.w(TAG, deddupexc);
                        // A second violation on the retry is reported as -1 rather than thrown.
                        tranUpdCount = -1;
                    }
                }
            } else {
                if (DBG)
                    Log.d(TAG, "Update Aisle Name and details - tableName = " + tableName + " Where clause = " + whereClause);
                //Update first table.
                if (aisleNameValues.size() != 0) {
                    aisleNameValues = UserDataOperations.Operation.updateContentValues(aisleNameValues);
                    tranUpdCount = db.update(tableName, aisleNameValues, whereClause, whereArgs);
                }
                if (aisleDetailValues.size() != 0) {
                    //Update detail table
                    aisleDetailValues = UserDataOperations.Operation.updateContentValues(aisleDetailValues);
                    tableName = "aisledetail";
                    // Detail rows are matched by their aisle name id and the store id from the
                    // path, so only that store's detail of the aisle name is updated.
                    whereClause = "(" + UserDataTableDefs.AisleDetailTableDef.QUALIFIED_AISLENAMEID + " = " + rowId + ")" +
                            " AND (" + UserDataTableDefs.AisleDetailTableDef.QUALIFIED_STOREID + " = " + numericSegment(uri.getPathSegments().get(1)) + ")" +
                            (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                    tranUpdCount = db.update(tableName, aisleDetailValues, whereClause, whereArgs);
                }
            }
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, e);
            tranUpdCount = -1;
        }
        // Only a positive count triggers the search sync and change notification; 0 and -1 leave
        // observers unnotified.
        if (tranUpdCount > 0) {
            if (matched_uri == 1501) {
                String displaytitle = null, description = null;
                boolean isDeleted = false;

                if (mixedValues.containsKey("displaytitle")) {
                    displaytitle = mixedValues.getAsString("displaytitle");
                }
                if (mixedValues.containsKey("description")) {
                    description = mixedValues.getAsString("description");
                }
                if (mixedValues.containsKey("deleted")) {
                    isDeleted = mixedValues.getAsBoolean("deleted");
                }
                // A list item marked deleted is removed from enhanced search; otherwise its entry
                // is updated with the title and description, either of which is null when absent
                // from the values.
                if (isDeleted == true) {
                    //The item has been deleted, remove it from the enhanced search.
                    UserDataProvider.deleteEnhancedSearch(db, rowId);
                } else {
                    UserDataProvider.updateEnhancedSearch(db, rowId, displaytitle, description);
                }
            }
            mContext.getContentResolver().notifyChange(uri, null);
        }
        // The store follow-up runs whenever the values marked the store deleted, whatever count
        // the update returned: its items are moved to any store and the sequence gap it left is
        // closed.
        switch (matched_uri) {
            case 601:
            case 2001:
                if (isStoreDeleted) {
                    UserDataProvider.moveItemToAnyStore(rowId, db);
                    UserDataProvider.shiftStoreSequenceOnDelete(deletedStoreSequence, db);
                }
                break;
        }

        return tranUpdCount;
    }

    /**
     * The broadcast has an action but no target component, so every receiver registered for that
     * action gets it.
     */
    public void sendIntentToRefreshWidget() {
        Intent refreshList = new Intent();
        refreshList.setAction("com.obletix.mobile.userdata.action.REFRESH_WIDGET");
        mContext.sendBroadcast(refreshList);
    }
}
