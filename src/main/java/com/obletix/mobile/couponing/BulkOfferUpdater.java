package com.obletix.mobile.couponing;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This is a utility class that takes takes in Lists of Offer objects and persists them to the offers
 * table in the offers database.
 **/
public final class BulkOfferUpdater {
    /**
     * The column order here fixes the bind indexes used below: offerid is 1 and
     * redemption_limit_text is 22. There are 22 placeholders, so adding a column means adding a
     * placeholder and a bind.
     */
    private static final String INSERT_STATEMENT =
        "INSERT INTO " +
        "offers" + " (" +
            "offerid"               + ", " +
            "imageUrl"              + ", " +
            "value"                 + ", " +
            "type"                  + ", " +
            "brand"                 + ", " +
            "summary"               + ", " +
            "l1text"                + ", " +
            "l2text"                + ", " +
            "l3text"                + ", " +
            "categoryid"            + ", " +
            "categorydesc"          + ", " +
            "expirationdate"        + ", " +
            "activedate"            + ", " +
            "slot"                  + ", " +
            "pSpt"                  + ", " +
            "canHasADI"             + ", " +
            "burst"                 + ", " +
            "stores"                + ", " +
            "stc_disclaimer"        + ", " +
            "upc_purchase_qty"      + ", " +
            "upc_qty_desc"          + ", " +
            "redemption_limit_text" + ") " +
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";


    /**
     * The SET list uses the same indexes 1 to 22 as the insert. Index 23 is the database row id,
     * not offerid, which is itself overwritten here.
     */
    private static final String UPDATE_STATEMENT = 
        "UPDATE " +
        "offers" + " SET " +
            "offerid"               + " = ?," +     // index 1
            "imageUrl"              + " = ?," +     // index 2
            "value"                 + " = ?," +     // index 3
            "type"                  + " = ?," +     // index 4
            "brand"                 + " = ?," +     // index 5
            "summary"               + " = ?," +     // index 6
            "l1text"                + " = ?," +     // index 7
            "l2text"                + " = ?," +     // index 8
            "l3text"                + " = ?," +     // index 9
            "categoryid"            + " = ?," +     // index 10
            "categorydesc"          + " = ?," +     // index 11
            "expirationdate"        + " = ?," +     // index 12
            "activedate"            + " = ?," +     // index 13
            "slot"                  + " = ?," +     // index 14
            "pSpt"                  + " = ?," +     // index 15
            "canHasADI"             + " = ?," +     // index 16
            "burst"                 + " = ?," +     // index 17
            "stores"                + " = ?," +     // index 18
            "stc_disclaimer"        + " = ?," +     // index 19
            "upc_purchase_qty"      + " = ?," +     // index 20
            "upc_qty_desc"          + " = ?," +     // index 21
            "redemption_limit_text" + " = ? " +     // index 22
            "WHERE " +
                "id" + " = ?";                      // index 23

