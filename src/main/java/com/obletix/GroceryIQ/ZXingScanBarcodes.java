/*
 * Launches ScanActivity for a result, then reads the scanned values from the returned intent's
 * SCAN_RESULT extra as a string list.
 */
package com.obletix.GroceryIQ;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class ZXingScanBarcodes implements ScanBarcodes {

    @Override
    public void startScan(final Activity activity, final int requestCode) {
        final Intent scanUPCIntent = new Intent(Intent.ACTION_VIEW).setClass(activity,
                ScanActivity.class);
        activity.startActivityForResult(scanUPCIntent, requestCode);
    }

    @Override
    public ArrayList<String> handleScanResults(final Intent data) {
        ArrayList<String> results = null;
        // Returns null when the intent is missing or has no extras.
        if ((data != null) && (data.getExtras() != null) && (data.getExtras().size() > 0)) {
            results = (ArrayList<String>) data.getExtras().get("SCAN_RESULT");
        }
        return results;
    }
}
