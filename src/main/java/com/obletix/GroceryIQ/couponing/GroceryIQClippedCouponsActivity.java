/*
 * Shows the user's clipped coupons by configuring the shared offers list activity through its
 * overrides: the SQL filter, layouts and a row adapter. Rows are bound by the inner adapter. A
 * long press opens a context menu whose delete item changes the row's coupon state, refreshes the
 * list and totals, and logs an unclip event. The email button starts the email activity for a
 * result. On success every clipped coupon is reset to normal and the screen closes; on any other
 * result an error dialog is shown, and its OK also closes the screen.
 */
package com.obletix.GroceryIQ.couponing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.TextView;

import com.obletix.GroceryIQ.R;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQOffer.GroceryIQOfferState;
import com.obletix.mobile.userdata.GroceryIQOffer.GroceryIQOfferType;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations.OpOffersList;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.OffersTableDef;

/**
 * This activity displays a list of clipped coupons.
 */
public class GroceryIQClippedCouponsActivity extends GroceryIQOffersActivity
    implements View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * Binds clipped-offer rows using the column indexes held by the base adapter.
     */
    private class GroceryIQClippedCouponsAdapter extends GroceryIQOffersActivity.GroceryIQOffersAdapter {

        public GroceryIQClippedCouponsAdapter(Context context, Cursor c) {
            super(context, c);
        }

        public GroceryIQClippedCouponsAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        // Constants redefined/implemented in subclasses
        @Override
        protected int getListItemImageId() {
            return R.id.pod_image;
        }
        
        @Override
        protected int getListItemImageDefaultResource() {
            return 0;
        }
        
        @Override
        protected void onBindView(GroceryIQOfferBaseView podView, Context context, Cursor cursor) {
            long rowId = cursor.getLong(mColumnIndexRowId);
            String l1Text = cursor.getString(mColumnIndexL1Text);
            String l2Text = cursor.getString(mColumnIndexL2Text);
            String brandText = cursor.getString(mColumnIndexBrand);
            String descText = cursor.getString(mColumnIndexSummary);
            // Restores the normal background on every bind, because onCreateContextMenu swaps in
            // the selected drawable on the long-pressed row.
            podView.findViewById(R.id.clipped_offer_layout).setBackgroundResource(R.drawable.pod_clipped_offer);
            podView.initFromOfferData(rowId, l1Text, l2Text, descText, brandText);
        }

        @Override
        public boolean isEnabled (int position) {
            // Every row reports itself disabled, so no row acts as a selectable list item.
            return false;
        }
    }


    private static final int CONTEXT_DELETE_ID = Menu.FIRST;

    private static final int DIALOG_EMAIL_PROBLEM = 500;

    private static final int EMAIL_REQUEST_CODE = 100;


    protected TextView mCouponTextSmall;

    /**
     * Matches rows of type Standard or StandardAndLoyaltyCard whose coupon state is Clipped and
     * whose SC state is not OnCard. The parentheses are required because SQL binds AND tighter
     * than OR; without them, any Standard row would match regardless of state.
     */
    public static final String mWhereClause = 
        "(" + OffersTableDef.QUALIFIED_TYPE + " = " + GroceryIQOfferType.Standard.type() + 
        " OR " + OffersTableDef.QUALIFIED_TYPE + " = " + GroceryIQOfferType.StandardAndLoyaltyCard.type() + 
        ") AND " +
        OffersTableDef.QUALIFIED_CPN_STATE + " = " + GroceryIQOfferState.Clipped.state() + " AND " +
        OffersTableDef.QUALIFIED_SC_STATE + " != " + GroceryIQOfferState.OnCard.state();

    @Override
    protected String getWhereClause() {
        return mWhereClause;
    }

    @Override
    protected int getListResource() {
        return R.layout.clipped_coupons_content;
    }

    @Override
    protected int getListItemResource() {
        return R.layout.offer_base;
    }

    
    protected GroceryIQClippedOfferView mHeaderFooterView;

    @Override
    protected GroceryIQOffersAdapter getAdapterInstance(){
        return new GroceryIQClippedCouponsAdapter(this, mOffersCursor);
    }
    
    @Override
    protected void onCreate(Bundle icicle) {
        // Header and footer use the same layout, and both ids are assigned before super.onCreate
        // runs.
        mHeaderID = R.layout.clipped_offer_header_footer;
        mFooterID = R.layout.clipped_offer_header_footer;
        super.onCreate(icicle);
        // Managed query with AGGREGATE_PROJECTION over the same clipped-coupon filter as the list
        // itself.
        mSelectedItemsCursor = managedQuery(OpOffersList.CONTENT_URI, AGGREGATE_PROJECTION, mWhereClause, null, null);
        mCouponTextSmall = (TextView)findViewById(R.id.coupons_text_small);
        ((Button)findViewById(R.id.button_email)).setOnClickListener(this);
        // Registers this activity for list long presses, which routes them to onCreateContextMenu
        // below.
        getListView().setOnCreateContextMenuListener(this);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
    }

    /**
     * Only DIALOG_EMAIL_PROBLEM is built here, with its OK button wired to this activity's dialog
     * onClick; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog handledDialog = null;
        switch (id) {
            case DIALOG_EMAIL_PROBLEM:
                handledDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(R.string.coupons_err_network_msg2)
                    .setPositiveButton(R.string.ok, this)
                    .create();
                break;
            default:
                handledDialog = super.onCreateDialog(id);
                break;
        }
        return handledDialog;
    }

    // Called when an email dialog button is clicked
    public void onClick(final DialogInterface dialogInterface, final int button) {
        // The error dialog sets only a positive button, so OK always closes the screen.
        switch (button) {
            case DialogInterface.BUTTON_POSITIVE:
                finish();			// Close clipped view
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }

    @Override
    protected Intent getTargetIntent() {
        return null;
    }
    
    @Override
    protected boolean isTargetIntentChanged() {
        return false;
    }

    // Handle all objects clicks that take place within this view
    public void onClick(final View view) {
        // Only the email button is handled; its outcome returns through onActivityResult under
        // EMAIL_REQUEST_CODE.
        switch (view.getId()) {
            default:
                break;
            case R.id.button_email: {
                final Intent displayEmailIntent = new Intent(this, GroceryIQEmailCouponsActivity.class);
                startActivityForResult(displayEmailIntent, EMAIL_REQUEST_CODE);
                break;
            }
        }
    }

        
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Marks the long-pressed row with the selected background. It is reset in
        // onContextItemSelected, or by the redraw in onContextMenuClosed when the menu is
        // dismissed.
        AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
        info.targetView.findViewById(R.id.clipped_offer_layout).setBackgroundResource(R.drawable.pod_clipped_offer_selected);
        
        // The menu header shows the text of the row's pod_title view.
        TextView item = (TextView)info.targetView.findViewById(R.id.pod_title);
        menu.setHeaderTitle(item.getText());
        menu.add(0, CONTEXT_DELETE_ID, 0, R.string.delete_text);
    }
    
    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        
        // Redraw the list so the selected item's background is reset
        getListView().invalidateViews();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean consumed = true;
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        // Resets the row's background before handling the chosen item, whichever item it is.
        info.targetView.findViewById(R.id.clipped_offer_layout).setBackgroundResource(R.drawable.pod_clipped_offer);
        switch (item.getItemId()) {
            case CONTEXT_DELETE_ID: {
                // Order matters here: the row's coupon state is set to 0, the cursor is requeried
                // so the list reflects the change, the views are redrawn, and only then is the
                // selection total recalculated.
                setOfferCPNState(info.id, 0);
                mOffersCursor.requery();
                getListView().invalidateViews();
                UpdateSelectionTotal();
                // Looks up the offer id for the list row id, because the tracking event reports
                // the offer id rather than the row id.
                Uri offerUri = ContentUris.withAppendedId(OpOffersList.CONTENT_URI, info.id);
                Cursor offer = this.getApplicationContext().getContentResolver().
                                 query(offerUri,
                                 new String[] {OffersTableDef.QUALIFIED_OFFERID},
                                 OffersTableDef.QUALIFIED_ROWID + " =? ", new String[] { Long.toString(info.id) }, null);
                offer.moveToFirst();
                long offerId = (long)offer.getLong(0);
                offer.close();
        		
        		UserActionTracking tracking = UserActionTracking.getInstance(this.getApplicationContext());
        		tracking.trackEvent("CouponCartUnclippedWithLongPress", Long.toString(offerId));

                break;
            }
            default:
                // Menu items other than delete are left to the base class.
                consumed = super.onContextItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    protected void UpdateSelectionTotal() {
    	// The base class recomputes the total first; the small status text then follows that
    	// count.
    	super.UpdateSelectionTotal();
		// Hide the status text when nothing is selected
		if (getTotalSelected() == 0) {
			mCouponTextSmall.setVisibility(View.GONE);
		}
		else // Update status text to reflect number of selected items
		{
			mCouponTextSmall.setVisibility(View.VISIBLE);
			mCouponTextSmall.setText(GenerateSmallCouponText());
		}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case EMAIL_REQUEST_CODE: {
                switch (resultCode) {
                    // A successful email bulk-updates every row whose coupon state is Clipped back
                    // to Normal, regardless of offer type, and then closes the screen.
                    case RESULT_OK:
                    	ContentValues values = new ContentValues();	
                    	values.put(OffersTableDef.QUALIFIED_CPN_STATE, GroceryIQOfferState.Normal.state());
                        getContentResolver().update(OpOffersList.CONTENT_URI, values, 
                                OffersTableDef.QUALIFIED_CPN_STATE + " = " + GroceryIQOfferState.Clipped.state(), null);
                    	finish();			// Close clipped view
                        break;
                    // Any other result, including a cancelled email screen, ends up here.
                    default:
                        // Show error dialog; its OK closes the clipped view
                        showDialog(DIALOG_EMAIL_PROBLEM);
                        break;
                }
                break;
            }
        }
    }

}
