package com.obletix.GroceryIQ.app;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obletix.GroceryIQ.MainTabActivity;

/**
 * A delegate helper class that coordinates the activites (that are launched
 * within a MainTabActivty) and the shared ActionBar. Because the ActionBar
 * is controlled by the MainTabActivty all events need to be forward as necessary.
 *
 */
public class MainTabActionBarDelegate {

	/** ActionBars */
    public static boolean sIsActionBarSupported = ActionBarUtils.isActionBarSupported();

	/** The Activity that is using the ActionBar */
	private Activity 		mActivityInstance;

	/** Used to tie this instance back to the main activity */
	public MainTabActivity 	mMainTabActivity;



	/**
	 * Constructor
	 *
	 * @param instance - Activity instance backing this delegate
	 */
	public MainTabActionBarDelegate(Activity instance) {
		// There is no listener check here. With ActionBar support, the later casts need the
		// Activity to implement MainTabActionBarListener.
		mActivityInstance = instance;
	}

	/**
     * An onBackPress() callback forwarded from the MainTabActivity
     */
	public boolean onBackPressed() {
	    // Result when the press is consumed here
	    boolean handled = true;

		// Without ActionBar support, every back press is treated as coming from a root Activity.
		boolean popStack = true;

		// A root Activity is one whose settings hide the nav button.
		if (sIsActionBarSupported) {
		    // Retrieve our ActionBar settings
		    MainTabActionBarInfo actionBarInfo = ((MainTabActionBarInfo.MainTabActionBarListener)mActivityInstance).getActionBarInfo();

			// Are we on our root Activity?
			popStack = !actionBarInfo.showNavButton;
		}

		// Go back to the Lists tab from a root Activity
		if (popStack) {
			// Needs onCreate to have found a MainTabActivity parent, since otherwise
			// mMainTabActivity is null.
			mMainTabActivity.replaceTabActivity(MainTabActivity.TabIdentifier.TAB_LISTS);
		}

		// False after switching to the Lists tab. True when not at a root, where nothing is done
		// here.
		return popStack ? false : handled;
	}

	/**
     * @see android.app.Activity#onCreate()
     */
    public void onCreate() {
        // Extract the parent Activity so that we can get the ActionBar functionality
        Activity parentActivity = mActivityInstance.getParent();

        // Save a pointer to the parent (if it is a MainTabActivity)
        if (parentActivity instanceof MainTabActivity) {
            // getParent() is set only for Activities embedded in a host such as a TabActivity.
            mMainTabActivity = (MainTabActivity)parentActivity;
        } else {
            // Just in case, set it to null
            mMainTabActivity = null;
        }
    }

    /**
     * @see android.app.Activity#onPause()
     */
    public void onPause() {
        if (sIsActionBarSupported) {
            if (mMainTabActivity != null) {
                // Unregistered on pause, so the MainTabActivity holds this listener only while it
                // is resumed.
                mMainTabActivity.unregisterActionBarListener((MainTabActionBarInfo.MainTabActionBarListener)mActivityInstance);
            }
        }
    }

    /**
     * @see android.app.Activity#onResume()
     */
    public void onResume() {
        if (sIsActionBarSupported) {
            if (mMainTabActivity != null) {
                // Registered again on each resume, which keeps register and unregister paired.
                mMainTabActivity.registerActionBarListener((MainTabActionBarInfo.MainTabActionBarListener)mActivityInstance);
            }
        }
    }

    /**
     * @see android.app.Activity#onStart()
     */
    public void onStart() {
        // The old header and footer are hidden in every case. The bar itself is configured only
        // when there is no tab host.
        if (sIsActionBarSupported) {
            // Grab the ActionBarInfo from this Activty
            MainTabActionBarInfo actionBarInfo = ((MainTabActionBarInfo.MainTabActionBarListener)mActivityInstance).getActionBarInfo();

            // Hide the header if available
            View oldHeader = mActivityInstance.findViewById(actionBarInfo.activityHeader);
            if (oldHeader != null) {
                oldHeader.setVisibility(View.GONE);
            }

            // Hide the footer if available
            View oldFooter = mActivityInstance.findViewById(actionBarInfo.activityFooter);
            if (oldFooter != null) {
                oldFooter.setVisibility(View.GONE);
            }

            // Set ActionBar settings if the Activity was not launched from within the
            // MainTabActivity
            if (mMainTabActivity == null) {
                // Grab the ActionBar from the Activty
                ActionBar actionBar = mActivityInstance.getActionBar();

                // getActionBar() is null when the window has no action bar.
                if (actionBar != null) {
                    // Use ActionBar settings (title and navigation button)
                    actionBar.setDisplayHomeAsUpEnabled(actionBarInfo.showNavButton);
                    actionBar.setTitle(actionBarInfo.title);
                }
            }
        }
    }

    /**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	public void onDispatchCreateOptionsMenu(Menu menu) {
	    // Nothing to do here
    }

    /**
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    public void onDispatchPrepareOptionsMenu(Menu menu) {
        // Nothing to do here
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
            if (mMainTabActivity != null) {
                // Inside the tab host, the menu belongs to the parent, so the lookup goes there.
                item = mMainTabActivity.getOptionsMenuItem(menuItem);
            }
        }

        // Null when unsupported or when there is no MainTabActivity parent.
        return item;
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    public boolean onDispatchOptionsItemSelected(MenuItem item) {
        // Only the home item is consumed
        return item.getItemId() == android.R.id.home;
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (sIsActionBarSupported) {
            // Inside the tab host, home is left to the parent. Only a standalone Activity finishes
            // itself.
            if (mMainTabActivity == null) {
                if (item.getItemId() == android.R.id.home) {
                    mActivityInstance.finish();
                    handled = true;
                }
            }
        }

        // False means the item was not consumed here.
        return handled;
    }
}
