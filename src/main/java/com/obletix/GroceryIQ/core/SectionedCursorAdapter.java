package com.obletix.GroceryIQ.core;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.obletix.GroceryIQ.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract {@code CursorAdapter} manages binding of category sections by enumerating the
 * categories and calculating which indexes represent category headers.
 */
public abstract class SectionedCursorAdapter extends CursorAdapter {
  /**
   * Code indicating an invalid header position.
   */
  private static final int INVALID_HEADER_POSITION = -1;

  /**
   * Value indicating an invalid item position.
   */
  private static final int INVALID_ITEM_POSITION = -1;

  /**
   * View type number used for section header rows.
   */
  protected static final int VIEW_TYPE_LISTHEADER = 0;

  /**
   * Application context
   */
  protected Context mContext;

  /**
   * View type number used for item rows in {@code getItemViewType()}.
   */
  protected static final int VIEW_TYPE_LISTITEM = 1;

  /**
   * Listener that receives callbacks at {@code updateSectionHeaders()} for each item added to a
   * section.
   */
  private OnAddSectionItemListener mOnAddSectionItemListener;

  /**
   * Listener that receives callbacks at {@code updateSectionHeaders()} when a header is added.
   */
  private OnAddSectionListener mOnAddSectionListener;

  /**
   * Listener that receives callbacks when {@code updateSectionHeaders()} begins its buildup of the
   * section arrays.
   */
  private OnClearSectionsListener mOnClearSectionsListener;

  /**
   * When {@code true}, the cursor is scanned for distinct header column values and section
   * headers are shown in the list
   */
  private boolean mShowSections = true;

  /**
   * When mShowSections is {@code true}, this is the integer column index which is used to track
   * changes in string value (i.e. will detect column boundaries)
   */
  private int mHeaderColumnIndex = INVALID_HEADER_POSITION;

  /**
   * Collection of {@code String} items representing current unique section heading values
   */
  private List<String> mSectionTitles = new ArrayList<String>();

  /**
   * Collection of {@code int} positions which represent the offset of the first item in a section
   */
  private List<Integer> mSectionIndices = new ArrayList<Integer>();

  /**
   * Collection of {@code Integer} positions which can be used to convert list position to header
   * position for UI rendering when using {@code getView} and {@code getDropDownView} interfaces
   */
  private SparseArray<Integer> mHeaderPositionCache = new SparseArray<Integer>();

  /**
   * Collection of {@code Integer} positions which can be used to convert list position to a cursor
   * position for UI rendering when using {@code getView} and {@code getDropDownView} interfaces
   */
  private SparseArray<Integer> mCursorPositionCache = new SparseArray<Integer>();

  /**
   * @param context application context
   * @param c the result set {@code Cursor}
   */
  public SectionedCursorAdapter(Context context, Cursor c) {
    super(context, c);
    this.mContext = context;
  }

  /**
   * @param context application context
   * @param c the result set {@code Cursor}
   * @param autoRequery whether the cursor is requeried on content changes
   */
  public SectionedCursorAdapter(Context context, Cursor c, boolean autoRequery) {
    super(context, c, autoRequery);
    this.mContext = context;
  }

  /**
   * Binds data to the header {@code view}. Derivatives should implement this in the usual fashion.
   *
   * @param view the {@code View} instance
   * @param context application context
   * @param position the section index
   */
  protected abstract void bindHeaderView(View view, Context context, int position);

  /**
   * Inflates the header {@code View}
   *
   * @param context application context
   * @param parent container
   *
   * @return {@code View} instance
   */
  protected abstract View newHeaderView(Context context, ViewGroup parent);

  /**
   * Returns the adapter position for a section header
   *
   * @param category the section header string
   *
   * @return int position
   */
  public int getAdapterPositionForHeader(String category) {
    // Header k sits at list position sectionIndices[k] + k, because k earlier headers push it
    // down. For example, sections starting at cursor rows 0 and 3 put their headers at list
    // positions 0 and 4. An unknown title returns -1.
    int index = mSectionTitles.indexOf(category);
    if (index != -1) {
      index += mSectionIndices.get(index);
    }

    return index;
  }

  /**
   * Overridden to allow inclusion of section headers to the view
   *
   * @return {@code int} list length
   */
  @Override
  public int getCount() {
    int count = 0;

    if (!mShowSections) {
      count = super.getCount();
    } else {
      // While sections are shown, the count stays 0 until updateSectionHeaders() has found at
      // least one section, even if the cursor has rows.
      if (mSectionTitles.size() > 0) {
        count = super.getCount() + mSectionTitles.size();
      }
    }

    return count;
  }

