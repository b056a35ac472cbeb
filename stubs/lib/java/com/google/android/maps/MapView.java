// Stand-in for the Google Maps v1 add-on (com.google.android.maps), written from its callers here; not the real library.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A map screen area as a plain View: it keeps a centre, a zoom level and overlays, and hands
 * touches, then taps, to the overlays (last added first); what they leave goes to the View itself
 * (click listener). It draws no map. Positions map to pixels linearly around the centre, with
 * 256 * 2^zoom pixels for 360 degrees.
 */
public class MapView extends View {
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    GeoPoint mCenter = new GeoPoint(0, 0);
    int mZoom = 1;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public MapController getController() {
        return mController;
    }

    private double pixelsPerMicrodegree() {
        return 256.0 * (1 << mZoom) / 360E6;
    }

    Point toPixels(GeoPoint point) {
        double scale = pixelsPerMicrodegree();
        int x = getWidth() / 2 + (int) Math.round((point.getLongitudeE6() - mCenter.getLongitudeE6()) * scale);
        int y = getHeight() / 2 - (int) Math.round((point.getLatitudeE6() - mCenter.getLatitudeE6()) * scale);
        return new Point(x, y);
    }

    private GeoPoint fromPixels(float x, float y) {
        double scale = pixelsPerMicrodegree();
        int lat = mCenter.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) / scale);
        int lng = mCenter.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) / scale);
        return new GeoPoint(lat, lng);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = mOverlays.size() - 1; i >= 0; i--) {
            if (mOverlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint point = fromPixels(event.getX(), event.getY());
            for (int i = mOverlays.size() - 1; i >= 0; i--) {
                if (mOverlays.get(i).onTap(point, this)) {
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
