/*
 * Backs each ad with an ImageView made from the ad network's bitmap, keeping interstitials per
 * category id in a SparseArray and the single offers view in a field. The create methods load a
 * view into the caller's container and call the listener, while getInterstitialView and
 * setOffersViewParent move a loaded view to another parent, detaching it first. When the network
 * returns no bitmap, nothing is added, stored or reported, and the viewable calls only write to
 * the log.
 */
package com.obletix.GroceryIQ.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obletix.stubs.ads.AdNetwork;

/**
 * AdManager over the ad network: an ad is the network's image for a category (or for the offers
 * view), shown in an ImageView. Without an ad from the network nothing is loaded and no listener is
 * called.
 */
public class GiqAdManager implements AdManager {

    private static final String TAG = "GiqAdManager";

    // The application context, so the views can move between activities.
    private final Context mContext;
    /**
     * Loaded interstitials by category id. No entry is ever removed, so a category stays available
     * once loaded.
     */
    private final SparseArray<View> mInterstitialViews = new SparseArray<View>();
    private View mOffersView;
    private OffersViewListener mOffersViewListener;

    public GiqAdManager(Context context) {
        mContext = context;
    }

    public void createInterstitialView(RelativeLayout container, int categoryId, InterstitialViewListener listener) {
        // A null bitmap ends the call before the container, the map or the listener is touched, so
        // isInterstitialViewAvailable stays false for that category.
        Bitmap image = AdNetwork.getInterstitial(categoryId);
        if (image == null) {
            Log.d(TAG, "no interstitial for category " + categoryId);
            return;
        }
        View view = newAdView(image);
        container.addView(view);
        mInterstitialViews.put(categoryId, view);
        // The listener is called without a null check, so callers must pass one.
        listener.onInterstitialViewLoaded(categoryId);
    }

    public boolean isInterstitialViewAvailable(int categoryId) {
        return mInterstitialViews.get(categoryId) != null;
    }

    public View getInterstitialView(int categoryId) {
        View view = mInterstitialViews.get(categoryId);
        // The caller adds it to its own container, so it leaves the one it was loaded in.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // The view stays in the map, so repeated calls return the same view.
        return view;
    }

    public void setInterstitialViewViewable(int categoryId, boolean viewable, InterstitialViewListener listener) {
        Log.d(TAG, "interstitial " + categoryId + (viewable ? " on screen" : " off screen"));
    }

    public void createOffersView(ViewGroup container, OffersViewListener listener) {
        // The listener is stored before the bitmap check, so it is kept even when nothing loads,
        // and mOffersView keeps any view from an earlier call.
        mOffersViewListener = listener;
        Bitmap image = AdNetwork.getOffers();
        if (image == null) {
            Log.d(TAG, "no offers view");
            return;
        }
        mOffersView = newAdView(image);
        container.addView(mOffersView);
        if (mOffersViewListener != null) {
            mOffersViewListener.onOffersViewLoaded();
        }
    }

    public boolean isOffersViewAvailable() {
        return mOffersView != null;
    }

    public void setOffersViewListener(OffersViewListener listener) {
        mOffersViewListener = listener;
    }

    public void setOffersViewParent(ViewGroup parent) {
        // Nothing happens when no offers view is loaded or it already sits in parent; otherwise it
        // is detached first, because a view may have only one parent.
        if (mOffersView == null || mOffersView.getParent() == parent) {
            return;
        }
        if (mOffersView.getParent() != null) {
            ((ViewGroup) mOffersView.getParent()).removeView(mOffersView);
        }
        parent.addView(mOffersView);
    }

    public void setOffersViewViewable(boolean viewable) {
        Log.d(TAG, "offers view" + (viewable ? " on screen" : " off screen"));
    }

    private View newAdView(Bitmap image) {
        ImageView view = new ImageView(mContext);
        view.setImageBitmap(image);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }
}
