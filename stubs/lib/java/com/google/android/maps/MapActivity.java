// Stand-in for the Google Maps v1 add-on (com.google.android.maps), written from its callers here; not the real library.
package com.google.android.maps;

import android.app.Activity;

/**
 * Base of an activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {

    /**
     * Whether the map shows route information.
     */
    protected abstract boolean isRouteDisplayed();
}
