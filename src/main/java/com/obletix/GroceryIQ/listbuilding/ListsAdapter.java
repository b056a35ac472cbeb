/*
 * Lists the grocery lists from a cloned snapshot of UserDataManager's list of lists. Adapter
 * position 0 is a special "all" row, position 1 is a section divider, and positions 2 and up map
 * to array index position - 1. Array index 0 is never shown as a list row. The list type (1 lists,
 * 2 favorites, 4 history) picks the labels and which item count is shown. A cache maps list ids to
 * array indices. notifyDataSetChanged rebuilds both the snapshot and the cache, so the cache never
 * points into an old array.
 */
package com.obletix.GroceryIQ.listbuilding;

import android.content.Context;
import android.content.res.Resources;
import android.provider.BaseColumns;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryList;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.UserDataManager;
import com.obletix.mobile.userdata.UserDataTableDefs;

import java.util.ArrayList;

public class ListsAdapter extends BaseAdapter {

    /**
     * Returned by getItemId for the divider and for positions outside the array.
     */
    public static final long LIST_ID_NONE = -1;

    protected static final int SPECIAL_LISTS_COUNT = 1;
    protected static final int SECTION_DIVIDER_COUNT = 1;

    protected static final int ALL_LIST_ITEMS_POSITION = 0;

    protected static final int ITEM_TYPE_LIST_ITEM = 0;
    protected static final int ITEM_TYPE_LIST_DIVIDER = 1;

    /**
     * This is the one shown projection that also asks for the store-items-only column.
     */
    private static final String[] PROJECTION = { BaseColumns._ID,
                                                 UserDataTableDefs.StoresTableDef.QUALIFIED_NAME,
                                                 UserDataTableDefs.StoresTableDef.QUALIFIED_SEQUENCE,
                                                 UserDataTableDefs.StoresTableDef.QUALIFIED_STOREITEMSONLY };


    protected Context mContext;
    protected LayoutInflater mInflater;


    protected ArrayList<GroceryList> mGroceryLists;

    /**
     * Maps a list id to its index in mGroceryLists. Entries are added only on a successful lookup
     * and are cleared by initListOfLists.
     */
    private LongSparseArray mArrayPositionCache;

    // list type: 1 = lists, 2 = favorites, 4 = history
    protected int mListType;


    public
    ListsAdapter(Context context, int listType) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListType = listType;

