package com.obletix.GroceryIQ.couponing;

import static com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef.QUALIFIED_ACTIVEDATE;
import static com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef.QUALIFIED_BRAND;
import static com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef.QUALIFIED_BURST;
import static com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef.QUALIFIED_CATEGORYDESC;
import static com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef.QUALIFIED_CATEGORYID;
import static com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef.QUALIFIED_CPN_STATE;
import static com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef.QUALIFIED_EXPIRATIONDATE;
import static com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef.QUALIFIED_IMAGEURL;
import static com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef.QUALIFIED_L1TEXT;
import static com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef.QUALIFIED_L2TEXT;
import static com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef.QUALIFIED_L3TEXT;
import static com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef.QUALIFIED_OFFERID;
import static com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef.QUALIFIED_SC_STATE;
import static com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef.QUALIFIED_SLOT;
import static com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef.QUALIFIED_SUMMARY;
import static com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef.QUALIFIED_TYPE;
import static com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef.QUALIFIED_VALUE;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;

import com.obletix.GroceryIQ.core.SearchOfferQuery;
import com.obletix.mobile.couponing.OffersProviderOperations.OpOffersList;
import com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.couponing.Offer;

/**
 * The handler for the Coupon Gallery, sructured with a common superclass
 * so that we can easily host galleries of different types, such as Clipped
 * Coupons, Printable Coupons, etc.
 *
 */
public abstract class CouponGalleryHandler implements CouponGalleryAdapter.ImageLoadListener, CouponGalleryHandlerServices {
  //=============================================================================
  // Constants
  //=============================================================================
  protected final static String[] AGGREGATE_PROJECTION = new String[] {
    "count(value)",
    "sum(value)"
  };
  static public final int DIALOG_NETWORK = 100;

  /**
   * The base clause is wrapped in parentheses because AND binds tighter than OR, so an OR inside
   * it would otherwise escape the offer id filter. Example: "(a OR b) AND offers.offerid in (12,
   * 34)".
   */
  private final static String SEARCH_WHERE_CLAUSE = "(%s) AND %s in (%s)";

  private final static String[] PROJECTION = {
    "_id",
    QUALIFIED_IMAGEURL,
    QUALIFIED_VALUE,
    QUALIFIED_BRAND,
    QUALIFIED_BURST,
    QUALIFIED_CATEGORYDESC,
    QUALIFIED_L1TEXT,
    QUALIFIED_L2TEXT,
    QUALIFIED_L3TEXT,
    QUALIFIED_TYPE,
    QUALIFIED_CPN_STATE,
    QUALIFIED_SC_STATE,
    QUALIFIED_CATEGORYID,
    QUALIFIED_SLOT,
    QUALIFIED_SUMMARY,
    QUALIFIED_OFFERID,
    QUALIFIED_EXPIRATIONDATE,
    QUALIFIED_ACTIVEDATE,
    };

  /**
   * The parentheses around the two type tests are required. Without them the state tests would
   * apply only to the second type.
   */
  protected final static String CLIPPED_COUPONS_WHERE_CLAUSE =
    "("+QUALIFIED_TYPE+" = "+Offer.OfferType.Standard.type() + " OR " +
    QUALIFIED_TYPE+" = "+Offer.OfferType.StandardAndLoyaltyCard.type() + ") AND " +
    QUALIFIED_CPN_STATE+" = "+Offer.OfferState.Clipped.state()+" AND "+QUALIFIED_SC_STATE+" != "+Offer.OfferState.OnCard.state();

  //=============================================================================

  //=============================================================================
  // Fields
  //=============================================================================
  protected Context mContext;
  protected CouponGalleryServices mCouponGalleryServices;

  /** Current adapter */
  protected CouponGalleryAdapter mCouponsAdapter;
  /** Current raw cursor */
  protected Cursor mCouponsCursor;
  /** Current selected items cursor */
  protected Cursor mSelectedItemsCursor;
  /** Current not selected itesm cursor */
  protected Cursor mRegularItemsCursor;
  /** Our data observer - used when refresing the cursor */
  private CouponDataSetObserver mDataSetObserver;

  /** Whether we are in search mode or not */
  private boolean mIsSearchMode;
  /** The string of offerIds formatted for use in an SQL variable list of values (1, 2, 3) */
  protected String mSearchOfferIds;
  //=============================================================================

