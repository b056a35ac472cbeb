/*
 * Contract for starting a barcode scan from an activity and turning the returned intent into
 * barcode strings.
 */
package com.obletix.GroceryIQ;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public interface ScanBarcodes {
    void startScan(Activity fromActivity, int resultCode);
    
    ArrayList<String> handleScanResults(Intent data);
}
