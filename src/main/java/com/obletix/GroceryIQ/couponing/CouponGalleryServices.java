/*
 * Host operations a gallery handler relies on: context, list adapter, dialogs, managed cursor
 * queries and the selection total.
 */
package com.obletix.GroceryIQ.couponing;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;

public interface CouponGalleryServices {
  public Application getApplication();

  public Context getContext();

  public void setListAdapter(ListAdapter adapter);

  public ListAdapter getListAdapter();

  public void showDialog(int dialog);

  /**
   * CouponGalleryHandler passes null whereArgs, since its where clause embeds every value.
   */
  public Cursor managedQuery(Uri uri, String[] projection, String whereClause, String[] whereArgs, String orderBy);

  public void startManagingCursor(Cursor cursor);

  /**
   * The handler calls this before closing any cursor it replaces or releases.
   */
  public void stopManagingCursor(Cursor cursor);

  View.OnClickListener getOnClickListener();

  public void updateSelectionTotal();

  String getSearchTerm();
}
