/*
 * Sets up a signed-in user, one loyalty card and one offer marked on-card, then opens
 * AccountActivity and checks that it shows the user's email. It then clicks sign-out and checks
 * that the key store, the card list and the offer's sc_state are reset, and that the activity
 * closes with a toast. The offers table is created directly in offers.db before the provider first
 * opens it.
 */
package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCard;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardManager;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.mobile.couponing.Offer;
import com.obletix.mobile.couponing.OffersProviderOperations.OpOffersList;
import com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The account screen: shows the signed-in user; signing out clears the user, the cards and on-card states. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The offers table as the coupons part's schema file (raw/offersdata_create) makes it; stands in
     * for that file until it is in this branch (an offers.db at the current version is opened as is).
     */
    private static void offersTable() {
        // Creates or opens offers.db in the app's database directory, the file the offers provider
        // reads.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("offers.db"), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS offers (id INTEGER PRIMARY KEY AUTOINCREMENT, offerid INTEGER, imageUrl TEXT,"
                + " value INTEGER, type INTEGER, brand TEXT, burst TEXT, summary TEXT, l1text TEXT, l2text TEXT, l3text TEXT,"
                + " categoryid INTEGER, categorydesc TEXT, expirationdate TEXT, activedate TEXT, slot INTEGER, pSpt INTEGER,"
                + " canHasADI INTEGER, cpn_state INTEGER DEFAULT 0, sc_state INTEGER DEFAULT 0, stores TEXT, stc_disclaimer TEXT,"
                + " upc_purchase_qty INTEGER, upc_qty_desc TEXT, redemption_limit_text TEXT, searchid INTEGER)");
        // Marking the file with version 2 lets the provider open it as is, so the table must
        // already exist. Closing releases this handle before the provider opens its own.
        db.setVersion(2);
        db.close();
    }

    @Test
    public void signingOutClearsTheUserTheCardsAndOnCardStates() {
        offersTable();
        GroceryIQKeyStore keyStore = GroceryIQApp.getKeyStore();
        keyStore.setUserId("1001".getBytes());
        keyStore.setEmailAddress("ida@shop.example".getBytes());
        LoyaltyCard card = LoyaltyCardManager.getInstance().createLoyaltyCard();
        card.setStoreId("7");
        card.setLCNumber("12345");
        ContentValues offer = new ContentValues();
        offer.put(OffersTableDef.QUALIFIED_OFFERID, 55);
        offer.put(OffersTableDef.QUALIFIED_TYPE, Offer.OfferType.LoyaltyCard.type());
        offer.put(OffersTableDef.QUALIFIED_SC_STATE, Offer.OfferState.OnCard.state());
        // The returned row Uri lets the query after sign-out read back this same offer.
        Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(OpOffersList.CONTENT_URI, offer);

        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals(activity.getString(R.string.account_info, "ida@shop.example"),
                ((TextView) activity.findViewById(R.id.account_info)).getText().toString());
        activity.findViewById(R.id.button_logout).performClick();
        // Runs the work the click posted to the main thread, so the checks below see the finished
        // sign-out, including the toast and the finish.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(keyStore.getUserId());
        assertNull(keyStore.getEmailAddress());
        assertTrue(LoyaltyCardManager.getInstance().getLoyaltyCardList().isEmpty());
        Cursor cursor = activity.getContentResolver().query(row, new String[] { OffersTableDef.QUALIFIED_SC_STATE }, null, null, null);
        assertTrue(cursor.moveToFirst());
        // 0 is also the column default in offersTable, so the offer must have been reset from
        // OnCard back to 0.
        assertEquals(0, cursor.getInt(0));
        cursor.close();
        assertEquals(activity.getString(R.string.logout_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
