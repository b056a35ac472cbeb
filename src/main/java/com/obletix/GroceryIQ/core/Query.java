package com.obletix.GroceryIQ.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obletix.GroceryIQ.GroceryIQUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Abstract base type for providing a search string based query interface. This base assumes you can
 * formulate a {@code String} query and execute it against a {@code ContentResolver}
 *
 */
public abstract class Query {

  /**
   * Context so we can access functions related to our running process
   */
  protected Context mContext;

  /**
   * User search string
   */
  protected String mSearchString;

  /**
   * Initializes the query operation with user search string.
   *
   * @param searchString the keywords to search for
   */
  public Query(String searchString, Context context) {
    mContext = context;
    mSearchString = searchString;
  }

  public ArrayList runQueryForDataObject() {
    // Records are copied out before the cursor is closed, so createDataObjectFromCursorRow must
    // not keep the cursor.
    Cursor cursor = runQueryForCursor();
    ArrayList results = getRecordsForQueryResult(cursor);
    cursor.close();
    return results;
  }

  /**
   * Runs the query against the {@code ContentResolver} and returns the resulting {@code Cursor}.
   */
  public Cursor runQueryForCursor() {
    // The query runs on the calling thread with the five parts supplied by the subclass.
    ContentResolver cr = mContext.getContentResolver();
    Cursor cursor = cr.query(getUri(),
        getProjection(),
        getSelection(),
        getSelectionArgs(),
        getSortOrder());
    return cursor;
  }

  /**
   * Builds the {@code MATCH} {@code String} argument the FTS query engine expects from the user
   * entered search criteria.
   *
   * @return {@code String} match expression
   */
  public String getSearchSpec() {
    // first clean up the string
    String cleanString = GroceryIQUtils.cleanEscapeSqlString(mSearchString);

    // now, we want to tokenize the string
    StringTokenizer tok = new StringTokenizer(cleanString);

    // join the tokens with single spaces, each one as a prefix match
    String tempSearchString = "";
    // Each whitespace-separated token becomes a prefix term. For example, a cleaned string "whole
    // milk" gives "whole* milk*", and a blank or whitespace-only string gives "".
    while (tok.hasMoreTokens()) {
      String token = tok.nextToken();
      if (token.length() > 0) {
        if (tempSearchString.length() > 0) {
          tempSearchString += " ";
        }
        tempSearchString += token + "*";
      }
    }

    return tempSearchString;
  }

  /**
   * Generates {@code ArrayList} record collection from the {@code Cursor} result.
   */
  public ArrayList getRecordsForQueryResult(Cursor cursor) {
    // moveToFirst returns false on an empty cursor, giving an empty list.
    boolean more = cursor.moveToFirst();
    ArrayList records = new ArrayList();

    while (more) {
      Object o = createDataObjectFromCursorRow(cursor);
      // Rows the converter maps to null are dropped, so the list can be shorter than the cursor
      // count.
      if (o != null) {
        records.add(o);
      }
      more = cursor.moveToNext();
    }

    return records;
  }

  public Context getContext() {
    return mContext;
  }

  public String getSearchString() {
    return mSearchString;
  }

  /**
   * Override to implement URI locator for our query.
   */
  public abstract Uri getUri();

  /**
   * Override to implement query return columns.
   */
  public abstract String[] getProjection();

  /**
   * Override to implement query selection.
   */
  public abstract String getSelection();

  /**
   * Override to implement search arguments to apply to user selection
   */
  public abstract String[] getSelectionArgs();

  /**
   * Override to implement sort order {@code String} arguments
   *
   * @return {@code String} pattern of sort order arguments
   */
  public abstract String getSortOrder();

  /**
   * Override to implement datatype specific {@code Cursor} row conversion.
   */
  public abstract Object createDataObjectFromCursorRow(Cursor cursor);
}
