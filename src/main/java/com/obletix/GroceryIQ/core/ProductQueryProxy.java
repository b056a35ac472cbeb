package com.obletix.GroceryIQ.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obletix.mobile.productsearch.ProductItem;
import com.obletix.mobile.productsearch.ProductQuery;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Custom implementation of {@code Query} that encapsulates {@code ProductQuery}.
 *
 */
public class ProductQueryProxy extends Query {
  private long mSearchStartTime;

  private long mSearchEndTime;

  private ProductQuery mProductQuery;

  private int mResultCount;

  private OnItemQueryCompleteListener mListener;

  public ProductQueryProxy(String searchString, Context context) {
    super(searchString, context);
    // The search string is kept both here and in the wrapped ProductQuery, but every query part
    // below comes from the wrapped one.
    mProductQuery = new ProductQuery(searchString, context);
  }

  /**
   * Sets the listener interface for reporting on query completion state.
   */
  public void setOnItemQueryCompleteListener(OnItemQueryCompleteListener listener) {
    mListener = listener;
  }

  /**
   * Set the number of results to limit the query to (passthrough to {@code ProductQuery.setLimit()}.
   *
   * @param numResults the number of records to return
   */
  public void setLimit(int numResults) {
    mProductQuery.setLimit(numResults);
  }

  /**
   * URI locator for our query.
   */
  @Override
  public Uri getUri() {
    return mProductQuery.getUri();
  }

  /**
   * Columns returned for each row.
   */
  @Override
  public String[] getProjection() {
    return mProductQuery.getProjection();
  }

  /**
   * Query selection.
   */
  @Override
  public String getSelection() {
    return mProductQuery.getSelection();
  }

  /**
   * Search arguments to apply to selection.
   */
  @Override
  public String[] getSelectionArgs() {
    return mProductQuery.getSelectionArgs();
  }

  /**
   * Sort order of the wrapped {@code ProductQuery}.
   */
  @Override
  public String getSortOrder() {
    return mProductQuery.getSortOrder();
  }

  /**
   * Converts a cursor row to a {@code ItemRecord}.
   */
  @Override
  public ItemRecord createDataObjectFromCursorRow(Cursor cursor) {
    ProductItem productItem = new ProductItem(cursor, mContext);
    return new ItemRecord(productItem);
  }

  /**
   * Execute the query and get the {@code Cursor}.
   */
  @Override
  public Cursor runQueryForCursor() {
    // Only the resolver query is timed, in wall-clock milliseconds. The row count is read after
    // the end time is taken.
    mSearchStartTime = System.currentTimeMillis();
    Cursor cursor = super.runQueryForCursor();
    mSearchEndTime = System.currentTimeMillis();
    // Start, end and count are set only on this cursor path. runQueryForDataObject leaves them at
    // their previous values, which are zero before any cursor query.
    mResultCount = cursor.getCount();
    return cursor;
  }

  @Override
  public ArrayList<ItemRecord> runQueryForDataObject() {
    // This bypasses runQueryForCursor, so no cursor is opened here and no timing or count is
    // recorded.
    ArrayList<ProductItem> records = mProductQuery.runQueryForRecords();
    ArrayList<ItemRecord> itemRecords = new ArrayList<ItemRecord>();
    for (int i = 0; i < records.size(); i++) {
      ItemRecord record = new ItemRecord(records.get(i));
      itemRecords.add(record);
    }

    if (mListener != null) {
      // The listener is notified only on this path, on the calling thread, before the records are
      // returned.
      mListener.onQueryComplete(this);
    }

    return itemRecords;
  }

  @Override
  public ArrayList<ItemRecord> getRecordsForQueryResult(Cursor cursor) {
    ArrayList<ItemRecord> records = super.getRecordsForQueryResult(cursor);
    // Results from the cursor path are reordered in memory by this comparator, whatever order
    // getSortOrder() asked the provider for.
    Collections.sort(records, ItemRecord.sItemRecordComparator);
    return records;
  }

  /**
   * Get the time when our search query was executed.
   */
  public long getSearchStartTime() {
    return mSearchStartTime;
  }

  /**
   * Get the time when our search query was completed.
   */
  public long getSearchEndTime() {
    return mSearchEndTime;
  }

  /**
   * Get the result record count from the query that was executed.
   */
  public int getQueryResultCount() {
    return mResultCount;
  }

  public interface OnItemQueryCompleteListener {

    void onQueryComplete(ProductQueryProxy operation);
  }
}
