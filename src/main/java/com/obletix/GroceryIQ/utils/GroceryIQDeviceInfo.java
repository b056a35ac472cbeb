package com.obletix.GroceryIQ.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

public class GroceryIQDeviceInfo {
    /**
     * Get the phone type of a device.
     *
     * @param context Context
     * @return String containing device type
     */
    public static String getDeviceType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the numeric phone type constant as a decimal string.
        return String.valueOf(telephonyManager.getPhoneType());
    }

    /**
     * Get the DeviceId used with the web services interfaces, left-padded with zeros
     * to 32 characters.
     * @param context Context
     */
    public static String getWebServiceDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceTypeStr = "0";
        try {
            // If the lookup throws, "0" is kept and later padded to 32 zeros.
            deviceTypeStr = telephonyManager.getDeviceId();
        } catch (Exception e) {
            System.out.println("problem retrieving device software version, permission not set?");
        }
        // A null ID is returned as null. Fifteen zeros is replaced by a fixed 32-character value.
        // Any other ID gets leading zeros up to 32 characters, e.g. a 15-digit ID gets 17.
        if (deviceTypeStr != null) {
            if (deviceTypeStr.equals("000000000000000")) {
                deviceTypeStr = "000000000000100080000016cbaf0e5f";
            } else {
                String temp = "0";
                // Adds 31 minus length zeros after the first one, so an ID of 32 or more
                // characters still gains one leading zero.
                for (int ix = 0; ix < (31 - deviceTypeStr.length()); ix++) {
                    temp += "0";
                }
                deviceTypeStr = temp + deviceTypeStr;
            }
        }

        return deviceTypeStr;
    }

    /**
     * Get the SoftwareVersion associated with a device.
     *
     * @param context Context
     * @return String containing software version
     */
    public static String getSoftwareVersion(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String sversion = "0";
        try {
            sversion = telephonyManager.getDeviceSoftwareVersion();
        } catch (Exception e) {
            System.out.println("problem retrieving device software version, permission not set?");
        }

        // Null from the platform becomes "1.0"; an exception leaves "0".
        if (sversion == null) {
            sversion = "1.0";
        }

        return sversion;
    }

    /**
     * Get the Android release version of the device.
     * @return String containing Android build version info
     */
    public static String getAndroidBuildVersion() {
        new Build.VERSION();
        return Build.VERSION.RELEASE;
    }

    /**
     * Get the name of the OS for a client.
     *
     * @return String containing name of OS
     */
    public static String getOSName() {
        return "Android";
    }

    /**
     * Get the AppVersion.
     *
     * @param context Context
     * @return String containing application version
     */
    public static String getAppVersion(Context context) {
        // Kept only when the package lookup fails.
        String vName = "1.0";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            vName = pi.versionName;
        } catch (PackageManager.NameNotFoundException npe) {
            npe.printStackTrace();
        }
        return vName;
    }

    /**
     * Get the Manufacturer of the device.
     * @return String containing device manufacturer
     */
    public static String getDeviceManufacturer() {
        new Build();
        return Build.MANUFACTURER;
    }

    /**
     * Get the Model of the device.
     * @return String containing device model name
     */
    public static String getDeviceModel() {
        new Build();
        return Build.MODEL;
    }

    /**
     * Get the last known Location of the device from the first provider that has one.
     */
    public static Location getDeviceLocation(Context context) {
        Location	result = null;

        try {
            LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = lm.getAllProviders();

            // Providers are tried in list order and the first non-null last-known fix wins, even
            // if a later provider has a newer one.
            for (int i = 0; i < providers.size(); i++) {
                String	provider = providers.get(i);

                result = lm.getLastKnownLocation(provider);

                if (result != null) {
                    break;
                }
            }
        }
        catch (SecurityException e) {
            Log.e("getDeviceLocation", "accessing location not permitted");
        }

        return result;
    }

    /**
     * Quick and dirty way to check for an emulator instance of the sdk.
     * @return Returns true if an emulator instance of the sdk is found.
     */
    public static boolean isEmulator() {
        // Exact, case-sensitive match on the model name.
        return ("sdk").equals(GroceryIQDeviceInfo.getDeviceModel());
    }
}
