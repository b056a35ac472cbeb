/*
 * An activity that hosts a StoreDetailContent from its layout and forwards its lifecycle, dialog
 * creation, activity results and action bar title to it. onCreate fills the content from the
 * launching intent. onResume refreshes the savings-card state after super, and onPause records
 * view time before super.
 */
package com.obletix.GroceryIQ;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.obletix.GroceryIQ.app.ActionBarBaseActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;

/**
 * Class to show store details.
 *
 */
public class StoreDetailsActivity extends ActionBarBaseActivity {
    private StoreDetailContent mStoreDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.store_details_activity);

        // find the store details view and fill it with the store from the intent
        mStoreDetails = (StoreDetailContent)findViewById(R.id.store_details_content); 
        mStoreDetails.initializeStoreDetails(getIntent(), this, getApplication());
    }

    @Override
    protected void onResume() {
        super.onResume();

        mStoreDetails.onResume();
    }

    @Override
    protected void onPause() {
        mStoreDetails.onPause();
        super.onPause();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The content builds the login prompt, and any other id goes to the superclass.
        Dialog dialog = mStoreDetails.onCreateDialog(id);
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded, so the login and register screens started by the content
        // report back to it.
        mStoreDetails.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public ActionBarInfo getActionBarInfo() {
        return mStoreDetails.getActionBarInfo();
    }
}
