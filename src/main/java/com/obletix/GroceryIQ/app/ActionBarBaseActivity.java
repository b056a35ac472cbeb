package com.obletix.GroceryIQ.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obletix.GroceryIQ.analytics.AnalyticsManager;

/**
 * Base Activity that hands ActionBar work to an ActionBarDelegate. Subclasses supply
 * getActionBarInfo(), which the delegate reads on every start.
 */
public abstract class ActionBarBaseActivity extends Activity implements ActionBarInfo.ActionBarListener {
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
	    // Returns null when ActionBars are unsupported. Otherwise the menu must already have been
	    // inflated from a menu layout.
	    return mDelegate.getOptionsMenuItem(menuItem);
	}

	/**
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delegate inflates only when ActionBars are supported and a menu layout is set. It
        // reads settings loaded in onStart, so onStart must come first.
        mDelegate.onCreateOptionsMenu(menu);

        // Handle common
        super.onCreateOptionsMenu(menu);

        // True keeps the menu showing even when the delegate added nothing.
        return true;
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is consumed, and it finishes the Activity. Every other item returns
        // false and never reaches super.
        return mDelegate.onOptionsItemSelected(item);
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        // Handle common
        super.onStart();

        mDelegate.onStart();

        // Paired with sessionStop() in onStop.
        AnalyticsManager.getInstance().sessionStart();
    }

    @Override
    protected void onStop() {
        // Handle common
        super.onStop();

        AnalyticsManager.getInstance().sessionStop();
    }
}
