package com.obletix.GroceryIQ.app;

import android.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;

/**
 * Adapts the two kinds of view switcher (the ActionBar navigation list and the classic Spinner)
 * to one callback, so a screen handles a switch the same way in both modes.
 */
public class ViewSwitcherEvents {

    /**
     * Receives the selection of either switcher.
     */
    public interface ItemSelectedListener {
        boolean onViewSwitcherItemSelected(int position, long itemId);
    }

    /**
     * Spinner (pre-ActionBar) form.
     */
    public static class ClassicListener implements AdapterView.OnItemSelectedListener {
        private final ItemSelectedListener mListener;

        public ClassicListener(ItemSelectedListener listener) {
            mListener = listener;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mListener.onViewSwitcherItemSelected(position, id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * ActionBar navigation list form.
     */
    public static class ActionBarListener implements ActionBar.OnNavigationListener {
        private final ItemSelectedListener mListener;

        public ActionBarListener(ItemSelectedListener listener) {
            mListener = listener;
        }

        @Override
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
            return mListener.onViewSwitcherItemSelected(itemPosition, itemId);
        }
    }
}
