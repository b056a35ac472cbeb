/*
 * Returns the newest last-known location across every location provider, or null when no provider
 * has one or location access is denied.
 */
package com.obletix.mobile.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.List;

public class DeviceInfo {

    public static Location getDeviceLocation(Context context) {

        Location result;
        try {
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            List<String> locationProviders = locationManager.getAllProviders();
            result = null;
            for (String locationProvider : locationProviders) {
                Location location = locationManager.getLastKnownLocation(locationProvider);
                // examine all providers and pick the most recent
                if (location != null && (result == null || (location.getTime() > result.getTime()))) {
                    result = location;
                }
            }
        } catch (SecurityException se) {
            // Missing permission is logged and handled the same as having no fix.
            Log.e("getDeviceLocation", "accessing location not permitted");
            result = null;
        }
        return (result);
    }
}
