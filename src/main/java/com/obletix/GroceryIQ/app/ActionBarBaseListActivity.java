package com.obletix.GroceryIQ.app;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obletix.GroceryIQ.analytics.AnalyticsManager;

/**
 * List variant of the ActionBar base. The delegate requires this class to implement
 * ActionBarListener.
 */
public abstract class ActionBarBaseListActivity extends ListActivity implements ActionBarInfo.ActionBarListener {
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
        // Null without ActionBar support. With support, a menu layout must have been inflated
        // first.
        return mDelegate.getOptionsMenuItem(menuItem);
    }

    /**
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflation needs the settings the delegate loads in onStart. Without a menu layout,
        // nothing is inflated.
        mDelegate.onCreateOptionsMenu(menu);

        // Handle common
        super.onCreateOptionsMenu(menu);

        // Always true, so the menu is displayed whether or not items were added.
        return true;
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes only the home item, by finishing. Other items return false and super is not
        // consulted.
        return mDelegate.onOptionsItemSelected(item);
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        // Handle common
        super.onStart();

        // Reloads the ActionBarInfo and applies it to the bar each time the Activity becomes
        // visible.
        mDelegate.onStart();

        // Balanced by sessionStop() in onStop.
        AnalyticsManager.getInstance().sessionStart();
    }

    @Override
    protected void onStop() {
        // Handle common
        super.onStop();

        AnalyticsManager.getInstance().sessionStop();
    }
}
