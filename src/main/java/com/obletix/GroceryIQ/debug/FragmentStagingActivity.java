/*
 * Shows a fragment-capable screen whose whole content is the fragment_staging_activity layout, set
 * once at creation.
 */
package com.obletix.GroceryIQ.debug;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obletix.GroceryIQ.R;

public class FragmentStagingActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.fragment_staging_activity);
    }
}
