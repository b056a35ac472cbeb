package com.obletix.GroceryIQ.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * A {@code Query} made of other queries. Running it runs each added query in the order it was
 * added and keeps each one's result list, which {@code getResultsForQuery} hands back by that
 * order. It has no single URI or cursor of its own.
 */
public class CompositeQuery extends Query {

  private ArrayList<Query> mQueries = new ArrayList<Query>();

  private ArrayList<ArrayList> mResults = new ArrayList<ArrayList>();

  public CompositeQuery(String searchString, Context context) {
    super(searchString, context);
  }

  /**
   * Appends a query; its results are found later under the index of this call.
   */
  public void addQuery(Query query) {
    mQueries.add(query);
  }

  /**
   * Runs every added query in order and returns all their records in one list, in the same order.
   */
  @Override
  public ArrayList runQueryForDataObject() {
    ArrayList all = new ArrayList();
    mResults.clear();
    for (Query query : mQueries) {
      ArrayList results = query.runQueryForDataObject();
      mResults.add(results);
      all.addAll(results);
    }
    return all;
  }

  /**
   * Result list of the query added at {@code index}, from the last run.
   */
  public ArrayList getResultsForQuery(int index) {
    return mResults.get(index);
  }

  @Override
  public Uri getUri() {
    return null;
  }

  @Override
  public String[] getProjection() {
    return null;
  }

  @Override
  public String getSelection() {
    return null;
  }

  @Override
  public String[] getSelectionArgs() {
    return null;
  }

  @Override
  public String getSortOrder() {
    return null;
  }

  @Override
  public Object createDataObjectFromCursorRow(Cursor cursor) {
    return null;
  }
}
