package com.obletix.GroceryIQ.core;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obletix.mobile.couponing.OffersProviderOperations;
import com.obletix.mobile.couponing.OffersProviderTableDefs;
import com.obletix.mobile.couponing.Offer;

/**
 * Custom implementation of {@code Query} that encapsulates {@code SearchOffers}
 *
 * @see com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef
 * @see OffersProviderOperations.OpSearchOffers
 */
public class SearchOfferQuery extends Query {
  /*
   * Defines what type of coupons the offers search will return.
   */
  public static int COUPONS_PRINT_AT_HOME = 0;
  public static int COUPONS_SAVE_TO_CARD = 1;

  private long mCategoryId = -1;

  /**
   * The limit for the query, -1 is no limit
   */
  private int mLimit = -1;
  private boolean mIncludeClipped = true;
  private int mSearchCouponsType = COUPONS_PRINT_AT_HOME;

  /**
   * Initializes the query operation with user search string.
   *
   * @param searchString the keywords to search for
   */
  public SearchOfferQuery(String searchString, Context context) {
    super(searchString, context);
  }

  /**
   * Returns the base uri for the Offers or Categorized Offers.
   */
  @Override
  public Uri getUri() {
    Uri searchUri = OffersProviderOperations.OpSearchOffers.CONTENT_URI;

    // Any id of 0 or more switches to the category URI with the id appended. The default of -1
    // keeps the plain search URI.
    if (mCategoryId > -1) {
      searchUri = ContentUris.withAppendedId(OffersProviderOperations.OpSearchOffers.CATEGORY_CONTENT_URI, mCategoryId);
    }

    // For example, category 12 with limit 20 gives CATEGORY_CONTENT_URI/12?limit=20. A limit of -1
    // adds no parameter, while 0 is sent as limit=0.
    if (mLimit > -1) {
      Uri.Builder uriBuilder =
          searchUri.buildUpon().appendQueryParameter("limit",
              Integer.toString(mLimit));

      searchUri = uriBuilder.build();
    }

    return searchUri;
  }

  /**
   * Returns a set of fields which represent expected result from the provider.
   */
  @Override
  public String[] getProjection() {
    return OfferItemRecord.PROJECTION;
  }

  /**
   * Returns our selection criteria which uses our search terms and is also limited to specific
   * offer types i.e. {@code OfferType}.
   */
  @Override
  public String getSelection() {
    // match search criteria
    String selection = "searchoffers MATCH ? ";

    // always use AND to extend
    // search criteria to present ONLY
    // these schemes
    if (mSearchCouponsType == COUPONS_PRINT_AT_HOME) {
      // Both branches include StandardAndLoyaltyCard, so those offers match either search type.
      selection += ("AND " + OffersProviderTableDefs.OffersTableDef.QUALIFIED_TYPE +
          " IN (" + Offer.OfferType.Standard.type() + "," +
          Offer.OfferType.StandardAndLoyaltyCard.type() + ") ");
    } else {
      // Every value other than COUPONS_PRINT_AT_HOME lands in this branch.
      selection += ("AND " + OffersProviderTableDefs.OffersTableDef.QUALIFIED_TYPE +
          " IN (" + Offer.OfferType.LoyaltyCard.type() + "," +
          Offer.OfferType.StandardAndLoyaltyCard.type() + ") ");
    }

    // only skip if clipped is being excluded
    if (!mIncludeClipped) {
      // Excluding clipped offers keeps only rows whose state is Normal.
      selection += ("AND " + OffersProviderTableDefs.OffersTableDef.QUALIFIED_CPN_STATE +
          " = " + com.obletix.mobile.couponing.Offer.OfferState.Normal.state());
    }

    // The single ? placeholder pairs with the one-element array from getSelectionArgs(). Each
    // fragment ends with a space so the next AND stays separated.
    return selection;
  }

  /**
   * Returns our query search term which is a member argument to the selection
   */
  @Override
  public String[] getSelectionArgs() {
    return new String[]{getSearchSpec()};
  }

  /**
   * Returns null, no sort order is applied.
   */
  @Override
  public String getSortOrder() {
    // With a null sort order, the provider's default order applies.
    return null;
  }

  /**
   * Converts a cursor row to a {@code OfferItemRecord}.
   */
  @Override
  public ItemRecord createDataObjectFromCursorRow(Cursor cursor) {
    return new OfferItemRecord(cursor, mContext);
  }

  /**
   * Allows us to filter against a category ID
   *
   * @param categoryId the ID to use
   */
  public void setCategoryId(long categoryId) {
    mCategoryId = categoryId;
  }

  /**
   * Set the number of results to limit the query to.
   *
   * @param numResults the number of records to return
   */
  public void setLimit(int numResults) {
    mLimit = numResults;
  }

  public void setCouponSearchType(int couponType) {
    mSearchCouponsType = couponType;
  }

  public void setIncludeClippedOffers(boolean includeClipped) {
    mIncludeClipped = includeClipped;
  }
}
