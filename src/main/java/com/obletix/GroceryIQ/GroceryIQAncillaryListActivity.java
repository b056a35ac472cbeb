/*
 * Shows rows from a content-provider cursor grouped under category headings, and lets the user
 * check rows, open a row's details, soft-delete a row by long press and copy the current row into
 * another list. Subclasses supply the adapter, cursor URI, cursor and data observer through
 * abstract factory methods that onCreate calls once each. The adapter caches the cursor's column
 * indexes and a per-row record map whenever the cursor is swapped, and bindView reads from them.
 * Every write goes through the content resolver and is followed by a requery of mCursor. That
 * requery fires the observer, which reports whether any row is still checked. The activity-level
 * helpers share mCursor and the adapter's cached column indexes, so they depend on where the
 * shared cursor is positioned.
 */
package com.obletix.GroceryIQ;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.obletix.GroceryIQ.itemdetails.GroceryIQCartItem;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.AisleNamesTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.ListItemsTableDef;

import java.util.HashMap;

public abstract class GroceryIQAncillaryListActivity extends ListActivity
{
  /**
   * Created by createAdapterInstance in onCreate; its cached column indexes are also read by
   * addCurrentItemToList.
   */
  protected GIQAncillaryAdapter mAdapter;
  /**
   * Shared by the adapter's handlers, the observer and the helper methods; it is requeried after
   * each write so the list and the observer see the change.
   */
  protected Cursor mCursor;
  /**
   * Base URI for the list: row updates append the row id to it, and clearCheckedItems updates it
   * as a whole.
   */
  protected Uri mCursorUri;
  /**
   * Menu item id added in onCreateContextMenu and matched in onContextItemSelected.
   */
  static final int CONTEXT_DELETE_ID = 100;
  /**
   * Set to the wall-clock time in milliseconds on each onResume.
   */
  protected long mStartTime;

  /**
   * Right margins in pixels, loaded from dimension resources in onCreate; setTextExtents picks one
   * of the two.
   */
  protected int mMarginWithoutIndicator = 0;
  protected int mMarginWithIndicator = 0;

  /**
   * Row id read from the application in onResume; a negative value means there is no pending
   * scroll target.
   */
  protected long mLastSelected = -1;

  /**
   * Parent of the ListView, cast in onCreate and initialized in onStart, so onStart relies on
   * onCreate having run first.
   */
  protected GroceryIQHelpFrame mHelpFrame = null;

  /**
   * Holds the eighteen columns that changeCursor looks up with getColumnIndexOrThrow, so a cursor
   * built from it passes every lookup there.
   */
  protected static final String[] ANCILLARY_PROJECTION = new String[]
  {
    "_id",
    GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED,
    ListItemsTableDef.QUALIFIED_BRAND,
    ListItemsTableDef.QUALIFIED_LINE,
    ListItemsTableDef.QUALIFIED_DESCRIPTION,
    ListItemsTableDef.QUALIFIED_CATEGORYID,
    ListItemsTableDef.QUALIFIED_NAME,
    ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
    ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE,
    ListItemsTableDef.QUALIFIED_NOTE,
    ListItemsTableDef.QUALIFIED_QUANTITY,
    ListItemsTableDef.QUALIFIED_PRICEPERQTY,
    ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT,
    ListItemsTableDef.QUALIFIED_WEIGHT,
    ListItemsTableDef.QUALIFIED_USINGWEIGHT,
    ListItemsTableDef.QUALIFIED_ATTRCHOICES,
    ListItemsTableDef.QUALIFIED_ATTRVALUES,
    AisleNamesTableDef.QUALIFIED_NAME
  };

  /**
   * Values a row record can hold in mSelectionState.
   */
  protected enum eSelectionState
  {
    SHOPPING_LIST_EXISTING,
    SHOPPING_LIST_PENDING_ADD,
    FAVORITES_LIST_EXISTING,
    HISTORY_EXISTING
  }