  @Override
  public Object getItem(int position) {
    return super.getItem(getCursorPositionFromListPosition(position));
  }

  @Override
  public long getItemId(int position) {
    return super.getItemId(getCursorPositionFromListPosition(position));
  }

  /**
   * Provides reverse transformation for {@code getListPositionFromCursorPosition}
   *
   * @param listPosition index of the visible list
   *
   * @return {@code int} cursor position
   */
  public int getCursorPositionFromListPosition(int listPosition) {
    // check the cache first, otherwise compute the position from the section indices
    if (mShowSections) {
      // Cached entries hold only for the current section layout, and updateSectionHeaders() clears
      // both caches.
      int cursorPosition =
          mCursorPositionCache.get(listPosition, INVALID_ITEM_POSITION);
      if (cursorPosition != INVALID_ITEM_POSITION) {
        return cursorPosition;
      }

      // look to see which section this value
      // crosses (if any)
      for (int i = 0, j = mSectionTitles.size(); i < j; i++) {
        // get the index of the first element
        // in this section
        int sectionIndex = mSectionIndices.get(i);

        // Before section i starts there are i headers, so subtracting i turns a list position into
        // a cursor row. Equality means the position is the header of section i itself. For
        // example, with sections starting at rows 0 and 3, list position 4 is header 1 and list
        // position 3 is cursor row 2.
        if (listPosition - i == sectionIndex) {
          // this is a valid header, invalid item
          return INVALID_ITEM_POSITION;
        } else if (listPosition - i < sectionIndex) {
          // this item belongs to the previous section
          cursorPosition = listPosition - i;
          mCursorPositionCache.put(listPosition, cursorPosition);
          return cursorPosition;
        }
      }

      // item is in the last section, all headers precede it
      cursorPosition = listPosition - mSectionTitles.size();
      // Positions past the last section start have all headers before them. With two sections,
      // list position 6 maps to cursor row 4.
      mCursorPositionCache.put(listPosition, cursorPosition);

      return cursorPosition;
    }

    return listPosition;
  }

  /**
   * Convenience function which converts a cursor position to a list position in the headers
   * adapted collection.
   *
   * @param cursorPosition cursor position
   *
   * @return visible list position
   */
  public int getListPositionFromCursorPosition(int cursorPosition) {
    // adds the number of headers that precede the cursor position
    if (mShowSections) {
      int sectionIndices = mSectionIndices.size();
      if (sectionIndices == 0) {
        return cursorPosition;
      }

      for (int i = 0; i < sectionIndices; i++) {
        int listIndex = mSectionIndices.get(i);
        // The first section start that lies after cursorPosition means the row belongs to the
        // section before it, which has i headers above it. For example, with starts 0 and 3,
        // cursor row 2 gives list position 3.
        if (cursorPosition < listIndex) {
          // end of this section
          if (i > 0) {
            return i + cursorPosition;
          }

          // The first section always starts at row 0, so this branch is reached only for a
          // negative cursorPosition.
          return 1 + cursorPosition;
        }
        // With a single section, every row has exactly one header above it.
        if (sectionIndices == 1) {
          // 1 title, we can go with just +1
          return 1 + cursorPosition;
        }
        // On the last start the row is at or past it, so every header lies above it. For example,
        // cursor row 4 with starts 0 and 3 gives list position 6.
        if (i == sectionIndices - 1) {
          // last section, all headers precede it
          return sectionIndices + cursorPosition;
        }
      }

      return INVALID_ITEM_POSITION;
    }

    return cursorPosition;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    View view = null;

    if (!mShowSections) {
      view = super.getDropDownView(position, convertView, parent);
    } else {
      // A header position gets a header view. Any other position is shifted to its cursor row
      // before the base adapter binds it.
      int headerPosition = getHeaderPositionFromListPosition(position);

      if (headerPosition != INVALID_HEADER_POSITION) {
        view = getHeaderView(headerPosition, convertView, parent);
      } else {
        view = super.getDropDownView(getCursorPositionFromListPosition(position),
            convertView,
            parent);
      }
    }

    return view;
  }

  /**
   * Returns the number of fields accessible by <code>getHeaderFieldValue()</code>. Derivatives
   * should iterate on this and utilize the result.
   *
   * @return {@code int} count of fields available
   */
  public int getHeaderFieldCount() {
    return 1;
  }

