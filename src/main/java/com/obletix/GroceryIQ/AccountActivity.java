/*
 * Shows the signed-in user's email and offers two buttons: log out and manage savings cards.
 * onCreate formats the email from the key store into the account text and registers this activity
 * as the click listener for both buttons. On logout, onClick records a tracking event and logs out
 * through the key store. It then calls ClearForLogout, which resets the on-card state of matching
 * offers in the offers provider and clears the loyalty cards, before the activity finishes.
 */
package com.obletix.GroceryIQ;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obletix.GroceryIQ.app.ActionBarBaseActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.app.ActionBarUtils;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardAdminActivity;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardManager;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.mobile.couponing.OffersProviderOperations;
import com.obletix.mobile.couponing.OffersProviderTableDefs;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.couponing.Offer;

import java.util.Arrays;

public class AccountActivity extends ActionBarBaseActivity implements View.OnClickListener {

    private TextView mAccountInfo;

    /**
     * Matches offers whose type is LoyaltyCard or StandardAndLoyaltyCard and whose savings-card
     * state is OnCard. The parentheses make the AND apply to both type choices.
     */
    private static String mSavingsCardWhereClause = "(" +
            OffersProviderTableDefs.OffersTableDef.QUALIFIED_TYPE + " = " + Offer.OfferType.LoyaltyCard.type() +
            " OR " + OffersProviderTableDefs.OffersTableDef.QUALIFIED_TYPE + " = " + Offer.OfferType.StandardAndLoyaltyCard.type() + ")" +
            " AND " + OffersProviderTableDefs.OffersTableDef.QUALIFIED_SC_STATE + " = " + Offer.OfferState.OnCard.state();
    /**
     * "_id" must stay in this projection because ClearForLogout reads it with
     * getColumnIndexOrThrow, which throws if the column is absent.
     */
    private static final String[] QUALIFIED_STATE_PROJECTION = new String[]{
            "_id", OffersProviderTableDefs.OffersTableDef.QUALIFIED_SC_STATE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_activity);
        mAccountInfo = (TextView)findViewById(R.id.account_info);

        byte[] email = GroceryIQApp.getKeyStore().getEmailAddress();
        mAccountInfo.setText(String.format(getString(R.string.account_info),new String(email)));
        // Overwrites the email bytes with zeros once the displayed text has been built from them.
        Arrays.fill(email, (byte)0);

        findViewById(R.id.button_logout).setOnClickListener(this);
        findViewById(R.id.button_savings_cards).setOnClickListener(this);
    }

    protected void ClearForLogout() {

        // If the query returns null, no offer state is reset, but loyalty cards are still cleared
        // below.
        Cursor cursor = getContentResolver().query(OffersProviderOperations.OpOffersList.CONTENT_URI, QUALIFIED_STATE_PROJECTION, mSavingsCardWhereClause, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            long id = 0;
            // Each matched row is updated one by one through its own id URI, setting its
            // savings-card state to 0. An empty cursor skips the loop.
            for (int x = 0; x < cursor.getCount(); x++) {
                cursor.moveToPosition(x);
                id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                ContentValues values = new ContentValues();
                values.put(OffersProviderTableDefs.OffersTableDef.QUALIFIED_SC_STATE, 0);
                Uri entryUri = ContentUris.withAppendedId(OffersProviderOperations.OpOffersList.CONTENT_URI, id);
                this.getContentResolver().update(entryUri, values, null /*where*/, null /*args*/);
            }
            cursor.close();
        }
        // The manager may be null, and then only the offer states are reset.
        LoyaltyCardManager loyaltyCardMgr = ((GroceryIQApp)getApplication()).getLoyaltyCardManager();
        if (loyaltyCardMgr != null) {
            loyaltyCardMgr.clearLoyaltyCards();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_logout:
                // Log out and clear the savings card state
                UserActionTracking userActionTracking = UserActionTracking.getInstance(getApplicationContext());
                GroceryIQKeyStore keyStore = GroceryIQApp.getKeyStore();
                // Steps run in this order: track the signout with the user id, log out, reset the
                // savings-card state, refresh the menu where an action bar exists, show the toast,
                // then finish.
                String userId = new String(keyStore.getUserId());
                userActionTracking.trackEvent("AccountSignout", userId);
                keyStore.logout((GroceryIQApp) getApplication(), true);
                ClearForLogout();
                if (ActionBarUtils.isActionBarSupported()) {
                    invalidateOptionsMenu();
                }
                Toast.makeText(this, R.string.logout_complete, Toast.LENGTH_SHORT).show();
                finish();
                break;
            // Opens savings-card management without any sign-in or network check here.
            case R.id.button_savings_cards:
                Intent intent = new Intent(this, LoyaltyCardAdminActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

@Override
public ActionBarInfo getActionBarInfo() {
    return new ActionBarInfo(getResources().getString(R.string.show_account));
}

}
