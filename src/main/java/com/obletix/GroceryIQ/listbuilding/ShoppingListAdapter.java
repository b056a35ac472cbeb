/*
 * Turns a shopping-list cursor into a flat run of ListView rows: category headers, product rows
 * and offer rows, plus one checkout bar that splits unchecked rows from checked ones, or an end
 * cap when no row is checked. changeCursor walks the cursor once to build CartItemRecord entries.
 * It also records where the checkout bar sits, totals the prices on each side of it, and tells the
 * CheckoutBar.Manager whether checkout is enabled. getView then inflates or reuses a view for each
 * record type and binds it, while the single shared checkout bar is rebound lazily through
 * bindCheckoutBar when its mNeedsBinding flag is set. Category headers query the offers providers
 * at bind time to show a featured program logo or a coupon savings summary, and that result also
 * decides whether the header is clickable.
 */
package com.obletix.GroceryIQ.listbuilding;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.app.ActionBarUtils;
import com.obletix.GroceryIQ.core.FixedPointMath;
import com.obletix.GroceryIQ.core.ListOfferItemRecord;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.mobile.couponing.Offer;
import com.obletix.mobile.couponing.OffersProviderOperations;
import com.obletix.mobile.couponing.OffersProviderOperations.OpFeaturedPrograms;
import com.obletix.mobile.couponing.OffersProviderTableDefs.FeaturedProgramsTableDef;
import com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataOperations.OpOffersForListItems;
import com.obletix.mobile.userdata.UserDataTableDefs;
import com.obletix.mobile.userdata.UserDataTableDefs.AisleNamesTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemsTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.ListOffersTableDef;

import java.util.ArrayList;

/**
 * Headers and the checkout bar are inserted only where the category or the checked flag differs
 * from the row before, so the cursor's rows need to arrive grouped by category and with unchecked
 * rows ahead of checked ones to get one header per group and one bar.
 */
public class ShoppingListAdapter extends BaseAdapter {

	/**
	 * True once the manager has been told to enable checkout, so changeCursor calls enableCheckout
	 * and disableCheckout only when this state flips.
	 */
	private boolean mCheckoutEnabled;

	/**
	 * One adapter row; mItemType decides which fields matter: headers use mName and mCategoryId,
	 * product rows the quantity and price fields, offer rows the offer fields.
	 */
	protected class CartItemRecord {

		public static final int INVALID_ID = -1;

		/**
		 * Non-product types are negative so getItemViewType can shift the whole range -4..0 up by
		 * four; a new type must fit that shift and getViewTypeCount.
		 */
		public static final int CATEGORY_HEADER = -1;
		public static final int CHECKOUT_BAR = -2;
		public static final int END_CAP = -3;
		public static final int OFFER_VIEW = -4;
		public static final int PRODUCT_VIEW = 0;

		public int mItemType;
		/**
		 * For the checkout bar this is the cursor row that starts the checked section, which
		 * equals the number of cursor rows before it and is used as the unselected item count.
		 */
		public int mCursorPosition;
		public long mItemRowId;
		public String mName;
		public String mDescription;
		public boolean mChecked = false;
		public boolean mCouponable = false;
		public int mCategoryId;
		public FixedPointMath.Number mQuantity = null;
		public FixedPointMath.Number mPrice = null;
		/**
		 * Non-zero when the item is sold by weight, in which case mQuantity holds a weight and
		 * mPrice a price per weight.
		 */
		public int mByWeight = 0;
		public boolean mOffersAvailable = false;

		/**
		 * Set while the header is bound, from the featured program row for this category.
		 */
		public String mFeaturedOfferIds;

		public long mOfferId;
		public int mOfferType;
		public int mCPNState;
		public int mSCState;

		/**
		 * Category header; mName holds the category name, which is shown upper-cased.
		 */
		public CartItemRecord(int itemType, int cursorPosition,
				String category, int categoryId) {
			mItemType = itemType;
			mCursorPosition = cursorPosition;
			mItemRowId = INVALID_ID;
			mName = category;
			mDescription = null;
			mCategoryId = categoryId;
			mQuantity = new FixedPointMath.Number(1, 0);
		}

		/**
		 * Used for the checkout bar and the end cap, which carry no item data.
		 */
		public CartItemRecord(int itemType, int cursorPosition) {
			mItemType = itemType;
			mCursorPosition = cursorPosition;
			mItemRowId = INVALID_ID;
			mName = null;
			mDescription = null;
			mCategoryId = INVALID_ID;
			mQuantity = new FixedPointMath.Number(1, 0);
		}

		/**
		 * Used for offer rows; the quantity defaults to one and the price stays null.
		 */
		public CartItemRecord(int itemType, int cursorPosition, long rowId,
				String name, String description, boolean checked, int categoryId) {
			mItemType = itemType;
			mCursorPosition = cursorPosition;
			mItemRowId = rowId;
			mName = name;
			mDescription = description;
			mChecked = checked;
			mCategoryId = categoryId;
			mPrice = null;
			mQuantity = new FixedPointMath.Number(1, 0);
		}