        initListOfLists();
    }


    private
    void initListOfLists() {
        // A copy of the manager's list is taken here. Counts and indices then stay fixed until the
        // next notifyDataSetChanged, even if the manager's list changes.
        mGroceryLists = (ArrayList<GroceryList>) UserDataManager.getListOfLists(mContext).clone();
        mArrayPositionCache = new LongSparseArray();
    }


    @Override
    public int getCount() {
        // array entry 0 is not shown as a list
        int listsCount = mGroceryLists.size() - 1;
        return SPECIAL_LISTS_COUNT + SECTION_DIVIDER_COUNT + listsCount;
    }


    @Override
    public Object getItem(int position)
    {
        // NOT CURRENTLY USED
        return null;
    }


    @Override
    public
    long getItemId(int position) {
        long id = LIST_ID_NONE;

        switch (position) {
            case ALL_LIST_ITEMS_POSITION:
                // "all items" entry
                id = 0L;
                break;

            default:
                // Position 1 maps to -1, which fails the check below, so the divider's id stays
                // LIST_ID_NONE.
                int adjustedPosition = getArrayPositionFromAdapterPosition(position);
                if(adjustedPosition > 0 && adjustedPosition < mGroceryLists.size()) {
                    // any list
                    id =  mGroceryLists.get(adjustedPosition).getListId();
                }
                break;
        }

        return id;
    }


    @Override
    public
    int getItemViewType(int position) {
        // position 1 is the section divider
        return (position != 1) ? ITEM_TYPE_LIST_ITEM : ITEM_TYPE_LIST_DIVIDER;
    }

    protected int getArrayPositionFromListId(long listId) {
        // -1 is both the default for an id not in the cache and the "not found" result. A failed
        // scan is not cached, so asking again for an unknown id scans the array again. A found
        // index can be 0, the entry that is never shown as a row.
        int position = (Integer)mArrayPositionCache.get(listId, -1);
        if (position == -1) {
            for (int i = 0; i < mGroceryLists.size(); i++) {
                if (mGroceryLists.get(i).getListId() == listId) {
                    mArrayPositionCache.put(listId, i);
                    position = i;
                    break;
                }
            }
        }
        return position;
    }


    /**
     * Inverse of getArrayPositionFromAdapterPosition: array index 1 maps to adapter position 2.
     * Array index 0 (all items) is adapter position 0; a result of -1 passes through unchanged.
     */
    public
    int getAdapterPositionFromListId(long listId) {
        int arrayPosition = getArrayPositionFromListId(listId);
        if (arrayPosition > 0) {
            return arrayPosition + 1;
        }
        return arrayPosition;
    }


    @Override
    public
    int getViewTypeCount() {
        // # of item types
        return 2;
    }


    @Override
    public
    View getDropDownView(int position, View convertView, ViewGroup parent) {
        // this is called for each view displayed in the drop down list
        View inflatedView;

        if (getItemViewType(position) == ITEM_TYPE_LIST_DIVIDER) {

            // A recycled view is reused only if it is the same kind, judged by isListDividerView.
            // Otherwise a new view of the needed kind is inflated.
            inflatedView = (convertView == null || !isListDividerView(convertView)) ? createListDividerView(parent) : convertView;
            bindListDividerView(inflatedView);

        } else {
            inflatedView = (convertView == null || isListDividerView(convertView)) ? createListItemView(parent) : convertView;
            inflatedView = bindListItemView(position, inflatedView);
        }
        return inflatedView;
    }


    @Override
    public
    View getView(int position, View convertView, ViewGroup parent) {

        // Position 1 gets the divider layout and every other position gets the list-item layout.
        // convertView is reused as given, relying on the two item view types so the list view
        // hands back a matching kind.
        View view = (position == 1) ? bindListDividerView((convertView == null) ? createListDividerView(parent) : convertView) :
                                      bindListItemView(position, (convertView == null) ? createListItemView(parent) : convertView);

        return view;
    }


    // a convert view without a list icon is a list divider view
    protected
    boolean isListDividerView(View inflatedView) {
        boolean itsADividerBaby = false;

        // Only the list-item layout has a list_icon view, so a failed lookup marks a divider
        // layout.
        ImageView iconView = (ImageView) inflatedView.findViewById(R.id.list_icon);
        if (iconView == null) {
            itsADividerBaby = true;
        }
        return itsADividerBaby;
    }


    protected
    int getArrayPositionFromAdapterPosition(int position) {

        // positions 0 and 1 are the special list and the divider; adapter position p
        // maps to array index p - 1, array index 0 is never shown
        return (position <= 1) ? -1 : position + 1 - SPECIAL_LISTS_COUNT - SECTION_DIVIDER_COUNT;
    }


    protected
    String getItemName(int position) {

        String itemName = null;
        // Positions 0 and 1 both give the "all" label for the current list type. Any other type
        // leaves the name null.
        if (position <= 1) {
           switch (mListType) {
               case 1:
                   // All Items
                   itemName = mContext.getResources().getString(R.string.all_list_items);
                   break;

               case 2:
                   // All Favorites
                   itemName = mContext.getResources().getString(R.string.all_favorite_items);
                   break;

               case 4:
                   // All History
                   itemName = mContext.getResources().getString(R.string.all_history_items);
                   break;
           }
        } else {
            int arrayPosition = getArrayPositionFromAdapterPosition(position);
            if (arrayPosition > 0 && arrayPosition < mGroceryLists.size()) {
                 // any list
                 itemName = mGroceryLists.get(arrayPosition).getListName();
            }
        }
        return itemName;
    }


    public
    String getItemName(long listId) {

        String itemName = null;
        int arrayPosition = getArrayPositionFromListId(listId);

        // Unlike the positional lookup, this also returns the name of array entry 0 when listId
        // matches it.
        if(arrayPosition != -1 && arrayPosition < mGroceryLists.size()) {
            itemName = mGroceryLists.get(arrayPosition).getListName();
        }
        return itemName;
    }


    private
    View bindListDividerView(View inflatedView) {
        TextView myListsLabel = (TextView) inflatedView.findViewById(R.id.mylists_label);

        // A list type other than 1, 2 or 4 leaves the label text unchanged.
        switch (mListType) {
            case 1:
                myListsLabel.setText(R.string.mylists_label);
                break;

            case 2:
                myListsLabel.setText(R.string.myfavorites_label);
                break;

            case 4:
                myListsLabel.setText(R.string.myhistory_label);
                break;
        }
        return inflatedView;
    }


    private
    View bindListItemView(int position, View inflatedView) {
        // list icon
        ImageView iconView = (ImageView) inflatedView.findViewById(R.id.list_icon);

        // Only the special row at position 0 shows the icon. INVISIBLE keeps the icon's space, so
        // names line up across all rows.
        int visibility = (position < SPECIAL_LISTS_COUNT) ? View.VISIBLE : View.INVISIBLE;
        iconView.setVisibility(visibility);

        // list item name
        TextView nameView = (TextView) inflatedView.findViewById(R.id.listName);

        // list item count
        TextView itemCountView = (TextView) inflatedView.findViewById(R.id.list_item_count);

        if (position < SPECIAL_LISTS_COUNT) {

            createSpecialListView(position, inflatedView, nameView, iconView, itemCountView);

        } else {
            nameView.setText(getItemName(position));

            // get the item count data from the list
            int itemCount = 0;
            int arrayPosition = getArrayPositionFromAdapterPosition(position);

            if (arrayPosition > 0 && arrayPosition < mGroceryLists.size()) {
                // The count depends on mListType, so the same list can show a different number
                // under lists, favorites or history.
                itemCount = mGroceryLists.get(arrayPosition).getListItemCount(mListType);
            }

            setItemCountView(itemCountView, itemCount, position);
        }

        return inflatedView;
    }


    private
    View createListDividerView(ViewGroup parent) {
        View view = mInflater.inflate(R.layout.lists_listview_divider_item, parent, false);
        return view;
    }


    private
    View createListItemView(ViewGroup parent) {
        View view = mInflater.inflate(R.layout.lists_listview_item, parent, false);
        return view;
    }


    private
    void createSpecialListView(int position, View inflatedView, TextView nameView, ImageView iconView, TextView itemCountView) {

        Resources resources = mContext.getResources();
        nameView.setText(getItemName(position));
        // The special row always uses the "all items" icon, whatever the list type.
        iconView.setImageDrawable(resources.getDrawable(R.drawable.list_icon_all_items));

        // All Items item - No item count
        setItemCountView(itemCountView, 0, position);
    }


    @Override
    public
    boolean isEnabled(int position) {
        // the divider is not enabled
        return (position != 1);
    }


    protected
    void setItemCountView(TextView itemCountView, int count, int position) {

        // The special row and divider never show a count. INVISIBLE keeps the space the count
        // takes up.
        if (position <= 1) {
            itemCountView.setVisibility(View.INVISIBLE);
        } else {
            itemCountView.setVisibility(View.VISIBLE);
            itemCountView.setText(Integer.toString(count));
        }
    }

    public
    boolean getIsListItemsOnly(long listId) {
        int arrayPosition;
        boolean retValue = false;

        // A negative id, such as LIST_ID_NONE, returns false without a lookup.
        if (listId >= 0) {
            arrayPosition = getArrayPositionFromListId(listId);
            if(arrayPosition != -1 && arrayPosition < mGroceryLists.size()) {
                GroceryList groceryList = mGroceryLists.get(arrayPosition);
                if (groceryList != null && groceryList.getIsListItemsOnly())
                    retValue = true; //listitemsonly is true for this list
            } // else retValue == false
       }
       return retValue;
   }


    @Override
    public
    void notifyDataSetChanged() {
        // The snapshot and cache must be rebuilt before super notifies, because the list view asks
        // for getCount and rows right after.
        initListOfLists();
        super.notifyDataSetChanged();
    }

}
