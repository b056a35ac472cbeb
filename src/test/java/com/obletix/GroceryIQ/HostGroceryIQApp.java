package com.obletix.GroceryIQ;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.obletix.mobile.networking.NetworkStatusUpdateService;

import org.robolectric.Robolectric;

/**
 * The host's part of starting the app under Robolectric (robolectric.properties names it): Android
 * creates a bound local service and hands its binder to the caller of bindService; Robolectric does
 * that only for the services it is told about. This registers the app's always-bound service, then
 * runs GroceryIQApp.onCreate as Android would.
 */
public class HostGroceryIQApp extends GroceryIQApp {
    @Override
    public void onCreate() {
        host(this, NetworkStatusUpdateService.class);
        newProcess();
        super.onCreate();
    }

    /**
     * On a device each start of the app is a new process; Robolectric keeps static fields from one
     * test to the next, so the process-wide AppInfo (set once per process by onCreate) is cleared.
     */
    private static void newProcess() {
        try {
            java.lang.reflect.Field appInfo = com.obletix.mobile.util.AppInfo.class.getDeclaredField("sAppInfo");
            appInfo.setAccessible(true);
            appInfo.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes bindService(new Intent(context, serviceClass)) connect to a created instance of the service. */
    public static <T extends Service> T host(Application app, Class<T> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }
}
