// Stand-in for the Google Maps v1 add-on (com.google.android.maps), written from its callers here; not the real library.
package com.google.android.maps;

/**
 * Sets where a MapView is centred and how far it is zoomed in.
 */
public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    /**
     * @return the zoom level now in effect (1..21)
     */
    public int setZoom(int zoomLevel) {
        mMapView.mZoom = Math.max(1, Math.min(21, zoomLevel));
        mMapView.invalidate();
        return mMapView.mZoom;
    }

    public void setCenter(GeoPoint point) {
        mMapView.mCenter = point;
        mMapView.invalidate();
    }

    /**
     * Moves the centre to point; the stand-in moves at once.
     */
    public void animateTo(GeoPoint point) {
        setCenter(point);
    }
}
