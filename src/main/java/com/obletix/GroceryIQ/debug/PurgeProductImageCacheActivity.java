package com.obletix.GroceryIQ.debug;

import android.app.Activity;
import android.os.Bundle;

import com.obletix.GroceryIQ.ProductImageCache;

/**
 * Debugging aide to force purging of the Product Image Cache.
 *
 */
public class PurgeProductImageCacheActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The purge runs and the activity finishes in the same onCreate, so it never stays on
        // screen.
        ProductImageCache.purge(this);
        finish();
    }
}
