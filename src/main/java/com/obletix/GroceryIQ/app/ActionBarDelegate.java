package com.obletix.GroceryIQ.app;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * A delegate helper class that allows activities that do not extend from
 * the ActionBarxxx classes to still gain access to ActionBar functionality
 * by using this class in composition instead.
 *
 */
public class ActionBarDelegate {
	/** ActionBars */
    public static boolean sIsActionBarSupported = ActionBarUtils.isActionBarSupported();

	/** The Activity that is using the ActionBar */
	private Activity 		mActivityInstance;

	/** The ActionBar settings */
	private ActionBarInfo 	mActionBarInfo;

	/** The Options Menu */
	private Menu			mOptionsMenu;


	/**
	 * Constructor
	 *
	 * @param instance - Activity instance backing this delegate
	 */
	public ActionBarDelegate(Activity instance) {
		mActivityInstance = instance;

		// Check to make sure that Activity supports the necessary callback
		if (!(mActivityInstance instanceof ActionBarInfo.ActionBarListener)) {
			// Fails at construction rather than later, because onStart casts the Activity to this
			// listener.
			throw new RuntimeException("Must implement " + ActionBarInfo.ActionBarListener.class.getName());
		}
	}

	/**
     * Returns the options menu item by id
     *
     * @param menuItem
     * @return MenuItem
     */
    public MenuItem getOptionsMenuItem(int menuItem) {
        MenuItem item = null;

        if (sIsActionBarSupported) {
            // mOptionsMenu is set only when a menu layout was inflated. With MENULAYOUT_NONE it
            // stays unset, so callers need a menu layout.
            item = mOptionsMenu.findItem(menuItem);
        }

        // Null when ActionBars are unsupported.
        return item;
    }

	/**
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    public void onCreateOptionsMenu(Menu menu) {
        if (sIsActionBarSupported) {
            // mActionBarInfo is loaded in onStart, so onStart must run before the menu is created.
            if (mActionBarInfo.menuLayout != ActionBarInfo.MENULAYOUT_NONE) {
                MenuInflater inflater = mActivityInstance.getMenuInflater();
                inflater.inflate(mActionBarInfo.menuLayout, menu);
                // Kept so getOptionsMenuItem can look items up later.
                mOptionsMenu = menu;
            }
        }
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (sIsActionBarSupported) {
            // android.R.id.home is the "Up" icon shown when showNavButton is true.
            if (item.getItemId() == android.R.id.home) {
                // "Up" navigational mode (back button efect)
                mActivityInstance.finish();
                handled = true;
            }
        }

        // False lets the caller know the item was not consumed.
        return handled;
    }

    /**
     * Applies the Activity's ActionBar settings and hides the old header/footer views
     */
    public void onStart() {
        // The settings are fetched again on every start, so changes the Activity makes between
        // starts are applied.
        if (sIsActionBarSupported) {
            // Grab the ActionBarInfo
            mActionBarInfo = ((ActionBarInfo.ActionBarListener)mActivityInstance).getActionBarInfo();


            // Grab the ActionBar instance
            ActionBar bar = mActivityInstance.getActionBar();

            // Set base properties
            bar.setDisplayHomeAsUpEnabled(mActionBarInfo.showNavButton);
            // Both calls follow showNavButton, so the icon shows the Up arrow and is clickable
            // together.
            bar.setHomeButtonEnabled(mActionBarInfo.showNavButton);
            bar.setTitle(mActionBarInfo.title);
            // Adapter and listener are used only in NAVIGATION_MODE_LIST. In standard mode they
            // are ignored.
            bar.setNavigationMode(mActionBarInfo.navigationMode);

            // Load spinner navigation if needed
            if (mActionBarInfo.navigationMode == ActionBar.NAVIGATION_MODE_LIST) {
                // Initialize properties
                bar.setListNavigationCallbacks(mActionBarInfo.navigationListAdapter, mActionBarInfo.navigationListener);

                // Set selected position
                if (mActionBarInfo.navigationItemPosition != ActionBarInfo.MENULAYOUT_NONE) {
                	// Here -1 (MENULAYOUT_NONE) means no selection, which is the default the
                	// ActionBarInfo constructor sets.
                	bar.setSelectedNavigationItem(mActionBarInfo.navigationItemPosition);
                }
            }

            // Remove the old header view
            View view = mActivityInstance.findViewById(mActionBarInfo.activityHeader);
            // findViewById returns null when the layout lacks the view, so only views that exist
            // are hidden.
            if (view != null) {
                view.setVisibility(View.GONE);
            }

            // Remove the old footer view
            view = mActivityInstance.findViewById(mActionBarInfo.activityFooter);
            // Same null guard for a layout without the footer.
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }
}
