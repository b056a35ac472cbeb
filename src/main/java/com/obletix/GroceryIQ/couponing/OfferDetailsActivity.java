/*
 * Shows the details of one offer, chosen by an id in the launching intent, and lets the user clip
 * or save it or go back to the cart. onCreate loads an OfferItemRecord and, only when that record
 * is not valid, a ListOfferItemRecord; most getters then read whichever record applies. It builds
 * a description section and optional redemption-limit and disclaimer sections, then sets up the
 * clip and cart buttons from intent extras and the offer's state. The image loads asynchronously:
 * onResume requests it, and update receives loader notifications between onStart and onStop.
 * Clicks either clip the coupon here or return a result intent, and then finish.
 */
package com.obletix.GroceryIQ.couponing;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obletix.GroceryIQ.ImageLoader;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.app.ActionBarBaseActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.core.ListOfferItemRecord;
import com.obletix.GroceryIQ.core.OfferItemRecord;
import com.obletix.mobile.couponing.Offer;
import com.obletix.mobile.couponing.OffersProviderOperations;
import com.obletix.mobile.couponing.OffersProviderTableDefs;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataTableDefs;

import java.util.Observable;
import java.util.Observer;

public class OfferDetailsActivity extends ActionBarBaseActivity implements
		View.OnClickListener, Observer {

	/**
	 * Prefix for image URLs built from the offer id when the record has no URL of its own;
	 * getImageUrl appends a folder, the id and IMAGE_EXTENSION.
	 */
	private static final String BASE_OFFER_IMAGE_URL = "http://cdn.cpnscdn.com/insight.obletix.com/COS20/_Cache/_ImageCache/";

	private static final String IMAGE_EXTENSION = "gif";

	/**
	 * Margins in pixels passed to addSection; the major value is also always used as the left and
	 * right margin of every section.
	 */
	private static final int MAJOR_TOP_MARGIN = 10;

	private static final int MINOR_TOP_MARGIN = 0;

	public static final int ACTIVITY_OFFER_DETAILS = 100;
	/**
	 * Intent extra keys: the coupon id is read as a string in onCreate and sent back in the
	 * result, the two show flags are read by showCartButton and showClipButton, and the cart flag
	 * is put into the result by onClick.
	 */
	public static final String EXTRA_COUPON_ID = "CouponId";
	public static final String EXTRA_SHOW_GO_TO_CART = "ShowGoToCart";
	public static final String EXTRA_SHOW_CLIP = "ShowClip";
	public static final String EXTRA_CART_BUTTON_CLICKED = "CartClicked";

	private String mOfferId;
	private CouponDetailItem mCouponDesc = null;
	private LinearLayout mDetailLayout = null;
	private OfferItemRecord mOfferRecord;
	/**
	 * Assigned only in onCreate when mOfferRecord is not valid, so it stays null otherwise; the
	 * getters read it only in that case.
	 */
	private ListOfferItemRecord mListOfferRecord;
	private LayoutInflater mLayoutInflator;
	private ImageLoader mImageLoader;
  /**
   * URL requested in onResume; update compares against it to ignore loader notifications for other
   * images.
   */
  private String mImageUrl;
  private ImageView mOfferImageView;
  /**
   * Brand text, shown in the title views and passed to the action bar by getActionBarInfo.
   */
  String mActivityTitle;

	/**
	 * Reads mOfferRecord only, with no list-offer fallback; onClick uses it for print offers.
	 */
	public long getOfferRowId() {
		return mOfferRecord.getOfferRowId();
	}

	public int getCPNState() {
		return mOfferRecord.isValid() ? mOfferRecord.getCpnState()
				: mListOfferRecord.getCpnState();
	}

	public int getSCState() {
		return mOfferRecord.isValid() ? mOfferRecord.getSCState()
				: mListOfferRecord.getSCState();
	}

	public int getOfferType() {
		return mOfferRecord.isValid() ? mOfferRecord.getOfferType()
				: mListOfferRecord.getOfferType();
	}
	
	/**
	 * Both Standard and StandardAndLoyaltyCard count as print offers, which onClick clips directly
	 * instead of returning a result.
	 */
	public boolean isPrintOffer() {
		return (getOfferType() == Offer.OfferType.Standard.type()) ||
			(getOfferType() == Offer.OfferType.StandardAndLoyaltyCard.type());
	}

	public String getImageUrl() {
		String imageUrl;
		if (mOfferRecord.isValid()) {
			imageUrl = mOfferRecord.getImageUrl();
		} else {
			imageUrl = mListOfferRecord.getImageUrl();
		}

		if (!TextUtils.isEmpty(imageUrl)) {
			// If prepopulated, just return.
			return imageUrl;
		} else {
			// Build the URL from the offer id; the folder is its last three characters.
			final int FOLDER_NAME_LENGTH_OFFSET = 3;
			// For id "123456", length 6 gives index 3, so the URL is the base plus
			// "456/123456.gif".
			int folderSubstringIndex = mOfferId.length() - FOLDER_NAME_LENGTH_OFFSET;
			// Ids shorter than three characters give an empty URL, which onResume treats as no
			// image.
			if (folderSubstringIndex < 0) {
				return "";
			}
			
			return BASE_OFFER_IMAGE_URL +
				mOfferId.substring(folderSubstringIndex) + "/" +
				mOfferId + "." + IMAGE_EXTENSION;
		}
	}

	public String getSummary() {
		return mOfferRecord.isValid() ? mOfferRecord.getSummary()
				: mListOfferRecord.getSummary();
	}

	public String getL1Text() {
		return mOfferRecord.isValid() ? mOfferRecord.getL1Text()
				: mListOfferRecord.getL1Text();
	}

	public String getL2Text() {
		return mOfferRecord.isValid() ? mOfferRecord.getL2Text()
				: mListOfferRecord.getL2Text();
	}

	public String getBrand() {
		return mOfferRecord.isValid() ? mOfferRecord.getBrand()
				: mListOfferRecord.getBrand();
	}
	
	public String getRedemptionText() {
		return mOfferRecord.isValid() ? mOfferRecord.getRedemptionLimitText()
				: mListOfferRecord.getRedemptionLimitText();
	}

	public String getSTCDisclaimer() {
  		return mOfferRecord.isValid() ? mOfferRecord.getSTCDisclaimer()
  				: mListOfferRecord.getSTCDisclaimer();
  	}

	/**
	 * Only the plain LoyaltyCard type matches; StandardAndLoyaltyCard is handled as a print offer,
	 * since onCreate checks isPrintOffer first.
	 */
	public boolean isSaveToCardOffer() {
		return getOfferType() == Offer.OfferType.LoyaltyCard.type();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.offer_details_activity);

		// The id extra is parsed with Long.valueOf below, which throws NumberFormatException for a
		// non-numeric string.
		mOfferId = getIntent().getExtras().getString(EXTRA_COUPON_ID);

		mOfferRecord = new OfferItemRecord(Long.valueOf(mOfferId), this);
		if (!mOfferRecord.isValid()) {
			mListOfferRecord = ListOfferItemRecord.createFromOfferId(
					Long.valueOf(mOfferId), this);
		}

		mLayoutInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mDetailLayout = (LinearLayout) findViewById(R.id.detail_layout);

		// Inflated without a parent, so it has no layout params until addSection adds it to
		// mDetailLayout.
		mCouponDesc = (CouponDetailItem) mLayoutInflator.inflate(
				R.layout.coupon_desc, null);

		mImageLoader = ImageLoader.getImageLoader(this);
    mOfferImageView = (ImageView) mCouponDesc.findViewById(R.id.pod_image);

		TextView titleText = (TextView) mCouponDesc
				.findViewById(R.id.pod_title);
		titleText.setText(getSummary());

		TextView l1TextView = (TextView) mCouponDesc.findViewById(R.id.pod_l1);

		// With verbose logging on for this tag, the line shows a dump of the offer's database
		// columns instead of its text.
		if (Log.isLoggable("GIQ_COUPON_DETAILS", Log.VERBOSE)) {
			l1TextView.setText(getCouponDebugInfo());
		} else {
			// L2 text is preferred, and L1 is shown only when L2 is empty.
			if (TextUtils.isEmpty(getL2Text())) {
				l1TextView.setText(getL1Text());
			} else {
				l1TextView.setText(getL2Text());
			}
		}

		mActivityTitle = getBrand();
		TextView subText = (TextView) mCouponDesc
				.findViewById(R.id.pod_subtitle);
		subText.setText(mActivityTitle);

		TextView couponTitle = (TextView) findViewById(R.id.coupon_details_title);
		couponTitle.setText(mActivityTitle);

		// Each optional section is created only when its text is non-empty; null means the section
		// is left out.
		CouponDetailItem redemptionLimit = null;
		String redemptionLimitText = getRedemptionText();
		if (!TextUtils.isEmpty(redemptionLimitText)) {
			redemptionLimit = (CouponDetailItem) mLayoutInflator.inflate(
					R.layout.coupon_detail_text_with_heading, null);
			TextView limitHeader = (TextView) redemptionLimit
					.findViewById(R.id.detail_header);
			limitHeader.setText(R.string.coupon_redemption_limit);
			TextView limitText = (TextView) redemptionLimit
					.findViewById(R.id.detail_description);
			limitText.setText(redemptionLimitText);
		}

		CouponDetailItem stcDisclaimer = null;
		String stcDisclaimerText = getSTCDisclaimer();
		if (!TextUtils.isEmpty(stcDisclaimerText)) {
			stcDisclaimer = (CouponDetailItem) mLayoutInflator.inflate(
					R.layout.coupon_detail_text_with_heading, null);
			TextView disclaimerHeader = (TextView) stcDisclaimer
					.findViewById(R.id.detail_header);
			disclaimerHeader.setText(R.string.coupon_limitations);
			TextView disclaimerText = (TextView) stcDisclaimer
					.findViewById(R.id.detail_description);
			disclaimerText.setText(stcDisclaimerText);
		}

		// all sections
		if (mCouponDesc != null && redemptionLimit != null
				&& stcDisclaimer != null) {
			// In every branch the first section added is marked top with the major margin and the
			// last is marked bottom; with only the description, it is both top and bottom.
			addSection(mCouponDesc, true, false, MAJOR_TOP_MARGIN);
			addSection(redemptionLimit, false, false, MINOR_TOP_MARGIN);
			addSection(stcDisclaimer, false, true, MINOR_TOP_MARGIN);
		} else if (mCouponDesc != null && redemptionLimit != null
				&& stcDisclaimer == null) {
			addSection(mCouponDesc, true, false, MAJOR_TOP_MARGIN);
			addSection(redemptionLimit, false, true, MINOR_TOP_MARGIN);
		} else if (mCouponDesc != null && redemptionLimit == null
				&& stcDisclaimer != null) {
			addSection(mCouponDesc, true, false, MAJOR_TOP_MARGIN);
			addSection(stcDisclaimer, false, true, MINOR_TOP_MARGIN);
		} else if (mCouponDesc != null && redemptionLimit == null
				&& stcDisclaimer == null) {
			addSection(mCouponDesc, true, true, MAJOR_TOP_MARGIN);
		}

		Button b = (Button) findViewById(R.id.button_clip);
		if (showClipButton()) {
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(this);

			// An offer that is neither print nor save-to-card keeps the clip text and stays
			// disabled.
			int textId = R.string.coupon_clip_offer;
			boolean enableButton = false;
			if (isPrintOffer()) {
				// Enabled only when the coupon state is Normal; any other state shows the
				// already-clipped text.
				enableButton = (getCPNState() == com.obletix.mobile.couponing.Offer.OfferState.Normal
						.state());
				if (!mOfferRecord.isValid() ||
						!enableButton) {
					textId = R.string.coupon_offer_clipped;
				}
				else {
					textId = R.string.coupon_clip_offer;
				}
			}
			else if (isSaveToCardOffer()) {
				enableButton = (getSCState() == com.obletix.mobile.couponing.Offer.OfferState.Normal.state());
				if (!mOfferRecord.isValid() ||
						!enableButton) {
					textId = R.string.coupon_saved_to_card;
				}
				else {
					textId = R.string.coupon_save_to_card;
				}
			}

          // Both conditions must hold: for example, a Normal-state offer loaded only as a list
          // offer is still disabled.
          enableButton = mOfferRecord.isValid() && enableButton;
          b.setEnabled(enableButton);
			b.setText(textId);
		}

		// The cart button stays hidden unless the extra is true, while the clip button is shown
		// unless its extra is false.
		if (showCartButton()) {
			View v = findViewById(R.id.button_cart);
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(this);
		}
	}
	
	  @Override
	  public void onStart() {
	    super.onStart();
	    // The activity receives image notifications only while started, and onStop removes the
	    // registration.
	    mImageLoader.addObserver(this);
	  }

	  @Override
	  public void onStop() {
	    super.onStop();
	    mImageLoader.deleteObserver(this);
	  }

  @Override
  public void onResume() {
    super.onResume();
    // Recomputed on each resume so that update matches the current URL.
    mImageUrl = getImageUrl();
    if (!TextUtils.isEmpty(mImageUrl)) {
      mImageLoader.loadImage(mImageUrl);
    }
  }

	/**
	 * Queries the same table as the record in use and returns one "name = value" line per column
	 * of the first matching row, for example "offer_id = 42\n".
	 */
	private String getCouponDebugInfo() {
		String couponDebug = "";
		Cursor info;
		if (mOfferRecord.isValid()) {
			info = getContentResolver().query(
					OffersProviderOperations.OpOffersList.CONTENT_URI,
					OfferItemRecord.PROJECTION,
					OffersProviderTableDefs.OffersTableDef.QUALIFIED_OFFERID + " =? ",
					new String[] { mOfferId }, null);
		} else {
			info = getContentResolver().query(
					UserDataOperations.OpListOffers.CONTENT_URI,
					ListOfferItemRecord.PROJECTION,
					UserDataTableDefs.ListOffersTableDef.QUALIFIED_OFFERID + " =? ",
					new String[] { mOfferId }, null);
		}
		info.moveToFirst();
		for (int listIndex = 0; listIndex < info.getColumnCount(); listIndex++) {
			couponDebug += info.getColumnName(listIndex) + " = "
					+ info.getString(listIndex) + "\n";
		}
		info.close();
		return couponDebug;
	}

	/**
	 * The margins are set after addView because a view inflated without a parent gets its
	 * LinearLayout.LayoutParams from addView; before that, the cast below would fail.
	 */
	private void addSection(CouponDetailItem view, boolean isTop,
			boolean isBottom, int topMargin) {
		view.setPlace(isTop, isBottom);
		mDetailLayout.addView(view);

		((LinearLayout.LayoutParams) view.getLayoutParams()).setMargins(
				MAJOR_TOP_MARGIN, // left
				topMargin, // top
				MAJOR_TOP_MARGIN, // right
				0); // bottom
	}
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.button_clip) {

			if (isPrintOffer()) {
				// A print offer is clipped here and tracked, and the activity finishes without
				// setting a result.
				Coupon c = new Coupon(getOfferRowId(),
						Long.valueOf(mOfferId), this);
				c.clip();

				UserActionTracking uat = UserActionTracking.getInstance(this);
				uat.trackEvent("CouponDetailsClippedCoupon", mOfferId);
			} else {
				// Send the offer back to the activity that opened this one.
				Intent data = new Intent();
				data.putExtra(EXTRA_COUPON_ID, mOfferId);
				setResult(RESULT_OK, data);
			}

			finish();
		} else if (v.getId() == R.id.button_cart) {

			// Let the calling activity know that the cart should be opened.
			Intent data = new Intent();
			// The caller reads this flag to open the cart, and no coupon id is returned here.
			data.putExtra(EXTRA_CART_BUTTON_CLICKED, true);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	public boolean showCartButton() {
		return getIntent().getBooleanExtra(EXTRA_SHOW_GO_TO_CART, false);
	}

	public boolean showClipButton() {
		return getIntent().getBooleanExtra(EXTRA_SHOW_CLIP, true);
	}

  @Override
  public void update(Observable observable, Object data) {
    // Only a notification whose URL equals mImageUrl and that carries a bitmap is applied;
    // runOnUiThread puts the view update on the UI thread whatever thread the loader calls from.
    final ImageLoader.LoaderObserverParam loaderResponse =
      (ImageLoader.LoaderObserverParam) data;
    if (loaderResponse != null &&
        mImageUrl != null &&
        mImageUrl.equals(loaderResponse.getUrl())) {
      final Bitmap imageBitmap = loaderResponse.getImageBitmap();
      if (imageBitmap != null) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            mOfferImageView.setImageBitmap(imageBitmap);
          }
        });
      }
    }
  }

	@Override
	public ActionBarInfo getActionBarInfo() {
		// mActivityTitle is the brand set in onCreate.
		return new ActionBarInfo(mActivityTitle);
	}
}
