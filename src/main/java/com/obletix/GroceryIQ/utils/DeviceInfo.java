package com.obletix.GroceryIQ.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Hardware the device declares, as PackageManager reports it.
 */
public class DeviceInfo {

    /** A back camera that can autofocus, as barcode scanning needs. */
    public static boolean hasCameraFeatureWithAutoFocus(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    public static boolean hasMicrophone(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    public static boolean hasTelephonyFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
