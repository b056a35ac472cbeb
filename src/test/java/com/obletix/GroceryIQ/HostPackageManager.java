package com.obletix.GroceryIQ;

import android.app.ApplicationPackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host's package manager answer that Robolectric lacks: the name of the SDK sandbox package,
 * which Android 15 asks for whenever an activity is launched through ActivityThread (as the tab
 * host's LocalActivityManager does). robolectric.properties names it for every test.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected String getSdkSandboxPackageName() {
        return "com.android.sdksandbox";
    }
}
