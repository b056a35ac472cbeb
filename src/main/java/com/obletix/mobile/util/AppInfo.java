/*
 * Collects app and device identity once, at startup, into a single shared instance: the package
 * name, version name, label, Android API level, manufacturer and model, a user-agent string built
 * from these, and a zero-padded installation id. initAppInfoInstance must be called first, with
 * any Context, and getInstance throws until that call has happened. All values are computed in the
 * constructor and are only read afterwards, through the getters.
 */
package com.obletix.mobile.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

public class AppInfo {

    private static AppInfo sAppInfo;

    private String mAppId;
    private String mAppInstallationId;
    private String mAppVersion;
    private String mAppDisplayName;

    private String mOSName;
    private String mOSVersion;
    private String mDeviceType;    // "Samsung SPH-L710"
    private String mUserAgent;

    /**
     * Creates the shared instance; a second call throws instead of replacing it, and synchronized
     * keeps two concurrent first calls from both building one.
     */
    public synchronized static void initAppInfoInstance(Context context) {
    	if (sAppInfo != null) {
    		throw new IllegalStateException("initAppInfoInstance has already been called!");
    	} else {
            sAppInfo = new AppInfo(context);
    	}
    }

    public static AppInfo getInstance() {
    	if (sAppInfo != null) {
    		return (sAppInfo);
    	} else {
    		throw new IllegalStateException("Attempting to access instance of AppInfo before initializing it!");
    	}
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getOSName() {
        return mOSName;
    }

    public String getOSVersion() {
        return mOSVersion;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public String getAppInstallationId() {
        return mAppInstallationId;
    }

    public String getAppDisplayName() {
        return mAppDisplayName;
    }

	/**
	 * Order matters: initUserAgent reads the display name, version and OS name, so those
	 * initializers must run before it.
	 */
	protected AppInfo(Context context) {
		initAppId(context);
		initAppVersion(context);
		initAppDisplayName(context);
		initOSName();
		initOSVersion();
		initDeviceType();
		initUserAgent();
		initAppInstallationId(context);
	}

    private void initAppId(Context context) {
        mAppId = context.getApplicationContext().getPackageName();
    }

	private void initAppVersion(Context context) {
	    // Stays null if the package lookup fails; the asserts only act when Java assertions are
	    // enabled, so otherwise the user agent gets the text "null" for the version.
	    mAppVersion = null;
	    try {
	        String pkgName = context.getApplicationContext().getPackageName();
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
	        mAppVersion = packageInfo.versionName;
	        assert(mAppVersion != null && mAppVersion.trim().length() > 0);
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	        assert(false);  // we better be able to find our own package
	    }
	}

	private void initOSName() {
	    mOSName = "Android";
	}

	private void initOSVersion() {
		// Stores the numeric API level, such as "33", not the release string that the user agent
		// uses.
		mOSVersion = Integer.toString(Build.VERSION.SDK_INT);
	}

	private void initDeviceType() {
	    mDeviceType = Build.MANUFACTURER + " " + Build.MODEL;
	}

	// format: "<display name> <version> (<os>; <os> OS <release>; <locale>)"
	private void initUserAgent() {
	    StringBuilder userAgentBuilder = new StringBuilder(getAppDisplayName());
	    userAgentBuilder.append(" ").append(mAppVersion);
	    userAgentBuilder.append(" ").append("(").append(mOSName).append(';');
	    userAgentBuilder.append(" ").append(mOSName).append(" OS ").append(Build.VERSION.RELEASE).append(';');
	    userAgentBuilder.append(" ").append(Locale.getDefault()).append(')');
        mUserAgent = userAgentBuilder.toString();
	}

	private void initAppInstallationId(Context context) {
	    // Strips dashes and left-pads with zeros to 32 characters: a 20-character id gets the
	    // initial "0" plus 11 more, giving 32, while an id of 31 or more characters gets only the
	    // single leading "0".
	    String appInstallationId = Installation.id(context).replace("-", "");
	    StringBuilder temp = new StringBuilder("0");
	    for (int i=0; i<31 - appInstallationId.length(); i++) {
	        temp.append('0');
	    }
	    temp.append(appInstallationId);
	    mAppInstallationId = temp.toString();
    }

	private void initAppDisplayName(Context context) {
	    int appNameResId = context.getApplicationContext().getApplicationInfo().labelRes;
	    assert(appNameResId != 0);
	    mAppDisplayName = context.getApplicationContext().getString(appNameResId);
	    assert(mAppDisplayName != null && mAppDisplayName.trim().length() > 0);
	}
}