  //=============================================================================
  // Constructor
  //=============================================================================
  public CouponGalleryHandler(CouponGalleryServices couponGalleryServices) {
    // Stash the gallery services being passed in
    mCouponGalleryServices = couponGalleryServices;

    // Configure the adapter and cursors
    mContext = mCouponGalleryServices.getContext();
    // These abstract factories run inside the superclass constructor, before any subclass field
    // initializers. Overrides must not rely on subclass fields.
    mCouponsAdapter = createAdapterInstance();
    if( mCouponsAdapter != null )
      mCouponsAdapter.addImageLoadObservers();
    mRegularItemsCursor = createRegularItemsCursor();
    mSelectedItemsCursor = createSelectedItemsCursor();
  }
  //=============================================================================

  //=============================================================================
  // Methods
  //=============================================================================

  public CouponGalleryAdapter getCouponsAdapter() {
    return mCouponsAdapter;
  }

  public Cursor getCouponsCursor() {
    return mCouponsCursor;
  }

  @Override
  public CouponGalleryAdapter.ImageLoadListener getImageLoadListener() {
    return this;
  }

  /**
   * Returns the list row position that contains the first coupon entry for the
   * specified category, or -1 if no such coupon category is present.
   *
   * @param categoryDescription category description to look up
   * @return -1 if the category is not present, or the row position in the list
   */
  public int getListPositionForCategory(String categoryDescription) {
    // Returns -1 when no adapter exists, as well as when the category is missing.
    return mCouponsAdapter == null ? -1 : mCouponsAdapter.getAdapterPositionForHeader(categoryDescription);
  }

  /**
   * Returns the list row posiiton of the offer with the given id or -1 if this offer id
   * cannot be found
   *
   */
  public int getListPositionForOffer(String offerId) {
    int pos = -1;
    if (mCouponsCursor != null) {
      int offerSlot = mCouponsCursor.getColumnIndex(OffersTableDef.QUALIFIED_OFFERID);
      if (offerSlot != -1) {
        int cursorPosition = -1;
        // The scan moves the shared cursor that the adapter also reads. The finally block restores
        // the original row even if the scan throws.
        int origPosition = mCouponsCursor.getPosition();
        try {
          // Seek the cursor to the top so we can sequentially scan for the offer we want
          // while tracking position at the same time.
          mCouponsCursor.moveToPosition(-1);
          while (mCouponsCursor.moveToNext()) {
            String slot = mCouponsCursor.getString(offerSlot);
            if (TextUtils.equals(slot, offerId)) {
              cursorPosition = mCouponsCursor.getPosition();
              break;
            }
          }
        } finally {
          // Restore the cursor position to what it was before we seeked through all of the rows.
          mCouponsCursor.moveToPosition(origPosition);
        }
        if (cursorPosition != -1 && mCouponsAdapter != null) {
          // Cursor rows and list rows differ, because the list also contains section headers. The
          // adapter translates between the two.
          pos = mCouponsAdapter.getListPositionFromCursorPosition(cursorPosition);
        }
      }
    }
    return pos;
  }

  @Override
  public View.OnClickListener getOnClickListener() {
    return mCouponGalleryServices.getOnClickListener();
  }

  /** Returns the projection for use with the cursor used by this gallery handler.
   * @return projection used for the list query
   */
  protected String[] getProjection() {
    return PROJECTION;
  }

  /**
   * Returns the regular items cursor, or creates it and returns if required.
   *
   * @return the regular items cursor
   */
  protected Cursor getRegularItemsCursor() {
    // Created lazily so that a cursor cleared by a search is rebuilt on next use.
    if( mRegularItemsCursor == null )
      mRegularItemsCursor = createRegularItemsCursor();
    return mRegularItemsCursor;
  }

  /** Returns the appropriate where clause for searching with the current search term */
  protected String getSearchWhereClause() {
    return makeSearchWhereClause(getNormalWhereClause(), mSearchOfferIds);
  }

  /**
   * Returns the selected items cursor, or creates it and returns if required.
   *
   * @return the selected items cursor
   */
  protected Cursor getSelectedItemsCursor() {
    if( mSelectedItemsCursor == null )
      mSelectedItemsCursor = createSelectedItemsCursor();
    return mSelectedItemsCursor;
  }

