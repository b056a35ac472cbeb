/*
 * Shows the details of one coupon offer and lets the user clip it or save it to a card. onCreate
 * reads the offer id, the cached image path and the gallery source from the launching intent. It
 * then queries the offers provider for that single row and stacks up to three sections (the
 * description pod, a redemption-limit block and a disclaimer block) into the detail layout through
 * addSection. The action button's label and enabled state come from the clip state or the
 * save-to-card state, depending on the gallery source. Pressing the button hands the coupon id
 * back to the caller with RESULT_OK and finishes.
 */
package com.obletix.GroceryIQ.couponing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obletix.GroceryIQ.R;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

public class GroceryIQCouponDetailsActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code for this screen; the coupons list checks it in onActivityResult.
	 */
	public static final int ACTIVITY_OFFER_DETAILS = 100;

	/**
	 * Pixel top margins for addSection: the first section gets 10, and each following one gets 0
	 * so the blocks sit flush under it.
	 */
	private static final int MAJOR_TOP_MARGIN = 10;
    private static final int MINOR_TOP_MARGIN = 0;

	/**
	 * Every column is later found by name with getColumnIndexOrThrow, so a column missing from
	 * this list makes onCreate throw IllegalArgumentException.
	 */
	private static final String[] PROJECTION = new String[] { 
		"_id", 
		GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_BRAND,
		GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_L1TEXT,
		GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_L2TEXT,
		GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_SUMMARY,
		GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_REDEMPTION_LIMIT_TEXT,
		GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_STC_DICLAIMER,
		GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_CPN_STATE,
		GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_SC_STATE
	};
	
	private LayoutInflater mLayoutInflator;

	private GroceryIQCouponDetailItem couponDesc = null;

	private LinearLayout mDetailLayout = null;
	
	protected Cursor mOffersCursor = null;
	private String couponId;
	private String couponImageLocation;
    private String couponGallery;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		mLayoutInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    setContentView(R.layout.coupon_details);

	    mDetailLayout = (LinearLayout) findViewById(R.id.detail_layout);

	    // The launching intent must carry extras, or getExtras() returns null and this line
	    // throws; GallerySource must also be present whenever a row is found, because
	    // contentEquals is called on it below.
	    couponId = getIntent().getExtras().getString("CouponId");
	    couponImageLocation = getIntent().getExtras().getString("CachedCouponImage");
        couponGallery = getIntent().getExtras().getString("GallerySource");

		couponDesc = (GroceryIQCouponDetailItem) mLayoutInflator.inflate(R.layout.coupon_desc, null);
		
		String whereClause = GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_OFFERID + " = ?";
		mOffersCursor = getContentResolver().query(GroceryIQUserDataOperations.OpOffersList.CONTENT_URI, PROJECTION, whereClause,
				new String[] { String.valueOf(couponId) }, null);

		// When no row matches, no section is added and the button keeps its layout defaults; the
		// cursor is still closed at the end of onCreate.
		if (mOffersCursor.moveToFirst()) {
			couponDesc = (GroceryIQCouponDetailItem) mLayoutInflator.inflate(R.layout.coupon_desc, null);
			// decodeFile returns null for a path it cannot decode, which leaves the image view
			// empty rather than failing.
			Bitmap couponBitmap = BitmapFactory.decodeFile(couponImageLocation);
			ImageView couponImageView = (ImageView)couponDesc.findViewById(R.id.pod_image);
			couponImageView.setImageBitmap(couponBitmap);

			TextView titleText = (TextView) couponDesc.findViewById(R.id.pod_title);
			titleText.setText(mOffersCursor.getString(mOffersCursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_SUMMARY)));

			TextView l1TextView = (TextView) couponDesc.findViewById(R.id.pod_l1);
			String l2Text = mOffersCursor.getString(mOffersCursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_L2TEXT));
			// L2 text wins when present; L1 is shown only when L2 is null or empty, e.g. L1 "Save
			// $1" with an empty L2 displays "Save $1".
			if (TextUtils.isEmpty(l2Text)) {
				l1TextView.setText(mOffersCursor.getString(mOffersCursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_L1TEXT)));
			} 
			else {
				l1TextView.setText(l2Text);
			}

			String brand = mOffersCursor.getString(mOffersCursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_BRAND));
			TextView subText = (TextView) couponDesc.findViewById(R.id.pod_subtitle);
			subText.setText(brand);

			// The brand appears twice: in the pod subtitle and in the screen title, which lives in
			// the activity layout rather than in couponDesc.
			TextView couponTitle = (TextView) findViewById(R.id.coupon_details_title);
			couponTitle.setText(brand);

			GroceryIQCouponDetailItem redemptionView = null;
			@SuppressWarnings("unused")
			String temp = mOffersCursor.getString(mOffersCursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_REDEMPTION_LIMIT_TEXT));
			String redemptionLimit = mOffersCursor.getString(mOffersCursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_REDEMPTION_LIMIT_TEXT));
			// The redemption block is built only for non-empty text, so a null view here means
			// that section is skipped.
			if (!TextUtils.isEmpty(redemptionLimit)) {
				redemptionView = (GroceryIQCouponDetailItem) mLayoutInflator.inflate(R.layout.coupon_detail_text_with_heading, null);
				TextView redemptionTitle = (TextView) redemptionView.findViewById(R.id.detail_header);
				redemptionTitle.setText(R.string.coupon_redemption_limit);
				TextView redemptionContents = (TextView) redemptionView.findViewById(R.id.detail_description);
				redemptionContents.setText(redemptionLimit);
			}

			GroceryIQCouponDetailItem disclaimerView = null;
			String disclaimerText = mOffersCursor.getString(mOffersCursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_STC_DICLAIMER));
			if (!TextUtils.isEmpty(disclaimerText)) {
				disclaimerView = (GroceryIQCouponDetailItem) mLayoutInflator.inflate(R.layout.coupon_detail_text_with_heading, null);
				TextView disclaimerTitle = (TextView) disclaimerView.findViewById(R.id.detail_header);
				disclaimerTitle.setText(R.string.coupon_limitations);
				TextView disclaimerContents = (TextView) disclaimerView.findViewById(R.id.detail_description);
				disclaimerContents.setText(disclaimerText);
			}
			
			// The branches decide which section is flagged top and which bottom for setPlace;
			// couponDesc is never null at this point, so exactly one branch runs. Example: no
			// redemption limit but a disclaimer gives description top and disclaimer bottom.
			if (couponDesc != null && redemptionView != null &&	disclaimerView != null) {
				// All three items are present
				addSection(couponDesc, true, false, MAJOR_TOP_MARGIN);
				addSection(redemptionView, false, false, MINOR_TOP_MARGIN);
				addSection(disclaimerView, false, true, MINOR_TOP_MARGIN);
			}
			else if (couponDesc != null && redemptionView != null && disclaimerView == null) {
				// Only redemption limit present
				addSection(couponDesc, true, false, MAJOR_TOP_MARGIN);
				addSection(redemptionView, false, true, MINOR_TOP_MARGIN);
			}
			else if (couponDesc != null && redemptionView == null && disclaimerView != null) {
				// Only user disclaimer present
				addSection(couponDesc, true, false, MAJOR_TOP_MARGIN);
				addSection(disclaimerView, false, true, MINOR_TOP_MARGIN);
			}
			else if (couponDesc != null && redemptionView == null && disclaimerView == null) {
				// Only base item present
				addSection(couponDesc, true, true, MAJOR_TOP_MARGIN);
			}

            Button btnClipOffer = (Button)findViewById(R.id.button_clip);
			btnClipOffer.setOnClickListener(this);

            // A state of 0 means not yet clipped or saved; an unrecognised gallery source leaves
            // it at 0, so the button stays enabled with the clip label.
            int couponState = 0;
            int clipTextId = R.string.coupon_clip_offer;

            if (couponGallery.contentEquals("PAHCoupons")) {
                btnClipOffer.setText(R.string.coupon_clip_offer);
                couponState = mOffersCursor.getInt(mOffersCursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_CPN_STATE));
                if (couponState != 0) {
                    clipTextId = R.string.coupon_offer_clipped;
                }
            }
            else if (couponGallery.contentEquals("S2CCoupons")) {
                btnClipOffer.setText(R.string.coupon_save_to_card);
                couponState = mOffersCursor.getInt(mOffersCursor.getColumnIndexOrThrow(GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_SC_STATE));
                if (couponState != 0) {
                    clipTextId = R.string.coupon_saved_to_card;
                }
            }
            // The button works only for an offer in state 0, so an already clipped or saved coupon
            // cannot be sent back again.
            btnClipOffer.setEnabled(couponState == 0);
            btnClipOffer.setText(clipTextId);
		}

		mOffersCursor.close();
	}

	/**
	 * Appends one section below the previous ones with the given top and bottom flags and top
	 * margin.
	 */
	private void addSection(GroceryIQCouponDetailItem view, boolean isTop, boolean isBottom, int topMargin) {
		view.setPlace(isTop, isBottom);
		// Margins are set after addView because the view was inflated without a parent and gets
		// its LinearLayout.LayoutParams only when it is added here.
		mDetailLayout.addView(view);

		// Set margins
		((LinearLayout.LayoutParams) view.getLayoutParams()).setMargins(10, topMargin, 10, 0);
	}

    @Override
    public void onClick(View view) {
		// Only the clip button is handled; any other id does nothing.
		switch (view.getId()) {
		case R.id.button_clip:
		    Intent data = new Intent();
		    // The list screen's onActivityResult reads this "CouponId" extra and toggles that
		    // offer's state.
		    data.putExtra("CouponId", couponId);
		    setResult(Activity.RESULT_OK, data);
		    finish();
			break;
		}
	}
}
