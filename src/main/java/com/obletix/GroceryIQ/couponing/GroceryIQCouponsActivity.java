/*
 * Coupon gallery list built on GroceryIQOffersActivity, filtered to standard and
 * standard-plus-loyalty-card offers with its own list layout and adapter. Tapping a row, or
 * getting an OK result with a coupon id back from the details screen, flips that offer's clip
 * state through setOfferCPNState. Either path then recomputes the totals and requeries the list;
 * both do nothing unless mIsNetworkAvailable is true. A row's details button opens the details
 * screen even when offline. UpdateSelectionTotal switches the footer between a selection summary
 * with a cart button, a count-and-value summary, and nothing. The toggle and cart buttons act
 * through the parent GroceryIQTab or by starting the clipped-coupons screen.
 */
package com.obletix.GroceryIQ.couponing;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQFixedPointMath;
import com.obletix.GroceryIQ.GroceryIQTab;
import com.obletix.GroceryIQ.R;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQOffer;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

public class GroceryIQCouponsActivity extends GroceryIQOffersActivity implements View.OnClickListener {
	/**
	 * The type values are written straight into the SQL text, so this selection needs no
	 * arguments.
	 */
	private static final String mWhereClause = GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_TYPE	+
											   " = " +
											   GroceryIQOffer.GroceryIQOfferType.Standard.type() +
											   " OR " +
											   GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_TYPE +
											   " = " +
											   GroceryIQOffer.GroceryIQOfferType.StandardAndLoyaltyCard.type();

	protected Button mCartButton;
	protected TextView mCouponTextLarge;
	protected TextView mCouponTextSmall;

	@Override
	protected String getWhereClause() {
		return mWhereClause;
	}

	@Override
	protected int getListResource() {
		return R.layout.coupons_content;
	}

	@Override
	protected GroceryIQOffersAdapter getAdapterInstance() {
	    return new GroceryIQCouponsAdapter(this, mOffersCursor);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mCartButton = (Button)findViewById(R.id.button_cart);
		mCouponTextLarge = (TextView)findViewById(R.id.coupons_text_large);
		mCouponTextSmall = (TextView)findViewById(R.id.coupons_text_small);

		// A non-zero coupon_gallery_type resource hides the toggle button, leaving only the dpad
		// and click paths that require it to be visible.
		int couponGalleryType = getResources().getInteger(R.integer.coupon_gallery_type);
		if (couponGalleryType != 0) {
			findViewById(R.id.toggle_button).setVisibility(View.GONE);
		}

		findViewById(R.id.toggle_right).setOnClickListener(this);
		mCartButton.setOnClickListener(this);

		// Two cursors over the same aggregate projection: one uses this screen's filter, the other
		// uses the clipped-coupons screen's filter.
		mRegularItemsCursor = managedQuery(	GroceryIQUserDataOperations.OpOffersList.CONTENT_URI,
											AGGREGATE_PROJECTION,
											getWhereClause(),
											null, null);

        mSelectedItemsCursor = managedQuery(GroceryIQUserDataOperations.OpOffersList.CONTENT_URI,
				                            AGGREGATE_PROJECTION,
				                            GroceryIQClippedCouponsActivity.mWhereClause,
				                            null, null);
	}

    @Override
    protected void onActivityResult( int requestCode, int returnCode, Intent data )
    {
    	// Only foreign request codes are passed to super, but the result handling below runs for
    	// any request code that carries an OK result and a "CouponId".
    	if ( requestCode != GroceryIQCouponDetailsActivity.ACTIVITY_OFFER_DETAILS )
    	{
        	super.onActivityResult(requestCode, returnCode, data);
    	}
    	
        // process result
        if ( returnCode == RESULT_OK && data != null )
        {
            String id = data.getStringExtra("CouponId");
            if ( id != null )
            {
    		    UserActionTracking.getInstance(getApplicationContext()).trackEvent("CouponDetailsClippedCoupon", id);
                toggleCouponState(id);
            }
        }
    }

    /**
     * Looks up the offer by its offer id and combines the two states: the save-to-card state wins
     * when non-zero, otherwise the clip state is used. 0 becomes 1 and 1 becomes 0; anything else
     * is left unchanged, e.g. clip 0 with card 2 gives 2 and no write. The write always goes
     * through setOfferCPNState by row id, and moveToFirst assumes the row exists.
     */
    private void toggleCouponState (String id)
    {
		if (mIsNetworkAvailable == true ) {

			ContentResolver cont = getContentResolver();
			String[] projection = new String[] { "_id",
					GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_CPN_STATE,
					GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_SC_STATE };
			String selectionClause = GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_OFFERID + " = ?";
	        String[] whereArgs = { id };

	        Cursor cursor =  cont.query(GroceryIQUserDataOperations.OpOffersList.CONTENT_URI, projection, selectionClause,
	                                    whereArgs, null );

			cursor.moveToFirst();

			long ID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			// PAH Coupons
			int offerCPNState = cursor.getInt(cursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_CPN_STATE));
			// SC Coupons
			int offerSCState = cursor.getInt(cursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_SC_STATE));
			// Select valid state between PAH and SC coupons
			int offerState = (offerSCState == 0) ? offerCPNState : offerSCState;
			