  /** Returns the tag for logging etc. */
  protected String getTag() {
    return this.getClass().getName();
  }

  /** Returns the appropriate where clause based on if we are searching or not */
  protected String getWhereClause() {
    return mIsSearchMode ? getSearchWhereClause() : getNormalWhereClause();
  }

  /** Returns whether or not we are in search mode */
  public boolean isSearchMode() {
    return mIsSearchMode;
  }

  /** Utility method to turn a base where clause into a search where clause using a list of offerIds */
  protected String makeSearchWhereClause(String clause, String searchOfferIds) {
    // Also usable by subclasses to build search variants of other base clauses.
    return String.format(SEARCH_WHERE_CLAUSE, clause, OffersTableDef.QUALIFIED_OFFERID, searchOfferIds);
  }

  @Override
  public void onImageLoaded() {
    // requery() returning false means the data was not reloaded, so nothing is refreshed.
    // mCouponsCursor must be non-null when this callback arrives.
    if( mCouponsCursor.requery() ) {
      //Refresh offer counts
      refreshGallery();
      mCouponGalleryServices.updateSelectionTotal();
      // Refresh the section heading slots
      if( mCouponsAdapter != null )
        mCouponsAdapter.updateSectionHeaders(mCouponsCursor, mCouponsAdapter.getColumnIndex(5),
            mCouponsAdapter.getColumnIndex(4));
    }
  }

  /**
   * If an observer already exists, mCouponsCursor must be non-null here. The observer is
   * unregistered from the old cursor before that cursor is closed, and the same observer is reused
   * for the new cursor.
   */
  protected void refreshCursor(Uri baseUri) {
    // Ensure that we have a data set observer
    if( mDataSetObserver != null )
      mCouponsCursor.unregisterDataSetObserver(mDataSetObserver);
    else
      mDataSetObserver = new CouponDataSetObserver();

    if (mCouponsCursor != null) {
      mCouponGalleryServices.stopManagingCursor(mCouponsCursor);
      mCouponsCursor.close();
    }

    // With no adapter, no new query is made and mCouponsCursor keeps referring to the cursor
    // closed above.
    if (mCouponsAdapter != null) {
      // Build a query to retrieve the data for our coupons list
      mCouponsCursor = mCouponGalleryServices.managedQuery(baseUri,
        getProjection(), getWhereClause(), null,
      // Sort by category initially
        QUALIFIED_CATEGORYDESC + ", " + QUALIFIED_SLOT);

      // Start us at the beginning
      mCouponsCursor.moveToFirst();
      // Register our data set observer
      mCouponsCursor.registerDataSetObserver(mDataSetObserver);
      // Update the section headers for the adapter
      mCouponsAdapter.updateSectionHeaders(mCouponsCursor,
        // Table columns
          mCouponsAdapter.mColumnIndexCategoryDesc, mCouponsAdapter.mColumnIndexValue);
    }
  }

  protected void refreshGallery() {
    if (mCouponsAdapter != null) {
      refreshCursor(OpOffersList.CONTENT_URI);
      // The adapter is switched to the new cursor after it has been queried and registered. It is
      // then set on the list again.
      mCouponsAdapter.changeCursor(mCouponsCursor);
      setGalleryListAdapter(mCouponsAdapter);
    }
  }

  protected void releaseAdapters() {
    if (mCouponsAdapter != null) {
      mCouponsAdapter.removeImageLoadObservers();
      mCouponsAdapter = null;
    }
    // mCouponsCursor must be non-null whenever the observer exists. This releases only the
    // observer; the cursor itself is not closed here.
    if( mDataSetObserver != null ) {
      mCouponsCursor.unregisterDataSetObserver(mDataSetObserver);
      mDataSetObserver = null;
    }
  }

  public void releaseCursors() {
    releaseRegularItemsCursor();
    releaseSelectedItemsCursor();
  }

  /**
   * Releases the regular items cursor and sets the reference to null
   */
  private void releaseRegularItemsCursor() {
    // stopManagingCursor is called before close so the host no longer tracks a cursor closed here.
    if( mRegularItemsCursor != null ) {
      // Ensure we are not managing the current cursor anymore
      mCouponGalleryServices.stopManagingCursor(mRegularItemsCursor);
      // Release the cursor
      mRegularItemsCursor.close();
    }
    mRegularItemsCursor = null;
  }

