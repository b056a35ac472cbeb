/*
 * Builds the rows of the search results list from an array of item records. Records with no match
 * are shown in red with a no-match prefix and their checkbox hidden. Other records show a checkbox
 * tagged with their position, whose clicks go to the supplied listener and whose state comes from
 * Callbacks. Their description is shown only when it is not empty.
 */
package com.obletix.GroceryIQ;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.GroceryIQ.core.UPCNoMatchItemRecord;

public class SearchResultsAdapter extends ArrayAdapter<ItemRecord> {

    private Context mContext;
    private Callbacks mCallbacks;
    private View.OnClickListener mOnClickListener;

    private LayoutInflater mInflater;

    public SearchResultsAdapter(Context context, ItemRecord[] values,
            View.OnClickListener onClickListener, Callbacks callbacks) {
        super(context, 0, values);
        mCallbacks = callbacks;
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mOnClickListener = onClickListener;
    }

    @Override
    public boolean isEnabled(int position) {
    	// Every row is clickable, including no-match rows.
    	return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItemView = convertView;
        if (listItemView == null) {
            listItemView = mInflater.inflate(R.layout.search_results_list_item, null, false);
        }

        TextView itemName = (TextView)listItemView.findViewById(R.id.itemName);
        TextView itemDescription = (TextView)listItemView.findViewById(R.id.itemDescription);
        CheckBox checkbox = (CheckBox)listItemView.findViewById(R.id.checkbox);

        ItemRecord record = getItem(position);
        if (record instanceof UPCNoMatchItemRecord) {
            // INVISIBLE, unlike GONE, still reserves the checkbox's space in the row.
            checkbox.setVisibility(View.INVISIBLE);
            itemName.setText(mContext.getResources().getString(R.string.no_match) + " " + record.getName());
            itemName.setTextColor(Color.RED);
            itemDescription.setVisibility(View.GONE);
        }
        else {
            // Recycled rows keep the previous row's visibility and text colour, so both branches
            // set them explicitly.
            checkbox.setVisibility(View.VISIBLE);
            checkbox.setOnClickListener(mOnClickListener);
            // Read back by the click listener to find which row was toggled.
            checkbox.setTag(Integer.valueOf(position));
            if (mCallbacks != null) {
                checkbox.setChecked(mCallbacks.getItemChecked(position));
            }
            itemName.setText(record.getName());
            itemName.setTextColor(Color.BLACK);
            if (TextUtils.isEmpty(record.mDescription)) {
                itemDescription.setVisibility(View.GONE);
            }
            else {
                itemDescription.setVisibility(View.VISIBLE);
                itemDescription.setText(record.mDescription);
            }
        }
        return listItemView;
    }

    /**
     * Lets the adapter ask its owner for a row's checked state instead of storing it.
     */
    public interface Callbacks {
        boolean getItemChecked(int position);
    }
}