  /**
   * Binds rows and also serves as the listener for every row's checkbox and details button; each
   * handler finds its row through the mRowId that bindView stores on the row's text layout.
   */
  protected class GIQAncillaryAdapter extends ResourceCursorAdapter implements
    CompoundButton.OnCheckedChangeListener, View.OnClickListener
  {
    /**
     * Keyed by row id; filled lazily in bindView and emptied on every cursor swap.
     */
    protected HashMap<Long, GIQAncillaryRecord> mItemMap;

    /**
     * Each index stays -1 until changeCursor resolves it against the current cursor.
     */
    protected int mCheckedColumnIdx = -1;
    protected int mBrandColumnIdx = -1;
    protected int mDescColumnIdx = -1;
    protected int mLineColumnIdx = -1;
    protected int mNameColumnIdx = -1;
    protected int mIdColumnIdx = -1;
    protected int mCategoryIdColumnIdx = -1;
    protected int mCategoryNameColumnIdx = -1;
    protected int mDisplayTitleColumnIdx = -1;
    protected int mDisplaySubtitleColumnIdx = -1;
    protected int mNoteColumnIdx = -1;
    protected int mUsingWeightColumnIdx = -1;
    protected int mQuantityColumnIdx = -1;
    protected int mWeightColumnIdx = -1;
    protected int mPricePerQtyColumnIdx = -1;
    protected int mPricePerWeightColumnIdx = -1;
    protected int mQualifiedAttrValuesIdx = -1;
    protected int mQualifiedAttrChoicesIdx = -1;

    public GIQAncillaryAdapter(Context context, int layout, Cursor cursor)
    {
      super(context, layout, cursor);
    }

    /**
     * Reads mRowId from the view's direct parent, so the view must sit directly inside a
     * GroceryIQItemCartTextLayout; returns -1 when the view has no parent.
     */
    private long viewToRowId(View view)
    {
      long returnValue = -1;
      ViewParent housingView = view.getParent();

      if (housingView != null)
      {
        GroceryIQItemCartTextLayout item = (GroceryIQItemCartTextLayout)housingView;
        returnValue = item.mRowId;
      }

      return returnValue;
    }

    /**
     * Stores 1 or 0 in the checked column of the row behind the checkbox, then logs an event
     * labelled by the concrete activity type.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      // the row id is held by the parent text layout of the CheckBox
      long id = viewToRowId(buttonView);

      // For row id 42, this appends /42 to mCursorUri.
      Uri itemUri = ContentUris.withAppendedId(mCursorUri, id);

      // update the checked state of the corresponding row
      ContentValues values = new ContentValues();
      values.put(ListItemsTableDef.QUALIFIED_CHECKED, isChecked ? 1 : 0);

      getContentResolver().update(itemUri, values, null, null);

      // requery after the update
      GroceryIQAncillaryListActivity.this.mCursor.requery();

      String event;
      UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());

      if (isChecked)
      {
        event = "ItemMarkedForAdd";
      }

      else
      {
        event = "ItemClearedForAdd";
      }

      // Only the favorites and history subclasses are tracked; any other subclass changes the row
      // without logging.
      if (GroceryIQAncillaryListActivity.this instanceof GroceryIQFavoritesListActivity)
      {
        tracking.trackEvent(event, "favorite");
      }
      else if (GroceryIQAncillaryListActivity.this instanceof GroceryIQHistoryListActivity)
      {
        tracking.trackEvent(event, "history");
      }
    }

    /**
     * click handler for the details button; opens the item details for the row
     *
     * @param v
     *     View - clicked view
     */
    @Override
    public void onClick(View v)
    {
      // The row id travels as the "_id" extra, and the list URI travels as the data, so the
      // details screen knows which row and which list to load.
      long id = viewToRowId(v);
      Intent cartItemIntent;

      cartItemIntent = new Intent(GroceryIQAncillaryListActivity.this, GroceryIQCartItem.class);

      cartItemIntent.putExtra("_id", id);

      cartItemIntent.setData(mCursorUri);
      startActivity(cartItemIntent);
    }

    /**
     * Column indexes are resolved once per cursor swap instead of on every bind. c must not be
     * null, and a cursor missing any listed column throws IllegalArgumentException.
     */
    public void changeCursor(Cursor c)
    {
      super.changeCursor(c);

      // query once and persist the column index values

      mCheckedColumnIdx = c
        .getColumnIndexOrThrow(GroceryIQUserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED);
      mBrandColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_BRAND);
      mDescColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_DESCRIPTION);
      mLineColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_LINE);
      mNameColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_NAME);
      mIdColumnIdx = c.getColumnIndexOrThrow("_id");
      mCategoryIdColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_CATEGORYID);
      mCategoryNameColumnIdx = c.getColumnIndexOrThrow(AisleNamesTableDef.QUALIFIED_NAME);
      mDisplayTitleColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_DISPLAYTITLE);
      mDisplaySubtitleColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE);
      mNoteColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_NOTE);
      mUsingWeightColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_USINGWEIGHT);
      mQuantityColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_QUANTITY);
      mWeightColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_WEIGHT);
      mPricePerQtyColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_PRICEPERQTY);
      mPricePerWeightColumnIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT);
      mQualifiedAttrValuesIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_ATTRVALUES);
      mQualifiedAttrChoicesIdx = c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_ATTRCHOICES);

      // create or reset the map of per-row records
      if (mItemMap != null)
      {
        mItemMap.clear();
      }
      else
      {
        mItemMap = new HashMap<Long, GIQAncillaryRecord>();
      }
    }

    // data binding
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
      // Shows the category header only on the first row of each category by comparing the row's
      // category name with the previous row's. For example, with rows Dairy, Dairy, Produce, the
      // header shows at positions 0 and 2.
      TextView categoryField = (TextView)view.findViewById(R.id.category_name);
      ImageView noteIndicator = (ImageView)view.findViewById(R.id.note_indicator);
      ImageView categoryDivier = (ImageView)view.findViewById(R.id.category_divider);
      String currentCategory = cursor.getString(mCategoryNameColumnIdx);
      int position = cursor.getPosition();

      // This moves the shared cursor, so it has to be moved back before any field of the current
      // row is read.
      if (position > 0)
      {
        cursor.moveToPrevious();
      }

      if (position == 0 || !currentCategory.equals(cursor.getString(mCategoryNameColumnIdx)))
      {
        // set the category divider height to be the same as the list divider height
        int dividerHeight = GroceryIQAncillaryListActivity.this.getListView().getDividerHeight();
        ViewGroup.LayoutParams params = categoryDivier.getLayoutParams();
        params.height = dividerHeight;
        categoryDivier.setLayoutParams(params);

        categoryDivier.setVisibility(View.VISIBLE);
        categoryField.setText(currentCategory);
        categoryField.setVisibility(View.VISIBLE);
      }

      else
      {
        categoryDivier.setVisibility(View.GONE);
        categoryField.setVisibility(View.GONE);
      }

      // Returns the cursor to the row being bound; without this step, the id, title and check
      // state would come from the previous row.
      cursor.moveToPosition(position);

      long id = cursor.getLong(mIdColumnIdx);
      // The record for a row id is reused across rebinds; only its fields are refreshed.
      GIQAncillaryRecord record = mItemMap.get(id);

      if (record == null)
      {
        record = new GIQAncillaryRecord(null, null);
        mItemMap.put(id, record);
      }

      // the text layout carries the row id for the click and check handlers
      GroceryIQItemCartTextLayout textLayout = (GroceryIQItemCartTextLayout)view.findViewById(R.id.item_layout);
      // viewToRowId reads this value back when the row's checkbox or details button is used.
      textLayout.mRowId = id;

      // set the name text
      record.mName = cursor.getString(mDisplayTitleColumnIdx);
      textLayout.setItemName(record.mName);

      // set the description text
      record.mDescription = cursor.getString(mDisplaySubtitleColumnIdx);
      textLayout.setDescriptionText(record.mDescription);

      record.mCategoryId = cursor.getLong(mCategoryIdColumnIdx);

      // set the visibility state of the note icon
      noteIndicator.setVisibility(TextUtils.isEmpty(cursor.getString(mNoteColumnIdx)) ? View.GONE : View.VISIBLE);

      // Handle the checked state separately from the map updating because we need to manage the associated listener as
      // a unit.
      CheckBox cb = (CheckBox)view.findViewById(R.id.itemCheckBox);

      // explicitly null the listener reference prior to setting the checked state
      cb.setOnCheckedChangeListener(null);

      // now set the state
      cb.setChecked(cursor.getInt(mCheckedColumnIdx) == 1);

      // Now update the listener reference
      cb.setOnCheckedChangeListener(this);

      // The same adapter instance handles clicks for every row's details button.
      ImageView iv = (ImageView)view.findViewById(R.id.details_button);
      iv.setOnClickListener(this);
    }

    /**
     * Cached display fields for one row; the constructor leaves mSelectionState null and
     * mCategoryId 0.
     */
    protected class GIQAncillaryRecord
    {
      public String mName;
      public String mDescription;
      public long mCategoryId;
      public eSelectionState mSelectionState;

      public GIQAncillaryRecord(String name, String description)
      {
        this.mName = name;
        this.mDescription = description;
      }
    }

    /**
     * view ids within the list item layout
     */
    protected static final int FAVORITES_INDICATOR_ID = R.id.favorites_list_indicator;
    protected static final int SHOPPING_INDICATOR_ID = R.id.shopping_list_indicator;
    protected static final int SHOPPING_FAVORITES_INDICATOR_ID = R.id.shopping_favorites_list_indicator;
    protected static final int NAME_ID = R.id.itemName;
    protected static final int DESCRIPTION_ID = R.id.itemDescription;
    protected static final int DETAIL_ID = R.id.details_button;
    protected static final int CATEGORY_ID = R.id.category_name;
    protected static final int NOTE_INDICATOR_ID = R.id.note_indicator;
  }

  /**
   * On each data change, scans the rows for any checked one and calls onNotifyExistsCheckedItems
   * only when the answer flips. The saved state starts as false, so the first scan triggers no
   * callback unless it finds a checked row.
   */
  protected abstract class GIQAncillaryObserver extends DataSetObserver
  {
    // private members
    private boolean mExistsCheckedItems = false;

    public void onChanged()
    {
      // save off column index & original state
      int currentCursorPos = mCursor.getPosition();
      int checkedRowIndex = mCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_CHECKED);
      boolean existsCheckedItems = false;

      // The scan stops at the first checked row; for checked values 0, 0, 1 it reads three rows
      // and stops.
      boolean hasMore = mCursor.moveToFirst();

      while (hasMore)
      {
        if (mCursor.getInt(checkedRowIndex) != 0)
        {
          existsCheckedItems = true;
          break;
        }
        hasMore = mCursor.moveToNext();
      }

      // restore original cursor position
      mCursor.moveToPosition(currentCursorPos);

      // notify only when the checked condition changes
      if (existsCheckedItems != mExistsCheckedItems)
      {
        mExistsCheckedItems = existsCheckedItems;

        onNotifyExistsCheckedItems(mExistsCheckedItems);
      }
    }

    /**
     * Left empty, so the last reported checked state is kept when the cursor is invalidated.
     */
    public void onInvalidated()
    {
    }

    /**
     * called when there is a change in condition of checked items
     *
     * @param existsCheckedItems
     *     boolean - true if there are any checked items
     */
    protected abstract void onNotifyExistsCheckedItems(boolean existsCheckedItems);
  }

  /**
   * onCreate calls each of these factories once, in this order: adapter, cursor URI, cursor,
   * observer.
   */
  protected abstract GIQAncillaryAdapter createAdapterInstance();

  protected abstract Cursor createCursorInstance();

  protected abstract GIQAncillaryObserver createDataObserverInstance();

  protected abstract Uri getCursorInstanceUri();

  /**
   * Order matters here: the adapter starts without a cursor and receives one through changeCursor
   * only after the observer is registered, so later requeries reach the observer. The layout must
   * place the ListView directly inside a GroceryIQHelpFrame.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    mMarginWithoutIndicator = getApplicationContext().getResources().getDimensionPixelOffset(
      R.dimen.list_content_margin_right);
    mMarginWithIndicator = getApplicationContext().getResources().getDimensionPixelOffset(
      R.dimen.list_content_margin_right_indicator);

    setContentView(R.layout.ancillary_list);

    // first get the ListView ...
    ListView mainListView = getListView();

    // ... then the ListView's parent, which is the help frame
    mHelpFrame = (GroceryIQHelpFrame)mainListView.getParent();

    // setup our list adapter
    mAdapter = createAdapterInstance();

    mCursorUri = getCursorInstanceUri();
    mCursor = createCursorInstance();

    // register the observer and notification interface to the mainline activity
    mCursor.registerDataSetObserver(createDataObserverInstance());

    // updates the adapter
    mAdapter.changeCursor(mCursor);

    setListAdapter(mAdapter);

    // long press pop-up to delete list items
    registerForContextMenu(getListView());
  }

  /**
   * Refreshes the list, then tries to scroll to the row id that the application holds in slot 1.
   * The stored id is cleared only when the row is found, so a row missing now is tried again on a
   * later resume.
   */
  @Override
  protected void onResume()
  {
    super.onResume();

    // requery to refresh the list
    if (mCursor != null)
    {
      mCursor.requery();
    }

    mStartTime = System.currentTimeMillis();

    // check to see if we need to position the list to a certain last selected
    mLastSelected = ((GroceryIQApp)getApplication()).getCurrentRowId(1);
    if (mLastSelected >= 0)
    {
      // do not clear the last selected unless we were actually able to scroll to this position
      if (ScrollToSelection(mLastSelected))
      {
        ((GroceryIQApp)getApplication()).setCurrentRowId(1, -1L);
      }
    }
  }

  /**
   * Copies the fields of the row that mCursor currently points at, so the caller must position
   * mCursor on the source row first. It inserts them at destUri/1/rowId and returns false when the
   * resulting URI's last segment is "-1", which is logged as a duplicate.
   */
  protected boolean addCurrentItemToList(Uri destUri)
  {
    boolean added = true;

    ContentValues values = new ContentValues();

    values.put(ListItemsTableDef.QUALIFIED_CATEGORYID,
      mCursor.getLong(mAdapter.mCategoryIdColumnIdx));

    values.put(ListItemsTableDef.QUALIFIED_QUANTITY,
      mCursor.getInt(mAdapter.mQuantityColumnIdx));

    values.put(ListItemsTableDef.QUALIFIED_BRAND,
      mCursor.getString(mAdapter.mBrandColumnIdx));

    values.put(ListItemsTableDef.QUALIFIED_DESCRIPTION,
      mCursor.getString(mAdapter.mDescColumnIdx));

    values.put(ListItemsTableDef.QUALIFIED_LINE,
      mCursor.getString(mAdapter.mLineColumnIdx));

    values.put(ListItemsTableDef.QUALIFIED_NAME,
      mCursor.getString(mAdapter.mNameColumnIdx));

    // Both price columns are read and stored as ints.
    values.put(ListItemsTableDef.QUALIFIED_PRICEPERQTY,
      mCursor.getInt(mAdapter.mPricePerQtyColumnIdx));

    values.put(ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT,
      mCursor.getInt(mAdapter.mPricePerWeightColumnIdx));

    values.put(ListItemsTableDef.QUALIFIED_WEIGHT,
      mCursor.getString(mAdapter.mWeightColumnIdx));

    values.put(ListItemsTableDef.QUALIFIED_USINGWEIGHT,
      mCursor.getInt(mAdapter.mUsingWeightColumnIdx));

    values.put(ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
      mCursor.getString(mAdapter.mDisplayTitleColumnIdx));

    values.put(ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE,
      mCursor.getString(mAdapter.mDisplaySubtitleColumnIdx));

    // shopping list items need the active StoreId
    values.put(ListItemsTableDef.QUALIFIED_STOREID, ((GroceryIQApp)getApplication()).getCurrentStoreId());

    values.put(ListItemsTableDef.QUALIFIED_ATTRCHOICES,
      mCursor.getString(mAdapter.mQualifiedAttrChoicesIdx));

    values.put(ListItemsTableDef.QUALIFIED_ATTRVALUES,
      mCursor.getString(mAdapter.mQualifiedAttrValuesIdx));

    // insert to the chosen table; the source row id goes into the uri, not into the values

    long nRowID = mCursor.getLong(mAdapter.mIdColumnIdx);

    // For source row id 57, the insert goes to destUri with /1/57 appended.
    Uri targetUri = ContentUris.withAppendedId(destUri, 1);
    targetUri = ContentUris.withAppendedId(targetUri, nRowID);

    Uri returnValue = getContentResolver().insert(targetUri, values);

    // Inserts into favorites get an extra pass through insertToFavoritesDedup, whose returned URI
    // replaces the insert result.
    if (destUri.equals(GroceryIQUserDataOperations.OpFavoritesListItemSearch.CONTENT_URI))
    {
      returnValue = GroceryIQUtils.insertToFavoritesDedup(this, returnValue,
        mCursor.getString(mAdapter.mDisplayTitleColumnIdx),
        mCursor.getString(mAdapter.mDisplaySubtitleColumnIdx), mCursor.getLong(mAdapter.mCategoryIdColumnIdx),
        nRowID, values);
    }

    if (returnValue.getLastPathSegment().equals("-1"))
    {
      UserActionTracking.getInstance(getApplicationContext()).trackEvent("ItemsNotAddedBecauseOfDuplicate");
      added = false;
    }

    else
    {
      added = true;
    }

    return added;
  }

  /**
   * Sets checked to 0 on every row where it is 1 in a single update; the requery then lets the
   * observer report that no checked rows remain.
   */
  protected void clearCheckedItems()
  {
    ContentValues values = new ContentValues();
    values.put(ListItemsTableDef.QUALIFIED_CHECKED, 0);

    String whereClause = ListItemsTableDef.QUALIFIED_CHECKED + " = ?";
    String[] params = new String[] { "1" };

    ContentResolver resolver = getContentResolver();
    resolver.update(mCursorUri, values, whereClause, params);

    // requery after any updates to category view changes may impact row display
    mCursor.requery();
  }

  /**
   * build and display the long press context menu for deleting a list item
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    // The header shows the itemName text of the row that was long-pressed.
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

    // the item name is used as the menu header
    TextView displayName = (TextView)info.targetView.findViewById(R.id.itemName);

    menu.setHeaderTitle(displayName.getText());
    menu.add(0, CONTEXT_DELETE_ID, 0, R.string.delete_text);
  }

  /**
   * Deletion is a soft delete: the deleted flag is set to 1 and the row is not removed. Menu items
   * with other ids fall through to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean goodSave = false;

    switch (item.getItemId())
    {
      case CONTEXT_DELETE_ID:
        {
          AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

          // For a cursor-backed list, info.id is the row's _id value, not its position.
          Uri rowURI = ContentUris.withAppendedId(mCursorUri, info.id);

          // mark the row as deleted
          ContentValues values = new ContentValues();
          values.put(ListItemsTableDef.QUALIFIED_DELETED, 1);

          ContentResolver resolver = getContentResolver();
          resolver.update(rowURI, values, null, null);

          // trigger user tracking
          UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());

          if (this instanceof GroceryIQFavoritesListActivity)
          {
            tracking.trackEvent("FavItemDeletedWithLongPress");
          }
          else if (this instanceof GroceryIQHistoryListActivity)
          {
            tracking.trackEvent("HistoryItemDeletedWithLongPress");
          }

          // we must re-query the cursor because we've changed displayed data
          mCursor.requery();

          goodSave = true;
        }
        break;
    }

    if (!goodSave)
    {
      goodSave = super.onContextItemSelected(item);
    }
    return (goodSave);
  }

  /**
   * scrolls the list to the indicated row id and selects it
   *
   * @param nNewSelectionID
   *     long - row id that identifies the list item to scroll to
   * @return true if the id was found in the currently active list
   */
  public boolean ScrollToSelection(long nNewSelectionID)
  {
    // Scans adapter positions in order and selects the first position whose id matches, so the
    // cost grows with the list length.
    boolean rc = false;
    long nID;

    for (int count = 0; count < mAdapter.getCount(); ++count)
    {
      nID = mAdapter.getItemId(count);

      if (nID == nNewSelectionID)
      {
        setSelection(count);
        rc = true;
        break;
      }
    }

    return rc;
  }

  /**
   * Each subclass reports its own help stub id.
   */
  public abstract int getHelpStubId();

  @Override
  public void onStart()
  {
    super.onStart();
    // initialize the help frame
    mHelpFrame.initializeHelp();
  }

  /**
   * Applies the same right margin to both views, using the wider-indicator margin when indicator
   * is true; both views must have RelativeLayout parameters or the casts throw.
   */
  protected final void setTextExtents(boolean indicator, View itemName, View description)
  {
    int margin;
    if (indicator == true)
    {
      margin = mMarginWithIndicator;
    }
    else
    {
      margin = mMarginWithoutIndicator;
    }
    RelativeLayout.LayoutParams itemNameNewParams = (RelativeLayout.LayoutParams)itemName.getLayoutParams();
    itemNameNewParams.rightMargin = margin;
    itemName.setLayoutParams(itemNameNewParams);
    RelativeLayout.LayoutParams descriptionNewParams = (RelativeLayout.LayoutParams)description.getLayoutParams();
    descriptionNewParams.rightMargin = margin;
    description.setLayoutParams(descriptionNewParams);
  }

}
