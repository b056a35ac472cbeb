/*
 * A ListsAdapter for a view switcher. Its collapsed view shows a title picked by list type, over a
 * subtitle naming the row at the given position. Drop-down rows are built exactly as in
 * ListsAdapter.
 */
package com.obletix.GroceryIQ.listbuilding;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obletix.GroceryIQ.R;

public class ListsViewSwitcherAdapter extends ListsAdapter
{
    public
    ListsViewSwitcherAdapter(Context context, int listType) {
        super(context, listType);
    }

    @Override
    public
    View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(position, convertView, parent);
    }


    @Override
    public
    View getView(int position, View convertView, ViewGroup parent) {
        // Only one layout is used here, so any recycled view can be reused without a type check.
        View inflatedView = convertView;

        if (inflatedView == null) {
            inflatedView = mInflater.inflate(R.layout.viewswitcher_item_view, parent, false);
        }
        TextView titleText = (TextView) inflatedView.findViewById(R.id.view_switcher_title);
        // title depends on the list type
        switch (mListType) {
            case 1:
                titleText.setText(R.string.lists_actionbar_title);
                break;

            case 2:
                titleText.setText(R.string.favorites_actionbar_title);
                break;

            case 4:
                titleText.setText(R.string.history_actionbar_title);
                break;
        }

        TextView subTitleText = (TextView) inflatedView.findViewById(R.id.view_switcher_subtitle);
        // For positions 0 and 1 this is the "all" label. For later positions it is that list's
        // name.
        subTitleText.setText(getItemName(position));

        return inflatedView;
    }
}