  /**
   * Returns a field representing the first column since this is critical data that needs to be
   * visible in the header object.
   *
   * @return {@code String} column value for the selected column
   */
  public String getHeaderFieldValue(int fieldIndex, int position) {
    // we are the only field
    if (fieldIndex != VIEW_TYPE_LISTHEADER) {
      // Only field index 0 exists, and any other index throws IllegalArgumentException.
      throw new IllegalArgumentException(String.format(
          mContext.getString(R.string.sectioned_cursor_adapter_invalid_field_index,
              fieldIndex)));
    }

    // Here position is a section index, not a list position.
    return mSectionTitles.get(position);
  }

  /**
   * Maps a list position to a header index
   *
   * @param listPosition the view list position which may include header offset
   *
   * @return {@code int} header index
   */
  private int getHeaderPositionFromListPosition(int listPosition) {
    // Misses are never cached, so non-header positions rescan the section list on every call.
    int headerIndex = mHeaderPositionCache.get(listPosition, INVALID_HEADER_POSITION);
    if (headerIndex != INVALID_HEADER_POSITION) {
      return headerIndex;
    }

    // look to see which section this value
    // crosses (if any)
    for (int i = 0, j = mSectionTitles.size(); i < j; i++) {
      // get the index of the first element
      // in this section
      int sectionIndex = mSectionIndices.get(i);

      // The same offset rule applies as in getCursorPositionFromListPosition. Section starts only
      // increase, so once the position falls before a start, no later section can have its header
      // here.
      if (listPosition - i == sectionIndex) {
        // this is a valid header
        headerIndex = i;
        mHeaderPositionCache.put(listPosition, headerIndex);
        return headerIndex;
      } else if (listPosition - i < sectionIndex) {
        // this is an item of the previous section and is NOT a header
        break;
      }
    }

    return INVALID_HEADER_POSITION;
  }

  /**
   * Creates or reuses the header view and binds it.
   */
  protected View getHeaderView(int position, View convertView, ViewGroup parent) {
    // A recycled convertView is taken to be a header view. getItemViewType() keeps headers and
    // rows in separate recycling pools so the two do not mix.
    View view = (null == convertView ? newHeaderView(mContext, parent) : convertView);
    bindHeaderView(view, mContext, position);
    return view;
  }

  /**
   * Returns the view type for the corresponding item.
   */
  @Override
  public int getItemViewType(int position) {
    // if section headers are off, use the parent behavior
    return (!mShowSections ?
        super.getItemViewType(position) :
        (getHeaderPositionFromListPosition(position) != INVALID_HEADER_POSITION ?
            VIEW_TYPE_LISTHEADER : VIEW_TYPE_LISTITEM));
  }

  /**
   * Passes the converted item position to parent using updated cursor position
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = null;

    if (mShowSections) {
      // otherwise proxy the actual request so that it receives the
      // correct data type
      int headerPosition = getHeaderPositionFromListPosition(position);

      // a header has been requested
      if (headerPosition != INVALID_HEADER_POSITION) {
        // get the view
        view = getHeaderView(headerPosition, convertView, parent);
      } else {
        // map the list position to the cursor position
        view = super.getView(getCursorPositionFromListPosition(position),
            convertView,
            parent);
      }
    } else {
      // if section headers are off, use the parent behavior
      view = super.getView(position, convertView, parent);
    }

    return view;
  }

  /**
   * Overridden to support header view semantics
   */
  @Override
  public int getViewTypeCount() {
    // if not showing sections, convert to parent
    return (!mShowSections ? super.getViewTypeCount() : 2);
  }

  /**
   * Headers report disabled so they cannot be clicked or selected, while item rows stay enabled.
   */
  @Override
  public boolean isEnabled(int position) {
    // if section headers are off, use the parent behavior
    return (!mShowSections ?
        super.isEnabled(position) :
        getHeaderPositionFromListPosition(position) == INVALID_HEADER_POSITION);
  }

  /**
   * Configures a listener callback that is notified when a new section is added during the rebuild.
   * Clients can use this to keep other data items in sync with the transformed data set (i.e. other
   * collections that are indexed in the same way)
   *
   * @param listener listener instance
   */
  public void setOnAddSectionListener(OnAddSectionListener listener) {
    mOnAddSectionListener = listener;
  }

  /**
   * Configures a listener callback that is notified for each item added to a section during the
   * rebuild. Clients can use this to keep other data items in sync with the transformed data set
   *
   * @param listener listener instance
   */
  public void setOnAddSectionItemListener(OnAddSectionItemListener listener) {
    mOnAddSectionItemListener = listener;
  }

