// Stand-in for the Google Maps v1 add-on (com.google.android.maps), written from its callers here; not the real library.
package com.google.android.maps;

/**
 * One marker of an ItemizedOverlay: a position with a title and a snippet of text.
 */
public class OverlayItem {
    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }
}