			cursor.close();
			switch (offerState)	{
				case 0: setOfferCPNState(ID, 1);
						break;
				case 1: setOfferCPNState(ID, 0);
						break;
                default:
                        break;
			}

			// Totals are recomputed before the requery so the footer matches the new state.
			UpdateSelectionTotal();
			mOffersCursor.requery();
		}
    }

	/**
	 * The cart button follows network availability before the base class records the flag.
	 */
	public void setNetworkAvailable(boolean isAvailable) {
		if (isAvailable) {
			mCartButton.setEnabled(true);
		} else {
			mCartButton.setEnabled(false);
		}

		super.setNetworkAvailable(isAvailable);
	}

	/**
	 * getParent must be a GroceryIQTab, otherwise the cast throws ClassCastException.
	 */
	@Override
	protected Intent getTargetIntent() {
		return ((GroceryIQTab)getParent()).retrieveCouponsTargetIntent();
	}
	
	@Override
	protected boolean isTargetIntentChanged() {
		return ((GroceryIQTab)getParent()).retrieveCouponsTargetIntentChanged();
	}
	
	// Create the large footer text string
	protected String GenerateLargeCouponText()
	{
		// The single-coupon format takes the symbol and total price. The plural format also takes
		// the count first, e.g. 3 coupons gives format(str, 3, symbol, price).
		String sCurrencySymbol = getString(R.string.currency_symbol);
		String sFormatString;
		String nRetVal;
		if (getTotalNumber() == 1) {
			sFormatString = getString(R.string.coupons_tab_footer_text_str_single);
			nRetVal = String.format(sFormatString, sCurrencySymbol, getTotalPrice().getStringValue());
		} else {
			sFormatString = getString(R.string.coupons_tab_footer_text_str);
			nRetVal = String.format(sFormatString, getTotalNumber(), sCurrencySymbol, getTotalPrice().getStringValue());
		}
		return nRetVal;
	}

	@Override
	protected void UpdateSelectionTotal() {
		super.UpdateSelectionTotal();

		// Three footer modes: anything selected shows the small text and the cart; no coupons at
		// all hides the footer; coupons with none selected shows only the large text.
		if (mNumberSelectedItems > 0)
		{
			// display more info if there are coupons selected
			mCartButton.setVisibility(View.VISIBLE);
			mCouponTextSmall.setVisibility(View.VISIBLE);
			mCouponTextLarge.setVisibility(View.GONE);
			findViewById(R.id.coupons_tab_footer).setVisibility(View.VISIBLE);
			mCouponTextSmall.setText(GenerateSmallCouponText());
		}
		else if (getTotalNumber() == 0)
		{
			// no coupons to display
			mCartButton.setVisibility(View.GONE);
			mCouponTextSmall.setVisibility(View.GONE);
			mCouponTextLarge.setVisibility(View.GONE);
			findViewById(R.id.coupons_tab_footer).setVisibility(View.GONE);
		}
		else
		{
			// there are coupons but nothing selected
			mCartButton.setVisibility(View.GONE);
			mCouponTextSmall.setVisibility(View.GONE);
			mCouponTextLarge.setVisibility(View.VISIBLE);
			findViewById(R.id.coupons_tab_footer).setVisibility(View.VISIBLE);
			mCouponTextLarge.setText( GenerateLargeCouponText() );
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row taps are ignored while offline. The current state comes from the pod view set in
		// onBindView, and the row id is mapped back to the offer id only for the tracking event.
		if (mIsNetworkAvailable == true ) {

            UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());

			GroceryIQOfferPodView podView =  (GroceryIQOfferPodView) v;
			int state = podView.getOfferState();
			
			ContentResolver cont = getContentResolver();
			Cursor cursor =  cont.query(GroceryIQUserDataOperations.OpOffersList.CONTENT_URI,
										new String[]{ GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_OFFERID },
										GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_ROWID + "= ?",
										new String[] {Long.toString(id)},
										null);
			cursor.moveToFirst();
			// Index 0 is the offer id, the only projected column.
			String offerId = cursor.getString(0);
			cursor.close();
			// Same 0/1 flip as toggleCouponState, but the state comes from the bound view instead
			// of a fresh query, and any other state is left unchanged.
			switch (state)	{
				case 0: setOfferCPNState(id, 1);
                        tracking.trackEvent("CouponGalleryClippedCoupon", offerId);
                        break;
				case 1: setOfferCPNState(id, 0);
                        tracking.trackEvent("CouponGalleryUnclippedCoupon", offerId);
                        break;
                default:
                        break;
			}
			UpdateSelectionTotal();
			mOffersCursor.requery();
		}
	}

	public void onClick(View v) {
		// The details button is checked first, so details open even without a network; the other
		// buttons need one.
		if (v.getId() == R.id.offer_details_button) {
			ListView lv = getListView();
			if (lv != null) {
				showCouponDetails(lv.getPositionForView(v), "PAHCoupons");
			}
		} else if (mIsNetworkAvailable == true) {
			Intent displayClippedCouponsIntent;

			switch (v.getId()) {
			case R.id.toggle_right:
				((GroceryIQTab)getParent()).ToggleCouponsTab();
				break;
			case R.id.button_cart:
				displayClippedCouponsIntent = new Intent(this, GroceryIQClippedCouponsActivity.class);
				startActivity(displayClippedCouponsIntent);
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A first dpad-center press on the focused toggle button switches tabs; repeats and other
		// keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getRepeatCount() == 0) {
			View v = this.getWindow().getCurrentFocus();
			if (v != null)
			{
				if (v.getId() == R.id.toggle_button)
				{
					((GroceryIQTab)getParent()).ToggleCouponsTab();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected int getListItemResource() {
		return R.layout.offer_pod_coupon;
    }

    // Adapter to expose data from a cursor to a list view
	private class GroceryIQCouponsAdapter extends GroceryIQOffersAdapter
	{
	    /**
	     * Binds offer rows from the cursor using column indexes held by the base adapter.
	     */
	    public GroceryIQCouponsAdapter(Context context, Cursor c) {
	        super(context, c);
	    }

	    public GroceryIQCouponsAdapter(Context context, Cursor c, boolean autoRequery) {
	        super(context, c, autoRequery);
	    }

	    @Override
    	protected int getListItemImageId() {
    		return R.id.pod_image;
    	}

    	@Override
    	protected int getListItemImageDefaultResource() {
    		return 0;
    	}

    	/**
    	 * Maps an offer state to the pod number given to initFromOfferData: OnCard gives 1,
    	 * Clipped gives 4, and any other state gives 3.
    	 */
    	protected int choosePod(int state) {
    		return (   (state == GroceryIQOffer.GroceryIQOfferState.OnCard.state())
    			    ? 1
    			    : (   (state == GroceryIQOffer.GroceryIQOfferState.Clipped.state())
    			    	? 4
    			    	: 3
    			      )
    			   );
    	}

    	@Override
		protected void onBindView(GroceryIQOfferBaseView view, Context context, Cursor cursor) {
    		// The state is combined exactly as in toggleCouponState, so the row display and the
    		// toggle logic agree on the current state.
    		long id = cursor.getLong(mColumnIndexRowId);
    		// PAH Coupons
			int offerCPNState = cursor.getInt(mColumnIndexCPNState);
			// SC Coupons
			int offerSCState = cursor.getInt(mColumnIndexSCState);
			// Select valid state between PAH and SC coupons
			int offerState = (offerSCState == 0) ? offerCPNState : offerSCState;

			// The raw integer value is wrapped with precision argument 2 for the pod.
			GroceryIQFixedPointMath.Number value = new GroceryIQFixedPointMath.Number(cursor.getInt(mColumnIndexValue), 2);
    		String l1 = cursor.getString(mColumnIndexL1Text);
    		String l2 = cursor.getString(mColumnIndexL2Text);
    		String summary = cursor.getString(mColumnIndexSummary);
    		String brand = cursor.getString(mColumnIndexBrand);

    		((GroceryIQOfferPodView) view).initFromOfferData(	id,
																offerState,
																choosePod(offerState),
																value,
																l1,
																l2,
																brand,
																summary );

    		final View offerDetailsButton
    			= (View)view.findViewById(R.id.offer_details_button);
    		if (    offerDetailsButton != null )
    		{
    			// Set on every bind because list rows are recycled; the activity's onClick then
    			// finds the row with getPositionForView.
    			offerDetailsButton.setOnClickListener(GroceryIQCouponsActivity.this);
    		}
    	}
	}
}
