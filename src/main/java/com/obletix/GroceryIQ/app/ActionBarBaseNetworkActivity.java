package com.obletix.GroceryIQ.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base network Activity for ActionBars
 */
public abstract class ActionBarBaseNetworkActivity extends BaseNetworkActivity implements ActionBarInfo.ActionBarListener {
    /** ActionBar delegation */
    private ActionBarDelegate   mDelegate;


    /**
     * Network base variant. The analytics session start and stop already happen in
     * BaseNetworkActivity.
     */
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
	    // Null without ActionBar support. Otherwise it requires a menu inflated from a menu
	    // layout.
	    return mDelegate.getOptionsMenuItem(menuItem);
	}

	/**
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflation depends on settings the delegate loads in onStart.
        mDelegate.onCreateOptionsMenu(menu);

        // Handle common
        super.onCreateOptionsMenu(menu);

        // True so the menu is shown even when no layout was inflated.
        return true;
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled, by finishing.
        return mDelegate.onOptionsItemSelected(item);
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        // Handle common
        super.onStart();

        // super.onStart() already opened the analytics session, so it is not repeated here.
        mDelegate.onStart();
    }
}
