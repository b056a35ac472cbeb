package com.obletix.GroceryIQ.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Sponsored ads: one interstitial per featured category, shown before the category's coupons, and
 * one offers view shown as a gallery of the coupons tab.
 */
public interface AdManager {

    interface InterstitialViewListener {
        void onInterstitialViewLoaded(int categoryId);
    }

    interface OffersViewListener {
        void onOffersViewLoaded();
    }

    /** Loads the category's interstitial into the container; the listener hears when it is loaded. */
    void createInterstitialView(RelativeLayout container, int categoryId, InterstitialViewListener listener);

    boolean isInterstitialViewAvailable(int categoryId);

    /** The loaded interstitial, taken out of its container so the caller can show it, or null. */
    View getInterstitialView(int categoryId);

    /** Tells the ad network whether the interstitial is on screen. Callers pass no listener. */
    void setInterstitialViewViewable(int categoryId, boolean viewable, InterstitialViewListener listener);

    /** Loads the offers view into the container; the listener hears when it is loaded. */
    void createOffersView(ViewGroup container, OffersViewListener listener);

    boolean isOffersViewAvailable();

    void setOffersViewListener(OffersViewListener listener);

    /** Moves the loaded offers view into the given parent. */
    void setOffersViewParent(ViewGroup parent);

    /** Tells the ad network whether the offers view is on screen. */
    void setOffersViewViewable(boolean viewable);
}
