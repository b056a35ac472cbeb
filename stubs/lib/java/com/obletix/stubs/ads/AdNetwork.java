// Stand-in for the ad network, not a real SDK.
package com.obletix.stubs.ads;

import android.graphics.Bitmap;
import android.util.SparseArray;

/**
 * Holds the ads the network would serve: one image per interstitial category and one for the
 * offers view. It holds none until a caller puts one in.
 */
public class AdNetwork {

    private static final SparseArray<Bitmap> sInterstitials = new SparseArray<Bitmap>();
    private static Bitmap sOffers;

    public static synchronized void putInterstitial(int categoryId, Bitmap image) {
        sInterstitials.put(categoryId, image);
    }

    /** The interstitial for the category, or null when the network has none. */
    public static synchronized Bitmap getInterstitial(int categoryId) {
        return sInterstitials.get(categoryId);
    }

    public static synchronized void putOffers(Bitmap image) {
        sOffers = image;
    }

    /** The offers ad, or null when the network has none. */
    public static synchronized Bitmap getOffers() {
        return sOffers;
    }

    public static synchronized void clear() {
        sInterstitials.clear();
        sOffers = null;
    }
}
