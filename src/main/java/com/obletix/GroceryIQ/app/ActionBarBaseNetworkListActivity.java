package com.obletix.GroceryIQ.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Network list variant. BaseNetworkListActivity handles analytics, so only delegate calls are
 * added.
 */
public abstract class ActionBarBaseNetworkListActivity extends BaseNetworkListActivity implements ActionBarInfo.ActionBarListener {
    /** ActionBar delegation */
    private ActionBarDelegate   mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create our action bar delegate
        mDelegate = new ActionBarDelegate(this);
    }

    /**
     * Returns whether ActionBars are used
     *
     * @return true if supported
     */
    protected boolean isActionBarSupported() {
        return ActionBarDelegate.sIsActionBarSupported;
    }

    /**
     * Returns the options menu item by id
     *
     * @param menuItem
     * @return MenuItem
     */
    protected MenuItem getOptionsMenuItem(int menuItem) {
        // Null when ActionBars are unsupported. When supported, a menu layout must have been
        // inflated.
        return mDelegate.getOptionsMenuItem(menuItem);
    }

    /**
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the menu layout from the settings loaded in onStart.
        mDelegate.onCreateOptionsMenu(menu);

        // Handle common
        super.onCreateOptionsMenu(menu);

        // Always true, which keeps the menu visible.
        return true;
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the Activity. Anything else returns false.
        return mDelegate.onOptionsItemSelected(item);
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        // Handle common
        super.onStart();

        // Analytics were already started by super.onStart(), so only the bar settings are applied.
        mDelegate.onStart();
    }
}
