package com.obletix.GroceryIQ.core;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Hides the soft keyboard when the user scrolls a list. A touch on the list installs this object
 * as its scroll listener. The next scroll state change hides the keyboard and removes the
 * listener, so each later touch re-arms it.
 */
public class HideKeyboardOnListScroll implements View.OnTouchListener, AbsListView.OnScrollListener {
    private ListView mListView;

    public HideKeyboardOnListScroll(ListView listView) {
        mListView = listView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == mListView) {
            mListView.setOnScrollListener(this);
        }
        // Returning false leaves the touch unconsumed, so the list still scrolls and handles
        // clicks.
        return false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Don't need this.
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (view == mListView) {
            InputMethodManager imm = 
                (InputMethodManager)mListView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mListView.getWindowToken(), 0);
            // Removing itself means the keyboard is hidden once per touch rather than on every
            // scroll state change.
            mListView.setOnScrollListener(null);
        }
    }
};
