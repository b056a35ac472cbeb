// Stand-in for the Pebble watch link, not the real library: the watch is a device this build does not reach.
package com.obletix.GroceryIQ.pebble;

import android.content.Context;
import android.util.Log;

public class PebbleService {

    private static final String TAG = "PebbleService";

    /** Would start the list app on the watch; here it only logs the request. */
    public static void startApp(Context context) {
        Log.i(TAG, "startApp for " + context.getPackageName() + ": no watch link");
    }
}
