package com.obletix.GroceryIQ.app;

import android.app.ActionBar;
import android.widget.SpinnerAdapter;

import com.obletix.GroceryIQ.R;

/**
 * Configuration object used to define the data that will get rendered in
 * the ActionBar.
 *
 */
public class ActionBarInfo {

    /**
     * Callback interface that allows activities to pass in a reference to their ActionBarInfo
     * in a simple manner.
     *
     */
    public static interface ActionBarInfoCallBacks {
        public abstract int getActionBarNavigationListPosition();
    }

    /**
     * Used to define the title to display (e.g. "Help")
     */
    public String title;

    /**
     * basic placeholder. update this when we create the right way to manage subtitles
     */
    public String subTitle;

    /**
     * Showup nave on the left instead of the activity name.
     */
    public boolean showNavButton;

    /**
     * Populates the action bar with these actions.
     */
    public int menuLayout;

    /**
     * Resource that identifies the old header view, hidden when ActionBars are used.
     */
    public int activityHeader;

    /**
     * Resource that identifies the old footer view, hidden when ActionBars are used.
     */
    public int activityFooter;

    /**
     * The position to select as the default based upon the backing data
     * source for navigationListAdapter. If set to -1 then
     * no selection will be made.
     */
    public int navigationItemPosition;

    /**
     * Allows the title to be drawn as a drop-down list.
     */
    public int navigationMode;
    /**
     * Read only when navigationMode is NAVIGATION_MODE_LIST, and then passed to
     * setListNavigationCallbacks.
     */
    public SpinnerAdapter navigationListAdapter;
    public ActionBar.OnNavigationListener navigationListener;


    /**
     * Signals that no menu layout had been defined
     */
    public static final int MENULAYOUT_NONE = -1;


    /**
     * Interface used to keep track of who's implementing
     * ActionBar functionality.
     *
     */
    public static interface ActionBarListener {
        /**
         * Called by ActionBarDelegate on every onStart. The value it returns must not be null.
         */
        public abstract ActionBarInfo getActionBarInfo();
    }

    /**
     * Optional callbacks supplied by the Activity owning these settings.
     */
    public ActionBarInfoCallBacks actionBarInfoCallBacks;

    /**
     * Constructor
     *
     * @param title
     */
    public ActionBarInfo(String title) {
        // Shows the nav button and uses no menu layout.
        this(title, true);
    }

    /**
     * Constructor with Menu
     *
     * @param title
     * @param navButton
     */
    public ActionBarInfo(String title, boolean navButton) {
        // MENULAYOUT_NONE means no menu is inflated and getOptionsMenuItem has nothing to search.
        this(title, navButton, MENULAYOUT_NONE);
    }

    /**
     * Constructor with Menu
     *
     * @param title
     * @param navButton
     * @param menuLayout
     */
    public ActionBarInfo(String title, boolean navButton, int menuLayout) {
        // Set internal members
        this.title = title;
        // Empty rather than null, so readers get a string.
        subTitle="";
        showNavButton = navButton;
        this.menuLayout = menuLayout;

        // Setup default ActionBar header/footer
        activityHeader = R.id.activity_title_bar;
        // Default ids for the old title and footer bars. They are hidden on start only if present
        // in the layout.
        activityFooter = R.id.activity_footer_bar;

        // Set defaults (no drop down navigation, no options menu)
        navigationItemPosition = MENULAYOUT_NONE;
        // Standard mode means the navigation adapter and selection are ignored until a subclass
        // switches to list mode.
        navigationMode = ActionBar.NAVIGATION_MODE_STANDARD;
    }
}