		/**
		 * Used for product rows, where the price is the unit price or price per weight, not the
		 * extended total.
		 */
		public CartItemRecord(int itemType, int cursorPosition, long rowId,
				String name, String description, boolean checked,
				int categoryId, FixedPointMath.Number quantity,
				FixedPointMath.Number price, int nUsingWeight, boolean offersAvailable) {
			mItemType = itemType;
			mCursorPosition = cursorPosition;
			mItemRowId = rowId;
			mName = name;
			mDescription = description;
			mChecked = checked;
			mCategoryId = categoryId;
			mPrice = price;
			mQuantity = quantity;
			mByWeight = nUsingWeight;
			mOffersAvailable = offersAvailable;
		}
	}
	protected ArrayList<CartItemRecord> mItemList;

	protected class GIQAdapterDSObserver extends DataSetObserver {

		/**
		 * Rebuilds the rows from the same cursor when its data changes; because the cursor object
		 * is unchanged, changeCursor skips re-registering and re-reading the column indexes.
		 */
		@Override
		public void onChanged() {
			changeCursor(mCurrentCursor);
		}
	}

	Cursor mCurrentCursor = null;
	Context mContext = null;

	protected GIQAdapterDSObserver mDataSetObserver;

	private ListView mListView;
	
	protected FrameLayout mPseudoDivider;
	
	private CartListFrame mListViewFrame;

	protected LayoutInflater mLayoutInfator;

	/**
	 * One shared view that getView returns for the CHECKOUT_BAR row instead of a recycled view.
	 */
	protected CheckoutBar mCheckoutBar;
	protected View mEndCapView;

	/**
	 * Index in mItemList of the checkout bar record, or -1 when the last build found no checked
	 * rows.
	 */
	protected int mCheckoutBarItemIndex = -1;

	/**
	 * Results of placeCheckoutBar, telling the caller whether the bar sits above, within or below
	 * the visible rows.
	 */
	public static final int CHECKOUT_BAR_HEADER = -1;
	public static final int CHECKOUT_BAR_NORMAL = 0;
	public static final int CHECKOUT_BAR_FOOTER = 1;

	/**
	 * Number of cursor rows in the last build, not adapter rows; passCheckoutValues subtracts the
	 * bar's cursor position from it to get the checked count.
	 */
	private int mRowCount = 0;

	/**
	 * Column indexes resolved once for each new cursor; -1 where the cursor lacks the column.
	 */
	protected int mIDColumn;
	protected int mCategoryColumn;
	protected int mCategoryIdColumn;
	protected int mBrandColumn;
	protected int mLineColumn;
	protected int mNameColumn;
	protected int mCheckedColumn;
	protected int mDescriptionColumn;
	protected int mAttributeValueColumn;
	protected int mUsingWeightColumn;
	protected int mQuantityColumn;
	protected int mWeightColumn;
	protected int mPricePerQtyColumn;
	protected int mPricePerWeightColumn;
	protected int mUserCouponColumn;
	protected int mOfferIdColumn;
	protected int mDisplayTitleColumn;
	protected int mDisplaySubtitleColumn;

	/**
	 * Price totals of unchecked (other) and checked (cart) rows from the last build, with flags
	 * for whether any row on each side had no positive price.
	 */
	private FixedPointMath.Number mCartPriceTotal;
	private FixedPointMath.Number mOtherPriceTotal;
	private boolean mCartItemsWithNoPrice = false;
	private boolean mOtherItemsWithNoPrice = false;

	private CheckoutBar.Manager mCheckoutBarManager;

	protected final float mNormalCategoryHeaderFontSize;

	private long mLastSelected;

	private CompoundButton.OnCheckedChangeListener mCheckChangeListener;

	public ShoppingListAdapter(Context context, Cursor currentCursor,
			ListView listView, CartListFrame listFrame) {
		mContext = context;
		mDataSetObserver = new GIQAdapterDSObserver();
		mListView = listView;
		mListViewFrame = listFrame;

		mLayoutInfator = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated against the list view without attaching, so it gets layout params suited to the
		// list without being added to it.
		mCheckoutBar = (CheckoutBar) mLayoutInfator.inflate(
				R.layout.checkout_bar, mListView, false);

		// Where an action bar is supported, the bar's own checkout button is hidden.
		if (ActionBarUtils.isActionBarSupported()) {
			mCheckoutBar.findViewById(R.id.checkoutButton).setVisibility(
					View.GONE);
		}
		
		mEndCapView = mLayoutInfator.inflate(R.layout.dummy_view, null);

		// Must run after mListView, mListViewFrame and mCheckoutBar are set, because building the
		// rows uses all three.
		changeCursor(currentCursor);

		mNormalCategoryHeaderFontSize = context.getResources().getDimension(
				R.dimen.cart_header_text_size);
	}

