package com.obletix.GroceryIQ;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric answers getParent() from a field of its own; on a device an activity embedded by a
 * LocalActivityManager (the tabs of MainTabActivity) gets its parent at attach. This answers with
 * that parent. robolectric.properties names it for every test.
 */
@Implements(Activity.class)
public class HostEmbeddedActivity extends ShadowActivity {
    @RealObject
    private Activity mRealActivity;

    @Override
    @Implementation
    protected Activity getParent() {
        Activity parent = super.getParent();
        return parent != null ? parent : (Activity)ReflectionHelpers.getField(mRealActivity, "mParent");
    }
}
