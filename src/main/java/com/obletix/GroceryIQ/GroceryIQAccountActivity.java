package com.obletix.GroceryIQ;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obletix.GroceryIQ.loyaltycardadmin.GroceryIQLoyaltyCardManager;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQOffer.GroceryIQOfferState;
import com.obletix.mobile.userdata.GroceryIQOffer.GroceryIQOfferType;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations.OpOffersList;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.OffersTableDef;

import java.util.Arrays;

public class GroceryIQAccountActivity extends Activity implements OnClickListener {
    
    private TextView mAccountInfo;
    
    private static String mSavingsCardWhereClause =
        "(" + 
            OffersTableDef.QUALIFIED_TYPE +
            " = " +
            GroceryIQOfferType.LoyaltyCard.type() +
            " OR " +
            OffersTableDef.QUALIFIED_TYPE +
            " = " +
            GroceryIQOfferType.StandardAndLoyaltyCard.type() +
        ") AND " +
            OffersTableDef.QUALIFIED_SC_STATE +
            " = " +
        GroceryIQOfferState.OnCard.state();
        
    private static final String[] QUALIFIED_STATE_PROJECTION = new String [] {
        "_id",
        OffersTableDef.QUALIFIED_SC_STATE,
    };
    
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.account_detail);
        
        mAccountInfo = (TextView)findViewById(R.id.account_info);
        
        byte[] tmp = GroceryIQApp.getKeyStore().getEmailAddress();
        mAccountInfo.setText(
            String.format(
                getString(R.string.account_info),
                new String(tmp)
            )
        );
        Arrays.fill(tmp, (byte)0);
        
        ((Button)findViewById(R.id.button_logout)).setOnClickListener(this);
    }
    
    protected void ClearForLogout() {
        // Iterate through the list of on card items, and reset their
        // card state to preserve privacy.
        Cursor c = getContentResolver().query(
                OpOffersList.CONTENT_URI,
                QUALIFIED_STATE_PROJECTION,
                mSavingsCardWhereClause,
                null,
                null
            );
        
        if (c != null) {
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); ++i) {
                c.moveToPosition(i);
                long id = c.getLong(c.getColumnIndexOrThrow("_id"));
                ContentValues values = new ContentValues();
                values.put(
                    OffersTableDef.QUALIFIED_SC_STATE, 
                    Integer.valueOf(0)
                );
                Uri offerUri =  ContentUris.withAppendedId(OpOffersList.CONTENT_URI, id);
                
                getContentResolver().update(offerUri, values, null, null);
            }
            c.close();
        }

        GroceryIQLoyaltyCardManager lcm = 
            ((GroceryIQApp)getApplication()).getLoyaltyCardManager();
        
        if(lcm != null)
            lcm.clearLoyaltyCards();
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.button_logout:
            UserActionTracking uat = UserActionTracking.getInstance(getApplicationContext());
            GroceryIQKeyStore keyStore = GroceryIQApp.getKeyStore();
            String userId = new String(keyStore.getUserId());
            uat.trackEvent("AccountSignout", userId);
            keyStore.logout((GroceryIQApp)getApplication(), true);
            ClearForLogout();
            Toast.makeText(this, R.string.logout_complete, Toast.LENGTH_SHORT).show();
            finish();
            break;
        }
    }

}
