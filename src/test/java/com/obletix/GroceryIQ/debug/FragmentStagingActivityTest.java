package com.obletix.GroceryIQ.debug;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentStagingActivityTest {
    @Test
    public void showsItsStagingLayoutFromThePackagedResources() {
        FragmentStagingActivity activity = Robolectric.buildActivity(FragmentStagingActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof android.widget.FrameLayout);
    }
}
