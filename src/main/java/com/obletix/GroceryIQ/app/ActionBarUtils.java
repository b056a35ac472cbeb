package com.obletix.GroceryIQ.app;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Helper class that assists in ActionBar initialization and configuration.
 *
 */
public class ActionBarUtils {

    /** ActionBar helper members */
    private static int mUseActionBars = -1;


    /** Constants */
    private static final int    DEFAULT_ACTION_BUTTON_WIDTH            = 56;
    /**
     * Compared against the screen width in dp. Screens 480 dp or wider keep a single, unsplit bar.
     */
    private static final int    SPLIT_ACTIONBAR_WIDTH_CUTOFF        = 480;



    /** ActionBar helper members */
    private static int mSearchViewPaddingRight                            = -1;
    /**
     * -1 means not read yet. Once read, the width is cached for the process and never refreshed
     * here.
     */
    private static int mScreenWidthDp                                = -1;

    //-----------------------------------------------------------------------
    // Public Methods
    //-----------------------------------------------------------------------

    /**
     * @return how much padding to add to the right side of the search view (if any)
     */
    public static int getSearchViewPaddingRight(Activity activity) {
        int paddingRight = 0;

        // isActionBarSplit tolerates a null context, so the null check on activity comes second.
        if (isActionBarSplit(activity) && (activity != null)) {
            if (mSearchViewPaddingRight == -1) {

                // Determine how much padding to add
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Converts the dp width to pixels, truncated by the cast. For example, 56 × 1.5 =
                // 84 and 56 × 1.33 ≈ 74.
                mSearchViewPaddingRight = (int)(DEFAULT_ACTION_BUTTON_WIDTH * metrics.density);
            }

            // Zero padding when the bar is not split.
            paddingRight = mSearchViewPaddingRight;
        }

        return paddingRight;
    }

    /**
     * @return true if we are to use an ActionBarSplit
     */
    public static boolean isActionBarSplit(Context context) {
        // Split is the default, and is also the answer when no width has been cached yet.
        boolean isSplit = true;

        if (mScreenWidthDp == -1) {
            if (context != null) {
                mScreenWidthDp = context.getResources().getConfiguration().screenWidthDp;
            } else {
                // Returns without caching, so a later call with a context can still read the real
                // width.
                return isSplit;
            }
        }

        if (mScreenWidthDp >= SPLIT_ACTIONBAR_WIDTH_CUTOFF) {
            isSplit = false;
        }

        return isSplit;
    }

    /**
     * @return true if ActionBars are supported.
     */
    public static boolean isActionBarSupported() {
        if (mUseActionBars == -1) {
            boolean useActionBars = false;

            // ActionBars are used only from ICE_CREAM_SANDWICH onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                useActionBars = true;
            }

            // Cached as -1 (unknown), 1 or 0, so the SDK check runs once.
            mUseActionBars = useActionBars == true ? 1 : 0;
        }
        return mUseActionBars == 1;
    }

}
