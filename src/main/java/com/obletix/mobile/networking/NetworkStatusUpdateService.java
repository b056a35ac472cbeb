/*
 * Keeps a set of callbacks keyed by integer handles and pushes each of them the current
 * connectivity, read from ConnectivityManager, whenever the system broadcasts a connectivity
 * change, and optionally once at registration. Clients bind to get the service object through
 * LocalBinder, register a callback, and later unregister it by handle. The broadcast receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.obletix.mobile.networking;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

/**
 * Bound service reporting network connectivity to registered callbacks: at registration (when
 * asked) and on every connectivity change. Callbacks run on the main thread.
 */
public class NetworkStatusUpdateService extends Service {

    /** Receives connectivity reports. quality: 0 none, 1 metered, 2 unmetered. */
    public interface Callback {
        void onStatusChanged(boolean connected, int quality, long sequence, int handle);
    }

    public class LocalBinder extends Binder {
        public NetworkStatusUpdateService getService() {
            return NetworkStatusUpdateService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Handles come from mNextHandle, which only grows, so a handle is never reused after
     * unregistration, and removing a handle that is not present does nothing.
     */
    private final SparseArray<Callback> mCallbacks = new SparseArray<Callback>();
    private int mNextHandle = 0;
    /**
     * Shared by every callback, and each report takes the next value. One change reported to two
     * callbacks gives them consecutive numbers, e.g. 4 and 5, so a single callback's numbers
     * increase but may skip.
     */
    private long mSequence = 0;

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reportToAll();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 a runtime receiver must state whether it is exported; not exported keeps
            // other apps from sending broadcasts to this receiver.
            registerReceiver(mConnectivityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mConnectivityReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops broadcasts from arriving after the callbacks are cleared.
        unregisterReceiver(mConnectivityReceiver);
        mCallbacks.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Registers a callback and returns its handle. flags: none are defined (callers pass 0).
     * With reportNow the current state is reported at once.
     */
    public int registerNetworkStatusUpdateCallback(Callback callback, int flags, boolean reportNow) throws RemoteException {
        int handle = mNextHandle++;
        mCallbacks.put(handle, callback);
        if (reportNow) {
            report(callback, handle);
        }
        return handle;
    }

    public void unregisterNetworkStatusUpdateCallback(int handle) throws RemoteException {
        mCallbacks.remove(handle);
    }

    private void reportToAll() {
        for (int i = 0; i < mCallbacks.size(); i++) {
            report(mCallbacks.valueAt(i), mCallbacks.keyAt(i));
        }
    }

    private void report(Callback callback, int handle) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        // Disconnected gives 0 without asking about metering; a connected metered network gives 1,
        // and any other connected network gives 2.
        int quality = !connected ? 0 : (cm.isActiveNetworkMetered() ? 1 : 2);
        callback.onStatusChanged(connected, quality, ++mSequence, handle);
    }
}
