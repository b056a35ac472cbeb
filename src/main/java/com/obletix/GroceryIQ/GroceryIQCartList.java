/*
 * Shows the current shopping list as a ListActivity. Rows are split into unchecked items, a
 * checkout bar and checked items, each group broken up by category headers and filtered by the
 * store chosen in a spinner. Choosing a store runs a new item query, and the adapter flattens that
 * cursor into row records, summing prices for each side of the bar. The adapter rebuilds those
 * records whenever the cursor is requeried. Checking, deleting and checking out write through the
 * content resolver and then requery, so the display is rebuilt from the provider rather than
 * edited in place. Scroll callbacks decide whether the list frame shows the bar inline or as a
 * header or footer, and a main-looper handler takes refresh, finish and sync-complete messages
 * from broadcasts, shutdown and a background sync thread.
 */
package com.obletix.GroceryIQ;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obletix.GroceryIQ.GroceryIQFixedPointMath.Number;
import com.obletix.GroceryIQ.itemdetails.GroceryIQCartItem;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.mobile.listsharing.GroceryIQListSyncService;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQOffer;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataProvider;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

import java.util.ArrayList;

/**
 * Implements the click, checkbox, scroll, recycler, spinner and shutdown callbacks itself; each
 * one is wired in onCreate, in the adapter or in the back-key handler.
 */
