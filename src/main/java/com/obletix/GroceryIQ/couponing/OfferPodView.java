/*
 * Shows one offer as a tile with a title, a brand subtitle, a value label, a state background and
 * a badge. onFinishInflate caches the child views and the currency strings, so initFromOfferData
 * must run after inflation. The pod state is passed to the child PodBackgroundView, which draws
 * the state base and sets this view's badge image.
 */
package com.obletix.GroceryIQ.couponing;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.core.FixedPointMath;
import com.obletix.GroceryIQ.widget.HeightAdaptiveMultiLineTextView;

public class OfferPodView extends OfferBaseView {
	
	/**
	 * Pod states used as indices into PodBackgroundView's drawable tables; values outside 0 to 5
	 * are drawn as CLIP.
	 */
	public static final int ADD_TO_CARD = 0;
	public static final int ADDED_TO_CARD = 1;
	public static final int ADDED = 2;
	public static final int CLIP = 3;
	public static final int CLIPPED = 4;
	public static final int EMAILED = 5;

	/**
	 * Loaded once by the first view to finish inflating and shared by all instances.
	 */
	private static String sCurrencySymbol = null;
	private static String sCurrencySubSymbol = null;

	private TextView mTitle = null;
	private TextView mSubtitle = null;
	private TextView mValue = null;
	private PodBackgroundView mBackground = null;
	private int mOfferState;
	private ImageView mBadge = null;
	
	public ImageView getBadge() {
		return mBadge;
	}
	
	public void setPodState(int podState) {
		this.mBackground.setPodState(podState);
	}
	
	public void initFromOfferData(long couponId, long offerId, int offerState, int podState,  
		FixedPointMath.Number valueFigure, String l1, String l2,
		String brand, String burst, String summary) {
		
		// mL2 must be a HeightAdaptiveMultiLineTextView for this cast, and its stored original
		// text is reset before the new offer text is set.
		HeightAdaptiveMultiLineTextView hadmltv = (HeightAdaptiveMultiLineTextView) this.mL2;
		hadmltv.invalidateOriginalText();			
		
		initFromOfferData(couponId, offerId, l1, l2, valueFigure.getStringValue(), brand);
		
		
		setOfferState(offerState, podState);
		
		// The label uses the burst text if there is one; otherwise a zero base value shows the
		// free text, a zero integer part shows the fraction with the sub-symbol (0.50 gives "50"),
		// and any other value shows the symbol with the whole number when the fraction is zero
		// (2.00 gives "2").
		if (!TextUtils.isEmpty(burst)) {
			this.mValue.setText(burst);
		}
		else if (valueFigure.getBaseValue() == 0) {
			this.mValue.setText(R.string.free_value);
		}
		else if (valueFigure.getIntegerValue() == 0) {
			this.mValue.setText(String.format(
				getContext().getString(R.string.save_value), 
				Integer.toString(valueFigure.getFractionalValue()), sCurrencySubSymbol));
		}
		else {
			this.mValue.setText(String.format(
					getContext().getString(R.string.save_value), 
					sCurrencySymbol,
					valueFigure.getFractionalValue() == 0 ? 
						Integer.toString(valueFigure.getIntegerValue()) :
						valueFigure.getStringValue()));
		}
		
		mTitle.setText(summary);
		mSubtitle.setText(brand);
	}
	
	@Override
	protected void onFinishInflate() {	
		super.onFinishInflate();
		
		if (sCurrencySymbol == null) {
			sCurrencySymbol = getContext().getString(R.string.currency_symbol);
		}
		
		if (sCurrencySubSymbol == null) {
			sCurrencySubSymbol = getContext().getString(R.string.currency_subsymbol);
		}
		
		mTitle = (TextView) findViewById(R.id.pod_title);
		mSubtitle = (TextView) findViewById(R.id.pod_subtitle);
		mValue = (TextView) findViewById(R.id.pod_value);
		mBackground = (PodBackgroundView) findViewById(R.id.pod_background);
		mBadge = (ImageView) findViewById(R.id.pod_badge);
	}
	
	public OfferPodView(Context context) {
		super(context);
	}

	public OfferPodView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OfferPodView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public int getOfferState() {
		return mOfferState;
	}
	
	/**
	 * Stores the offer state here, and the background updates its drawing and the badge for the
	 * pod state.
	 */
	public void setOfferState(int offerState, int podState) {
		mOfferState = offerState;
		setPodState(podState);
	}

	/**
	 * The location is parsed as a URI and handed to the ImageView, which loads it itself.
	 */
	public void setCouponImage(String imageLocation) {
		ImageView imageView = (ImageView) findViewById(R.id.pod_image);
		imageView.setImageURI(Uri.parse(imageLocation));
	}

	public void setCouponImage(Bitmap bitmap) {
		ImageView imageView = (ImageView) findViewById(R.id.pod_image);
		imageView.setImageBitmap(bitmap);
	}
}
