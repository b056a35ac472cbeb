package com.obletix.GroceryIQ.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obletix.GroceryIQ.analytics.AnalyticsManager;
import com.google.android.maps.MapActivity;

/**
 * MapActivity variant of the ActionBar base, with the same delegate wiring and analytics pairing.
 */
public abstract class ActionBarBaseMapActivity extends MapActivity implements ActionBarInfo.ActionBarListener {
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
	    // Null when unsupported. When supported, it needs a menu inflated from a menu layout.
	    return mDelegate.getOptionsMenuItem(menuItem);
	}

	/**
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs before super. It inflates only with ActionBar support and a menu layout set in the
        // settings loaded by onStart.
        mDelegate.onCreateOptionsMenu(menu);

        // Handle common
        super.onCreateOptionsMenu(menu);

        // Returning true shows the menu even if it is empty.
        return true;
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the Activity and returns true. All other items return false.
        return mDelegate.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // Handle common
        super.onStart();

        mDelegate.onStart();

        // Each start opens an analytics session that onStop closes.
        AnalyticsManager.getInstance().sessionStart();
    }

    @Override
    protected void onStop() {
        // Handle common
        super.onStop();

        AnalyticsManager.getInstance().sessionStop();
    }
}