    /**
     * Performs the bulk delete, insert and update operations on the offers table in one transaction.
     * @param db A writable SQLiteDatabase instance.
     * @param offerListInsert A list of new grocery offers to insert.
     * @param offerListUpdate A list of grocery offers that have changed and should be updated.
     * @param offerListDelete A comma-separated list of row IDs to be deleted.
     **/
    public static final void update(SQLiteDatabase db, Collection<Offer> offerListInsert,
            ArrayList<Offer> offerListUpdate, String offerListDelete) {
        // All deletes, inserts and updates share one transaction, so the table never shows a
        // half-applied batch. Deletes run first, so an ID that is both deleted and re-inserted
        // ends up present.
        db.beginTransaction();

        try {
            // The delete string goes into the SQL text as is, not as a bound argument, so it must
            // already be a comma-separated list of row IDs such as "3,7,12". A null or empty
            // string skips the delete.
            if (!TextUtils.isEmpty(offerListDelete)) {
                db.delete(
                    "offers",
                    "id" + " in (" + offerListDelete + ")",
                    null);
            }

            if(offerListInsert != null && offerListInsert.size() > 0) {
                // One compiled statement is reused for every offer. Bindings persist between
                // executions, so every index from 1 to 22 must be rebound for each offer, or the
                // previous offer's value carries over.
                SQLiteStatement stm = db.compileStatement(INSERT_STATEMENT);
                try {

                for (Offer offerInfo : offerListInsert) {
                    stm.bindLong(
                        1,
                        offerInfo.offerId);
                    stm.bindString(
                        2,
                        offerInfo.imageUrl);
                    stm.bindLong(
                        3,
                        offerInfo.value);
                    // The enum's numeric code is stored, for example LoyaltyCard becomes 26.
                    stm.bindLong(
                        4,
                        offerInfo.type.type());
                    stm.bindString(
                        5,
                        offerInfo.brand);
                    stm.bindString(
                        6,
                        offerInfo.summary);
                    stm.bindString(
                        7,
                        offerInfo.l1Text);
                    stm.bindString(
                        8,
                        offerInfo.l2Text);
                    stm.bindString(
                        9,
                        offerInfo.l3Text);
                    stm.bindLong(
                        10,
                        offerInfo.categoryId);
                    stm.bindString(
                        11,
                        offerInfo.categoryDescription);
                    // Dates are stored as epoch milliseconds. Both dates default to null, so an
                    // offer without them throws here and the whole batch is rolled back.
                    stm.bindLong(
                        12,
                        offerInfo.expirationDate.getTime());
                    stm.bindLong(
                        13,
                        offerInfo.activeDate.getTime());
                    stm.bindLong(
                        14,
                        offerInfo.slot);
                    stm.bindLong(
                        15,
                        offerInfo.pSpt);
                    // Booleans are stored as 1 or 0.
                    stm.bindLong(
                        16,
                        offerInfo.canHasADI ? 1L : 0L);
                    stm.bindString(
                        17,
                        offerInfo.burst);
                    // storeIDs defaults to null in Offer, and bindString throws on null, so null
                    // is stored as SQL NULL. Every other string field must be set, or the whole
                    // batch rolls back.
                    bindStores(stm, 18, offerInfo.storeIDs);
                    stm.bindString(
                        19,
                        offerInfo.stcDisclaimer);
                    // upcPurchaseQty is an Integer, so null is stored as SQL NULL rather than 0.
                    // Passing null to bindLong would fail when it is unboxed.
                    if (offerInfo.upcPurchaseQty == null) {
                        stm.bindNull(20);
                    } else {
                        stm.bindLong(
                            20,
                            offerInfo.upcPurchaseQty);
                    }
                    stm.bindString(
                        21,
                        offerInfo.upcQtyDesc);
                    stm.bindString(
                        22,
                        offerInfo.redemptionLimitText);

                    // Go ahead and execute the query with the bound parameters. The new row id is
                    // kept in the offer, which later links it to its search index row.
                    offerInfo.rowId = (int) stm.executeInsert();
                }
                } finally {
                    stm.close();
                }
            }

            // Now go through the list of updates and process them.
            if(offerListUpdate != null && offerListUpdate.size() > 0) {
                // Once again, start by compiling the statement.
                SQLiteStatement stm = db.compileStatement(UPDATE_STATEMENT);
                try {

                // Walk the update list and process each record.
                for (Offer offerInfo : offerListUpdate) {
                    stm.bindLong(1, offerInfo.offerId);
                    stm.bindString(2, offerInfo.imageUrl);
                    stm.bindLong(3, offerInfo.value);
                    stm.bindLong(4, offerInfo.type.type());
                    stm.bindString(5, offerInfo.brand);
                    stm.bindString(6, offerInfo.summary);
                    stm.bindString(7, offerInfo.l1Text);
                    stm.bindString(8, offerInfo.l2Text);
                    stm.bindString(9, offerInfo.l3Text);
                    stm.bindLong(10, offerInfo.categoryId);
                    stm.bindString(11, offerInfo.categoryDescription);
                    stm.bindLong(12, offerInfo.expirationDate.getTime());
                    stm.bindLong(13, offerInfo.activeDate.getTime());
                    stm.bindLong(14, offerInfo.slot);
                    stm.bindLong(15, offerInfo.pSpt);
                    stm.bindLong(16, offerInfo.canHasADI ? 1L : 0L);
                    stm.bindString(17, offerInfo.burst);
                    bindStores(stm, 18, offerInfo.storeIDs);
                    stm.bindString(19, offerInfo.stcDisclaimer);
                    if (offerInfo.upcPurchaseQty == null) {
                        stm.bindNull(20);
                    } else {
                        stm.bindLong(
                                20,
                                offerInfo.upcPurchaseQty);
                    }
                    stm.bindString(21, offerInfo.upcQtyDesc);
                    stm.bindString(22, offerInfo.redemptionLimitText);
                    // rowId selects the row. Its default of -1 matches no row, so such an offer is
                    // skipped without an error.
                    stm.bindLong(23, offerInfo.rowId);
                    stm.execute();
                }
                } finally {
                    stm.close();
                }
            }

            // This line is reached only if every statement succeeded. Without it, endTransaction
            // discards all the work.
            db.setTransactionSuccessful();
        } catch(Exception ex) {
            // The exception is logged and swallowed. The caller gets no signal that nothing was
            // committed.
            Log.e("giq_bulk_offer_updater", "Problem updating the offers table.", ex);
        } finally {
            // Commits only if the transaction was marked successful, otherwise rolls back.
            db.endTransaction();
        }
    }

    private static void bindStores(SQLiteStatement stm, int index, String storeIDs) {
        if (storeIDs == null) {
            stm.bindNull(index);
        } else {
            stm.bindString(index, storeIDs);
        }
    }
}
