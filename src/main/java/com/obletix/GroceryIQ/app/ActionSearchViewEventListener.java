/*
 * Adapts SearchView's query-text and close callbacks to an ActionSearchViewListener, passing each
 * event's argument through unchanged and returning the listener's result as the SearchView's
 * answer.
 */
package com.obletix.GroceryIQ.app;

import android.widget.SearchView;

/**
 * Forwards SearchView events to an ActionSearchViewListener
 */
public class ActionSearchViewEventListener implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /** The callback to forward events to */
    private ActionSearchViewListener mListener;

    /**
     * Constructor
     * @param listener
     */
    public ActionSearchViewEventListener(ActionSearchViewListener listener) {
        mListener = listener;
    }


    @Override
    public boolean onClose() {
        // A null listener yields false, meaning the event is not consumed, so SearchView goes on
        // with its own default handling.
        return (mListener != null ? mListener.onSearchViewClose() : false);
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        return (mListener != null ? mListener.onSearchViewQueryTextSubmit(query) : false);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return (mListener != null ? mListener.onSearchViewQueryTextChange(newText) : false);
    }
}