	/**
	 * Swaps in a cursor, re-registering the observer and resolving columns only when it is a
	 * different object, then always rebuilds mItemList, both totals and the checkout state before
	 * notifying the list. A null cursor leaves an empty list with zero totals.
	 */
	public void changeCursor(Cursor newCursor) {

		if (newCursor != mCurrentCursor) {
			if (mCurrentCursor != null) {
				mCurrentCursor.unregisterDataSetObserver(mDataSetObserver);
			}

			mCurrentCursor = newCursor;

			if (mCurrentCursor != null) {
				mCurrentCursor.registerDataSetObserver(mDataSetObserver);

				mIDColumn = mCurrentCursor.getColumnIndex("_id");
				mCategoryColumn = mCurrentCursor
						.getColumnIndex(AisleNamesTableDef.QUALIFIED_NAME);
				mCategoryIdColumn = mCurrentCursor
						.getColumnIndex(ListItemsTableDef.QUALIFIED_CATEGORYID);
				mBrandColumn = mCurrentCursor
						.getColumnIndex(ListItemsTableDef.QUALIFIED_BRAND);
				mLineColumn = mCurrentCursor
						.getColumnIndex(ListItemsTableDef.QUALIFIED_LINE);
				mNameColumn = mCurrentCursor
						.getColumnIndex(ListItemsTableDef.QUALIFIED_NAME);
				mCheckedColumn = mCurrentCursor
						.getColumnIndex(ListItemsTableDef.QUALIFIED_CHECKED);
				mDescriptionColumn = mCurrentCursor
						.getColumnIndex(ListItemsTableDef.QUALIFIED_DESCRIPTION);
				mAttributeValueColumn = mCurrentCursor
						.getColumnIndex(ListItemsTableDef.QUALIFIED_ATTRVALUES);
				mUsingWeightColumn = mCurrentCursor
						.getColumnIndex(ListItemsTableDef.QUALIFIED_USINGWEIGHT);
				mQuantityColumn = mCurrentCursor
						.getColumnIndex(ListItemsTableDef.QUALIFIED_QUANTITY);
				mWeightColumn = mCurrentCursor
						.getColumnIndex(ListItemsTableDef.QUALIFIED_WEIGHT);
				mPricePerQtyColumn = mCurrentCursor
						.getColumnIndex(ListItemsTableDef.QUALIFIED_PRICEPERQTY);
				mPricePerWeightColumn = mCurrentCursor
						.getColumnIndex(ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT);
				mUserCouponColumn = mCurrentCursor
						.getColumnIndex(ListItemsTableDef.QUALIFIED_USERCOUPON);
				mOfferIdColumn = mCurrentCursor
						.getColumnIndex(ListOffersTableDef.QUALIFIED_OFFERID);
				mDisplayTitleColumn = mCurrentCursor
						.getColumnIndex(ListItemsTableDef.QUALIFIED_DISPLAYTITLE);
				mDisplaySubtitleColumn = mCurrentCursor
						.getColumnIndex(ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE);
			}
		}
		// Read once per build; with pricing off every price stays zero.
		GroceryIQPreferences sPrefs = GroceryIQApp.getPreferences();
		boolean isPricingEnabled = (Boolean) sPrefs
						.getPreference(GroceryIQPreferences.ePreferenceId.SHOW_PRICING);
		int cursorPosition = 0;
		String cursorCategory = "";
		boolean bNewSection = false;
		boolean bCompletedUncheckedItems = false;
		boolean bInCheckedItems = false;
		// Accumulates the extended prices of the section being built, unchecked first and then
		// checked.
		FixedPointMath.Number sectionTotal = new FixedPointMath.Number(0, 0);
		mOtherPriceTotal = new FixedPointMath.Number(0, 0);
		mCartPriceTotal = new FixedPointMath.Number(0, 0);

		mCartItemsWithNoPrice = false;
		mOtherItemsWithNoPrice = false;

		if (mItemList == null) {
			mItemList = new ArrayList<CartItemRecord>();
		} else {
			mItemList.clear();
		}

		if (mCurrentCursor != null) {
			boolean checked;
			String lastCategory = "";
			int rowCount = newCursor.getCount();
			// Reset so a bar index from an earlier build does not survive when no checked rows
			// remain.
			mCheckoutBarItemIndex = -1;
			if (rowCount != 0) {

				newCursor.moveToFirst();

				while (!newCursor.isAfterLast()) {
					cursorCategory = newCursor.getString(mCategoryColumn);
					int cursorCategoryID = newCursor.getInt(mCategoryIdColumn);
					checked = (newCursor.getInt(mCheckedColumn) != 0);
					// bInCheckedItems starts false, so the first checked row opens a new section;
					// a later switch back to unchecked would open another.
					if (checked != bInCheckedItems) {
						bInCheckedItems = checked;
						bNewSection = true;
					}

					// Example: unchecked rows in aisles A, A, B and then two checked rows in aisle
					// A give header A, product, product, header B, product, checkout bar at cursor
					// position 3, header A, product, product; here the unchecked sum moves into
					// mOtherPriceTotal and sectionTotal restarts.
					if (bNewSection) {

						mOtherPriceTotal.setValue(sectionTotal
								.getStringValue());

						mCheckoutBarItemIndex = mItemList.size();
						mItemList.add(new CartItemRecord(
								CartItemRecord.CHECKOUT_BAR, cursorPosition));
						bNewSection = false;
						// Clearing lastCategory forces a header after the bar even when the
						// checked section starts in the same category as the last unchecked row.
						lastCategory = "";
						sectionTotal.setValue(0);
						bCompletedUncheckedItems = true;
						if (mCheckoutEnabled == false) {
							mCheckoutEnabled = true;
							if (mCheckoutBarManager != null) {
								mCheckoutBarManager.enableCheckout();
							}
						}
					}

					if (!cursorCategory.equals(lastCategory)) {
						mItemList.add(new CartItemRecord(
								CartItemRecord.CATEGORY_HEADER, cursorPosition,
								cursorCategory, cursorCategoryID));
					}

					long rowid = newCursor.getLong(mIDColumn);
					FixedPointMath.Number nPrice;
					String offerId = newCursor.getString(mOfferIdColumn);
					CartItemRecord record;
					// A row without an offer id is a product; a row with one becomes an offer row
					// and adds nothing to the totals.
					if(TextUtils.isEmpty(offerId)) {
						boolean offersAvailable = false;
						int nUsingWeight;
						FixedPointMath.Number numberObjt;
						FixedPointMath.Number nQuantity;
						String name = mCurrentCursor.getString(mDisplayTitleColumn);
						String description = mCurrentCursor.getString(mDisplaySubtitleColumn);
						nUsingWeight = mCurrentCursor.getInt(mUsingWeightColumn);
						nQuantity = new FixedPointMath.Number(1, 0);
						nPrice = new FixedPointMath.Number(0, 0);
						// Unit items take the price per quantity and an integer count, while
						// weighed items take the price per weight and a weight parsed from its
						// string form; prices are read as integers with two decimal places.
						if (nUsingWeight == 0) {
							numberObjt = new FixedPointMath.Number();
							numberObjt.setValue(
									mCurrentCursor.getInt(mCurrentCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_PRICEPERQTY)), 2);

							if (isPricingEnabled == true) {
								nPrice = numberObjt;
							}
							nQuantity.setValue(mCurrentCursor.getInt(mQuantityColumn), 0);
						} else {
							numberObjt = new FixedPointMath.Number();
							numberObjt.setValue(
									mCurrentCursor.getInt(mCurrentCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT)), 2);
							if (isPricingEnabled == true) {
								nPrice = numberObjt;
							}
							nQuantity.setValue(mCurrentCursor.getString(mWeightColumn));
						}
						offersAvailable = (mCurrentCursor.getInt(mCurrentCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_OFFERSAVAILABLE)) == 1) ? true : false;
						if(offersAvailable) {
							// confirm the flag by counting offers for this item that are still in the normal state
							String selection = String.format("%s=? AND %s=?",
									UserDataTableDefs.OffersForListItemsTableDef.QUALIFIED_LISTITEMID,
									UserDataTableDefs.OffersForListItemsTableDef.QUALIFIED_CPN_STATE);
							String selectionArgs[] = {Long.toString(rowid), Integer.toString(Offer.OfferState.Normal.state())};
							Uri openUri = OpOffersForListItems.CONTENT_URI;
							final String[] projection = {"COUNT(*)"};
							final String sortOrder = null;
							// The count query yields one row; if none comes back, the stored flag
							// is kept as read.
							Cursor cursor = mContext.getContentResolver().query(openUri, projection, selection, selectionArgs, sortOrder);
							if(cursor.moveToFirst()) { 
								offersAvailable = (cursor.getInt(0) > 0) ? true : false;
							}
							cursor.close();
						}
						record = new CartItemRecord(
								CartItemRecord.PRODUCT_VIEW, cursorPosition,
								rowid,
								name,
								description,
								checked, cursorCategoryID, nQuantity, nPrice, nUsingWeight, offersAvailable);
						// Example: a unit price of 2.50 and a quantity of 3 add 7.50 to
						// sectionTotal; a zero or negative product, which every item gives when
						// pricing is off, flags its side as having an item with no price.
						nPrice = FixedPointMath.multiply(nPrice, nQuantity);

						if (nPrice.getBaseValue() <= 0) {
							if (checked == true) {
								mCartItemsWithNoPrice = true;
							} else {
								mOtherItemsWithNoPrice = true;
							}
						}
						sectionTotal = FixedPointMath.add(nPrice, sectionTotal);
					} else {
						String title = mCurrentCursor.getString(mDisplayTitleColumn);
						String subtitle = mCurrentCursor.getString(mDisplaySubtitleColumn);
						record = new CartItemRecord(
								CartItemRecord.OFFER_VIEW, cursorPosition,
								rowid,
								title,
								subtitle, checked, cursorCategoryID);
						// The offer id column is parsed as a long here, while product rows leave
						// mOfferId at zero.
						record.mOfferId = Long.valueOf(offerId);
						record.mOfferType = mCurrentCursor.getInt(mCurrentCursor.getColumnIndex(ListOffersTableDef.QUALIFIED_TYPE));
						record.mCPNState = mCurrentCursor.getInt(mCurrentCursor.getColumnIndex(ListOffersTableDef.QUALIFIED_CPN_STATE));
						record.mSCState = mCurrentCursor.getInt(mCurrentCursor.getColumnIndex(ListOffersTableDef.QUALIFIED_SC_STATE));
					}
					mItemList.add(record);

					newCursor.moveToNext();
					lastCategory = cursorCategory;
					cursorPosition++;
				}
			}

			// With no checked rows the list ends with an end cap instead of the bar (nothing at
			// all if there are no rows), and footer dividers are turned off.
			if (mCheckoutBarItemIndex < 0) {

				mListView.setFooterDividersEnabled(false);
				if (mItemList.size() > 0) {
					mItemList.add(new CartItemRecord(
							CartItemRecord.END_CAP, -1));
				}
			} else {
				// the checkout bar counts as having the footer
				mListView.setFooterDividersEnabled(true);
			}

			// Checkout is disabled again when a build finds no checked rows.
			if (bInCheckedItems == false && mCheckoutEnabled == true) {
				mCheckoutEnabled = false;
				if (mCheckoutBarManager != null) {
					mCheckoutBarManager.disableCheckout();
				}
			}

		}

		// cursorPosition has counted every cursor row, so this is the row count and stays zero for
		// a null or empty cursor.
		mRowCount = cursorPosition;

		// Marks the shared bar stale so its price text is recomputed on the next bindCheckoutBar,
		// whether that comes from getView or from the list frame.
		mCheckoutBar.mNeedsBinding = true;
		mListViewFrame.invalidateCheckoutBarBinding();
		// The section still open at the end is the checked side if a bar was inserted; otherwise
		// every row was unchecked.
		if (bCompletedUncheckedItems == true) {
			mCartPriceTotal.setValue(sectionTotal.getStringValue());
		} else {
			mOtherPriceTotal.setValue(sectionTotal.getStringValue());
		}
		
		notifyDataSetChanged();
	}

	public int getCount() {
		return mItemList != null ? mItemList.size() : 0;
	}

	/**
	 * Returns null past the end of the list, and getItemId returns -1 there.
	 */
	public Object getItem(int position) {
		return mItemList != null && mItemList.size() > position ? mItemList
				.get(position) : null;
	}

	public long getItemId(int position) {
		return mItemList != null && mItemList.size() > position ? mItemList
				.get(position).mItemRowId : -1;
	}

	/**
	 * Hook called only when a header view is newly inflated, not when one is reused; empty here.
	 */
	protected void onNewCategoryHeader(CartItemRecord viewItemRecord,
			View newView) {

	}

	/**
	 * Tries the first featured program row for the category and, failing that, a savings summary
	 * over standard offers. Either one sets mCouponable, which isEnabled uses to make the header
	 * clickable. Each bind runs these provider queries again.
	 */
	protected void bindCategoryHeaderView(int position,
			CartItemRecord viewItemRecord, View newView) {
		TextView tv = (TextView) newView.findViewById(R.id.category_name);
		tv.setText(viewItemRecord.mName.toUpperCase());

		final String[] FEATURED_PROJECTION = {
			FeaturedProgramsTableDef.QUALIFIED_ROWID, // 0
			FeaturedProgramsTableDef.QUALIFIED_CATEGORYID, // 1
			FeaturedProgramsTableDef.QUALIFIED_IMG, // 2
			FeaturedProgramsTableDef.QUALIFIED_OFFERIDS, // 3
		};

		final String FEATURED_SELECTION = FeaturedProgramsTableDef.QUALIFIED_CATEGORYID
				+ " = ?";

		String[] selectionArgs = {Integer.toString(viewItemRecord.mCategoryId)};

		final Uri uri = OpFeaturedPrograms.CONTENT_URI;

		Cursor sFeaturedProgramsCursor = mContext.getContentResolver().query(uri,
				FEATURED_PROJECTION, FEATURED_SELECTION, 
				selectionArgs, null);

		ImageView featuredProgramImage = (ImageView) newView
				.findViewById(R.id.category_featured);
		
		TextView savingsText = (TextView) newView
				.findViewById(R.id.category_summary);
		
		View listArrow = (View) newView
				.findViewById(R.id.list_header_arrow);		
		
		// Defaults to hidden because a recycled header may have shown a logo for another category.
		int featuredProgramVisibility = View.GONE;
		if (sFeaturedProgramsCursor.moveToFirst()) {
			viewItemRecord.mFeaturedOfferIds = sFeaturedProgramsCursor
					.getString(sFeaturedProgramsCursor
							.getColumnIndex(FeaturedProgramsTableDef.QUALIFIED_OFFERIDS));
			// A featured row with empty offer ids shows no logo and falls through to the savings
			// summary.
			if (TextUtils.isEmpty(viewItemRecord.mFeaturedOfferIds) == false) {
				int imgColumn = sFeaturedProgramsCursor
						.getColumnIndex(FeaturedProgramsTableDef.QUALIFIED_IMG);
				String fileLoc = sFeaturedProgramsCursor.getString(imgColumn);

				String programId = sFeaturedProgramsCursor
						.getString(sFeaturedProgramsCursor
								.getColumnIndex(FeaturedProgramsTableDef.QUALIFIED_ROWID));

				GroceryIQUtils.setImageURI(featuredProgramImage, fileLoc);
				featuredProgramVisibility = View.VISIBLE;
				viewItemRecord.mCouponable = true;
				// Every bind that shows the logo records an event, so a header scrolled back into
				// view records another one.
				UserActionTracking tracking = UserActionTracking.getInstance(mContext);
				tracking.trackEvent(
						"FeaturedProgramLogoShown", programId,
						viewItemRecord.mName
						);
			}
		} 
		featuredProgramImage.setVisibility(featuredProgramVisibility);
		sFeaturedProgramsCursor.close();
	
		// Both start hidden since the view may be recycled from a header that showed them.
		savingsText.setVisibility(View.GONE);
		listArrow.setVisibility(View.GONE);
		if (featuredProgramVisibility != View.VISIBLE){		
			// Example: two standard offers whose values sum to 125 give savings of 1.25 and a
			// count of 2, which fill the plural summary string.
			FixedPointMath.Number savings = queryCategoryCouponSavings(viewItemRecord.mCategoryId);
			if (savings.getBaseValue() > 0){
				savingsText.setVisibility(View.VISIBLE);
				listArrow.setVisibility(View.VISIBLE);
				int couponCount = queryCategoryCouponCount(viewItemRecord.mCategoryId);
				String savingsTextString = mContext.getResources().getQuantityString(R.plurals.list_category_summary, 
						couponCount, couponCount, savings.getCurrencyStringValue(mContext));
				savingsText.setText(savingsTextString);
				viewItemRecord.mCouponable = true;
			}
		}		
	}
	
	/**
	 * Sums the value column of standard-type offers in the category, read as an integer with two
	 * decimal places; a null cursor or a missing row yields a default Number.
	 */
	private FixedPointMath.Number queryCategoryCouponSavings(long categoryId){
		final String[] PROJECTION = new String[] {
				"SUM(value)"
		};
		
		final String SELECTION = OffersTableDef.QUALIFIED_TYPE + " =?  AND " + OffersTableDef.QUALIFIED_CATEGORYID + " =? ";
		String[] selectionArgs = {String.valueOf(com.obletix.mobile.couponing.Offer.OfferType.Standard.type()), String.valueOf(categoryId)};	
		Uri uri = OffersProviderOperations.OpOffersList.CONTENT_URI;
		Cursor offerCursor;
		FixedPointMath.Number savings = new FixedPointMath.Number();
		
		offerCursor = mContext.getContentResolver().query(uri, PROJECTION, SELECTION, 
				selectionArgs, null);
		if (offerCursor == null) {
			return savings;
		}
		if (offerCursor.moveToFirst() == false) {
			offerCursor.close();
			return savings;
		}
		savings = FixedPointMath.add(savings, new FixedPointMath.Number(
				offerCursor.getInt(0), 2));
		offerCursor.close();
		return savings;
	}
	
	/**
	 * Counts the same offers that queryCategoryCouponSavings sums, returning 0 when there is no
	 * cursor or row.
	 */
	private int queryCategoryCouponCount(long categoryId){
		final String[] PROJECTION = new String[] {
				"COUNT(value)"
		};
		
		final String SELECTION = OffersTableDef.QUALIFIED_TYPE + " =?  AND " + OffersTableDef.QUALIFIED_CATEGORYID + " =? ";
		String[] selectionArgs = {String.valueOf(com.obletix.mobile.couponing.Offer.OfferType.Standard.type()), String.valueOf(categoryId)};	
		Uri uri = OffersProviderOperations.OpOffersList.CONTENT_URI;
		Cursor offerCursor;
		
		offerCursor = mContext.getContentResolver().query(uri, PROJECTION, SELECTION, 
				selectionArgs, null);
		if (offerCursor == null) {

			return 0;
		}
		if (offerCursor.moveToFirst() == false) {
			offerCursor.close();
			return 0;
		} 
		int count = offerCursor.getInt(0);
		offerCursor.close();
		return count;
	}
	
	/**
	 * Picks one of four string resources by whether the count is one and whether the total, cut to
	 * two decimals, is above zero. Example: 3 items totalling 7.50 format itemsFormatPrice with 3,
	 * the currency symbol and the total's string value.
	 */
	private String getValueStringPrice(int nNumberOfItems,
			FixedPointMath.Number nPrice, boolean nItemsWithNoPrice) {
		FixedPointMath.Number nTempPrice;
		String nFormatString;
		String nCurrency;
		String nValueString;
		String nRetVal;
		
		nCurrency = mContext.getResources().getString(R.string.currency_symbol);
		
		// the total in cents (a weighed item's total has more decimal places)
		nTempPrice = new FixedPointMath.Number(nPrice.getIntegerValue(2), 2);

		nValueString = "";
		if (nNumberOfItems == 1) {
			if (nTempPrice.getBaseValue() > 0) {
				nFormatString = mContext.getResources()
						.getString(R.string.itemsFormatSinglePrice);
				nValueString = nTempPrice.getStringValue();
				nRetVal = String.format(nFormatString, nCurrency, nValueString);
			} else {
				nFormatString = mContext.getResources()
						.getString(R.string.itemsFormatSingleZeroPrice);
				// The zero-price single-item string takes no arguments.
				nRetVal = String.format(nFormatString);
			}
		} else {
			if (nTempPrice.getBaseValue() > 0) {
				nFormatString = mContext.getResources().getString(
						R.string.itemsFormatPrice);
				nValueString = nTempPrice.getStringValue();
				nRetVal = String.format(nFormatString, nNumberOfItems,
						nCurrency, nValueString, "");
			} else {
				nFormatString = mContext.getResources().getString(
						R.string.itemsFormatZeroPrice);
				nRetVal = String.format(nFormatString, nNumberOfItems);
			}
		}

		return nRetVal;
	}

	/**
	 * Fills the bar's two price lines: unselected from the rows before the bar, selected from the
	 * rest. In the example above, position 3 out of 5 rows gives 3 unselected and 2 selected.
	 */
	protected void passCheckoutValues(int nCursorPosition, CheckoutBar cb) {
		int nUnselectedNumItems;
		int nSelectedNumItems;
		int nUnselectedNumLines;
		int nSelectedNumLines;
		String valueStringUnselected;
		String valueStringSelected;

		nSelectedNumLines = 1;
		nUnselectedNumLines = 1;

		nUnselectedNumItems = nCursorPosition;

		valueStringUnselected = getValueStringPrice(nUnselectedNumItems,
				mOtherPriceTotal, mOtherItemsWithNoPrice);

		// Two lines are used when the total is non-zero or the text is empty; a zero total with
		// text gets one line.
		if ( mOtherPriceTotal.getBaseValue() != 0 || mOtherPriceTotal.getFractionalValue() != 0 ||
				valueStringUnselected.length() == 0) {
			nUnselectedNumLines = 2;
		}

		nSelectedNumItems = mRowCount - nCursorPosition;
		// With no checked rows the selected text stays empty, which also gives it two lines.
		if (nSelectedNumItems == 0) {
			valueStringSelected = "";
		} else {
			valueStringSelected = getValueStringPrice(nSelectedNumItems,
					mCartPriceTotal, mCartItemsWithNoPrice);
		}
		if ( mCartPriceTotal.getBaseValue() != 0 || mCartPriceTotal.getFractionalValue() != 0 ||
				valueStringSelected.length() == 0) {
			nSelectedNumLines = 2;
		}

		cb.setPriceData(valueStringUnselected, nUnselectedNumLines,
				valueStringSelected, nSelectedNumLines);
	}

	/**
	 * A null record means there is no bar row, so every cursor row counts as unselected.
	 */
	protected void bindCheckoutBar(CartItemRecord viewItemRecord, CheckoutBar cb) {

		int nCursorPosition;
		if (viewItemRecord != null) {
			nCursorPosition = viewItemRecord.mCursorPosition;
		} else {
			nCursorPosition = mRowCount;
		}
		passCheckoutValues(nCursorPosition, cb);
	}

	/**
	 * Does nothing unless the bar is stale, then clears the flag so repeated calls from getView
	 * and the list frame do not recompute.
	 */
	public void bindCheckoutBar(CheckoutBar cb) {
		if (cb.mNeedsBinding == true) {
			if (mCheckoutBarItemIndex >= 0) {

				CartItemRecord viewItemRecord = (CartItemRecord) getItem(mCheckoutBarItemIndex);
				bindCheckoutBar(viewItemRecord, cb);
			} else {
				bindCheckoutBar(null, cb);
			}
			cb.mNeedsBinding = false;
		}
	}

	/**
	 * Prices are shown only when preferences exist and pricing is on; otherwise an empty Number is
	 * passed with the quantity.
	 */
	protected void bindProductView(CartItemRecord viewItemRecord,
			CartItemTextLayout newView) {
		GroceryIQPreferences sPrefs = GroceryIQApp.getPreferences();
		newView.setItemName(viewItemRecord.mName);
		if(sPrefs != null) {
			if ((Boolean) sPrefs
						.getPreference(GroceryIQPreferences.ePreferenceId.SHOW_PRICING) == true) {
				newView.setPriceValues(viewItemRecord.mQuantity,
						viewItemRecord.mPrice, viewItemRecord.mByWeight);
			} else {
				newView.setPriceValues(viewItemRecord.mQuantity,
						new FixedPointMath.Number(), viewItemRecord.mByWeight);
			}
		} else{
			newView.setPriceValues(viewItemRecord.mQuantity,
					new FixedPointMath.Number(), viewItemRecord.mByWeight);
		}
		newView.setDescriptionText(viewItemRecord.mDescription);
		newView.setOnCheckChangeListener(mCheckChangeListener);
		newView.setItemChecked(viewItemRecord.mChecked);
		newView.mRowId = viewItemRecord.mItemRowId;
		if (mLastSelected > -1) {
			if (mLastSelected == viewItemRecord.mItemRowId) {

			}
		}
		// Visibility is set both ways because product views are recycled.
		View view = newView.findViewById(R.id.coupon_badge);
		view.setVisibility(viewItemRecord.mOffersAvailable ? View.VISIBLE : View.GONE);
	}
	
	protected void bindOfferView(CartItemRecord viewItemRecord, CartCategoryItemLayout newView) {

		ListOfferItemRecord listOfferRecord = new ListOfferItemRecord(viewItemRecord.mItemRowId, mContext);
		ImageView offerBadgeView = (ImageView) newView.findViewById(R.id.listOfferItemBadge);
		String title;
		String subtitle;
		int badgeDrawableResourceId;
		// Loyalty card offers get the added badge; other offers get the clipped badge when clipped
		// and the emailed badge otherwise.
		if (viewItemRecord.mOfferType == com.obletix.mobile.couponing.Offer.OfferType.LoyaltyCard.type()) {
			badgeDrawableResourceId = R.drawable.list_offer_added_badge;
		} else {
			badgeDrawableResourceId = (viewItemRecord.mCPNState == Offer.OfferState.Clipped.state()) ?
					R.drawable.list_offer_clipped_badge : R.drawable.list_offer_emailed_badge;
		}
		offerBadgeView.setImageResource(badgeDrawableResourceId);
		String l1text = listOfferRecord.getL1Text();
		String l2text = listOfferRecord.getL2Text();

		title = viewItemRecord.mName;
		subtitle = viewItemRecord.mDescription;

		// Make the item presentation the same as offer presentation
		String offerSummary = listOfferRecord.getSummary();
		// When the offer has a summary, the title becomes the summary plus " on " and the brand,
		// and the subtitle is the second text line, falling back to the first; otherwise the
		// cursor's title and subtitle stay.
		if(!TextUtils.isEmpty(offerSummary)) {
			title = offerSummary.trim();
			title = title + " on " + listOfferRecord.getBrand();
			if(TextUtils.isEmpty(l2text)) {
				subtitle = l1text;
			} else {
				subtitle = l2text;
			}
		}

		newView.setItemName(title);
		newView.setDescriptionText(subtitle);
		newView.setOnCheckChangeListener(mCheckChangeListener);
		newView.setItemChecked(viewItemRecord.mChecked);
		newView.mRowId = viewItemRecord.mItemRowId;
	}

	/**
	 * While the bar is attached as a list row, its current placement is kept rather than
	 * recomputed from visible positions.
	 */
	public int placeCheckoutBarInTransition() {
		if (mCheckoutBarItemIndex >= 0) {
			if (mCheckoutBar.isInUse() == true) {
				return mCheckoutBar.getVisibilityInList();
			}
		}
		return placeCheckoutBar();
	}

	/**
	 * Example: bar at index 5 with visible positions 2 to 9 gives NORMAL; a first visible position
	 * of 5 or more gives HEADER; a last visible position of 5 or less gives FOOTER, as does having
	 * no bar.
	 */
	public int placeCheckoutBar() {
		if (mCheckoutBarItemIndex >= 0) {
			int firstItem = mListView.getFirstVisiblePosition();
			if (mCheckoutBarItemIndex <= firstItem) {
				return CHECKOUT_BAR_HEADER;
			} else {
				int lastItem = mListView.getLastVisiblePosition();
				if (mCheckoutBarItemIndex < lastItem) {
					return CHECKOUT_BAR_NORMAL;
				}
			}
		}
		return CHECKOUT_BAR_FOOTER;
	}

	/**
	 * Called with views the list discards; when that view is the shared bar it is marked not in
	 * use, so placement is recomputed from visible positions.
	 */
	public void checkForCheckoutBarRecycle(View recycledView) {
		if (recycledView == mCheckoutBar) {
			mCheckoutBar.setInUse(false);
		}
	}

	/**
	 * Reusing convertView relies on getItemViewType, so a recycled view always matches the cast
	 * for its record type.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View returnValue = null;
		CartItemRecord viewItemRecord = (CartItemRecord) getItem(position);

		switch (viewItemRecord.mItemType) {

		case CartItemRecord.CATEGORY_HEADER:

			if (convertView != null) {
				returnValue = convertView;
			} else {
				returnValue = mLayoutInfator.inflate(
						R.layout.shopping_list_category_header, null);
				onNewCategoryHeader(viewItemRecord, returnValue);
			}
			bindCategoryHeaderView(position, viewItemRecord, returnValue);
			break;

		case CartItemRecord.PRODUCT_VIEW:
            {
                CartItemTextLayout productView;
                if (convertView != null) {
                    productView = (CartItemTextLayout) convertView;
                } else {
                    productView = (CartItemTextLayout) mLayoutInfator
                            .inflate(R.layout.shopping_list_product_item, null);
                }
                returnValue = productView;

                bindProductView(viewItemRecord, productView);
            }
			break;

		case CartItemRecord.OFFER_VIEW:
		{
			CartCategoryItemLayout productView;
			if (convertView != null) {
				productView = (CartCategoryItemLayout) convertView;
			} else {
				productView = (CartCategoryItemLayout) mLayoutInfator
						.inflate(R.layout.shopping_list_offer_item, null);
			}
			returnValue = productView;

			bindOfferView(viewItemRecord, productView);
		}
		break;

		case CartItemRecord.CHECKOUT_BAR:
			// Always returns the shared bar regardless of convertView, and marks it in use for
			// placeCheckoutBarInTransition.
			returnValue = (View) mCheckoutBar;
			mCheckoutBar.setInUse(true);
			bindCheckoutBar(mCheckoutBar);
			break;

		case CartItemRecord.END_CAP:
			returnValue = mEndCapView;
			break;
		}
		return returnValue;
	}

	/**
	 * Product and offer rows are always clickable, headers only after a bind found a logo or
	 * savings, and the bar and end cap never.
	 */
	@Override
	public boolean isEnabled(int position) {
		CartItemRecord item = mItemList.get(position);
		switch (item.mItemType) {
			case CartItemRecord.PRODUCT_VIEW:
			case CartItemRecord.OFFER_VIEW:
				return true;
			case CartItemRecord.CATEGORY_HEADER:
				return item.mCouponable;
		}
		return false;
	}

	@Override
	public int getItemViewType(int position) { 
		// item types run from -4 to 0; shift them to 0..4
		return mItemList.get(position).mItemType + 4; 
	}

	/**
	 * One view type for each CartItemRecord kind; it must cover every value getItemViewType
	 * returns.
	 */
	@Override
	public int getViewTypeCount() { 
		return 4+1; 
	}

	/**
	 * Handed to every product and offer row at bind time; rows bound earlier keep the listener
	 * they got.
	 */
	public void setOnCheckChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		mCheckChangeListener = listener;
	}

	/**
	 * changeCursor tells the manager about checkout only when the state flips, so a manager set
	 * later first hears of it at the next change.
	 */
	public void setCheckoutBarManager(CheckoutBar.Manager checkoutBarManager) {
		mCheckoutBarManager = checkoutBarManager;
	}
}
