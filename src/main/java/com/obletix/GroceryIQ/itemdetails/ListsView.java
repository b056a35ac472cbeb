/*
 * Spinner row that shows which grocery list holds the item and lets the user move it there.
 * bindView installs the ListsHandler's adapter and current position. onItemSelected passes a new
 * choice to the handler and, if the handler refuses the move, puts the spinner back on the
 * previous list.
 */
package com.obletix.GroceryIQ.itemdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.obletix.GroceryIQ.R;

public class ListsView extends SpinnerItemView {

	private ListsHandler mItemHandler;

	public ListsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mSpinner.setPromptId(R.string.lists_spinner_prompt);
		mLabel.setText(R.string.lists_label_caption);
	}

	@Override
	public DetailHandler getItemHandler() {
		return mItemHandler;
	}

	@Override
	public void setItemHandler(DetailHandler detailHandler) {
	    // When the handler is replaced, the old one's data-change listener is cleared before the
	    // new handler is stored.
	    if (detailHandler != mItemHandler) {
	        if (mItemHandler != null) {
	            mItemHandler.setDataChangeListener(null);
	        }
	        mItemHandler = (ListsHandler) detailHandler;
	    }
	}

	@Override
	public void bindView() {
		mSpinner.setAdapter(mItemHandler.getAdapter());
		mSpinner.setSelection(mItemHandler.getCurrentPosition());
	}

    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        int currentPosition = mItemHandler.getCurrentPosition();
        // Selecting the current list again, including the selection set by bindView, does nothing.
        if (position != currentPosition) {
            boolean changePosition = mItemHandler.setCurrentPosition(position);
            if (!changePosition) {
                // Restores the previous list after a refused move, such as when the target list
                // already has the same item.
                mSpinner.setSelection(currentPosition);
            }
        }
    }

}