public class GroceryIQCartList extends ListActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener, AbsListView.OnScrollListener,
		AbsListView.RecyclerListener, AdapterView.OnItemSelectedListener,
		GroceryIQShutdown.Callback {
	
	// -- Activity Behavior Constants
	static final String LOG_TAG = "GroceryIQCartList";
	/**
	 * Broadcast action that, with the sync-changes action registered in onResume, makes the
	 * receiver call refresh(), which posts MSG_REFRESH_STATUS to the handler.
	 */
	public  static final String ACTION_REFRESH_CART_LIST = "com.obletix.GroceryIQ.GroceryIQCartList.REFRESH";
	/**
	 * Dialog ids for showDialog and onCreateDialog. They live apart from the MSG_ codes below, so
	 * sharing the value 100 with MSG_REFRESH_STATUS does not clash.
	 */
	private static final int DIALOG_EXIT = 100;
	private static final int DIALOG_CHECKOUT_CONFIRMATION = DIALOG_EXIT + 1;

	// - Messages we handle
	public static final int MSG_REFRESH_STATUS = 100;
	/**
	 * MSG_FINISH is posted by onShutdownRequirementsComplete so finish() runs on the main looper.
	 * MSG_MANUAL_SYNC_COMPLETE is sent by ManualSyncThread to swap the progress bar back to the
	 * sync button.
	 */
	public static final int MSG_FINISH = 101;
	public static final int MSG_MANUAL_SYNC_COMPLETE = 102;
	
	// - Exiting Progress
	private ProgressDialog exitDialog = null;
	
	// -- Widgets Collection
	private RefreshHandler 			mRefreshHandler;

	// -- Database Variables
	private cartlistBroadcastReceiver mBroadcastReceiver;
	
	/**
	 * Item cursor for the current store filter. onItemSelected replaces it and closes the old one,
	 * and each requery of it fires the adapter's observer, which rebuilds the row list.
	 */
	private Cursor    mCursor;
	/**
	 * Row id to bring into view after resume, taken from the application's current row id slot 0;
	 * -1 means none. ScrollToSelection matches it against adapter item ids.
	 */
	private long 	  mLastSelected = -1;
	GroceryIQCartAdapter mAdapter = null;
	private View	  mSyncContainer = null;
	private ImageButton mSyncButton = null;
	private ProgressBar mSyncProgress = null;
	private ImageButton	mButtonCart = null;
	private ImageButton	mEmailButton = null;
	private GroceryIQCartListView mListView = null;
	private GroceryIQCartListFrame mListViewFrame = null;
	private Spinner		mStoreSpinner = null;
	private TextView    mStoreTitle = null;
	private StoreSpinnerAdapter mSpinnerAdapter = null;
	/**
	 * True while the next onItemSelected call is a programmatic one, from the initial spinner
	 * setup or the single-store path in onResume. That call clears the flag and skips usage
	 * tracking.
	 */
	private boolean     mIsInitialStoreSpinnerFire = true;
	/**
	 * Item columns for the list query. The adapter resolves each column by name with
	 * getColumnIndex in changeCursor, and the note and price columns are also looked up by name
	 * per row, rather than by these positions.
	 */
	private final static String[] PROJECTION = new String[] {  
		/* 0 */   	"_id",
		/* 1 */   	GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_BRAND,
		/* 2 */   	GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_LINE,
		/* 3 */   	GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_NAME,
		/* 4 */   	GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED,
		/* 5 */  	GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME,
		/* 6 */  	GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DESCRIPTION,
		/* 7 */   	GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_ATTRVALUES,
		/* 8 */   	GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_USINGWEIGHT,
		/* 9 */   	GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_QUANTITY,
		/* 10 */   GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_WEIGHT,
		/* 11 */   GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERQTY,
		/* 12 */   GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT,
		/* 13 */   GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_USERCOUPON,
		/* 14 */   GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_NOTE,
		/* 15 */   GroceryIQUserDataTableDefs.ListOffersTableDef.QUALIFIED_OFFERID,
		/* 16 */   GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
		/* 17 */   GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE,
		/* 18 */   GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID,
	};
	
	/**
	 * Pairs the store name column with text1, so each spinner row shows the store name.
	 */
	private static final String[] STORES_LOGICAL_NAMES = new String[] {
		GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_NAME
	};
	private static final int[] STORES_VIEW_NAMES = new int[] {
		android.R.id.text1
	};
	/**
	 * Store query columns. The store-items-only flag is read from this cursor in onItemSelected to
	 * choose between an exact store match and store-or-any-store filtering.
	 */
	private static final String[] STORES_PROJECTION = new String[] {
		/* 0 */ "_id",
		/* 1 */ GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_NAME,
		/* 2 */ GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_STOREITEMSONLY,
	};
	
	/**
	 * Only context menu entry, offered for rows whose view is a GroceryIQCartCategoryItemLayout.
	 */
	private static final int CONTEXT_DELETE_ID   = Menu.FIRST;
	
	/**
	 * Runs on the looper passed in, which onCreate gives as the main looper, so messages from the
	 * sync thread or the broadcast receiver touch views on the UI thread.
	 */
	private class RefreshHandler extends Handler {
		RefreshHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message m) {
			int nWhat = m.what;
			switch (nWhat) {
				case MSG_REFRESH_STATUS:
					// mSpinnerAdapter is null after finish(), so a refresh that arrives late does
					// nothing. Stores are requeried before items, and requerying mCursor triggers
					// the adapter rebuild.
					if (mSpinnerAdapter != null) {
						Cursor storesCursor = mSpinnerAdapter.getCursor();
						if (storesCursor != null) {
							storesCursor.requery();
						}
						if (mCursor != null)
							mCursor.requery();
					}
					break;
				case MSG_FINISH:
					finish();
					break;
				case MSG_MANUAL_SYNC_COMPLETE:
					// Undoes the swap made in onClick when the sync button was tapped.
					mSyncButton.setVisibility(View.VISIBLE);
					mSyncProgress.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Store spinner adapter that keeps the column index of the store-items-only flag in step with
	 * its cursor and draws the any-store row (id 0) in bold italic in the drop-down.
	 */
	private class StoreSpinnerAdapter extends GroceryIQSimpleCursorAdapter {
		final Typeface mNormal = Typeface.DEFAULT;
		final Typeface mItalic = Typeface.create((String)null, Typeface.BOLD_ITALIC);
		private int mStoreItemsOnlyColumnIndex;
		
		private StoreSpinnerAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			// Kept on the adapter because onItemSelected reads this column straight from the
			// adapter's cursor.
			mStoreItemsOnlyColumnIndex = c.getColumnIndex(GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_STOREITEMSONLY);
		}
		
		@Override
		public void changeCursor(Cursor c) {
			// Recomputed before the cursor is handed to the superclass, so the index matches the
			// new cursor by the time super.changeCursor returns.
			mStoreItemsOnlyColumnIndex = c.getColumnIndex(GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_STOREITEMSONLY);
			super.changeCursor(c);
		}
		
		@Override
	    public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View dropDownView = super.getDropDownView(position, convertView, parent);
			if (dropDownView != null) {
				TextView tv = (TextView)dropDownView.findViewById(android.R.id.text1);
				if (tv != null) {
					// Id 0 is the entry onItemSelected treats as no store filter, and only it gets
					// the bold italic face. Every other row is reset to the default so a recycled
					// drop-down view does not keep the italic face.
					tv.setTypeface((getItemId(position) == 0L) ? mItalic : mNormal);
				}
			}
			return dropDownView;
		}
	}
	
	/**
	 * Flattens the item cursor into mItemList, a list of ItemRecord rows that mixes category
	 * headers, product and offer rows, a checkout bar and possibly an end cap, then serves them as
	 * list views. The three CHECKOUT_BAR_ constants are results of placeCheckoutBar, which
	 * manageCheckoutBar maps to the frame's header, inline and footer bar modes.
	 */
	public class GroceryIQCartAdapter extends BaseAdapter {
		public static final int CHECKOUT_BAR_HEADER = -1;
		public static final int CHECKOUT_BAR_NORMAL = 0;
		public static final int CHECKOUT_BAR_FOOTER = 1;
		
		/**
		 * One displayed row. Type codes run from OFFER_VIEW (-4) up to PRODUCT_VIEW (0), and
		 * getItemViewType shifts them by -OFFER_VIEW into 0..4, so the codes must stay contiguous.
		 */
		protected class ItemRecord {
			public static final int INVALID_ID = -1;

			public static final int CATEGORY_HEADER = -1;
			public static final int CHECKOUT_BAR = 		 CATEGORY_HEADER - 1;
			public static final int END_CAP = 			 CHECKOUT_BAR - 1;
			public static final int OFFER_VIEW = 		 END_CAP - 1;
			
			public static final int PRODUCT_VIEW = 0;
			
			public int mItemType;
			/**
			 * For data rows, the cursor row index. For headers and the checkout bar, the number of
			 * data rows before them. For the end cap, -1.
			 */
			public int mCursorPosition;
			/**
			 * Provider row id for product and offer rows. Headers, the bar and the end cap keep
			 * INVALID_ID (-1), which stops ScrollToSelection from matching them.
			 */
			public long mItemRowId;
			public String mName;
			public String mDescription;
			public int mCategoryId;
			/**
			 * Offer ids of the category's featured program, filled in when the header is bound and
			 * passed to the coupons tab on click.
			 */
			public String mOfferIds;
			public GroceryIQFixedPointMath.Number mQuantity;
			public GroceryIQFixedPointMath.Number mPrice;
			public boolean mChecked = false;
			/**
			 * Set while binding a header when a featured program or a matching coupon exists.
			 * onListItemClick opens coupons only for couponable headers.
			 */
			public boolean mCouponable = false;
			public boolean mExistsNote = false;
			/**
			 * Nonzero when the row is priced by weight; mQuantity then holds the weight and mPrice
			 * the price per weight.
			 */
			public int mByWeight;
			
			/**
			 * Used for the checkout bar and the end cap.
			 */
			public ItemRecord(int itemType,int cursorPosition) {
				mItemType = itemType;
				mCursorPosition = cursorPosition;
				mItemRowId = INVALID_ID;
				mName = null;
				mDescription = null;
				mCategoryId = INVALID_ID;
				mQuantity = null;
				mPrice = null;
				
				//Make a default quantity of 1.
				mQuantity = new GroceryIQFixedPointMath.Number(1, 0);
			}

			/**
			 * Used for category headers; the category name goes in mName.
			 */
			public ItemRecord(int itemType, int cursorPosition, String category, int categoryId) {
				mItemType = itemType;
				mCursorPosition = cursorPosition;
				mItemRowId = INVALID_ID;
				mName = category;
				mDescription = null;
				mCategoryId = categoryId;
				mQuantity = null;
				mPrice = null;
				
				//Make a default quantity of 1.
				mQuantity = new GroceryIQFixedPointMath.Number(1, 0);
			}
			
			/**
			 * Used for offer rows, which carry no price.
			 */
			public ItemRecord(int itemType, int cursorPosition, long rowId, String name, String description, boolean checked, int categoryId) {
				mItemType = itemType;
				mCursorPosition = cursorPosition;
				mItemRowId = rowId;
				mName = name;
				mDescription = description;
				mChecked = checked;
				mCategoryId = categoryId;
				mQuantity = null;
				
				//Make a default quantity of 1.
				mQuantity = new GroceryIQFixedPointMath.Number(1, 0);
				//... but null price, since this is nothing.
				mPrice = null;
			}
			
			/**
			 * Used for product rows, with quantity or weight and the unit price already read from
			 * the cursor.
			 */
			public ItemRecord(int itemType, int cursorPosition, long rowId, 
					String name, String description, boolean checked, int categoryId, 
					GroceryIQFixedPointMath.Number quantity, GroceryIQFixedPointMath.Number price, int nUsingWeight) {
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
			}
		}

		/**
		 * Fires when the current cursor is requeried or changes. changeCursor(mCursor) then
		 * normally sees the same cursor, skips reattaching and only rebuilds the rows and totals.
		 */
		protected class GIQAdapterDSObserver extends DataSetObserver {
			@Override
			public void onChanged() {
				changeCursor(mCursor);
			}
		}

		protected GIQAdapterDSObserver mDataSetObserver;
		Cursor mCurrentCursor = null;
		Context mContext = null;
		protected LayoutInflater mLayoutInfator;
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
		protected int mIDColumn;
		protected int mOfferIdColumn;
		protected int mDisplayTitleColumn;
		protected int mDisplaySubtitleColumn;
		protected GroceryIQCheckoutBar mCheckoutBar;
		protected View mEndCapView;
		protected FrameLayout mPseudoDivider;
		/**
		 * Index in mItemList of the checkout bar row, or -1 when no bar row was inserted.
		 * Placement, binding and taps on the bar all go through this index.
		 */
		private int mCheckoutBarItemIndex = -1;
		/**
		 * Number of data rows (products and offers) in the current cursor. It is combined with the
		 * bar's cursor position to count rows on each side.
		 */
		private int mRowCount = 0;
		/**
		 * Price totals of the rows before the bar (unchecked) and after it (checked). The two
		 * flags record whether any product row on that side had an extended price of zero or less.
		 */
		private Number mOtherPriceTotal;
		private Number mCartPriceTotal;
		private boolean mCartItemsWithNoPrice = false;
		private boolean mOtherItemsWithNoPrice = false;

		protected ArrayList<ItemRecord> mItemList;

		/**
		 * Header text sizes in pixels from dimension resources; the second is used when a featured
		 * program logo is shown.
		 */
		protected final float mNormalCategoryHeaderFontSize;
		protected final float mCategoryHeaderFontSizeWithFeaturedVendor;
		
		public GroceryIQCartAdapter(Context context, Cursor currentCursor) {
			mContext = context;
			mDataSetObserver = new GIQAdapterDSObserver();
			mLayoutInfator = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The single checkout bar view reused for every bar row. It is inflated with the list
			// as parent for its layout params but is not attached.
			mCheckoutBar = (GroceryIQCheckoutBar)mLayoutInfator.inflate(R.layout.checkout_bar, GroceryIQCartList.this.getListView(), false);
			mEndCapView = mLayoutInfator.inflate(R.layout.dummy_view, null);
			// Runs before the font sizes are read. changeCursor uses mCheckoutBar and the
			// activity's mListViewFrame, so both must already exist, which is why onCreate sets
			// the frame before building the adapter.
			changeCursor(currentCursor);
			
			Resources res = context.getResources();
			
			mNormalCategoryHeaderFontSize = res.getDimension(R.dimen.cart_header_text_size);
			mCategoryHeaderFontSizeWithFeaturedVendor = res.getDimension(R.dimen.cart_header_text_size_with_featured_vendor);
		}
		
		//--------------------------- ADAPTER-SPECIFIC METHODS ----------------------------------
		public void changeCursor(Cursor newCursor) {
			//Reattach the cursor.
			if(newCursor != mCurrentCursor) {
				// The observer moves to the new cursor and column indices are re-read only when
				// the cursor object differs. For the same cursor, as on an observer callback, this
				// block is skipped and only the rebuild below runs.
				if(mCurrentCursor != null) mCurrentCursor.unregisterDataSetObserver(mDataSetObserver);
				mCurrentCursor = newCursor;
				if(mCurrentCursor != null) {
					mCurrentCursor.registerDataSetObserver(mDataSetObserver);
			        mIDColumn = mCurrentCursor.getColumnIndex("_id");
					mCategoryColumn = mCurrentCursor.getColumnIndex(GroceryIQUserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME);
					mCategoryIdColumn = mCurrentCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID);
					mBrandColumn = mCurrentCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_BRAND);
					mLineColumn = mCurrentCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_LINE);
					mNameColumn = mCurrentCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_NAME);
					mCheckedColumn = mCurrentCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED);
					mDescriptionColumn = mCurrentCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DESCRIPTION);
					mAttributeValueColumn = mCurrentCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_ATTRVALUES);
					mUsingWeightColumn = mCurrentCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_USINGWEIGHT);
					mQuantityColumn = mCurrentCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_QUANTITY);
					mWeightColumn = mCurrentCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_WEIGHT);
					mPricePerQtyColumn = mCurrentCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERQTY);
					mPricePerWeightColumn = mCurrentCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT);
					mUserCouponColumn = mCurrentCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_USERCOUPON);
					mOfferIdColumn = mCurrentCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListOffersTableDef.QUALIFIED_OFFERID);
					mDisplayTitleColumn = mCurrentCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE);
					mDisplaySubtitleColumn = mCurrentCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE);
				}
			}
			// The pricing preference is read once per rebuild. When it is off, each product's
			// price becomes zero, so both totals are zero too.
			GroceryIQPreferences sPrefs = GroceryIQApp.getPreferences();
			boolean isPricingEnabled = (Boolean) sPrefs.getPreference(GroceryIQPreferences.ePreferenceId.SHOW_PRICING);
			
			// The loop expects unchecked rows first and then checked ones, each grouped by
			// category. Example: unchecked A at 2.00 and B at 1.50 x 2 in one category, then
			// checked C at 4.00, gives header, A, B, bar, header, C. That makes
			// mCheckoutBarItemIndex 3, the other total 5.00 and the cart total 4.00.
			int realRowCount = 0;
			String lastCategoryName = "";
			boolean bLastChecked = false;
			boolean bCompletedUncheckedItems = false;
			Number realPriceTotal = new Number(0,0);
			mOtherPriceTotal = new Number(0,0);
			mCartPriceTotal = new Number(0,0);
			mCartItemsWithNoPrice = false;
			mOtherItemsWithNoPrice = false;
			if(mItemList == null) {
				mItemList = new ArrayList<ItemRecord>();
			}
			else {
				mItemList.clear();
			}
			if(mCurrentCursor != null) {
				// newCursor equals mCurrentCursor here because the block above has just assigned
				// it.
				int rowCount = newCursor.getCount();
				ItemRecord record;
				// Reset before scanning, so a list with no checked rows leaves it at -1.
				mCheckoutBarItemIndex = -1;
				if(rowCount != 0) {
					newCursor.moveToFirst();
					while(!newCursor.isAfterLast()) {
						String categoryName = newCursor.getString(mCategoryColumn);
						final int categoryId = newCursor.getInt(mCategoryIdColumn);
						final boolean bChecked = newCursor.getInt(mCheckedColumn) != 0;
						// bLastChecked starts false, so the first checked row, even at position 0,
						// triggers this branch. The running total so far becomes the other total,
						// the bar is inserted with realRowCount rows before it, and the total
						// restarts for the checked side.
						if(bChecked != bLastChecked) {
							mOtherPriceTotal.setValue(realPriceTotal.getStringValue());
							mCheckoutBarItemIndex = mItemList.size();
							mItemList.add(new ItemRecord(
									ItemRecord.CHECKOUT_BAR, 
									realRowCount
									));
							// Clearing the last category forces a header after the bar, even when
							// the first checked row shares the category of the last unchecked one.
							lastCategoryName = "";
							realPriceTotal.setValue(0);
							bCompletedUncheckedItems = true; 
						}
						// A change from the previous row's category adds a header that carries the
						// category id used for the featured-program and coupon lookups.
						if(!categoryName.equals(lastCategoryName)) {
							//New category. Insert the category name here.
							mItemList.add(new ItemRecord(ItemRecord.CATEGORY_HEADER, 
									realRowCount, 
									categoryName, 
									categoryId));
						}
						long itemId = newCursor.getLong(mIDColumn);
						// An empty offer id marks a product row. Any other value makes an offer
						// row, which gets no price and is left out of the totals.
						if(TextUtils.isEmpty(newCursor.getString(this.mOfferIdColumn))) {
							String itemName = mCurrentCursor.getString(mDisplayTitleColumn);
							String itemDescription = mCurrentCursor.getString(mDisplaySubtitleColumn);
							int nUsingWeight = mCurrentCursor.getInt(mUsingWeightColumn);
							Number nQuantity = new Number(1,0);
							Number nPrice = new Number(0,0);
							//Don't show a price if we are in no price mode, so stick 0 into the total.
							if(nUsingWeight == 0) {
								// For an item priced per unit, the stored price is read as an
								// integer with two decimal places and the quantity as a whole
								// number. So 199 with quantity 3 becomes 1.99 x 3 = 5.97 after the
								// multiply below.
								Number mPricePerQty = new Number();
								mPricePerQty.setValue(mCursor.getInt(mCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERQTY)), 2);
								nPrice = isPricingEnabled ? mPricePerQty : new Number(0,0);
								nQuantity.setValue(mCursor.getInt(mQuantityColumn), 0);
							}
							else {
								// For an item priced by weight, the price per weight is read the
								// same two-decimal way and the weight is set from its string
								// value.
								Number mPricePerWeight = new Number();
								mPricePerWeight.setValue(mCursor.getInt(mCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT)), 2);
								nPrice = isPricingEnabled ? mPricePerWeight : new Number(0,0);
								nQuantity.setValue(mCursor.getString(mWeightColumn));
							}
							record = new ItemRecord(
									ItemRecord.PRODUCT_VIEW, 
									realRowCount, 
									itemId, 
									itemName,
									itemDescription,
									bChecked,
									categoryId,
									nQuantity,
									nPrice,
									nUsingWeight				
									);
							// Only drives the note indicator on the row.
							record.mExistsNote = !TextUtils.isEmpty(mCurrentCursor.getString(mCurrentCursor.getColumnIndex(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_NOTE)));
							// Extended price used for the totals; the record keeps the unit price
							// and the quantity for display.
							nPrice = GroceryIQFixedPointMath.multiply(nPrice, nQuantity);
							// A price of zero or less flags that side as having unpriced items.
							// With pricing off, every product price is zero.
							if(nPrice.getBaseValue() <= 0) {
								if(bChecked) {
									mCartItemsWithNoPrice = true;
								}
								else {
									mOtherItemsWithNoPrice = true;
								}
							}
							realPriceTotal = GroceryIQFixedPointMath.add(nPrice, realPriceTotal);
						}
						else {
							// For offers, the title and subtitle columns are swapped relative to
							// products: the subtitle becomes the row name and the title becomes
							// its description.
							String subtitle = mCurrentCursor.getString(mDisplayTitleColumn);
							String itemName = mCurrentCursor.getString(mDisplaySubtitleColumn);
							record = new ItemRecord(
									ItemRecord.OFFER_VIEW, 
									realRowCount, 
									itemId, 
									itemName,
									subtitle,
									bChecked,
									categoryId				
									);
						}
						mItemList.add(record);
						// Advances the cursor, then remembers this row's category and checked
						// state for the next comparison.
						newCursor.moveToNext();
						lastCategoryName = categoryName;
						bLastChecked = bChecked;
						++realRowCount;
					}
				}
				// The index stays -1 only when no row is checked or the cursor is empty, which is
				// the case the comment below handles. Footer dividers are turned on only when a
				// bar row exists.
				if(mCheckoutBarItemIndex < 0) {
					//No records exist with a false checked state, so append a fake to make it visually seem that this is so
					//by putting the checkout bar as theeee footer. This is very fake, but it is a lot easier to implement.
					mListView.setFooterDividersEnabled(false);
					if(mItemList.size() > 0) {
						mItemList.add(new ItemRecord(
								ItemRecord.END_CAP, 
								-1
								));
					}
				}
				else {
					mListView.setFooterDividersEnabled(true);
				}
			}
			mRowCount = realRowCount;
			// Flags the inline bar and tells the frame that its bars need rebinding, because the
			// totals have just changed.
			mCheckoutBar.mNeedsBinding = true; //Notify that we need to rebind.
			GroceryIQCartList.this.mListViewFrame.invalidateCheckoutBarBinding(); //Sync with the activity now.
			// With a bar inserted, the running total now covers only the checked rows. Without
			// one, every row was unchecked, so the whole total is the other total.
			if(bCompletedUncheckedItems) {
				mCartPriceTotal.setValue(realPriceTotal.getStringValue());
			}
			else {
				mOtherPriceTotal.setValue(realPriceTotal.getStringValue());
			}
			//Tell the adapter that the data set changed.
			notifyDataSetChanged();
		}
		
		//----------------------------ADAPTER RELATED METHODS------------------------------
		public int getCount() {
			return mItemList != null ? mItemList.size() : 0;
		}

		/**
		 * getItem and getItemId return null and INVALID_ID for positions past the end rather than
		 * throwing.
		 */
		public Object getItem(int position) {
			return mItemList != null && mItemList.size() > position ? mItemList.get(position) : null;
		}

		public long getItemId(int position) {
			return mItemList != null && mItemList.size() > position ? mItemList.get(position).mItemRowId : ItemRecord.INVALID_ID;
		}
		
		/**
		 * Hook called once for each newly inflated header. It is empty here, so headers need no
		 * one-time setup.
		 */
		protected void onNewCategoryHeader(ItemRecord viewItemRecord, View newView)
		{
			
		}
		
		/**
		 * Looks up the category's featured program. A row with non-empty offer ids shows its logo,
		 * enlarges the header text and marks the header couponable. Otherwise it counts standard
		 * or standard-with-loyalty-card offers in the category and shows only the coupons button
		 * when there is at least one. Both queries run on every bind, and every view state is set
		 * each time because header views are recycled.
		 */
		protected void bindCategoryHeaderView(int position, ItemRecord viewItemRecord, View newView) {
			TextView tv = (TextView)newView.findViewById(R.id.category_name);
			
			tv.setText(viewItemRecord.mName);
			
			final String[] FEATURED_PROJECTION = new String[] {  
					/* 0 */   	GroceryIQUserDataTableDefs.FeaturedProgramsTableDef.QUALIFIED_ROWID,
					/* 1 */   	GroceryIQUserDataTableDefs.FeaturedProgramsTableDef.QUALIFIED_CATEGORYID,
					/* 2 */   	GroceryIQUserDataTableDefs.FeaturedProgramsTableDef.QUALIFIED_IMG,
					/* 3 */   	GroceryIQUserDataTableDefs.FeaturedProgramsTableDef.QUALIFIED_OFFERIDS,
			};
			final String FEATURED_SELECTION = GroceryIQUserDataTableDefs.FeaturedProgramsTableDef.QUALIFIED_CATEGORYID + " = ?";
			
			String[] selectionArgs = new String[] {
				Integer.toString(viewItemRecord.mCategoryId),	
			};

			Cursor featuredCursor = mContext.getContentResolver().query(GroceryIQUserDataOperations.OpFeaturedPrograms.CONTENT_URI, FEATURED_PROJECTION, FEATURED_SELECTION, selectionArgs, null);
						
			int nVisibility = View.GONE;
			int nImageVisibility = View.GONE;
			ImageView im = (ImageView)newView.findViewById(R.id.category_featured);
			ImageView ib = (ImageView)newView.findViewById(R.id.coupons_button);
			float nTextSize = mNormalCategoryHeaderFontSize;
			
			// Only the first featured program row for the category is used.
			if (featuredCursor.moveToFirst() == true) {
				
				viewItemRecord.mOfferIds = featuredCursor.getString(featuredCursor.getColumnIndex(GroceryIQUserDataTableDefs.FeaturedProgramsTableDef.QUALIFIED_OFFERIDS)); 
				if (!TextUtils.isEmpty(viewItemRecord.mOfferIds)) {
					
					nVisibility = View.VISIBLE;
					nImageVisibility = View.VISIBLE;

					int imgColumn = featuredCursor.getColumnIndex(GroceryIQUserDataTableDefs.FeaturedProgramsTableDef.QUALIFIED_IMG);
					String fileLoc = featuredCursor.getString(imgColumn);
					String programId = featuredCursor.getString(featuredCursor.getColumnIndex(GroceryIQUserDataTableDefs.FeaturedProgramsTableDef.QUALIFIED_ROWID));
					
					GroceryIQUtils.setImageURI (im, fileLoc);
					nTextSize = mCategoryHeaderFontSizeWithFeaturedVendor;
					
					viewItemRecord.mCouponable = true;

					UserActionTracking tracker = UserActionTracking.getInstance(mContext);
					// Logged on every bind, so scrolling a header back into view logs it again.
					tracker.trackEvent("FeaturedProgramLogoShown", programId, viewItemRecord.mName);
				}

			}
			if (nVisibility != View.VISIBLE) {
				final String whereClause = "(" + GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_TYPE + 
						" = " + GroceryIQOffer.GroceryIQOfferType.Standard.type() + " OR " + 
						GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_TYPE + 
						" = " + GroceryIQOffer.GroceryIQOfferType.StandardAndLoyaltyCard.type() + 
						") AND " + GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_CATEGORYID + " = ?";
				final String PROJECTION[] = new String[] {
						"count (*)"	
				};
				final String bindVars[] = new String[] {
						Long.toString(viewItemRecord.mCategoryId)
				};
				Cursor couponCategoryCursor = GroceryIQCartList.this.getContentResolver().query(GroceryIQUserDataOperations.OpOffersList.CONTENT_URI, PROJECTION, whereClause, bindVars, null);
				
				// A count(*) query yields one row, so moving to the first row and reading column 0
				// gives the number of matching offers.
				couponCategoryCursor.moveToFirst();
				int couponCount = couponCategoryCursor.getInt(0);
				if (couponCount > 0) {
					nVisibility = View.VISIBLE;
					viewItemRecord.mCouponable = true;
				}
				couponCategoryCursor.close();

			}
			im.setVisibility (nImageVisibility);
			ib.setVisibility (nVisibility);
			// The size is given in pixels because the dimensions were read with getDimension.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, nTextSize);

			
			featuredCursor.close();
			
		}

		
		/**
		 * Builds the text for one side of the checkout bar: a singular or plural format, and a
		 * zero-price format when the two-decimal total is not positive.
		 */
		private String getValueStringPrice(int numberOfItems, Number nPrice, boolean nItemsWithNoPrice) {
			String nRetVal;
			String nCurrency = mContext.getResources().getString(R.string.currency_symbol);
			
			// Divides the fractional part by 10 until it is below 100, then rebuilds a
			// two-decimal value. Example: integer 3 with fraction 4999 goes 4999 → 499 → 49,
			// giving base 349, shown as 3.49.
			int nFrac = nPrice.getFractionalValue(); 
			while(nFrac >= 100)
			{
				nFrac /= 10;
			}
			
			Number nTempPrice = new Number((nPrice.getIntegerValue()*100)+nFrac, 2);
			// Only a count of exactly 1 uses the singular strings. A count of 0, or 2 or more,
			// uses the plural strings, which take the count as their first argument.
			if(numberOfItems == 1) {
				//Singular Item format
				if(nTempPrice.getBaseValue() > 0) {
					String formatString = mContext.getResources().getString(R.string.itemsFormatSinglePrice);
					nRetVal = String.format(formatString, 
							nCurrency, 
							nTempPrice.getStringValue()
						);
				}
				else {
					String formatString = mContext.getResources().getString(R.string.itemsFormatSingleZeroPrice);
					nRetVal = String.format(formatString);
				}
			} else {
				//Plural item format
				if(nTempPrice.getBaseValue() > 0) {
					String formatString = mContext.getResources().getString(R.string.itemsFormatPrice);
					nRetVal = String.format(formatString, 
								numberOfItems,
								nCurrency, 
								nTempPrice.getStringValue(),
								""
							);
				}
				else {
					String formatString = mContext.getResources().getString(R.string.itemsFormatZeroPrice);
					nRetVal = String.format(formatString, numberOfItems);
				}
			}
			return nRetVal;
		}

		
		/**
		 * Fills both halves of the bar. Rows before the bar's cursor position are unchecked, and
		 * the rest of mRowCount are checked. Example: 5 data rows with the bar at position 3 gives
		 * 3 unchecked and 2 checked. The checked side gets an empty string when it has no rows.
		 */
		protected void passCheckoutValues(int nCursorPosition, GroceryIQCheckoutBar checkoutBar) {
			int value = nCursorPosition;
			String nUnselectedValueString = getValueStringPrice(value, mOtherPriceTotal, mOtherItemsWithNoPrice);
			int nUnselectedNumLines;
			// A side gets one line when its total is zero and its text is not empty, and two lines
			// otherwise, so the empty checked string gets two.
			if(mOtherPriceTotal.getBaseValue() == 0 && mOtherPriceTotal.getFractionalValue() == 0 && nUnselectedValueString.length() != 0) {
				nUnselectedNumLines = 1;
			} else {
				nUnselectedNumLines = 2;
			}

			value = mRowCount - nCursorPosition;
			int nSelectedNumLines;
			String nSelectedValueString;
			if(value == 0) {
				nSelectedValueString = "";
			} else {
				nSelectedValueString = getValueStringPrice(value, mCartPriceTotal, mCartItemsWithNoPrice);
			}
			if(mCartPriceTotal.getBaseValue() == 0 && mCartPriceTotal.getFractionalValue() == 0 && nSelectedValueString.length() != 0) {
				nSelectedNumLines = 1;
			} else {
				nSelectedNumLines = 2;
			}
			
			checkoutBar.setPriceData(nUnselectedValueString, nUnselectedNumLines, nSelectedValueString, nSelectedNumLines);

		}
		
		protected void bindCheckoutBar(ItemRecord viewItemRecord, GroceryIQCheckoutBar checkoutBar)
		{
			// A null record means no bar row exists. Passing mRowCount then counts every row as
			// unchecked and leaves the checked side empty.
			passCheckoutValues(viewItemRecord != null ? viewItemRecord.mCursorPosition : mRowCount, checkoutBar);
		}
		
		public void bindCheckoutBar(GroceryIQCheckoutBar checkoutBar) {
			// Does nothing unless changeCursor flagged the bar, so repeated getView calls for the
			// bar row do not rebuild the strings.
			if(checkoutBar.mNeedsBinding) {
				if(mCheckoutBarItemIndex >= 0) {
					ItemRecord viewItemRecord = (ItemRecord)getItem(mCheckoutBarItemIndex);
					bindCheckoutBar(viewItemRecord, checkoutBar);
				}
				else {
					bindCheckoutBar(null, checkoutBar);
				}
				checkoutBar.mNeedsBinding = false;
			}
		}
		
		protected void onNewProductView(ItemRecord viewItemRecord, GroceryIQItemCartTextLayout newView)
		{
			// The listener is attached only when the view is inflated; recycled product views keep
			// it.
			GroceryIQCartList activity = (GroceryIQCartList)mContext;
			View v = newView.findViewById(R.id.details_button);
			v.setOnClickListener(activity);
		}
		
		protected void bindProductView(ItemRecord viewItemRecord, GroceryIQItemCartTextLayout newView) {
			newView.setItemName(viewItemRecord.mName);
			GroceryIQPreferences sPrefs = GroceryIQApp.getPreferences();
			// With pricing off, an empty Number replaces the price while the quantity is still
			// shown.
			if(sPrefs != null && (Boolean)sPrefs.getPreference(GroceryIQPreferences.ePreferenceId.SHOW_PRICING)) {
				newView.setPriceValues(viewItemRecord.mQuantity, viewItemRecord.mPrice, viewItemRecord.mByWeight);
			}
			else {
				newView.setPriceValues(viewItemRecord.mQuantity, new Number(), viewItemRecord.mByWeight);
			}
			newView.setDescriptionText(viewItemRecord.mDescription);
			newView.setItemChecked(viewItemRecord.mChecked);
			newView.setNoteIndicator(viewItemRecord.mExistsNote);
			// Stored on the view so that the details button's click handler can reach the row id
			// through its parent.
			newView.mRowId = viewItemRecord.mItemRowId;
			if (mLastSelected > -1 && mLastSelected == viewItemRecord.mItemRowId) {
			}
		}
		
		protected void bindOfferView(ItemRecord viewItemRecord, GroceryIQCartCategoryItemLayout newView) {
			newView.setItemName(viewItemRecord.mName);
			newView.setDescriptionText(viewItemRecord.mDescription);
			newView.setItemChecked(viewItemRecord.mChecked);
			newView.mRowId = viewItemRecord.mItemRowId;
		}
		
		/**
		 * While the inline bar view is attached to a list row, its current placement is kept
		 * instead of being recomputed from the visible positions.
		 */
		public int placeCheckoutBarInTransition() {
			int ret;
			if(mCheckoutBarItemIndex < 0 || !mCheckoutBar.isInUse()) {
				//Try to place it according to the normal rules of placeCheckoutBar.
				ret = placeCheckoutBar();
			}
			else {
				//It is attached to a view in the list, so keep its current placement.
				ret = mCheckoutBar.getVisibilityInList();
			}
			return ret;
		}
		
		/**
		 * Works out the placement from the visible positions. Example: with the bar at index 10
		 * and rows 4..12 visible, the result is NORMAL. If the first visible row is 10 or more,
		 * the result is HEADER. If the last visible row is 10 or less, or there is no bar row, the
		 * result is FOOTER.
		 */
		public int placeCheckoutBar() {
			int ret;
			if(mCheckoutBarItemIndex < 0) {
				ret = CHECKOUT_BAR_FOOTER;
			} else {
				int startIndex = mListView.getFirstVisiblePosition();
				if(mCheckoutBarItemIndex <= startIndex) {
					ret = CHECKOUT_BAR_HEADER;
				}
				else {
					int endIndex = mListView.getLastVisiblePosition();
					if(mCheckoutBarItemIndex >= endIndex) {
						ret = CHECKOUT_BAR_FOOTER;
					}
					else {
						ret = CHECKOUT_BAR_NORMAL;
					}
				}
			}
			return ret;
		}
		
		/**
		 * Called from onMovedToScrapHeap. Once the shared bar leaves the list, it no longer counts
		 * as in use for placeCheckoutBarInTransition.
		 */
		public void checkForCheckoutBarRecycle(View recycledView) {
			if(recycledView == mCheckoutBar) {
				mCheckoutBar.setInUse(false);
			}
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			//The renderer has been told to give us a particular row.
			//We should do one of two things, either make a new line for it, or refill the finished lines
			//with new values.
			//We do this using a pre-existing view (convertView) if it is not null, because this view can be recycled (
			//as long as it was the same kind of view)
			//It was a descendent, so we can downcast this it.
			View returnValue = null;
			ItemRecord viewItemRecord = (ItemRecord)getItem(position);
			
			// Recycled views are cast by type without checks. This relies on getItemViewType,
			// which makes the list hand back a convertView of the same row type.
			switch(viewItemRecord.mItemType) {
				case ItemRecord.PRODUCT_VIEW: {
					//Get the view as a view itself. If this is a reused view, then it will correspond to the pseudo super class we made
					//to simplify the usage of informaton layouts.
					GroceryIQItemCartTextLayout productView;
					if(convertView != null) {
						//Put that view in the right form.
						productView = (GroceryIQItemCartTextLayout)convertView;
					}
					else {
						//We need to make a new one.
						productView = (GroceryIQItemCartTextLayout)mLayoutInfator.inflate(R.layout.carttextlist_item, null);
						onNewProductView(viewItemRecord, productView);
					}
					returnValue = productView;
					//Rebind the product information to old or new view.
					bindProductView(viewItemRecord, productView);
					break;
				}
				case ItemRecord.CHECKOUT_BAR: {
					// Every bar row returns the same view instance, which stays marked in use
					// until it is recycled.
					returnValue = mCheckoutBar;
					//Try binding the values (may not work well, but it at least puts in the basic layout here).
					mCheckoutBar.setInUse(true);
					bindCheckoutBar(mCheckoutBar);
					break;
				}
				case ItemRecord.END_CAP: {
					// The end cap is also a single shared view.
					returnValue = mEndCapView;
					break;
				}
				case ItemRecord.CATEGORY_HEADER: {
					if(convertView != null) {
						returnValue = convertView;
					}
					else {
						returnValue = mLayoutInfator.inflate(R.layout.category_header, null);
						onNewCategoryHeader(viewItemRecord, returnValue);
					}
					bindCategoryHeaderView(position, viewItemRecord, returnValue);
					break;
				}
				case ItemRecord.OFFER_VIEW: {
					GroceryIQCartCategoryItemLayout productView;
					if(convertView != null) {
						//Put that view in the right form.
						productView = (GroceryIQCartCategoryItemLayout)convertView;
					}
					else {
						//We need to make a new one.
						productView = (GroceryIQCartCategoryItemLayout)mLayoutInfator.inflate(R.layout.cartlist_offeritem, null);
					}
					returnValue = productView;
					//Rebind the product information to old or new view.
					bindOfferView(viewItemRecord, productView);
					break;
				}
			}
			return returnValue;
		}
		
		@Override
		public boolean isEnabled(int position) {
			boolean bRet;
			// Checkout bar and end cap rows cannot be selected or clicked. Headers can, so
			// couponable headers can open the coupons tab.
			switch(mItemList.get(position).mItemType) {
				case ItemRecord.PRODUCT_VIEW:
				case ItemRecord.CATEGORY_HEADER:
				case ItemRecord.OFFER_VIEW:
					bRet = true;
					break;
				default:
					bRet = false;
					break;
			}
			return bRet;
		}
		
		@Override 
		public int getItemViewType(int position) {
			// Maps OFFER_VIEW (-4) to 0, END_CAP to 1, CHECKOUT_BAR to 2, CATEGORY_HEADER to 3 and
			// PRODUCT_VIEW to 4.
			return mItemList.get(position).mItemType - ItemRecord.OFFER_VIEW;
		}
		
		@Override 
		public int getViewTypeCount() {
			// (0 - (-4)) + 1 = 5 view types.
			return (ItemRecord.PRODUCT_VIEW - ItemRecord.OFFER_VIEW) + 1;
		}
	}
	
	/**
	 * Registered in onResume and unregistered in onPause or finish. Each broadcast only posts a
	 * refresh to the handler.
	 */
	public class cartlistBroadcastReceiver extends BroadcastReceiver {
		GroceryIQCartList mCartlist;

		cartlistBroadcastReceiver(GroceryIQCartList cl) {
			mCartlist = cl;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			mCartlist.refresh();
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.list_content);
		mButtonCart = (ImageButton)findViewById(R.id.list_add_button);
		mEmailButton = (ImageButton)findViewById(R.id.list_email_button);
		mSyncContainer = (View)findViewById(R.id.list_sync_container);
		mSyncButton = (ImageButton)findViewById(R.id.list_sync_button);
		mSyncProgress = (ProgressBar)findViewById(R.id.list_sync_progress);
		
		mButtonCart.setOnClickListener(this);
		mEmailButton.setOnClickListener(this);
		mSyncButton.setOnClickListener(this);
		
		// The list and its parent frame are custom types. The frame shows its own copies of the
		// checkout bar and is given the adapter.
		mListView = (GroceryIQCartListView)getListView();
		mListViewFrame = (GroceryIQCartListFrame)mListView.getParent();
		mListViewFrame.setHelpId(0);

		// must be done before setListAdapter
        mAdapter = new GroceryIQCartAdapter(this, null);
        // The adapter starts with no cursor. The first item query comes from onItemSelected,
        // either through the spinner selection or through the single-store path in onResume.
        mListViewFrame.setAdapter(mAdapter);
        setListAdapter(mAdapter);
        
		// Use the scroll listener to reposition the cart last row if it exists
		mListView.setOnScrollListener(this);
		mListView.setRecyclerListener(this);
        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		// Hide the vertical scroll bar.
		mListView.setVerticalScrollBarEnabled(false);
		
		
        // Sorts the store list so the row named 'Any Store' comes first (sort key 1 against 100),
        // then the rest by upper-cased name. managedQuery ties this cursor to the activity
        // lifecycle.
        final Cursor storeCursor = managedQuery(GroceryIQUserDataOperations.OpVisibleStoresList.CONTENT_URI, STORES_PROJECTION, null, null, "CASE " + GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_NAME + " WHEN 'Any Store' THEN 1 ELSE 100 END, UPPER(" + GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_NAME + ")");

        mIsInitialStoreSpinnerFire = true;
		mSpinnerAdapter = new StoreSpinnerAdapter(this, 
				R.layout.spinner_item, 
				storeCursor, 
				STORES_LOGICAL_NAMES,
				STORES_VIEW_NAMES
				);
		mSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		
		mStoreSpinner = (Spinner)findViewById(R.id.storeSpinner);
		mStoreSpinner.setAdapter(mSpinnerAdapter);
		mStoreSpinner.setOnItemSelectedListener(this);
		// Selecting position 0 leads to the first onItemSelected call, which the flag set above
		// keeps out of tracking.
		mStoreSpinner.setSelection(0);
		mStoreSpinner.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					UserActionTracking.getInstance(getApplicationContext()).trackEvent("StorePickerTapped");
				}
				return false; //Pass on to the other handlers as well.
			}
		});
		
		mStoreTitle = (TextView)findViewById(R.id.storeTitle);
		
		ListView listView = getListView();
		registerForContextMenu(listView);


		// The handler runs on the main looper, so work posted from other threads runs on the UI
		// thread.
		mRefreshHandler = new RefreshHandler(this.getMainLooper());
		mBroadcastReceiver = new cartlistBroadcastReceiver(this);
		
        GroceryIQListSyncService.setContext (getApplicationContext());
        
        //Register listeners for clicks on the components.
        mListViewFrame.getCheckoutBar(true).setOnClickListener(this);
        mListViewFrame.getCheckoutBar(false).setOnClickListener(this);
        // Three bar instances take clicks: the two owned by the frame and the adapter's inline
        // one. onClick tells them apart by identity.
        mAdapter.mCheckoutBar.setOnClickListener(this);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		

        // The store list is requeried on each resume, so the store count checked below is current.
        Cursor storesCursor = mSpinnerAdapter.getCursor();
        if (storesCursor != null) {
        	storesCursor.requery();
        }
        // With one store or fewer, the spinner is replaced by a plain title and the any-store
        // filter (id 0) is applied directly. The view passed is null; the flag set before the call makes
        // onItemSelected skip the branch that reads it.
        if(storesCursor.getCount() > 1) {
        	mStoreTitle.setVisibility(View.GONE);
        	mStoreSpinner.setVisibility(View.VISIBLE);
        } else {
        	int pos = storesCursor.getPosition();
        	storesCursor.moveToFirst();
        	mStoreTitle.setText(storesCursor.getString(storesCursor.getColumnIndex(GroceryIQUserDataTableDefs.StoresTableDef.QUALIFIED_NAME)));
        	mStoreTitle.setVisibility(View.VISIBLE);
        	mStoreSpinner.setVisibility(View.GONE);
        	storesCursor.moveToPosition(pos);
        	mIsInitialStoreSpinnerFire = true;
    		onItemSelected(null, null, 0, 0L);
        }
        
        if (mCursor != null)
        	mCursor.requery();
        
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_REFRESH_CART_LIST);
		filter.addAction("com.obletix.GroceryIQ.Tablet.GroceryIQListSyncService.SyncChangesReceived");
		// onPause nulls the receiver after unregistering it, so a new one is created for each
		// resume.
		if(mBroadcastReceiver == null)
			mBroadcastReceiver = new cartlistBroadcastReceiver(this);
	        registerReceiver(mBroadcastReceiver, filter);
	        


			// The application's pending row id is cleared only if a matching row was found and
			// selected; otherwise it stays set for a later resume.
			mLastSelected = ((GroceryIQApp)getApplication()).getCurrentRowId(0);
			if (mLastSelected >= 0 &&
					true == ScrollToSelection (mLastSelected))
			{
				((GroceryIQApp)getApplication()).setCurrentRowId(0, -1);
			}
			
			// Sync controls are shown only when a user id is stored.
			if (GroceryIQApp.getKeyStore().getUserId() == null) {
				mSyncContainer.setVisibility(View.GONE);
			}
			else {
				mSyncContainer.setVisibility(View.VISIBLE);
			}
			
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Pairs with the registration in onResume. Nulling the receiver keeps finish() from
		// unregistering it a second time.
		if(mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
		
		GroceryIQUtils.memoryDump("End of cart onPause");
	}

	@Override
	public void onStart() {
		super.onStart();
		mListViewFrame.initializeHelp();
	}

	@Override
	public void finish() {
		// Detaches listeners, unregisters the receiver if it is still registered, and drops
		// references. With mRefreshHandler null, the sync thread sends nothing. With
		// mSpinnerAdapter null, refresh messages already queued do nothing.
		if(mListView != null) {
			mListView.setOnScrollListener(null);
			mListView.setOnCreateContextMenuListener(null);
			mListView.setRecyclerListener(null);
			mListView.clearActivity();
			mListView = null;
		}
		if(mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
		mListViewFrame = null;
		mButtonCart = null;
		mEmailButton = null;
		mAdapter = null;
		mCursor = null;
		mRefreshHandler = null;
		mSpinnerAdapter = null;
		mStoreSpinner = null;
		mStoreTitle = null;
		super.finish();
	}
	
	//-----------------------------------INTENT AND DIALOG RELATED METHODS------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret;
		switch(id) {
		case DIALOG_EXIT:
			// The exit progress dialog cannot be cancelled; onShutdownRequirementsComplete
			// dismisses it.
			ret = exitDialog = new ProgressDialog(this);
			exitDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
					WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			exitDialog.setCancelable(false);
			exitDialog.setMessage("Exiting Grocery iQ");
			exitDialog.setIndeterminate(true);
			break;
		case DIALOG_CHECKOUT_CONFIRMATION:
			// Yes runs doCheckout; No only logs the cancellation.
			ret = new AlertDialog.Builder(this)
				.setMessage(R.string.message_checkout_confirm)
		           .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   doCheckout();
		               }
		           })
		           .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   UserActionTracking.getInstance(getApplicationContext()).trackEvent("ListCheckedOut", "canceled");
		               }
		           })
		    .create();
			break;
		default:
			ret = super.onCreateDialog(id);
			break;
		}
		return ret;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Only rows whose view is a GroceryIQCartCategoryItemLayout get the delete entry, titled
		// with that row's name.
		if(info.targetView instanceof GroceryIQCartCategoryItemLayout) {
			GroceryIQCartCategoryItemLayout item = (GroceryIQCartCategoryItemLayout)info.targetView;
			menu.setHeaderTitle(item.getItemName());
			menu.add(0, CONTEXT_DELETE_ID, 0, R.string.delete_text);
		}
	}
	
  //Moves an item out of the current list into the history.
  private void moveToHistory(final  GroceryIQCartAdapter.ItemRecord record, boolean doNotShowInHistory) {
		// Tries three steps in order, each only if the previous one updated nothing. First it
		// updates the current-list row by id to unchecked and cleared, and deleted if asked. Next
		// it marks history rows with the same title, subtitle and category as deleted and applies
		// the same values through the dedup URI. Last it deletes the row by id.
		Uri rowURI = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI, record.mItemRowId);
		final ContentValues values = new ContentValues();
		values.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED, 0);
		values.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CLEARED, 1);
		if(doNotShowInHistory) {
			values.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DELETED, 1);
		}
		int count = getContentResolver().update(rowURI, values, null, null);
		if(count <= 0) {
			//This is when the current list does not have the item.
			//Mark the "same" item in the history as deleted.
			final String nWhereClause = GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE + " = ? AND " + 
					GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE + " = ? AND " + 
					GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID + " = ?";
			// For products, the record's name and description are the display title and subtitle;
			// offer records hold them the other way round.
			final String[] args = {record.mName, record.mDescription, String.valueOf(record.mCategoryId)};
			
			final ContentValues deleteValues = new ContentValues();
			deleteValues.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_DELETED, 1);
			
			//Delete the old in history.
			getContentResolver().update(GroceryIQUserDataOperations.OpHistoryListItemSearch.CONTENT_URI, deleteValues, nWhereClause, args);

			//Then update the row through the dedup URI.
			final Uri updatedURI = ContentUris.withAppendedId (GroceryIQUserDataOperations.OpHistoryListItemSearch.CONTENT_URI_DEDUP, record.mItemRowId);
			count = getContentResolver().update(updatedURI, values, null, null);
		}
		if(count <= 0) {
			//If still nothing was updated, delete the row.
			getContentResolver().delete(rowURI, null, null);
		}
  }
  
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret;
		final int itemId = item.getItemId();
		switch(itemId) {
			case CONTEXT_DELETE_ID: {
					final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
					//Move the clicked item to the history; anything but a product is not shown there.
					final boolean bNotProduct = mAdapter.getItemViewType(info.position) != GroceryIQCartAdapter.ItemRecord.PRODUCT_VIEW - GroceryIQCartAdapter.ItemRecord.OFFER_VIEW;
					// Deleting a product is presented as a move to history by the toast below. Any
					// other row is marked deleted as well.
					moveToHistory((GroceryIQCartAdapter.ItemRecord)mAdapter.getItem(info.position), bNotProduct);
					UserActionTracking.getInstance(getApplicationContext()).trackEvent("ListItemDeletedWithLongPress");
					if(!bNotProduct) {
						Toast.makeText(this, R.string.message_history, Toast.LENGTH_SHORT).show();
					}
					// The requery rebuilds the adapter through its observer.
					mCursor.requery();
					ret = true;
					break;
				}
			default:
				ret = super.onContextItemSelected(item);
				break;
		}
		return ret;
	}
	
	//Move all checked items to the history and requery.
	private void doCheckout() {
		// Item cache updates are turned off around the loop of per-row writes and turned back on
		// afterwards with the application.
		GroceryIQUserDataProvider.disableItemCacheUpdate();
		// Only product and offer records can be checked. Products move to history, and offers are
		// also marked deleted. The loop walks the rows built at the last rebuild, and the requery
		// at the end rebuilds them.
		for(final GroceryIQCartAdapter.ItemRecord record : mAdapter.mItemList) {
			if (record.mChecked) {
				moveToHistory(record, record.mItemType != GroceryIQCartAdapter.ItemRecord.PRODUCT_VIEW);
			}
		}
		GroceryIQUserDataProvider.enableItemCacheUpdate((GroceryIQApp)getApplication());
		UserActionTracking.getInstance(getApplicationContext()).trackEvent("ListCheckedOut");
		Toast.makeText(this, R.string.message_checkout, Toast.LENGTH_SHORT).show();
		mCursor.requery(); // Manually force the requery..
	}
	
	/**
	 * Called when a view has been clicked.
	 * 
	 * @param v
	 *            The view that was clicked.
	 */
	public void onClick(View v) {
		final int id = v.getId();
		//Grab the external interface for tracking this action.
		UserActionTracking tracker = UserActionTracking.getInstance(this);
		switch (id) {
		case R.id.list_add_button: {
				final Intent displayProductListIntent = new Intent(this, GroceryIQItemSearchTabs.class).setData(GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
				startActivity(displayProductListIntent);
				break;
			}
		case R.id.details_button: {
				// The details button's parent is the product row view, which carries the row id
				// set in bindProductView.
				final GroceryIQItemCartTextLayout parent = (GroceryIQItemCartTextLayout)v.getParent();
				final Intent cartItemIntent = new Intent(this, GroceryIQCartItem.class);
				cartItemIntent.putExtra("_id",parent.mRowId);
				cartItemIntent.setData(GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
				startActivity(cartItemIntent);
				break;
			}

		// Checkout asks for confirmation first; the dialog's Yes button calls doCheckout.
		case R.id.checkoutButton: {
				showDialog(DIALOG_CHECKOUT_CONFIRMATION);
				break;
			}
			
		case R.id.list_email_button: {
				final Intent displayEmailListIntent = new Intent(this, GroceryIQSendEmailActivity.class);
				startActivity(displayEmailListIntent);
				break;
			}
		
		case R.id.list_sync_button: {
				// Sync runs on a background thread. The button stays hidden behind a progress bar
				// until the thread posts MSG_MANUAL_SYNC_COMPLETE.
				ManualSyncThread msThread = new ManualSyncThread();
				msThread.start();
				mSyncButton.setVisibility(View.GONE);
				mSyncProgress.setVisibility(View.VISIBLE);
				String userID = new String(GroceryIQApp.getKeyStore().getUserId());
				tracker.trackEvent("ListSharingManualSyncSelected", userID);
				break;
			}
		default: {
				// Tapping a frame bar scrolls to the bar row. For the bar returned by
				// getCheckoutBar(true), the selection is moved back by the visible window size:
				// bar index 30 with rows 5..12 visible selects 23. The other bars select the bar
				// row itself.
				if(v == mListViewFrame.getCheckoutBar(true)) {
					int windowSz = mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition();
					tracker.trackEvent("CartBarTapped");
					mListView.setSelection(mAdapter.mCheckoutBarItemIndex - windowSz);
				}
				else if(v == mListViewFrame.getCheckoutBar(false) || v == mAdapter.mCheckoutBar) {
					tracker.trackEvent("CartBarTapped");
					mListView.setSelection(mAdapter.mCheckoutBarItemIndex);
				}
				break;
			}
		}
	}

	/**
	 * Runs the provider sync off the UI thread, then reports through the handler as read at
	 * completion. No message is sent if the activity has already finished.
	 */
	class ManualSyncThread extends Thread {
		public ManualSyncThread() {
			super("Manual Sync");
		}
		
		public void run() {
			GroceryIQListSyncService.syncItemsNewThanDate();
			Message msg = new Message();
			msg.what = MSG_MANUAL_SYNC_COMPLETE;
			Handler handler = mRefreshHandler;
			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Only user-driven changes are tracked. The any-store id logs a fixed label; any other id
		// logs the chosen row's text, which needs a non-null view.
		if(!mIsInitialStoreSpinnerFire) {
			UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
			if (id == 0L)
				tracking.trackEvent("StoreSelectionChanged", "any store");
			else
				tracking.trackEvent("StoreSelectionChanged", ((TextView)view).getText().toString());
		}
		else {
			mIsInitialStoreSpinnerFire = false;
		}
		// Store the current id.
		((GroceryIQApp) getApplication()).setCurrentStoreId(id);
		//Now do a search for only those items that specify "any store" or that specify the current one.
		String whereClause = null;
		String whereArgs[] = null;
		// Id 0 leaves the selection null, so every item is listed. A store-only store matches just
		// its own id; any other store also matches items with store id 0. Example: id 7 that is
		// not store-only gives the args 7 and 0.
		if(id != 0L) {
			// Reads the flag from the stores cursor at the selected position.
			Cursor storesCursor = mSpinnerAdapter.getCursor();
			// Moves the spinner's shared cursor, so the flag is read from the row at the selected
			// position.
			storesCursor.moveToPosition(pos);
			boolean isStoreItemsOnly = storesCursor.getInt(mSpinnerAdapter.mStoreItemsOnlyColumnIndex) != 0;
			if(isStoreItemsOnly) {
				whereClause = GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID + " = ?";
			}
			else {
				whereClause = GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID + " = ? OR " + GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID + " = ?"; 
			}
			if(isStoreItemsOnly) {
				whereArgs = new String[] {Long.toString(id)};
			}
			else {
				whereArgs = new String[] {Long.toString(id), "0"};
			}
		}
		if(mCursor != null) {
			// The old cursor is released from activity management before it is closed, so the
			// activity does not requery or close it again later.
			stopManagingCursor(mCursor);
			mCursor.close();
		}
		// The new cursor goes to the adapter, which reattaches its observer and rebuilds the rows.
		mCursor = managedQuery(GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI, PROJECTION, whereClause, whereArgs, null);
	    mAdapter.changeCursor(mCursor);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Handle toggling the check box from within a ListActivity row or a list item view button.
	 */
	public void doCheckAction(long rowID, boolean nIsSelected) {
		// Writes the checked flag for the row by id. The requery that follows moves the row to the
		// other side of the bar.
		final Uri cartItemUri = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI, rowID);
		final ContentValues values = new ContentValues();
		values.put(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED,nIsSelected ? 1 : 0);
		getContentResolver().update(cartItemUri, values, null, null);
		final UserActionTracking tracker = UserActionTracking.getInstance(getApplicationContext());
		tracker.trackEvent(nIsSelected ? "ListItemCheckedOff" : "ListItemUnchecked");
		//EVERYTHING has to be requeried now if the checked state changes because it affects the location of each checkbox.
		//Do a full requery instead of specifying something different.
		mCursor.requery();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		//handle toggling the check box from within a GroceryIQCartCategoryItemLayout view.
		final GroceryIQCartCategoryItemLayout parent = (GroceryIQCartCategoryItemLayout)buttonView.getParent();
		// The guard stops the view's state change and animation from running again for a value
		// that is already set; the animation is given the activity.
		if(parent.mChecked != isChecked) {
			parent.mChecked = isChecked;
			parent.startCheckAnimation(!isChecked, this);
			flashIconForFeedback(isChecked);
		}
	}
	
	private static void doFlashBar(GroceryIQCheckoutBar bar, boolean isChecked) {
		if(bar != null) {
			// Checking flashes a bar's cart view and unchecking flashes its list view; null bars
			// are skipped.
			if(isChecked) {
				bar.flashCartView();
			}
			else {
				bar.flashListView();
			}
		}
	}
	
	protected void flashIconForFeedback(boolean isChecked)
	{
		// All three bar instances flash, so the feedback appears wherever the bar is shown.
		doFlashBar(mListViewFrame.getCheckoutBar(true), isChecked);
		doFlashBar(mListViewFrame.getCheckoutBar(false), isChecked);
		doFlashBar(mAdapter.mCheckoutBar, isChecked);
	}
	
	/**
	 * Clears the animations on the inline bar and on the frame's bars.
	 */
	protected void clearCheckoutBarAnimations() {
		mAdapter.mCheckoutBar.clearBarAnimations();
		mListViewFrame.clearCheckoutBarAnimations();
	}
	
	public void manageCheckoutBar() {
		// Applies the placement worked out from the visible positions to the frame. It is called
		// on every scroll callback.
		final int nFixViewMode = mAdapter.placeCheckoutBar();
		switch(nFixViewMode) {
			case GroceryIQCartAdapter.CHECKOUT_BAR_HEADER: {
				mListViewFrame.setCheckoutBarAsHeader();
				break;
			}
			case GroceryIQCartAdapter.CHECKOUT_BAR_NORMAL: {
				mListViewFrame.setCheckoutBarNormal();
				break;
			}
			case GroceryIQCartAdapter.CHECKOUT_BAR_FOOTER: {
				mListViewFrame.setCheckoutBarAsFooter();
			}
		}

	}
	
	public void manageCheckoutBarInTransition() {
		// Same as manageCheckoutBar, but keeps the placement of a bar that is still attached to
		// the list.
		final int nFixViewMode = mAdapter.placeCheckoutBarInTransition();
		switch(nFixViewMode) {
			case GroceryIQCartAdapter.CHECKOUT_BAR_HEADER: {
				mListViewFrame.setCheckoutBarAsHeader();
				break;
			}
			case GroceryIQCartAdapter.CHECKOUT_BAR_NORMAL: {
				mListViewFrame.setCheckoutBarNormal();
				break;
			}
			case GroceryIQCartAdapter.CHECKOUT_BAR_FOOTER: {
				mListViewFrame.setCheckoutBarAsFooter();
			}
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		manageCheckoutBar();
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	
	@Override
	public void onMovedToScrapHeap(View recycledView) {
		// Lets the adapter notice when its shared bar view is recycled.
		mAdapter.checkForCheckoutBarRecycle(recycledView);
	}
	
	/**
	 * Called from the broadcast receiver. Posting to the handler moves the requery onto the main
	 * looper.
	 */
	public void refresh() {
		if(mRefreshHandler != null) {
			mRefreshHandler.sendEmptyMessage(MSG_REFRESH_STATUS);
		}
	}
	
	@Override
	public void onShutdownRequirementsComplete() {
		// Dismisses the exit dialog, then finishes through the handler so that finish() runs on
		// the main looper.
		if (exitDialog != null && exitDialog.isShowing()) {
			exitDialog.dismiss();
			exitDialog = null;
		}
		// finish the activity through the handler
		if(mRefreshHandler != null) {
			mRefreshHandler.sendEmptyMessage(MSG_FINISH);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		// check alphanumeric keys
		if (!event.isSystem() && (
                (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) || 	// alpha
                (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9))) { 	// numeric
			
			// Letter and digit keys open item search, with the typed character passed as
			// FIRST_CHARACTER.
			Intent displayProductListIntent = new Intent(this, GroceryIQItemSearchTabs.class).setData(GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI).putExtra("FIRST_CHARACTER", event.getUnicodeChar());
			startActivity(displayProductListIntent);
			ret = true;
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back shows the exit dialog and starts shutdown in this activity and in its parent,
			// which must be a GroceryIQTab. onShutdownRequirementsComplete then finishes the
			// activity.
			showDialog(DIALOG_EXIT);
			GroceryIQShutdown.prepareExitApp(this);
			((GroceryIQTab)getParent()).prepareExitApp();
		
			UserActionTracking.getInstance(getApplicationContext()).trackEvent("AppEnded");
			ret = true;
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only couponable headers react. If a featured program exists, its id is logged; then the
		// coupons tab opens, sorted to this category, with the featured offer ids. Those ids may
		// be empty or null when the header became couponable from the offer count.
		GroceryIQCartAdapter.ItemRecord viewItemRecord = (GroceryIQCartAdapter.ItemRecord)mAdapter.getItem(position);
		if (viewItemRecord.mItemType == GroceryIQCartAdapter.ItemRecord.CATEGORY_HEADER &&
				viewItemRecord.mCouponable) {
			
			final String[] FEATURED_PROJECTION = new String[] {  
					/* 0 */   	GroceryIQUserDataTableDefs.FeaturedProgramsTableDef.QUALIFIED_ROWID,
			};
			final String FEATURED_SELECTION = GroceryIQUserDataTableDefs.FeaturedProgramsTableDef.QUALIFIED_CATEGORYID + " = ?";
			
			String[] selectionArgs = new String[] {
				Integer.toString(viewItemRecord.mCategoryId),	
			};

			Cursor featuredCursor = getContentResolver().query(GroceryIQUserDataOperations.OpFeaturedPrograms.CONTENT_URI, FEATURED_PROJECTION, FEATURED_SELECTION, selectionArgs, null);

			if (featuredCursor.moveToFirst() == true) {
				
				String programId = featuredCursor.getString(0);
				UserActionTracking tracker = UserActionTracking.getInstance(getApplicationContext());
				tracker.trackEvent("FeaturedProgramLogoSelected", programId, viewItemRecord.mName);
				
			}
			
			featuredCursor.close();

			final Intent navigateCouponsIntent = new Intent(getParent(), GroceryIQTab.class)
            	.putExtra("start_tab", GroceryIQTab.TabIdentifier.tab_coupons.name())
            	.putExtra("SORT_CATEGORY_INTENT_EXTRA", viewItemRecord.mCategoryId)
            	.putExtra("SPONSORED_OFFERS_INTENT_EXTRA", viewItemRecord.mOfferIds);
			startActivity (navigateCouponsIntent);
		}
}
	
	/**
	 * Linear search for the first row with the given item id. Non-data rows have id -1, so only
	 * real rows can match. Returns whether a row was selected.
	 */
	public boolean ScrollToSelection (long nNewSelectionID)
	{
		boolean bSelected = false;
		for (int i=0; i<mAdapter.getCount(); i++)
		{
			long nID = mAdapter.getItemId(i);
			if (nID == nNewSelectionID)
			{
				setSelection (i);
				bSelected = true;
				break;
			}
		}
		return bSelected;
	}
}
