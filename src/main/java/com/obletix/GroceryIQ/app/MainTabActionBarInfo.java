package com.obletix.GroceryIQ.app;

import android.view.Menu;
import android.view.MenuItem;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.MainTabActivity;
import com.obletix.GroceryIQ.R;

/**
 * Additional ActionBar functionality for the MainTabActivity
 *
 */
public class MainTabActionBarInfo extends ActionBarInfo {
    /**
     * Signals that no menu layout had been defined
     */
    public static final int MENULAYOUT_NONE = -1;

	/**
	 * Used to display the options menu at the beginning for this tab
	 */
	public MainTabActivity.TabIdentifier tab;

	/**
     * Signals that no menu layout group had been defined
     */
	public static final int MENUGROUP_NONE = -1;

	/**
	 * Optional menu group used to identify menu items by group instead
	 * of adding new menus for the same item.
	 */
	public int menuGroup;


	/**
     * Interface used to keep track of who's implementing
     * MainTabActionBar functionality.
     *
     */
    public static interface MainTabActionBarListener {
        /**
         * Each Activity that wishes to provide MainTabActionBar settings must implement this callback
         * and return a reference to their MainTabActionBarInfo.
         * @return ActionBar settings for the activity
         */
        public MainTabActionBarInfo getActionBarInfo();

        /**
         * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
         */
        public void dispatchCreateOptionsMenu(Menu menu);

        /**
         * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
         */
        public void dispatchPrepareOptionsMenu(Menu menu);

        /**
         * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
         */
        public boolean dispatchOptionsItemSelected(MenuItem item);
    }


	/**
     * Constructor with Menu
     *
     * @param tab
     * @param title
     */
    public MainTabActionBarInfo(MainTabActivity.TabIdentifier tab, String title) {
        // Shows the nav button, so MainTabActionBarDelegate treats this as a non-root Activity on
        // back press.
        this(tab, title, true);
    }

    /**
     * Constructor with Menu
     *
     * @param tab
     * @param title
     * @param navButton
     */
    public MainTabActionBarInfo(MainTabActivity.TabIdentifier tab, String title, boolean navButton) {
        // Passes this class's own MENULAYOUT_NONE. It is also -1, so base checks against
        // ActionBarInfo.MENULAYOUT_NONE still match.
        this(tab, title, navButton, MENULAYOUT_NONE, MENUGROUP_NONE);
    }

    /**
     * Constructor with Menu
     *
     * @param tab
     * @param title
     * @param navButton
     * @param menuItem
     * @param menuGroup
     */
    public MainTabActionBarInfo(MainTabActivity.TabIdentifier tab, String title, boolean navButton, int menuItem, int menuGroup) {
        // Set defaults for base members
        super(title, navButton, menuItem);

        // Set internal members
        this.tab = tab;
        // MENUGROUP_NONE (-1) means no menu group.
        this.menuGroup = menuGroup;

        // Setup default ActionBar header
        activityHeader = R.id.list_tab_header;
        // Runs after super(), replacing its default header id. The footer keeps the base default
        // and the subtitle becomes the app name.
        subTitle= GroceryIQApp.getAppName();
    }
}