  /**
   * Configures a callback instance that is notified when the section arrays are cleared during the
   * rebuild. Use this to release other sources that could be holding on to resources indexed using
   * this adapters arrays.
   *
   * @param listener listener instance
   */
  public void setOnClearSectionsListener(OnClearSectionsListener listener) {
    mOnClearSectionsListener = listener;
  }

  /**
   * Turns section headers on or off
   */
  public void setShowSections(boolean showSections) {
    // This only flips the flag, leaving the sections and position caches as they are.
    mShowSections = showSections;
  }

  /**
   * Rebuilds the index arrays of section start positions when sections are shown
   */
  private void updateSectionHeaders(Cursor c) {
    // Nothing happens until the public overload has set a header column, or while sections are
    // hidden. In those cases the lists and caches keep their old contents.
    if (mShowSections && (mHeaderColumnIndex != INVALID_HEADER_POSITION)) {
      int i = 0;

      if (c == null) {
        // A null argument means the adapter's current cursor is used.
        c = getCursor();
      }

      // no longer need these
      mHeaderPositionCache.clear();
      mCursorPositionCache.clear();

      mSectionIndices.clear();
      mSectionTitles.clear();
      // This fires after the lists are emptied and before any section is rebuilt.
      if (mOnClearSectionsListener != null) {
        // derivative needs to be ready for this
        mOnClearSectionsListener.onClearSections();
      }

      // remember previous position
      int pos = c.getPosition();

      // move cursor so it is positioned before the first item
      c.moveToPosition(-1);

      // now begin iteration over the cursor contents and build sections
      while (c.moveToNext()) {
        // this is the section text for this row
        String sectionTitle = c.getString(mHeaderColumnIndex);
        // Sections are keyed by the first appearance of each title, and contains() scans the list,
        // so a rebuild costs rows times sections. The position math assumes rows with equal titles
        // are adjacent, as when the cursor is sorted by this column.
        if (!mSectionTitles.contains(sectionTitle)) {
          // new section
          mSectionTitles.add(sectionTitle);
          // This stores the cursor row where the section starts, not its list position. The first
          // section always starts at row 0.
          mSectionIndices.add(i);

          if (mOnAddSectionListener != null) {
            // tell any watchers that we added a section
            mOnAddSectionListener.onAddSection(mSectionTitles.size() - 1);
          }
          // The first row of a new section gets onAddSection and then onAddSectionItem, both with
          // the new section's index.
          if (mOnAddSectionItemListener != null) {
            mOnAddSectionItemListener.onAddSectionItem(mSectionTitles.size() - 1,
                c);
          }
        } else if (mOnAddSectionItemListener != null) {
          // handle adding of items to sections for non-optimal ordered records
          // where the header values are scattered in the resultset
          mOnAddSectionItemListener.onAddSectionItem(mSectionTitles.indexOf(sectionTitle),
              c);
        }

        i++;
      }

      // put the cursor back where it was
      c.moveToPosition(pos);
    }
  }

  /**
   * This is the public interface that during initialization or after <code>changeCursor</code> has
   * been called this interface should be called to populate the header indices.
   *
   * @param cursor the resultset {@code Cursor} instance
   * @param colId integer column id which is used detect changes in value
   */
  public void updateSectionHeaders(Cursor cursor, int colId) {
    mHeaderColumnIndex = colId;
    // The column is stored first, because the private rebuild skips all work while no column is
    // set.
    this.updateSectionHeaders(cursor);
  }

  /**
   * Notifies any listener interfaces that a new section index has been encountered
   */
  public interface OnAddSectionListener {

    /**
     * Fired for each new section added.
     *
     * @param sectionIndex that was added
     */
    public void onAddSection(int sectionIndex);
  }

  /**
   * Notifies listener delegates that we need to rebuild our data set, the index arrays have been
   * cleared so the delegate can release any references/caches that we used primary data for this
   * object
   */
  public interface OnClearSectionsListener {

    public void onClearSections();
  }

  /**
   * Notifies listener delegates that a new item is counted for the section(s). After a
   * {@code OnAddSectionListener#onAddSection} has been fired the delegate will be notified here,
   * whenever a new item is encountered
   *
   * @param sectionIndex that was added
   * @param cursor the section cursor
   */
  public interface OnAddSectionItemListener {

    public void onAddSectionItem(int sectionIndex, Cursor cursor);
  }
}
