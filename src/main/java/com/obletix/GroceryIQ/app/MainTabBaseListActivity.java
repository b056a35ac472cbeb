package com.obletix.GroceryIQ.app;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obletix.GroceryIQ.MainTabActivity;
import com.obletix.GroceryIQ.analytics.AnalyticsManager;

/**
 * Base of the list screens hosted in a MainTabActivity tab. The host owns the ActionBar and the
 * options menu; a MainTabActionBarDelegate registers this screen with the host while it is
 * resumed, and the host calls the dispatch methods for the menu.
 */
public abstract class MainTabBaseListActivity extends ListActivity implements MainTabActionBarInfo.MainTabActionBarListener {
    /** ActionBar delegation */
    private MainTabActionBarDelegate mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDelegate = new MainTabActionBarDelegate(this);
        mDelegate.onCreate();
    }

    /**
     * @return the hosting MainTabActivity, or null when not hosted
     */
    public MainTabActivity getMainTabActivity() {
        return mDelegate.mMainTabActivity;
    }

    protected boolean isActionBarSupported() {
        return MainTabActionBarDelegate.sIsActionBarSupported;
    }

    /**
     * @return the item of the host's options menu, or null
     */
    protected MenuItem getOptionsMenuItem(int menuItem) {
        return mDelegate.getOptionsMenuItem(menuItem);
    }

    @Override
    public void dispatchCreateOptionsMenu(Menu menu) {
        mDelegate.onDispatchCreateOptionsMenu(menu);
    }

    @Override
    public void dispatchPrepareOptionsMenu(Menu menu) {
        mDelegate.onDispatchPrepareOptionsMenu(menu);
    }

    @Override
    public boolean dispatchOptionsItemSelected(MenuItem item) {
        return mDelegate.onDispatchOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mDelegate.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * The delegate switches a root screen to the Lists tab; only otherwise does back go on to
     * the default handling.
     */
    @Override
    public void onBackPressed() {
        if (mDelegate.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mDelegate.onStart();

        AnalyticsManager.getInstance().sessionStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        AnalyticsManager.getInstance().sessionStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDelegate.onResume();
    }

    @Override
    protected void onPause() {
        mDelegate.onPause();
        super.onPause();
    }
}
