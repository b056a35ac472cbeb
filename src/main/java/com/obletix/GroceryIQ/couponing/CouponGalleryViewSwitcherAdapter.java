package com.obletix.GroceryIQ.couponing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.couponing.CouponGalleryActivity.GalleryType;

import java.util.ArrayList;

public class CouponGalleryViewSwitcherAdapter extends BaseAdapter {

	private Context mContext;

	private String mTitle;

	private LayoutInflater mInflater;

	private ArrayList<GalleryType> mGalleryTypes = new ArrayList<GalleryType>();

	/**
	 * Construct the adapter. Load the list on construction.
	 */
	public CouponGalleryViewSwitcherAdapter(Context context) {
		// Stash the context for later use.
		mContext = context;

		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Get the "banner" name
		mTitle = mContext.getResources().getString(R.string.coupons_tab_name);
	}

	/**
	 * Add a new GalleryType to our adapter
	 * 
	 * @param g the gallery type to add
	 */
	public void addGalleryType(GalleryType g) {
		// Duplicates are ignored. CLIPPED always goes directly before OFFERS when OFFERS is
		// already present; otherwise the type is appended. Example: [PRINTABLE, OFFERS] plus
		// CLIPPED gives [PRINTABLE, CLIPPED, OFFERS].
		if (!mGalleryTypes.contains(g)) {
			int offersIndex = mGalleryTypes.indexOf(GalleryType.OFFERS);
			if (g == GalleryType.CLIPPED && offersIndex != -1) {
				mGalleryTypes.add(offersIndex, g);
			}
			else {
				mGalleryTypes.add(g);
			}
		}
	}

	/**
	 * Return the number of GalleryTypes we hold
	 */
	public int getCount() {
		return mGalleryTypes.size();
	}

	/**
	 * Return the subtype of this GalleryType
	 */
	public Object getItem(int position) {
		// Returns the localized subtitle string, not the GalleryType. It is null for any type
		// without a case.
		GalleryType gT = mGalleryTypes.get(position);

		String subtype = null;
		switch (gT) {
		case PRINTABLE:
			subtype = mContext.getResources().getString(R.string.coupon_gallery_printable);
			break;
		case SAVINGSCARD:
			subtype = mContext.getResources().getString(R.string.coupon_gallery_savingscard);
			break;
		case CLIPPED:
			subtype = mContext.getResources().getString(R.string.coupon_gallery_clipped);
			break;
		case OFFERS:
			subtype = mContext.getResources().getString(R.string.coupon_gallery_offers);
			break;
		default:
			break;
		}
		return subtype;
	}

	/**
	 * Return the ID for the GalleryType in the requested position
	 */
	public long getItemId(int position) {
		// The id is the enum ordinal, so it stays the same when the list order changes. It is
		// unique because the list holds no duplicates.
		return mGalleryTypes.get(position).ordinal();
	}

	/**
	 * Returns -1 when the type has not been added.
	 */
	public int getItemPosition(GalleryType galleryType) {
		return mGalleryTypes.indexOf(galleryType);
	}

	/** Inflate the view for the drop down list */
	public View getDropDownView(int position, View view, ViewGroup viewGroup) {
		View outView = view;

		// Reuses the recycled view when one is given; inflates only when none is.
		if (outView == null) {
			outView = mInflater.inflate(R.layout.coupon_gallery_viewswitcher_dropdown_item, viewGroup, false);
		}

		// Get the text view and set it
		TextView tv = (TextView) outView.findViewById(R.id.gallery_name);
		if (tv != null) {
			String galleryType = (String) getItem(position);
			tv.setText(galleryType);
		}

		// Set the correct icon for this position on the list
		ImageView iv = (ImageView) outView.findViewById(R.id.gallery_icon);
		if (iv != null) {
			int image = getImageResource(position);
			iv.setImageResource(image);
		}

		return outView;
	}

	private int getImageResource(int position) {
		GalleryType gT = mGalleryTypes.get(position);

		// 0 is returned for a type without an icon case.
		int out = 0;
		switch (gT) {
		case PRINTABLE:
			out = R.drawable.ic_gallery_printable;
			break;
		case SAVINGSCARD:
			out = R.drawable.ic_gallery_savingscard;
			break;
		case CLIPPED:
			out = R.drawable.ic_gallery_clipped;
			break;
		case OFFERS:
			out = R.drawable.ic_gallery_offers;
			break;
		default:
			break;
		}

		return out;
	}

	/** Inflate the view for the currently selected view */
	public View getView(int position, View view, ViewGroup viewGroup) {
		View outView = view;

		if (outView == null) {
			outView = mInflater.inflate(R.layout.viewswitcher_item_view, viewGroup, false);
		}

		// The layout must contain both title and subtitle views; unlike the drop-down, there is no
		// null check.
		TextView titleTextView = (TextView) outView.findViewById(R.id.view_switcher_title);
		titleTextView.setText(mTitle);

		String type = (String) getItem(position);
		TextView subtitleTextView = (TextView) outView.findViewById(R.id.view_switcher_subtitle);
		subtitleTextView.setText(type);

		return outView;
	}

	/** Returns true if this GalleryType is supported on this flavor */
	public boolean isGalleryTypeSupported(GalleryType galleryType) {
		return mGalleryTypes.contains(galleryType);
	}

	public void removeGalleryType(GalleryType galleryType) {
		if (mGalleryTypes.contains(galleryType)) {
			// The list holds at most one entry per type, so removing the first match removes it
			// entirely.
			mGalleryTypes.remove(galleryType);
		}
	}
}
