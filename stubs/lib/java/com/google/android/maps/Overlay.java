// Stand-in for the Google Maps v1 add-on (com.google.android.maps), written from its callers here; not the real library.
package com.google.android.maps;

import android.view.MotionEvent;

/**
 * Something laid over a MapView that may handle its taps and touches. The MapView offers each
 * event to its overlays, last added first, until one returns true.
 */
public abstract class Overlay {

    /**
     * A tap at point on the map; return true when handled.
     */
    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }

    /**
     * A touch event on the map; return true when handled.
     */
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }
}