  /**
   * Releases the selected items cursor and sets the reference to null
   */
  private void releaseSelectedItemsCursor() {
    if( mSelectedItemsCursor != null ) {
      // Ensure we are not managing the current cursor anymore
      mCouponGalleryServices.stopManagingCursor(mSelectedItemsCursor);
      // Release the cursor
      mSelectedItemsCursor.close();
    }
    mSelectedItemsCursor = null;
  }

  /**
   * Processes the list of results returned from searching and formats them into a string
   * of the form id1, id2, id3, id4 for use in our sql where statement
   */
  private String buildOfferIdList(Cursor cursor) {
    // The cursor must be positioned before its first row. If rows exist but moveToNext appends
    // nothing, setLength(-2) throws. Column 0 is the offer id from OFFERS_CURSOR_PROJECTION.
    // Example: rows 12 and 34 give "12, 34". No rows give "".
    StringBuilder offers = new StringBuilder();

    //If we got an empty set pass along an empty set
    if (cursor.getCount() > 0) {
      while (cursor.moveToNext()) {
        offers.append(String.format("%s, ", cursor.getString(0)));
      }
      //Remove the trailing ", "
      offers.setLength(offers.length() - 2);
    }

    return offers.toString();
  }

  /**
   * Runs a search with the requested search term and refreshes the gallery with the results
   * @param searchTerm the term to search for; empty leaves search mode
   */
  protected void searchForCoupons(String searchTerm) {
    // A null or empty term leaves search mode and clears the id list.
    mIsSearchMode = !TextUtils.isEmpty(searchTerm);
    if (mIsSearchMode) {
      SearchOfferCursorQuery query = new SearchOfferCursorQuery(searchTerm, mContext);
      query.setCouponSearchType(getCouponSearchType());
      Cursor cursor = query.runQueryForCursor();
      try {
        //Now restore formated set of offerIds
        mSearchOfferIds = buildOfferIdList(cursor);
      } finally {
        cursor.close();
      }
    } else {
      mSearchOfferIds = "";
    }

    //Refresh the currently displayed items
    refreshGallery();
    //Reset cursors
    releaseCursors();
    //Update the total cost of the current selections
    mCouponGalleryServices.updateSelectionTotal();
    //Track this search event
    UserActionTracking uat = UserActionTracking.getInstance(mContext);
    // Reads the count from the cursor that refreshGallery just produced.
    uat.trackEvent("CouponSearchResultCount", searchTerm, String.valueOf(mCouponsCursor.getCount()));

  }

  protected void setGalleryListAdapter(BaseAdapter adapter) {
    mCouponGalleryServices.setListAdapter(adapter);
  }
  //=============================================================================

  //=============================================================================
  // Abstract methods
  //=============================================================================
  protected abstract CouponGalleryAdapter createAdapterInstance();

  protected abstract Cursor createRegularItemsCursor();

  protected abstract Cursor createSelectedItemsCursor();

  protected abstract String getNormalWhereClause();

  /**
   * Returns the CouponSearchType for use in configuring our search behaviour differently
   * for different apps and gallerys.
   * @return the CouponSearchType for this gallery
   */
  protected abstract int getCouponSearchType();
  //=============================================================================

  //=============================================================================
  // CouponDataSetObserver class
  //=============================================================================
  protected class CouponDataSetObserver extends DataSetObserver {
    public CouponDataSetObserver() {
    }

    @Override
    public void onChanged() {
      super.onChanged();
    }
  }
  //=============================================================================

  protected void dormant() {
  }

  //=============================================================================
  private class SearchOfferCursorQuery extends SearchOfferQuery {
    /**
     * Uses a single column so that buildOfferIdList can read the offer id at index 0.
     */
    protected final String[] OFFERS_CURSOR_PROJECTION = {
        OffersTableDef.QUALIFIED_OFFERID
        };

    public SearchOfferCursorQuery(String searchTerm, Context context) {
      super(searchTerm, context);
    }

    @Override
    public Cursor runQueryForCursor() {
      ContentResolver conRes = mContext.getContentResolver();
      return conRes.query(this.getUri(), OFFERS_CURSOR_PROJECTION, this.getSelection(), this.getSelectionArgs(), this.getSortOrder());
    }
  }
}
