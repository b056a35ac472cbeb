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
        newProcess();
        host(this, NetworkStatusUpdateService.class);
        super.onCreate();
    }

    /**
     * Robolectric creates the app again for each test in the same class loader; Android would start
     * a new process. Clears the process-wide singletons that GroceryIQApp.onCreate sets up once.
     */
    private static void newProcess() {
        try {
            for (String[] field : new String[][] { { "com.obletix.mobile.util.AppInfo", "sAppInfo" },
                    { "com.obletix.mobile.networking.security.UserInfo", "sInstance" },
                    { "com.obletix.GroceryIQ.security.GroceryIQKeyStore", "sInstance" },
                    { "com.obletix.GroceryIQ.security.GroceryIQKeyStore", "sApplication" } }) {
                java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
                f.setAccessible(true);
                f.set(null, null);
            }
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
